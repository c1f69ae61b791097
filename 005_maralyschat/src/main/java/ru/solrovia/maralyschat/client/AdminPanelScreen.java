/*
 * Client-side admin panel with a left menu of sections picked from a permission bitmask and a
 * content area for a dashboard, message logs, a moderation form, a staff directory, an audit log
 * or help. User actions become AdminActionPayload or AdminPageRequestPayload packets sent to the
 * server. Drawing reads back the rows held by ClientAdminDataState and the settings held by
 * ClientAdminSettingsState. Every widget is created in init() at provisional bounds;
 * updateWidgetVisibility() then lays it out for the current section and shows or hides it, so the
 * code calls it after each change to selected, selectedRow or the detail-view flags. Mouse hit
 * tests repeat the drawing geometry and must change along with it.
 */
package ru.solrovia.maralyschat.client;
import com.mojang.authlib.GameProfile;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.network.AdminAction;
import ru.solrovia.maralyschat.network.AdminFormCodec;
import ru.solrovia.maralyschat.network.AdminLogRow;
import ru.solrovia.maralyschat.network.ChatPayloads;
import ru.solrovia.maralyschat.security.Permission;
import ru.solrovia.maralyschat.security.StaffRole;
import ru.solrovia.maralyschat.server.ChannelPolicy;
import ru.solrovia.maralyschat.server.GeneralSettings;

/**
 * Built with a permission bitmask in which bit n stands for the Permission whose ordinal is n.
 * hasAny, canViewLog and currentUserIsAdmin all test it with 1L << ordinal, so the mask is the
 * only authority this screen consults when it decides which menu rows and log channels to offer.
 */
public final class AdminPanelScreen extends Screen {

    /**
     * Mute scope choices stepped through by moderationScopeButton in declaration order, wrapping
     * after the last. muteFromPanel sends the constant's name() as the "scope" form value. The
     * title string is used only for the button label built by moderationScopeLabel.
     */
    private enum MuteScopeForm {
        ALL("Все каналы"), GLOBAL("Глобальный"), LOCAL("Локальный"), CLAN("Клановый"),
        ADMIN("Персонал");

        private final String title;
        MuteScopeForm(String title) { this.title = title; }
    }

    /**
     * Logo sheet for the header. render blits a 563 by 327 region starting at (38, 156) of the 640
     * by 640 texture and scales it into a 25 by 15 box beside the title text.
     */
    private static final ResourceLocation LOGO = ResourceLocation.fromNamespaceAndPath(
            "maralyschat", "textures/gui/logo_mark.png");

    /**
     * Fixed at construction and never changed afterwards. The menu list, log channel checks and
     * the dashboard's admin test all derive from this one value.
     */
    private final long permissionMask;
    /**
     * Menu entries in display order, built once by visibleSections. mouseClicked and render both
     * index into this list with a 25-pixel row pitch, so the order here is the order on screen and
     * in hit testing.
     */
    private final List<Section> sections;
    /**
     * Currently shown section. It decides the view name sent by currentView(), the body drawn by
     * render, the row height used for hit tests and the widgets that updateWidgetVisibility shows.
     */
    private Section selected;
    private Button exportButton;
    private Button archiveFilterButton;
    /**
     * Encoded filter string received from ArchiveFilterScreen or rebuilt by openPlayerHistory.
     * requestPage decodes its channel and player entries on every LOGS request, so the filter
     * stays in force across page turns and searches until it is replaced.
     */
    private String archiveFilterEncoded = "";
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
    /**
     * Audit filter state. auditCategory steps through ALL, MODERATION, ADMINISTRATION, CHANNELS,
     * CONFIG and SYSTEM; the actor filter holds one name or is blank for everyone; auditPageSize
     * steps through 15, 30 and 50. All of it goes into AUDIT page requests.
     */
    private String auditCategory = "ALL";
    private String auditActorFilter = "";
    private String auditPeriod = "TODAY";
    private int auditPageSize = 30;
    private Button previousPageButton;
    private Button nextPageButton;
    private Button logChannelButton;
    private EditBox logPlayerBox;
    /**
     * Rows per LOGS page. logPageSize starts from this value, and updatePagerButtons and pageText
     * use the same value to turn the server's total into a page count.
     */
    private static final int LOG_PAGE_SIZE = 11;
    private int logPageSize = LOG_PAGE_SIZE;
    /**
     * Pixel offset into the LOGS list. mouseScrolled moves it in 38-pixel steps, one row at a
     * time. requestPage resets it to zero so a new page always opens at its top.
     */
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
    private Button playerFullHistoryButton;
    /**
     * ADMINISTRATION sub-views. playerDetailsView shows one staff member's card, and
     * playerHistoryView sits on top of it with that member's full message list. The back button
     * unwinds history first, then details.
     */
    private boolean playerDetailsView;
    private boolean playerHistoryView;
    /**
     * Set when openPlayerHistory narrows the LOGS filter to one player. It only changes the header
     * line. It is cleared when ArchiveFilterScreen hands back a new filter.
     */
    private boolean playerHistoryActive;
    private String playerHistoryName = "";
    /**
     * Header text built by filterSummary. When it is blank, render falls back to the section's
     * translated description.
     */
    private String logFilterSummary = "";
    private int playerHistoryScroll;
    private EditBox moderationPlayerBox;
    private EditBox moderationReasonBox;
    private EditBox moderationCommentBox;
    private EditBox moderationDurationBox;
    private Button moderationScopeButton;
    private Button warnPlayerButton;
    private Button mutePlayerButton;
    private Button unmutePlayerButton;
    private Button removeWarningButton;
    private MuteScopeForm moderationScope = MuteScopeForm.ALL;
    /**
     * Message id sent as "messageId" with warnings and mutes from the panel form. selectLogRow
     * sets it to null in MODERATION, and a null value is sent as an empty string.
     */
    private UUID moderationRelatedMessage;
    /**
     * Animated y position of the menu highlight. It stays NaN until the first frame so that the
     * highlight starts on its target row rather than sliding in from the top.
     */
    private float activeMenuY = Float.NaN;
    /**
     * Holds every widget made through the management helpers so setManagementVisible can toggle
     * the channel and general settings forms together. init clears it first because each init
     * creates a fresh set of widgets.
     */
    private final List<AbstractWidget> managementWidgets = new ArrayList<>();
    private ChatChannel managementChannel = ChatChannel.GLOBAL;
    private Button managementChannelButton;
    private Button channelEnabledButton;
    private Button channelReadOnlyButton;
    private Button channelLinksButton;
    private Button channelDuplicatesButton;
    private Button channelAntiSpamButton;
    private EditBox channelReasonBox;
    private EditBox channelCooldownBox;
    private EditBox channelLengthBox;
    private EditBox channelBypassBox;
    private Button channelSaveButton;
    private Button generalChatEnabledButton;
    private Button generalStaffOnlyButton;
    private Button generalSoundsButton;
    private Button generalDefaultChannelButton;
    private EditBox generalSlowModeBox;
    private EditBox generalMaintenanceBox;
    private EditBox generalRadiusBox;
    private EditBox generalRetentionBox;
    private EditBox generalMemoryBox;
    private Button generalSaveButton;
    private Button generalAiModelButton;
    private Button clearVisibleButton;
    private Button dashboardFindPlayerButton;
    private Button dashboardClearChatButton;
    private Button dashboardToggleChatButton;
    private Button dashboardLogsButton;
    private Button dashboardSettingsButton;
    /**
     * Gates the dashboard body of MANAGEMENT in render, in handleDashboardClick, in mouseScrolled
     * and in the dashboard tile visibility.
     */
    private boolean managementDashboard = true;
    /**
     * Vertical dashboard offset in pixels. renderManagementDashboard translates its drawing up by
     * this amount, handleDashboardClick adds it back onto the mouse y, and layoutDashboardWidgets
     * moves the tiles by it.
     */
    private int dashboardScroll;
    /**
     * Working copy of the channel policy and general settings toggles. The load methods overwrite
     * it from ClientAdminSettingsState, the buttons flip single flags, and nothing reaches the
     * server until a save method or the dashboard toggle sends the whole form.
     */
    private boolean formChannelEnabled = true;
    private boolean formChannelReadOnly;
    private boolean formChannelLinks = true;
    private boolean formChannelDuplicates = true;
    private boolean formChannelAntiSpam = true;
    private boolean formChatEnabled = true;
    private boolean formStaffOnly;
    private boolean formSounds = true;
    private ChatChannel formDefaultChannel = ChatChannel.LOCAL;
    /**
     * True once loadManagementForm has copied the settings into the form. render retries the load
     * on each frame in MANAGEMENT until settings exist, and init resets the flag so a rebuilt
     * screen reloads them into the new fields.
     */
    private boolean managementLoaded;

    /**
     * Channel chosen for log viewing. logChannelLabel labels ADMIN as all channels, and
     * cycleLogChannel steps through the other three.
     */
    private ChatChannel logChannel = ChatChannel.ADMIN;
    /**
     * Row last clicked in the current list, read by most row actions. It is cleared on section
     * changes, back navigation, channel cycling and after a confirmed delete, so that actions do
     * not run against a row from an earlier list.
     */
    private AdminLogRow selectedRow;
    /**
     * Shift-click multi-selection used in LOGS and ARCHIVE. Insertion order is kept, so
     * confirmDelete lists the ids in the order they were clicked.
     */
    private final LinkedHashSet<UUID> selectedMessageIds = new LinkedHashSet<>();
    /**
     * Role chosen with staffRoleButton. It is sent with SET_STAFF_ROLE and handed to
     * StaffPermissionScreen, and selectLogRow resets it from the clicked row's role text.
     */
    private StaffRole staffRole = StaffRole.ADMIN;

    /**
     * Computes the menu once. If no section is permitted, selection falls back to MANAGEMENT,
     * which has no menu row; render then clamps the index of -1 to 0 and draws the highlight on
     * the first row position.
     */
    public AdminPanelScreen(long permissionMask) {
        super(Component.translatable("screen.maralyschat.admin_panel"));
        this.permissionMask = permissionMask;
        this.sections = visibleSections(permissionMask);
        this.selected = sections.isEmpty() ? Section.MANAGEMENT : sections.getFirst();
        this.logChannel = firstLogChannel(permissionMask);
    }

    /**
     * Returning false keeps the game world running behind the panel while it is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Screen calls this on open and again on every resize, so every widget field is replaced each
     * time. Fields such as selected, the filters and the selection survive a resize, while the
     * dashboard scroll and the loaded-form flag start over.
     */
    @Override
    protected void init() {
        // Without this clear, the list would still hold the widgets from the previous init and
        // setManagementVisible would toggle objects that are no longer on screen.
        managementWidgets.clear();
        managementLoaded = false;
        dashboardScroll = 0;
        int contentLeft = contentLeft();
        // The first control row sits 91 pixels below the panel top. layoutAdministrationWidgets
        // uses the same offset, so the two must change together.
        int contentTop = panelTop() + 91;
        // Width runs from the content column to 16 pixels inside the panel's right edge. For
        // example, a 1000-pixel window gives panelLeft 60, panelWidth 880, contentLeft 282 and
        // contentWidth 642.
        int contentWidth = panelLeft() + panelWidth() - contentLeft - 16;

        // The management and dashboard widgets are built first. Every position passed from here on
        // is provisional, because the layout helpers called at the end of init and by
        // updateWidgetVisibility move most widgets again.
        initManagementWidgets(contentLeft, contentTop, contentWidth);
        initDashboardWidgets();
        // Sends EXPORT_HTML with empty arguments. The button is shown only in LOGS, and
        // layoutBottomActions later pins it to the bottom right.
        exportButton = button(contentLeft, contentTop + 26, Math.min(190, contentWidth), 20,
                Component.translatable("screen.maralyschat.export_html"),
                ignored -> send(AdminAction.EXPORT_HTML, "", "", 0));
        // Opens ArchiveFilterScreen with a callback that receives the encoded filter. The callback
        // replaces the stored filter, leaves player-history mode, rebuilds the header summary,
        // sets the page size and reloads page zero with the new filter.
        archiveFilterButton = button(contentLeft + Math.min(198, contentWidth), contentTop + 26,
                Math.max(80, contentWidth - Math.min(198, contentWidth)), 20,
                Component.literal("Фильтр"), ignored -> minecraft.setScreen(new ArchiveFilterScreen(
                        this, value -> {
                            archiveFilterEncoded = value;
                            playerHistoryActive = false;
                            playerHistoryName = "";
                            Map<String, String> filters = AdminFormCodec.decode(value);
                            // A blank filter string clears the summary so the header goes back to
                            // the section description instead of showing an empty filter line.
                            logFilterSummary = value.isBlank() ? "" : filterSummary(filters);
                            logPageSize = normalizedLogPageSize(filters.get("pageSize"));
                            requestPage(0);
                        })));

        // Search text capped at 256 characters. Pressing Enter while it has focus reloads page
        // zero through keyPressed, which does the same as the search button.
        searchBox = new SolroviaInput(font, contentLeft, contentTop,
                Math.max(120, contentWidth - 250), 18,
                Component.translatable("screen.maralyschat.search"));
        searchBox.setMaxLength(256);
        searchBox.setHint(Component.translatable("screen.maralyschat.search"));
        addRenderableWidget(searchBox);
        searchButton = button(contentLeft + Math.max(120, contentWidth - 242), contentTop, 70, 20,
                Component.translatable("screen.maralyschat.search_button"), ignored -> requestPage(0));
        // Date inputs sized for a dd.MM.yyyy value, so ten characters fit exactly.
        auditDateFromBox = new SolroviaInput(font, contentLeft, contentTop, 100, 18,
                Component.literal("От ДД.ММ.ГГГГ"));
        auditDateFromBox.setMaxLength(10);
        auditDateFromBox.setHint(Component.literal("От ДД.ММ.ГГГГ"));
        addRenderableWidget(auditDateFromBox);
        auditDateToBox = new SolroviaInput(font, contentLeft, contentTop, 100, 18,
                Component.literal("До ДД.ММ.ГГГГ"));
        auditDateToBox.setMaxLength(10);
        auditDateToBox.setHint(Component.literal("До ДД.ММ.ГГГГ"));
        addRenderableWidget(auditDateToBox);
        // Free-text actor name. requestPage sends it only while the cycled auditActorFilter is
        // blank.
        auditActorBox = new SolroviaInput(font, contentLeft, contentTop, 120, 18,
                Component.literal("Администратор"));
        auditActorBox.setMaxLength(128);
        auditActorBox.setHint(Component.literal("Администратор"));
        addRenderableWidget(auditActorBox);
        // Each audit button steps one filter through its fixed choices and then immediately
        // requests page zero, so there is no separate apply step.
        auditCategoryButton = button(contentLeft, contentTop, 110, 20,
                Component.literal("Все действия"), ignored -> cycleAuditCategory());
        auditActorButton = button(contentLeft, contentTop, 150, 20,
                Component.literal("Все администраторы"), ignored -> cycleAuditActor());
        auditPeriodButton = button(contentLeft, contentTop, 110, 20,
                Component.literal("Сегодня"), ignored -> cycleAuditPeriod());
        auditPageSizeButton = button(contentLeft, contentTop, 80, 20,
                Component.literal("30 за#fисей"), ignored -> cycleAuditPageSize());
        auditRefreshButton = button(contentLeft, contentTop, 90, 20,
                Component.literal("Обновить"), ignored -> requestPage(0));
        // Channel picker for log viewing, placed at least 198 pixels in from the content left.
        logChannelButton = button(contentLeft + Math.max(198, contentWidth - 164), contentTop, 100, 20,
                logChannelLabel(), ignored -> cycleLogChannel());
        logPlayerBox = new SolroviaInput(font, contentLeft, contentTop, 150, 18,
                Component.literal("Игрок"));
        logPlayerBox.setHint(Component.literal("Игрок / ник"));
        logPlayerBox.setMaxLength(64);
        addRenderableWidget(logPlayerBox);
        // The pager asks for the neighbouring page, with the previous page clamped at zero.
        // updatePagerButtons deactivates whichever end has been reached, so the next button cannot
        // ask for a page past the server's total.
        previousPageButton = button(contentLeft, panelTop() + panelHeight() - 38, 28, 20,
                Component.literal("<"), ignored -> requestPage(Math.max(0, ClientAdminDataState.page() - 1)));
        nextPageButton = button(contentLeft + 34, panelTop() + panelHeight() - 38, 28, 20,
                Component.literal(">"), ignored -> requestPage(ClientAdminDataState.page() + 1));
        // Row action buttons in the bottom bar. layoutBottomActions later sizes them by weight,
        // and updateWidgetVisibility shows them only while a row is selected in LOGS or ARCHIVE,
        // with the details button also shown in AUDIT.
        deleteMessageButton = button(contentLeft + 72, panelTop() + panelHeight() - 38, 150, 20,
                Component.translatable("screen.maralyschat.delete_message"), ignored -> confirmDelete());
        openDetailsButton = button(contentLeft + 230, panelTop() + panelHeight() - 38, 90, 20,
                Component.literal("Подробнее"), ignored -> requestDetails());
        copyRowButton = button(contentLeft + 328, panelTop() + panelHeight() - 38, 78, 20,
                Component.literal("Копировать"), ignored -> copySelectedRow());
        playerHistoryButton = button(contentLeft + 414, panelTop() + panelHeight() - 38, 105, 20,
                Component.literal("История игрока"), ignored -> openPlayerHistory());
        moderateRowButton = button(contentLeft + 527, panelTop() + panelHeight() - 38, 100, 20,
                Component.literal("Наказать"), ignored -> openModerationForRow());
        // Opens the separate documentation screen and passes this screen as its parent.
        openHelpButton = button(contentLeft, contentTop, Math.min(220, contentWidth), 20,
                Component.literal("Открыть полную документацию"),
                ignored -> minecraft.setScreen(new HelpDocumentationScreen(this)));
        staffNameBox = new SolroviaInput(font, contentLeft, contentTop,
                Math.max(120, contentWidth - 280), 18,
                Component.translatable("screen.maralyschat.staff_name"));
        staffNameBox.setMaxLength(64);
        staffNameBox.setHint(Component.translatable("screen.maralyschat.staff_name"));
        addRenderableWidget(staffNameBox);
        // Steps through the staff roles. The label shows the role's display name rather than its
        // enum name.
        staffRoleButton = button(contentLeft + Math.max(128, contentWidth - 272), contentTop, 130, 20,
                Component.literal(staffRole.displayName()), ignored -> cycleStaffRole());
        // Sends the chosen role for the selected row's player, or for the typed name when no row
        // is selected. It then leaves the detail view and reloads the staff list from page zero.
        appointStaffButton = button(contentLeft + Math.max(266, contentWidth - 134), contentTop, 100, 20,
                Component.literal("Изменить роль"), ignored -> {
                    send(AdminAction.SET_STAFF_ROLE, selectedStaffName(), staffRole.name(), 0);
                    refreshAdministration();
                });
        // Removes the selected staff member by name and then reloads the list the same way as a
        // role change.
        removeStaffButton = button(contentLeft, contentTop + 26, 130, 20,
                Component.literal("Удалить администратора"), ignored -> {
                    send(AdminAction.REMOVE_STAFF, selectedStaffName(), "", 0);
                    refreshAdministration();
                });
        // Opens per-member permission editing with the currently chosen role, and does nothing
        // when the name is empty.
        staffPermissionsButton = button(contentLeft + 138, contentTop + 26, 150, 20,
                Component.literal("Индивидуальные права"), ignored -> {
                    String name = selectedStaffName();
                    if (!name.isEmpty()) {
                        minecraft.setScreen(new StaffPermissionScreen(this, name, staffRole));
                    }
                });
        // Treats the row's deleted flag as the member's disabled state. A disabled row sends 0 to
        // turn access back on, while an active row, or no row at all, sends 1. Page zero is
        // reloaded afterwards.
        staffDisableButton = button(contentLeft + 296, contentTop + 26, 150, 20,
                Component.literal("Отключить доступ"), ignored -> {
                    if (!selectedStaffName().isBlank()) {
                        boolean disable = selectedRow == null || !selectedRow.deleted();
                        send(AdminAction.SET_STAFF_DISABLED, selectedStaffName(), "", disable ? 1 : 0);
                        requestPage(0);
                    }
                });
        addStaffButton = button(contentLeft, contentTop + 26, 180, 20,
                Component.literal("Добавить администратора"),
                ignored -> minecraft.setScreen(new StaffAddScreen(this)));
        // Unwinds one level: from the full history back to the detail card, or from the detail
        // card back to the staff list. Only the second case reloads the current page, because the
        // detail view shows rows that requestPlayerDetails fetched on its own.
        playerBackButton = button(contentLeft, contentTop, 110, 20, Component.literal("Назад"), ignored -> {
            if (playerHistoryView) {
                playerHistoryView = false;
                playerHistoryScroll = 0;
            } else {
                playerDetailsView = false;
                selectedRow = null;
            }
            updateWidgetVisibility();
            if (!playerDetailsView) {
                requestPage(ClientAdminDataState.page());
            }
        });
        playerWarnButton = button(contentLeft + 118, contentTop, 150, 20,
                Component.literal("Выдать предупреждение"), ignored -> warnSelectedPlayer());
        playerMuteButton = button(contentLeft + 276, contentTop, 110, 20,
                Component.literal("Выдать мут"), ignored -> muteSelectedPlayer());
        playerFullHistoryButton = button(contentLeft + 394, contentTop, 145, 20,
                Component.literal("Вся история"), ignored -> loadSelectedPlayerHistory());

        // The player and reason fields split the width in two. For contentWidth 642 each is 317
        // wide and the reason field starts at contentLeft + 325. layoutStaffAndModerationWidgets
        // replaces these bounds.
        moderationPlayerBox = new SolroviaInput(font, contentLeft, contentTop, Math.max(110, (contentWidth - 8) / 2), 18,
                Component.literal("Игрок"));
        moderationPlayerBox.setHint(Component.literal("Игрок онлайн"));
        moderationPlayerBox.setMaxLength(64);
        addRenderableWidget(moderationPlayerBox);
        moderationReasonBox = new SolroviaInput(font, contentLeft + (contentWidth + 8) / 2, contentTop,
                Math.max(110, (contentWidth - 8) / 2), 18, Component.literal("Причина"));
        moderationReasonBox.setHint(Component.literal("Причина наказания"));
        moderationReasonBox.setMaxLength(512);
        addRenderableWidget(moderationReasonBox);
        moderationDurationBox = new SolroviaInput(font, contentLeft, contentTop + 27, Math.max(80, contentWidth / 5), 18,
                Component.literal("Время"));
        moderationDurationBox.setHint(Component.literal("12h / permanent"));
        moderationDurationBox.setMaxLength(16);
        // Default duration text. muteFromPanel sends whatever the box holds, unchanged, as
        // "duration"; this screen does not parse it.
        moderationDurationBox.setValue("12h");
        addRenderableWidget(moderationDurationBox);
        moderationScopeButton = button(contentLeft + Math.max(80, contentWidth / 5) + 8, contentTop + 27,
                Math.max(100, contentWidth / 5), 20, moderationScopeLabel(), ignored -> cycleModerationScope());
        // The warn, mute and unmute buttons share whatever is left to the right of the scope
        // button, split into thirds of at least 70 pixels each.
        int actionX = moderationScopeButton.getX() + moderationScopeButton.getWidth() + 8;
        int actionWidth = Math.max(70, (contentLeft + contentWidth - actionX - 16) / 3);
        warnPlayerButton = button(actionX, contentTop + 27, actionWidth, 20,
                Component.literal("Предупредить"), ignored -> warnFromPanel());
        mutePlayerButton = button(actionX + actionWidth + 8, contentTop + 27, actionWidth, 20,
                Component.literal("Выдать мут"), ignored -> muteFromPanel());
        // Unmute sends only the typed player name, with no form data and no page reload.
        unmutePlayerButton = button(actionX + 2 * (actionWidth + 8), contentTop + 27,
                Math.max(60, contentLeft + contentWidth - (actionX + 2 * (actionWidth + 8))), 20,
                Component.literal("Снять мут"),
                ignored -> send(AdminAction.UNMUTE_PLAYER, moderationPlayerBox.getValue(), "", 0));
        // Internal comment field with a 1024-character cap. It is sent as "comment" with warnings
        // and mutes.
        moderationCommentBox = new SolroviaInput(font, contentLeft, contentTop + 54, contentWidth, 18,
                Component.literal("Внутренний комментарий"));
        moderationCommentBox.setHint(Component.literal("Внутренний комментарий (не виден игроку)"));
        moderationCommentBox.setMaxLength(1_024);
        addRenderableWidget(moderationCommentBox);
        // Acts only when the selected row is a WARNING record. It sends the typed player name and
        // the row id, then reloads the current page so the removed warning disappears.
        removeWarningButton = button(contentLeft, contentTop + 81, 150, 20,
                Component.literal("Снять выбранное предупреждение"), ignored -> {
                    if (selectedRow != null && selectedRow.channel().equals("WARNING")) {
                        send(AdminAction.REMOVE_WARNING, moderationPlayerBox.getValue(),
                                selectedRow.id().toString(), 0);
                        requestPage(ClientAdminDataState.page());
                    }
                });
        // Replaces the provisional bounds above with widths proportional to the content width.
        layoutStaffAndModerationWidgets(contentLeft, contentTop, contentWidth);

        // Visibility and layout are settled before any request, because requestPage reads selected
        // and the search box. MANAGEMENT instead fires the three dashboard requests, and the other
        // data sections load their page zero.
        updateWidgetVisibility();
        if (selected == Section.MANAGEMENT) {
            requestDashboardData();
        } else if (isDataSection()) {
            requestPage(0);
        }
    }

