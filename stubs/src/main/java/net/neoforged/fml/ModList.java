// Stand-in for FML's ModList: the mods the stand-in loader found and loaded.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, IModInfo> mods = new LinkedHashMap<>();
    private final Map<String, IModFileInfo> files = new LinkedHashMap<>();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /**
     * FML's ModList has no add or addContainer. Here a repeated mod id replaces the earlier entry,
     * where FML stops loading with a duplicate-mod error.
     */
    public void add(IModFileInfo file) {
        for (IModInfo info : file.getMods()) {
            mods.put(info.getModId(), info);
            files.put(info.getModId(), file);
        }
    }

    public void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public IModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

    public List<IModInfo> getMods() {
        return new ArrayList<>(mods.values());
    }

    public java.util.Optional<? extends ModContainer> getModContainerById(String modId) {
        return java.util.Optional.ofNullable(containers.get(modId));
    }
}
