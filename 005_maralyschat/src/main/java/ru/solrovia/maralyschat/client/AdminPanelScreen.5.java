package ru.solrovia.maralyschat.client;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.network.AdminAction;
import ru.solrovia.maralyschat.network.AdminFormCodec;
import ru.solrovia.maralyschat.network.AdminLogRow;
import ru.solrovia.maralyschat.network.ChatPayloads;
import ru.solrovia.maralyschat.security.StaffRole;

public final class AdminPanelScreen extends Screen {
    private Section selected;
    private String archiveFilterEncoded = "";
    private EditBox searchBox;
    private EditBox auditActorBox;
    private Button auditActorButton;
    private Button auditCategoryButton;
    private Button auditPeriodButton;
    private Button auditPageSizeButton;
    private String auditCategory = "ALL";
    private String auditActorFilter = "";
    private String auditPeriod = "TODAY";
    private int auditPageSize = 30;
    private int logPageSize = 11;
    private int logScroll;

    private EditBox staffNameBox;
    private Button staffRoleButton;
    private Button appointStaffButton;
    private Button removeStaffButton;
    private Button staffPermissionsButton;
    private Button staffDisableButton;
    private Button addStaffButton;
    private Button playerBackButton;
    private boolean playerDetailsView;
    private boolean playerHistoryView;
    private int playerHistoryScroll;
    private EditBox moderationPlayerBox;
    private EditBox moderationReasonBox;
    private EditBox moderationCommentBox;
    private EditBox moderationDurationBox;
    private Button moderationScopeButton;
    private MuteScopeForm moderationScope = MuteScopeForm.ALL;
    private UUID moderationRelatedMessage;
    private final List<AbstractWidget> managementWidgets = new ArrayList<>();
    private ChatChannel managementChannel = ChatChannel.GLOBAL;
    private Button managementChannelButton;
    private Button channelEnabledButton;
    private Button channelReadOnlyButton;
    private Button channelLinksButton;
    private Button channelDuplicatesButton;
    private Button channelAntiSpamButton;
    private Button generalChatEnabledButton;
    private Button generalStaffOnlyButton;
    private Button generalSoundsButton;
    private Button generalDefaultChannelButton;
    private Button generalAiModelButton;
    private boolean formChannelEnabled = true;
    private boolean formChannelReadOnly;
    private boolean formChannelLinks = true;
    private boolean formChannelDuplicates = true;
    private boolean formChannelAntiSpam = true;
    private boolean formChatEnabled = true;
    private boolean formStaffOnly;
    private boolean formSounds = true;
    private ChatChannel formDefaultChannel = ChatChannel.LOCAL;
    private AdminLogRow selectedRow;
    private StaffRole staffRole = StaffRole.ADMIN;

    private enum MuteScopeForm {
        ALL("Все каналы"), GLOBAL("Глобальный"), LOCAL("Локальный"), CLAN("Клановый"), ADMIN("Персонал");
        private final String title;
        MuteScopeForm(String title) { this.title = title; }
    }

    private void updateManagementLabels() {
        managementChannelButton.setMessage(managementChannelLabel());
        channelEnabledButton.setMessage(toggleLabel("Канал включён", formChannelEnabled));
        channelReadOnlyButton.setMessage(toggleLabel("Только чтение", formChannelReadOnly));
        channelLinksButton.setMessage(toggleLabel("Ссылки", formChannelLinks));
        channelDuplicatesButton.setMessage(toggleLabel("Повторы", formChannelDuplicates));
        channelAntiSpamButton.setMessage(toggleLabel("Антиспам", formChannelAntiSpam));
        generalChatEnabledButton.setMessage(toggleLabel("Весь чат", formChatEnabled));
        generalStaffOnlyButton.setMessage(toggleLabel("Только персонал", formStaffOnly));
        generalSoundsButton.setMessage(toggleLabel("Звуки", formSounds));
        generalDefaultChannelButton.setMessage(Component.literal("По умолчанию: " + formDefaultChannel.name()));
        // Only this button is null-checked. Every other button must exist before this method is
        // called.
        if (generalAiModelButton != null) generalAiModelButton.setMessage(aiModelLabel());
    }

