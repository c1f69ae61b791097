/*
 * Drives the connector's login gate end to end on the shared game from TestGame. A joining player
 * is held in place, takes and deals no damage, and is cut off from chat, interaction and commands
 * until signed in, and is kicked once the gate times out. Sign-in through the login screen, reuse
 * of the saved session file, and refusals for a wrong game name, a stale challenge, an unknown
 * token and an unreachable API are each checked against the requests the API recorded and the
 * session file on disk. Some tests read the private LOCKED map by reflection to get or backdate a
 * player's gate, and the last follows telemetry from session start to the final heartbeat.
 */
package ru.solrovia.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.solrovia.connector.TestGame.*;

import com.google.gson.JsonObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginTest {
    @BeforeAll
    static void startGame() throws Exception {
        // start() returns at once when the server already runs, so every test class shares one
        // server, one client and one API, and state such as the saved session carries over from
        // test to test.
        start();
    }

    @Test
    void aJoiningPlayerIsFrozenAndEveryActionRefused() {
        alex();
        ServerPlayer bob = HOST.join("Bob", 0);
        // The newest payload Bob received must be the login-screen opener; any other type fails
        // the cast.
        ConnectorPayloads.OpenLoginPayload open = (ConnectorPayloads.OpenLoginPayload) bob.getReceivedPayloads().getLast();
        // The challenge is expected as a 32-character string.
        assertEquals(32, open.challenge().length());
        assertEquals("Bob", open.gameUsername());
        assertTrue(bob.getReceivedMessages().getLast().getString().contains("Войдите в аккаунт"));

        bob.setPos(9, 64, 9);
        // One tick is enough for the gate to pull Bob back to where it holds him, undoing the move
        // to (9, 64, 9).
        HOST.tick(1);
        assertEquals(new Vec3(0.5, 64, 0.5), bob.position());
        for (Event event : List.of(new ServerChatEvent(bob, "hi"), new PlayerInteractEvent.RightClickBlock(bob),
                new PlayerInteractEvent.LeftClickBlock(bob), new PlayerInteractEvent.RightClickItem(bob),
                new PlayerInteractEvent.EntityInteract(bob), new BlockEvent.BreakEvent(bob), new ItemTossEvent(bob))) {
            // Each event must come back cancelled from the bus; the event's class name labels the
            // failure.
            assertTrue(((ICancellableEvent) NeoForge.EVENT_BUS.post(event)).isCanceled(), event.getClass().getSimpleName());
        }
        // Counting first makes get(messages) the first reply to the command rather than an earlier
        // greeting.
        int messages = bob.getReceivedMessages().size();
        HOST.say(bob, "/store");
        assertEquals("Сначала войдите через SOLROVIA ID.", bob.getReceivedMessages().get(messages).getString());
        // hurt returns false when no damage was done, which is checked here for a locked target
        // and below for a locked attacker.
        assertFalse(bob.hurt(bob.damageSources().generic(), 2), "a locked player takes no damage");
        ServerPlayer alex = HOST.player("Alex");
        assertFalse(alex.hurt(alex.damageSources().playerAttack(bob), 2), "nor deals any");
        HOST.leave(bob);
    }

    @Test
    void aLockedPlayerIsKickedFiveMinutesAfterJoining() throws Exception {
        alex();
        ServerPlayer carl = HOST.join("Carl", 0);
        // The private static LOCKED map, keyed by player UUID, holds each locked player's gate
        // record.
        Field field = SolroviaConnector.class.getDeclaredField("LOCKED");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<UUID, Record> locked = (Map<UUID, Record>) field.get(null);
        Record gate = locked.get(carl.getUUID());
        // The record is rebuilt through its five-component constructor because a record's
        // components cannot be changed in place.
        Constructor<?> make = gate.getClass().getDeclaredConstructor(Vec3.class, boolean.class, String.class, long.class, boolean.class);
        make.setAccessible(true);
        // The long component is set 300,000 ms (five minutes) in the past, so the very first tick
        // finds the time limit passed.
        locked.put(carl.getUUID(), (Record) make.newInstance(carl.position(), false, "x", System.currentTimeMillis() - 300_000L, false));
        // The log length marks where this test's output begins, so since(mark) ignores earlier
        // kicks.
        int mark = log().length();
        HOST.tick(1);
        assertNull(HOST.player("Carl"));
        assertTrue(since(mark).contains("[kick Carl] Время входа истекло"));
    }

    @Test
    void theLoginScreenSignsInAndUnlocksThePlayer() throws Exception {
        // joinSignedOut deletes the saved session first, so the login screen is sure to open.
        ServerPlayer alex = joinSignedOut();
        assertTrue(texts().contains("Войдите, чтобы играть как Alex"));
        int mark = log().length();
        signIn("alex", "secret");
        // The login screen closing is the sign that the server accepted the sign-in and unlocked
        // Alex.
        until("unlocked", () -> screen() == null);
        JsonObject login = lastBody("POST /mod/login");
        assertEquals("solrovia-generic-mod", login.get("clientId").getAsString());
        // The scopes array is compared as JSON text, so its order matters: profile:read before
        // game:connect.
        assertEquals("[\"profile:read\",\"game:connect\"]", login.get("scopes").toString());
        assertEquals("alex", login.get("login").getAsString());
        assertEquals("secret", login.get("password").getAsString());
        // With no 2FA code entered, the code field is left out of the body entirely.
        assertFalse(login.has("code"), "no 2FA code was typed");
        assertTrue(since(mark).contains("[to Alex] SOLROVIA ID • @Alex"));
        // A successful sign-in writes the refresh token to the session file that later joins
        // reuse.
        assertTrue(Files.readString(SESSION).contains("refreshToken"));
        int messages = alex.getReceivedMessages().size();
        HOST.say(alex, "hello");
        // Chat now goes through as an ordinary message instead of being cancelled.
        assertEquals("<Alex> hello", alex.getReceivedMessages().get(messages).getString());
        alex.setPos(3, 64, 3);
        HOST.tick(1);
        // Unlike the locked case, the move is kept after a tick.
        assertEquals(3, alex.getX());
    }

    @Test
    void theSavedSessionSignsInAgainWithoutThePassword() {
        // alex() signs Alex in if needed, which leaves a saved session for the rejoin to use.
        alex();
        int refreshes = requests("POST /mod/token/refresh").size();
        rejoin();
        // The rejoin must spend exactly one token refresh and never show the login screen.
        assertEquals(refreshes + 1, requests("POST /mod/token/refresh").size());
        assertNull(screen());
    }

    @Test
    void aTokenForAnotherGameNameIsRefused() throws Exception {
        // Dana is a real account with a matching password, so the credentials pass and only the
        // game name can cause the refusal.
        api.createAccount("Dana", "pw");
        ServerPlayer alex = joinSignedOut();
        signIn("Dana", "pw");
        until("refused", () -> texts().contains("должен быть зарегистрирован на игровой ник Alex"));
        // With no telemetry session, Alex is still locked.
        assertNull(ConnectorTelemetry.sessionId(alex.getUUID()));
        assertFalse(Files.exists(SESSION), "the session of another account is not kept");
        HOST.leave(alex);
    }

    @Test
    void errorCodesThatClearTheSavedSession() throws Exception {
        // Signing out and leaving first puts the client in a known state before the dead session
        // file is planted.
        HOST.leave(joinSignedOut());
        Files.writeString(SESSION, "{\"username\":\"Alex\",\"refreshToken\":\"rt-dead\"}");
        // With a session file present, the join tries to refresh with rt-dead instead of waiting
        // on the form.
        ServerPlayer alex = HOST.join("Alex", 4);
        until("the dead saved session is dropped", () -> texts().contains("Сохранённая сессия больше не действует"));
        assertFalse(Files.exists(SESSION));
        // The real challenge is read from the gate, so the second submission below can fail only
        // on its token.
        String challenge = challenge(alex);

        // A stale challenge, then a token SOLROVIA ID does not know (invalid_token): both clear the session.
        for (String[] submit : new String[][]{{"stale", "at-x"}, {challenge, "at-unknown"}}) {
            // The file is rewritten on each round because the round before deleted it.
            Files.writeString(SESSION, "{\"username\":\"Alex\",\"refreshToken\":\"rt-x\"}");
            PacketDistributor.sendToServer(new ConnectorPayloads.SubmitTokenPayload(submit[0], submit[1]));
            until("session cleared after " + submit[1], () -> !Files.exists(SESSION));
        }
        assertTrue(texts().contains("Сохранённый вход истёк"));

        // No answer from SOLROVIA ID at all (connection_failed): the session stays for a retry.
        Files.writeString(SESSION, "{\"username\":\"Alex\",\"refreshToken\":\"rt-x\"}");
        String base = System.getProperty("solrovia.connector.apiBaseUrl");
        // Pointing the base URL at a closed local port makes the token check fail with no answer
        // at all.
        System.setProperty("solrovia.connector.apiBaseUrl", "http://127.0.0.1:9/api/v1");
        try {
            PacketDistributor.sendToServer(new ConnectorPayloads.SubmitTokenPayload(challenge, "at-x"));
            until("the server's answer", () -> texts().contains("Не удалось связаться с SOLROVIA ID"));
        } finally {
            // Restored in finally so later tests reach the API again even when the wait times out.
            System.setProperty("solrovia.connector.apiBaseUrl", base);
        }
        // A connection failure keeps the file so the sign-in can be retried.
        assertTrue(Files.exists(SESSION));
        assertNull(ConnectorTelemetry.sessionId(alex.getUUID()));
        // Removed so the tests that follow start without a saved session.
        Files.delete(SESSION);
        HOST.leave(alex);
    }

    /** The challenge of the player's login gate. */
    private static String challenge(ServerPlayer player) throws Exception {
        // Same reflective read of LOCKED as in the kick test; the gate hands out its challenge
        // through the record's challenge accessor.
        Field field = SolroviaConnector.class.getDeclaredField("LOCKED");
        field.setAccessible(true);
        Object gate = ((Map<?, ?>) field.get(null)).get(player.getUUID());
        java.lang.reflect.Method challenge = gate.getClass().getDeclaredMethod("challenge");
        challenge.setAccessible(true);
        return (String) challenge.invoke(gate);
    }

    @Test
    void legacyInvulnerableStateIsRecovered() {
        ServerPlayer alex = alex();
        alex.setInvulnerable(true);
        alex.setGameMode(GameType.SPECTATOR);
        // Posting the login event again runs the connector's join handling on a player left
        // invulnerable in spectator mode, and that handling resets both.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(alex));
        assertFalse(alex.isInvulnerable());
        assertEquals(GameType.SURVIVAL, alex.gameMode.getGameModeForPlayer());
        HOST.leave(alex);
    }

    @Test
    void telemetryCountsActiveTimeAndShowsItInTheFooter() {
        // Waiting for the capability report lets the traffic from server start finish before any
        // counts are taken.
        until("capability report", () -> !requests("POST /connector/store/capability").isEmpty());
        // The count taken before rejoining lets nextBody pick out the start request this join
        // sends.
        int starts = requests("POST /connector/sessions/start").size();
        ServerPlayer alex = rejoin();
        HOST.tick(50);
        // beats is counted after 50 ticks, so nextBody below waits for the heartbeat sent once
        // Alex leaves.
        int beats = requests("POST /connector/sessions/heartbeat").size();
        JsonObject start = nextBody("POST /connector/sessions/start", starts);
        assertEquals("astra", start.get("serverId").getAsString());
        assertEquals("Alex", start.get("minecraftUsername").getAsString());
        // The session start reports the connector's version string.
        assertEquals("3.0.23", start.get("connectorVersion").getAsString());
        assertTrue(start.get("permanentGroups").toString().contains("\"default\""));
        // The footer is set through the TAB API and is expected to show the MCoin balance.
        until("footer", () -> me.neznamy.tab.api.TabAPI.getInstance().getHeaderFooterManager().getFooter(alex.getUUID()) != null);
        assertTrue(me.neznamy.tab.api.TabAPI.getInstance().getHeaderFooterManager().getFooter(alex.getUUID()).contains("MCoin"));

        // Active for 40 ticks, then idle: time stops counting 6000 ticks after the last move.
        for (int i = 0; i < 40; i++) {
            alex.setPos(alex.getX() + 0.5, 64, 0.5);
            HOST.tick(1);
        }
        // 6100 idle ticks run past the 6000-tick idle limit with room to spare.
        HOST.tick(6100);
        HOST.leave(alex);
        // The heartbeat sent after leaving carries the ended session first in its sessions array.
        JsonObject beat = nextBody("POST /connector/sessions/heartbeat", beats).getAsJsonArray("sessions").get(0).getAsJsonObject();
        assertTrue(beat.get("ended").getAsBoolean());
        long seconds = beat.get("cumulativeActiveSeconds").getAsLong();
        // 40 moving ticks plus the 6000 idle ticks make 6040 ticks, which is 302 seconds at 20
        // ticks per second and the lower bound; the limit below 310 allows for ticks run before
        // the moves, such as the 50 after rejoining and those inside until loops.
        assertTrue(seconds >= 302 && seconds < 310, "counted " + seconds + " s");
    }
}
