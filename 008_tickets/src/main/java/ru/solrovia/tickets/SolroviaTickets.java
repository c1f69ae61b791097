/*
 * Runs a support-ticket system on the server and forwards client-bound messages to client screens.
 * The constructor attaches listeners for payloads, permissions, commands and server start, and on
 * the physical client it also calls a client registration method by reflection. Players submit
 * tickets through a payload; the handler trims and caps the text, stores it in TicketSavedData and
 * notifies online staff in chat. Staff open lists with /tickets or a menu payload and then send
 * action, message or close payloads, and every staff handler checks isAdmin on the server before
 * it reads or changes a record. Client-bound handlers call a client screen class by method name
 * through reflection, and reputation and the staff-group check use optional classes loaded the
 * same way, falling back to 0 or false when those classes are absent.
 */
package ru.solrovia.tickets;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContextKey;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

import org.slf4j.Logger;

@Mod(SolroviaTickets.MOD_ID)
public final class SolroviaTickets {
    public static final String MOD_ID = "solrovia_tickets";

    /**
     * These caps are applied by cleanText and cleanSingleLine after trimming, so longer input is
     * cut to the cap rather than rejected.
     */
    public static final int MAX_SUBJECT_LENGTH = 80;
    public static final int MAX_MESSAGE_LENGTH = 1000;
    public static final int MAX_ATTACHMENT_URL_LENGTH = 500;
    public static final int MAX_ADMIN_REPLY_LENGTH = 500;
    public static final int MAX_ADDITIONAL_ADMINS_LENGTH = 200;

    /**
     * The close handler requires this reason even when the chosen reputation change is 0.
     */
    public static final int MAX_REPUTATION_REASON_LENGTH = 240;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Upper bound passed to newestFirst and newestDeletedFirst, so one screen payload never
     * carries more than 200 ticket views.
     */
    private static final int MAX_TICKETS_SENT_TO_ADMIN = 200;
    /**
     * Each flag allows only the first failure of its reflective lookup to be logged; nothing in
     * this class resets them, so later failures of the same kind are silent.
     */
    private static boolean tabReflectionWarningLogged;
    private static boolean reputationReflectionWarningLogged;

    /**
     * Lowercase partial words matched with contains against the normalized group and prefix text,
     * so a prefix such as "Senior Moderator" matches through "moder".
     */
    private static final Set<String> STAFF_MARKERS = Set.of(
        "helper", "хелпер",
        "moder", "модер",
        "admin", "админ",
        "staff", "персонал",
        "support", "поддерж",
        "curator", "куратор",
        "owner", "владел", "founder", "основател",
        "developer", "разработ", "supervisor", "управляющ");

    /**
     * The default resolver grants the node to players with operator level 2 or higher and denies
     * it when no player object is given; a permission handler can override this default, which is
     * why isAdmin asks PermissionAPI first.
     */
    public static final PermissionNode<Boolean> ADMIN_PERMISSION = new PermissionNode<>(
        MOD_ID,
        "admin",
        PermissionTypes.BOOLEAN,
        (player, playerId, context) -> (player != null && player.hasPermissions(2)),
        new PermissionDynamicContextKey[0])
        .setInformation(
            Component.literal("Solrovia Tickets: администратор"),
            Component.literal("Доступ к списку тикетов и действиям телепортации"));

    /**
     * Payload registration is a mod-bus event, while permission gathering, command registration
     * and server start fire on the game bus, so the listeners are split between the two buses.
     */
    public SolroviaTickets(IEventBus modEventBus) {
        modEventBus.addListener(SolroviaTickets::registerPayloads);
        NeoForge.EVENT_BUS.addListener(SolroviaTickets::registerPermissionNodes);
        NeoForge.EVENT_BUS.addListener(SolroviaTickets::registerCommands);
        NeoForge.EVENT_BUS.addListener(SolroviaTickets::onServerStarting);

        // The reflective client setup runs only on the physical client, so a dedicated server
        // never tries to load the client classes.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            initializeClient(modEventBus);
        }
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The version string passed to the registrar has to match between client and server for
        // these payloads to be accepted, so a change to any payload layout needs a new value here.
        PayloadRegistrar registrar = event.registrar("10");

        // Client-bound types are handled by methods that only forward to client screens;
        // server-bound types are handled by methods that check the sending player before acting.
        registrar.playToClient(
            TicketPayloads.OpenTicketScreenPayload.TYPE,
            TicketPayloads.OpenTicketScreenPayload.STREAM_CODEC,
            SolroviaTickets::handleOpenTicketScreen);