    private Component aiModelLabel() {
        var model = ClientAdminSettingsState.aiModel();
        return Component.literal("AI модель: " + (model.isBlank() ? "неизвестна" : model));
    }

    private void cycleAiModel() {
        var current = ClientAdminSettingsState.aiModel();
        String[] models = {"deepseek-v4-flash", "deepseek-chat", "deepseek-reasoner"};
        int next = 0;
        // An unknown or blank current model starts the cycle at the first entry. The label is not
        // changed here, because it reads ClientAdminSettingsState.
        for (int index = 0; index < models.length; index++) if (models[index].equalsIgnoreCase(current)) {
            next = (index + 1) % models.length;
            break;
        }
        send(AdminAction.SET_AI_MODEL, models[next], "", 0);
    }

    private Component managementChannelLabel() {
        return Component.literal("Настройки канала: " + managementChannel.name());
    }

    private static Component toggleLabel(String label, boolean enabled) {
        return Component.literal(label + ": " + (enabled ? "ВКЛ" : "ВЫКЛ"));
    }

    private void setManagementVisible(boolean visible) {
        for (var widget : managementWidgets) widget.visible = visible;
    }

    private void layoutAdministrationWidgets() {
        int left = contentLeft();
        int width = panelLeft() + panelWidth() - left - 16;
        int y = panelTop() + 91;
        if (playerDetailsView) {
            int gap = 6;
            // This builds two rows of three buttons. The third button in each row takes the
            // leftover width, so any loss from integer division lands there. With width 200 and
            // gap 6, w = 62 and the third button gets 64. Math.max keeps widths at least 1 on very
            // narrow panels.
            int w = Math.max(1, (width - gap * 2) / 3);
            place(playerBackButton, left, y, w);
            place(staffRoleButton, left + w + gap, y, w);
            place(appointStaffButton, left + (w + gap) * 2, y, width - (w + gap) * 2);
            int w2 = Math.max(1, (width - gap * 2) / 3);
            place(removeStaffButton, left, y + 27, w2);
            place(staffPermissionsButton, left + w2 + gap, y + 27, w2);
            place(staffDisableButton, left + (w2 + gap) * 2, y + 27, width - (w2 + gap) * 2);
        } else {
            // Only the Y of the name box changes here. Its X and width stay as they were created.
            staffNameBox.setY(y);
            place(addStaffButton, left, y + 20, Math.min(190, width));
        }
        // Management widgets sit 72 px below in both views.
        layoutManagementWidgets(left, y + 72, width);
    }

    // Returns the part of the details text before the record separator character.
    private static String visibleDetails(String details) {
        int marker = details == null ? -1 : details.indexOf((char) 30);
        return details == null ? "" : marker < 0 ? details : details.substring(0, marker);
    }

    private void cycleStaffRole() {
        staffRole = switch (staffRole) {
            case ADMIN -> StaffRole.MODERATOR;
            case MODERATOR -> StaffRole.HELPER;
            case HELPER -> StaffRole.CUSTOM;
            // CUSTOM and any other role wrap back to ADMIN.
            default -> StaffRole.ADMIN;
        };
        staffRoleButton.setMessage(Component.literal(staffRole.displayName()));
    }

    private void cycleModerationScope() {
        MuteScopeForm[] values = MuteScopeForm.values();
        // The scope cycles in declaration order, so reordering the constants changes the cycle.
        // The constant name, not its title, is what gets sent.
        moderationScope = values[(moderationScope.ordinal() + 1) % values.length];
        moderationScopeButton.setMessage(moderationScopeLabel());
    }