    /**
     * Creates the dashboard quick actions at size 1 and position 0; layoutDashboardWidgets gives
     * them real bounds. That layout only ever shows the find-player and logs tiles and hides the
     * other three.
     */
    private void initDashboardWidgets() {
        // Jumps to MODERATION, loads its first page and focuses the player field. mouseClicked
        // re-applies this focus because the click that triggered the button moves focus back onto
        // the button.
        dashboardFindPlayerButton = flatButton(0, 0, 1, 18,
                Component.literal("Найти игрока"), button -> {selected = Section.MODERATION; updateWidgetVisibility(); requestPage(0); setFocused(moderationPlayerBox);});
        dashboardClearChatButton = button(0, 0, 1, 18,
                Component.literal("Очистить чат"), button -> send(AdminAction.CLEAR_VISIBLE_HISTORY, "", "", 0));
        // Loads the settings into the form first when needed, so that the save does not send the
        // form's default field values. It then flips chat-enabled, saves the whole general form
        // and updates both the form and the dashboard labels.
        dashboardToggleChatButton = button(0, 0, 1, 18,
                Component.literal("Отключить чат"), button -> {
            if (!managementLoaded) loadManagementForm();
            formChatEnabled = !formChatEnabled;
            updateManagementLabels();
            saveGeneralForm();
            updateDashboardLabels();
        });
        dashboardLogsButton = flatButton(0, 0, 1, 18,
                Component.literal("Просмотр логов"), button -> {selected = Section.LOGS; updateWidgetVisibility(); requestPage(0);});
        dashboardSettingsButton = button(0, 0, 1, 18,
                Component.literal("Настройки каналов"), button -> {selected = Section.ADMINISTRATION; updateWidgetVisibility();});
        updateDashboardLabels();
    }

    /**
     * Keeps the toggle label in step with formChatEnabled. Both null checks matter because the
     * method can be reached before the dashboard buttons exist.
     */
    private void updateDashboardLabels() {
        if (dashboardToggleChatButton != null) {
            dashboardToggleChatButton.setMessage(Component.literal(formChatEnabled ? "Отключить чат" : "Включить чат"));
        }
        if (dashboardSettingsButton != null) {
            dashboardSettingsButton.setMessage(Component.literal("Настройки каналов"));
        }
    }

    /**
     * Sends page-zero requests for LOGS, MODERATION and AUDIT with empty search text so that the
     * dashboard cards have rows to show. Unlike requestPage, these requests do not call expectView
     * first.
     */
    private void requestDashboardData() {
        for (String view : new String[]{"LOGS", "MODERATION", "AUDIT"}) {
            PacketDistributor.sendToServer(new ChatPayloads.AdminPageRequestPayload(ClientSequence.next(), view, 0, ""));
        }
    }

    @Override
    public void tick() {
        super.tick();
    }

    /**
     * Places the quick-action tiles in a two-column grid inside the main area, 54 pixels per grid
     * row. For contentWidth 642, sideWidth clamps to 220, mainWidth is 414, actionWidth 394 and
     * each tile is 193 wide.
     */
    private void layoutDashboardWidgets() {
        int contentLeft = contentLeft();
        int contentWidth = panelLeft() + panelWidth() - contentLeft - 16;
        int sideWidth = Mth.clamp(contentWidth * 31 / 100, 220, 330);
        int mainWidth = Math.max(180, contentWidth - sideWidth - 8);
        int gap = 8;
        int sidePadding = 10;
        int actionWidth = Math.max(1, mainWidth - sidePadding * 2);
        int tileWidth = Math.max(1, (actionWidth - gap) / 2);
        // Tiles start 8 pixels below the action card's top and move with dashboardScroll, matching
        // the translated drawing in renderManagementDashboard.
        int tileY = dashboardActionTop() + 8 - dashboardScroll;
        int dashboardViewportTop = dashboardContentTop();
        int dashboardViewportBottom = panelTop() + panelHeight() - 12;
        AbstractWidget[] actions = {
                dashboardFindPlayerButton, dashboardLogsButton
        };
        for (int index = 0; index < actions.length; index++) {
            int tileX = contentLeft + sidePadding + (index % 2) * (tileWidth + gap);
            int tileCellY = tileY + (index / 2) * 54;
            place(actions[index], tileX, tileCellY, tileWidth);
            actions[index].setHeight(28);
            // A tile stays visible only while it lies fully inside the viewport. A scrolled-off
            // tile therefore cannot be clicked outside the scissored area.
            actions[index].visible = selected == Section.MANAGEMENT && managementDashboard
                    && tileCellY >= dashboardViewportTop && tileCellY + 28 <= dashboardViewportBottom;
        }

        dashboardClearChatButton.visible = false;
        dashboardToggleChatButton.visible = false;
        dashboardSettingsButton.visible = false;
    }

    /**
     * Staff row: name 46%, role 27% and the appoint button gets the rest; a second row is split
     * into thirds. For contentWidth 642 that is 295, 173 and 162 pixels. The moderation fields
     * reuse the same rows, since only one of the two groups is visible at a time.
     */
    private void layoutStaffAndModerationWidgets(int contentLeft, int textY, int contentWidth) {
        int gap = 6;
        int nameWidth = Math.max(1, contentWidth * 46 / 100);
        int roleWidth = Math.max(1, contentWidth * 27 / 100);
        place(staffNameBox, contentLeft, textY, nameWidth);
        place(staffRoleButton, contentLeft + nameWidth + gap, textY, roleWidth);
        place(appointStaffButton, contentLeft + nameWidth + roleWidth + gap * 2, textY, contentWidth - nameWidth - roleWidth - gap * 2);
        int third = Math.max(1, (contentWidth - gap * 2) / 3);
        place(removeStaffButton, contentLeft, textY + 26, third);
        place(staffPermissionsButton, contentLeft + third + gap, textY + 26, third);
        place(staffDisableButton, contentLeft + (third + gap) * 2, textY + 26, contentWidth - (third + gap) * 2);

        int wideHalf = Math.max(1, (contentWidth - gap) / 2);
        place(moderationPlayerBox, contentLeft, textY, wideHalf);
        place(moderationReasonBox, contentLeft + wideHalf + gap, textY, contentWidth - wideHalf - gap);
        // Duration takes 16% and scope 20% of the width, and the three action buttons split the
        // remainder after two 6-pixel gaps.
        int durationWidth = Math.max(1, contentWidth * 16 / 100);
        int scopeWidth = Math.max(1, contentWidth * 20 / 100);
        place(moderationDurationBox, contentLeft, textY + 27, durationWidth);
        place(moderationScopeButton, contentLeft + durationWidth + gap, textY + 27, scopeWidth);
        int actionsLeft = contentLeft + durationWidth + scopeWidth + gap * 2;
        int actionsWidth = Math.max(1, contentWidth - (actionsLeft - contentLeft));
        int thirdAction = Math.max(1, (actionsWidth - gap * 2) / 3);
        place(warnPlayerButton, actionsLeft, textY + 27, thirdAction);
        place(mutePlayerButton, actionsLeft + thirdAction + gap, textY + 27, thirdAction);
        place(unmutePlayerButton, actionsLeft + (thirdAction + gap) * 2, textY + 27,
                contentLeft + contentWidth - (actionsLeft + (thirdAction + gap) * 2));
        place(moderationCommentBox, contentLeft, textY + 54, contentWidth);
        place(removeWarningButton, contentLeft, textY + 77, Math.min(contentWidth, 260));
    }

    /**
     * Left clicks are tested against the menu first, then the data rows, then the dashboard cards,
     * and only then against the widgets. Each earlier hit returns at once, so a consumed row click
     * does not also reach a widget underneath.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int menuLeft = panelLeft() + 10, menuTop = panelTop() + 48;
            int menuWidth = Math.min(190, panelWidth() / 3);
            for (int index = 0; index < sections.size(); index++) {
                // Uses the same 25-pixel pitch and 22-pixel row height that render uses to draw
                // the menu, so the clickable area matches the highlight.
                int rowTop = menuTop + index * 25;
                if (mouseX >= menuLeft && mouseX < menuLeft + menuWidth && mouseY >= rowTop && mouseY < rowTop + 22) {
                    // HELP opens the documentation screen instead of changing the selection, so
                    // the panel returns to the same section afterwards.
                    if (sections.get(index) == Section.HELP) {
                        minecraft.setScreen(new HelpDocumentationScreen(this));
                    } else {
                        // Switching section drops the row selection and the sub-views so that row
                        // actions cannot carry over into the new list, then loads page zero for
                        // data sections.
                        selected = sections.get(index); selectedRow = null; selectedMessageIds.clear();
                        playerDetailsView = false; playerHistoryView = false; playerHistoryScroll = 0;
                        updateWidgetVisibility(); if (isDataSection()) requestPage(0);
                    }
                    return true;
                }
            }
            if (isDataSection() && selectLogRow(mouseX, mouseY)) return true;
            if (selected == Section.MANAGEMENT && managementDashboard && handleDashboardClick(mouseX, mouseY)) return true;
        }
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        // A clicked widget takes the focus after its action, so "Найти игрока" hands it on here.
        if (getFocused() == dashboardFindPlayerButton) setFocused(moderationPlayerBox);
        return handled;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 257 and 335 are GLFW's key codes for Enter and keypad Enter, which makes either key
        // submit the search.
        if (searchBox != null && searchBox.isFocused() && (keyCode == 257 || keyCode == 335)) {
            requestPage(0);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Each branch consumes the wheel only where it can act. Only the sign of scrollY is used, so
     * every notch moves by exactly one fixed step no matter how large the wheel delta is.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (selected == Section.LOGS && !playerHistoryView && mouseX >= contentLeft()) {
            int dataTop = dataRowsTop(panelTop() + 48);
            int listHeight = Math.max(1, panelTop() + panelHeight() - dataBottomReserve() - dataTop);
            // The maximum is total row height minus visible height. For example, 20 rows of 38
            // pixels make 760, so a 400-pixel list can scroll at most 360.
            int maximum = Math.max(0, ClientAdminDataState.rows().size() * 38 - listHeight);
            if (maximum > 0) {
                logScroll = net.minecraft.util.Mth.clamp(logScroll - (int) Math.signum(scrollY) * 38, 0, maximum);
                return true;
            }
        }
        if (selected == Section.ADMINISTRATION && playerHistoryView) {
            // The player history scrolls in 48-pixel steps against a bound of 30-pixel rows and a
            // visible height of panelHeight minus 260 (at least 1). It counts every cached LOGS
            // row and always consumes the wheel.
            int visibleRows = ClientAdminDataState.rows("LOGS").size(), maximum = Math.max(0, visibleRows * 30 - Math.max(1, panelHeight() - 260));
            playerHistoryScroll = net.minecraft.util.Mth.clamp(playerHistoryScroll - (int) Math.signum(scrollY) * 48, 0, maximum);
            return true;
        }
        if (selected == Section.MANAGEMENT && managementDashboard && mouseX >= contentLeft()) {
            int maximum = dashboardScrollMaximum();
            if (maximum > 0) {
                dashboardScroll = net.minecraft.util.Mth.clamp(
                        dashboardScroll - (int) Math.signum(scrollY) * 48, 0, maximum);
                // Relays out the tiles after scrolling so that their hit boxes and visibility
                // follow the moved drawing.
                layoutDashboardWidgets();
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Compact dashboards do not scroll, because dashboardActionTop already clamps the action card
     * into view. Otherwise the maximum is how far the card bottom (actionTop + 45) passes the
     * viewport bottom: with panelHeight 700, actionTop is 580 below panelTop, so 625 fits under
     * 688 and the result is 0.
     */
    private int dashboardScrollMaximum() {
        if (dashboardCompact()) return 0;
        int bottom = dashboardActionTop() + 45;
        int viewportBottom = panelTop() + panelHeight() - 12;
        return Math.max(0, bottom - viewportBottom);
    }