        registrar.playToServer(
            TicketPayloads.OpenMenuRequestPayload.TYPE,
            TicketPayloads.OpenMenuRequestPayload.STREAM_CODEC,
            SolroviaTickets::handleOpenMenuRequest);

        registrar.playToServer(
            TicketPayloads.RequestAdminAccessPayload.TYPE,
            TicketPayloads.RequestAdminAccessPayload.STREAM_CODEC,
            SolroviaTickets::handleRequestAdminAccess);

        registrar.playToClient(
            TicketPayloads.AdminAccessPayload.TYPE,
            TicketPayloads.AdminAccessPayload.STREAM_CODEC,
            SolroviaTickets::handleAdminAccess);

        registrar.playToServer(
            TicketPayloads.SubmitTicketPayload.TYPE,
            TicketPayloads.SubmitTicketPayload.STREAM_CODEC,
            SolroviaTickets::handleSubmitTicket);

        registrar.playToClient(
            TicketPayloads.OpenAdminScreenPayload.TYPE,
            TicketPayloads.OpenAdminScreenPayload.STREAM_CODEC,
            SolroviaTickets::handleOpenAdminScreen);

        registrar.playToClient(
            TicketPayloads.OpenDeletedTicketsPayload.TYPE,
            TicketPayloads.OpenDeletedTicketsPayload.STREAM_CODEC,
            SolroviaTickets::handleOpenDeletedTickets);

        registrar.playToClient(
            TicketPayloads.TicketUpdatedPayload.TYPE,
            TicketPayloads.TicketUpdatedPayload.STREAM_CODEC,
            SolroviaTickets::handleTicketUpdated);

        registrar.playToServer(
            TicketPayloads.AdminActionPayload.TYPE,
            TicketPayloads.AdminActionPayload.STREAM_CODEC,
            SolroviaTickets::handleAdminAction);

        registrar.playToServer(
            TicketPayloads.AdminMessagePayload.TYPE,
            TicketPayloads.AdminMessagePayload.STREAM_CODEC,
            SolroviaTickets::handleAdminMessage);

