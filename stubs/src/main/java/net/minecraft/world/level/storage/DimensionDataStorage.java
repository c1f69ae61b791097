// Stand-in for Minecraft's DimensionDataStorage: a level's saved data, read from and written to NAME.dat in its data folder.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class DimensionDataStorage {
    private final Path directory;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path directory) {
        this.directory = directory;
    }

    /** The data kept under the name: loaded once from its file when there is one, else made new. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, key -> {
            try {
                CompoundTag tag = NbtIo.read(file(key));
                return tag == null ? factory.constructor().get() : factory.deserializer().apply(tag, HolderLookup.Provider.EMPTY);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Writes each dirty data to its file. */
    public void save() throws IOException {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            if (entry.getValue().isDirty()) {
                NbtIo.write(entry.getValue().save(new CompoundTag(), HolderLookup.Provider.EMPTY), file(entry.getKey()));
                entry.getValue().setDirty(false);
            }
        }
    }

    private Path file(String name) {
        return directory.resolve(name + ".dat");
    }
}
