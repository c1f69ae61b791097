package ru.solrovia.maralyschat.client;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.network.AdminAction;
import ru.solrovia.maralyschat.network.AdminFormCodec;
import ru.solrovia.maralyschat.network.AdminLogRow;
import ru.solrovia.maralyschat.security.StaffRole;

public final class AdminPanelScreen extends Screen {

    private enum MuteScopeForm {
        ALL("Все каналы"), GLOBAL("Глобальный"), LOCAL("Локальный"), CLAN("Клановый"),
        ADMIN("Персонал");

        private final String title;
        MuteScopeForm(String title) { this.title = title; }
    }

    private static final ResourceLocation LOGO = ResourceLocation.fromNamespaceAndPath(
            "maralyschat", "textures/gui/logo_mark.png");

    private final long permissionMask;
    private final List<Section> sections;
    private Section selected;
    private Button exportButton;
    private Button archiveFilterButton;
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
    private String auditCategory = "ALL";
    private String auditActorFilter = "";
    private String auditPeriod = "TODAY";
    private int auditPageSize = 30;
    private Button previousPageButton;
    private Button nextPageButton;
    private Button logChannelButton;
    private EditBox logPlayerBox;
    /**
     * This is the default number of log rows per page until a filter sets another size.
     */
    private static final int LOG_PAGE_SIZE = 11;
    private int logPageSize = LOG_PAGE_SIZE;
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
    private boolean playerHistoryView;
    private boolean playerHistoryActive;
    private String playerHistoryName = "";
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
    private UUID moderationRelatedMessage;
    private float activeMenuY = Float.NaN;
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
    private boolean managementDashboard = true;
    private int dashboardScroll;
    private boolean formChannelEnabled = true;
    private boolean formChannelReadOnly;
    private boolean formChannelLinks = true;
    private boolean formChannelDuplicates = true;
    private boolean formChannelAntiSpam = true;
    private boolean formChatEnabled = true;
    private boolean formStaffOnly;
    private boolean formSounds = true;
    private ChatChannel formDefaultChannel = ChatChannel.LOCAL;
    private boolean managementLoaded;

    private ChatChannel logChannel = ChatChannel.ADMIN;
    private AdminLogRow selectedRow;
    /**
     * Insertion order is kept and duplicate message ids are ignored.
     */
    private final LinkedHashSet<UUID> selectedMessageIds = new LinkedHashSet<>();
    private StaffRole staffRole = StaffRole.ADMIN;

    public AdminPanelScreen(long permissionMask) {
        super(Component.translatable("screen.maralyschat.admin_panel"));
        this.permissionMask = permissionMask;
        this.sections = visibleSections(permissionMask);
        // With no permitted sections, MANAGEMENT is still the selected section, so selected is
        // never null.
        this.selected = sections.isEmpty() ? Section.MANAGEMENT : sections.getFirst();
        this.logChannel = firstLogChannel(permissionMask);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the panel is open.
        return false;
    }

