/*
 * Gates every joining player behind a SOLROVIA ID login and wires the store and telemetry hooks
 * into a NeoForge server. On login, a LoginGate holding the player's position and a random
 * challenge goes into a shared concurrent map, and the client is sent a payload that opens its
 * login screen. While that entry exists, the tick handler pins the player in place and the other
 * handlers cancel chat, commands, interaction, block breaking, damage and item drops. The client
 * answers with the challenge and an access token, which is checked asynchronously against the API
 * and finished on the server thread, removing the entry on success. Entries also leave the map on
 * logout or at the timeout, which disconnects the player.
 */
package ru.solrovia.connector;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

@Mod(SolroviaConnector.MOD_ID)
public final class SolroviaConnector {
    public static final String MOD_ID = "solrovia_connector";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared generator used only by newChallenge to produce unpredictable login challenges.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * 5 × 60 × 1000 = 300000 ms, five minutes counted from the gate's createdAt, checked on each
     * player tick.
     */
    private static final long LOGIN_TIMEOUT_MILLIS = 5L * 60L * 1_000L;
    /**
     * Keyed by player UUID; isLocked only tests for a key, so any entry, verifying or not, keeps
     * the player locked. Conditional replace and remove against a specific gate let a newer gate
     * for the same UUID win over a stale async result.
     */
    private static final Map<UUID, LoginGate> LOCKED = new ConcurrentHashMap<>();

