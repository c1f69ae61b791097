/*
 * Tracks active playtime for authenticated players and reports it to the Solrovia backend.
 * onServerStarted reads the server id and token and starts one daemon scheduler; onAuthenticated
 * and sendHeartbeat return early without both values. onAuthenticated puts a PlayerState into
 * PLAYERS and posts a session start, tick and markActive feed its ActiveTimeCounter, and a
 * heartbeat every 60 seconds posts cumulative seconds for states that have a session id. Responses
 * refresh a backend snapshot of balance and totals, which displaySnapshot combines with
 * unconfirmed local seconds. HEARTBEAT_IN_FLIGHT keeps batches from overlapping, and ended states
 * leave PLAYERS once a heartbeat confirms them.
 */
package ru.solrovia.connector;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

import org.slf4j.Logger;

public final class ConnectorTelemetry {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * After 6000 ticks with no movement, look change or markActive, no more time is credited; at
     * the 20 ticks per second ActiveTimeCounter uses, that is 300 seconds.
     */
    private static final long AFK_TICKS = 120L * 50L;
    /**
     * There are 400 ticks between permanent-group snapshot refreshes, measured on the clock that
     * tick() compares against.
     */
    private static final long PRIVILEGE_REFRESH_TICKS = 20L * 20L;

    /**
     * Keyed by Minecraft UUID and written both from server-side calls and from future callbacks,
     * so it needs a concurrent map.
     */
    private static final Map<UUID, PlayerState> PLAYERS = new ConcurrentHashMap<>();
    /**
     * Set while one heartbeat batch and its retries are outstanding. It is cleared on a processed
     * response, after the last retry, or when there is nothing to send, and later sendHeartbeat
     * calls skip until then.
     */
    private static final AtomicBoolean HEARTBEAT_IN_FLIGHT = new AtomicBoolean();
    private static volatile ScheduledExecutorService scheduler;
    private static volatile MinecraftServer server;
    private static volatile String serverId = "";
    private static volatile String serverToken = "";

    private ConnectorTelemetry() {}

    public static void onServerStarted(MinecraftServer minecraftServer) {
        server = minecraftServer;
        serverId = ConnectorServerConfig.serverId();
        serverToken = System.getenv().getOrDefault("SOLROVIA_CONNECTOR_SERVER_TOKEN", "").trim();
        // Returning here creates no scheduler, so startSession and both retry paths have nothing
        // to schedule on.
        if (serverId.isBlank() || serverToken.isBlank()) {
            LOGGER.warn("Solrovia playtime telemetry is disabled: serverId or SOLROVIA_CONNECTOR_SERVER_TOKEN is missing");
            return;
        }

        var previous = scheduler;
        // Without this, a second start call would leave the old heartbeat loop running beside the
        // new one.
        if (previous != null) previous.shutdownNow();
        scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
            var thread = new Thread(task, "solrovia-connector-telemetry");
            // Daemon thread, so a scheduler that is never shut down does not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        });
        // Fixed delay counts from the end of each sendHeartbeat call, which returns once the
        // post's future is set up, so batches start about 60 seconds apart.
        scheduler.scheduleWithFixedDelay(
                ConnectorTelemetry::sendHeartbeat,
                60,
                60,
                TimeUnit.SECONDS
        );
        TabIntegration.tryInitialize();
        StoreService.onServerStarted(minecraftServer);
        LOGGER.info("Solrovia playtime telemetry enabled for server {}", serverId);
    }

    public static void onServerStopping() {
        // Marking every state ended before the final heartbeat lets that batch report ended; if a
        // heartbeat is already in flight, this call sends nothing.
        for (var state : PLAYERS.values()) state.ended = true;
        sendHeartbeat();

        var active = scheduler;
        if (active != null) active.shutdown();
        // With scheduler null, retryHeartbeat and retrySessionStart give up at once, so this final
        // batch gets no retries.
        scheduler = null;
        StoreService.onServerStopping();
        server = null;
    }