    /**
     * Maps dashboard clicks to sections using the same geometry as renderManagementDashboard. Stat
     * cards 0 to 3 open LOGS and card 4 opens MODERATION. The upper right card opens MODERATION,
     * the lower left card AUDIT and the lower right card MODERATION. The upper left card has no
     * target.
     */
    private boolean handleDashboardClick(double mouseX, double mouseY) {
        // Hit tests use unscrolled dashboard coordinates.
        mouseY += dashboardScroll;
        int left = contentLeft();
        int width = panelLeft() + panelWidth() - left - 16;
        int gap = 8;
        int statWidth = Math.max(1, (width - gap * 4) / 5);
        int statTop = dashboardContentTop() + 20;
        // Five stat cards, each (width - 32) / 5 wide. For width 642 each card is 122 pixels, laid
        // out with 8-pixel gaps.
        for (int index = 0; index < 5; index++) {
            int statLeft = left + index * (statWidth + gap);
            if (mouseX < statLeft || mouseX >= statLeft + statWidth || mouseY < statTop
                    || mouseY >= statTop + (dashboardCompact() ? 48 : 62)) {
                continue;
            }
            if (index == 4) {
                selected = Section.MODERATION;
                updateWidgetVisibility();
                requestPage(0);
            } else {
                selected = Section.LOGS;
                updateWidgetVisibility();
                requestPage(0);
            }
            return true;
        }
        int afterStats = statTop + (dashboardCompact() ? 58 : 76);
        int chartWidth = Math.max(1, (width - gap) / 2);
        boolean compactDashboard = dashboardCompact();
        // Same extra-height rule as the renderer: with panelHeight 700, (700 - 650) / 3 gives 16,
        // so each lower card is 180 tall.
        int extraHeight = compactDashboard ? 0 : Math.max(0, Math.min(20, (panelHeight() - 650) / 3));
        int chartHeight = compactDashboard ? 108 : 164 + extraHeight;
        int eventsTop = compactDashboard ? afterStats + chartHeight + 8 : afterStats + chartHeight + 12;
        if (mouseX >= left + chartWidth + gap && mouseX < left + width && mouseY >= afterStats && mouseY < afterStats + chartHeight) {
            selected = Section.MODERATION;
            updateWidgetVisibility();
            requestPage(0);
            return true;
        }
        if (mouseX >= left && mouseX < left + chartWidth && mouseY >= eventsTop
                && mouseY < eventsTop + chartHeight) {
            selected = Section.AUDIT;
            updateWidgetVisibility();
            requestPage(0);
            return true;
        }
        if (mouseX >= left + chartWidth + gap && mouseX < left + width && mouseY >= eventsTop
                && mouseY < eventsTop + chartHeight) {
            selected = Section.MODERATION;
            updateWidgetVisibility();
            requestPage(0);
            return true;
        }
        return false;
    }

