/*
 * Answers admin-panel page requests by checking the player's staff permissions, choosing a data
 * source for the requested view and sending one page of rows back as an AdminPagePayload. The
 * public handle method is the entry point: it rate-checks through ServerChatManager, resolves the
 * view to a permission and a channel, then branches to the audit query, the in-memory moderation
 * list, the staff list, the chat statistics, or the message archive query. Database-backed
 * branches run asynchronously and hand their sending to an OnlinePlayerRef captured before the
 * query started. The in-memory branches slice their rows into pages of 20 on the spot. Every row,
 * whatever its source, is reshaped into the shared AdminLogRow form before it is sent.
 */
package ru.solrovia.maralyschat.server;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.config.ServerConfig;
import ru.solrovia.maralyschat.moderation.ModerationService;
import ru.solrovia.maralyschat.network.AdminFormCodec;
import ru.solrovia.maralyschat.network.AdminLogRow;
import ru.solrovia.maralyschat.network.ChatPayloads;
import ru.solrovia.maralyschat.security.Permission;
import ru.solrovia.maralyschat.security.StaffProfile;
import ru.solrovia.maralyschat.security.StaffService;
import ru.solrovia.maralyschat.storage.ArchiveRow;
import ru.solrovia.maralyschat.storage.AuditEntry;
import ru.solrovia.maralyschat.storage.DatabaseService;
import ru.solrovia.maralyschat.storage.MessageQuery;

