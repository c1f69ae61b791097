package ru.solrovia.maralyschat.client;

import com.mojang.authlib.GameProfile;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import ru.solrovia.maralyschat.network.AdminAction;
import ru.solrovia.maralyschat.network.AdminLogRow;
import ru.solrovia.maralyschat.security.StaffRole;

public final class AdminPanelScreen extends Screen {

    private Section selected;
    private Button exportButton;
    private Button archiveFilterButton;
    private EditBox searchBox;
    private Button searchButton;
    private EditBox auditDateFromBox;
    private EditBox auditDateToBox;
    private EditBox auditActorBox;
    private Button auditActorButton;
    private Button auditCategoryButton;
    private Button auditPeriodButton;
    private Button auditPageSizeButton;
    private Button auditRefreshButton;
    private Button previousPageButton;
    private Button nextPageButton;
    private Button logChannelButton;
    private EditBox logPlayerBox;
    private int logScroll;
    private Button deleteMessageButton;
    private Button openDetailsButton;
    private Button copyRowButton;
    private Button playerHistoryButton;
    private Button moderateRowButton;
    private Button openHelpButton;
    private EditBox staffNameBox;
    private Button staffRoleButton;
    private Button appointStaffButton;
    private Button removeStaffButton;
    private Button staffPermissionsButton;
    private Button staffDisableButton;
    private Button addStaffButton;
    private Button playerBackButton;
    private Button playerWarnButton;
    private Button playerMuteButton;
    private Button playerHistoryButton2;
    private boolean playerDetailsView;
    private EditBox moderationPlayerBox;
    private EditBox moderationReasonBox;
    private EditBox moderationCommentBox;
    private EditBox moderationDurationBox;
    private Button moderationScopeButton;
    private Button warnPlayerButton;
    private Button mutePlayerButton;
    private Button unmutePlayerButton;
    private Button removeWarningButton;
    private UUID moderationRelatedMessage;
    private Button dashboardFindPlayerButton;
    private Button dashboardClearChatButton;
    private Button dashboardToggleChatButton;
    private Button dashboardLogsButton;
    private Button dashboardSettingsButton;
    private boolean managementDashboard = true;
    private boolean managementLoaded;
    private AdminLogRow selectedRow;
    private final LinkedHashSet<UUID> selectedMessageIds = new LinkedHashSet<>();
    private StaffRole staffRole = StaffRole.ADMIN;

    private String formatAge(long timestamp) {
        // Clamps timestamps ahead of the local clock to zero so they show as the under-a-minute
        // text. Division truncates, so 119 s gives 1 minute.
        long seconds = Math.max(0L, (System.currentTimeMillis() - timestamp) / 1000L);
        if (seconds < 60L) return "\u0442\u043e\u043b\u044c\u043a\u043e \u0447\u0442\u043e";
        long minutes = seconds / 60L;
        if (minutes < 60L) {
            return minutes + " " + russianUnit(minutes, "\u043c\u0438\u043d\u0443\u0442\u0443",
                    "\u043c\u0438\u043d\u0443\u0442\u044b", "\u043c\u0438\u043d\u0443\u0442");
        }
        long hours = minutes / 60L;
        if (hours < 24L) {
            return hours + " " + russianUnit(hours, "\u0447\u0430\u0441", "\u0447\u0430\u0441\u0430",
                    "\u0447\u0430\u0441\u043e\u0432");
        }
        long days = hours / 24L;
        if (days < 30L) {
            return days + " " + russianUnit(days, "\u0434\u0435\u043d\u044c", "\u0434\u043d\u044f", "\u0434\u043d\u0435\u0439");
        }
        // Months are 30-day blocks and years are 12 of those. 359 days gives 11 months, 365 days
        // gives 12 months and shows as 1 year.
        long months = days / 30L;
        if (months < 12L) {
            return months + " " + russianUnit(months, "\u043c\u0435\u0441\u044f\u0446",
                    "\u043c\u0435\u0441\u044f\u0446\u0430", "\u043c\u0435\u0441\u044f\u0446\u0435\u0432");
        }
        long years = months / 12L;
        return years + " " + russianUnit(years, "\u0433\u043e\u0434", "\u0433\u043e\u0434\u0430", "\u043b\u0435\u0442");
    }

