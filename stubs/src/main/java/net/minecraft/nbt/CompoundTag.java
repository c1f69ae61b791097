// Stand-in for Minecraft's CompoundTag: named values (strings, numbers, UUIDs, nested tags).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> getAllKeys() {
        return values.keySet();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putByte(String key, byte value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void putUUID(String key, UUID value) {
        values.put(key, new long[] {value.getMostSignificantBits(), value.getLeastSignificantBits()});
    }

    public Tag put(String key, Tag value) {
        values.put(key, value);
        return value;
    }

    public boolean hasUUID(String key) {
        return values.get(key) instanceof long[];
    }

    public UUID getUUID(String key) {
        long[] bits = (long[]) values.get(key);
        return new UUID(bits[0], bits[1]);
    }

    public String getString(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    private Number number(String key) {
        return values.get(key) instanceof Number n ? n : 0;
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public byte getByte(String key) {
        return number(key).byteValue();
    }

    public float getFloat(String key) {
        return number(key).floatValue();
    }

    public double getDouble(String key) {
        return number(key).doubleValue();
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /**
     * The type argument is ignored here, whereas Minecraft's CompoundTag gives an empty list when
     * the stored list holds another element type.
     */
    public ListTag getList(String key, int ignoredType) {
        return values.get(key) instanceof ListTag list ? list : new ListTag();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        // The output is a plain key:value list with no quotes or type suffixes, unlike the SNBT
        // text that Minecraft's CompoundTag gives.
        values.forEach((key, value) -> out.append(out.length() > 1 ? "," : "").append(key).append(':')
                .append(value instanceof long[] bits ? new UUID(bits[0], bits[1]).toString() : String.valueOf(value)));
        return out.append('}').toString();
    }
}
