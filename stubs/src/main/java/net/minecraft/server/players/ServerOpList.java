// Stand-in for Minecraft's ServerOpList: the ops, each entry with its level.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;

public class ServerOpList {
    private final Map<UUID, Integer> levels;

    ServerOpList(Map<UUID, Integer> levels) {
        this.levels = levels;
    }

    /** The profile's entry, or null when it is no op. */
    public ServerOpListEntry get(GameProfile profile) {
        Integer level = levels.get(profile.getId());
        return level == null ? null : new ServerOpListEntry(profile, level);
    }
}
