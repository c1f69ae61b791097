// Stand-in for TAB's tab-list format manager: the configured tab-list prefix of a player.
package me.neznamy.tab.api.tablist;

import me.neznamy.tab.api.TabAPI;
import me.neznamy.tab.api.TabPlayer;

public class TabListFormatManager {
    public String getOriginalPrefix(TabPlayer player) {
        return TabAPI.getInstance().prefixOf(player);
    }
}
