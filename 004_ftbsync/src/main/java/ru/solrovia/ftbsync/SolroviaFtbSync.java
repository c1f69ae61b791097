/*
 * After a player logs in, re-sends FTB Teams data to them several times at set tick delays, and,
 * when the team manager finds no team for them, runs the manager's login handling instead. Login
 * stores a PendingSync under the player's UUID in a shared static map, logout removes it, and each
 * post-tick handler advances the tick counter and works through the map. An entry is dropped once
 * its attempts run out or the player is no longer in the player list.
 */
package ru.solrovia.ftbsync;

import com.mojang.logging.LogUtils;

import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.data.AbstractTeam;
import dev.ftb.mods.ftbteams.data.TeamManagerImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod(SolroviaFtbSync.MOD_ID)
public final class SolroviaFtbSync {

    public static final String MOD_ID = "solrovia_ftb_sync";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Delays count from the login tick, not from the previous attempt. For a login at tick 1000,
     * attempts fire at ticks 1040, 1100, 1200, 1400 and 1800.
     */
    private static final int[] RETRY_DELAYS = {40, 100, 200, 400, 800};
    private static final Map<UUID, PendingSync> PENDING = new HashMap<>();
    /**
     * Only the difference from each entry's joinTick matters, so the absolute starting value has
     * no effect.
     */
    private static long serverTicks;

    public SolroviaFtbSync(IEventBus modEventBus) {
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
    }

    private void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logging in again replaces any existing entry, which restarts the schedule at attempt
            // 0 from the new tick.
            PENDING.put(player.getUUID(), new PendingSync(serverTicks));
        }
    }

    private void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().getUUID());
    }

    private void onServerTick(ServerTickEvent.Post event) {
        serverTicks++;
        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, PendingSync>> iterator = PENDING.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingSync> entry = iterator.next();
            PendingSync pending = entry.getValue();
            // The length check comes first so that RETRY_DELAYS is never indexed past its end.
            // Entries whose next delay has not elapsed wait for a later tick.
            if (pending.attempt >= RETRY_DELAYS.length
                    || serverTicks < pending.joinTick + RETRY_DELAYS[pending.attempt]) {
                continue;
            }

            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Covers players who left without a logout event reaching this handler.
            if (player == null) {
                iterator.remove();
                continue;
            }

            TeamManagerImpl manager = TeamManagerImpl.INSTANCE;
            // When the manager is null, the attempt is still counted, so that tick's sync is lost
            // rather than retried.
            if (manager != null) {
                Optional<Team> team = manager.getTeamForPlayer(player);
                if (team.isPresent() && team.get() instanceof AbstractTeam abstractTeam) {
                    manager.syncAllToPlayer(player, abstractTeam);
                    LOGGER.debug("Repeated FTB Teams sync for {} (attempt {})",
                            player.getGameProfile().getName(), pending.attempt + 1);
                } else {
                    // Team data is missing; recreate the player team.
                    manager.playerLoggedIn(
                            player,
                            player.getUUID(),
                            player.getGameProfile().getName()
                    );
                    LOGGER.warn(
                            "Recreated missing FTB player team for {}",
                            player.getGameProfile().getName()
                    );
                }
            }

            pending.attempt++;
            // After the fifth attempt the entry is removed, so the map holds only players still
            // being served.
            if (pending.attempt >= RETRY_DELAYS.length) {
                iterator.remove();
            }
        }
    }

    private static final class PendingSync {
        private final long joinTick;
        /**
         * Counts completed attempts and indexes the next delay in RETRY_DELAYS.
         */
        private int attempt;

        private PendingSync(long joinTick) {
            this.joinTick = joinTick;
        }
    }
}