public final class AdminDataService {
    /**
     * Formats every timestamp shown in row details, using the server's default time zone rather
     * than the viewer's.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(ZoneId.systemDefault());

    private AdminDataService() {}

    /**
     * Silently drops the request, sending nothing, whenever the sequence check, the permission
     * check, the view name or the input lengths fail.
     */
    public static void handle(ServerPlayer player, ChatPayloads.AdminPageRequestPayload request) {
        if (!ServerChatManager.INSTANCE.allowAdminAction(player, request.sequence())) return;
        // Maps the view name to its own permission. CHAT_STATS_TOTAL, plain LOGS and any unknown
        // view fall to the default LOGS.
        Permission required = switch (request.view()) {
            case "LOGS_GLOBAL" -> Permission.VIEW_GLOBAL_LOGS;
            case "LOGS_LOCAL" -> Permission.VIEW_LOCAL_LOGS;
            case "LOGS_CLAN" -> Permission.VIEW_CLAN_LOGS;
            case "ARCHIVE" -> Permission.ARCHIVE;
            case "AUDIT" -> Permission.AUDIT_LOG;
            case "MODERATION" -> Permission.WARNINGS;
            case "ADMINISTRATION" -> Permission.MANAGE_STAFF;
            case "CHAT_STATS_HOUR", "CHAT_STATS_DAY", "CHAT_STATS_WEEK" -> Permission.LOGS;
            default -> Permission.LOGS;
        };
        // A holder of LOGS may open any LOGS_ view, even without that channel's VIEW_ permission.
        boolean channelViewer = request.view().startsWith("LOGS_") && StaffService.INSTANCE.has(player, Permission.LOGS);
        // The mixed LOGS view is open to anyone holding LOGS or any one of the three per-channel
        // view permissions.
        boolean mixedOperativeView = request.view().equals("LOGS") && canViewAnyLog(player);
        boolean chatStatsView = request.view().startsWith("CHAT_STATS_");
        // Statistics views accept any one of three permissions, so panel-only staff can see them
        // without LOGS.
        boolean chatStatsViewer = chatStatsView && (StaffService.INSTANCE.has(player, Permission.LOGS)
                || StaffService.INSTANCE.has(player, Permission.MANAGE_CHANNELS)
                || StaffService.INSTANCE.has(player, Permission.OPEN_PANEL));
        // Access is granted if any single route above holds. Otherwise the view's own permission
        // decides.
        if (!channelViewer && !mixedOperativeView && !StaffService.INSTANCE.has(player, required) && !chatStatsViewer) return;

        // The channel also validates the view name. Names not listed here give null and end the
        // request, even if the permission check passed.
        String channel = switch (request.view()) {
            case "LOGS_GLOBAL" -> "GLOBAL";
            case "LOGS_LOCAL" -> "LOCAL";
            case "LOGS_CLAN" -> "CLAN";
            case "LOGS" -> "";
            case "ARCHIVE" -> "";
            case "AUDIT", "MODERATION", "ADMINISTRATION",
                 "CHAT_STATS_HOUR", "CHAT_STATS_DAY", "CHAT_STATS_WEEK", "CHAT_STATS_TOTAL" -> "SPECIAL";
            default -> null;
        };
        if (channel == null) return;
        // Oversized text fields end the request before any query runs: search over 4096
        // characters, category over 32, or actor filter over 128.
        if (request.search().length() > 4096 || request.category().length() > 32
                || request.actorFilter().length() > 128) return;

        // Captured before the asynchronous query starts, so the reply is sent through this
        // reference instead of the player object.
        OnlinePlayerRef requester = OnlinePlayerRef.of(player);
        if (request.view().equals("AUDIT")) {
            // The audit page and page size are passed straight to the database, and the page
            // number in the reply comes from the result.
            DatabaseService.INSTANCE.queryAudit(request.page(), request.pageSize(), request.search(),
                    request.dateFrom(), request.dateTo(), request.category(), request.actorFilter())
                    .thenAccept(result -> requester.execute(value -> {
                        List<AdminLogRow> rows = result.rows().stream().map(AdminDataService::auditRow).toList();
                        PacketDistributor.sendToPlayer(value, new ChatPayloads.AdminPagePayload(
                                request.view(), result.page(), result.totalRows(), rows));
                    }));
            return;
        }
        if (request.view().equals("MODERATION")) {
            sendModeration(player, request);
            return;
        }
        if (request.view().equals("ADMINISTRATION")) {
            sendStaff(player, request);
            return;
        }
        if (request.view().startsWith("CHAT_STATS_")) {
            sendChatStats(player, request.view());
            return;
        }
        // ARCHIVE and LOGS searches may carry a "form:" encoded filter. Channel views use a plain
        // search restricted to their own channel.
        MessageQuery baseFilter = request.view().equals("ARCHIVE") ? archiveFilter(request.search())
                : request.view().equals("LOGS") ? logsFilter(request.search())
                : MessageQuery.simple(channel, request.search());
        // Without LOGS, the mixed view is limited to channels the player may view. A named channel
        // the player cannot view ends the request.
        if (request.view().equals("LOGS") && !StaffService.INSTANCE.has(player, Permission.LOGS)) {
            String requestedChannel = baseFilter.channel();
            if (!requestedChannel.isBlank() && !canViewChannel(player, requestedChannel)) return;
            if (requestedChannel.isBlank()) {
                // Reaching this line without LOGS means canViewAnyLog held through a per-channel
                // permission. So if neither GLOBAL nor LOCAL is viewable, CLAN is, and the last
                // fallback is always permitted.
                String fallback = canViewChannel(player, "GLOBAL") ? "GLOBAL" : canViewChannel(player, "LOCAL") ? "LOCAL" : "CLAN";
                baseFilter = new MessageQuery(fallback, baseFilter.players(), baseFilter.fromEpochMillis(),
                        baseFilter.toEpochMillis(), baseFilter.clan(), baseFilter.role(), baseFilter.deleted(),
                        baseFilter.punishedOnly(), baseFilter.text(), baseFilter.exactText(), baseFilter.messageId());
            }
        }
        // Applies only to LOGS_GLOBAL, LOGS_LOCAL and LOGS_CLAN. It replaces any date range with a
        // lower bound of now minus the retention days; for example, 7 days moves the bound back
        // 604,800,000 ms. The upper bound becomes 0.
        if (request.view().startsWith("LOGS") && !request.view().equals("LOGS")) {
            long cutoff = System.currentTimeMillis() - Duration.ofDays(
                    ChannelSettingsService.INSTANCE.general().operativeRetentionDays()).toMillis();
            baseFilter = new MessageQuery(baseFilter.channel(), baseFilter.players(), cutoff, 0,
                    baseFilter.clan(), baseFilter.role(), baseFilter.deleted(), baseFilter.punishedOnly(),
                    baseFilter.text(), baseFilter.exactText(), baseFilter.messageId());
        }
        // Operative log views are capped at the configured limit, but never below 1000 rows.
        // Archive queries are uncapped.
        int maxRows = request.view().startsWith("LOGS") ? Math.max(1000, ServerConfig.OPERATIVE_LOG_LIMIT.getAsInt()) : Integer.MAX_VALUE;
        // The mixed LOGS view uses the fixed size from normalizeLogPageSize. Every other message
        // view uses 20 rows per page.
        int visiblePageSize = request.view().equals("LOGS") ? normalizeLogPageSize(request.pageSize()) : 20;
        DatabaseService.INSTANCE.queryMessages(baseFilter, request.page(), visiblePageSize, maxRows)
                .thenAccept(result -> requester.execute(value -> {
                    List<AdminLogRow> rows = result.rows().stream().map(AdminDataService::toNetwork).toList();
                    PacketDistributor.sendToPlayer(value, new ChatPayloads.AdminPagePayload(request.view(),
                            result.page(), result.totalRows(), rows));
                }));
    }