    /**
     * Draws in a fixed order: backdrop, panel, header, animated menu, section title, section body,
     * and widgets last so they sit on top of the drawn rows. The pager state is refreshed every
     * frame because page totals can arrive at any time.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        updatePagerButtons();
        // Settings may arrive after the screen opens, so the form is filled on the first frame in
        // which they are present; managementLoaded stops any later reload.
        if (selected == Section.MANAGEMENT && !managementLoaded && ClientAdminSettingsState.general() != null) {
            loadManagementForm();
        }
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int left = panelLeft(), top = panelTop(), panelWidth = panelWidth(), panelHeight = panelHeight();
        UiDrawing.drawPanel(graphics, left, top, left + panelWidth, top + panelHeight);
        UiDrawing.drawDivider(graphics, left, top + 40, left + panelWidth);

        graphics.blit(LOGO, left + 16, top + 11, 25, 15, 38.0F, 156.0F, 563, 327, 640, 640);
        int titleX = left + 48;
        graphics.drawString(font, "SOLROVIA CHAT", titleX, top + 14, SolroviaTheme.PRIMARY_TEXT, true);
        graphics.drawString(font, "АДМИН-ПАНЕЛЬ", titleX + font.width("SOLROVIA CHAT") + 12, top + 14, SolroviaTheme.ACCENT, true);
        int menuLeft = left + 10, menuTop = top + 48;
        int menuWidth = Math.min(190, panelWidth / 3);
        graphics.fill(menuLeft + menuWidth + 7, menuTop, menuLeft + menuWidth + 8, top + panelHeight - 12, SolroviaTheme.ELEMENT_BORDER);
        int selectedIndex = Math.max(0, sections.indexOf(selected));
        float targetTop = menuTop + selectedIndex * 25f;
        // Moves 22% of the remaining distance each frame, an exponential ease. A 25-pixel jump
        // leaves about 19.5 pixels after one frame and keeps shrinking toward the target.
        activeMenuY = Float.isNaN(activeMenuY) ? targetTop : Mth.lerp(0.22f, activeMenuY, targetTop);
        UiDrawing.roundedRect(graphics, menuLeft, Math.round(activeMenuY), menuLeft + menuWidth,
                Math.round(activeMenuY) + 22, 4, SolroviaTheme.SELECTED_SURFACE);
        graphics.fill(menuLeft, Math.round(activeMenuY) + 3, menuLeft + 2, Math.round(activeMenuY) + 19, SolroviaTheme.ACCENT);
        for (int index = 0; index < sections.size(); index++) {
            Section section = sections.get(index);
            int rowTop = menuTop + index * 25;
            boolean active = section == selected;
            drawSectionIcon(graphics, section, menuLeft + 10, rowTop + 6, active ? SolroviaTheme.ACCENT : SolroviaTheme.SECONDARY_TEXT);
            graphics.drawString(font, Component.translatable(section.translationKey), menuLeft + 29, rowTop + 7, active ? SolroviaTheme.PRIMARY_TEXT : SolroviaTheme.SECONDARY_TEXT, false);
        }

        int contentLeft = menuLeft + menuWidth + 22;
        graphics.drawString(font, Component.translatable(selected.translationKey), contentLeft, menuTop + 2, SolroviaTheme.PRIMARY_TEXT, false);
        UiDrawing.drawDivider(graphics, contentLeft, menuTop + 17, left + panelWidth - 16);
        if (selected != Section.MANAGEMENT) {
            int headerTextRight = left + panelWidth - 16;
            // The description line is clipped to the header strip so that a long filter summary
            // cannot spill into the widgets.
            graphics.enableScissor(contentLeft, menuTop + 21, Math.max(contentLeft + 1, headerTextRight), menuTop + 40);
            // Player-history text wins over a plain filter summary, and either one replaces the
            // section's default description only in LOGS.
            Component description = selected == Section.LOGS && playerHistoryActive
                    ? Component.literal("История игрока: " + playerHistoryName + " • фильтр активен")
                    : selected == Section.LOGS && !logFilterSummary.isBlank()
                    ? Component.literal("Фильтр активен: " + logFilterSummary)
                    : Component.translatable(selected.descriptionKey);
            graphics.drawString(font, description, contentLeft, menuTop + 25, SolroviaTheme.SECONDARY_TEXT, false);
            graphics.disableScissor();
        }
        drawProfileHeader(graphics, left, top, panelWidth);
        // The body is chosen by section. ADMINISTRATION and every data section go through
        // renderLogRows, which dispatches again.
        if (selected == Section.MANAGEMENT && managementDashboard) {
            renderManagementDashboard(graphics, contentLeft, dashboardContentTop());
        } else if (selected == Section.HELP) {
            renderHelp(graphics, contentLeft, menuTop + 82);
        } else if (selected == Section.PRINCIPALS) {
            graphics.drawString(font, "Защищённые учётные записи", contentLeft, menuTop + 78, SolroviaTheme.SECONDARY_TEXT, false);
            graphics.drawString(font, "Owner_Sample — Владелец", contentLeft, menuTop + 94, SolroviaTheme.PRIMARY_TEXT, false);
            graphics.drawString(font, "Chief_Sample — Главный администратор", contentLeft, menuTop + 108, SolroviaTheme.PRIMARY_TEXT, false);
        } else if (selected == Section.ADMINISTRATION || isDataSection()) {
            renderLogRows(graphics, contentLeft, dataRowsTop(menuTop));
        }
        // Widgets are drawn here directly instead of through super.render, after the custom
        // content so that they overlay it.
        for (Renderable renderable : renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawDashboardFooter(GuiGraphics graphics, int left, int top, int panelWidth, int panelHeight) {
        int footerTop = top + panelHeight - 33;
        UiDrawing.drawDivider(graphics, left + 1, footerTop, left + panelWidth - 1);
        graphics.drawString(font, "SOLROVIA CHAT 1.0.0", left + 16, footerTop + 12, SolroviaTheme.SECONDARY_TEXT, false);
        graphics.drawString(font, "●  Сервер подключен", left + 180, footerTop + 12, -9054645, false);
        String clock = DateTimeFormatter.ofPattern("HH:mm").format(LocalTime.now());
        String indicators = clock + "   |   RU   |   CAPS ●";
        graphics.drawString(font, indicators, left + panelWidth - 16 - font.width(indicators), footerTop + 12, SolroviaTheme.SECONDARY_TEXT, false);
    }

    private void renderAdministrationExtras(GuiGraphics graphics, int contentLeft) {}

    /**
     * Right-aligns the user's name and a fixed role label beside a 20-pixel face. If building the
     * profile or drawing the face throws IllegalArgumentException, only the face is left out.
     */
    private void drawProfileHeader(GuiGraphics graphics, int left, int top, int panelWidth) {
        String name = minecraft.getUser() == null ? "Player" : minecraft.getUser().getName();
        int right = left + panelWidth - 16;
        int avatarX = right - 20;
        int textRight = avatarX - 10;
        graphics.drawString(font, name, textRight - font.width(name), top + 10, SolroviaTheme.PRIMARY_TEXT, false);
        graphics.drawString(font, "Администратор", textRight - font.width("Администратор"), top + 25, SolroviaTheme.SECONDARY_TEXT, false);
        if (minecraft.getUser() != null) {
            try {
                com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(minecraft.getUser().getProfileId(), name);
                PlayerFaceRenderer.draw(graphics, minecraft.getSkinManager().getInsecureSkin(profile), avatarX, top + 9, 20);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Draws the dashboard in unscrolled coordinates: the pose is shifted up by dashboardScroll and
     * a scissor clips it to the content area, which is why handleDashboardClick adds the scroll
     * back. Layout runs from a heading to five stat cards, two rows of two cards, then the
     * quick-action card.
     */
    private void renderManagementDashboard(GuiGraphics graphics, int left, int top) {
        graphics.enableScissor(left, top, panelLeft() + panelWidth() - 12, panelTop() + panelHeight() - 12);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, -dashboardScroll, 0.0F);
        int contentWidth = panelLeft() + panelWidth() - left - 16;
        int gap = 8;
        int sideWidth = Math.max(1, (contentWidth - gap) / 2);
        boolean compact = dashboardCompact();
        // Non-compact cards grow by a third of the height above 650, capped at 20. panelHeight 700
        // gives 16, so each lower card is 180 tall.
        int sectionExpansion = compact ? 0 : Math.max(0, Math.min(20, (panelHeight() - 650) / 3));
        int sectionHeight = compact ? 108 : 164 + sectionExpansion;
        int verticalGap = compact ? 8 : 12;
        graphics.drawString(font, "Общая сводка", left, top + 2, SolroviaTheme.PRIMARY_TEXT, false);
        int statsTop = top + 20;
        int statWidth = Math.max(1, (contentWidth - gap * 4) / 5);
        String[] titles = {"Сообщений всего", "Глобальный", "Локальный", "Клановый", "Активных мутов"};
        // The first four values come from the CHAT_STATS_TOTAL rows, and the last counts MUTE rows
        // in MODERATION that are not flagged deleted.
        String[] values = {Integer.toString(dashboardMessageTotal()), Integer.toString(dashboardChannelCount("GLOBAL")), Integer.toString(dashboardChannelCount("LOCAL")), Integer.toString(dashboardChannelCount("CLAN")), Integer.toString(activeModerationCount("MUTE"))};
        int[] colors = {SolroviaTheme.ACCENT, -9054645, -9054645, -9054645, -46261};
        for (int index = 0; index < titles.length; index++) {
            int x = left + index * (statWidth + gap);
            UiDrawing.drawCard(graphics, x, statsTop, x + statWidth, statsTop + (compact ? 48 : 62));
            graphics.fill(x + 12, statsTop + 14, x + 16, statsTop + 34, colors[index]);
            graphics.drawString(font, titles[index], x + 25, statsTop + 11, SolroviaTheme.SECONDARY_TEXT, false);
            graphics.drawString(font, values[index], x + 25, statsTop + 28, SolroviaTheme.PRIMARY_TEXT, false);
        }
        int rowTop = statsTop + (compact ? 58 : 76);
        UiDrawing.drawCard(graphics, left, rowTop, left + sideWidth, rowTop + sectionHeight);
        graphics.drawString(font, "Сообщения по каналам", left + 14, rowTop + 13, SolroviaTheme.PRIMARY_TEXT, false);
        drawDashboardChannelStats(graphics, left + 14, rowTop + 37, sideWidth - 28, sectionHeight);
        UiDrawing.drawCard(graphics, left + sideWidth + gap, rowTop, left + contentWidth, rowTop + sectionHeight);
        graphics.drawString(font, "Последние сообщения", left + sideWidth + gap + 14, rowTop + 13, SolroviaTheme.PRIMARY_TEXT, false);
        drawRecentChat(graphics, left + sideWidth + gap + 14, rowTop + 37, sideWidth - 28, sectionHeight);
        int eventsTop = rowTop + sectionHeight + verticalGap;
        UiDrawing.drawCard(graphics, left, eventsTop, left + sideWidth, eventsTop + sectionHeight);
        graphics.drawString(font, "Последние действия администрации", left + 14, eventsTop + 13, SolroviaTheme.PRIMARY_TEXT, false);
        drawRecentAuditRussian(graphics, left + 14, eventsTop + 37, sideWidth - 28, sectionHeight);
        UiDrawing.drawCard(graphics, left + sideWidth + gap, eventsTop, left + contentWidth, eventsTop + sectionHeight);
        graphics.drawString(font, "Активные муты", left + sideWidth + gap + 14, eventsTop + 13, SolroviaTheme.PRIMARY_TEXT, false);
        drawActiveModeration(graphics, left + sideWidth + gap + 14, eventsTop + 37, sideWidth - 28, sectionHeight);
        // The action card reaches 24 pixels above actionTop (18 in compact mode) to leave room for
        // its heading, while the tiles start 8 below it.
        int actionTop = dashboardActionTop();
        UiDrawing.drawCard(graphics, left, actionTop - (compact ? 18 : 24), left + contentWidth, actionTop + (compact ? 44 : 45));
        graphics.drawString(font, "Быстрые действия", left + 14, actionTop - (compact ? 8 : 12), SolroviaTheme.PRIMARY_TEXT, false);
        // Pops the pose before disabling the scissor, the reverse order of setup, so later drawing
        // is neither shifted nor clipped.
        graphics.pose().popPose();
        graphics.disableScissor();
    }

    /**
     * Sums the stacked card heights below the dashboard top, repeating the formulas of
     * renderManagementDashboard, so the two must change together. Non-compact at panelHeight 700
     * gives panelTop + 580. Compact at panelHeight 430 gives panelTop + 404, which is clamped to
     * panelTop + 382 so the action card stays on screen.
     */
    private int dashboardActionTop() {
        int top = dashboardContentTop();
        boolean compact = dashboardCompact();
        int sectionExpansion = compact ? 0 : Math.max(0, Math.min(20, (panelHeight() - 650) / 3));
        int sectionHeight = compact ? 108 : 164 + sectionExpansion;
        int verticalGap = compact ? 8 : 12;
        int statsTop = top + 20;
        int rowTop = statsTop + (compact ? 58 : 76);
        int eventsTop = rowTop + sectionHeight + verticalGap;
        int sequentialTop = eventsTop + sectionHeight + verticalGap + (compact ? 18 : 24);
        return compact ? Math.min(sequentialTop, panelTop() + panelHeight() - 48) : sequentialTop;
    }

    /**
     * Below 650 pixels of panel height the dashboard uses shorter cards and tighter gaps and does
     * not scroll.
     */
    private boolean dashboardCompact() {
        return panelHeight() < 650;
    }

    private int dashboardContentTop() {
        return panelTop() + 76;
    }

    // Falls back to the currently loaded rows when nothing is cached for the requested view.
    private List<AdminLogRow> dashboardPage(String view) {
        // The fallback applies only when the live view has the same name, so rows belonging to
        // another view are not shown under this card.
        List<AdminLogRow> cached = ClientAdminDataState.rows(view);
        return cached.isEmpty() && view.equals(ClientAdminDataState.view()) ? ClientAdminDataState.rows() : cached;
    }

    /**
     * Lowercasing with Locale.ROOT lets the capitalised online status used in the staff directory
     * match this lowercase test.
     */
    private List<AdminLogRow> dashboardOnlineAdmins() {
        return dashboardPage("ADMINISTRATION").stream()
                .filter(row -> row.text().toLowerCase(Locale.ROOT).contains("онлайн"))
                .toList();
    }

    /**
     * True if any of five permission bits is set. << binds tighter than |, so each term is a
     * single bit before they are combined.
     */
    private boolean currentUserIsAdmin() {
        long adminBits = 1L << Permission.MANAGE_STAFF.ordinal()
                | 1L << Permission.MANAGE_CHANNELS.ordinal()
                | 1L << Permission.WARNINGS.ordinal()
                | 1L << Permission.MUTES.ordinal()
                | 1L << Permission.AUDIT_LOG.ordinal();
        return (permissionMask & adminBits) != 0L;
    }

    private int dashboardOnlineAdminCount() {
        int count = dashboardOnlineAdmins().size();
        if (currentUserIsAdmin() && minecraft.getUser() != null
                && dashboardOnlineAdmins().stream().noneMatch(row -> minecraft.getUser().getName().equalsIgnoreCase(row.playerName()))) {
            count++;
        }
        return count;
    }

    /**
     * Counts rows of the given record type that are not flagged deleted, across whichever
     * MODERATION rows are cached or live.
     */
    private int activeModerationCount(String type) {
        int count = 0;
        for (AdminLogRow row : dashboardPage("MODERATION")) {
            if (type.equals(row.channel()) && !row.deleted()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Adds every numeric row text in CHAT_STATS_TOTAL and skips unparsable ones. For example, rows
     * "120", "45" and "x" give 165.
     */
    private int dashboardMessageTotal() {
        int total = 0;
        for (AdminLogRow row : dashboardPage("CHAT_STATS_TOTAL")) {
            try {
                total += Integer.parseInt(row.text());
            } catch (NumberFormatException ignored) {
            }
        }
        return total;
    }

    /**
     * The first row whose channel matches wins. An unparsable count shows as 0 rather than the
     * search continuing to later rows.
     */
    private int dashboardChannelCount(String channel) {
        for (AdminLogRow row : dashboardPage("CHAT_STATS_TOTAL")) {
            if (channel.equals(row.channel())) {
                try {
                    return Integer.parseInt(row.text());
                } catch (NumberFormatException ignored) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Three fixed channel lines at a 25-pixel pitch, each with its count right-aligned and a
     * divider below, clipped to the card.
     */
    private void drawDashboardChannelStats(GuiGraphics graphics, int left, int top, int width, int height) {
        String[] channels = {"GLOBAL", "LOCAL", "CLAN"};
        String[] labels = {"Глобальный", "Локальный", "Клановый"};
        graphics.enableScissor(left, top - 3, left + width, top + height - 6);
        for (int index = 0; index < channels.length; index++) {
            int y = top + index * 25;
            graphics.drawString(font, labels[index], left, y, SolroviaTheme.SECONDARY_TEXT, false);
            String value = Integer.toString(dashboardChannelCount(channels[index]));
            graphics.drawString(font, value, left + width - font.width(value), y, SolroviaTheme.PRIMARY_TEXT, false);
            UiDrawing.drawDivider(graphics, left, y + 18, left + width);
        }
        graphics.disableScissor();
    }

    /**
     * Shows the first four LOGS rows. The player name is cut to a third of the width (at least 20
     * pixels), the message gets the rest, and the channel goes on a second line.
     */
    private void drawRecentChat(GuiGraphics graphics, int left, int top, int width, int height) {
        List<AdminLogRow> rows = dashboardPage("LOGS").stream().limit(4).toList();
        graphics.enableScissor(left, top - 3, left + width, top + height - 6);
        for (int index = 0; index < rows.size(); index++) {
            AdminLogRow row = rows.get(index);
            int y = top + index * 25;
            String player = font.plainSubstrByWidth(row.playerName(), Math.max(20, width / 3));
            String message = font.plainSubstrByWidth(row.text(), Math.max(20, width - font.width(player) - 12));
            graphics.drawString(font, player, left, y, SolroviaTheme.ACCENT, false);
            graphics.drawString(font, message, left + font.width(player) + 8, y, SolroviaTheme.PRIMARY_TEXT, false);
            graphics.drawString(font, font.plainSubstrByWidth(row.channel(), width), left, y + 11, SolroviaTheme.SECONDARY_TEXT, false);
        }
        if (rows.isEmpty()) {
            graphics.drawString(font, "Нет сообщений", left, top + 8, SolroviaTheme.SECONDARY_TEXT, false);
        }
        graphics.disableScissor();
    }

    private void drawDashboardAdmins(GuiGraphics graphics, int left, int top, int width, int height) {
        List<AdminLogRow> admins = dashboardOnlineAdmins();
        int rowGap = height < 100 ? 22 : 26;
        int maxRows = Math.min(4, Math.max(1, (height - 24) / rowGap));
        int count = Math.min(maxRows, admins.size());
        graphics.enableScissor(left, top - 3, left + width, top + height - 6);
        boolean localAdminRendered = false;
        if (count == 0 && currentUserIsAdmin() && minecraft.getUser() != null) {
            String name = minecraft.getUser().getName();
            try {
                com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(minecraft.getUser().getProfileId(), name);
                PlayerFaceRenderer.draw(graphics, minecraft.getSkinManager().getInsecureSkin(profile), left, top - 2, 16);
            } catch (IllegalArgumentException ignored) {
            }
            graphics.drawString(font, name, left + 23, top + 2, SolroviaTheme.PRIMARY_TEXT, false);
            graphics.drawString(font, "Администратор", left + 23, top + 14, SolroviaTheme.SECONDARY_TEXT, false);
            String online = "Онлайн";
            graphics.drawString(font, online, left + width - font.width(online), top + 7, -9054645, false);
            localAdminRendered = true;
        }
        for (int index = 0; index < count; index++) {
            AdminLogRow row = admins.get(index);
            int y = top + index * 26;
            try {
                com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(UUID.fromString(row.playerId()), row.playerName());
                PlayerFaceRenderer.draw(
                        graphics,
                        minecraft.getSkinManager().getInsecureSkin(profile),
                        left,
                        y - 2,
                        16
                );
            } catch (IllegalArgumentException ignored) {
            }
            graphics.drawString(font, font.plainSubstrByWidth(row.playerName(), width - 80), left + 23, y + 2, SolroviaTheme.PRIMARY_TEXT, false);
            graphics.drawString(font, font.plainSubstrByWidth(row.role(), width - 80), left + 23, y + 14, SolroviaTheme.SECONDARY_TEXT, false);
            String status = "Онлайн";
            graphics.drawString(font, status, left + width - font.width(status), y + 7, -9054645, false);
        }
        if (count == 0 && !localAdminRendered) {
            graphics.drawString(font, "Нет администраторов онлайн", left, top + 8, SolroviaTheme.SECONDARY_TEXT, false);
        }
        graphics.disableScissor();
    }

    /**
     * Shows at most two MODERATION rows that are not flagged deleted, in cached order, each with
     * its details on a second line.
     */
    private void drawActiveModeration(GuiGraphics graphics, int left, int top, int width, int height) {
        graphics.enableScissor(left, top - 3, left + width, top + height - 6);
        List<AdminLogRow> rows = dashboardPage("MODERATION").stream()
                .filter(row -> !row.deleted())
                .limit(2)
                .toList();
        for (int index = 0; index < rows.size(); index++) {
            AdminLogRow row = rows.get(index);
            int y = top + index * 25;
            String label = row.playerName() + "  " + row.channel();
            graphics.drawString(font, font.plainSubstrByWidth(label, width), left, y, SolroviaTheme.PRIMARY_TEXT, false);
            graphics.drawString(font, font.plainSubstrByWidth(row.details(), width), left, y + 11, SolroviaTheme.SECONDARY_TEXT, false);
        }
        if (rows.isEmpty()) {
            graphics.drawString(font, "Нет активных наказаний", left, top + 8, SolroviaTheme.SECONDARY_TEXT, false);
        }
        graphics.disableScissor();
    }

    private void drawRecentAudit(GuiGraphics graphics, int left, int top, int width) {
        List<AdminLogRow> rows = dashboardPage("AUDIT").stream().limit(4).toList();
        for (int index = 0; index < rows.size(); index++) {
            AdminLogRow row = rows.get(index);
            int y = top + index * 22;
            graphics.drawString(font, font.plainSubstrByWidth(row.playerName() + " → " + row.text(), width - 44), left, y, SolroviaTheme.PRIMARY_TEXT, false);
            graphics.drawString(font, relativeTime(row.sentAt()), left + width - 42, y, SolroviaTheme.SECONDARY_TEXT, false);
        }
    }

    /**
     * Leaves out panel-open entries so that routine visits do not crowd out real actions. Shows up
     * to three entries, each with a relative time right-aligned in the last 42 pixels.
     */
    private void drawRecentAuditRussian(GuiGraphics graphics, int left, int top, int width, int height) {
        graphics.enableScissor(left, top - 3, left + width, top + height - 6);
        List<AdminLogRow> rows = dashboardPage("AUDIT").stream()
                .filter(row -> !row.text().toUpperCase(Locale.ROOT).contains("OPEN_ADMIN_PANEL"))
                .limit(3)
                .toList();
        for (int index = 0; index < rows.size(); index++) {
            AdminLogRow row = rows.get(index);
            int y = top + index * 22;
            String text = row.playerName() + " — " + auditDisplayText(row.text());
            graphics.drawString(font, font.plainSubstrByWidth(text, Math.max(20, width - 44)), left, y, SolroviaTheme.PRIMARY_TEXT, false);
            graphics.drawString(font, relativeTime(row.sentAt()), left + width - 42, y, SolroviaTheme.SECONDARY_TEXT, false);
        }
        if (rows.isEmpty()) {
            graphics.drawString(font, "Нет новых административных действий", left, top + 8, SolroviaTheme.SECONDARY_TEXT, false);
        }
        graphics.disableScissor();
    }

    private String auditDisplayText(String raw) {
        if (raw == null || raw.isBlank()) {
            return "Административное действие";
        }
        // Checks run top to bottom on the upper-cased text and the first substring hit wins.
        // Unknown text is returned as originally given, not upper-cased.
        String value = raw.toUpperCase(Locale.ROOT);
        if (value.contains("OPEN_ADMIN_PANEL")) return "Открыл админ-панель";
        // UNMUTE_PLAYER contains MUTE_PLAYER, so it is checked first.
        if (value.contains("UNMUTE_PLAYER")) return "Снял мут";
        if (value.contains("MUTE_PLAYER")) return "Выдал мут";
        if (value.contains("WARN_PLAYER")) return "Выдал предупреждение";
        if (value.contains("REMOVE_WARNING")) return "Снял предупреждение";
        if (value.contains("STAFF_PERMISSIONS")) return "Изменил права";
        if (value.contains("STAFF_ROLE")) return "Изменил роль";
        if (value.contains("DELETE_MESSAGE")) return "Удалил сообщение";
        if (value.contains("CHANNEL_POLICY") || value.contains("GENERAL_SETTINGS")) return "Изменил настройки чата";
        return raw;
    }

    private void drawRecentPunishments(final GuiGraphics graphics, final int left, final int top, final int width, final int height) {
        graphics.enableScissor(left, top - 3, left + width, top + height - 19);
        final List<AdminLogRow> rows = dashboardPage("MODERATION").stream().sorted((first, second) -> Long.compare(second.sentAt(), first.sentAt())).limit(4).toList();

        final int rowHeight = dashboardCompact() ? 28 : 32;
        if (rows.isEmpty()) {
            graphics.drawString(this.font, "Нет недавних наказаний", left, top + 8, SolroviaTheme.SECONDARY_TEXT, false);
        } else {
            for (int index = 0; index < rows.size(); index++) {
                final AdminLogRow row = rows.get(index);
                final int y = top + index * rowHeight;
                final String time = shortTime(row.sentAt());
                final int timeWidth = this.font.width(time);
                final int primaryWidth = Math.max(20, width - timeWidth - 10);
                final String primary = this.font.plainSubstrByWidth(row.playerName() + " — " + moderationAction(row), primaryWidth);
                graphics.drawString(this.font, primary, left, y, SolroviaTheme.PRIMARY_TEXT, false);
                graphics.drawString(this.font, time, left + width - timeWidth, y, SolroviaTheme.SECONDARY_TEXT, false);
                graphics.drawString(this.font, this.font.plainSubstrByWidth(row.details(), width), left, y + 13, SolroviaTheme.SECONDARY_TEXT, false);
                if (index + 1 < rows.size()) {
                    UiDrawing.drawDivider(graphics, left, y + rowHeight - 4, left + width);
                }
            }
        }

        graphics.disableScissor();
        final String moderationLink = "Модерация →";
        graphics.drawString(this.font, moderationLink, left + width - this.font.width(moderationLink), top + height - 13, SolroviaTheme.ACCENT, false);
    }

    private String moderationAction(final AdminLogRow row) {
        return switch (row.channel()) {
            case "MUTE" -> row.deleted() ? "Мут снят" : "Мут";
            case "WARNING" -> row.deleted() ? "Предупреждение снято" : "Предупреждение";
            default -> "Ограничение";
        };
    }

    private String shortTime(final long timestamp) {
        return DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()));
    }

    /**
     * Whole minutes since the timestamp, rounded down. A future timestamp clamps to 0 and shows
     * the zero-minute label; 150000 ms ago shows 2.
     */
    private String relativeTime(final long timestamp) {
        final long minutes = Math.max(0L, (System.currentTimeMillis() - timestamp) / 60000L);
        return minutes == 0L ? "сейчас" : minutes + " мин.";
    }

    private int dashboardOnlineCount() {
        return this.minecraft.getConnection() == null ? 0 : this.minecraft.getConnection().getOnlinePlayers().size();
    }

    /**
     * Reached only when HELP is the first section and so the initial selection, because clicking
     * HELP in the menu opens HelpDocumentationScreen instead. Lines are drawn 14 pixels apart.
     */
    private void renderHelp(final GuiGraphics graphics, final int left, final int top) {
        final String[] lines = {
                "/adminchat — открыть административную панель",
                "/ac [сообщение] — административный чат",
                "/warn <игрок> <причина> — выдать предупреждение",
                "/pred [игрок] — посмотреть предупреждения",
                "/pred remove <игрок> <ID> — снять предупреждение",
                "/mute <игрок> <время> <причина> — выдать мут",
                "/unmute <игрок> — снять мут"
        };
        int y = top;
        for (final String line : lines) {
            graphics.drawString(this.font, line, left, y, SolroviaTheme.PRIMARY_TEXT, false);
            y += 14;
        }
    }

    /**
     * Builds the two-column settings form, channel policy on the left and general settings on the
     * right, each column at least 220 wide. For contentWidth 642 the columns are 315 wide and the
     * right one starts 327 in. All these widgets are registered in managementWidgets and start
     * hidden.
     */
    private void initManagementWidgets(final int left, final int top, final int contentWidth) {
        final int gap = 12;
        final int columnWidth = Math.max(220, (contentWidth - gap) / 2);
        final int right = left + columnWidth + gap;
        // Wraps through ChatChannel.values() and reloads the form. If no policy is cached for the
        // new channel, loadChannelForm returns early and the toggles keep their previous values.
        this.managementChannelButton = managementButton(left, top, columnWidth, 20, managementChannelLabel(), ignored -> {
            final ChatChannel[] values = ChatChannel.values();
            this.managementChannel = values[(this.managementChannel.ordinal() + 1) % values.length];
            loadChannelForm();
        });
        // The toggles change only local state and labels; nothing is sent until "save" is pressed.
        this.channelEnabledButton = managementButton(left, top + 27, (columnWidth - 6) / 2, 20, toggleLabel("Канал включён", this.formChannelEnabled), ignored -> {
            this.formChannelEnabled = !this.formChannelEnabled;
            updateManagementLabels();
        });
        this.channelReadOnlyButton = managementButton(left + (columnWidth + 6) / 2, top + 27, (columnWidth - 6) / 2, 20, toggleLabel("Только чтение", this.formChannelReadOnly), ignored -> {
            this.formChannelReadOnly = !this.formChannelReadOnly;
            updateManagementLabels();
        });
        // Three buttons split the column with 6-pixel gaps: a 315-pixel column gives (315 - 12) /
        // 3 = 101 each.
        this.channelLinksButton = managementButton(left, top + 54, (columnWidth - 12) / 3, 20, toggleLabel("Ссылки", this.formChannelLinks), ignored -> {
            this.formChannelLinks = !this.formChannelLinks;
            updateManagementLabels();
        });
        this.channelDuplicatesButton = managementButton(left + (columnWidth - 12) / 3 + 6, top + 54, (columnWidth - 12) / 3, 20, toggleLabel("Повторы", this.formChannelDuplicates), ignored -> {
            this.formChannelDuplicates = !this.formChannelDuplicates;
            updateManagementLabels();
        });
        this.channelAntiSpamButton = managementButton(left + 2 * ((columnWidth - 12) / 3 + 6), top + 54, (columnWidth - 12) / 3, 20, toggleLabel("Антиспам", this.formChannelAntiSpam), ignored -> {
            this.formChannelAntiSpam = !this.formChannelAntiSpam;
            updateManagementLabels();
        });
        // Length caps limit what can be typed, but the numeric boxes still accept any characters.
        this.channelReasonBox = managementField(left, top + 81, columnWidth, "Причина отключения", 256);
        this.channelCooldownBox = managementField(left, top + 108, (columnWidth - 6) / 2, "Задержка, мс", 12);
        this.channelLengthBox = managementField(left + (columnWidth + 6) / 2, top + 108, (columnWidth - 6) / 2, "Макс. длина", 4);
        this.channelBypassBox = managementField(left, top + 135, columnWidth, "Обход: OWNER,HEAD_ADMIN", 256);
        this.channelSaveButton = managementPrimaryButton(left, top + 162, columnWidth, 20, Component.literal("Сохранить канал"), ignored -> saveChannelForm());

        this.generalChatEnabledButton = managementButton(right, top, (columnWidth - 6) / 2, 20, toggleLabel("Весь чат", this.formChatEnabled), ignored -> {
            this.formChatEnabled = !this.formChatEnabled;
            updateManagementLabels();
        });
        this.generalStaffOnlyButton = managementButton(right + (columnWidth + 6) / 2, top, (columnWidth - 6) / 2, 20, toggleLabel("Только персонал", this.formStaffOnly), ignored -> {
            this.formStaffOnly = !this.formStaffOnly;
            updateManagementLabels();
        });
        this.generalSoundsButton = managementButton(right, top + 27, (columnWidth - 6) / 2, 20, toggleLabel("Звуки", this.formSounds), ignored -> {
            this.formSounds = !this.formSounds;
            updateManagementLabels();
        });
        this.generalDefaultChannelButton = managementButton(right + (columnWidth + 6) / 2, top + 27, (columnWidth - 6) / 2, 20, Component.literal("По умолчанию: " + this.formDefaultChannel.name()), ignored -> {
            final ChatChannel[] values = ChatChannel.values();
            this.formDefaultChannel = values[(this.formDefaultChannel.ordinal() + 1) % values.length];
            updateManagementLabels();
        });
        this.generalSlowModeBox = managementField(right, top + 54, (columnWidth - 6) / 2, "Задержка, мс", 12);
        this.generalRadiusBox = managementField(right + (columnWidth + 6) / 2, top + 54, (columnWidth - 6) / 2, "Локальный радиус", 10);
        this.generalMaintenanceBox = managementField(right, top + 81, columnWidth, "Техническое сообщение над вводом", 512);
        this.generalRetentionBox = managementField(right, top + 108, (columnWidth - 6) / 2, "Хранение логов, дней", 5);
        this.generalMemoryBox = managementField(right + (columnWidth + 6) / 2, top + 108, (columnWidth - 6) / 2, "Сообщений в памяти", 6);
        this.generalSaveButton = managementPrimaryButton(right, top + 135, columnWidth, 20, Component.literal("Сохранить общие настройки"), ignored -> saveGeneralForm());
        this.generalAiModelButton = managementButton(right, top + 162, columnWidth, 20, aiModelLabel(), ignored -> cycleAiModel());
        this.clearVisibleButton = managementButton(right, top + 162, columnWidth, 20, Component.literal("Очистить только видимую историю"), ignored -> send(AdminAction.CLEAR_VISIBLE_HISTORY, "", "", 0));
        layoutManagementWidgets(left, top, contentWidth);
        setManagementVisible(false);
    }

    /**
     * Wide panels, 520 or more, keep the positions set in initManagementWidgets. Narrow ones
     * restack every field in one column with a 23-pixel row pitch, with the general block starting
     * 169 below top.
     */
    private void layoutManagementWidgets(final int left, final int top, final int contentWidth) {
        // На узкой панели оба блока идут одним столбцом: сначала канал, затем общие настройки.
        if (contentWidth >= 520) {
            return;
        }
        final int gap = 6;
        // For contentWidth 400, half is 197 and third is 129, and the last cell in each row takes
        // the remainder so rows end flush.
        final int half = Math.max(1, (contentWidth - gap) / 2);
        final int third = Math.max(1, (contentWidth - gap * 2) / 3);

        place(this.managementChannelButton, left, top, contentWidth);

        // Канал: [Включён | Только чтение] / [Ссылки | Повторы | Антиспам] / [Причина] /
        // [Задержка | Макс. длина] / [Обход] / [Сохранить].
        place(this.channelEnabledButton, left, top + 23, half);
        place(this.channelReadOnlyButton, left + half + gap, top + 23, contentWidth - half - gap);
        place(this.channelLinksButton, left, top + 46, third);
        place(this.channelDuplicatesButton, left + third + gap, top + 46, third);
        place(this.channelAntiSpamButton, left + 2 * (third + gap), top + 46, contentWidth - 2 * (third + gap));
        place(this.channelReasonBox, left, top + 69, contentWidth);
        place(this.channelCooldownBox, left, top + 92, half);
        place(this.channelLengthBox, left + half + gap, top + 92, contentWidth - half - gap);
        place(this.channelBypassBox, left, top + 115, contentWidth);
        place(this.channelSaveButton, left, top + 138, contentWidth);

        // Общие: [Весь чат | Только персонал] / [Звуки | По умолчанию] / [Задержка, мс |
        // Локальный радиус] / [Техническое сообщение] / [Хранение логов | Сообщений в памяти] /
        // [Сохранить | Очистить историю] / [Модель ИИ].
        final int generalTop = top + 169;
        place(this.generalChatEnabledButton, left, generalTop, half);
        place(this.generalStaffOnlyButton, left + half + gap, generalTop, contentWidth - half - gap);
        place(this.generalSoundsButton, left, generalTop + 23, half);
        place(this.generalDefaultChannelButton, left + half + gap, generalTop + 23, contentWidth - half - gap);
        place(this.generalSlowModeBox, left, generalTop + 46, half);
        place(this.generalRadiusBox, left + half + gap, generalTop + 46, contentWidth - half - gap);
        place(this.generalMaintenanceBox, left, generalTop + 69, contentWidth);
        place(this.generalRetentionBox, left, generalTop + 92, half);
        place(this.generalMemoryBox, left + half + gap, generalTop + 92, contentWidth - half - gap);
        place(this.generalSaveButton, left, generalTop + 115, half);
        place(this.clearVisibleButton, left + half + gap, generalTop + 115, contentWidth - half - gap);
        place(this.generalAiModelButton, left, generalTop + 138, contentWidth);
    }

    /**
     * The width is clamped to at least 1 so that narrow panels cannot give a widget zero or
     * negative width.
     */
    private static void place(final AbstractWidget widget, final int x, final int y, final int width) {
        widget.setX(x);
        widget.setY(y);
        widget.setWidth(Math.max(1, width));
    }

    /**
     * Registering in managementWidgets is what lets setManagementVisible reach the button.
     */
    private Button managementButton(final int x, final int y, final int width, final int height, final Component message, final Button.OnPress action) {
        final Button value = button(x, y, width, height, message, action);
        this.managementWidgets.add(value);
        return value;
    }

    private Button managementPrimaryButton(final int x, final int y, final int width, final int height, final Component message, final Button.OnPress action) {
        final Button value = primaryButton(x, y, width, height, message, action);
        this.managementWidgets.add(value);
        return value;
    }

    /**
     * Uses the same hint for the narration message and the placeholder, and registers the field
     * for setManagementVisible.
     */
    private EditBox managementField(final int x, final int y, final int width, final String hint, final int maximumLength) {
        final EditBox value = new SolroviaInput(this.font, x, y, width, 18, Component.literal(hint));
        value.setHint(Component.literal(hint));
        value.setMaxLength(maximumLength);
        addRenderableWidget(value);
        this.managementWidgets.add(value);
        return value;
    }

    /**
     * Returns without setting managementLoaded when settings are missing, so the callers keep
     * retrying. The sounds flag is reset to true rather than read from the settings, and the
     * channel form is filled in the same pass.
     */
    private void loadManagementForm() {
        final GeneralSettings value = ClientAdminSettingsState.general();
        if (value == null) {
            return;
        }
        this.formChatEnabled = value.chatEnabled();
        this.formStaffOnly = value.staffOnly();
        this.formSounds = true;
        this.formDefaultChannel = value.defaultChannel();
        this.generalSlowModeBox.setValue(Long.toString(value.slowModeMillis()));
        this.generalMaintenanceBox.setValue(value.maintenanceMessage());
        this.generalRadiusBox.setValue(Double.toString(value.localRadius()));
        this.generalRetentionBox.setValue(Integer.toString(value.operativeRetentionDays()));
        this.generalMemoryBox.setValue(Integer.toString(value.inMemoryMessageLimit()));
        loadChannelForm();
        this.managementLoaded = true;
    }

    /**
     * Copies the cached policy for managementChannel into the toggles and fields. A missing policy
     * leaves everything unchanged, labels included.
     */
    private void loadChannelForm() {
        final ChannelPolicy value = ClientAdminSettingsState.policy(this.managementChannel);
        if (value == null) {
            return;
        }
        this.formChannelEnabled = value.enabled();
        this.formChannelReadOnly = value.readOnly();
        this.formChannelLinks = value.linksAllowed();
        this.formChannelDuplicates = value.duplicateProtection();
        this.formChannelAntiSpam = value.antiSpam();
        this.channelReasonBox.setValue(value.disabledReason());
        this.channelCooldownBox.setValue(Long.toString(value.cooldownMillis()));
        this.channelLengthBox.setValue(Integer.toString(value.maximumLength()));
        this.channelBypassBox.setValue(value.bypassRoles());
        updateManagementLabels();
    }

    /**
     * Gathers the channel form into an insertion-ordered map and sends it encoded as the first
     * argument of SET_CHANNEL_POLICY. The numeric fields go as typed, with no checks here.
     */
    private void saveChannelForm() {
        final Map<String, Object> values = new LinkedHashMap<>();
        values.put("channel", this.managementChannel.name());
        values.put("enabled", this.formChannelEnabled);
        values.put("readOnly", this.formChannelReadOnly);
        values.put("links", this.formChannelLinks);
        values.put("duplicates", this.formChannelDuplicates);
        values.put("antiSpam", this.formChannelAntiSpam);
        values.put("reason", this.channelReasonBox.getValue());
        values.put("cooldown", this.channelCooldownBox.getValue());
        values.put("maxLength", this.channelLengthBox.getValue());
        values.put("bypassRoles", this.channelBypassBox.getValue());
        send(AdminAction.SET_CHANNEL_POLICY, AdminFormCodec.encode(values), "", 0);
    }

    /**
     * Sends the whole general form even when one flag changed, so the current field contents
     * always go with it; that is why the dashboard toggle loads the form first.
     */
    private void saveGeneralForm() {
        final Map<String, Object> values = new LinkedHashMap<>();
        values.put("chatEnabled", this.formChatEnabled);
        values.put("staffOnly", this.formStaffOnly);
        values.put("sounds", this.formSounds);
        values.put("defaultChannel", this.formDefaultChannel.name());
        values.put("slowMode", this.generalSlowModeBox.getValue());
        values.put("maintenance", this.generalMaintenanceBox.getValue());
        values.put("radius", this.generalRadiusBox.getValue());
        values.put("retention", this.generalRetentionBox.getValue());
        values.put("memory", this.generalMemoryBox.getValue());
        send(AdminAction.SET_GENERAL_SETTINGS, AdminFormCodec.encode(values), "", 0);
    }

    /**
     * Labels are not bound to the flags, so this must run after any flag change. Without it a
     * button would show the old state.
     */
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
        if (generalAiModelButton != null) generalAiModelButton.setMessage(aiModelLabel());
    }

    /**
     * Falls back to a fixed "unknown" label when the cached model name is blank.
     */
    private Component aiModelLabel() {
        var model = ClientAdminSettingsState.aiModel();
        return Component.literal("AI модель: " + (model.isBlank() ? "неизвестна" : model));
    }

    /**
     * Sends the model that follows the current one in a fixed list of three, matched
     * case-insensitively; an unknown or blank current model sends the first. The label changes
     * only when updateManagementLabels next runs.
     */
    private void cycleAiModel() {
        var current = ClientAdminSettingsState.aiModel();
        String[] models = {"deepseek-v4-flash", "deepseek-chat", "deepseek-reasoner"};
        int next = 0;
        for (int index = 0; index < models.length; index++) if (models[index].equalsIgnoreCase(current)) {
            next = (index + 1) % models.length;
            break;
        }
        send(AdminAction.SET_AI_MODEL, models[next], "", 0);
    }

    private Component managementChannelLabel() {
        return Component.literal("Настройки канала: " + managementChannel.name());
    }

    /**
     * Appends ВКЛ or ВЫКЛ after the label, e.g. "Звуки: ВКЛ".
     */
    private static Component toggleLabel(String label, boolean enabled) {
        return Component.literal(label + ": " + (enabled ? "ВКЛ" : "ВЫКЛ"));
    }

    private void setManagementVisible(boolean visible) {
        for (var widget : managementWidgets) widget.visible = visible;
    }

    /**
     * In the detail view, back, role and appoint share one row and remove, permissions and disable
     * the next, each in thirds: width 642 gives 210 per cell. The list view only places the add
     * button. The settings form goes 72 pixels lower.
     */
    private void layoutAdministrationWidgets() {
        int left = contentLeft();
        int width = panelLeft() + panelWidth() - left - 16;
        int y = panelTop() + 91;
        if (playerDetailsView) {
            int gap = 6;
            int w = Math.max(1, (width - gap * 2) / 3);
            place(playerBackButton, left, y, w);
            place(staffRoleButton, left + w + gap, y, w);
            place(appointStaffButton, left + (w + gap) * 2, y, width - (w + gap) * 2);
            place(removeStaffButton, left, y + 27, w);
            place(staffPermissionsButton, left + w + gap, y + 27, w);
            place(staffDisableButton, left + (w + gap) * 2, y + 27, width - (w + gap) * 2);
        } else {
            staffNameBox.setY(y);
            place(addStaffButton, left, y + 20, Math.min(190, width));
        }
        layoutManagementWidgets(left, y + 72, width);
    }

    // Returns the part of the details text before the record separator character.
    private static String visibleDetails(String details) {
        // A null input gives an empty string, and text with no separator comes back whole.
        int marker = details == null ? -1 : details.indexOf((char) 30);
        return details == null ? "" : marker < 0 ? details : details.substring(0, marker);
    }

    /**
     * Steps ADMIN, MODERATOR, HELPER, CUSTOM and back to ADMIN. Any other role also restarts at
     * ADMIN.
     */
    private void cycleStaffRole() {
        staffRole = switch (staffRole) {
            case ADMIN -> StaffRole.MODERATOR;
            case MODERATOR -> StaffRole.HELPER;
            case HELPER -> StaffRole.CUSTOM;
            default -> StaffRole.ADMIN;
        };
        staffRoleButton.setMessage(Component.literal(staffRole.displayName()));
    }

    private void cycleModerationScope() {
        MuteScopeForm[] values = MuteScopeForm.values();
        moderationScope = values[(moderationScope.ordinal() + 1) % values.length];
        moderationScopeButton.setMessage(moderationScopeLabel());
    }

    private Component moderationScopeLabel() {
        return Component.literal("Область: " + moderationScope.title);
    }

    /**
     * Sends the typed player as the first argument and the encoded duration, reason, scope,
     * comment and message id as the second. Nothing is reloaded afterwards.
     */
    private void muteFromPanel() {
        var values = new LinkedHashMap<String, Object>();
        values.put("duration", moderationDurationBox.getValue());
        values.put("reason", moderationReasonBox.getValue());
        values.put("scope", moderationScope.name());
        values.put("comment", moderationCommentBox.getValue());
        values.put("messageId", moderationRelatedMessage == null ? "" : moderationRelatedMessage.toString());
        send(AdminAction.MUTE_PLAYER, moderationPlayerBox.getValue(),
                AdminFormCodec.encode(values), 0);
    }

    /**
     * Same as muteFromPanel without duration and scope.
     */
    private void warnFromPanel() {
        var values = new LinkedHashMap<String, Object>();
        values.put("reason", moderationReasonBox.getValue());
        values.put("comment", moderationCommentBox.getValue());
        values.put("messageId", moderationRelatedMessage == null ? "" : moderationRelatedMessage.toString());
        send(AdminAction.WARN_PLAYER, moderationPlayerBox.getValue(),
                AdminFormCodec.encode(values), 0);
    }

    /**
     * The single exit for panel actions. Each packet carries a new ClientSequence number.
     */
    private void send(AdminAction action, String first, String second, int number) {
        PacketDistributor.sendToServer(new ChatPayloads.AdminActionPayload(
                ClientSequence.next(), action, first, second, number));
    }

    /**
     * A selected row's name wins over the typed name, and only the typed name is trimmed.
     */
    private String selectedStaffName() { return selectedRow == null ? staffNameBox.getValue().trim() : selectedRow.playerName(); }

    /**
     * An unknown or missing channel reads as all channels. Channel LOCAL with player "abc" gives
     * "Локальный • игрок: abc".
     */
    private static String filterSummary(Map<String, String> filters) {
        String channel = switch (filters.getOrDefault("channel", "")) { case "GLOBAL" -> "Глобальный"; case "LOCAL" -> "Локальный"; case "CLAN" -> "Клановый"; default -> "Все каналы"; };
        String player = filters.getOrDefault("player", "").trim();
        return player.isBlank() ? channel : channel + " • игрок: " + player;
    }
    /**
     * Matches the role's display text exactly; anything else maps to CUSTOM.
     */
    private static StaffRole roleFromDisplayName(String value) { for (var item : StaffRole.values()) if (item.displayName().equals(value)) return item; return StaffRole.CUSTOM; }
    /**
     * Loader for the selected section. It resets the log scroll, records the expected view and
     * page with ClientAdminDataState, then sends one page request. LOGS wraps its search and
     * filter into a "form:" string, AUDIT adds category, actor and page size, and the rest ask for
     * 20 rows.
     */
    private void requestPage(int page) {
        if (selected == Section.LOGS) logScroll = 0;
        // A negative page from the previous button is clamped to 0.
        int requestedPage = Math.max(0, page);
        ClientAdminDataState.expectView(currentView(), requestedPage);
        // ADMINISTRATION and MODERATION send empty search text, since their search box is hidden.
        String search = selected == Section.ADMINISTRATION || selected == Section.MODERATION ? "" : searchBox.getValue();
        if (selected == Section.LOGS) {
            var filters = AdminFormCodec.decode(archiveFilterEncoded);
            var values = new LinkedHashMap<String, Object>();
            values.put("channel", filters.getOrDefault("channel", ""));
            values.put("player", filters.getOrDefault("player", ""));
            values.put("text", search);
            // The "form:" prefix marks the search as an encoded channel, player and text filter
            // rather than plain text.
            search = "form:" + AdminFormCodec.encode(values);
        }
        if (selected == Section.AUDIT) {
            auditPeriod();
            // The cycled actor name wins over the typed actor box.
            PacketDistributor.sendToServer(new ChatPayloads.AdminPageRequestPayload(
                    ClientSequence.next(), currentView(), requestedPage,
                    search, 0L, 0L, auditCategory,
                    auditActorFilter.isBlank() ? auditActorBox.getValue() : auditActorFilter, auditPageSize));
        } else PacketDistributor.sendToServer(new ChatPayloads.AdminPageRequestPayload(
                ClientSequence.next(), currentView(), requestedPage,
                search, 0L, 0L, "ALL", "", selected == Section.LOGS ? logPageSize : 20));
    }
    /**
     * Also callable by other classes in this package. Leaves both sub-views, drops the selection
     * and reloads page zero of the current section.
     */
    void refreshAdministration() {
        playerDetailsView = false;
        playerHistoryView = false;
        selectedRow = null;
        updateWidgetVisibility();
        requestPage(0);
    }
    /**
     * Fetches two views for the selected player: MODERATION searched by player id (20 rows) and
     * LOGS filtered by player id with the given size. The detail card asks for 20 and the full
     * history for 1000.
     */
    private void requestPlayerDetails(int historyPageSize) {
        if (selectedRow == null) return;
        ClientAdminDataState.expectViews("MODERATION", "LOGS");
        String playerId = selectedRow.playerId();
        PacketDistributor.sendToServer(new ChatPayloads.AdminPageRequestPayload(
                ClientSequence.next(), "MODERATION", 0, playerId, 0L, 0L, "ALL", "", 20));
        var values = new LinkedHashMap<String, Object>();
        values.put("channel", "");
        values.put("player", playerId);
        values.put("text", "");
        PacketDistributor.sendToServer(new ChatPayloads.AdminPageRequestPayload(
                ClientSequence.next(), "LOGS", 0,
                "form:" + AdminFormCodec.encode(values), 0L, 0L, "ALL", "", historyPageSize));
    }
    /**
     * Acts only when the row's text marks the player online. It sends a fixed reason and then
     * refreshes the detail data.
     */
    private void warnSelectedPlayer() {
        if (selectedRow == null || !selectedRow.text().equals("Онлайн")) return;
        var values = new LinkedHashMap<String, Object>();
        values.put("reason", "Нарушение правил чата");
        send(AdminAction.WARN_PLAYER, selectedRow.playerName(), AdminFormCodec.encode(values), 0);
        requestPlayerDetails(20);
    }
    /**
     * Same guard as a warning. It sends a fixed 12-hour mute over all scopes.
     */
    private void muteSelectedPlayer() {
        if (selectedRow == null || !selectedRow.text().equals("Онлайн")) return;
        var values = new LinkedHashMap<String, Object>();
        values.put("duration", "12h");
        values.put("reason", "Нарушение правил чата");
        values.put("scope", MuteScopeForm.ALL.name());
        send(AdminAction.MUTE_PLAYER, selectedRow.playerName(), AdminFormCodec.encode(values), 0);
        requestPlayerDetails(20);
    }
    /**
     * Switches to the history view first so that rows can render while the 1000-row request is
     * under way.
     */
    private void loadSelectedPlayerHistory() {
        playerHistoryView = true;
        playerHistoryScroll = 0;
        updateWidgetVisibility();
        requestPlayerDetails(1_000);
    }

    /**
     * AUDIT opens a local details screen from the row itself. LOGS and ARCHIVE ask the server by
     * message id. Other sections do nothing.
     */
    private void requestDetails() {
        if (selected == Section.AUDIT && selectedRow != null) { minecraft.setScreen(new AuditDetailsScreen(this, selectedRow)); return; }
        if (selectedRow != null && (selected == Section.LOGS || selected == Section.ARCHIVE)) PacketDistributor.sendToServer(new ChatPayloads.MessageDetailsRequestPayload(ClientSequence.next(), selectedRow.id()));
    }
    private long auditDate(String value, boolean endOfDay, long fallback) {
        if (value == null || value.isBlank()) return fallback;
        try { var date = LocalDate.parse(value.trim(), DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            if (endOfDay) date = date.plusDays(1);
            return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(); }
        catch (DateTimeException ignored) { return fallback; }
    }

    /**
     * Returns start and end instants in epoch millis, end exclusive. "7D" runs from six days
     * before today to the start of tomorrow, seven calendar days. "30D" works the same way over 30
     * days. "ALL" gives {0, 0}, and any other value means today only.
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

    /**
     * Steps ALL, MODERATION, ADMINISTRATION, CHANNELS, CONFIG, SYSTEM and back to ALL. Any unknown
     * value returns to ALL.
     */
    private void cycleAuditCategory() {
        auditCategory = switch (auditCategory) {
            case "ALL" -> "MODERATION";
            case "MODERATION" -> "ADMINISTRATION";
            case "ADMINISTRATION" -> "CHANNELS";
            case "CHANNELS" -> "CONFIG";
            case "CONFIG" -> "SYSTEM";
            default -> "ALL";
        };
        auditCategoryButton.setMessage(Component.literal(auditCategoryLabel()));
        requestPage(0);
    }
    private String auditCategoryLabel() { return switch (auditCategory) { case "MODERATION" -> "Модерация"; case "ADMINISTRATION" -> "Администрация"; case "CHANNELS" -> "Каналы"; case "CONFIG" -> "Настройки"; case "SYSTEM" -> "Система"; default -> "Все действия"; }; }
    /**
     * Choices are the blank "all" entry plus the distinct actor names on the cached AUDIT rows. A
     * filter not in that list has index -1, and (-1 + 1 + size) % size gives 0, back to all.
     */
    private void cycleAuditActor() {
        List<String> actors = new ArrayList<>(); actors.add("");
        for (var row : ClientAdminDataState.rows("AUDIT")) if (!row.playerName().isBlank() && !actors.contains(row.playerName())) actors.add(row.playerName());
        int index = actors.indexOf(auditActorFilter);
        auditActorFilter = actors.get((index + 1 + actors.size()) % actors.size());
        auditActorButton.setMessage(Component.literal(auditActorLabel()));
        requestPage(0);
    }
    private String auditActorLabel() { return auditActorFilter.isBlank() ? "Все администраторы" : auditActorFilter; }
    /**
     * TODAY, 7D, 30D, ALL, then TODAY again.
     */
    private void cycleAuditPeriod() {
        auditPeriod = switch (auditPeriod) { case "TODAY" -> "7D"; case "7D" -> "30D"; case "30D" -> "ALL"; default -> "TODAY"; };
        auditPeriodButton.setMessage(Component.literal(auditPeriodLabel()));
        requestPage(0);
    }
    private static int normalizedLogPageSize(String value) {
        return LOG_PAGE_SIZE;
    }

    private String auditPeriodLabel() { return switch (auditPeriod) { case "TODAY" -> "Сегодня"; case "7D" -> "7 дней"; case "30D" -> "30 дней"; case "ALL" -> "Весь период"; default -> "Сегодня"; }; }
    /**
     * Steps 15, 30, 50; any other value goes to 15.
     */
    private void cycleAuditPageSize() {
        auditPageSize = auditPageSize == 15 ? 30 : auditPageSize == 30 ? 50 : 15;
        auditPageSizeButton.setMessage(Component.literal(auditPageSize + " записей"));
        requestPage(0);
    }

    /**
     * Copies the row's raw text, even for a deleted row, and posts a local confirmation line to
     * chat.
     */
    private void copySelectedRow() {
        if (this.selectedRow != null) {
            this.minecraft.keyboardHandler.setClipboard(this.selectedRow.text());
            this.minecraft.gui.getChat().addMessage(Component.literal("Сообщение скопировано"));
        }
    }

    /**
     * Narrows the LOGS filter to the selected row's player id while keeping its channel and page
     * size, then switches to LOGS page zero. The narrowing lasts until ArchiveFilterScreen hands
     * back a new filter.
     */
    private void openPlayerHistory() {
        if (this.selectedRow == null) {
            return;
        }
        Map<String, String> filters = AdminFormCodec.decode(this.archiveFilterEncoded);
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("channel", filters.getOrDefault("channel", ""));
        values.put("player", this.selectedRow.playerId());
        values.put("pageSize", filters.getOrDefault("pageSize", Integer.toString(this.logPageSize)));
        this.archiveFilterEncoded = AdminFormCodec.encode(values);
        this.playerHistoryActive = true;
        this.playerHistoryName = this.selectedRow.playerName();
        this.selected = Section.LOGS;
        this.selectedRow = null;
        this.selectedMessageIds.clear();
        this.updateWidgetVisibility();
        this.requestPage(0);
    }

    /**
     * Toggles by cached state. If the player has an active mute among the cached MODERATION rows,
     * it unmutes at once with no confirmation; otherwise it opens the moderation screen for the
     * row.
     */
    private void openModerationForRow() {
        if (this.selectedRow == null) {
            return;
        }
        if (this.hasActiveMute(this.selectedRow.playerId())) {
            this.send(AdminAction.UNMUTE_PLAYER, this.selectedRow.playerName(), "", 0);
            this.requestPage(ClientAdminDataState.page());
            return;
        }
        this.minecraft.setScreen(new MessageModerationScreen(this, this.selectedRow));
    }

    /**
     * Looks only at cached MODERATION rows, so a mute outside them is not found.
     */
    private boolean hasActiveMute(String playerId) {
        return ClientAdminDataState.rows("MODERATION").stream()
            .anyMatch(row -> "MUTE".equals(row.channel()) && !row.deleted() && playerId.equals(row.playerId()));
    }

    /**
     * MANAGEMENT, HELP and PRINCIPALS all map to LOGS.
     */
    private String currentView() {
        return switch (this.selected) {
            case ADMINISTRATION -> "ADMINISTRATION";
            case MODERATION -> "MODERATION";
            case ARCHIVE -> "ARCHIVE";
            case AUDIT -> "AUDIT";
            default -> "LOGS";
        };
    }

    private void cycleLogChannel() {
        // Steps to the next viewable channel, stopping if it comes back to the current one
        ChatChannel candidate = this.logChannel;
        // Order is GLOBAL, LOCAL, CLAN and back to GLOBAL; ADMIN also goes to GLOBAL, so it is
        // left only as the starting value.
        do {
            candidate = switch (candidate) {
                case GLOBAL -> ChatChannel.LOCAL;
                case LOCAL -> ChatChannel.CLAN;
                default -> ChatChannel.GLOBAL;
            };
        } while (!this.canViewLog(candidate) && candidate != this.logChannel);
        this.logChannel = candidate;
        this.logChannelButton.setMessage(this.logChannelLabel());
        this.selectedRow = null;
        this.requestPage(0);
    }

    private Component logChannelLabel() {
        return this.logChannel == ChatChannel.ADMIN ? Component.literal("Все каналы") : Component.translatable(this.logChannel.translationKey());
    }

    /**
     * LOGS grants every channel. Otherwise each channel needs its own permission, with ADMIN
     * needing AUDIT_LOG. The switch has no default, so it compiles only while ChatChannel has
     * exactly these four constants.
     */
    private boolean canViewLog(ChatChannel channel) {
        if ((this.permissionMask & 1L << Permission.LOGS.ordinal()) != 0L) {
            return true;
        }
        Permission permission = switch (channel) {
            case GLOBAL -> Permission.VIEW_GLOBAL_LOGS;
            case LOCAL -> Permission.VIEW_LOCAL_LOGS;
            case CLAN -> Permission.VIEW_CLAN_LOGS;
            case ADMIN -> Permission.AUDIT_LOG;
        };
        return (this.permissionMask & 1L << permission.ordinal()) != 0L;
    }

    private static ChatChannel firstLogChannel(long mask) {
        return ChatChannel.ADMIN;
    }

    /**
     * ADMINISTRATION draws without checking the view name. The other sections show a loading line
     * until ClientAdminDataState reports the matching view, then AUDIT and LOGS get their own
     * renderers and the rest use the compact list below.
     */
    private void renderLogRows(GuiGraphics graphics, int left, int top) {
        if (this.selected == Section.ADMINISTRATION) {
            if (this.playerDetailsView) {
                this.renderPlayerDetails(graphics, left, top);
            } else {
                this.renderPlayerDirectory(graphics, left, top);
            }
            return;
        }
        // When the reported view differs from this section's, its rows are not drawn, so rows from
        // another section cannot appear under this title.
        if (!ClientAdminDataState.view().equals(this.currentView())) {
            graphics.drawString(this.font, Component.translatable("screen.maralyschat.loading"), left, top, SolroviaTheme.SECONDARY_TEXT, false);
            return;
        }
        if (this.selected == Section.AUDIT) {
            this.renderAuditRows(graphics, left, top);
            return;
        }
        if (this.selected == Section.LOGS) {
            this.renderMessageLogRows(graphics, left, top);
            return;
        }
        List<AdminLogRow> rows = ClientAdminDataState.rows();
        int availableWidth = this.panelLeft() + this.panelWidth() - left - 16;
        // Rows are 22 pixels tall and only the first ones are drawn, with no scrolling: a
        // 300-pixel area shows 13 rows.
        int visibleRows = Math.min(rows.size(), Math.max(1, (this.panelTop() + this.panelHeight() - this.dataBottomReserve() - top) / 22));
        int clipBottom = this.panelTop() + this.panelHeight() - this.dataBottomReserve();
        graphics.enableScissor(left - 4, top - 3, left + availableWidth, clipBottom);
        for (int index = 0; index < visibleRows; index++) {
            AdminLogRow row = rows.get(index);
            int y = top + index * 22;
            int rowLeft = left;
            int rowWidth = availableWidth;
            if (this.selected == Section.ADMINISTRATION) {
                try {
                    GameProfile profile = new GameProfile(UUID.fromString(row.playerId()), row.playerName());
                    PlayerFaceRenderer.draw(graphics, this.minecraft.getSkinManager().getInsecureSkin(profile), left, y - 2, 16);
                    rowLeft += 20;
                    rowWidth -= 20;
                } catch (IllegalArgumentException ignored) {
                    // Rows without a valid UUID are drawn without a face.
                }
            }
            // && binds tighter than ||, so a row is highlighted when it is the single selection or
            // part of the multi-selection.
            boolean active = this.selectedRow != null && this.selectedRow.id().equals(row.id()) || this.selectedMessageIds.contains(row.id());
            if (active) {
                UiDrawing.roundedRect(graphics, left - 4, y - 3, left + availableWidth, y + 17, 3, SolroviaTheme.SELECTED_SURFACE);
                graphics.fill(left - 4, y, left - 2, y + 14, SolroviaTheme.ACCENT);
            }
            String prefix = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(row.sentAt())) + "  " + row.playerName() + "  ";
            int prefixWidth = this.font.width(prefix);
            graphics.drawString(this.font, prefix, rowLeft, y, SolroviaTheme.SECONDARY_TEXT, false);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(row.deleted() ? "[УДАЛЕНО]" : row.text(), Math.max(20, rowWidth - prefixWidth)), rowLeft + prefixWidth, y, row.deleted() ? SolroviaTheme.ACCENT : SolroviaTheme.PRIMARY_TEXT, false);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(visibleDetails(row.details()), rowWidth), rowLeft, y + 10, SolroviaTheme.SECONDARY_TEXT, false);
        }
        String pageText = this.pageText("записей");
        graphics.disableScissor();
        // In the compact layout the page line sits higher to clear the two rows of action buttons.
        int pageY = this.compactDataLayout() ? this.panelTop() + this.panelHeight() - 79 : this.panelTop() + this.panelHeight() - 33;
        String visiblePageText = this.compactDataLayout() ? this.font.plainSubstrByWidth(pageText, Math.max(20, availableWidth - 70)) : pageText;
        graphics.drawString(this.font, visiblePageText, Math.max(left + 68, this.panelLeft() + this.panelWidth() - 16 - this.font.width(visiblePageText)), pageY, SolroviaTheme.SECONDARY_TEXT, false);
    }

    /**
     * Columns are player, message (up to two wrapped lines), time and channel. Rows are 38 pixels
     * tall and start at logScroll / 38.
     */
    private void renderMessageLogRows(GuiGraphics graphics, int left, int top) {
        List<AdminLogRow> rows = ClientAdminDataState.rows();
        int availableWidth = this.panelLeft() + this.panelWidth() - left - 16;
        // For availableWidth 642: player 125, time 86 and channel 90, so the message starts 135 in
        // and gets 313 pixels.
        boolean compact = availableWidth < 430;
        int playerWidth = compact ? Math.min(86, Math.max(56, availableWidth / 4)) : Math.min(125, Math.max(70, availableWidth / 5));
        int timeWidth = compact ? 68 : 86;
        int channelWidth = compact ? 62 : Math.min(90, Math.max(70, availableWidth / 6));
        int messageLeft = left + playerWidth + 10;
        int timeLeft = left + availableWidth - timeWidth - channelWidth - 10;
        int channelLeft = left + availableWidth - channelWidth;
        int messageWidth = Math.max(20, timeLeft - messageLeft - 8);
        int rowHeight = 38;
        int clipBottom = this.panelTop() + this.panelHeight() - this.dataBottomReserve();
        // Rows snap: logScroll 100 starts at row 2, and the 24 leftover pixels are not drawn as an
        // offset.
        int startIndex = this.selected == Section.LOGS ? Math.min(rows.size(), this.logScroll / rowHeight) : 0;
        int visibleRows = Math.min(rows.size() - startIndex, Math.max(1, (clipBottom - top) / rowHeight));
        graphics.drawString(this.font, "Игрок", left, top - 18, SolroviaTheme.SECONDARY_TEXT, false);
        graphics.drawString(this.font, "Сообщение", messageLeft, top - 18, SolroviaTheme.SECONDARY_TEXT, false);
        graphics.drawString(this.font, "Время", timeLeft, top - 18, SolroviaTheme.SECONDARY_TEXT, false);
        graphics.drawString(this.font, "Канал", channelLeft, top - 18, SolroviaTheme.SECONDARY_TEXT, false);
        UiDrawing.drawDivider(graphics, left, top - 7, left + availableWidth);
        graphics.enableScissor(left - 4, top - 3, left + availableWidth, clipBottom);
        for (int index = 0; index < visibleRows; index++) {
            AdminLogRow row = rows.get(startIndex + index);
            int y = top + index * rowHeight;
            boolean active = this.selectedRow != null && this.selectedRow.id().equals(row.id());
            if (active) {
                UiDrawing.roundedRect(graphics, left - 4, y - 3, left + availableWidth, y + rowHeight - 4, 3, SolroviaTheme.SELECTED_SURFACE);
                graphics.fill(left - 4, y, left - 2, y + rowHeight - 8, SolroviaTheme.ACCENT);
            }
            graphics.drawString(this.font, this.font.plainSubstrByWidth(row.playerName(), playerWidth), left, y + 2, SolroviaTheme.PRIMARY_TEXT, false);
            String message = row.deleted() ? "[УДАЛЕНО]" : row.text();
            // Text is wrapped to the column and anything past the second line is dropped.
            List<FormattedCharSequence> lines = this.font.split(Component.literal(message), messageWidth);
            for (int line = 0; line < Math.min(2, lines.size()); line++) {
                graphics.drawString(this.font, lines.get(line), messageLeft, y + 2 + line * 11, row.deleted() ? SolroviaTheme.ACCENT : SolroviaTheme.PRIMARY_TEXT, false);
            }
            String time = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(row.sentAt()));
            graphics.drawString(this.font, time, timeLeft, y + 2, SolroviaTheme.SECONDARY_TEXT, false);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(this.channelLabel(row.channel()), channelWidth), channelLeft, y + 2, SolroviaTheme.ACCENT, false);
            UiDrawing.drawDivider(graphics, left, y + rowHeight - 7, left + availableWidth);
        }
        graphics.disableScissor();
        if (rows.isEmpty()) {
            graphics.drawString(this.font, "Сообщений не найдено", left, top + 12, SolroviaTheme.SECONDARY_TEXT, false);
        }
        String pageText = this.pageText("записей");
        graphics.drawString(this.font, this.font.plainSubstrByWidth(pageText, availableWidth), Math.max(left + 68, left + availableWidth - this.font.width(pageText)), this.panelTop() + this.panelHeight() - 58, SolroviaTheme.SECONDARY_TEXT, false);
    }

    /**
     * Known channel names get display labels, and any other name is returned unchanged.
     */
    private String channelLabel(String value) {
        return switch (value == null ? "" : value) {
            case "GLOBAL" -> "Глобальный";
            case "LOCAL" -> "Локальный";
            case "CLAN" -> "Клановый";
            default -> value;
        };
    }

    /**
     * Cards are 36 pixels tall, with columns at 0, a third and two thirds of the width. Only the
     * rows that fit are drawn; there is no scrolling.
     */
    private void renderPlayerDirectory(GuiGraphics graphics, int left, int top) {
        List<AdminLogRow> rows = ClientAdminDataState.rows();
        int width = this.panelLeft() + this.panelWidth() - left - 16;
        int rowHeight = 36;
        int bottom = this.panelTop() + this.panelHeight() - this.dataBottomReserve();
        int visibleRows = Math.min(rows.size(), Math.max(1, (bottom - top) / rowHeight));

        graphics.drawString(this.font, "Администраторы", left, top - 18, SolroviaTheme.SECONDARY_TEXT, false);
        UiDrawing.drawDivider(graphics, left, top - 7, left + width);

        for (int index = 0; index < visibleRows; index++) {
            AdminLogRow row = rows.get(index);
            int y = top + index * rowHeight;
            UiDrawing.drawCard(graphics, left, y - 2, left + width, y + rowHeight - 4);
            String name = this.font.plainSubstrByWidth(row.playerName(), Math.max(60, width / 4 - 12));
            graphics.drawString(this.font, name, left + 12, y + 6, SolroviaTheme.PRIMARY_TEXT, false);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(row.role(), Math.max(50, width / 5 - 12)), left + width / 3, y + 6, SolroviaTheme.SECONDARY_TEXT, false);

            // The exact online status text drives both the colour and the last-seen line; any
            // other status shows an age from sentAt.
            int statusColor = row.text().equals("Онлайн") ? -9054645 : SolroviaTheme.SECONDARY_TEXT;
            int rightTextLeft = left + width * 2 / 3;
            int rightTextWidth = Math.max(40, width / 3 - 20);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(row.text(), rightTextWidth), rightTextLeft, y + 6, statusColor, false);
            String lastSeen = row.text().equals("Онлайн") ? "Сейчас" : "Был " + this.formatAge(row.sentAt());
            graphics.drawString(this.font, this.font.plainSubstrByWidth(lastSeen, rightTextWidth), rightTextLeft, y + 19, SolroviaTheme.SECONDARY_TEXT, false);
            graphics.drawString(this.font, ">", left + width - 14, y + 11, SolroviaTheme.ACCENT, false);
        }