    // Picks the Russian plural form that matches the number.
    private String russianUnit(long value, String one, String few, String many) {
        // Values are never negative here because formatAge clamps its input. For example 1, 21 and
        // 101 take the first form, 2–4 and 22–24 take the second, and 11–14 and 5–20 take the
        // third.
        long mod10 = value % 10L;
        long mod100 = value % 100L;
        return mod10 == 1L && mod100 != 11L ? one
                : mod10 >= 2L && mod10 <= 4L && (mod100 < 10L || mod100 >= 20L) ? few : many;
    }

    private void renderAuditRows(GuiGraphics graphics, int left, int top) {
        List<AdminLogRow> rows = ClientAdminDataState.rows();
        int availableWidth = panelLeft() + panelWidth() - left - 16;
        int rowHeight = 46;
        int clipBottom = panelTop() + panelHeight() - dataBottomReserve();
        // At least one row slot even when the area is shorter than a row. A 100-px area fits 2
        // rows of 46. There is no scroll offset, so only the first rows are drawn.
        int visibleRows = Math.min(rows.size(),
                Math.max(1, (clipBottom - top) / rowHeight));
        // Columns are placed left to right. With availableWidth 600 the date is 94 wide, the actor
        // 120 and the action 150.
        int dateWidth = Math.min(94, availableWidth / 6);
        int actorLeft = left + dateWidth + 10;
        int actorWidth = Math.min(180, Math.max(100, availableWidth / 5));
        int actionLeft = actorLeft + actorWidth + 12;
        int actionWidth = Math.min(220, Math.max(110, availableWidth / 4));
        int targetLeft = actionLeft + actionWidth + 12;
        graphics.drawString(font, "\u0412\u0440\u0435\u043c\u044f", left, top - 18, 0xFF999999, false);
        graphics.drawString(font, "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440",
                actorLeft, top - 18, 0xFF999999, false);
        graphics.drawString(font, "\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u0435", actionLeft, top - 18,
                0xFF999999, false);
        graphics.drawString(font, "\u041d\u0430\u0434 \u043e\u0431\u044a\u0435\u043a\u0442\u043e\u043c", targetLeft, top - 18,
                0xFF999999, false);
        UiDrawing.drawDivider(graphics, left, top - 7, left + availableWidth);
        if (rows.isEmpty()) {
            graphics.drawString(font, "\u0417\u0430\u043f\u0438\u0441\u0435#9 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e", left, top + 10,
                    0xFF999999, false);
        }
        // Clips rows to the panel so a partly visible last row doesn't spill over. It must be
        // paired with disableScissor after the loop.
        graphics.enableScissor(left - 4, top - 3, left + availableWidth, clipBottom);
        for (int index = 0; index < visibleRows; index++) {
            AdminLogRow row = rows.get(index);
            int y = top + index * rowHeight;
            boolean active = selectedRow != null && selectedRow.id().equals(row.id());
            if (active) {
                UiDrawing.roundedRect(graphics, left - 4, y - 3, left + availableWidth,
                        y + rowHeight - 4, 3, 0xE51C1C1C);
                graphics.fill(left - 4, y, left - 2, y + rowHeight - 8, 0xFFFF5A0A);
            }
            int targetWidth = Math.min(190, Math.max(90, availableWidth / 5));
            // The pattern holds a literal newline, so the split always yields two lines. Times
            // show in the client's default zone.
            String date = DateTimeFormatter.ofPattern("dd.MM.yyyy\nHH:mm:ss")
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(row.sentAt()));
            String[] dateLines = date.split("\\n");
            graphics.drawString(font, dateLines[0], left, y + 2, 0xFF999999, false);
            graphics.drawString(font, dateLines[1], left, y + 14, 0xFF999999, false);
            int actorTextLeft = actorLeft;
            // UUID.fromString throws IllegalArgumentException for a non-UUID player id. Then no
            // face is drawn and the name stays at actorLeft.
            try {
                GameProfile profile = new GameProfile(UUID.fromString(row.playerId()), row.playerName());
                PlayerFaceRenderer.draw(graphics,
                        minecraft.getSkinManager().getInsecureSkin(profile), actorLeft, y + 2, 18);
                actorTextLeft += 24;
            } catch (IllegalArgumentException ignored) {
            }
            // The text width shrinks by the 24 px taken by the face when one is drawn.
            graphics.drawString(font,
                    font.plainSubstrByWidth(row.playerName(), actorWidth - (actorTextLeft - actorLeft)),
                    actorTextLeft, y + 2, 0xFFF7F7F5, false);
            graphics.drawString(font,
                    font.plainSubstrByWidth(row.role(), actorWidth - (actorTextLeft - actorLeft)),
                    actorTextLeft, y + 15, 0xFF999999, false);
            graphics.drawString(font, font.plainSubstrByWidth(row.text(), actionWidth),
                    actionLeft, y + 2, row.deleted() ? 0xFFFF5A0A : 0xFFF7F7F5, false);
            graphics.drawString(font, categoryLabel(row.channel()), actionLeft, y + 15,
                    0xFF999999, false);
            String target = auditDetail(row.details(), "\u0426\u0435\u043b\u044c");
            graphics.drawString(font, font.plainSubstrByWidth(target, targetWidth),
                    targetLeft, y + 2, 0xFFF7F7F5, false);
            int detailLeft = targetLeft + targetWidth + 12;
            // Keeps at least 40 px even when earlier columns reach the edge. 18 px stay free for
            // the ">" marker.
            int detailWidth = Math.max(40, left + availableWidth - detailLeft - 18);
            String summary = auditDetail(row.details(), "\u041f\u0440\u0438\u0447\u0438\u043d\u0430");
            // Falls back to the second label when the first is absent or blank.
            if (summary.isBlank()) summary = auditDetail(row.details(), "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442");
            graphics.drawString(font, font.plainSubstrByWidth(summary, detailWidth),
                    detailLeft, y + 2, 0xFF999999, false);
            graphics.drawString(font, ">", left + availableWidth - 8, y + 8, 0xFFF7F7F5, false);
            UiDrawing.drawDivider(graphics, left, y + rowHeight - 7, left + availableWidth);
        }
        graphics.disableScissor();
        String pageText = pageText("\u0437\u0430\u043f\u0438\u0441\u0435\u0439");
        int pageY = panelTop() + panelHeight() - 33;
        // Right-aligned, but never further left than left + 68.
        graphics.drawString(font, font.plainSubstrByWidth(pageText, availableWidth),
                Math.max(left + 68, left + availableWidth - font.width(pageText)), pageY,
                0xFF999999, false);
    }

    /**
     * Details are read as "label: value" lines, splitting on any line break. The first matching
     * line wins, and null or no match gives "" so callers can test isBlank.
     */
    private String auditDetail(String details, String label) {
        String prefix = label + ": ";
        for (String line : details == null ? new String[0] : details.split("\\R")) {
            if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
        }
        return "";
    }

    private String categoryLabel(String value) {
        // A null value throws NullPointerException in a String switch. Unknown categories use the
        // default label.
        return switch (value) {
            case "MODERATION" -> "\u041c\u043e\u0434\u0435\u0440\u0430\u0446\u0438\u044f";
            case "ADMINISTRATION" -> "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f";
            case "CHANNELS" -> "\u041a\u0430\u043d\u0430\u043b\u044b";
            case "CONFIG" -> "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438";
            default -> "\u0421\u0438\u0441\u0442\u0435\u043c\u0430";
        };
    }

    private boolean selectLogRow(double mouseX, double mouseY) {
        // Ignores clicks while the loaded rows belong to another view, so an index never maps onto
        // rows of a different section.
        if (!ClientAdminDataState.view().equals(currentView())) return false;
        int left = contentLeft();
        int top = dataRowsTop(panelTop() + 48);
        int availableWidth = panelLeft() + panelWidth() - left - 16;
        List<AdminLogRow> rows = ClientAdminDataState.rows();
        // These heights must match the row heights each section uses when it draws. Audit uses 46,
        // as in renderAuditRows.
        int rowHeight = selected == Section.AUDIT ? 46 : selected == Section.LOGS ? 38
                : selected == Section.ADMINISTRATION ? 36 : 22;
        // Only LOGS scrolls, and logScroll is in pixels. With 38-px rows, logScroll 80 starts at
        // row 2. Clamping to rows.size() makes visibleRows 0 rather than negative past the end.
        int startIndex = selected == Section.LOGS
                ? Math.min(rows.size(), logScroll / rowHeight) : 0;
        int visibleRows = Math.min(rows.size() - startIndex,
                Math.max(1, (panelTop() + panelHeight() - dataBottomReserve() - top) / rowHeight));
        for (int index = 0; index < visibleRows; index++) {
            int y = top + index * rowHeight;
            // The hit box starts 3 px above the row origin to match the highlight drawn at y - 3.
            if (mouseX >= left - 4 && mouseX < left + availableWidth
                    && mouseY >= y - 3 && mouseY < y + rowHeight - 3) {
                selectedRow = rows.get(startIndex + index);
                if (selected == Section.LOGS || selected == Section.ARCHIVE) {
                    // Shift toggles the row in the multi-selection, a plain click selects only this row.
                    if (hasShiftDown()) {
                        // add returns false for an id already present, so a second shift-click
                        // removes it.
                        if (!selectedMessageIds.add(selectedRow.id())) selectedMessageIds.remove(selectedRow.id());
                    } else {
                        selectedMessageIds.clear();
                        selectedMessageIds.add(selectedRow.id());
                    }
                }
                // Only the clicked row's deleted flag decides this, even when several rows are
                // selected.
                deleteMessageButton.active = !selectedRow.deleted();
                deleteMessageButton.setMessage(Component.literal(selectedMessageIds.size() > 1
                        ? "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0435: " + selectedMessageIds.size()
                        : "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435"));
                // Visibility is recomputed first because it also resets the active flags set just
                // below.
                updateWidgetVisibility();
                openDetailsButton.active = true;
                copyRowButton.active = true;
                playerHistoryButton.active = true;
                moderateRowButton.active = true;
                if (selected == Section.MODERATION) {
                    // Clears any message link left from an earlier selection before the form is
                    // refilled from this row.
                    moderationRelatedMessage = null;
                    moderationPlayerBox.setValue(selectedRow.playerName());
                    moderationReasonBox.setValue(selectedRow.text());
                    // Removing a warning is only offered for rows from the WARNING channel.
                    removeWarningButton.active = selectedRow.channel().equals("WARNING");
                }
                if (selected == Section.ADMINISTRATION) {
                    staffNameBox.setValue(selectedRow.playerName());
                    staffRole = roleFromDisplayName(selectedRow.role());
                    staffRoleButton.setMessage(Component.literal(staffRole.displayName()));
                    staffDisableButton.setMessage(Component.literal(selectedRow.deleted()
                            ? "\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f"
                            : "\u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f"));
                    // Administration opens the player details view and returns before the audit
                    // check below.
                    playerDetailsView = true;
                    updateWidgetVisibility();
                    requestPlayerDetails(20);
                    return true;
                }
                if (selected == Section.AUDIT) openDetailsButton.active = true;
                return true;
            }
        }
        return false;
    }

    private void confirmDelete() {
        // Does nothing when there is no multi-selection and the single row is missing or already
        // deleted.
        if (selectedMessageIds.isEmpty() && (selectedRow == null || selectedRow.deleted())) return;
        // Copies the ids so selection changes while the confirm screen is open don't alter what is
        // sent.
        List<UUID> ids = selectedMessageIds.isEmpty()
                ? List.of(selectedRow.id()) : List.copyOf(selectedMessageIds);
        minecraft.setScreen(new ConfirmBulkDeleteScreen(this, ids, () -> {
            // Ids go to the server as one comma-separated string.
            send(AdminAction.DELETE_MESSAGE, ids.stream().map(UUID::toString)
                            .collect(Collectors.joining(",")),
                    "\u0423\u0434\u0430\u043b\u0435\u043d\u043e \u0447\u0435\u0440\u0435\u0437 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u0438\u0432\u043d\u0443\u044e \u043f\u0430\u043d\u0435\u043b\u044c",
                    0);
            // Runs only after confirmation. It drops the selection and reloads the current page so
            // deleted rows refresh.
            selectedRow = null;
            selectedMessageIds.clear();
            requestPage(ClientAdminDataState.page());
        }));
    }

    private void updateWidgetVisibility() {
        // Returns early for calls made before the widgets exist.
        if (searchBox == null) return;
        layoutDataWidgets();
        dashboardFindPlayerButton.setFocused(false);
        dashboardLogsButton.setFocused(false);
        boolean dashboardVisible = selected == Section.MANAGEMENT && managementDashboard;
        setManagementVisible(false);
        dashboardFindPlayerButton.visible = dashboardVisible;
        dashboardClearChatButton.visible = false;
        dashboardToggleChatButton.visible = false;
        dashboardLogsButton.visible = dashboardVisible;
        dashboardSettingsButton.visible = false;
        layoutDashboardWidgets();
        // The management form is loaded only while managementLoaded is false, on a visit to
        // MANAGEMENT or ADMINISTRATION.
        if ((selected == Section.MANAGEMENT || selected == Section.ADMINISTRATION)
                && !managementLoaded) loadManagementForm();
        exportButton.visible = selected == Section.LOGS;
        archiveFilterButton.visible = selected == Section.LOGS;
        boolean administrationList = selected == Section.ADMINISTRATION && !playerDetailsView;
        if (selected == Section.ADMINISTRATION) layoutAdministrationWidgets();
        // The data list, search and pager hide while administration player details are open.
        boolean dataVisible = isDataSection()
                && (selected != Section.ADMINISTRATION || !playerDetailsView);
        boolean searchVisible = dataVisible && selected != Section.ADMINISTRATION;
        searchBox.setVisible(searchVisible);
        searchButton.visible = searchVisible;
        searchButton.setMessage(selected == Section.LOGS
                ? Component.literal("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c")
                : Component.translatable("screen.maralyschat.search_button"));
        logChannelButton.visible = false;
        logPlayerBox.setVisible(false);
        boolean auditVisible = selected == Section.AUDIT;
        auditDateFromBox.setVisible(false);
        auditDateToBox.setVisible(false);
        auditActorBox.setVisible(false);
        auditCategoryButton.visible = auditVisible;
        auditActorButton.visible = false;
        auditPeriodButton.visible = false;
        auditPageSizeButton.visible = false;
        auditRefreshButton.visible = auditVisible;
        previousPageButton.visible = dataVisible;
        nextPageButton.visible = dataVisible;
        updatePagerButtons();
        deleteMessageButton.visible = selected == Section.LOGS || selected == Section.ARCHIVE;
        // Active when anything is selected and the last clicked row is not already deleted.
        deleteMessageButton.active = (!selectedMessageIds.isEmpty() || selectedRow != null)
                && (selectedRow == null || !selectedRow.deleted());
        boolean messageActions = selected == Section.LOGS || selected == Section.ARCHIVE;
        boolean messageSelected = selectedRow != null;
        boolean anyMessageSelection = messageSelected || !selectedMessageIds.isEmpty();
        // This later assignment decides the final visibility. Delete shows only in LOGS or ARCHIVE
        // and only with a selection.
        deleteMessageButton.visible = messageActions && anyMessageSelection;
        openDetailsButton.visible = (messageActions || auditVisible) && messageSelected;
        copyRowButton.visible = messageActions && messageSelected;
        playerHistoryButton.visible = messageActions && messageSelected;
        moderateRowButton.visible = messageActions && messageSelected;
        // messageSelected is checked first, so selectedRow is non-null when its player id is read.
        moderateRowButton.setMessage(Component.literal(messageSelected
                && hasActiveMute(selectedRow.playerId()) ? "\u0421\u043d\u044f\u0442\u044c \u043c\u0443\u0442" : "\u041d\u0430\u043a\u0430\u0437\u0430\u0442\u044c"));
        openDetailsButton.active = selectedRow != null;
        copyRowButton.active = selectedRow != null;
        playerHistoryButton.active = selectedRow != null;
        moderateRowButton.active = selectedRow != null;
        openHelpButton.visible = selected == Section.HELP;
        boolean staffVisible = selected == Section.ADMINISTRATION && playerDetailsView;
        addStaffButton.visible = selected == Section.ADMINISTRATION && !playerDetailsView;
        staffNameBox.setVisible(false);
        staffRoleButton.visible = staffVisible;
        appointStaffButton.visible = staffVisible;
        removeStaffButton.visible = staffVisible;
        staffPermissionsButton.visible = staffVisible;
        staffDisableButton.visible = false;
        playerBackButton.visible = staffVisible;
        playerWarnButton.visible = false;
        playerMuteButton.visible = false;
        playerHistoryButton2.visible = false;
        playerWarnButton.active = false;
        playerMuteButton.active = false;
        playerHistoryButton2.active = false;
        boolean moderationVisible = selected == Section.MODERATION;
        moderationPlayerBox.setVisible(moderationVisible);
        moderationReasonBox.setVisible(moderationVisible);
        moderationCommentBox.setVisible(moderationVisible);
        moderationDurationBox.setVisible(moderationVisible);
        moderationScopeButton.visible = moderationVisible;
        warnPlayerButton.visible = moderationVisible;
        mutePlayerButton.visible = moderationVisible;
        unmutePlayerButton.visible = moderationVisible;
        removeWarningButton.visible = moderationVisible;
        // Same WARNING-channel rule as in selectLogRow. The null check comes first.
        removeWarningButton.active = selectedRow != null && selectedRow.channel().equals("WARNING");
    }
}
