/*
 * Mute targets; ALL blocks every channel, the others block only the channel with the same name.
 */
package ru.solrovia.maralyschat.moderation;

import ru.solrovia.maralyschat.chat.ChatChannel;

public enum MuteScope {
    ALL,
    GLOBAL,
    LOCAL,
    CLAN,
    ADMIN;

    public boolean blocks(ChatChannel channel) {
        return this == ALL || name().equals(channel.name());
    }
}