        if (rows.isEmpty()) {
            graphics.drawString(this.font, "Игроки не найдены", left, top + 12, SolroviaTheme.SECONDARY_TEXT, false);
        }

        String pageText = this.pageText("игроков");
        graphics.drawString(this.font, pageText, left + width - this.font.width(pageText), this.panelTop() + this.panelHeight() - 33, SolroviaTheme.SECONDARY_TEXT, false);
    }

    /**
     * Reads the MODERATION and LOGS rows that requestPlayerDetails fetched, filters them again by
     * player id and shows at most four of each.
     */
    private void renderPlayerDetails(GuiGraphics graphics, int left, int top) {
        if (this.selectedRow == null) {
            return;
        }
        if (this.playerHistoryView) {
            this.renderPlayerHistory(graphics, left, top);
            return;
        }
        
        int width = this.panelLeft() + this.panelWidth() - left - 16;
        
        int cardTop = top - 2;
        UiDrawing.drawCard(graphics, left, cardTop, left + width, cardTop + 58);
        graphics.drawString(this.font, this.font.plainSubstrByWidth(this.selectedRow.playerName(), width - 28), left + 14, cardTop + 12, SolroviaTheme.PRIMARY_TEXT, false);
        
        String roleLine = this.selectedRow.role() + " • " + this.selectedRow.text();
        graphics.drawString(this.font, this.font.plainSubstrByWidth(roleLine, width - 28), left + 14, cardTop + 27, SolroviaTheme.ACCENT, false);
        graphics.drawString(this.font, "UUID: " + this.selectedRow.playerId(), left + 14, cardTop + 41, SolroviaTheme.SECONDARY_TEXT, false);

        int bottom = this.panelTop() + this.panelHeight() - this.dataBottomReserve() - 10;
        int y = cardTop + 68;
        graphics.drawString(this.font, "Муты и предупреждения", left, y, SolroviaTheme.PRIMARY_TEXT, false);
        y += 14;
        
        List<AdminLogRow> punishments = ClientAdminDataState.rows("MODERATION").stream()
            .filter(row -> this.selectedRow.playerId().equals(row.playerId()))
            .limit(4)
            .toList();
            
        if (punishments.isEmpty()) {
            graphics.drawString(this.font, "Нет записей", left, y + 5, SolroviaTheme.SECONDARY_TEXT, false);
            y += 24;
        } else {
            for (AdminLogRow row : punishments) {
                UiDrawing.drawCard(graphics, left, y, left + width, y + 30);
                // Any channel other than MUTE is labelled as a warning.
                String title = row.channel().equals("MUTE") ? "Мут" : "Предупреждение";
                graphics.drawString(this.font, title + " • " + this.font.plainSubstrByWidth(row.text(), Math.max(40, width - 190)), left + 10, y + 5, row.deleted() ? SolroviaTheme.SECONDARY_TEXT : SolroviaTheme.ACCENT, false);
                graphics.drawString(this.font, this.font.plainSubstrByWidth(visibleDetails(row.details()), width - 20), left + 10, y + 17, SolroviaTheme.SECONDARY_TEXT, false);
                y += 34;
            }
        }
        
        graphics.drawString(this.font, "Последние сообщения", left, y + 2, SolroviaTheme.PRIMARY_TEXT, false);
        y += 16;
        
        List<AdminLogRow> history = ClientAdminDataState.rows("LOGS").stream()
            .filter(row -> this.selectedRow.playerId().equals(row.playerId()))
            .limit(4)
            .toList();
            
        for (AdminLogRow row : history) {
            String line = this.channelLabel(row.channel()) + " • " + row.text();
            graphics.drawString(this.font, this.font.plainSubstrByWidth(line, width - 12), left + 6, y, SolroviaTheme.SECONDARY_TEXT, false);
            y += 16;
        }
        
        if (history.isEmpty()) {
            graphics.drawString(this.font, "История сообщений пуста", left + 6, y, SolroviaTheme.SECONDARY_TEXT, false);
        }
    }

    /**
     * Lists every cached LOGS row of the player at 30 pixels each, shifted up by
     * playerHistoryScroll.
     */
    private void renderPlayerHistory(GuiGraphics graphics, int left, int top) {
        int width = this.panelLeft() + this.panelWidth() - left - 16;
        List<AdminLogRow> history = ClientAdminDataState.rows("LOGS").stream()
            .filter(row -> this.selectedRow.playerId().equals(row.playerId()))
            .toList();

        int rowHeight = 30;
        int listTop = top - 2;
        int bottom = this.panelTop() + this.panelHeight() - this.dataBottomReserve();
        graphics.drawString(this.font, "Вся история игрока", left, top - 18, SolroviaTheme.PRIMARY_TEXT, false);
        graphics.drawString(this.font, this.font.plainSubstrByWidth(this.selectedRow.playerName(), Math.max(40, width - 160)), left + 150, top - 18, SolroviaTheme.ACCENT, false);

        graphics.enableScissor(left - 4, listTop, left + width, bottom);
        for (int index = 0; index < history.size(); index++) {
            AdminLogRow row = history.get(index);
            int y = listTop + index * rowHeight - this.playerHistoryScroll;
            // Rows lying fully outside the clip are skipped, so long histories cost little to
            // draw.
            if (y + rowHeight < listTop || y > bottom) {
                continue;
            }
            UiDrawing.drawCard(graphics, left, y, left + width, y + rowHeight - 3);
            String date = DateTimeFormatter.ofPattern("dd.MM HH:mm:ss").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(row.sentAt()));
            graphics.drawString(this.font, date, left + 10, y + 7, SolroviaTheme.SECONDARY_TEXT, false);
            graphics.drawString(this.font, this.channelLabel(row.channel()), left + 92, y + 7, SolroviaTheme.ACCENT, false);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(row.text(), width - 190), left + 180, y + 7, SolroviaTheme.PRIMARY_TEXT, false);
        }
        graphics.disableScissor();

        if (history.isEmpty()) {
            graphics.drawString(this.font, "История сообщений пуста", left, listTop + 12, SolroviaTheme.SECONDARY_TEXT, false);
        }
    }

    /**
     * Steps through seconds, minutes, hours, days, 30-day months and 12-month years, rounding
     * down. 45 days gives 1 month. Each unit's word forms go through russianUnit.
     */
    private String formatAge(long timestamp) {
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
        // 1 and 21 take the first form, 11 and 12 the last. 3 and 22 take the second form, and 5
        // takes the last.
        long mod10 = value % 10L;
        long mod100 = value % 100L;
        return mod10 == 1L && mod100 != 11L ? one
                : mod10 >= 2L && mod10 <= 4L && (mod100 < 10L || mod100 >= 20L) ? few : many;
    }

    /**
     * Columns are a two-line date, the actor with face and role, the action and its category, the
     * target, and a summary. Rows are 46 pixels tall and only the first ones that fit are drawn.
     */
    private void renderAuditRows(GuiGraphics graphics, int left, int top) {
        List<AdminLogRow> rows = ClientAdminDataState.rows();
        int availableWidth = panelLeft() + panelWidth() - left - 16;
        int rowHeight = 46;
        int clipBottom = panelTop() + panelHeight() - dataBottomReserve();
        int visibleRows = Math.min(rows.size(),
                Math.max(1, (clipBottom - top) / rowHeight));
        // For availableWidth 642: date 94, actor at 104 (128 wide), action at 244 (160 wide),
        // target at 416 (128 wide) and summary at 556 (68 wide).
        int dateWidth = Math.min(94, availableWidth / 6);
        int actorLeft = left + dateWidth + 10;
        int actorWidth = Math.min(180, Math.max(100, availableWidth / 5));
        int actionLeft = actorLeft + actorWidth + 12;
        int actionWidth = Math.min(220, Math.max(110, availableWidth / 4));
        int targetLeft = actionLeft + actionWidth + 12;
        graphics.drawString(font, "\u0412\u0440\u0435\u043c\u044f", left, top - 18, SolroviaTheme.SECONDARY_TEXT, false);
        graphics.drawString(font, "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440",
                actorLeft, top - 18, SolroviaTheme.SECONDARY_TEXT, false);
        graphics.drawString(font, "\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u0435", actionLeft, top - 18,
                SolroviaTheme.SECONDARY_TEXT, false);
        graphics.drawString(font, "\u041d\u0430\u0434 \u043e\u0431\u044a\u0435\u043a\u0442\u043e\u043c", targetLeft, top - 18,
                SolroviaTheme.SECONDARY_TEXT, false);
        UiDrawing.drawDivider(graphics, left, top - 7, left + availableWidth);
        if (rows.isEmpty()) {
            graphics.drawString(font, "\u0417\u0430\u043f\u0438\u0441\u0435#9 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e", left, top + 10,
                    SolroviaTheme.SECONDARY_TEXT, false);
        }
        graphics.enableScissor(left - 4, top - 3, left + availableWidth, clipBottom);
        for (int index = 0; index < visibleRows; index++) {
            AdminLogRow row = rows.get(index);
            int y = top + index * rowHeight;
            boolean active = selectedRow != null && selectedRow.id().equals(row.id());
            if (active) {
                UiDrawing.roundedRect(graphics, left - 4, y - 3, left + availableWidth,
                        y + rowHeight - 4, 3, SolroviaTheme.SELECTED_SURFACE);
                graphics.fill(left - 4, y, left - 2, y + rowHeight - 8, SolroviaTheme.ACCENT);
            }
            int targetWidth = Math.min(190, Math.max(90, availableWidth / 5));
            // The newline is a literal in the pattern, so one format call yields date and time,
            // split into two drawn lines.
            String date = DateTimeFormatter.ofPattern("dd.MM.yyyy\nHH:mm:ss")
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(row.sentAt()));
            String[] dateLines = date.split("\\n");
            graphics.drawString(font, dateLines[0], left, y + 2, SolroviaTheme.SECONDARY_TEXT, false);
            graphics.drawString(font, dateLines[1], left, y + 14, SolroviaTheme.SECONDARY_TEXT, false);
            int actorTextLeft = actorLeft;
            // A face is drawn only when playerId parses as a UUID, and then the actor text shifts
            // right by 24.
            try {
                GameProfile profile = new GameProfile(UUID.fromString(row.playerId()), row.playerName());
                PlayerFaceRenderer.draw(graphics,
                        minecraft.getSkinManager().getInsecureSkin(profile), actorLeft, y + 2, 18);
                actorTextLeft += 24;
            } catch (IllegalArgumentException ignored) {
            }
            graphics.drawString(font,
                    font.plainSubstrByWidth(row.playerName(), actorWidth - (actorTextLeft - actorLeft)),
                    actorTextLeft, y + 2, SolroviaTheme.PRIMARY_TEXT, false);
            graphics.drawString(font,
                    font.plainSubstrByWidth(row.role(), actorWidth - (actorTextLeft - actorLeft)),
                    actorTextLeft, y + 15, SolroviaTheme.SECONDARY_TEXT, false);
            graphics.drawString(font, font.plainSubstrByWidth(row.text(), actionWidth),
                    actionLeft, y + 2, row.deleted() ? SolroviaTheme.ACCENT : SolroviaTheme.PRIMARY_TEXT, false);
            graphics.drawString(font, categoryLabel(row.channel()), actionLeft, y + 15,
                    SolroviaTheme.SECONDARY_TEXT, false);
            String target = auditDetail(row.details(), "\u0426\u0435\u043b\u044c");
            graphics.drawString(font, font.plainSubstrByWidth(target, targetWidth),
                    targetLeft, y + 2, SolroviaTheme.PRIMARY_TEXT, false);
            int detailLeft = targetLeft + targetWidth + 12;
            int detailWidth = Math.max(40, left + availableWidth - detailLeft - 18);
            // Prefers one labelled detail line and falls back to another when the first is blank.
            String summary = auditDetail(row.details(), "\u041f\u0440\u0438\u0447\u0438\u043d\u0430");
            if (summary.isBlank()) summary = auditDetail(row.details(), "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442");
            graphics.drawString(font, font.plainSubstrByWidth(summary, detailWidth),
                    detailLeft, y + 2, SolroviaTheme.SECONDARY_TEXT, false);
            graphics.drawString(font, ">", left + availableWidth - 8, y + 8, SolroviaTheme.PRIMARY_TEXT, false);
            UiDrawing.drawDivider(graphics, left, y + rowHeight - 7, left + availableWidth);
        }
        graphics.disableScissor();
        String pageText = pageText("\u0437\u0430\u043f\u0438\u0441\u0435\u0439");
        int pageY = panelTop() + panelHeight() - 33;
        graphics.drawString(font, font.plainSubstrByWidth(pageText, availableWidth),
                Math.max(left + 68, left + availableWidth - font.width(pageText)), pageY,
                SolroviaTheme.SECONDARY_TEXT, false);
    }

    /**
     * Splits on any line break and returns the trimmed rest of the first line that starts with
     * "label: ". Null details or no match give an empty string.
     */
    private String auditDetail(String details, String label) {
        String prefix = label + ": ";
        for (String line : details == null ? new String[0] : details.split("\\R")) {
            if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
        }
        return "";
    }

    /**
     * Unknown categories fall through to the last label.
     */
    private String categoryLabel(String value) {
        return switch (value) {
            case "MODERATION" -> "\u041c\u043e\u0434\u0435\u0440\u0430\u0446\u0438\u044f";
            case "ADMINISTRATION" -> "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f";
            case "CHANNELS" -> "\u041a\u0430\u043d\u0430\u043b\u044b";
            case "CONFIG" -> "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438";
            default -> "\u0421\u0438\u0441\u0442\u0435\u043c\u0430";
        };
    }

    /**
     * Must mirror the drawing geometry. Rows are 46 pixels in AUDIT, 38 in LOGS, 36 in
     * ADMINISTRATION and 22 elsewhere, counted from dataRowsTop; LOGS adds the scroll offset. Each
     * hit band runs from y - 3 to y + rowHeight - 3.
     */
    private boolean selectLogRow(double mouseX, double mouseY) {
        if (!ClientAdminDataState.view().equals(currentView())) return false;
        int left = contentLeft();
        int top = dataRowsTop(panelTop() + 48);
        int availableWidth = panelLeft() + panelWidth() - left - 16;
        List<AdminLogRow> rows = ClientAdminDataState.rows();
        int rowHeight = selected == Section.AUDIT ? 46 : selected == Section.LOGS ? 38
                : selected == Section.ADMINISTRATION ? 36 : 22;
        int startIndex = selected == Section.LOGS
                ? Math.min(rows.size(), logScroll / rowHeight) : 0;
        int visibleRows = Math.min(rows.size() - startIndex,
                Math.max(1, (panelTop() + panelHeight() - dataBottomReserve() - top) / rowHeight));
        for (int index = 0; index < visibleRows; index++) {
            int y = top + index * rowHeight;
            if (mouseX >= left - 4 && mouseX < left + availableWidth
                    && mouseY >= y - 3 && mouseY < y + rowHeight - 3) {
                // The index includes startIndex, so with scrolled LOGS the clicked screen row maps
                // to the right cached row.
                selectedRow = rows.get(startIndex + index);
                if (selected == Section.LOGS || selected == Section.ARCHIVE) {
                    // Shift toggles the row in the multi-selection, a plain click selects only this row.
                    if (hasShiftDown()) {
                        if (!selectedMessageIds.add(selectedRow.id())) selectedMessageIds.remove(selectedRow.id());
                    } else {
                        selectedMessageIds.clear();
                        selectedMessageIds.add(selectedRow.id());
                    }
                }
                // A deleted row cannot be deleted again, and with several rows selected the label
                // shows their count.
                deleteMessageButton.active = !selectedRow.deleted();
                deleteMessageButton.setMessage(Component.literal(selectedMessageIds.size() > 1
                        ? "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0435: " + selectedMessageIds.size()
                        : "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435"));
                updateWidgetVisibility();
                openDetailsButton.active = true;
                copyRowButton.active = true;
                playerHistoryButton.active = true;
                moderateRowButton.active = true;
                // MODERATION copies the row's player and text into the form and enables warning
                // removal only for WARNING rows.
                if (selected == Section.MODERATION) {
                    moderationRelatedMessage = null;
                    moderationPlayerBox.setValue(selectedRow.playerName());
                    moderationReasonBox.setValue(selectedRow.text());
                    removeWarningButton.active = selectedRow.channel().equals("WARNING");
                }
                // ADMINISTRATION fills the staff controls from the row, opens the detail view and
                // loads that player's data.
                if (selected == Section.ADMINISTRATION) {
                    staffNameBox.setValue(selectedRow.playerName());
                    staffRole = roleFromDisplayName(selectedRow.role());
                    staffRoleButton.setMessage(Component.literal(staffRole.displayName()));
                    staffDisableButton.setMessage(Component.literal(selectedRow.deleted()
                            ? "\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f"
                            : "\u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f"));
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
        // Returns when nothing is multi-selected and the single row is missing or already deleted.
        if (selectedMessageIds.isEmpty() && (selectedRow == null || selectedRow.deleted())) return;
        List<UUID> ids = selectedMessageIds.isEmpty()
                ? List.of(selectedRow.id()) : List.copyOf(selectedMessageIds);
        // Nothing is sent until the confirmation screen runs the callback. The callback joins the
        // ids with commas, clears the selection and reloads the current page.
        minecraft.setScreen(new ConfirmBulkDeleteScreen(this, ids, () -> {
            send(AdminAction.DELETE_MESSAGE, ids.stream().map(UUID::toString)
                            .collect(Collectors.joining(",")),
                    "\u0423\u0434\u0430\u043b\u0435\u043d\u043e \u0447\u0435\u0440\u0435\u0437 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u0438\u0432\u043d\u0443\u044e \u043f\u0430\u043d\u0435\u043b\u044c",
                    0);
            selectedRow = null;
            selectedMessageIds.clear();
            requestPage(ClientAdminDataState.page());
        }));
    }

    private void updateWidgetVisibility() {
        // A null search box means init has not run yet, so there are no widgets to touch.
        if (searchBox == null) return;
        layoutDataWidgets();
        // Clears focus from the dashboard tiles so that a hidden tile does not keep keyboard
        // focus.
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
        // Loads the settings form on entering these sections when it has not been filled yet.
        if ((selected == Section.MANAGEMENT || selected == Section.ADMINISTRATION)
                && !managementLoaded) loadManagementForm();
        exportButton.visible = selected == Section.LOGS;
        archiveFilterButton.visible = selected == Section.LOGS;
        boolean administrationList = selected == Section.ADMINISTRATION && !playerDetailsView;
        if (selected == Section.ADMINISTRATION) layoutAdministrationWidgets();
        boolean dataVisible = isDataSection()
                && (selected != Section.ADMINISTRATION || !playerDetailsView);
        boolean searchVisible = dataVisible && selected != Section.ADMINISTRATION && selected != Section.MODERATION;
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
        deleteMessageButton.active = (!selectedMessageIds.isEmpty() || selectedRow != null)
                && (selectedRow == null || !selectedRow.deleted());
        boolean messageActions = selected == Section.LOGS || selected == Section.ARCHIVE;
        boolean messageSelected = selectedRow != null;
        boolean anyMessageSelection = messageSelected || !selectedMessageIds.isEmpty();
        // Delete shows only with some selection. This assignment replaces the one made a few lines
        // above.
        deleteMessageButton.visible = messageActions && anyMessageSelection;
        openDetailsButton.visible = (messageActions || auditVisible) && messageSelected;
        copyRowButton.visible = messageActions && messageSelected;
        playerHistoryButton.visible = messageActions && messageSelected;
        moderateRowButton.visible = messageActions && messageSelected;
        // The label follows the same cached-mute test that openModerationForRow uses, so it names
        // the action a click will perform.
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
        playerFullHistoryButton.visible = false;
        playerWarnButton.active = false;
        playerMuteButton.active = false;
        playerFullHistoryButton.active = false;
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
        removeWarningButton.active = selectedRow != null && selectedRow.channel().equals("WARNING");
    }

    /**
     * Menu sections. Keys are built from the short name: LOGS uses screen.maralyschat.section.logs
     * and screen.maralyschat.section.logs.description.
     */
    private enum Section {
        MANAGEMENT("home", Permission.OPEN_PANEL, Permission.LOGS, Permission.MANAGE_STAFF, Permission.AUDIT_LOG),
        LOGS("logs", Permission.LOGS, Permission.VIEW_GLOBAL_LOGS, Permission.VIEW_LOCAL_LOGS, Permission.VIEW_CLAN_LOGS),
        ARCHIVE("archive", Permission.ARCHIVE),
        MODERATION("moderation", Permission.WARNINGS, Permission.MUTES),
        ADMINISTRATION("administration", Permission.MANAGE_STAFF),
        AUDIT("audit", Permission.AUDIT_LOG),
        HELP("help", Permission.HELP),
        PRINCIPALS("principals", Permission.SYSTEM_SETTINGS);

        private final String translationKey;
        private final String descriptionKey;
        private final Permission[] anyPermissions;

        Section(String name, Permission... anyPermissions) {
            this.translationKey = "screen.maralyschat.section." + name;
            this.descriptionKey = this.translationKey + ".description";
            this.anyPermissions = anyPermissions;
        }

        private boolean visible(long mask) {
            for (Permission anyPermission : anyPermissions) {
                if ((mask & (1L << anyPermission.ordinal())) != 0L) return true;
            }
            return false;
        }
    }

    /**
     * Must equal render's menuLeft + menuWidth + 22, that is panelLeft + 10 + min(190, panelWidth
     * / 3) + 22.
     */
    private int contentLeft() {
        int menuRight = panelLeft() + 16 - 6 + Math.min(190, panelWidth() / 3);
        return menuRight + 22;
    }

    private boolean isDataSection() {
        return selected == Section.LOGS
                || selected == Section.ADMINISTRATION
                || selected == Section.ARCHIVE
                || selected == Section.MODERATION
                || selected == Section.AUDIT;
    }

    /**
     * AUDIT gets its own row. LOGS below 260 pixels stacks search over filter and refresh.
     * Otherwise everything sits on one line: for LOGS at width 642, the buttons are 112 each and
     * the field 402.
     */
    private void layoutDataWidgets() {
        int left = contentLeft();
        int contentWidth = panelLeft() + panelWidth() - left - 16;
        final int gap = 8;
        if (selected == Section.AUDIT) {
            layoutAuditWidgets(left, contentWidth, gap);
            layoutBottomActions(left, contentWidth);
            return;
        }

        final int findWidth = selected == Section.LOGS
                ? Mth.clamp(contentWidth / 5, 88, 112)
                : Mth.clamp(contentWidth / 5, 54, 70);
        if (selected == Section.LOGS && compactSearchLayout()) {
            int rowGap = 6;
            // The second row starts 6 pixels below the search box.
            int secondRowY = searchBox.getY() + searchBox.getHeight() + rowGap;
            int filterWidth = Math.max(1, (contentWidth - rowGap) / 2);
            searchBox.setX(left);
            searchBox.setWidth(contentWidth);
            archiveFilterButton.setX(left);
            archiveFilterButton.setY(secondRowY);
            archiveFilterButton.setWidth(filterWidth);
            searchButton.setX(left + filterWidth + rowGap);
            searchButton.setY(secondRowY);
            searchButton.setWidth(Math.max(1, contentWidth - filterWidth - rowGap));
            exportButton.setWidth(Math.min(126, contentWidth));
            layoutBottomActions(left, contentWidth);
            return;
        }
        final int filterWidth = selected == Section.LOGS ? findWidth : 0;
        int reserved = findWidth + gap + filterWidth + (selected == Section.LOGS ? gap : 0);
        int fieldWidth = Math.max(1, contentWidth - reserved);
        searchBox.setX(left);
        searchBox.setWidth(fieldWidth);
        if (selected == Section.LOGS) {
            archiveFilterButton.setX(left + fieldWidth + gap);
            archiveFilterButton.setY(searchBox.getY() - 1);
            archiveFilterButton.setWidth(filterWidth);
            searchButton.setX(archiveFilterButton.getX() + filterWidth + gap);
            searchButton.setY(searchBox.getY() - 1);
            searchButton.setWidth(findWidth);
        } else {
            searchButton.setX(left + fieldWidth + gap);
            searchButton.setY(searchBox.getY());
            searchButton.setWidth(findWidth);
        }
        int exportWidth = Math.min(126, contentWidth);
        exportButton.setX(left + contentWidth - exportWidth);
        exportButton.setY(panelTop() + 68);
        exportButton.setWidth(exportWidth);
        layoutBottomActions(left, contentWidth);
    }

    /**
     * Search, then three equal buttons: width 642 gives buttons of 128 and a search field of 234,
     * and the last button takes the remainder.
     */
    private void layoutAuditWidgets(int left, int contentWidth, int gap) {
        int top = searchBox.getY();
        searchBox.setX(left);
        searchBox.setY(top);
        int buttonWidth = Math.min(150, Math.max(90, contentWidth / 5));
        int searchWidth = Math.max(1, contentWidth - buttonWidth * 3 - gap * 3);
        searchBox.setWidth(searchWidth);
        placeAudit(searchButton, left + searchWidth + gap, top, buttonWidth);
        placeAudit(auditCategoryButton, left + searchWidth + gap + buttonWidth + gap, top, buttonWidth);
        placeAudit(auditRefreshButton, left + searchWidth + gap * 2 + buttonWidth * 2, top, Math.max(1, contentWidth - searchWidth - buttonWidth * 2 - gap * 3));
    }

    private void placeAudit(AbstractWidget widget, int x, int y, int width) {
        widget.setX(x);
        widget.setY(y);
        widget.setWidth(Math.max(1, width));
    }
    /**
     * Compact mode puts the pager and export 46 pixels above the bottom row, three actions at y -
     * 23 and two at y. Wide mode weights five actions 24/16/15/25/20 from left + 70: in LOGS at
     * width 642 they are 101, 67, 63, 105 and 85.
     */
    private void layoutBottomActions(int left, int contentWidth) {
        int y = panelTop() + panelHeight() - 38;
        int exportWidth = Math.min(126, contentWidth);
        int exportX = left + contentWidth - exportWidth;
        exportButton.setX(exportX);
        exportButton.setWidth(exportWidth);
        if (compactDataLayout()) {
            int pagerY = y - 46;
            previousPageButton.setX(left);
            previousPageButton.setY(pagerY);
            nextPageButton.setX(left + 34);
            nextPageButton.setY(pagerY);
            exportButton.setY(pagerY);
            int gap = 5;
            int firstWidth = Math.max(1, (contentWidth - gap * 2) / 3);
            Button[] firstRow = {deleteMessageButton, openDetailsButton, copyRowButton};
            for (int index = 0; index < firstRow.length; index++) {
                int x = left + index * (firstWidth + gap);
                int width = index == firstRow.length - 1 ? left + contentWidth - x : firstWidth;
                firstRow[index].setX(x);
                firstRow[index].setY(y - 23);
                firstRow[index].setWidth(Math.max(1, width));
            }
            int secondWidth = Math.max(1, (contentWidth - gap) / 2);
            playerHistoryButton.setX(left);
            playerHistoryButton.setY(y);
            playerHistoryButton.setWidth(secondWidth);
            moderateRowButton.setX(left + secondWidth + gap);
            moderateRowButton.setY(y);
            moderateRowButton.setWidth(Math.max(1, contentWidth - secondWidth - gap));
            return;
        }
        previousPageButton.setX(left);
        previousPageButton.setY(y);
        nextPageButton.setX(left + 34);
        nextPageButton.setY(y);
        exportButton.setY(y);

        int actionLeft = left + 70;
        int gap = 5;
        int actionRight = selected == Section.LOGS ? exportX - gap : left + contentWidth;
        // At least 100 pixels are shared out, even if that runs past actionRight.
        int available = Math.max(100, actionRight - actionLeft - gap * 4);
        Button[] actions = {deleteMessageButton, openDetailsButton, copyRowButton, playerHistoryButton, moderateRowButton};
        int[] weights = {24, 16, 15, 25, 20};
        int x = actionLeft;
        for (int index = 0; index < actions.length; index++) {
            // The last button takes whatever is left, so rounding losses do not leave a gap.
            int width = index == actions.length - 1 ? actionRight - x : Math.max(38, available * weights[index] / 100);
            actions[index].setX(x);
            actions[index].setY(y);
            actions[index].setWidth(Math.max(1, width));
            x += width + gap;
        }
    }

    /**
     * Page count is rounded up: 25 rows at 11 per page make 3 pages, and on page 2 "next" is
     * disabled. A total of 0 disables both.
     */
    private void updatePagerButtons() {
        if (previousPageButton == null || nextPageButton == null) return;
        int pageSize = switch (selected) {
            case LOGS -> logPageSize;
            case ADMINISTRATION -> 20;
            case AUDIT -> auditPageSize;
            default -> 20;
        };
        int total = ClientAdminDataState.totalRows();
        int page = ClientAdminDataState.page();
        int totalPages = pageSize <= 0 ? 0 : (total + pageSize - 1) / pageSize;
        previousPageButton.active = page > 0;
        nextPageButton.active = totalPages > 0 && page + 1 < totalPages;
    }

    private String pageText(String unit) {
        int pageSize = switch (selected) {
            case LOGS -> logPageSize;
            case ADMINISTRATION -> 20;
            case AUDIT -> auditPageSize;
            default -> 20;
        };
        int total = ClientAdminDataState.totalRows();
        // At least one page, so an empty list reads "page 1 of 1".
        int totalPages = pageSize <= 0 ? 1 : Math.max(1, (total + pageSize - 1) / pageSize);
        return "Страница " + (ClientAdminDataState.page() + 1) + " из " + totalPages + " • " + unit + " " + total;
    }
    /**
     * Registers the widget so that render and input reach it.
     */
    private Button button(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
        return addRenderableWidget(SolroviaButton.create(x, y, width, height, message, onPress));
    }

    private Button flatButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
        return addRenderableWidget(SolroviaButton.createFlat(x, y, width, height, message, onPress));
    }

    private Button primaryButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
        return addRenderableWidget(SolroviaButton.createPrimary(x, y, width, height, message, onPress));
    }

    /**
     * Below 260 pixels of content the LOGS search bar wraps into two rows.
     */
    private boolean compactSearchLayout() {
        int contentWidth = panelLeft() + panelWidth() - contentLeft() - 16;
        return contentWidth < 260;
    }

    private boolean compactDataLayout() {
        int contentWidth = panelLeft() + panelWidth() - contentLeft() - 16;
        return contentWidth < 430;
    }

    /**
     * Compact layouts reserve room for two rows of action buttons.
     */
    private int dataBottomReserve() {
        return compactDataLayout() ? 104 : 58;
    }
    /**
     * Render and the hit tests both pass panelTop + 48, so list tops agree between drawing and
     * clicking.
     */
    private int dataRowsTop(int menuTop) {
        if (selected == Section.LOGS && compactSearchLayout()) return menuTop + 128;
        if (selected == Section.AUDIT) return menuTop + (compactSearchLayout() ? 144 : 90);
        if (selected == Section.LOGS) return menuTop + 88;
        if (selected == Section.ADMINISTRATION && playerDetailsView) return menuTop + 190;
        if (selected == Section.ADMINISTRATION) return menuTop + 112;
        return menuTop + (selected == Section.ADMINISTRATION || selected == Section.ARCHIVE ? 104 : selected == Section.MODERATION ? 151 : 72);
    }

    /**
     * 88% of the window clamped to 680 to 1180, but never more than the window minus 24: a 1000
     * window gives 880 and a 600 window gives 576.
     */
    private int panelWidth() {
        return Math.min(width - 24, Mth.clamp((int) (width * 0.88F), 680, 1180));
    }

    /**
     * An 800-pixel window gives 700, above the 650 compact threshold.
     */
    private int panelHeight() {
        return Math.min(height - 24, Mth.clamp((int) (height * 0.88F), 430, 700));
    }

    private int panelLeft() {
        return (width - panelWidth()) / 2;
    }

    private int panelTop() {
        return (height - panelHeight()) / 2;
    }


    /**
     * Draws the standard background, then darkens the whole screen with a translucent fill.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.fill(0, 0, width, height, 0x46000000);
    }

    @Override
    public void renderTransparentBackground(GuiGraphics graphics) {
        // Затемнение фона рисуется в renderBackground.
    }

    @Override
    protected void renderBlurredBackground(float partialTick) {
        super.renderBlurredBackground(partialTick);
    }

    /**
     * Builds small pixel icons from rectangles. The OR forces full alpha so that a theme colour is
     * drawn opaque.
     */
    private static void drawSectionIcon(GuiGraphics graphics, Section section, int x, int y, int color) {
        int argb = 0xFF000000 | color;
        switch (section) {
            case MANAGEMENT -> {
                graphics.fill(x, y, x + 12, y + 2, argb);
                graphics.fill(x + 2, y + 4, x + 12, y + 6, argb);
                graphics.fill(x, y + 8, x + 9, y + 10, argb);
            }
            case LOGS, ARCHIVE -> {
                graphics.fill(x + 1, y, x + 11, y + 11, argb);
                graphics.fill(x + 3, y + 2, x + 9, y + 3, 0xFF0A0D12);
                graphics.fill(x + 3, y + 5, x + 9, y + 6, 0xFF0A0D12);
                graphics.fill(x + 3, y + 8, x + 8, y + 9, 0xFF0A0D12);
            }
            case MODERATION -> {
                graphics.fill(x + 1, y, x + 11, y + 3, argb);
                graphics.fill(x + 3, y + 3, x + 9, y + 9, argb);
                graphics.fill(x + 5, y + 9, x + 7, y + 12, argb);
            }
            case ADMINISTRATION, PRINCIPALS -> {
                graphics.fill(x + 3, y, x + 9, y + 6, argb);
                graphics.fill(x, y + 7, x + 12, y + 11, argb);
            }
            case AUDIT -> {
                graphics.fill(x, y + 1, x + 2, y + 11, argb);
                graphics.fill(x + 4, y + 1, x + 12, y + 3, argb);
                graphics.fill(x + 4, y + 5, x + 11, y + 7, argb);
                graphics.fill(x + 4, y + 9, x + 10, y + 11, argb);
            }
            case HELP -> {
                graphics.fill(x + 2, y, x + 10, y + 2, argb);
                graphics.fill(x + 8, y + 2, x + 11, y + 6, argb);
                graphics.fill(x + 5, y + 5, x + 9, y + 8, argb);
                graphics.fill(x + 5, y + 10, x + 8, y + 12, argb);
            }
        }
    }

    /**
     * Adds LOGS for any log permission, ADMINISTRATION for MANAGE_STAFF and HELP for HELP, in that
     * order. A mask with only HELP gives just HELP, which becomes the first selection.
     */
    private static List<Section> visibleSections(long mask) {
        List<Section> result = new ArrayList<>();
        if (hasAny(mask, Permission.LOGS, Permission.VIEW_GLOBAL_LOGS, Permission.VIEW_LOCAL_LOGS, Permission.VIEW_CLAN_LOGS)) {
            result.add(Section.LOGS);
        }
        if (hasAny(mask, Permission.MANAGE_STAFF)) result.add(Section.ADMINISTRATION);
        if (hasAny(mask, Permission.HELP)) result.add(Section.HELP);
        return result;
    }

    /**
     * True if any listed permission's bit is set in the mask, and false for an empty list.
     */
    private static boolean hasAny(long mask, Permission... permissions) {
        for (Permission permission : permissions) {
            if ((mask & (1L << permission.ordinal())) != 0L) return true;
        }
        return false;
    }

}