    private Component moderationScopeLabel() {
        return Component.literal("Область: " + moderationScope.title);
    }

    private void muteFromPanel() {
        // LinkedHashMap keeps the keys in insertion order in the encoded form. Box values are sent
        // untrimmed, and messageId is empty when no message is linked.
        var values = new LinkedHashMap<String, Object>();
        values.put("duration", moderationDurationBox.getValue());
        values.put("reason", moderationReasonBox.getValue());
        values.put("scope", moderationScope.name());
        values.put("comment", moderationCommentBox.getValue());
        values.put("messageId", moderationRelatedMessage == null ? "" : moderationRelatedMessage.toString());
        send(AdminAction.MUTE_PLAYER, moderationPlayerBox.getValue(),
                AdminFormCodec.encode(values), 0);
    }

    private void warnFromPanel() {
        var values = new LinkedHashMap<String, Object>();
        values.put("reason", moderationReasonBox.getValue());
        values.put("comment", moderationCommentBox.getValue());
        values.put("messageId", moderationRelatedMessage == null ? "" : moderationRelatedMessage.toString());
        send(AdminAction.WARN_PLAYER, moderationPlayerBox.getValue(),
                AdminFormCodec.encode(values), 0);
    }

    private void send(AdminAction action, String first, String second, int number) {
        // Every outgoing request takes a fresh sequence number.
        PacketDistributor.sendToServer(new ChatPayloads.AdminActionPayload(
                ClientSequence.next(), action, first, second, number), new CustomPacketPayload[0]);
    }

    /**
     * A selected row takes precedence over the typed name. Only the typed name is trimmed.
     */
    private String selectedStaffName() { return selectedRow == null ? staffNameBox.getValue().trim() : selectedRow.playerName(); }

