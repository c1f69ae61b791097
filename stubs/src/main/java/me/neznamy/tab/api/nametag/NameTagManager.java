// Stand-in for TAB's name-tag manager: the configured name-tag prefix of a player.
package me.neznamy.tab.api.nametag;

import me.neznamy.tab.api.TabAPI;
import me.neznamy.tab.api.TabPlayer;

public class NameTagManager {
    public String getOriginalPrefix(TabPlayer player) {
        return TabAPI.getInstance().prefixOf(player);
    }
}
