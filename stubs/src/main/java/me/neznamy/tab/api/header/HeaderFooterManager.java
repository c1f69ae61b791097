// Stand-in for TAB's header/footer manager: keeps and prints each player's player-list footer.
package me.neznamy.tab.api.header;

import me.neznamy.tab.api.TabPlayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HeaderFooterManager {
    private final Map<UUID, String> footers = new ConcurrentHashMap<>();

    public void setFooter(TabPlayer player, String footer) {
        footers.put(player.getUniqueId(), footer);
        standin.Host.print("[tab footer " + player.getName() + "] " + footer.replace("\n", " | "));
    }

    public String getFooter(UUID player) {
        return footers.get(player);
    }
}
