/*
 * Value-typed channel identifier wrapping a non-null ResourceLocation, with constants for the
 * channels the mod knows. Records compare by value, so an id built again with of() equals the
 * constant with the same namespace and path.
 */
package ru.solrovia.maralyschat.api;

import net.minecraft.resources.ResourceLocation;

import ru.solrovia.maralyschat.chat.ChatChannel;

public record ChannelId(ResourceLocation value) {
    public ChannelId {
        if (value == null) throw new IllegalArgumentException("channel id cannot be null");
    }

    public static ChannelId of(String namespace, String path) {
        return new ChannelId(ResourceLocation.fromNamespaceAndPath(namespace, path));
    }

    public static final ChannelId GLOBAL = of("solrovia_chat", "global");
    public static final ChannelId LOCAL = of("solrovia_chat", "local");
    public static final ChannelId ADMIN = of("solrovia_chat", "admin");
    /**
     * AI uses the mod id namespace, unlike the three channels under solrovia_chat.
     */
    public static final ChannelId AI = of("maralyschat", "ai");

    /**
     * The CLAN case builds a fresh id that equals ClanChannelProvider.ID through record equality.
     */
    public static ChannelId fromLegacy(ChatChannel channel) {
        return switch (channel) {
            case GLOBAL -> GLOBAL;
            case LOCAL -> LOCAL;
            case ADMIN -> ADMIN;
            case CLAN -> of("solrovia_clans", "clan");
        };
    }

    /**
     * Only GLOBAL, LOCAL and ADMIN count; AI and clan ids return false.
     */
    public boolean isBuiltIn() {
        return equals(GLOBAL) || equals(LOCAL) || equals(ADMIN);
    }

    @Override
    public String toString() {
        // Gives the resource location form, for example "solrovia_chat:global".
        return value.toString();
    }
}
