// Stand-in for TAB's API: its players, their groups and prefixes follow the LuckPerms stand-in's primary group and prefix.
package me.neznamy.tab.api;

import me.neznamy.tab.api.header.HeaderFooterManager;
import me.neznamy.tab.api.nametag.NameTagManager;
import me.neznamy.tab.api.tablist.TabListFormatManager;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;

import java.util.UUID;

public class TabAPI {
    private static final TabAPI INSTANCE = new TabAPI();

    private final NameTagManager nameTagManager = new NameTagManager();
    private final TabListFormatManager tabListFormatManager = new TabListFormatManager();
    private final HeaderFooterManager headerFooterManager = new HeaderFooterManager();

    public static TabAPI getInstance() {
        return INSTANCE;
    }

    /** The online player as TAB sees them, or null for one LuckPerms does not know. */
    public TabPlayer getPlayer(UUID id) {
        User user = LuckPermsProvider.get().getUserManager().getUser(id);
        return user == null ? null : new TabPlayer(id, user.getUsername(), user.getPrimaryGroup());
    }

    public NameTagManager getNameTagManager() {
        return nameTagManager;
    }

    public TabListFormatManager getTabListFormatManager() {
        return tabListFormatManager;
    }

    public HeaderFooterManager getHeaderFooterManager() {
        return headerFooterManager;
    }

    public String prefixOf(TabPlayer player) {
        User user = LuckPermsProvider.get().getUserManager().getUser(player.getUniqueId());
        return user == null || user.prefix() == null ? "" : user.prefix();
    }
}
