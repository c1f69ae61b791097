/*
 * Writes channel ids and channel definitions to a Minecraft packet buffer and reads them back.
 * Lists go as a var-int count capped at 64 followed by the items, and each string uses a fixed
 * length limit shared by writer and reader. Readers turn unparseable or blank values into null and
 * drop those items, so a received list can be shorter than its count. Field order in each write
 * and read pair must stay identical.
 */
package ru.solrovia.maralyschat.network;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import ru.solrovia.maralyschat.api.ChannelDefinition;
import ru.solrovia.maralyschat.api.ChannelId;

public final class ChannelWire {
    private static final int MAX_CHANNELS = 64;
    private static final int MAX_ID = 96;
    private static final int MAX_KEY = 128;
    private static final int MAX_LABEL = 8;

    private ChannelWire() {
    }

    public static void writeId(FriendlyByteBuf buffer, ChannelId id) {
        // A null id is sent as an empty string, which readId turns back into null.
        String value = id == null ? "" : id.toString();
        buffer.writeUtf(value, MAX_ID);
    }

    public static ChannelId readId(FriendlyByteBuf buffer) {
        String value = buffer.readUtf(MAX_ID);
        if (value.isBlank()) {
            return null;
        }
        try {
            return new ChannelId(ResourceLocation.parse(value));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static void writeDefinition(FriendlyByteBuf buffer, ChannelDefinition definition) {
        writeId(buffer, definition.id());
        buffer.writeUtf(definition.displayNameKey(), MAX_KEY);
        buffer.writeUtf(definition.shortLabel(), MAX_LABEL);
        buffer.writeUtf(definition.tooltipKey(), MAX_KEY);
        buffer.writeVarInt(definition.order());
    }

    public static ChannelDefinition readDefinition(FriendlyByteBuf buffer) {
        ChannelId id = readId(buffer);
        String display = buffer.readUtf(MAX_KEY);
        String label = buffer.readUtf(MAX_LABEL);
        String tooltip = buffer.readUtf(MAX_KEY);
        int order = buffer.readVarInt();
        // All five fields are read before validating, so a rejected definition still consumes its
        // bytes and the next one starts at the right place.
        if (id == null || display.isBlank() || label.isBlank() || tooltip.isBlank()) {
            return null;
        }
        try {
            return new ChannelDefinition(id, display, label, tooltip, order);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static void writeDefinitions(FriendlyByteBuf buffer, List<ChannelDefinition> definitions) {
        List<ChannelDefinition> safe = definitions == null ? List.of() : definitions;
        // The count and the loop share the cap, e.g. 70 definitions send a count of 64 and only
        // the first 64.
        buffer.writeVarInt(Math.min(MAX_CHANNELS, safe.size()));
        for (int i = 0; i < safe.size() && i < MAX_CHANNELS; i++) {
            writeDefinition(buffer, safe.get(i));
        }
    }

    public static List<ChannelDefinition> readDefinitions(FriendlyByteBuf buffer) {
        // A negative count becomes 0 and anything above 64 becomes 64.
        int count = Math.max(0, Math.min(MAX_CHANNELS, buffer.readVarInt()));
        List<ChannelDefinition> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ChannelDefinition definition = readDefinition(buffer);
            if (definition != null) {
                result.add(definition);
            }
        }
        return List.copyOf(result);
    }

    public static void writeIds(FriendlyByteBuf buffer, Set<ChannelId> ids) {
        Set<ChannelId> safe = ids == null ? Set.of() : ids;
        buffer.writeVarInt(Math.min(MAX_CHANNELS, safe.size()));
        int count = 0;
        for (ChannelId id : safe) {
            // Checking before writing stops after exactly MAX_CHANNELS ids, matching the count
            // sent above.
            if (count++ >= MAX_CHANNELS) {
                break;
            }
            writeId(buffer, id);
        }
    }

    public static Set<ChannelId> readIds(FriendlyByteBuf buffer) {
        int count = Math.max(0, Math.min(MAX_CHANNELS, buffer.readVarInt()));
        Set<ChannelId> result = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            ChannelId id = readId(buffer);
            if (id != null) {
                result.add(id);
            }
        }
        // Duplicates and nulls were already dropped; the returned set is unmodifiable and its
        // iteration order is unspecified.
        return Set.copyOf(result);
    }
}
