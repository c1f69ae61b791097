/*
 * Formats the player's balance and the server and total playtime into one footer string. The
 * string is passed to TAB's HeaderFooterManager by reflection, so the mod builds and runs without
 * TAB present. tryInitialize must run first: until it finds the TAB API class, refreshFooter
 * returns at once. Reflective failures are logged once per process and then swallowed.
 */
package ru.solrovia.connector;

import com.mojang.logging.LogUtils;

import java.util.UUID;

import org.slf4j.Logger;

/**
 * Shows the player's MCoin balance and playtime in the player-list footer through the optional TAB
 * mod, reached only by reflection. Without TAB nothing is shown.
 */
final class TabIntegration {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Volatile because tryInitialize and refreshFooter may run on different threads, and the flag
     * is read before the hop to the server thread.
     */
    private static volatile boolean available;
    /**
     * Set on the first failure so that repeated refreshes do not flood the log with the same
     * warning.
     */
    private static volatile boolean warningLogged;

    private TabIntegration() {}

    static void tryInitialize() {
        try {
            Class.forName("me.neznamy.tab.api.TabAPI");
            available = true;
            LOGGER.info("TAB found: Solrovia balance and playtime go to the player-list footer");
        } catch (ClassNotFoundException ignored) {
            available = false;
        }
    }

    /** Safe from any thread: the footer is set on the server thread. */
    static void refreshFooter(UUID playerUuid) {
        if (!available) return;
        ConnectorTelemetry.executeOnServer(() -> {
            var snapshot = ConnectorTelemetry.displaySnapshot(playerUuid);
            // With no snapshot for this player there is nothing to show, so the footer is left as
            // it was.
            if (snapshot == null) return;
            String footer = "&7Баланс: &6" + ConnectorTelemetry.formatMcoin(snapshot.balanceMcoin()) + " MCoin"
                    + " &8(" + ConnectorTelemetry.formatCompactMcoin(snapshot.balanceMcoin()) + ")"
                    + "\n&7На сервере: &f" + ConnectorTelemetry.formatTime(snapshot.serverSeconds())
                    + " &8• &7Всего: &f" + ConnectorTelemetry.formatTime(snapshot.totalSeconds());
            try {
                Class<?> tabApiClass = Class.forName("me.neznamy.tab.api.TabAPI");
                Class<?> tabPlayerClass = Class.forName("me.neznamy.tab.api.TabPlayer");
                Object tabApi = tabApiClass.getMethod("getInstance").invoke(null);
                // Each lookup yields null when the one before it did. A player TAB does not know
                // leaves the manager null, and the footer is skipped without an exception.
                Object tabPlayer = tabApi == null ? null : tabApiClass.getMethod("getPlayer", UUID.class).invoke(tabApi, playerUuid);
                Object manager = tabPlayer == null ? null : tabApiClass.getMethod("getHeaderFooterManager").invoke(tabApi);
                if (manager != null) {
                    // setFooter is looked up on the API type rather than manager.getClass(), so
                    // the call goes through the public TAB interface.
                    Class.forName("me.neznamy.tab.api.header.HeaderFooterManager")
                            .getMethod("setFooter", tabPlayerClass, String.class)
                            .invoke(manager, tabPlayer, footer);
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                if (!warningLogged) {
                    warningLogged = true;
                    LOGGER.warn("Could not set the TAB footer", exception);
                }
            }
        });
    }
}
