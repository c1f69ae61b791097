/*
 * Maps chat channels to packed RGB colors held in one set of constants. Every constant holds the
 * same value, so each lookup returns one shared color.
 */
package ru.solrovia.maralyschat.config;

import ru.solrovia.maralyschat.api.ChannelId;
import ru.solrovia.maralyschat.chat.ChatChannel;

public final class ChannelPalette {
    public static final int GLOBAL = 0xFF5A0A;
    public static final int LOCAL = 0xFF5A0A;
    public static final int CLAN = 0xFF5A0A;
    public static final int ADMIN = 0xFF5A0A;
    public static final int AI = 0xFF5A0A;
    private ChannelPalette() {}

    /**
     * The switch expression has no default branch, so it compiles only while it names every
     * ChatChannel constant.
     */
    public static int forChannel(ChatChannel channel) {
        return switch (channel) {
            case GLOBAL -> GLOBAL;
            case LOCAL -> LOCAL;
            case CLAN -> CLAN;
            case ADMIN -> ADMIN;
        };
    }

    /**
     * Checks ids by equals in a fixed order, and any id matching none of the four constants gets
     * the LOCAL color.
     */
    public static int forChannel(ChannelId id) {
        if (ChannelId.GLOBAL.equals(id)) {
            return GLOBAL;
        }
        if (ChannelId.LOCAL.equals(id)) {
            return LOCAL;
        }
        if (ChannelId.ADMIN.equals(id)) {
            return ADMIN;
        }
        if (ChannelId.AI.equals(id)) {
            return AI;
        }
        return LOCAL;
    }
}
