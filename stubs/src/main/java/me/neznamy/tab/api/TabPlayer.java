// Stand-in for a TAB player: the player's group.
package me.neznamy.tab.api;

import java.util.UUID;

public class TabPlayer {
    private final UUID uniqueId;
    private final String group;

    public TabPlayer(UUID uniqueId, String group) {
        this.uniqueId = uniqueId;
        this.group = group;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getGroup() {
        return group;
    }
}
