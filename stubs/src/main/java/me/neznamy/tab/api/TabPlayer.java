// Stand-in for a TAB player: the player's group.
package me.neznamy.tab.api;

import java.util.UUID;

public class TabPlayer {
    private final UUID uniqueId;
    private final String name;
    private final String group;

    public TabPlayer(UUID uniqueId, String name, String group) {
        this.uniqueId = uniqueId;
        this.name = name;
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getGroup() {
        return group;
    }
}