        registrar.playToServer(
            TicketPayloads.CloseTicketPayload.TYPE,
            TicketPayloads.CloseTicketPayload.STREAM_CODEC,
            SolroviaTickets::handleCloseTicket);
    }

    private static void initializeClient(IEventBus modEventBus) {
        // The client class must expose a public static register(IEventBus); if it or the method
        // cannot be found, the error is logged and mod loading continues without client controls.
        try {
            Class<?> clientControls =
                Class.forName("ru.solrovia.tickets.client.ClientTicketControls");
            clientControls
                .getMethod("register", IEventBus.class)
                .invoke(null, modEventBus);
        } catch (ReflectiveOperationException exception) {
            LOGGER.error("Failed to initialize Solrovia Tickets client controls", exception);
        }
    }

    private static void registerPermissionNodes(PermissionGatherEvent.Nodes event) {
        event.addNodes(ADMIN_PERMISSION);
    }

    private static void onServerStarting(ServerStartingEvent event) {
        // The notifier receives the server instance here; handleSubmitTicket later calls
        // TelegramNotifier.notifyNewTicket for each accepted ticket.
        TelegramNotifier.initialize(event.getServer());
    }

    private static void registerCommands(RegisterCommandsEvent event) {
        // /ticket has no requires check, so any player may run it; from the console
        // getPlayerOrException throws and the command fails with an error.
        event.getDispatcher().register(Commands.literal("ticket")
            .executes(context -> {
                ServerPlayer player = context.getSource().getPlayerOrException();
                PacketDistributor.sendToPlayer(
                    player, TicketPayloads.OpenTicketScreenPayload.INSTANCE);
                return 1;
            }));

        // The requires predicate runs isAdmin, so players who fail it do not see or run /tickets,
        // and each check can reach the reflective group lookup.
        event.getDispatcher().register(Commands.literal("tickets")
            .requires(source -> source.getEntity() instanceof ServerPlayer player
                && isAdmin(player))
            .executes(context -> {
                ServerPlayer admin = context.getSource().getPlayerOrException();
                sendAdminScreen(admin);
                return 1;
            })
            .then(Commands.literal("deleted")
                .executes(context -> {
                    ServerPlayer admin = context.getSource().getPlayerOrException();
                    sendDeletedScreen(admin);
                    return 1;
                })));

        event.getDispatcher().register(Commands.literal("delete")
            .requires(source -> source.getEntity() instanceof ServerPlayer player
                && isAdmin(player))
            .then(Commands.literal("ticket")
                .then(Commands.argument("number", LongArgumentType.longArg(1))
                    .executes(context -> {
                        ServerPlayer admin = context.getSource().getPlayerOrException();
                        long number = LongArgumentType.getLong(context, "number");
                        // deleteTicket's 1 or 0 becomes the command result, so a missing or
                        // unfinished ticket counts as a failed command.
                        return deleteTicket(admin, number);
                    }))));

        event.getDispatcher().register(Commands.literal("help")
            .then(Commands.literal("solrovia")
                .then(Commands.literal("ticket")
                    .executes(context -> {
                        ServerPlayer player = context.getSource().getPlayerOrException();
                        sendHelp(player);
                        return 1;
                    }))));
    }

    /**
     * Tickets are looked up here by their display number, not by the id that the payload handlers
     * use.
     */
    private static int deleteTicket(ServerPlayer admin, long number) {
        TicketSavedData data = TicketSavedData.get(admin.server);
        TicketRecord ticket = data.findByNumber(number).orElse(null);
        if (ticket == null) {
            admin.sendSystemMessage(
                Component.literal("Solrovia Tickets | Тикет №" + number + " не найден.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Open and in-progress tickets are refused; only a CLOSED ticket can be moved to the
        // deleted list.
        if (ticket.status() != TicketStatus.CLOSED) {
            admin.sendSystemMessage(
                Component.literal("Solrovia Tickets | Удалять можно только завершённые тикеты.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        TicketRecord deleted = data.archiveClosedByNumber(
                number, admin.getGameProfile().getName())
            .orElse(null);
        // If archiving still yields nothing, the command returns 0 without sending the admin a
        // message.
        if (deleted == null) {
            return 0;
        }

        admin.sendSystemMessage(
            Component.literal("Solrovia Tickets | Тикет №" + number)
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal(" игрока ")
                    .withStyle(ChatFormatting.GREEN))
                .append(Component.literal(deleted.reporterName())
                    .withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" принудительно удалён.")
                    .withStyle(ChatFormatting.GREEN)));
        return 1;
    }

    private static void sendHelp(ServerPlayer player) {
        player.sendSystemMessage(
            Component.literal("Solrovia Tickets | Доступные команды")
                .withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(
            Component.literal("/ticket — создать новый тикет")
                .withStyle(ChatFormatting.AQUA));

        // Commands that need staff access are listed only to players who pass isAdmin, the same
        // check that guards those commands.
        if (isAdmin(player)) {
            player.sendSystemMessage(
                Component.literal("/tickets — открыть список тикетов")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(
                Component.literal("/tickets deleted — открыть архив удалённых тикетов")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(
                Component.literal("/delete ticket <номер> — удалить завершённый тикет в архив")
                    .withStyle(ChatFormatting.AQUA));
        }

        player.sendSystemMessage(
            Component.literal("/help solrovia ticket — показать этот список")
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Tries three sources in order and returns on the first true one: the permission node,
     * operator level 2, then staff markers in the group or prefix text.
     */
    private static boolean isAdmin(ServerPlayer player) {
        try {
            if (PermissionAPI.getPermission(player, ADMIN_PERMISSION)) {
                return true;
            }
        } catch (RuntimeException exception) {
            // SLF4J treats the trailing exception as the throwable even with one placeholder, so
            // the stack trace is logged; this warning is not limited to once and repeats on every
            // failed query.
            LOGGER.warn("Could not query permission {}, falling back to operator level",
                ADMIN_PERMISSION.getNodeName(), exception);
        }

        if (player.hasPermissions(2)) {
            return true;
        }

        return hasStaffTabGroupOrPrefix(player);
    }

    // Looks for staff markers in the player's group and prefixes from the optional TAB plugin.
    private static boolean hasStaffTabGroupOrPrefix(ServerPlayer player) {
        try {
            // When the plugin classes are not on the classpath, ClassNotFoundException is caught
            // below and the player simply does not count as staff, with nothing logged.
            Class<?> tabApiClass = Class.forName("me.neznamy.tab.api.TabAPI");
            Class<?> tabPlayerClass = Class.forName("me.neznamy.tab.api.TabPlayer");
            Object tabApi = tabApiClass.getMethod("getInstance").invoke(null);
            if (tabApi == null) {
                return false;
            }

            Object tabPlayer = tabApiClass
                .getMethod("getPlayer", java.util.UUID.class)
                .invoke(tabApi, player.getUUID());
            if (tabPlayer == null) {
                return false;
            }

            // The group, the name-tag prefix and the tab-list prefix are joined into one
            // space-separated string, so a marker in any of the three is enough.
            StringBuilder roleData = new StringBuilder();
            appendRoleValue(roleData, tabPlayerClass.getMethod("getGroup")
                .invoke(tabPlayer));

            Object nameTagManager = tabApiClass
                .getMethod("getNameTagManager")
                .invoke(tabApi);
            if (nameTagManager != null) {
                Class<?> managerClass = Class.forName(
                    "me.neznamy.tab.api.nametag.NameTagManager");
                appendRoleValue(roleData, managerClass
                    .getMethod("getOriginalPrefix", tabPlayerClass)
                    .invoke(nameTagManager, tabPlayer));
            }

            Object tabListManager = tabApiClass
                .getMethod("getTabListFormatManager")
                .invoke(tabApi);
            if (tabListManager != null) {
                Class<?> managerClass = Class.forName(
                    "me.neznamy.tab.api.tablist.TabListFormatManager");
                appendRoleValue(roleData, managerClass
                    .getMethod("getOriginalPrefix", tabPlayerClass)
                    .invoke(tabListManager, tabPlayer));
            }

            // Colour codes of '§' or '&' plus one format character are removed, and angle-bracket
            // tags become spaces; for example "&6<b>Moder</b>" becomes " Moder " and then " moder
            // ", which contains "moder".
            String normalized = roleData.toString()
                .replaceAll("(?i)[§&][0-9A-FK-ORX]", "")
                .replaceAll("<[^>]+>", " ")
                .toLowerCase(Locale.ROOT);

            // Matching uses substrings, so a marker anywhere in the combined text counts,
            // including inside a longer word.
            return STAFF_MARKERS.stream().anyMatch(normalized::contains);
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (!tabReflectionWarningLogged) {
                tabReflectionWarningLogged = true;
                LOGGER.warn(
                    "Could not read the TAB group/prefix. Permission node fallback remains active.",
                    exception);
            }
            return false;
        }
    }

    /**
     * append(Object) writes the value's toString, and null values are skipped so no literal "null"
     * reaches the marker search.
     */
    private static void appendRoleValue(StringBuilder target, Object value) {
        if (value != null) {
            target.append(' ').append(value);
        }
    }

    /**
     * Takes up to 200 newest tickets and then sorts them by reporter reputation, highest first;
     * Stream.sorted is stable, so tickets with equal reputation keep their newest-first order, and
     * with no reputation source every value is 0 and the order is unchanged.
     */
    private static void sendAdminScreen(ServerPlayer admin) {
        List<TicketPayloads.TicketView> tickets = TicketSavedData.get(admin.server)
            .newestFirst(MAX_TICKETS_SENT_TO_ADMIN)
            .stream()
            .sorted(Comparator
                .comparingLong((TicketRecord ticket) ->
                    ticketReputation(ticket.reporterId()))
                .reversed())
            .map(TicketPayloads.TicketView::from)
            .toList();
        PacketDistributor.sendToPlayer(
            admin, new TicketPayloads.OpenAdminScreenPayload(tickets));
    }

    /**
     * Returns 0 when the monitor class is absent, when the call fails, or when the result is not a
     * Number.
     */
    private static long ticketReputation(java.util.UUID playerId) {
        try {
            Class<?> monitor = Class.forName("ru.solrovia.staffmonitor.SolroviaStaffMonitor");
            Method method = monitor.getMethod("getReputation", java.util.UUID.class);
            Object result = method.invoke(null, playerId);
            // A null or non-numeric result also maps to 0, so such tickets sort together with
            // those whose reporters have no reputation.
            return result instanceof Number number ? number.longValue() : 0L;
        } catch (ClassNotFoundException ignored) {
            return 0L;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (!reputationReflectionWarningLogged) {
                reputationReflectionWarningLogged = true;
                LOGGER.warn("Could not read reputation from Solrovia Staff Monitor", exception);
            }
            return 0L;
        }
    }

    /**
     * Deleted tickets keep the store's newest-deleted-first order, with no reputation sort.
     */
    private static void sendDeletedScreen(ServerPlayer admin) {
        List<TicketPayloads.TicketView> tickets = TicketSavedData.get(admin.server)
            .newestDeletedFirst(MAX_TICKETS_SENT_TO_ADMIN)
            .stream()
            .map(TicketPayloads.TicketView::from)
            .toList();
        PacketDistributor.sendToPlayer(
            admin, new TicketPayloads.OpenDeletedTicketsPayload(tickets));
    }

    private static void handleOpenTicketScreen(
            TicketPayloads.OpenTicketScreenPayload payload, IPayloadContext context) {
        // This and the other client-bound handlers run only on the client, where ClientScreens
        // exists; the empty type array selects the no-argument openTicketForm.
        invokeClient("openTicketForm", new Class<?>[0]);
    }

    // Menu 0 opens the ticket form, menu 1 the admin ticket list.
    private static void handleOpenMenuRequest(
            TicketPayloads.OpenMenuRequestPayload payload, IPayloadContext context) {
        // Only a server player can open menus; any other sender is ignored.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        // The ticket form opens for any player without an admin check.
        if (payload.menu() == TicketPayloads.OpenMenuRequestPayload.CREATE_TICKET) {
            PacketDistributor.sendToPlayer(
                player, TicketPayloads.OpenTicketScreenPayload.INSTANCE);
            return;
        }

        if (payload.menu() != TicketPayloads.OpenMenuRequestPayload.ADMIN_TICKETS) {
            return;
        }

        // A denied request receives an explicit false access payload as well as a chat message, so
        // the client can update its stored access state.
        if (!isAdmin(player)) {
            PacketDistributor.sendToPlayer(
                player, new TicketPayloads.AdminAccessPayload(false));
            player.sendSystemMessage(
                Component.literal("Solrovia Tickets | У вас нет доступа к тикетам администрации.")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        sendAdminScreen(player);
    }

    private static void handleRequestAdminAccess(
            TicketPayloads.RequestAdminAccessPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        // The client receives the current result of isAdmin, worked out again on every request.
        PacketDistributor.sendToPlayer(
            player, new TicketPayloads.AdminAccessPayload(isAdmin(player)));
    }

    private static void handleAdminAccess(
            TicketPayloads.AdminAccessPayload payload, IPayloadContext context) {
        // boolean.class is needed because getMethod matches parameter types exactly; the boxed
        // value passed through the varargs is unboxed by invoke.
        invokeClient("setAdminAccess", new Class<?>[] {boolean.class}, payload.allowed());
    }

    private static void handleOpenAdminScreen(
            TicketPayloads.OpenAdminScreenPayload payload, IPayloadContext context) {
        // The lookup uses List.class exactly, so the client method has to declare a List
        // parameter; getMethod does not match a subtype.
        invokeClient(
            "openAdminTickets",
            new Class<?>[] {List.class},
            payload.tickets());
    }

    private static void handleOpenDeletedTickets(
            TicketPayloads.OpenDeletedTicketsPayload payload, IPayloadContext context) {
        invokeClient(
            "openDeletedTickets", new Class<?>[] {List.class}, payload.tickets());
    }

    private static void handleTicketUpdated(
            TicketPayloads.TicketUpdatedPayload payload, IPayloadContext context) {
        invokeClient(
            "updateTicket",
            new Class<?>[] {TicketPayloads.TicketView.class},
            payload.ticket());
    }

    /**
     * Calls a public static method on the client screen class by name; a missing class or method,
     * or an exception thrown inside the method, is logged and the screen is not opened.
     */
    private static void invokeClient(
            String methodName,
            Class<?>[] parameterTypes,
            Object... arguments) {
        try {
            Class<?> clientScreens =
                Class.forName("ru.solrovia.tickets.client.ClientScreens");
            Method method = clientScreens.getMethod(methodName, parameterTypes);
            method.invoke(null, arguments);
        } catch (ReflectiveOperationException exception) {
            LOGGER.error("Failed to open Solrovia Tickets client screen", exception);
        }
    }

    private static void handleSubmitTicket(
            TicketPayloads.SubmitTicketPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        // Subject and URL are flattened to one line, while the message keeps its line breaks and
        // is only trimmed and cut to 1000 characters.
        String subject = cleanSingleLine(payload.subject(), MAX_SUBJECT_LENGTH);
        String message = cleanText(payload.message(), MAX_MESSAGE_LENGTH);
        String attachmentUrl = cleanSingleLine(
            payload.attachmentUrl(), MAX_ATTACHMENT_URL_LENGTH);
        // The blank check runs after trimming, so a subject or message made only of spaces is
        // rejected.
        if (subject.isBlank() || message.isBlank()) {
            player.sendSystemMessage(Component.literal(
                "Solrovia Tickets | Заполните тему и текст тикета."));
            return;
        }

        if (!attachmentUrl.isBlank()
                && !(attachmentUrl.startsWith("https://")
                    || attachmentUrl.startsWith("http://"))) {
            player.sendSystemMessage(Component.literal(
                "Solrovia Tickets | Ссылка на вложение должна начинаться с http:// или https://."
            ).withStyle(ChatFormatting.RED));
            return;
        }

        // The store assigns the ticket number, which is read back from the returned record for the
        // confirmation.
        TicketRecord ticket = TicketSavedData.get(player.server).add(
                player.getUUID(),
                player.getGameProfile().getName(),
                subject,
                message,
                attachmentUrl);
        player.sendSystemMessage(Component.literal(
            "Solrovia Tickets | Тикет №" + ticket.number() + " отправлен администрации."));
        // The reporter gets confirmation first, then online staff are told in chat, and the
        // Telegram notifier is called last.
        notifyStaff(player, ticket);
        TelegramNotifier.notifyNewTicket(ticket);
    }

    /**
     * One component is built and sent to every online player who passes isAdmin, including the
     * reporter if they pass; its button runs /tickets, which applies the same isAdmin check.
     */
    private static void notifyStaff(ServerPlayer reporter, TicketRecord ticket) {
        Component notification = Component.literal("Solrovia Tickets | Новый тикет №"
                + ticket.number() + " от ")
            .withStyle(ChatFormatting.GOLD)
            .append(Component.literal(ticket.reporterName())
                .withStyle(ChatFormatting.YELLOW))
            .append(Component.literal(": ")
                .withStyle(ChatFormatting.GOLD))
            .append(Component.literal(ticket.subject())
                .withStyle(ChatFormatting.WHITE))
            .append(Component.literal(" "))
            .append(Component.literal("[ОТКРЫТЬ ТИКЕТЫ]")
                .withStyle(style -> style
                    .withColor(ChatFormatting.AQUA)
                    .withBold(true)
                    .withClickEvent(new ClickEvent(
                        ClickEvent.Action.RUN_COMMAND, "/tickets"))
                    .withHoverEvent(new HoverEvent(
                        HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Нажмите, чтобы открыть меню тикетов")))));

        for (ServerPlayer onlinePlayer : reporter.server.getPlayerList().getPlayers()) {
            if (isAdmin(onlinePlayer)) {
                onlinePlayer.sendSystemMessage(notification);
            }
        }
    }

    /**
     * Carriage returns and newlines become spaces before trimming, so "a\r\nb" becomes "a  b" with
     * two spaces.
     */
    private static String cleanSingleLine(String value, int maximumLength) {
        return cleanText(value.replace('\n', ' ').replace('\r', ' '), maximumLength);
    }

    /**
     * Length is counted in UTF-16 units after trimming; with a cap of 80, an 85-character subject
     * keeps its first 80.
     */
    private static String cleanText(String value, int maximumLength) {
        String cleaned = value.trim();
        return cleaned.length() <= maximumLength
            ? cleaned
            : cleaned.substring(0, maximumLength);
    }

    // Action 2 takes the ticket into work, 0 teleports the admin to the reporter, 1 brings the reporter.
    private static void handleAdminAction(
            TicketPayloads.AdminActionPayload payload, IPayloadContext context) {
        // Server-bound payloads come from the client, so the sender is checked again here;
        // non-admins are ignored with no reply.
        if (!(context.player() instanceof ServerPlayer admin) || !isAdmin(admin)) {
            return;
        }

        TicketSavedData data = TicketSavedData.get(admin.server);
        // Lookup uses the payload's ticket id, not the display number used by /delete ticket.
        TicketRecord ticket = data.find(payload.ticketId()).orElse(null);
        if (ticket == null) {
            admin.sendSystemMessage(
                Component.literal("Solrovia Tickets | Тикет больше не найден."));
            return;
        }

        if (payload.action() == TicketPayloads.AdminActionPayload.MARK_IN_PROGRESS) {
            // A closed ticket cannot go back to IN_PROGRESS; the full admin list is resent so the
            // client drops its out-of-date view.
            if (ticket.status() == TicketStatus.CLOSED) {
                admin.sendSystemMessage(Component.literal(
                    "Solrovia Tickets | Закрытый тикет нельзя вернуть в обработку."));
                sendAdminScreen(admin);
                return;
            }

            // The empty string leaves no additional admin names; if the update returns nothing,
            // the old record is still sent back to the admin.
            TicketRecord updated = data.updateStatus(
                            ticket.id(),
                            TicketStatus.IN_PROGRESS,
                            admin.getGameProfile().getName(),
                            "")
                    .orElse(ticket);
            admin.sendSystemMessage(Component.literal(
                "Solrovia Tickets | Вы взяли тикет в обработку.")
                .withStyle(ChatFormatting.YELLOW));
            sendTicketUpdate(admin, updated);
            return;
        }

        // Both teleport actions need the reporter online, found by UUID; any action value other
        // than the three checked does nothing after this point.
        ServerPlayer reporter = admin.server.getPlayerList().getPlayer(ticket.reporterId());
        if (reporter == null) {
            admin.sendSystemMessage(Component.literal(
                "Solrovia Tickets | Игрок " + ticket.reporterName() + " сейчас не в сети."));
            return;
        }

        if (payload.action() == TicketPayloads.AdminActionPayload.TELEPORT_ADMIN_TO_PLAYER) {
            // teleportTo with the target's level works across dimensions and copies the target's
            // facing as well as its position.
            admin.teleportTo(
                reporter.serverLevel(),
                reporter.getX(),
                reporter.getY(),
                reporter.getZ(),
                reporter.getYRot(),
                reporter.getXRot());
            admin.sendSystemMessage(Component.literal(
                "Solrovia Tickets | Вы телепортированы к " + reporter.getGameProfile().getName() + "."));
        } else if (payload.action() == TicketPayloads.AdminActionPayload.TELEPORT_PLAYER_TO_ADMIN) {
            reporter.teleportTo(
                admin.serverLevel(),
                admin.getX(),
                admin.getY(),
                admin.getZ(),
                admin.getYRot(),
                admin.getXRot());
            admin.sendSystemMessage(Component.literal(
                "Solrovia Tickets | Игрок " + reporter.getGameProfile().getName() + " телепортирован к вам."));
        }
    }

    private static void handleCloseTicket(
            TicketPayloads.CloseTicketPayload payload, IPayloadContext context) {
        // Closing works through checks in a fixed order: ticket exists, not yet closed, reason
        // present, amount allowed, reputation recorded; only then is the status set to CLOSED.
        if (!(context.player() instanceof ServerPlayer admin) || !isAdmin(admin)) {
            return;
        }

        TicketSavedData data = TicketSavedData.get(admin.server);
        TicketRecord ticket = data.find(payload.ticketId()).orElse(null);
        if (ticket == null) {
            admin.sendSystemMessage(Component.literal(
                "Solrovia Tickets | Тикет больше не найден.")
                .withStyle(ChatFormatting.RED));
            return;
        }

        if (ticket.status() == TicketStatus.CLOSED) {
            admin.sendSystemMessage(Component.literal(
                "Solrovia Tickets | Этот тикет уже закрыт.")
                .withStyle(ChatFormatting.RED));
            // The current record is resent so that a client still showing the ticket as open is
            // brought up to date.
            sendTicketUpdate(admin, ticket);
            return;
        }

        String reputationReason = cleanSingleLine(
            payload.reputationReason(), MAX_REPUTATION_REASON_LENGTH);
        if (reputationReason.isBlank()) {
            admin.sendSystemMessage(Component.literal(
                "Solrovia Tickets | Укажите причину изменения репутации перед закрытием тикета.")
                .withStyle(ChatFormatting.RED));
            return;
        }

        if (!validReputationAmount(payload.reputationAmount())) {
            admin.sendSystemMessage(Component.literal(
                "Solrovia Tickets | Выбрано недопустимое изменение репутации.")
                .withStyle(ChatFormatting.RED));
            return;
        }

        // Reputation is written before the status changes, so if the write fails the ticket stays
        // open and the admin can try again.
        if (!applyTicketReputation(
                admin, ticket, payload.reputationAmount(), reputationReason)) {
            admin.sendSystemMessage(Component.literal(
                "Solrovia Tickets | Не удалось записать репутацию. Проверьте Solrovia Staff Monitor.")
                .withStyle(ChatFormatting.RED));
            return;
        }

        // Co-handler names are cleaned only after reputation has been recorded, and they are
        // stored with the CLOSED status.
        String additionalAdminNames = cleanAdditionalAdminNames(
            payload.additionalAdminNames());

        TicketRecord updated = data.updateStatus(
                ticket.id(),
                TicketStatus.CLOSED,
                admin.getGameProfile().getName(),
                additionalAdminNames)
            .orElse(ticket);

        Component confirmation = Component.literal("Solrovia Tickets | Тикет закрыт")
            .withStyle(ChatFormatting.GREEN);
        if (!additionalAdminNames.isBlank()) {
            // confirmation is typed as Component, so copy() is needed to get a mutable component
            // to append to.
            confirmation = confirmation.copy()
                .append(Component.literal(". Соучастники: ")
                    .withStyle(ChatFormatting.GREEN))
                .append(Component.literal(additionalAdminNames)
                    .withStyle(ChatFormatting.YELLOW));
        }

        admin.sendSystemMessage(confirmation.copy()
            .append(Component.literal(". Тикет будет удалён через 2 суток.")
                .withStyle(ChatFormatting.GREEN)));
        sendTicketUpdate(admin, updated);
    }

    /**
     * Allows 0 or ±1, ±10, ±100, ±1000; for example -10 passes and 5 fails, and Integer.MIN_VALUE
     * fails because Math.abs leaves it negative.
     */
    private static boolean validReputationAmount(int amount) {
        int absolute = Math.abs(amount);
        return amount == 0
            || absolute == 1
            || absolute == 10
            || absolute == 100
            || absolute == 1000;
    }

    /**
     * Only Boolean.TRUE counts as success. Because a missing monitor class throws
     * ClassNotFoundException, which is caught here, tickets cannot be closed without that class; a
     * RuntimeException is not caught and escapes the handler.
     */
    private static boolean applyTicketReputation(
            ServerPlayer admin,
            TicketRecord ticket,
            int amount,
            String reason) {
        try {
            Class<?> monitor = Class.forName("ru.solrovia.staffmonitor.SolroviaStaffMonitor");
            Method method = monitor.getMethod(
                "applyTicketReputation",
                ServerPlayer.class,
                UUID.class,
                String.class,
                int.class,
                String.class,
                String.class);
            Object result = method.invoke(
                null,
                admin,
                ticket.reporterId(),
                ticket.reporterName(),
                amount,
                reason,
                "Solrovia Tickets • тикет №" + ticket.number());
            return Boolean.TRUE.equals(result);
        } catch (ReflectiveOperationException exception) {
            LOGGER.error(
                "Failed to apply ticket reputation through Solrovia Staff Monitor",
                exception);
            return false;
        }
    }

    /**
     * The whole string is flattened and cut to 200 characters, then split on commas or semicolons;
     * each name is trimmed and cut to 16 characters, blanks are skipped, case-insensitive
     * duplicates keep their first spelling, and at most 10 names are kept. For example "Alex,
     * alex; Bob ,," gives "Alex, Bob", and empty input gives "".
     */
    private static String cleanAdditionalAdminNames(String value) {
        String cleaned = cleanSingleLine(value, MAX_ADDITIONAL_ADMINS_LENGTH);
        List<String> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String candidate : cleaned.split("[,;]")) {
            String name = cleanSingleLine(candidate, 16);
            if (name.isBlank()) {
                continue;
            }
            if (seen.add(name.toLowerCase(Locale.ROOT))) {
                result.add(name);
            }
            // The check comes after adding, so the list stops at exactly 10 names.
            if (result.size() >= 10) {
                break;
            }
        }
        return String.join(", ", result);
    }

    private static void handleAdminMessage(
            TicketPayloads.AdminMessagePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer admin) || !isAdmin(admin)) {
            return;
        }

        // Admin replies keep line breaks, like ticket messages, but are capped at 500 characters.
        String message = cleanText(payload.message(), MAX_ADMIN_REPLY_LENGTH);
        if (message.isBlank()) {
            admin.sendSystemMessage(Component.literal(
                "Solrovia Tickets | Нельзя отправить пустое сообщение.")
                .withStyle(ChatFormatting.RED));
            return;
        }

        // Any ticket status is accepted here, including CLOSED, and the ticket is only read, not
        // changed.
        TicketRecord ticket = TicketSavedData.get(admin.server)
            .find(payload.ticketId())
            .orElse(null);
        if (ticket == null) {
            admin.sendSystemMessage(Component.literal(
                "Solrovia Tickets | Тикет больше не найден.")
                .withStyle(ChatFormatting.RED));
            return;
        }

        ServerPlayer reporter = admin.server.getPlayerList().getPlayer(ticket.reporterId());
        if (reporter == null) {
            admin.sendSystemMessage(Component.literal(
                "Solrovia Tickets | Игрок " + ticket.reporterName() + " сейчас не в сети.")
                .withStyle(ChatFormatting.RED));
            return;
        }

        // The text goes straight to the reporter's chat; this method does not write it into
        // TicketSavedData.
        reporter.sendSystemMessage(
            Component.literal("Solrovia Tickets | Личное сообщение от ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(admin.getGameProfile().getName())
                    .withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(": ")
                    .withStyle(ChatFormatting.GOLD))
                .append(Component.literal(message)
                    .withStyle(ChatFormatting.WHITE)));
        admin.sendSystemMessage(
            Component.literal("Solrovia Tickets | Сообщение отправлено игроку ")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal(ticket.reporterName())
                    .withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(".")
                    .withStyle(ChatFormatting.GREEN)));
    }

    /**
     * Only the given admin receives the updated view; other admins with the list open are not sent
     * this payload.
     */
    private static void sendTicketUpdate(ServerPlayer admin, TicketRecord ticket) {
        PacketDistributor.sendToPlayer(
            admin, new TicketPayloads.TicketUpdatedPayload(TicketPayloads.TicketView.from(ticket)));
    }
}