    /**
     * True if the player holds the general LOGS permission or any one of the three per-channel
     * view permissions.
     */
    private static boolean canViewAnyLog(ServerPlayer player) {
        return StaffService.INSTANCE.has(player, Permission.LOGS)
                || StaffService.INSTANCE.has(player, Permission.VIEW_GLOBAL_LOGS)
                || StaffService.INSTANCE.has(player, Permission.VIEW_LOCAL_LOGS)
                || StaffService.INSTANCE.has(player, Permission.VIEW_CLAN_LOGS);
    }

    /**
     * Only the three operative channels are recognised. Any other name, including an empty one, is
     * refused.
     */
    private static boolean canViewChannel(ServerPlayer player, String channelName) {
        return switch (channelName) {
            case "GLOBAL" -> StaffService.INSTANCE.has(player, Permission.VIEW_GLOBAL_LOGS);
            case "LOCAL" -> StaffService.INSTANCE.has(player, Permission.VIEW_LOCAL_LOGS);
            case "CLAN" -> StaffService.INSTANCE.has(player, Permission.VIEW_CLAN_LOGS);
            default -> false;
        };
    }

    private static int normalizeLogPageSize(int ignored) {
        return 11; // Сервер игнорирует размер страницы от клиента и жёстко ограничивает выдачу.
    }

    /**
     * Decodes the text after the five-character "form:" prefix. Only the channel, a single trimmed
     * player name and the text are used, and every other MessageQuery field is left at zero, empty
     * or null. A value without the prefix becomes a simple search across all channels.
     */
    private static MessageQuery logsFilter(String value) {
        if (value != null && value.startsWith("form:")) {
            Map<String, String> fields = AdminFormCodec.decode(value.substring(5));
            String player = fields.getOrDefault("player", "").trim();
            return new MessageQuery(fields.getOrDefault("channel", ""),
                    player.isBlank() ? List.of() : List.of(player),
                    0, 0, "", "", null, false, fields.getOrDefault("text", ""), false, "");
        }
        return MessageQuery.simple("", value);
    }

    /**
     * Counts messages per channel since a cutoff: the last hour, day or week, or all time when the
     * cutoff is 0. Any unrecognised view counts as an hour.
     */
    private static void sendChatStats(ServerPlayer player, String view) {
        OnlinePlayerRef requester = OnlinePlayerRef.of(player);
        long period = switch (view) {
            case "CHAT_STATS_DAY" -> 86_400_000L;
            case "CHAT_STATS_WEEK" -> 604_800_000L;
            case "CHAT_STATS_TOTAL" -> 0L;
            default -> 3_600_000L;
        };
        long cutoff = period == 0L ? 0L : System.currentTimeMillis() - period;
        String[] channels = {"GLOBAL", "LOCAL", "CLAN", "ADMIN"};
        List<CompletableFuture<Integer>> futures = new ArrayList<>();
        // One count query is started per channel, and the futures keep the order of the channels
        // array so results can be matched by index below.
        for (String channel : channels) futures.add(DatabaseService.INSTANCE.countMessages(channel, cutoff));
        // join() inside the callback does not wait, because allOf only completes after every count
        // future has completed.
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenAccept(ignored -> requester.execute(value -> {
            List<AdminLogRow> rows = new ArrayList<>();
            for (int index = 0; index < channels.length; index++) {
                int databaseCount = futures.get(index).join();
                int memoryCount = ServerChatManager.INSTANCE.recentMessageCount(ChatChannel.valueOf(channels[index]), cutoff);
                // Takes the larger of the stored count and the in-memory recent count. For
                // example, 120 stored and 125 recent shows 125.
                int count = Math.max(databaseCount, memoryCount);
                // Each statistics row gets a random id. The count travels as text, and the channel
                // name fills the channel column.
                rows.add(new AdminLogRow(UUID.randomUUID(), channels[index], System.currentTimeMillis(), "STATS",
                        "", "", Integer.toString(count), false, ""));
            }
            // Statistics are always sent as page 0 with a total of 4, one row per channel.
            PacketDistributor.sendToPlayer(value, new ChatPayloads.AdminPagePayload(view, 0, 4, rows));
        }));
    }