    public static void onAuthenticated(
            ServerPlayer player,
            SolroviaApiClient.Profile profile,
            String playerAccessToken
    ) {
        if (serverId.isBlank() || serverToken.isBlank()) return;
        long gameTime = player.serverLevel().getGameTime();
        // Vanilla play-time statistic at authentication, clamped to zero and sent with every
        // session start attempt.
        long legacyTicks = Math.max(0L, player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)));
        var state = new PlayerState(
                player.getUUID(),
                profile.id(),
                player.getGameProfile().getName(),
                UUID.randomUUID(),
                gameTime,
                player.getX(),
                player.getY(),
                player.getZ(),
                player.getYRot(),
                player.getXRot(),
                legacyTicks
        );
        // Uses the same clock as tick() does for its refresh check: the server tick count, or game
        // time when no server is set.
        refreshPrivilegeSnapshot(player, state, server == null ? gameTime : server.getTickCount());
        // Registered before the session exists, so activity counts from authentication;
        // displaySnapshot and sessionId still return null until playerAccessReady.
        PLAYERS.put(player.getUUID(), state);
        TabIntegration.refreshFooter(player.getUUID());
        startSession(state, playerAccessToken, 0);
    }

    private static void startSession(PlayerState state, String playerAccessToken, int attempt) {
        // This check also stops pending retries once the player has logged out.
        if (state.ended || scheduler == null) return;
        var body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("joinId", state.joinId.toString());
        body.addProperty("playerAccessToken", playerAccessToken);
        body.addProperty("minecraftUuid", state.playerUuid.toString());
        body.addProperty("minecraftUsername", state.minecraftUsername);
        body.addProperty("connectorVersion", SolroviaApiClient.CONNECTOR_VERSION);
        body.addProperty("legacyPlayTicks", state.legacyPlayTicks);
        addPermanentGroups(body, state.privilegeSnapshot);

        // The callback may run off the server thread, so it only touches volatile fields and the
        // concurrent map.
        SolroviaApiClient.serverPost("/connector/sessions/start", body, serverToken).thenAccept(result -> {
            if (!result.success()) {
                retrySessionStart(state, playerAccessToken, attempt, result.errorCode());
                return;
            }
            try {
                var response = result.value();
                // A missing or malformed sessionId makes UUID.fromString throw, and the catch
                // turns that into an invalid_response retry.
                state.sessionId = UUID.fromString(string(response, "sessionId"));
                // Covers a logout that removed the state while sessionId was still null (see
                // onLogout).
                if (state.ended) PLAYERS.putIfAbsent(state.playerUuid, state);
                updateSnapshot(state, response.getAsJsonObject("player"));
                // Set after the session id and snapshot, so displaySnapshot starts returning data
                // only once both are in place.
                state.playerAccessReady = true;
                TabIntegration.refreshFooter(state.playerUuid);
                StoreService.onPlayerReady(state.playerUuid);
                LOGGER.info("Solrovia playtime session started for {}", state.minecraftUsername);
            } catch (RuntimeException exception) {
                retrySessionStart(state, playerAccessToken, attempt, "invalid_response");
            }
        });
    }

    private static void retrySessionStart(
            PlayerState state,
            String playerAccessToken,
            int attempt,
            String errorCode
    ) {
        var active = scheduler;
        if (active == null || attempt >= 7 || state.ended) {
            LOGGER.warn("Could not start Solrovia playtime session for {}: {}",
                    state.minecraftUsername, errorCode);
            return;
        }
        // Delays for attempts 0 to 6 are 5, 10, 20, 40, 40, 40 and 40 seconds; counting the first
        // try, that makes at most eight posts.
        long delay = Math.min(60L, 5L << Math.min(attempt, 3));
        active.schedule(
                () -> startSession(state, playerAccessToken, attempt + 1),
                delay,
                TimeUnit.SECONDS
        );
    }

    public static void tick(ServerPlayer player) {
        var state = PLAYERS.get(player.getUUID());
        if (state == null || state.ended) return;
        long now = player.serverLevel().getGameTime();
        // A squared threshold of 0.0001 means any move over 0.01 blocks counts as activity.
        boolean moved = distanceSquared(
                state.lastX, state.lastY, state.lastZ,
                player.getX(), player.getY(), player.getZ()
        ) > 0.0001D;
        // A rotation change above 0.05 on either axis also counts as activity.
        boolean looked = Math.abs(state.lastYaw - player.getYRot()) > 0.05F
                || Math.abs(state.lastPitch - player.getXRot()) > 0.05F;
        // Compared against the pose stored at the previous tick, so the pose update below must
        // stay after this call.
        state.activeTime.observe(now, moved || looked);
        var activeServer = server;
        long serverTick = activeServer == null ? now : activeServer.getTickCount();
        // For example, a refresh at server tick 1000 is repeated at tick 1400 or later.
        if (serverTick - state.lastPrivilegeRefreshTick >= PRIVILEGE_REFRESH_TICKS) {
            refreshPrivilegeSnapshot(player, state, serverTick);
        }
        state.lastX = player.getX();
        state.lastY = player.getY();
        state.lastZ = player.getZ();
        state.lastYaw = player.getYRot();
        state.lastPitch = player.getXRot();
    }

    /**
     * Lets activity without a pose change reset the AFK timeout; it is ignored for unknown or
     * ended players.
     */
    public static void markActive(ServerPlayer player) {
        var state = PLAYERS.get(player.getUUID());
        if (state != null && !state.ended) {
            state.activeTime.markActive(player.serverLevel().getGameTime());
        }
    }

    public static void onLogout(ServerPlayer player) {
        var state = PLAYERS.get(player.getUUID());
        if (state == null) return;
        // Credits time up to the logout tick while the state is still open, because tick() skips
        // ended states.
        tick(player);
        // Set before the sessionId checks below, so whichever of this method and the startSession
        // callback runs second keeps the state in PLAYERS.
        state.ended = true;
        // A state without a confirmed session is dropped here. It is put back if the session start
        // completes meanwhile, so the ended flag still reaches the backend.
        if (state.sessionId == null && PLAYERS.remove(player.getUUID(), state)
                && state.sessionId != null) {
            PLAYERS.putIfAbsent(player.getUUID(), state);
        }
        // If a heartbeat is already in flight, this call returns at once. The ended flag then goes
        // out in the next scheduled batch. A state with a session leaves PLAYERS only after a
        // heartbeat confirms it.
        sendHeartbeat();
    }

    public static DisplaySnapshot displaySnapshot(UUID playerUuid) {
        var state = PLAYERS.get(playerUuid);
        if (state == null || !state.playerAccessReady) return null;
        // Seconds counted locally but not yet confirmed by a heartbeat. For example, 130 counted
        // and 120 confirmed adds 10 to both backend totals.
        long localUnconfirmed = Math.max(
                0L,
                state.activeTime.activeSeconds() - state.confirmedCumulativeSeconds
        );
        // Read once so all three values come from the same snapshot.
        var snapshot = state.snapshot;
        return new DisplaySnapshot(
                snapshot.balanceMcoin,
                snapshot.serverTotalSeconds + localUnconfirmed,
                snapshot.totalSeconds + localUnconfirmed
        );
    }

    /**
     * Returns null until the backend has confirmed the session start.
     */
    public static UUID sessionId(UUID playerUuid) {
        var state = PLAYERS.get(playerUuid);
        return state != null && state.playerAccessReady ? state.sessionId : null;
    }

    public static String serverId() { return serverId; }
    public static String serverToken() { return serverToken; }

    public static void updateBalance(UUID playerUuid, long balanceMcoin) {
        var state = PLAYERS.get(playerUuid);
        if (state == null) return;
        var snapshot = state.snapshot;
        // Replaces the whole record so readers never mix a balance from one snapshot with totals
        // from another; a negative balance becomes 0.
        state.snapshot = new BackendSnapshot(
                Math.max(0L, balanceMcoin),
                snapshot.serverTotalSeconds,
                snapshot.totalSeconds
        );
        TabIntegration.refreshFooter(playerUuid);
    }

    static void executeOnServer(Runnable task) {
        var active = server;
        // The task is dropped when no server is set.
        if (active != null) active.execute(task);
    }

    private static void sendHeartbeat() {
        if (serverId.isBlank() || serverToken.isBlank()) return;
        if (!HEARTBEAT_IN_FLIGHT.compareAndSet(false, true)) return;
        // Runs on every call that wins the flag, even when no session ends up being sent.
        StoreService.refreshCapability();
        // States still waiting for a session start are left for a later batch.
        var states = PLAYERS.values().stream()
                .filter(state -> state.sessionId != null)
                .toList();
        if (states.isEmpty()) {
            HEARTBEAT_IN_FLIGHT.set(false);
            return;
        }

        var body = new JsonObject();
        // One batch id per batch, reused by every retry because the same body is resent.
        var batchId = UUID.randomUUID();
        body.addProperty("serverId", serverId);
        body.addProperty("batchId", batchId.toString());
        var sessions = new JsonArray();
        var sentCumulativeSeconds = new HashMap<UUID, Long>();
        for (var state : states) {
            long cumulativeActiveSeconds = state.activeTime.activeSeconds();
            var item = new JsonObject();
            item.addProperty("sessionId", state.sessionId.toString());
            // Incremented once per batch rather than per attempt, so a retry repeats the same
            // sequence.
            item.addProperty("sequence", state.sequence.incrementAndGet());
            item.addProperty("cumulativeActiveSeconds", cumulativeActiveSeconds);
            item.addProperty("ended", state.ended);
            addPermanentGroups(item, state.privilegeSnapshot);
            sessions.add(item);
            // Confirmation later advances only to this value, not to seconds counted after the
            // batch was built.
            sentCumulativeSeconds.put(state.sessionId, cumulativeActiveSeconds);
        }
        body.add("sessions", sessions);
        sendHeartbeatAttempt(body, states, sentCumulativeSeconds, 0);
    }

    private static void sendHeartbeatAttempt(
            JsonObject body,
            List<PlayerState> states,
            Map<UUID, Long> sentCumulativeSeconds,
            int attempt
    ) {
        SolroviaApiClient.serverPost("/connector/sessions/heartbeat", body, serverToken)
                .thenAccept(result -> {
                    if (!result.success()) {
                        retryHeartbeat(body, states, sentCumulativeSeconds, attempt, result.errorCode());
                        return;
                    }
                    try {
                        var sessions = result.value().getAsJsonArray("sessions");
                        for (JsonElement element : sessions) {
                            var response = element.getAsJsonObject();
                            UUID sessionId = UUID.fromString(string(response, "sessionId"));
                            var state = stateBySession(sessionId);
                            // Entries for unknown sessions or without a player object change
                            // nothing.
                            if (state == null || !response.has("player") || !response.get("player").isJsonObject()) continue;
                            updateSnapshot(state, response.getAsJsonObject("player"));
                            // The max keeps confirmation from moving backwards; confirmed 240 and
                            // sent 300 gives 300.
                            state.confirmedCumulativeSeconds = Math.max(
                                    state.confirmedCumulativeSeconds,
                                    sentCumulativeSeconds.getOrDefault(
                                            sessionId,
                                            state.confirmedCumulativeSeconds
                                    )
                            );
                            // Removes only this exact state object, so a newer state for the same
                            // player stays.
                            if (state.ended) PLAYERS.remove(state.playerUuid, state);
                        }
                        // Cleared only after the whole response is processed; a parse failure
                        // resends the entire batch instead.
                        HEARTBEAT_IN_FLIGHT.set(false);
                    } catch (RuntimeException exception) {
                        retryHeartbeat(body, states, sentCumulativeSeconds, attempt, "invalid_response");
                    }
                });
    }

    private static void retryHeartbeat(
            JsonObject body,
            List<PlayerState> states,
            Map<UUID, Long> sentCumulativeSeconds,
            int attempt,
            String errorCode
    ) {
        var active = scheduler;
        if (active == null || attempt >= 4) {
            HEARTBEAT_IN_FLIGHT.set(false);
            LOGGER.warn("Solrovia heartbeat failed after retries: {}", errorCode);
            return;
        }
        // Delays for attempts 0 to 3 are 5, 10, 20 and 40 seconds, so a batch gets at most five
        // posts before it is dropped. The next scheduled heartbeat then builds a fresh batch from
        // current totals.
        long delay = Math.min(60L, 5L << attempt);
        active.schedule(
                () -> sendHeartbeatAttempt(body, states, sentCumulativeSeconds, attempt + 1),
                delay,
                TimeUnit.SECONDS
        );
    }

    /**
     * Linear scan over PLAYERS that returns the first state holding that session id.
     */
    private static PlayerState stateBySession(UUID sessionId) {
        for (var state : PLAYERS.values()) {
            if (sessionId.equals(state.sessionId)) return state;
        }
        return null;
    }

    private static void updateSnapshot(PlayerState state, JsonObject object) {
        // A missing player object leaves the previous snapshot in place.
        if (object == null) return;
        state.snapshot = new BackendSnapshot(
                number(object, "balanceMcoin"),
                number(object, "serverTotalSeconds"),
                number(object, "totalSeconds")
        );
        TabIntegration.refreshFooter(state.playerUuid);
    }

    private static void refreshPrivilegeSnapshot(
            ServerPlayer player,
            PlayerState state,
            long serverTick
    ) {
        // Taken here and sent unchanged with later session starts and heartbeats until the next
        // refresh.
        state.privilegeSnapshot = StoreService.permanentGroupSnapshot(player);
        state.lastPrivilegeRefreshTick = serverTick;
    }

    private static void addPermanentGroups(JsonObject target, StoreService.PermanentGroupSnapshot snapshot) {
        // When groups are unavailable, the field is left out rather than sent empty.
        if (!snapshot.available()) return;
        var groups = new JsonArray();
        snapshot.groups().forEach(groups::add);
        target.add("permanentGroups", groups);
    }

    private static long number(JsonObject object, String name) {
        // Missing or non-primitive values read as 0, and negatives are clamped to 0. A non-numeric
        // primitive makes getAsLong throw, which the callers' catch turns into a retry.
        return object.has(name) && object.get(name).isJsonPrimitive()
                ? Math.max(0L, object.get(name).getAsLong()) : 0L;
    }

    private static String string(JsonObject object, String name) {
        // Missing or non-primitive values read as an empty string, which UUID.fromString rejects.
        return object.has(name) && object.get(name).isJsonPrimitive()
                ? object.get(name).getAsString() : "";
    }

    private static double distanceSquared(
            double x1, double y1, double z1,
            double x2, double y2, double z2
    ) {
        double x = x2 - x1;
        double y = y2 - y1;
        double z = z2 - z1;
        return x * x + y * y + z * z;
    }

    public static String formatMcoin(long value) {
        return DisplayFormats.mcoin(value);
    }

    public static String formatCompactMcoin(long value) {
        return DisplayFormats.compactMcoin(value);
    }

    public static String formatTime(long seconds) {
        return DisplayFormats.time(seconds);
    }

    /**
     * Both second counts already include local seconds not yet confirmed by a heartbeat.
     */
    public record DisplaySnapshot(
            long balanceMcoin,
            long serverSeconds,
            long totalSeconds
    ) {}

    private record BackendSnapshot(long balanceMcoin, long serverTotalSeconds, long totalSeconds) {
        /**
         * Used until the first backend response fills in real values.
         */
        private static final BackendSnapshot EMPTY = new BackendSnapshot(0L, 0L, 0L);
    }

    /**
     * Per-authentication state shared between server-side calls and future callbacks, so its
     * mutable fields are volatile or atomic.
     */
    private static final class PlayerState {
        private final UUID playerUuid;
        private final String solroviaUserId;
        private final String minecraftUsername;
        /**
         * Random for each authentication and kept across session start retries.
         */
        private final UUID joinId;
        private final long legacyPlayTicks;
        private final AtomicLong sequence = new AtomicLong();
        private final ActiveTimeCounter activeTime;
        private volatile UUID sessionId;
        private volatile boolean playerAccessReady;
        private volatile boolean ended;
        /**
         * Highest cumulative seconds the backend has acknowledged; displaySnapshot treats only the
         * excess over it as unconfirmed.
         */
        private volatile long confirmedCumulativeSeconds;
        private volatile long lastPrivilegeRefreshTick;
        private volatile StoreService.PermanentGroupSnapshot privilegeSnapshot =
                StoreService.PermanentGroupSnapshot.unavailable();

        private volatile BackendSnapshot snapshot = BackendSnapshot.EMPTY;
        private volatile double lastX;
        private volatile double lastY;
        private volatile double lastZ;
        private volatile float lastYaw;
        private volatile float lastPitch;

        private PlayerState(
                UUID playerUuid,
                String solroviaUserId,
                String minecraftUsername,
                UUID joinId,
                long gameTime,
                double lastX,
                double lastY,
                double lastZ,
                float lastYaw,
                float lastPitch,
                long legacyPlayTicks
        ) {
            this.playerUuid = playerUuid;
            this.solroviaUserId = solroviaUserId;
            this.minecraftUsername = minecraftUsername;
            this.joinId = joinId;
            this.legacyPlayTicks = legacyPlayTicks;
            this.activeTime = new ActiveTimeCounter(gameTime, AFK_TICKS);
            this.lastX = lastX;
            this.lastY = lastY;
            this.lastZ = lastZ;
            this.lastYaw = lastYaw;
            this.lastPitch = lastPitch;
        }
    }
}