    private static String filterSummary(Map<String, String> filters) {
        // Any unrecognised channel value, including the empty string, shows as all channels.
        String channel = switch (filters.getOrDefault("channel", "")) { case "GLOBAL" -> "Глобальный"; case "LOCAL" -> "Локальный"; case "CLAN" -> "Клановый"; default -> "Все каналы"; };
        String player = filters.getOrDefault("player", "").trim();
        return player.isBlank() ? channel : channel + " • игрок: " + player;
    }
    /**
     * A display name that matches no role maps to CUSTOM.
     */
    private static StaffRole roleFromDisplayName(String value) { for (var item : StaffRole.values()) if (item.displayName().equals(value)) return item; return StaffRole.CUSTOM; }
    private void requestPage(int page) {
        if (selected == Section.LOGS) logScroll = 0;
        // Negative page numbers are clamped to 0.
        int requestedPage = Math.max(0, page);
        // The expected view and page are registered before the request goes out, so the data state
        // is primed before any reply arrives.
        ClientAdminDataState.expectView(currentView(), requestedPage);
        String search = selected == Section.ADMINISTRATION ? "" : searchBox.getValue();
        if (selected == Section.LOGS) {
            var filters = AdminFormCodec.decode(archiveFilterEncoded);
            var values = new LinkedHashMap<String, Object>();
            values.put("channel", filters.getOrDefault("channel", ""));
            values.put("player", filters.getOrDefault("player", ""));
            values.put("text", search);
            // Logs send the archive filters and the typed text together as one encoded form with a
            // "form:" prefix, instead of the plain search text.
            search = "form:" + AdminFormCodec.encode(values);
        }
        if (selected == Section.AUDIT) {
            auditPeriod();
            // A cycled actor filter takes precedence over the typed actor box. Audit uses its own
            // page size, logs use 11 rows and every other view uses 20.
            PacketDistributor.sendToServer(new ChatPayloads.AdminPageRequestPayload(
                    ClientSequence.next(), currentView(), requestedPage,
                    search, 0L, 0L, auditCategory,
                    auditActorFilter.isBlank() ? auditActorBox.getValue() : auditActorFilter, auditPageSize), new CustomPacketPayload[0]);
        } else PacketDistributor.sendToServer(new ChatPayloads.AdminPageRequestPayload(
                ClientSequence.next(), currentView(), requestedPage,
                search, 0L, 0L, "ALL", "", selected == Section.LOGS ? logPageSize : 20), new CustomPacketPayload[0]);
    }
    void refreshAdministration() {
        // This leaves the details and history views and clears the selection before reloading page
        // 0, so the layout returns to the list form.
        playerDetailsView = false;
        playerHistoryView = false;
        selectedRow = null;
        updateWidgetVisibility();
        requestPage(0);
    }
    /**
     * Sends two requests for the selected row's player ID, a moderation page and a log history.
     * Both views are registered as expected before either is sent.
     */
    private void requestPlayerDetails(int historyPageSize) {
        if (selectedRow == null) return;
        ClientAdminDataState.expectViews("MODERATION", "LOGS");
        String playerId = selectedRow.playerId();
        PacketDistributor.sendToServer(new ChatPayloads.AdminPageRequestPayload(
                ClientSequence.next(), "MODERATION", 0, playerId, 0L, 0L, "ALL", "", 20), new CustomPacketPayload[0]);
        var values = new LinkedHashMap<String, Object>();
        values.put("channel", "");
        values.put("player", playerId);
        values.put("text", "");
        PacketDistributor.sendToServer(new ChatPayloads.AdminPageRequestPayload(
                ClientSequence.next(), "LOGS", 0,
                "form:" + AdminFormCodec.encode(values), 0L, 0L, "ALL", "", historyPageSize), new CustomPacketPayload[0]);
    }
    private void warnSelectedPlayer() {
        // The quick warn only applies to rows whose text is "Онлайн". Afterwards the details are
        // requested again with 20 history rows.
        if (selectedRow == null || !selectedRow.text().equals("Онлайн")) return;
        var values = new LinkedHashMap<String, Object>();
        values.put("reason", "Нарушение правил чата");
        send(AdminAction.WARN_PLAYER, selectedRow.playerName(), AdminFormCodec.encode(values), 0);
        requestPlayerDetails(20);
    }
    private void muteSelectedPlayer() {
        // The quick mute has the same online-only rule and uses a fixed 12h duration across all
        // scopes.
        if (selectedRow == null || !selectedRow.text().equals("Онлайн")) return;
        var values = new LinkedHashMap<String, Object>();
        values.put("duration", "12h");
        values.put("reason", "Нарушение правил чата");
        values.put("scope", MuteScopeForm.ALL.name());
        send(AdminAction.MUTE_PLAYER, selectedRow.playerName(), AdminFormCodec.encode(values), 0);
        requestPlayerDetails(20);
    }
    private void loadSelectedPlayerHistory() {
        playerHistoryView = true;
        playerHistoryScroll = 0;
        updateWidgetVisibility();
        // The history view asks for up to 1,000 log rows in a single page.
        requestPlayerDetails(1_000);
    }

