package ru.solrovia.staffmonitor;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(SolroviaStaffMonitor.MOD_ID)
public final class SolroviaStaffMonitor {
    public static final String MOD_ID = "solrovia_staff_monitor";
    public static final int MAX_REPUTATION_REASON_LENGTH = 240;

    private static final Logger LOGGER = LoggerFactory.getLogger("SolroviaStaffMonitor");
    /**
     * 1200 ticks equals one minute at the nominal 20 ticks per second.
     */
    private static final int HEARTBEAT_TICKS = 20 * 60;
    private static final int COMMANDS_PER_PAGE = 10;
    private static final int STAFF_PER_PAGE = 10;
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;
    private static final String VIEW_PERMISSION = "solrovia.staffmonitor.view";
    /**
     * Times have no year and use the server's default zone.
     */
    private static final DateTimeFormatter COMMAND_TIME_FORMAT = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault());
    /**
     * Set in the constructor. Static accessors treat null as "not constructed yet".
     */
    private static SolroviaStaffMonitor instance;

    private final StaffMonitorConfig config;
    private final StaffResolver resolver;
    private final StaffDataStore data;
    private final ReputationStore reputation;
    private final TelegramRelay telegram;
    private int ticksUntilHeartbeat = HEARTBEAT_TICKS;

    public SolroviaStaffMonitor(IEventBus modEventBus) {
        instance = this;
        Path configDir = FMLPaths.CONFIGDIR.get();
        this.config = new StaffMonitorConfig(configDir.resolve("solrovia-staff-monitor.properties"), LOGGER);
        config.load();
        this.resolver = new StaffResolver(config, LOGGER);
        this.data = new StaffDataStore(configDir.resolve("solrovia-staff-monitor").resolve("data.json"), config, LOGGER);
        this.reputation = new ReputationStore(configDir.resolve("solrovia-staff-monitor").resolve("reputation.json"), LOGGER);
        this.telegram = new TelegramRelay(config, LOGGER);

        modEventBus.addListener(this::registerPayloads);
        NeoForge.EVENT_BUS.register(this);
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Client and server must register these payloads under the same version string to be
        // allowed to connect.
        PayloadRegistrar registrar = event.registrar("7");
        registrar.playToClient(StaffPayloads.OpenStaffMenuPayload.TYPE, StaffPayloads.OpenStaffMenuPayload.STREAM_CODEC, this::handleOpenStaffMenu);
        registrar.playToServer(StaffPayloads.RequestStaffMenuPayload.TYPE, StaffPayloads.RequestStaffMenuPayload.STREAM_CODEC, this::handleRequestStaffMenu);
        registrar.playToServer(StaffPayloads.RequestStaffDetailsPayload.TYPE, StaffPayloads.RequestStaffDetailsPayload.STREAM_CODEC, this::handleRequestStaffDetails);
        registrar.playToClient(StaffPayloads.OpenStaffDetailsPayload.TYPE, StaffPayloads.OpenStaffDetailsPayload.STREAM_CODEC, this::handleOpenStaffDetails);
        registrar.playToServer(StaffPayloads.RequestReputationListPayload.TYPE, StaffPayloads.RequestReputationListPayload.STREAM_CODEC, this::handleRequestReputationList);
        registrar.playToClient(StaffPayloads.OpenReputationListPayload.TYPE, StaffPayloads.OpenReputationListPayload.STREAM_CODEC, this::handleOpenReputationList);
        registrar.playToServer(StaffPayloads.RequestReputationDetailsPayload.TYPE, StaffPayloads.RequestReputationDetailsPayload.STREAM_CODEC, this::handleRequestReputationDetails);
        registrar.playToClient(StaffPayloads.OpenReputationDetailsPayload.TYPE, StaffPayloads.OpenReputationDetailsPayload.STREAM_CODEC, this::handleOpenReputationDetails);
        registrar.playToServer(StaffPayloads.AdjustReputationPayload.TYPE, StaffPayloads.AdjustReputationPayload.STREAM_CODEC, this::handleAdjustReputation);
        registrar.playToServer(StaffPayloads.RequestOnlineStatsPayload.TYPE, StaffPayloads.RequestOnlineStatsPayload.STREAM_CODEC, this::handleRequestOnlineStats);
        registrar.playToClient(StaffPayloads.OpenOnlineStatsPayload.TYPE, StaffPayloads.OpenOnlineStatsPayload.STREAM_CODEC, this::handleOpenOnlineStats);
    }

    /**
     * Stores are loaded before Telegram starts, because the relay is handed the data store.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        data.load();
        reputation.load();
        telegram.start(data);
        LOGGER.info("Solrovia Staff Monitor запущен. Отслеживаемые группы: {}", config.trackedGroups());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Open sessions are closed at the shutdown time before the relay stops.
        data.closeAll(System.currentTimeMillis());
        reputation.saveNow();
        telegram.stop();
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        long now = System.currentTimeMillis();
        // Server presence is recorded for every player. A staff session opens only when the
        // resolver marks the player as tracked.
        data.serverLogin(player.getUUID(), now);
        reputation.registerPlayer(player.getUUID(), player.getGameProfile().getName(), now);
        StaffResolver.StaffIdentity identity = resolver.resolve(player);
        if (identity.tracked()) {
            data.login(player.getUUID(), player.getGameProfile().getName(), identity.group(), identity.prefix(), now);
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout ends the player's server presence and any staff session.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        long now = System.currentTimeMillis();
        data.serverLogout(player.getUUID(), now);
        data.logout(player.getUUID(), now);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // The counter is decremented before the check, so the first heartbeat fires after 1200
        // ticks, about 60 s at 20 TPS, and then every 1200 ticks.
        if (--ticksUntilHeartbeat > 0) return;
        ticksUntilHeartbeat = HEARTBEAT_TICKS;
        data.heartbeat(System.currentTimeMillis());
    }

    /**
     * LOWEST priority with receiveCanceled lets this handler see the final cancel state set by
     * every other listener.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void onCommand(CommandEvent event) {
        CommandSourceStack source = event.getParseResults().getContext().getSource();
        if (!(source.getEntity() instanceof ServerPlayer player)) return;

        String raw = event.getParseResults().getReader().getString().trim();
        if (raw.startsWith("/")) raw = raw.substring(1).trim();
        if (raw.isBlank()) return;

        // The limit of 3 keeps the message text whole. "msg Bob hi there" splits into "msg", "Bob"
        // and "hi there".
        String[] commandParts = raw.split("\\s+", 3);
        String base = commandParts[0].toLowerCase(Locale.ROOT);
        // "r" and "reply" answer the last partner and name no target, so all after the base is the text.
        if (base.equals("r") || base.equals("reply")) commandParts = (commandParts[0] + " (ответ) " + raw.substring(commandParts[0].length()).trim()).split("\\s+", 3);
        long now = System.currentTimeMillis();
        StaffResolver.StaffIdentity identity = resolver.resolve(player);

        // A message command needs a target and a non-blank text. Shorter forms like "/msg Bob"
        // fall through and are logged as ordinary commands for tracked staff.
        if (config.isMessageCommand(base) && commandParts.length >= 3 && !commandParts[2].isBlank()) {
            // A cancelled message command is neither stored nor relayed. Other cancelled commands
            // are still logged, and their cancelled flag goes to Telegram.
            if (event.isCanceled()) return;
            String targetName = commandParts[1];
            String message = commandParts[2];
            // The target is looked up only among online players. A message to an offline name is
            // recorded for the sender alone.
            ServerPlayer target = player.getServer() == null ? null : player.getServer().getPlayerList().getPlayerByName(targetName);
            StaffResolver.StaffIdentity targetIdentity = target == null ? null : resolver.resolve(target);
            if (identity.tracked()) {
                data.login(player.getUUID(), player.getGameProfile().getName(), identity.group(), identity.prefix(), now);
                data.recordPrivateMessage(player.getUUID(), player.getGameProfile().getName(), identity.group(), identity.prefix(), false, targetName, message, now);
                telegram.sendPrivateMessage(identity.group(), player.getGameProfile().getName(), false, targetName, message);
            }
            // The recipient logs the message as incoming only when online, tracked and not the
            // sender. Messaging oneself is recorded once, as outgoing.
            if (target != null && targetIdentity != null && targetIdentity.tracked() && !target.getUUID().equals(player.getUUID())) {
                data.login(target.getUUID(), target.getGameProfile().getName(), targetIdentity.group(), targetIdentity.prefix(), now);
                data.recordPrivateMessage(target.getUUID(), target.getGameProfile().getName(), targetIdentity.group(), targetIdentity.prefix(), true, player.getGameProfile().getName(), message, now);
                // Telegram gets each message once: a tracked sender's relay above already covers
                // it, so the recipient's relay sends only when the sender is untracked.
                if (!identity.tracked()) telegram.sendPrivateMessage(targetIdentity.group(), target.getGameProfile().getName(), true, player.getGameProfile().getName(), message);
            }
            return;
        }

        // Ordinary commands are logged only for tracked staff.
        if (!identity.tracked()) return;

        data.login(player.getUUID(), player.getGameProfile().getName(), identity.group(), identity.prefix(), now);
        // For redacted commands only the base name is stored and relayed. The arguments never
        // reach the data file or Telegram.
        String logged = config.isRedactedCommand(base) ? "/" + base + " [аргументы скрыты]" : "/" + raw;
        data.recordCommand(player.getUUID(), player.getGameProfile().getName(), identity.group(), identity.prefix(), base, logged, now);
        telegram.sendCommand(identity.group(), player.getGameProfile().getName(), logged, event.isCanceled());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        StaffResolver.StaffIdentity identity = resolver.resolve(player);
        if (!identity.tracked()) return;
        long now = System.currentTimeMillis();
        data.login(player.getUUID(), player.getGameProfile().getName(), identity.group(), identity.prefix(), now);
        telegram.sendChat(identity.group(), player.getGameProfile().getName(), event.getRawText());
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Brigadier literals are case-sensitive, so the upper- and lower-case forms are registered
        // separately.
        event.getDispatcher().register(Commands.literal("solrovia")
                .then(Commands.literal("SM").requires(this::canView)
                        .executes(context -> openStaffMenu(context.getSource())))
                .then(Commands.literal("sm").requires(this::canView)
                        .executes(context -> openStaffMenu(context.getSource()))));

        event.getDispatcher().register(Commands.literal("help")
                .then(Commands.literal("solrovia")
                        .then(Commands.literal("MSM").requires(this::canView)
                                .executes(context -> showHelp(context.getSource())))
                        .then(Commands.literal("msm").requires(this::canView)
                                .executes(context -> showHelp(context.getSource())))));
        event.getDispatcher().register(Commands.literal("staffmenu").requires(this::canView)
                .executes(context -> openStaffMenu(context.getSource())));

        // The requires check on the root node guards every subcommand under it.
        event.getDispatcher().register(Commands.literal("staffstats")
                .requires(this::canView)
                .executes(context -> showHelp(context.getSource()))
                .then(Commands.literal("menu").executes(context -> openStaffMenu(context.getSource())))
                .then(Commands.literal("list")
                        .executes(context -> showStaffList(context.getSource(), 1))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(context -> showStaffList(context.getSource(), IntegerArgumentType.getInteger(context, "page")))))
                .then(Commands.literal("commands")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(context -> showCommands(context.getSource(), StringArgumentType.getString(context, "name"), 1))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(context -> showCommands(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "name"),
                                                IntegerArgumentType.getInteger(context, "page")))))
                )
                .then(Commands.literal("messages")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(context -> showPrivateMessages(context.getSource(), StringArgumentType.getString(context, "name"), 1))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(context -> showPrivateMessages(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "name"),
                                                IntegerArgumentType.getInteger(context, "page")))))
                )
                .then(Commands.literal("reload").executes(context -> reload(context.getSource())))
                .then(Commands.literal("telegramtest").executes(context -> testTelegram(context.getSource())))
                .then(Commands.argument("name", StringArgumentType.word()).executes(context -> showPlayerStats(context.getSource(), StringArgumentType.getString(context, "name")))));
    }

    private int openStaffMenu(CommandSourceStack source) {
        // Screens can only be opened for a player. Other sources get an error and result 0.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            sendError(source, "Графическое меню доступно только игроку.");
            return 0;
        }
        sendStaffMenu(player);
        return 1;
    }

    private void sendStaffMenu(ServerPlayer player) {
        // Snapshots are computed for the current moment on each request.
        List<StaffPayloads.StaffSummary> staff = data.snapshots(System.currentTimeMillis()).stream().map(StaffPayloads.StaffSummary::from).toList();
        PacketDistributor.sendToPlayer(player, new StaffPayloads.OpenStaffMenuPayload(staff));
    }

    private void sendStaffDetails(ServerPlayer player, UUID playerId) {
        StaffDataStore.StaffSnapshot snapshot = data.findById(playerId, System.currentTimeMillis()).orElse(null);
        if (snapshot == null) {
            player.sendSystemMessage(Component.literal("Solrovia Staff Monitor | Сотрудник не найден в журнале.").withStyle(ChatFormatting.RED));
            return;
        }
        PacketDistributor.sendToPlayer(player, new StaffPayloads.OpenStaffDetailsPayload(StaffPayloads.StaffDetails.from(snapshot)));
    }

    private void handleOpenStaffMenu(StaffPayloads.OpenStaffMenuPayload payload, IPayloadContext context) {
        // Client-bound handlers queue the screen opening on the main thread instead of running it
        // on the network thread.
        context.enqueueWork(() -> invokeClient("openStaffMenu", new Class<?>[]{List.class}, payload.staff()));
    }

    private void handleOpenStaffDetails(StaffPayloads.OpenStaffDetailsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> invokeClient("openStaffDetails", new Class<?>[]{StaffPayloads.StaffDetails.class}, payload.staff()));
    }

    private void handleRequestStaffMenu(StaffPayloads.RequestStaffMenuPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Every server-bound request checks canView again. A client can send these payloads
            // without ever being shown the menu.
            if (context.player() instanceof ServerPlayer player && canView(player.createCommandSourceStack())) {
                sendStaffMenu(player);
            }
        });
    }

    private void handleRequestStaffDetails(StaffPayloads.RequestStaffDetailsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player && canView(player.createCommandSourceStack())) {
                sendStaffDetails(player, payload.playerId());
            }
        });
    }

    private void sendOnlineStats(ServerPlayer player, int requestedPeriod) {
        // The period is clamped to 0..3. 0 is the last 24 h, 1 is yesterday's calendar day in the
        // system zone, 2 is 7 days and 3 is 30 days.
        int period = Math.max(0, Math.min(3, requestedPeriod));
        long now = System.currentTimeMillis();
        long from;
        long to = now;
        if (period == 1) {
            ZoneId zone = ZoneId.systemDefault();
            // Yesterday runs from midnight to midnight in the system zone. On a daylight-saving
            // change that span is 23 or 25 hours, not 24.
            LocalDate yesterday = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().minusDays(1);
            from = yesterday.atStartOfDay(zone).toInstant().toEpochMilli();
            to = yesterday.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        } else {
            long periodMillis = switch (period) {
                case 0 -> DAY_MILLIS;
                case 2 -> 7L * DAY_MILLIS;
                default -> 30L * DAY_MILLIS;
            };
            from = now - periodMillis;
        }
        // Points per range: 48 over 24 h is one per 30 min, 56 over 7 days is one per 3 h, 60 over
        // 30 days is one per 12 h.
        int points = switch (period) {
            case 0, 1 -> 48;
            case 2 -> 56;
            default -> 60;
        };
        StaffDataStore.OnlineStats stats = data.onlineStats(from, to, points);
        PacketDistributor.sendToPlayer(player, new StaffPayloads.OpenOnlineStatsPayload(StaffPayloads.OnlineStats.from(period, stats)));
    }

    private void handleRequestOnlineStats(StaffPayloads.RequestOnlineStatsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player && canView(player.createCommandSourceStack())) {
                sendOnlineStats(player, payload.period());
            }
        });
    }

    private void handleOpenOnlineStats(StaffPayloads.OpenOnlineStatsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> invokeClient("openOnlineStats", new Class<?>[]{StaffPayloads.OnlineStats.class}, payload.stats()));
    }

    private void sendReputationList(ServerPlayer player) {
        // Online UUIDs let the summaries mark who is in game right now.
        var online = player.server.getPlayerList().getPlayers().stream()
                .map(Entity::getUUID)
                .collect(Collectors.toSet());
        List<StaffPayloads.ReputationSummary> players = reputation.summaries(online).stream()
                .map(StaffPayloads.ReputationSummary::from)
                .toList();
        PacketDistributor.sendToPlayer(player, new StaffPayloads.OpenReputationListPayload(players));
    }

    private void sendReputationDetails(ServerPlayer player, UUID playerId) {
        ReputationStore.ReputationDetails details = reputation.details(playerId).orElse(null);
        if (details == null) {
            player.sendSystemMessage(Component.literal("Solrovia Staff Monitor | Игрок не найден в системе репутации.").withStyle(ChatFormatting.RED));
            return;
        }
        PacketDistributor.sendToPlayer(player, new StaffPayloads.OpenReputationDetailsPayload(StaffPayloads.ReputationDetails.from(details)));
    }

    private void handleRequestReputationList(StaffPayloads.RequestReputationListPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player && canView(player.createCommandSourceStack())) {
                sendReputationList(player);
            }
        });
    }

    private void handleOpenReputationList(StaffPayloads.OpenReputationListPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> invokeClient("openReputationList", new Class<?>[]{List.class}, payload.players()));
    }

    private void handleRequestReputationDetails(StaffPayloads.RequestReputationDetailsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player && canView(player.createCommandSourceStack())) {
                sendReputationDetails(player, payload.playerId());
            }
        });
    }

    private void handleOpenReputationDetails(StaffPayloads.OpenReputationDetailsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> invokeClient("openReputationDetails", new Class<?>[]{StaffPayloads.ReputationDetails.class}, payload.details()));
    }

    private void handleAdjustReputation(StaffPayloads.AdjustReputationPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a player who passes canView may change reputation. Requests from other senders
            // are dropped without a reply.
            if (!(context.player() instanceof ServerPlayer actor) || !canView(actor.createCommandSourceStack())) {
                return;
            }
            String reason = cleanReason(payload.reason());
            if (!validReputationAmount(payload.amount()) || reason.isBlank()) {
                actor.sendSystemMessage(Component.literal("Solrovia Staff Monitor | Укажите причину и выберите допустимое изменение репутации.").withStyle(ChatFormatting.RED));
                return;
            }
            // The target must already be known to the reputation store. The stored name is used,
            // not anything the client sends.
            ReputationStore.ReputationDetails details = reputation.details(payload.playerId()).orElse(null);
            if (details == null) {
                actor.sendSystemMessage(Component.literal("Solrovia Staff Monitor | Игрок не найден.").withStyle(ChatFormatting.RED));
                return;
            }
            reputation.adjust(payload.playerId(), details.summary().name(), actor.getUUID(), actor.getGameProfile().getName(), payload.amount(), reason, "Ручное изменение", System.currentTimeMillis());
            // The details are sent again so the actor's screen shows the new score.
            sendReputationDetails(actor, payload.playerId());
        });
    }

    /**
     * Static entry point for callers outside this class. It returns false before the mod is
     * constructed, for a null actor, a blank reason or a disallowed amount.
     */
    public static boolean applyTicketReputation(ServerPlayer actor, UUID playerId, String playerName, int amount, String reason, String source) {
        SolroviaStaffMonitor current = instance;
        if (current == null || actor == null) return false;
        String cleanedReason = cleanReason(reason);
        if (cleanedReason.isBlank()) return false;
        // The checks run in order. A blank reason fails even for amount 0. Amount 0 with a reason
        // returns true and changes nothing.
        if (amount == 0) return true;
        if (!validReputationAmount(amount)) return false;
        return current.reputation.adjust(playerId, playerName, actor.getUUID(), actor.getGameProfile().getName(), amount, cleanedReason, source, System.currentTimeMillis()).isPresent();
    }

    public static long getReputation(UUID playerId) {
        SolroviaStaffMonitor current = instance;
        if (current == null || playerId == null) return 0;
        // Returns 0 for an unknown player or before construction, so these cases look the same as
        // a real score of 0.
        return current.reputation.details(playerId).map(details -> details.summary().reputation()).orElse(0L);
    }

    private static boolean validReputationAmount(int amount) {
        int absolute = Math.abs(amount);
        // Only steps of ±1, ±10, ±100 and ±1000 are allowed. Math.abs(Integer.MIN_VALUE) stays
        // negative and is rejected.
        return absolute == 1 || absolute == 10 || absolute == 100 || absolute == 1000;
    }

    private static String cleanReason(String reason) {
        if (reason == null) return "";
        String cleaned = reason.replace('\n', ' ').replace('\r', ' ').trim();
        // Line breaks become spaces so the reason stays on one line. The result is cut to 240
        // UTF-16 chars. Null becomes "".
        return cleaned.length() <= MAX_REPUTATION_REASON_LENGTH ? cleaned : cleaned.substring(0, MAX_REPUTATION_REASON_LENGTH);
    }

    /**
     * The client screen class is reached by name only, so this class never refers to it directly.
     * Lookup or call failures are logged, not thrown.
     */
    private static void invokeClient(String methodName, Class<?>[] parameterTypes, Object... arguments) {
        try {
            Class<?> screens = Class.forName("ru.solrovia.staffmonitor.client.StaffClientScreens");
            Method method = screens.getMethod(methodName, parameterTypes);
            method.invoke(null, arguments);
        } catch (ReflectiveOperationException exception) {
            LOGGER.error("Не удалось открыть клиентское меню Solrovia Staff Monitor", exception);
        }
    }

    private int showHelp(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("Solrovia Staff Monitor | Команды").withStyle(ChatFormatting.GOLD), false);
        sendLine(source, "/staffstats <ник> — онлайн и частые команды");
        sendLine(source, "/staffstats commands <ник> [страница] — команды за 7 дней");
        sendLine(source, "/staffstats messages <ник> [страница] — ЛС за 7 дней");
        sendLine(source, "/staffstats list [страница] — список персонала");
        sendLine(source, "/staffmenu — открыть графическое меню");
        sendLine(source, "/solrovia SM — открыть графическое меню");
        sendLine(source, "/staffstats reload — перечитать конфигурацию");
        sendLine(source, "/staffstats telegramtest — проверить Telegram");
        return 1;
    }

    private boolean canView(CommandSourceStack source) {
        // Non-player sources such as the console are always allowed. Players need permission level
        // 3 or the view permission node.
        if (!(source.getEntity() instanceof ServerPlayer player)) return true;
        return player.hasPermissions(3) || resolver.hasPermission(player, VIEW_PERMISSION);
    }

    private int showPlayerStats(CommandSourceStack source, String name) {
        StaffDataStore.StaffSnapshot snapshot = data.findByName(name, System.currentTimeMillis()).orElse(null);
        if (snapshot == null) {
            sendError(source, "Сотрудник " + name + " не найден в журнале.");
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Solrovia Staff Monitor | " + snapshot.name() + " [" + snapshot.group() + "]").withStyle(ChatFormatting.GOLD), false);
        sendLine(source, "Сейчас: " + (snapshot.online() ? "в игре" : "не в игре")
                + " | Онлайн: 24 ч — " + formatDuration(snapshot.playtimeDayMillis())
                + " | 7 дней — " + formatDuration(snapshot.playtimeWeekMillis())
                + " | 30 дней — " + formatDuration(snapshot.playtimeMonthMillis()));
        sendLine(source, "Команд за 7 дней: " + snapshot.weeklyCommands().size() + " | ЛС: " + snapshot.weeklyPrivateMessages().size());
        // Shows the first eight entries in the map's iteration order. "нет" is shown when there
        // are none.
        String frequent = snapshot.weeklyCommandCounts().entrySet().stream()
                .limit(8)
                .map(entry -> "/" + entry.getKey() + " ×" + entry.getValue())
                .reduce((left, right) -> left + ", " + right)
                .orElse("нет");
        sendLine(source, "Чаще всего за 7 дней: " + frequent);

        Component button = Component.literal("[ПОКАЗАТЬ ЖУРНАЛ КОМАНД]")
                .withStyle(style -> style.withColor(ChatFormatting.AQUA).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/staffstats commands " + snapshot.name()))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Открыть команды за последнюю неделю"))));
        source.sendSuccess(() -> button, false);

        Component privateMessagesButton = Component.literal("[ПОКАЗАТЬ ЛС]")
                .withStyle(style -> style.withColor(ChatFormatting.LIGHT_PURPLE).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/staffstats messages " + snapshot.name()))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Открыть ЛС за последнюю неделю"))));
        source.sendSuccess(() -> privateMessagesButton, false);
        return 1;
    }

    private int showCommands(CommandSourceStack source, String name, int requestedPage) {
        StaffDataStore.StaffSnapshot snapshot = data.findByName(name, System.currentTimeMillis()).orElse(null);
        if (snapshot == null) {
            sendError(source, "Сотрудник " + name + " не найден в журнале.");
            return 0;
        }
        List<StaffDataStore.CommandView> commands = snapshot.weeklyCommands();
        // This is ceiling division with at least one page. 25 commands make 3 pages. Page 9 is
        // clamped to 3, which shows items 20 to 24.
        int pageCount = Math.max(1, (commands.size() + COMMANDS_PER_PAGE - 1) / COMMANDS_PER_PAGE);
        int page = Math.min(requestedPage, pageCount);
        int from = (page - 1) * COMMANDS_PER_PAGE;
        int to = Math.min(commands.size(), from + COMMANDS_PER_PAGE);

        // The header is sent before the empty check, so an empty log still shows "1/1".
        source.sendSuccess(() -> Component.literal("Команды " + snapshot.name() + " за 7 дней | " + page + "/" + pageCount).withStyle(ChatFormatting.GOLD), false);
        if (commands.isEmpty()) {
            sendLine(source, "За последнюю неделю команд нет.");
            return 1;
        }

        for (StaffDataStore.CommandView command : commands.subList(from, to)) {
            sendLine(source, COMMAND_TIME_FORMAT.format(Instant.ofEpochMilli(command.time())) + " — " + command.text());
        }
        if (page < pageCount) {
            sendLine(source, "Следующая страница: /staffstats commands " + snapshot.name() + " " + (page + 1));
        }
        return 1;
    }

    private int showPrivateMessages(CommandSourceStack source, String name, int requestedPage) {
        StaffDataStore.StaffSnapshot snapshot = data.findByName(name, System.currentTimeMillis()).orElse(null);
        if (snapshot == null) {
            sendError(source, "Сотрудник " + name + " не найден в журнале.");
            return 0;
        }
        List<StaffDataStore.PrivateMessageView> messages = snapshot.weeklyPrivateMessages();
        // Private messages use the same page size as commands.
        int pageCount = Math.max(1, (messages.size() + COMMANDS_PER_PAGE - 1) / COMMANDS_PER_PAGE);
        int page = Math.min(requestedPage, pageCount);
        int from = (page - 1) * COMMANDS_PER_PAGE;
        int to = Math.min(messages.size(), from + COMMANDS_PER_PAGE);

        source.sendSuccess(() -> Component.literal("ЛС " + snapshot.name() + " за 7 дней | " + page + "/" + pageCount).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        if (messages.isEmpty()) {
            sendLine(source, "За последнюю неделю ЛС нет.");
            return 1;
        }

        for (StaffDataStore.PrivateMessageView message : messages.subList(from, to)) {
            String direction = message.incoming() ? " — ЛС • входящее ← " : " — ЛС • исходящее → ";
            sendLine(source, COMMAND_TIME_FORMAT.format(Instant.ofEpochMilli(message.time())) + direction + message.counterpart() + ": " + message.message());
        }
        if (page < pageCount) {
            sendLine(source, "Следующая страница: /staffstats messages " + snapshot.name() + " " + (page + 1));
        }
        return 1;
    }

    private int showStaffList(CommandSourceStack source, int requestedPage) {
        List<StaffDataStore.StaffSnapshot> snapshots = data.snapshots(System.currentTimeMillis());
        // Same paging as for commands. An empty list still reports page 1 of 1.
        int pageCount = Math.max(1, (snapshots.size() + STAFF_PER_PAGE - 1) / STAFF_PER_PAGE);
        int page = Math.min(requestedPage, pageCount);
        int from = (page - 1) * STAFF_PER_PAGE;
        int to = Math.min(snapshots.size(), from + STAFF_PER_PAGE);

        source.sendSuccess(() -> Component.literal("Персонал | " + page + "/" + pageCount).withStyle(ChatFormatting.GOLD), false);
        if (snapshots.isEmpty()) {
            sendLine(source, "Журнал пока пуст.");
            return 1;
        }

        for (StaffDataStore.StaffSnapshot snapshot : snapshots.subList(from, to)) {
            sendLine(source, (snapshot.online() ? "● " : "○ ") + snapshot.name() + " [" + snapshot.group() + "] — " + formatDuration(snapshot.playtimeWeekMillis()) + " за 7 дней");
        }
        if (page < pageCount) sendLine(source, "Следующая страница: /staffstats list " + (page + 1));
        return 1;
    }

    private int reload(CommandSourceStack source) {
        config.load();
        data.heartbeat(System.currentTimeMillis());
        source.sendSuccess(() -> Component.literal("Solrovia Staff Monitor | Конфигурация перечитана.").withStyle(ChatFormatting.GREEN), false);
        sendLine(source, "Группы: " + String.join(", ", config.trackedGroups()));
        sendLine(source, "Telegram: " + (telegram.configured() ? "настроен" : "выключен"));
        return 1;
    }

    private int testTelegram(CommandSourceStack source) {
        if (!telegram.configured()) {
            sendError(source, "Telegram выключен или не заполнены bot_token/chat_id.");
            return 0;
        }
        // The test message is only queued. Success here does not mean Telegram delivered it.
        telegram.sendTest(source.getTextName());
        source.sendSuccess(() -> Component.literal("Solrovia Staff Monitor | Тест поставлен в очередь отправки.").withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    static String formatDuration(long millis) {
        // Negative values count as zero, and anything under a minute prints "<1 мин". 90 061 000
        // ms is 1501 min, shown as "1 д 1 ч 1 мин".
        long totalMinutes = Math.max(0, millis) / 60_000L;
        if (totalMinutes == 0) return "<1 мин";
        long days = totalMinutes / (24 * 60);
        long hours = (totalMinutes / 60) % 24;
        long minutes = totalMinutes % 60;
        StringBuilder result = new StringBuilder();
        if (days > 0) result.append(days).append(" д ");
        // Hours are printed whenever days are, so 1445 min shows as "1 д 0 ч 5 мин".
        if (hours > 0 || days > 0) result.append(hours).append(" ч ");
        result.append(minutes).append(" мин");
        return result.toString().trim();
    }

    private static void sendLine(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal(text).withStyle(ChatFormatting.GRAY), false);
    }

    private static void sendError(CommandSourceStack source, String text) {
        source.sendFailure(Component.literal("Solrovia Staff Monitor | " + text).withStyle(ChatFormatting.RED));
    }
}