    @Override
    protected void init() {
        // init() runs again when the screen is resized or re-initialised, so the management widget
        // list and the dashboard state are reset here before the widgets are rebuilt.
        managementWidgets.clear();
        // Clearing this makes the dashboard data load again after every re-init.
        managementLoaded = false;
        dashboardScroll = 0;
        int contentLeft = contentLeft();
        int contentTop = panelTop() + 91;
        int contentWidth = panelLeft() + panelWidth() - contentLeft - 16;

        initManagementWidgets(contentLeft, contentTop, contentWidth);
        initDashboardWidgets();
        exportButton = button(contentLeft, contentTop + 26, Math.min(190, contentWidth), 20,
                Component.translatable("screen.maralyschat.export_html"),
                ignored -> send(AdminAction.EXPORT_HTML, "", "", 0));
        // The filter button starts 8px after the export button (190 + 8 = 198) and takes the rest
        // of the width, but never less than 80.
        archiveFilterButton = button(contentLeft + Math.min(198, contentWidth), contentTop + 26,
                Math.max(80, contentWidth - Math.min(198, contentWidth)), 20,
                Component.literal("Фильтр"), ignored -> minecraft.setScreen(new ArchiveFilterScreen(
                        this, value -> {
                            // The archive filter replaces any player history view: history mode
                            // and its player name are cleared so the next page request uses only
                            // the new filter.
                            archiveFilterEncoded = value;
                            playerHistoryActive = false;
                            playerHistoryName = "";
                            Map<String, String> filters = AdminFormCodec.decode(value);
                            // A blank encoded filter means no filter, so no summary is shown,
                            // whatever decode returns for it.
                            logFilterSummary = value.isBlank() ? "" : filterSummary(filters);
                            // The page size comes from the decoded "pageSize" entry and is
                            // normalized, so a missing or unusable value still gives a usable
                            // size.
                            logPageSize = normalizedLogPageSize(filters.get("pageSize"));
                            requestPage(0);
                        })));

        searchBox = new SolroviaInput(font, contentLeft, contentTop,
                Math.max(120, contentWidth - 250), 18,
                Component.translatable("screen.maralyschat.search"));
        searchBox.setMaxLength(256);
        searchBox.setHint(Component.translatable("screen.maralyschat.search"));
        addRenderableWidget(searchBox);
        searchButton = button(contentLeft + Math.max(120, contentWidth - 242), contentTop, 70, 20,
                Component.translatable("screen.maralyschat.search_button"), ignored -> requestPage(0));
        auditDateFromBox = new SolroviaInput(font, contentLeft, contentTop, 100, 18,
                Component.literal("От ДД.ММ.ГГГГ"));
        // Ten characters is exactly one date in the DD.MM.YYYY form.
        auditDateFromBox.setMaxLength(10);
        auditDateFromBox.setHint(Component.literal("От ДД.ММ.ГГГГ"));
        addRenderableWidget(auditDateFromBox);
        auditDateToBox = new SolroviaInput(font, contentLeft, contentTop, 100, 18,
                Component.literal("До ДД.ММ.ГГГГ"));
        auditDateToBox.setMaxLength(10);
        auditDateToBox.setHint(Component.literal("До ДД.ММ.ГГГГ"));
        addRenderableWidget(auditDateToBox);
        auditActorBox = new SolroviaInput(font, contentLeft, contentTop, 120, 18,
                Component.literal("Администратор"));
        auditActorBox.setMaxLength(128);
        auditActorBox.setHint(Component.literal("Администратор"));
        addRenderableWidget(auditActorBox);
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
        logChannelButton = button(contentLeft + Math.max(198, contentWidth - 164), contentTop, 100, 20,
                logChannelLabel(), ignored -> cycleLogChannel());
        logPlayerBox = new SolroviaInput(font, contentLeft, contentTop, 150, 18,
                Component.literal("Игрок"));
        logPlayerBox.setHint(Component.literal("Игрок / ник"));
        logPlayerBox.setMaxLength(64);
        addRenderableWidget(logPlayerBox);
        // The bottom row sits 38px above the panel's bottom edge. Each button starts 8px after the
        // one before it, for example 230 + 90 + 8 = 328.
        previousPageButton = button(contentLeft, panelTop() + panelHeight() - 38, 28, 20,
                Component.literal("<"), ignored -> requestPage(Math.max(0, ClientAdminDataState.page() - 1)));
        nextPageButton = button(contentLeft + 34, panelTop() + panelHeight() - 38, 28, 20,
                Component.literal(">"), ignored -> requestPage(ClientAdminDataState.page() + 1));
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
        openHelpButton = button(contentLeft, contentTop, Math.min(220, contentWidth), 20,
                Component.literal("Открыть полную документацию"),
                ignored -> minecraft.setScreen(new HelpDocumentationScreen(this)));
        staffNameBox = new SolroviaInput(font, contentLeft, contentTop,
                Math.max(120, contentWidth - 280), 18,
                Component.translatable("screen.maralyschat.staff_name"));
        staffNameBox.setMaxLength(64);
        staffNameBox.setHint(Component.translatable("screen.maralyschat.staff_name"));
        addRenderableWidget(staffNameBox);
        staffRoleButton = button(contentLeft + Math.max(128, contentWidth - 272), contentTop, 130, 20,
                Component.literal(staffRole.displayName()), ignored -> cycleStaffRole());
        appointStaffButton = button(contentLeft + Math.max(266, contentWidth - 134), contentTop, 100, 20,
                Component.literal("Изменить роль"), ignored -> {
                    // The role comes from the current cycle button, and the list is reloaded from
                    // the first page so the change shows.
                    send(AdminAction.SET_STAFF_ROLE, selectedStaffName(), staffRole.name(), 0);
                    requestPage(0);
                });
        removeStaffButton = button(contentLeft, contentTop + 26, 130, 20,
                Component.literal("Удалить администратора"), ignored -> {
                    send(AdminAction.REMOVE_STAFF, selectedStaffName(), "", 0);
                    requestPage(0);
                });
        staffPermissionsButton = button(contentLeft + 138, contentTop + 26, 150, 20,
                Component.literal("Индивидуальные права"), ignored -> {
                    String name = selectedStaffName();
                    // The permission editor opens only when a staff name is selected.
                    if (!name.isEmpty()) {
                        minecraft.setScreen(new StaffPermissionScreen(this, name, staffRole));
                    }
                });
        staffDisableButton = button(contentLeft + 296, contentTop + 26, 150, 20,
                Component.literal("Отключить доступ"), ignored -> {
                    if (!selectedStaffName().isBlank()) {
                        // A staff row whose deleted() flag is set gets 0 (restore access), any
                        // other row gets 1, and with no row selected the default is 1, so the
                        // button toggles against the row's current state.
                        boolean disable = selectedRow == null || !selectedRow.deleted();
                        send(AdminAction.SET_STAFF_DISABLED, selectedStaffName(), "", disable ? 1 : 0);
                        requestPage(0);
                    }
                });
        addStaffButton = button(contentLeft, contentTop + 26, 180, 20,
                Component.literal("Добавить администратора"),
                ignored -> minecraft.setScreen(new StaffAddScreen(this)));
        // Back steps out one level at a time: from history to player details, then from details to
        // the list, and only that second step drops the selected row.
        playerBackButton = button(contentLeft, contentTop, 110, 20, Component.literal("Назад"), ignored -> {
            if (playerHistoryView) {
                playerHistoryView = false;
                playerHistoryScroll = 0;
            } else {
                playerDetailsView = false;
                selectedRow = null;
            }
            updateWidgetVisibility();
            // The list is reloaded at the current page only after leaving details, so returning
            // from history alone does not refetch.
            if (!playerDetailsView) {
                requestPage(ClientAdminDataState.page());
            }
        });
        playerWarnButton = button(contentLeft + 118, contentTop, 150, 20,
                Component.literal("Выдать предупреждение"), ignored -> warnSelectedPlayer());
        playerMuteButton = button(contentLeft + 276, contentTop, 110, 20,
                Component.literal("Выдать мут"), ignored -> muteSelectedPlayer());
        playerHistoryButton2 = button(contentLeft + 394, contentTop, 145, 20,
                Component.literal("Вся история"), ignored -> loadSelectedPlayerHistory());

        // Player and reason split the row in two with an 8px gap. Example: width 500 gives a
        // player box of 246 at 0 and a reason box of 246 at 254, ending at 500; each is at least
        // 110.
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
        // The duration starts at 12 hours. The box also accepts "permanent", which fits in the
        // 16-character limit.
        moderationDurationBox.setValue("12h");
        addRenderableWidget(moderationDurationBox);
        moderationScopeButton = button(contentLeft + Math.max(80, contentWidth / 5) + 8, contentTop + 27,
                Math.max(100, contentWidth / 5), 20, moderationScopeLabel(), ignored -> cycleModerationScope());
        int actionX = moderationScopeButton.getX() + moderationScopeButton.getWidth() + 8;
        // The three action buttons share the width right of the scope button minus a 16px margin.
        // Example: actionX 300 and right edge 800 give (800 - 300 - 16) / 3 = 161 each, with a
        // floor of 70.
        int actionWidth = Math.max(70, (contentLeft + contentWidth - actionX - 16) / 3);
        warnPlayerButton = button(actionX, contentTop + 27, actionWidth, 20,
                Component.literal("Предупредить"), ignored -> warnFromPanel());
        mutePlayerButton = button(actionX + actionWidth + 8, contentTop + 27, actionWidth, 20,
                Component.literal("Выдать мут"), ignored -> muteFromPanel());
        // Unmute fills whatever is left up to the right edge, so rounding in actionWidth never
        // leaves a gap; it is at least 60 wide.
        unmutePlayerButton = button(actionX + 2 * (actionWidth + 8), contentTop + 27,
                Math.max(60, contentLeft + contentWidth - (actionX + 2 * (actionWidth + 8))), 20,
                Component.literal("Снять мут"),
                ignored -> send(AdminAction.UNMUTE_PLAYER, moderationPlayerBox.getValue(), "", 0));
        moderationCommentBox = new SolroviaInput(font, contentLeft, contentTop + 54, contentWidth, 18,
                Component.literal("Внутренний комментарий"));
        moderationCommentBox.setHint(Component.literal("Внутренний комментарий (не виден игроку)"));
        moderationCommentBox.setMaxLength(1_024);
        addRenderableWidget(moderationCommentBox);
        removeWarningButton = button(contentLeft, contentTop + 81, 150, 20,
                Component.literal("Снять выбранное предупреждение"), ignored -> {
                    // Only rows from the "WARNING" channel can be removed, and the row id is sent
                    // as the warning to remove.
                    if (selectedRow != null && selectedRow.channel().equals("WARNING")) {
                        send(AdminAction.REMOVE_WARNING, moderationPlayerBox.getValue(),
                                selectedRow.id().toString(), 0);
                        requestPage(ClientAdminDataState.page());
                    }
                });
        layoutStaffAndModerationWidgets(contentLeft, contentTop, contentWidth);

        // Visibility is applied before any data request, so only the selected section's widgets
        // show while its data loads.
        updateWidgetVisibility();
        // Management loads dashboard data, and data sections load their first page. Any other
        // section requests nothing.
        if (selected == Section.MANAGEMENT) {
            requestDashboardData();
        } else if (isDataSection()) {
            requestPage(0);
        }
    }

}
