/*
 * Runs the sync mod in a server that HOST loads and starts, then joins, ticks and removes named
 * players while reading the teams mod's sync counter to check when repeated team syncs happen. The
 * server and the counter are shared by all tests and never reset, so each test takes its own
 * baseline. The last test fills the client mixin's known players and calls its private UUID
 * redirect through reflection.
 */
package ru.solrovia.ftbsync;

import dev.ftb.mods.ftbteams.api.client.KnownClientPlayer;
import dev.ftb.mods.ftbteams.data.TeamManagerImpl;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.solrovia.ftbsync.mixin.ClientTeamManagerMixin;
import standin.Host;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SolroviaFtbSyncTest {
    /**
     * One host for the whole class, so each test must leave the player it joined.
     */
    private static final Host HOST = Host.get();

    @BeforeAll
    static void load() throws Exception {
        HOST.load(List.of());
        HOST.startServer();
    }

    /** Syncs since the join, not counting the teams mod's own sync at login. */
    private static int repeatedSyncs(int before) {
        // Example: a counter of 7 before the join and 10 now gives 10 - 7 - 1 = 2 repeated syncs.
        return TeamManagerImpl.INSTANCE.getSyncCount() - before - 1;
    }

    @Test
    void syncIsRepeatedAtJoinPlus40To800AndThenStops() {
        int before = TeamManagerImpl.INSTANCE.getSyncCount();
        ServerPlayer player = HOST.join("Alex", 0);
        // Paired by index with at: nothing by tick 39, the first repeat at 40, one more at each of
        // 100, 200, 400 and 800, and still five at 1000.
        int[] expected = {0, 1, 2, 3, 4, 5, 5};
        int[] at = {39, 40, 100, 200, 400, 800, 1000};
        int ticked = 0;
        for (int i = 0; i < at.length; i++) {
            // Ticks only the difference from the previous checkpoint, since ticked holds the total
            // so far.
            HOST.tick(at[i] - ticked);
            ticked = at[i];
            assertEquals(expected[i], repeatedSyncs(before), "at join+" + at[i]);
        }
        HOST.leave(player);
    }

    @Test
    void logoutCancelsThePendingSync() throws Exception {
        ServerPlayer player = HOST.join("Steve", 0);
        // Taken after the join, so the login sync is already in the baseline and the counts are
        // compared directly.
        int before = TeamManagerImpl.INSTANCE.getSyncCount();
        HOST.tick(10);
        HOST.leave(player);
        // Dropped at the logout itself, not only once it falls due.
        Field pending = SolroviaFtbSync.class.getDeclaredField("PENDING");
        pending.setAccessible(true);
        assertFalse(((Map<?, ?>) pending.get(null)).containsKey(player.getUUID()));
        HOST.tick(800);
        assertEquals(before, TeamManagerImpl.INSTANCE.getSyncCount());
    }

    @Test
    void aMissingPlayerTeamIsRecreated() {
        ServerPlayer player = HOST.join("Kai", 0);
        TeamManagerImpl.INSTANCE.removePlayer(player.getUUID());
        HOST.tick(40);
        assertTrue(TeamManagerImpl.INSTANCE.getTeamForPlayer(player).isPresent());
        HOST.leave(player);
    }

    @Test
    void clientSelfIdIsTakenFromTheKnownPlayerWithTheSameNameIgnoringCase() throws Exception {
        UUID serverId = UUID.randomUUID();
        UUID sessionId = UUID.randomUUID();
        Minecraft.getInstance().setUser(new User("steve", sessionId));
        ClientTeamManagerMixin mixin = new ClientTeamManagerMixin() {
        };
        Field known = ClientTeamManagerMixin.class.getDeclaredField("knownPlayers");
        known.setAccessible(true);
        Method redirect = ClientTeamManagerMixin.class.getDeclaredMethod("solrovia$resolveOfflineUuid", User.class);
        redirect.setAccessible(true);

        // The session name differs only in case, so the known player's id is expected.
        known.set(mixin, Map.of(serverId, new KnownClientPlayer(serverId, "Steve", true, serverId)));
        assertEquals(serverId, redirect.invoke(mixin, Minecraft.getInstance().getUser()));

        // No known player has that name, so the session's own id comes back.
        known.set(mixin, Map.of(serverId, new KnownClientPlayer(serverId, "Alex", true, serverId)));
        assertEquals(sessionId, redirect.invoke(mixin, Minecraft.getInstance().getUser()));
    }
}
