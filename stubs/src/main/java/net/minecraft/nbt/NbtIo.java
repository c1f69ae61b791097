// Stand-in for Minecraft's NbtIo: writes and reads a compound tag to and from a file (own plain binary form).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            writeValue(out, tag);
        }
    }

    public static CompoundTag read(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            return (CompoundTag) readValue(in);
        }
    }

    /**
     * Type ids follow NBT, but a compound is written with its entry count and no end tag, and each
     * list element carries its own type byte, so Minecraft's NbtIo cannot read these files, nor
     * can this one read Minecraft's.
     */
    private static void writeValue(DataOutput out, Object value) throws IOException {
        switch (value) {
            case String s -> { out.writeByte(8); out.writeUTF(s); }
            case Integer i -> { out.writeByte(3); out.writeInt(i); }
            case Long l -> { out.writeByte(4); out.writeLong(l); }
            case Byte b -> { out.writeByte(1); out.writeByte(b); }
            case Float f -> { out.writeByte(5); out.writeFloat(f); }
            case Double d -> { out.writeByte(6); out.writeDouble(d); }
            case long[] bits -> { out.writeByte(12); out.writeLong(bits[0]); out.writeLong(bits[1]); }
            case ListTag list -> {
                out.writeByte(9);
                out.writeInt(list.size());
                for (Tag element : list) {
                    writeValue(out, element);
                }
            }
            case CompoundTag compound -> {
                out.writeByte(10);
                out.writeInt(compound.values.size());
                for (Map.Entry<String, Object> entry : compound.values.entrySet()) {
                    out.writeUTF(entry.getKey());
                    writeValue(out, entry.getValue());
                }
            }
            default -> throw new IOException("cannot write " + value);
        }
    }

    private static Object readValue(DataInput in) throws IOException {
        int type = in.readByte();
        return switch (type) {
            case 8 -> in.readUTF();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 1 -> in.readByte();
            case 5 -> in.readFloat();
            case 6 -> in.readDouble();
            case 12 -> new long[] {in.readLong(), in.readLong()};
            case 9 -> {
                ListTag list = new ListTag();
                for (int n = in.readInt(); n > 0; n--) {
                    list.add((Tag) readValue(in));
                }
                yield list;
            }
            case 10 -> {
                CompoundTag compound = new CompoundTag();
                for (int n = in.readInt(); n > 0; n--) {
                    compound.values.put(in.readUTF(), readValue(in));
                }
                yield compound;
            }
            default -> throw new IOException("bad tag type " + type);
        };
    }
}