    private void requestDetails() {
        // Audit details open locally from the selected row without a server request. Logs and
        // archive rows are fetched by ID, and other sections do nothing.
        if (selected == Section.AUDIT && selectedRow != null) { minecraft.setScreen(new AuditDetailsScreen(this, selectedRow)); return; }
        if (selectedRow != null && (selected == Section.LOGS || selected == Section.ARCHIVE)) PacketDistributor.sendToServer(new ChatPayloads.MessageDetailsRequestPayload(ClientSequence.next(), selectedRow.id()), new CustomPacketPayload[0]);
    }
    /**
     * Parses dd.MM.yyyy in the system zone. With endOfDay the date moves forward one day, so the
     * result is the midnight that ends the given day, not the one that starts it. Null, blank or
     * unparsable input returns the fallback instead of throwing.
     */
    private long auditDate(String value, boolean endOfDay, long fallback) {
        if (value == null || value.isBlank()) return fallback;
        try { var date = LocalDate.parse(value.trim(), DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            if (endOfDay) date = date.plusDays(1);
            return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(); }
        catch (DateTimeException ignored) { return fallback; }
    }

    /**
     * Returns {from, to} in epoch millis for the system zone; "to" is always the midnight after
     * today. "7D" starts six days back so today counts as the seventh day, and "30D" starts 29
     * days back for the same reason. "ALL" gives {0, 0}, and any unknown period falls back to
     * today only.
     */
    private long[] auditPeriod() {
        var today = LocalDate.now();
        return switch (auditPeriod) {
            case "7D" -> {
                var from = today.minusDays(6).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                yield new long[]{from, today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()};
            }
            case "30D" -> {
                var from = today.minusDays(29).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                yield new long[]{from, today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()};
            }
            case "ALL" -> new long[]{0, 0};
            default -> new long[]{today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                    today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()};
        };
    }

    private void cycleAuditCategory() {
        auditCategory = switch (auditCategory) {
            case "ALL" -> "MODERATION";
            case "MODERATION" -> "ADMINISTRATION";
            case "ADMINISTRATION" -> "CHANNELS";
            case "CHANNELS" -> "CONFIG";
            case "CONFIG" -> "SYSTEM";
            // This order must stay in step with auditCategoryLabel. Unknown categories reset to
            // ALL.
            default -> "ALL";
        };
        auditCategoryButton.setMessage(Component.literal(auditCategoryLabel()));
        requestPage(0);
    }
    private String auditCategoryLabel() { return switch (auditCategory) { case "MODERATION" -> "Модерация"; case "ADMINISTRATION" -> "Администрация"; case "CHANNELS" -> "Каналы"; case "CONFIG" -> "Настройки"; case "SYSTEM" -> "Система"; default -> "Все действия"; }; }
    private void cycleAuditActor() {
        // The empty string means no actor filter. Names come only from audit rows already loaded,
        // in row order and without duplicates.
        List<String> actors = new ArrayList<>(); actors.add("");
        for (var row : ClientAdminDataState.rows("AUDIT")) if (!row.playerName().isBlank() && !actors.contains(row.playerName())) actors.add(row.playerName());
        int index = actors.indexOf(auditActorFilter);
        // If the current filter is no longer among the loaded names, indexOf gives -1, which wraps
        // to 0, the empty "all" entry. With ["", "a", "b"] and filter "b", (2 + 1 + 3) % 3 = 0, so
        // the cycle also returns to "all".
        auditActorFilter = actors.get((index + 1 + actors.size()) % actors.size());
        auditActorButton.setMessage(Component.literal(auditActorLabel()));
        requestPage(0);
    }
    private String auditActorLabel() { return auditActorFilter.isBlank() ? "Все администраторы" : auditActorFilter; }
    private void cycleAuditPeriod() {
        // An unknown period restarts the cycle at TODAY.
        auditPeriod = switch (auditPeriod) { case "TODAY" -> "7D"; case "7D" -> "30D"; case "30D" -> "ALL"; default -> "TODAY"; };
        auditPeriodButton.setMessage(Component.literal(auditPeriodLabel()));
        requestPage(0);
    }
    private static int normalizedLogPageSize(String value) {
        return 11;
    }

    private String auditPeriodLabel() { return switch (auditPeriod) { case "TODAY" -> "Сегодня"; case "7D" -> "7 дней"; case "30D" -> "30 дней"; case "ALL" -> "Весь период"; default -> "Сегодня"; }; }
    private void cycleAuditPageSize() {
        // Page size cycles 15 → 30 → 50 → 15. Any other size restarts at 15.
        auditPageSize = auditPageSize == 15 ? 30 : auditPageSize == 30 ? 50 : 15;
        auditPageSizeButton.setMessage(Component.literal(auditPageSize + " записей"));
        requestPage(0);
    }
}