    /**
     * Requires only OPEN_PANEL and always sends the all-time totals.
     */
    public static void pushChatStats(ServerPlayer player) {
        if (!StaffService.INSTANCE.has(player, Permission.OPEN_PANEL)) return;
        sendChatStats(player, "CHAT_STATS_TOTAL");
    }

    /**
     * Any of the log permissions or ARCHIVE allows viewing one message's details. When the
     * database finds nothing, no reply is sent.
     */
    public static void handleMessageDetails(ServerPlayer player, ChatPayloads.MessageDetailsRequestPayload request) {
        if (!ServerChatManager.INSTANCE.allowAdminAction(player, request.sequence())) return;
        if (!StaffService.INSTANCE.has(player, Permission.LOGS)
                && !StaffService.INSTANCE.has(player, Permission.VIEW_GLOBAL_LOGS)
                && !StaffService.INSTANCE.has(player, Permission.VIEW_LOCAL_LOGS)
                && !StaffService.INSTANCE.has(player, Permission.VIEW_CLAN_LOGS)
                && !StaffService.INSTANCE.has(player, Permission.ARCHIVE)) return;
        OnlinePlayerRef requester = OnlinePlayerRef.of(player);
        DatabaseService.INSTANCE.queryMessageDetails(request.messageId()).thenAccept(details ->
                requester.execute(value -> details.ifPresent(result -> PacketDistributor.sendToPlayer(value,
                        new ChatPayloads.MessageDetailsPayload(request.messageId(), result)))));
    }

    /**
     * Sends the general settings, the per-channel snapshot and the current AI model in a single
     * payload.
     */
    public static void sendSettings(ServerPlayer player) {
        if (!StaffService.INSTANCE.has(player, Permission.OPEN_PANEL)) return;
        PacketDistributor.sendToPlayer(player, new ChatPayloads.AdminSettingsPayload(
                ChannelSettingsService.INSTANCE.general(), ChannelSettingsService.INSTANCE.snapshot(),
                AiChatService.currentModel()));
    }

    /**
     * Decodes a "form:" search into a full archive filter. For example, "deleted" is YES for TRUE,
     * NO for FALSE, and any other value gives null. The players field "a, ,b" becomes [a, b].
     * Missing or malformed numbers become 0.
     */
    public static MessageQuery archiveFilter(String value) {
        if (value != null && value.startsWith("form:")) {
            Map<String, String> fields = AdminFormCodec.decode(value.substring(5));
            String deleted = fields.getOrDefault("deleted", "ALL");
            Boolean deletedValue = deleted.equals("YES") ? Boolean.TRUE
                    : deleted.equals("NO") ? Boolean.FALSE : null;
            return new MessageQuery(fields.getOrDefault("channel", ""),
                    Arrays.stream(fields.getOrDefault("players", "").split(","))
                            .map(String::trim).filter(entry -> !entry.isBlank()).toList(),
                    parseLong(fields.get("from")), parseLong(fields.get("to")),
                    fields.getOrDefault("clan", ""), fields.getOrDefault("role", ""),
                    deletedValue, Boolean.parseBoolean(fields.getOrDefault("punished", "false")),
                    fields.getOrDefault("text", ""),
                    Boolean.parseBoolean(fields.getOrDefault("exact", "false")),
                    fields.getOrDefault("id", ""));
        }
        return MessageQuery.simple("", value);
    }

    private static long parseLong(String value) {
        // Negative numbers are clamped to 0, and null or unparsable text also gives 0, so a
        // missing bound reads as 0.
        try { return Math.max(0L, Long.parseLong(value)); } catch (NumberFormatException | NullPointerException exception) { return 0L; }
    }

    private static UUID parseUuid(String value) {
        try { return UUID.fromString(value); } catch (IllegalArgumentException | NullPointerException exception) { return null; }
    }