    /**
     * Payload registration has to go on the mod bus, while gameplay and server events go on
     * NeoForge.EVENT_BUS.
     */
    public SolroviaConnector(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, ConnectorServerConfig.SPEC, "solrovia-connector-server.toml");
        modBus.addListener(SolroviaConnector::registerPayloads);

        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        // HIGHEST priority makes the locking handlers run, and cancel, before listeners at normal
        // priority see the event.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, this::onPlayerLogin);
        // LOWEST priority lets other logout listeners run while the player is still present in
        // LOCKED.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, this::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, this::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, this::onChat);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, this::onCommand);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, this::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, this::onLeftClickBlock);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, this::onRightClickItem);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, this::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, this::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, this::onDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, this::onItemToss);
    }

    private void onServerStarted(ServerStartedEvent event) {
        ConnectorTelemetry.onServerStarted(event.getServer());
    }

    private void onServerStopping(ServerStoppingEvent event) {
        ConnectorTelemetry.onServerStopping();
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The three login payloads share the version string "3", which both sides negotiate when
        // connecting. playToClient handlers run on the client and playToServer handlers run on the
        // server.
        PayloadRegistrar registrar = event.registrar("3");
        registrar.playToClient(
                ConnectorPayloads.OpenLoginPayload.TYPE,
                ConnectorPayloads.OpenLoginPayload.STREAM_CODEC,
                SolroviaConnector::handleOpenLogin
        );
        registrar.playToServer(
                ConnectorPayloads.SubmitTokenPayload.TYPE,
                ConnectorPayloads.SubmitTokenPayload.STREAM_CODEC,
                SolroviaConnector::handleSubmitToken
        );
        registrar.playToClient(
                ConnectorPayloads.LoginResultPayload.TYPE,
                ConnectorPayloads.LoginResultPayload.STREAM_CODEC,
                SolroviaConnector::handleLoginResult
        );

        // optional() keeps connections working when the other side does not register the store
        // channel.
        PayloadRegistrar storeRegistrar = event.registrar("1").optional();
        storeRegistrar.playToServer(
                StorePayloads.Request.TYPE,
                StorePayloads.Request.STREAM_CODEC,
                SolroviaConnector::handleStoreRequest
        );
        storeRegistrar.playToClient(
                StorePayloads.Response.TYPE,
                StorePayloads.Response.STREAM_CODEC,
                SolroviaConnector::handleStoreResponse
        );
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        // Builds the /store tree; the bare command has no requires, so any player may open the
        // catalog.
        event.getDispatcher().register(Commands.literal("store")
                .executes(context -> {
                    // getPlayerOrException throws a command error for non-player sources, so every
                    // branch here is player-only.
                    StoreService.openCatalog(context.getSource().getPlayerOrException());
                    return 1;
                })
                .then(Commands.literal("add")
                        .requires(source -> source.hasPermission(4))
                        .then(Commands.argument("price", LongArgumentType.longArg(1, 1_000_000_000L))
                                .executes(context -> {
                                    StoreService.openItemPreview(
                                            context.getSource().getPlayerOrException(),
                                            LongArgumentType.getLong(context, "price")
                                    );
                                    return 1;
                                })
                        )
                )
                .then(Commands.literal("manage")
                        .requires(source -> source.hasPermission(4))
                        .executes(context -> {
                            StoreService.openAdmin(context.getSource().getPlayerOrException());
                            return 1;
                        })
                )
                .then(Commands.literal("resolve")
                        .requires(source -> source.hasPermission(4))
                        .then(Commands.argument("order", UuidArgument.uuid())
                                .then(Commands.literal("delivered")
                                        .executes(context -> {
                                            // The literal passed matches the subcommand chosen, so
                                            // StoreService receives either "delivered" or
                                            // "refund".
                                            StoreService.resolve(
                                                    context.getSource().getPlayerOrException(),
                                                    UuidArgument.getUuid(context, "order"),
                                                    "delivered"
                                            );
                                            return 1;
                                        })
                                )
                                .then(Commands.literal("refund")
                                        .executes(context -> {
                                            StoreService.resolve(
                                                    context.getSource().getPlayerOrException(),
                                                    UuidArgument.getUuid(context, "order"),
                                                    "refund"
                                            );
                                            return 1;
                                        })
                                )
                        )
                )
        );
    }

    private void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        UUID id = player.getUUID();
        // Players left invulnerable by an older connector version are restored to a normal state.
        boolean legacyInvulnerable = player.isInvulnerable();
        if (legacyInvulnerable) {
            player.setInvulnerable(false);
            // A spectator left over from that state is moved to the server's default game type.
            if (player.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
                player.setGameMode(player.getServer().getDefaultGameType());
            }
            LOGGER.warn("Recovered temporary Solrovia Connector 2.1.0 state for {}", player.getGameProfile().getName());
        }

        // createdAt uses wall-clock milliseconds, the same clock the tick timeout check reads.
        LoginGate gate = new LoginGate(
                player.position(),
                legacyInvulnerable,
                newChallenge(),
                System.currentTimeMillis()
        );
        // put overwrites any gate already stored for this UUID, so only the newest challenge is
        // accepted afterwards.
        LOCKED.put(id, gate);

        // The client has to echo this challenge in its SubmitTokenPayload, or validateToken
        // rejects it.
        PacketDistributor.sendToPlayer(
                player,
                new ConnectorPayloads.OpenLoginPayload(gate.challenge(), player.getGameProfile().getName())
        );
        // false shows the prompt in chat rather than the action bar.
        player.displayClientMessage(
                Component.literal("SOLROVIA ID • Войдите в аккаунт, чтобы продолжить.").withStyle(ChatFormatting.GOLD),
                false
        );
        LOGGER.info("SOLROVIA ID login requested for {}", player.getGameProfile().getName());
    }

    private void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ConnectorTelemetry.onLogout(player);
            StoreService.onPlayerLogout(player.getUUID());
            LOCKED.remove(player.getUUID());
        }
    }

    private void onPlayerTick(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Telemetry and store ticks run for every server player, locked or not, before the lock
        // check.
        ConnectorTelemetry.tick(player);
        StoreService.tick(player);

        LoginGate gate = LOCKED.get(player.getUUID());
        if (gate == null) {
            return;
        }

        // Reapplied on every locked tick in case something sets invulnerability again.
        if (gate.legacyInvulnerable() && player.isInvulnerable()) {
            player.setInvulnerable(false);
        }
        // Keep a locked player frozen at the login position.
        Vec3 fixed = gate.position();
        // The distance is squared, so 0.0001 means 0.01 blocks. A drift of 0.02 gives 0.0004 and a
        // teleport; a drift of 0.005 gives 0.000025 and only the velocity reset below.
        if (player.position().distanceToSqr(fixed) > 0.0001D) {
            player.teleportTo(fixed.x, fixed.y, fixed.z);
        }
        player.setDeltaMovement(Vec3.ZERO);

        // Example: a gate created at 1000 ms, checked at 301000 ms, gives elapsed 300000, which
        // reaches the timeout and disconnects the player on that tick.
        long elapsed = System.currentTimeMillis() - gate.createdAt();
        if (elapsed >= LOGIN_TIMEOUT_MILLIS) {
            // Removes only this exact gate, so a gate replaced in the meantime survives; the
            // disconnect then fires logout, which removes by key again.
            LOCKED.remove(player.getUUID(), gate);
            player.connection.disconnect(Component.literal(
                    "Время входа истекло. Подключитесь снова и войдите через SOLROVIA ID."
            ));
        }
    }

    private void onChat(ServerChatEvent event) {
        if (isLocked(event.getPlayer())) {
            event.setCanceled(true);
            lockedMessage(event.getPlayer());
        } else if (event.getPlayer() instanceof ServerPlayer player) {
            ConnectorTelemetry.markActive(player);
        }
    }

    private void onCommand(CommandEvent event) {
        // Console and command-block sources have no entity, so instanceof fails and neither branch
        // runs.
        CommandSourceStack source = event.getParseResults().getContext().getSource();
        Entity entity = source.getEntity();
        // Locked players cannot run any command, /store included.
        if (entity instanceof ServerPlayer player && isLocked(player)) {
            event.setCanceled(true);
            lockedMessage(player);
        } else if (entity instanceof ServerPlayer player) {
            ConnectorTelemetry.markActive(player);
        }
    }

    /**
     * Same pattern as the handlers below it: cancel for a locked player, otherwise record
     * activity.
     */
    private void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (isLocked(event.getEntity())) {
            event.setCanceled(true);
        } else if (event.getEntity() instanceof ServerPlayer player) {
            ConnectorTelemetry.markActive(player);
        }
    }

    private void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (isLocked(event.getEntity())) {
            event.setCanceled(true);
        } else if (event.getEntity() instanceof ServerPlayer player) {
            ConnectorTelemetry.markActive(player);
        }
    }

    /**
     * Blocks using a held item, such as eating or throwing, while locked.
     */
    private void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (isLocked(event.getEntity())) {
            event.setCanceled(true);
        } else if (event.getEntity() instanceof ServerPlayer player) {
            ConnectorTelemetry.markActive(player);
        }
    }

    private void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (isLocked(event.getEntity())) {
            event.setCanceled(true);
        } else if (event.getEntity() instanceof ServerPlayer player) {
            ConnectorTelemetry.markActive(player);
        }
    }

    /**
     * BreakEvent reports the breaking player through getPlayer rather than getEntity.
     */
    private void onBlockBreak(BlockEvent.BreakEvent event) {
        if (isLocked(event.getPlayer())) {
            event.setCanceled(true);
        } else if (event.getPlayer() instanceof ServerPlayer player) {
            ConnectorTelemetry.markActive(player);
        }
    }

    private void onDamage(LivingIncomingDamageEvent event) {
        // Environmental damage has no source entity; isLocked returns false for null.
        Entity attacker = event.getSource().getEntity();
        // A locked player can neither take nor deal damage, so cancelling on either side covers
        // both.
        if (isLocked(event.getEntity()) || isLocked(attacker)) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            ConnectorTelemetry.markActive(player);
        }
        if (attacker instanceof ServerPlayer player) {
            ConnectorTelemetry.markActive(player);
        }
    }

    private void onItemToss(ItemTossEvent event) {
        if (isLocked(event.getPlayer())) {
            event.setCanceled(true);
        } else if (event.getPlayer() instanceof ServerPlayer player) {
            ConnectorTelemetry.markActive(player);
        }
    }

    /**
     * instanceof is false for null and for non-player entities, so those never count as locked.
     */
    private static boolean isLocked(Entity entity) {
        return entity instanceof ServerPlayer player && LOCKED.containsKey(player.getUUID());
    }

    private static void lockedMessage(ServerPlayer player) {
        // true sends the notice to the action bar, where a repeated notice replaces the previous
        // one instead of filling chat.
        player.displayClientMessage(
                Component.literal("Сначала войдите через SOLROVIA ID.").withStyle(ChatFormatting.RED),
                true
        );
    }

    private static void handleOpenLogin(ConnectorPayloads.OpenLoginPayload payload, IPayloadContext context) {
        // Runs on the client; enqueueWork moves the screen call onto the main thread.
        context.enqueueWork(() -> invokeClient("openLoginScreen", new Class<?>[]{String.class, String.class}, payload.challenge(), payload.gameUsername()));
    }

    private static void handleLoginResult(ConnectorPayloads.LoginResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> invokeClient(
                "handleLoginResult",
                new Class<?>[]{boolean.class, boolean.class, String.class},
                payload.success(),
                payload.clearSavedSession(),
                payload.message()
        ));
    }

    /**
     * On the server, context.player() is the sender, so the token is always checked against the
     * player who sent it.
     */
    private static void handleSubmitToken(ConnectorPayloads.SubmitTokenPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player)) {
                return;
            }
            // validateToken runs on the server thread, the same thread as the tick and logout
            // handlers.
            validateToken(player, payload);
        });
    }

    private static void handleStoreRequest(StorePayloads.Request payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                StoreService.handleRequest(player, payload);
            }
        });
    }

    private static void handleStoreResponse(StorePayloads.Response payload, IPayloadContext context) {
        context.enqueueWork(() -> invokeClient("handleStoreResponse",
                new Class<?>[]{String.class, boolean.class, String.class, String.class},
                payload.action(), payload.success(), payload.message(), payload.json()));
    }

    private static void validateToken(ServerPlayer player, ConnectorPayloads.SubmitTokenPayload payload) {
        LoginGate gate = LOCKED.get(player.getUUID());
        if (gate == null) {
            // No gate means the player is no longer locked; this reports success and leaves the
            // saved session alone.
            sendResult(player, true, false, "Вход уже выполнен.");
            return;
        }

        // A challenge from an earlier login no longer matches, and the client is told to drop its
        // saved session.
        if (!gate.challenge().equals(payload.challenge())) {
            sendResult(player, false, true, "Сессия входа устарела. Подключитесь заново.");
            return;
        }

        // A repeat submit while a check is running is dropped with no reply.
        if (gate.verificationInProgress()) {
            return;
        }

        if (payload.accessToken().isBlank()) {
            sendResult(player, false, true, "SOLROVIA ID не передал токен входа.");
            return;
        }

        // replace succeeds only if the stored gate still equals the one read above. If a relog or
        // timeout changed it, this submit is dropped.
        LoginGate verifying = gate.withVerificationInProgress(true);
        if (!LOCKED.replace(player.getUUID(), gate, verifying)) {
            return;
        }
        // The API call is asynchronous and thenAccept may run off the server thread, so execute
        // moves the result back before it touches the player or the map. The captured verifying
        // gate is the identity finishVerification checks against.
        SolroviaApiClient.me(payload.accessToken())
                .thenAccept(result -> player.getServer().execute(() -> finishVerification(player, verifying, result, payload.accessToken())));
    }

    private static void finishVerification(
            ServerPlayer player,
            LoginGate gate,
            SolroviaApiClient.ApiResult<SolroviaApiClient.Profile> result,
            String accessToken
    ) {
        // The gate may have been replaced or removed while the request was running.
        if (!LOCKED.remove(player.getUUID(), gate)) {
            return;
        }

        // On failure the gate goes back with the flag cleared, so the same challenge can be
        // retried, and createdAt is kept, so the timeout is not reset.
        if (!result.success()) {
            LOCKED.put(player.getUUID(), gate.withVerificationInProgress(false));
            // Example: errorCode "session_expired" yields true and tells the client to forget its
            // saved session; any code not listed yields false.
            boolean clearSession = switch (result.errorCode()) {
                case "invalid_token", "invalid_grant", "session_expired", "account_banned", "access_denied", "account_unavailable" -> true;
                default -> false;
            };
            sendResult(player, false, clearSession, result.message());
            return;
        }

        // On this path the remove above has already taken the gate out of LOCKED, so the player is
        // unlocked from here on.
        String solroviaUsername = result.value().username();
        String gameUsername = player.getGameProfile().getName();
        // The comparison ignores case, so account "Steve" is accepted for game name "steve".
        if (!solroviaUsername.equalsIgnoreCase(gameUsername)) {
            LOCKED.put(player.getUUID(), gate.withVerificationInProgress(false));
            sendResult(player, false, true, "SOLROVIA ID должен быть зарегистрирован на игровой ник " + gameUsername + ".");
            LOGGER.warn("Rejected SOLROVIA ID @{} for Minecraft player {}", solroviaUsername, gameUsername);
            return;
        }

        restorePlayer(player, gate);
        // Telemetry receives the verified profile and the access token that proved it.
        ConnectorTelemetry.onAuthenticated(player, result.value(), accessToken);
        sendResult(player, true, false, "Вход выполнен как @" + solroviaUsername + ".");
        player.displayClientMessage(
                Component.literal("SOLROVIA ID • @" + solroviaUsername).withStyle(ChatFormatting.GREEN),
                false
        );
        LOGGER.info("SOLROVIA ID authenticated Minecraft player {} as @{}", player.getGameProfile().getName(), solroviaUsername);
    }

    private static void restorePlayer(ServerPlayer player, LoginGate gate) {
        // Clears invulnerability one last time for gates created from that restored state.
        if (gate.legacyInvulnerable()) {
            player.setInvulnerable(false);
        }
        Vec3 position = gate.position();
        // Teleports back to the login position to undo any drift since the last locked tick.
        player.teleportTo(position.x, position.y, position.z);
    }

    private static void sendResult(ServerPlayer player, boolean success, boolean clearSavedSession, String message) {
        // A single result payload carries the success and clearSavedSession flags, which the
        // client passes to handleLoginResult.
        PacketDistributor.sendToPlayer(
                player,
                new ConnectorPayloads.LoginResultPayload(success, clearSavedSession, message)
        );
    }

    private static String newChallenge() {
        // 24 random bytes encode to 32 URL-safe Base64 characters (24 / 3 × 4) with no padding.
        byte[] value = new byte[24];
        SECURE_RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    // Client classes are reached by reflection so the dedicated server never loads them.
    private static void invokeClient(String methodName, Class<?>[] parameterTypes, Object... arguments) {
        // The class is looked up on each call; getMethod finds only public methods, and the null
        // target needs them to be static. Any reflective failure, including an exception thrown
        // inside the client method, which arrives wrapped as InvocationTargetException, is logged
        // and otherwise ignored.
        try {
            Class<?> screens = Class.forName("ru.solrovia.connector.client.ConnectorClientScreens");
            Method method = screens.getMethod(methodName, parameterTypes);
            method.invoke(null, arguments);
        } catch (ReflectiveOperationException exception) {
            LOGGER.error("Could not open the Solrovia Connector screen.", exception);
        }
    }

    /**
     * Record equality compares all five components, and ConcurrentHashMap's replace and remove
     * with a value rely on it to tell gates apart. Two gates for the same player differ at least
     * in challenge.
     */
    private record LoginGate(
            Vec3 position,
            boolean legacyInvulnerable,
            String challenge,
            long createdAt,
            boolean verificationInProgress
    ) {
        /**
         * New gates always start with no verification in progress.
         */
        private LoginGate(Vec3 position, boolean legacyInvulnerable, String challenge, long createdAt) {
            this(position, legacyInvulnerable, challenge, createdAt, false);
        }

        /**
         * Copies the gate with only the verification flag changed, keeping challenge and
         * createdAt.
         */
        private LoginGate withVerificationInProgress(boolean value) {
            return new LoginGate(position, legacyInvulnerable, challenge, createdAt, value);
        }
    }
}