    /**
     * Merges warnings and mutes into one list, filtered in memory. The lower-cased search matches
     * either the player's UUID text or the reason, and a blank search keeps everything.
     */
    private static void sendModeration(ServerPlayer player, ChatPayloads.AdminPageRequestPayload request) {
        String search = request.search().toLowerCase(Locale.ROOT);
        List<AdminLogRow> rows = new ArrayList<>();
        ModerationService.INSTANCE.allWarnings().stream()
                .filter(entry -> search.isBlank() || entry.playerId().toString().contains(search) || entry.reason().toLowerCase(Locale.ROOT).contains(search))
                .forEach(entry -> {
                    boolean inactive = entry.removedAt() != null;
                    // Removed warnings are dated by their removal time, active ones by their
                    // creation time, and the list is later sorted by this value.
                    long timestamp = inactive ? entry.removedAt() : entry.createdAt();
                    String issuedBy = actorName(player, entry.administratorId());
                    String endedBy = actorName(player, entry.removedBy());
                    String details = inactive ? "Предупреждение снято • снял: " + endedBy
                            + " • выдал: " + issuedBy : "Срок: " + moderationDuration(entry.createdAt(), entry.expiresAt())
                            + " • выдал: " + issuedBy;
                    rows.add(new AdminLogRow(entry.id(), "WARNING", timestamp,
                            playerName(player, entry.playerId()), entry.playerId().toString(), "",
                            entry.reason(), inactive, details));
                });
        ModerationService.INSTANCE.allMutes().stream()
                .filter(entry -> search.isBlank() || entry.playerId().toString().contains(search) || entry.reason().toLowerCase(Locale.ROOT).contains(search))
                .forEach(entry -> {
                    boolean inactive = entry.revokedAt() != null;
                    long timestamp = inactive ? entry.revokedAt() : entry.createdAt();
                    String issuedBy = actorName(player, entry.administratorId());
                    String endedBy = actorName(player, entry.revokedBy());
                    String details = inactive ? "Мут снят • снял: " + endedBy + " • выдал: " + issuedBy
                            : "Срок: " + moderationDuration(entry.createdAt(), entry.expiresAt()) + " • выдал: " + issuedBy;
                    // A mute row puts its scope name in the column that staff and message rows use
                    // for the role.
                    rows.add(new AdminLogRow(entry.id(), "MUTE", timestamp,
                            playerName(player, entry.playerId()), entry.playerId().toString(), entry.scope().name(),
                            entry.reason(), inactive, details));
                });
        // Sorts newest first across both kinds of entry before paging, so a page can mix warnings
        // and mutes.
        rows.sort((left, right) -> Long.compare(right.sentAt(), left.sentAt()));
        sendSlice(player, "MODERATION", request.page(), rows);
    }

    /**
     * Shows the length from creation to expiry in the largest whole unit, rounded down. For
     * example, 5,400,000 ms is 90 minutes, which gives "1 ч.". Spans under a minute show as 1
     * minute, and a negative expiry means permanent.
     */
    private static String moderationDuration(long createdAt, long expiresAt) {
        if (expiresAt < 0) return "Навсегда";
        long minutes = Math.max(1, (expiresAt - createdAt) / 60_000L);
        if (minutes < 60) return minutes + " мин.";
        long hours = minutes / 60L;
        if (hours < 24) return hours + " ч.";
        return (hours / 24L) + " д.";
    }

    /**
     * Resolves a name in order: a null id gives the system label, then an online player's name,
     * then the last known staff name, and finally the raw UUID text.
     */
    private static String actorName(ServerPlayer viewer, UUID actorId) {
        if (actorId == null) return "Система";
        ServerPlayer online = viewer.getServer().getPlayerList().getPlayer(actorId);
        if (online != null) return online.getGameProfile().getName();
        return StaffService.INSTANCE.visibleStaff().stream()
                .filter(profile -> actorId.equals(profile.playerId()))
                .map(StaffProfile::lastKnownName)
                .findFirst()
                .orElse(actorId.toString());
    }

    /**
     * Filters visible staff by a case-insensitive name match and sorts by name ignoring case. The
     * same 20-row slicing as sendSlice is then applied here.
     */
    private static void sendStaff(ServerPlayer player, ChatPayloads.AdminPageRequestPayload request) {
        String search = request.search() == null ? "" : request.search().trim().toLowerCase(Locale.ROOT);
        List<StaffProfile> matches = StaffService.INSTANCE.visibleStaff().stream()
                .filter(profile -> search.isBlank() || profile.lastKnownName().toLowerCase(Locale.ROOT).contains(search))
                .sorted(Comparator.comparing(StaffProfile::lastKnownName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        int page = Math.max(0, request.page());
        // For example, 45 matches on page 2 give rows 40 to 45, which is five rows. Page 5 gives
        // an empty list with the total still at 45.
        int from = Math.min(matches.size(), page * 20);
        int to = Math.min(matches.size(), from + 20);
        List<AdminLogRow> rows = matches.subList(from, to).stream().map(profile -> staffRow(player, profile)).toList();
        PacketDistributor.sendToPlayer(player, new ChatPayloads.AdminPagePayload(
                "ADMINISTRATION", page, matches.size(), rows));
    }

    private static AdminLogRow playerRow(ServerPlayer viewer, DatabaseService.PlayerRow row) {
        ServerPlayer online = viewer.getServer().getPlayerList().getPlayer(row.playerId());
        StaffProfile staff = StaffService.INSTANCE.find(row.playerId()).orElse(null);
        String role = staff == null ? "Игрок" : staff.displayedRole().displayName();
        String status = online == null ? "Офлайн" : "Онлайн";
        String details = "UUID " + row.playerId() + "\nСтатус: " + status
                + "\nПоследний вход: " + TIME.format(Instant.ofEpochMilli(row.lastSeenAt()));
        return new AdminLogRow(row.playerId(), "PLAYER", row.lastSeenAt(), row.name(),
                row.playerId().toString(), role, status, false, details);
    }

    /**
     * A negative page is treated as page 0. A page past the end yields no rows but still reports
     * the full total.
     */
    private static void sendSlice(ServerPlayer player, String view, int requestedPage, List<AdminLogRow> source) {
        int page = Math.max(0, requestedPage);
        int from = Math.min(source.size(), page * 20);
        int to = Math.min(source.size(), from + 20);
        PacketDistributor.sendToPlayer(player, new ChatPayloads.AdminPagePayload(
                view, page, source.size(), List.copyOf(source.subList(from, to))));
    }

    /**
     * A disabled profile gets a prefix in its status text and is flagged, which marks the row the
     * same way deleted messages are marked.
     */
    private static AdminLogRow staffRow(ServerPlayer viewer, StaffProfile profile) {
        boolean online = viewer.getServer().getPlayerList().getPlayer(profile.playerId()) != null;
        String appointedBy = profile.appointedBy() == null ? "Система" : playerName(viewer, profile.appointedBy());
        String status = StaffService.INSTANCE.disabled(profile.playerId()) ? "[ДОСТУП ОТКЛЮЧЁН] " : "";
        status += online ? "Онлайн" : "Офлайн";
        String details = "UUID " + profile.playerId() + " • назначен "
                + TIME.format(Instant.ofEpochMilli(profile.appointedAt())) + " • назначил " + appointedBy
                + " • активность " + TIME.format(Instant.ofEpochMilli(profile.lastActivityAt()));
        return new AdminLogRow(profile.playerId(), "STAFF", profile.lastActivityAt(), profile.lastKnownName(),
                profile.playerId().toString(), profile.displayedRole().displayName(),
                status, StaffService.INSTANCE.disabled(profile.playerId()), details);
    }

    private static String permissionSummary(StaffProfile profile) {
        if (profile.hiddenFullAccess()) return "Все основные права";
        List<String> result = new ArrayList<>();
        if (profile.has(Permission.LOGS)) result.add("логи");
        if (profile.has(Permission.MUTES)) result.add("муты");
        if (profile.has(Permission.DELETE_MESSAGES)) result.add("удаление");
        if (profile.has(Permission.MANAGE_STAFF)) result.add("администраторы");
        if (profile.has(Permission.AUDIT_LOG)) result.add("журнал");
        return result.isEmpty() ? "Без основных прав" : String.join(", ", result);
    }

    /**
     * Builds multi-line details from the audit entry, skipping blank fields. The row is flagged
     * whenever the result is anything other than SUCCESS, compared ignoring case.
     */
    private static AdminLogRow auditRow(AuditEntry entry) {
        StringBuilder details = new StringBuilder();
        appendDetail(details, "Категория", categoryLabel(entry.category()));
        appendDetail(details, "Активность", actionLabel(entry.action()));
        appendDetail(details, "Администратор", entry.actorName());
        appendDetail(details, "Роль", entry.displayedRole());
        appendDetail(details, "Тип цели", entry.targetType());
        appendDetail(details, "Цель", entry.targetName());
        appendDetail(details, "UUID цели", entry.targetId());
        appendDetail(details, "Время", TIME.format(Instant.ofEpochMilli(entry.createdAt())));
        appendDetail(details, "Причина", entry.reason());
        appendDetail(details, "Длительность", entry.duration());
        appendDetail(details, "Старое значение", entry.oldValue());
        appendDetail(details, "Новое значение", entry.newValue());
        appendDetail(details, "Результат", entry.result());
        appendDetail(details, "Источник", entry.source());
        if (!entry.details().isBlank()) appendDetail(details, "Дополнительно", entry.details());
        return new AdminLogRow(entry.id(), entry.category(), entry.createdAt(), entry.actorName(),
                entry.actorId() == null ? "" : entry.actorId().toString(),
                entry.displayedRole(),
                actionLabel(entry.action()),
                !entry.result().equalsIgnoreCase("SUCCESS"),
                details.toString());
    }

    /**
     * A null or blank value adds nothing, and a newline is added only between entries, so the text
     * has no leading or trailing line break.
     */
    private static void appendDetail(StringBuilder details, String label, String value) {
        if (value == null || value.isBlank()) return;
        if (!details.isEmpty()) details.append('\n');
        details.append(label).append(": ").append(value);
    }

    private static String categoryLabel(String category) {
        return switch (category) {
            case "MODERATION" -> "Модерация";
            case "ADMINISTRATION" -> "Администрация";
            case "CHANNELS" -> "Каналы";
            case "CONFIG" -> "Настройки";
            default -> "Система";
        };
    }

    /**
     * Translates known action codes into readable labels. Unknown codes are shown unchanged.
     */
    private static String actionLabel(String action) {
        return switch (action) {
            case "MUTE" -> "Выдал мут";
            case "UNMUTE" -> "Снял мут";
            case "WARN" -> "Выдал предупреждение";
            case "REMOVE_WARNING" -> "Снял предупреждение";
            case "AUTO_MUTE_AFTER_WARNINGS" -> "Автоматический мут";
            case "SET_STAFF_ROLE" -> "Изменил роль";
            case "SET_STAFF_PERMISSIONS" -> "Изменил права";
            case "SET_STAFF_DISABLED" -> "Изменил доступ";
            case "REMOVE_STAFF" -> "Удалил администратора";
            case "SET_CHANNEL_POLICY", "TOGGLE_CHANNEL" -> "Изменил настройки канала";
            case "SET_GENERAL_SETTINGS" -> "Изменил общие настройки";
            default -> action;
        };
    }

    /**
     * The detail text depends on the channel. LOCAL rows show the dimension and coordinates, CLAN
     * rows show the clan name, tag and id, and every other channel shows the formatted send time.
     */
    private static AdminLogRow toNetwork(ArchiveRow row) {
        String details = switch (row.channel()) {
            case "LOCAL" -> row.dimension() + " @ " + round(row.x()) + ", " + round(row.y()) + ", " + round(row.z());
            case "CLAN" -> row.clanName() + " [" + row.clanTag() + "] ID=" + row.clanId();
            default -> TIME.format(Instant.ofEpochMilli(row.sentAt()));
        };
        return new AdminLogRow(UUID.fromString(row.id()), row.channel(), row.sentAt(), row.playerName(),
                row.playerId(), row.roleName(), row.text(), row.deleted(), details);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator, so 12.345 prints as "12.3" on any server
     * locale.
     */
    private static String round(double value) { return String.format(Locale.ROOT, "%.1f", value); }
    /**
     * Falls back to the UUID text when the player is offline. Unlike actorName, it does not look
     * up stored staff names.
     */
    private static String playerName(ServerPlayer player, UUID playerId) {
        ServerPlayer online = player.getServer().getPlayerList().getPlayer(playerId);
        return online == null ? playerId.toString() : online.getGameProfile().getName();
    }
}
