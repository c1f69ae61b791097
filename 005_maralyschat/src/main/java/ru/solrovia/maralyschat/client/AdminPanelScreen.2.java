package ru.solrovia.maralyschat.client;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;
import ru.solrovia.maralyschat.network.AdminAction;
import ru.solrovia.maralyschat.network.AdminLogRow;
import ru.solrovia.maralyschat.network.ChatPayloads;

/**
 * Admin panel with a side menu of sections; picking a data section asks the server for the first
 * page of that view, while HELP opens its own screen instead of becoming the selected section.
 */
public final class AdminPanelScreen extends Screen {
    private static final ResourceLocation LOGO = ResourceLocation.fromNamespaceAndPath("maralyschat", "textures/gui/logo_mark.png");
    private final List<Section> sections;
    private Section selected;
    private EditBox searchBox;
    private int logScroll;

    private EditBox staffNameBox;
    private Button staffRoleButton;
    private Button appointStaffButton;
    private Button removeStaffButton;
    private Button staffPermissionsButton;
    private Button staffDisableButton;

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
    /**
     * NaN marks "not yet drawn", so the first render puts the menu highlight straight on the
     * selected row instead of sliding in from the top.
     */
    private float activeMenuY = Float.NaN;
    private Button dashboardFindPlayerButton;
    private Button dashboardClearChatButton;
    private Button dashboardToggleChatButton;
    private Button dashboardLogsButton;
    private Button dashboardSettingsButton;
    private boolean managementDashboard = true;
    private int dashboardScroll;
    private boolean formChatEnabled = true;
    private boolean managementLoaded;
    private AdminLogRow selectedRow;
    /**
     * Insertion-ordered and duplicate-free; cleared whenever another menu section is picked.
     */
    private final LinkedHashSet<UUID> selectedMessageIds = new LinkedHashSet<>();

    private void initDashboardWidgets() {
        dashboardFindPlayerButton = flatButton(0, 0, 1, 18,
                Component.literal("Найти игрока"), button -> {selected = Section.MODERATION; updateWidgetVisibility(); moderationPlayerBox.setFocused(true);});
        dashboardClearChatButton = button(0, 0, 1, 18,
                Component.literal("Очистить чат"), button -> send(AdminAction.CLEAR_VISIBLE_HISTORY, "", "", 0));
        dashboardToggleChatButton = button(0, 0, 1, 18,
                Component.literal("Отключить чат"), button -> {
            // The form is loaded before flipping so the toggle inverts the loaded value rather
            // than the default true.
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

    private void updateDashboardLabels() {
        if (dashboardToggleChatButton != null) {
            dashboardToggleChatButton.setMessage(Component.literal(formChatEnabled ? "Отключить чат" : "Включить чат"));
        }
        if (dashboardSettingsButton != null) {
            dashboardSettingsButton.setMessage(Component.literal("Настройки каналов"));
        }
    }

    private void requestDashboardData() {
        // Asks for page 0 of three views with an empty filter, each request carrying its own
        // sequence number.
        for (String view : new String[]{"LOGS", "MODERATION", "AUDIT"}) {
            PacketDistributor.sendToServer(new ChatPayloads.AdminPageRequestPayload(ClientSequence.next(), view, 0, ""));
        }
    }

    @Override
    public void tick() {
        super.tick();
    }

    private void layoutDashboardWidgets() {
        int contentLeft = contentLeft();
        int contentWidth = panelLeft() + panelWidth() - contentLeft - 16;
        // The side column takes 31% of the content width, kept within 220..330; for example 800
        // gives 248 and 600 gives 220.
        int sideWidth = Mth.clamp(contentWidth * 31 / 100, 220, 330);
        int mainWidth = Math.max(180, contentWidth - sideWidth - 8);
        int gap = 8;
        int sidePadding = 10;
        int actionWidth = Math.max(1, mainWidth - sidePadding * 2);
        int tileWidth = Math.max(1, (actionWidth - gap) / 2);
        // Subtracting the scroll moves the tiles up as the dashboard scrolls; handleDashboardClick
        // adds it back to hit-test in unscrolled coordinates.
        int tileY = dashboardActionTop() + 8 - dashboardScroll;
        int dashboardViewportTop = dashboardContentTop();
        int dashboardViewportBottom = panelTop() + panelHeight() - 12;
        AbstractWidget[] actions = {
                dashboardFindPlayerButton, dashboardLogsButton
        };
        for (int index = 0; index < actions.length; index++) {
            // Two tiles per row, with rows 54 px apart.
            int tileX = contentLeft + sidePadding + (index % 2) * (tileWidth + gap);
            int tileCellY = tileY + (index / 2) * 54;
            place(actions[index], tileX, tileCellY, tileWidth);
            actions[index].setHeight(28);
            // A tile is shown only when all 28 px of it fit inside the viewport, so a partly
            // scrolled-out tile is hidden rather than drawn over the header.
            actions[index].visible = selected == Section.MANAGEMENT && managementDashboard
                    && tileCellY >= dashboardViewportTop && tileCellY + 28 <= dashboardViewportBottom;
        }

        // Extra section height grows by a third of the panel height above 650, capped at 20; for
        // example a height of 680 gives 10, and 650 or less gives 0.
        int sectionExpansion = dashboardCompact() ? 0 : Math.max(0, Math.min(20, (panelHeight() - 650) / 3));
        int sectionHeight = dashboardCompact() ? 108 : 164 + sectionExpansion;
        int verticalGap = dashboardCompact() ? 8 : 12;
        int statsTop = dashboardContentTop() + 20;
        int rowTop = statsTop + (dashboardCompact() ? 58 : 76);
        int eventsTop = rowTop + sectionHeight + verticalGap;
        int halfWidth = Math.max(1, (contentWidth - 8) / 2);
        // These three buttons are built but always hidden in this layout.
        dashboardClearChatButton.visible = false;
        dashboardToggleChatButton.visible = false;
        dashboardSettingsButton.visible = false;
    }

    private void layoutStaffAndModerationWidgets(int contentLeft, int textY, int contentWidth) {
        int gap = 6;
        int first = Math.max(1, contentWidth * 46 / 100);
        int role = Math.max(1, contentWidth * 27 / 100);
        place(staffNameBox, contentLeft, textY, first);
        place(staffRoleButton, contentLeft + first + gap, textY, role);
        // The last widget in each row takes the remaining width, so rounding from the percentages
        // ends up there and the row spans exactly contentWidth.
        place(appointStaffButton, contentLeft + first + role + gap * 2, textY, contentWidth - first - role - gap * 2);
        int third = Math.max(1, (contentWidth - gap * 2) / 3);
        place(removeStaffButton, contentLeft, textY + 26, third);
        place(staffPermissionsButton, contentLeft + third + gap, textY + 26, third);
        // Staff and moderation widgets are both placed on the rows starting at textY.
        place(staffDisableButton, contentLeft + (third + gap) * 2, textY + 26, contentWidth - (third + gap) * 2);

        int wideHalf = Math.max(1, (contentWidth - gap) / 2);
        place(moderationPlayerBox, contentLeft, textY, wideHalf);
        place(moderationReasonBox, contentLeft + wideHalf + gap, textY, contentWidth - wideHalf - gap);
        int durationWidth = Math.max(1, contentWidth * 16 / 100);
        int scopeWidth = Math.max(1, contentWidth * 20 / 100);
        place(moderationDurationBox, contentLeft, textY + 27, durationWidth);
        place(moderationScopeButton, contentLeft + durationWidth + gap, textY + 27, scopeWidth);
        int actionsLeft = contentLeft + durationWidth + scopeWidth + gap * 2;
        int actionsWidth = Math.max(1, contentWidth - (actionsLeft - contentLeft));
        int thirdAction = Math.max(1, (actionsWidth - gap * 2) / 3);
        place(warnPlayerButton, actionsLeft, textY + 27, thirdAction);
        place(mutePlayerButton, actionsLeft + thirdAction + gap, textY + 27, thirdAction);
        // The width is taken up to the right edge, so the unmute button absorbs the rounding left
        // by the thirds.
        place(unmutePlayerButton, actionsLeft + (thirdAction + gap) * 2, textY + 27,
                contentLeft + contentWidth - (actionsLeft + (thirdAction + gap) * 2));
        place(moderationCommentBox, contentLeft, textY + 54, contentWidth);
        place(removeWarningButton, contentLeft, textY + 77, Math.min(contentWidth, 260));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; other buttons go straight to the default handling.
        if (button == 0) {
            // These values must stay equal to the menu geometry in render, or clicks land on the
            // wrong row.
            int menuLeft = panelLeft() + 10, menuTop = panelTop() + 48;
            int menuWidth = Math.min(190, panelWidth() / 3);
            for (int index = 0; index < sections.size(); index++) {
                // Rows are 25 px apart and 22 px tall, so the 3 px between rows takes no click.
                int rowTop = menuTop + index * 25;
                if (mouseX >= menuLeft && mouseX < menuLeft + menuWidth && mouseY >= rowTop && mouseY < rowTop + 22) {
                    if (sections.get(index) == Section.HELP) {
                        minecraft.setScreen(new HelpDocumentationScreen(this));
                    } else {
                        // Switching section drops the row selection, the chosen messages and the
                        // player history state, so none of them carry over to another view.
                        selected = sections.get(index); selectedRow = null; selectedMessageIds.clear();
                        playerDetailsView = false; playerHistoryView = false; playerHistoryScroll = 0;
                        updateWidgetVisibility(); if (isDataSection()) requestPage(0);
                    }
                    return true;
                }
            }
            // The menu is tested first, then the log rows, then the dashboard areas; the first one
            // that handles the click ends it.
            if (isDataSection() && selectLogRow(mouseX, mouseY)) return true;
            if (selected == Section.MANAGEMENT && managementDashboard && handleDashboardClick(mouseX, mouseY)) return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 257 and 335 are the GLFW codes for Enter and keypad Enter; either one runs the search
        // from page 0.
        if (searchBox != null && searchBox.isFocused() && (keyCode == 257 || keyCode == 335)) {
            requestPage(0);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (selected == Section.LOGS && !playerHistoryView && mouseX >= contentLeft()) {
            int dataTop = dataRowsTop(panelTop() + 48);
            int listHeight = Math.max(1, panelTop() + panelHeight() - dataBottomReserve() - dataTop);
            // Rows are 38 px tall; the maximum is how far the list overflows its area, so a list
            // that fits does not take the scroll.
            int maximum = Math.max(0, ClientAdminDataState.rows().size() * 38 - listHeight);
            if (maximum > 0) {
                // Signum makes each wheel notch move exactly one row whatever the scroll size; for
                // example 0 goes to 38 on a downward notch, then is clamped to the maximum.
                logScroll = net.minecraft.util.Mth.clamp(logScroll - (int) Math.signum(scrollY) * 38, 0, maximum);
                return true;
            }
        }
        // Player history always takes the scroll, even when the maximum is 0 and the offset stays
        // at 0.
        if (selected == Section.ADMINISTRATION && playerHistoryView) {
            int visibleRows = ClientAdminDataState.rows("LOGS").size(), maximum = Math.max(0, visibleRows * 30 - Math.max(1, panelHeight() - 260));
            playerHistoryScroll = net.minecraft.util.Mth.clamp(playerHistoryScroll - (int) Math.signum(scrollY) * 48, 0, maximum);
            return true;
        }
        if (selected == Section.MANAGEMENT && managementDashboard && mouseX >= contentLeft()) {
            int maximum = dashboardScrollMaximum();
            if (maximum > 0) {
                dashboardScroll = net.minecraft.util.Mth.clamp(
                        dashboardScroll - (int) Math.signum(scrollY) * 48, 0, maximum);
                // Layout is redone at once because tile positions and visibility depend on
                // dashboardScroll.
                layoutDashboardWidgets();
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private int dashboardScrollMaximum() {
        // The compact dashboard never scrolls.
        if (dashboardCompact()) return 0;
        int bottom = dashboardActionTop() + 45;
        int viewportBottom = panelTop() + panelHeight() - 12;
        return Math.max(0, bottom - viewportBottom);
    }

    private boolean handleDashboardClick(double mouseX, double mouseY) {
        // Hit tests use unscrolled dashboard coordinates.
        mouseY += dashboardScroll;
        int left = contentLeft();
        int width = panelLeft() + panelWidth() - left - 16;
        int gap = 8;
        int statWidth = Math.max(1, (width - gap * 2) / 3);
        int statTop = dashboardContentTop() + 20;
        for (int index = 0; index < 3; index++) {
            int statLeft = left + index * (statWidth + gap);
            if (mouseX < statLeft || mouseX >= statLeft + statWidth || mouseY < statTop || mouseY >= statTop + 62) {
                continue;
            }
            if (index == 0 || index == 1) {
                selected = Section.MODERATION;
                updateWidgetVisibility();
                requestPage(0);
            } else if (index == 2) {
                selected = Section.LOGS;
                updateWidgetVisibility();
                requestPage(0);
            }
            return true;
        }
        int afterStats = statTop + (dashboardCompact() ? 58 : 76);
        int chartWidth = Math.max(1, (width - gap) / 2);
        boolean compactDashboard = dashboardCompact();
        // These sizes repeat the ones in layoutDashboardWidgets; both must change together or
        // clicks miss the drawn sections.
        int extraHeight = compactDashboard ? 0 : Math.max(0, Math.min(20, (panelHeight() - 650) / 3));
        int chartHeight = compactDashboard ? 108 : 164 + extraHeight;
        int districtTop = compactDashboard ? afterStats + chartHeight + 8 : afterStats + chartHeight + 12;
        // Only the right half of the first chart row takes a click; its left half falls through.
        if (mouseX >= left + chartWidth + gap && mouseX < left + width && mouseY >= afterStats && mouseY < afterStats + chartHeight) {
            selected = Section.MODERATION;
            updateWidgetVisibility();
            requestPage(0);
            return true;
        }
        if (mouseX >= left && mouseX < left + chartWidth && mouseY >= districtTop
                && mouseY < districtTop + chartHeight) {
            selected = Section.AUDIT;
            updateWidgetVisibility();
            requestPage(0);
            return true;
        }
        if (mouseX >= left + chartWidth + gap && mouseX < left + width && mouseY >= districtTop
                && mouseY < districtTop + chartHeight) {
            selected = Section.MODERATION;
            updateWidgetVisibility();
            requestPage(0);
            return true;
        }
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        updatePagerButtons();
        // The form is filled once the general settings have arrived, and only once per load.
        if (selected == Section.MANAGEMENT && !managementLoaded && ClientAdminSettingsState.general() != null) {
            loadManagementForm();
        }
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int left = panelLeft(), top = panelTop(), panelWidth = panelWidth(), panelHeight = panelHeight();
        UiDrawing.drawPanel(graphics, left, top, left + panelWidth, top + panelHeight);
        UiDrawing.drawDivider(graphics, left, top + 40, left + panelWidth);

        // Draws the 563×327 area at (38, 156) of the 640×640 texture, scaled down to 25×15.
        graphics.blit(LOGO, left + 16, top + 11, 25, 15, 38.0F, 156.0F, 563, 327, 640, 640);
        int titleX = left + 48;
        graphics.drawString(font, "SOLROVIA CHAT", titleX, top + 14, -526347, true);
        graphics.drawString(font, "АДМИН-ПАНЕЛЬ", titleX + font.width("SOLROVIA CHAT") + 12, top + 14, -42486, true);
        int menuLeft = left + 10, menuTop = top + 48;
        int menuWidth = Math.min(190, panelWidth / 3);
        graphics.fill(menuLeft + menuWidth + 7, menuTop, menuLeft + menuWidth + 8, top + panelHeight - 12, 620756991);
        // If selected is not in the menu list, the highlight falls back to the first row.
        int selectedIndex = Math.max(0, sections.indexOf(selected));
        float targetTop = menuTop + selectedIndex * 25f;
        // Each frame moves the highlight 22% of the remaining distance, so how fast it slides
        // depends on the frame rate.
        activeMenuY = Float.isNaN(activeMenuY) ? targetTop : Mth.lerp(0.22f, activeMenuY, targetTop);
        UiDrawing.roundedRect(graphics, menuLeft, Math.round(activeMenuY), menuLeft + menuWidth,
                Math.round(activeMenuY) + 22, 4, -451142628);
        graphics.fill(menuLeft, Math.round(activeMenuY) + 3, menuLeft + 2, Math.round(activeMenuY) + 19, -42486);
        for (int index = 0; index < sections.size(); index++) {
            Section section = sections.get(index);
            int rowTop = menuTop + index * 25;
            boolean active = section == selected;
            drawSectionIcon(graphics, section, menuLeft + 10, rowTop + 6, active ? -42486 : -6710887);
            graphics.drawString(font, Component.translatable(section.translationKey), menuLeft + 29, rowTop + 7, active ? -526347 : -6710887, false);
        }

        int contentLeft = menuLeft + menuWidth + 22;
        graphics.drawString(font, Component.translatable(selected.translationKey), contentLeft, menuTop + 2, -526347, false);
        UiDrawing.drawDivider(graphics, contentLeft, menuTop + 17, left + panelWidth - 16);
        if (selected != Section.MANAGEMENT) {
            int headerTextRight = left + panelWidth - 16;
            // The scissor keeps a long description inside the header band; the Math.max keeps the
            // clip at least 1 px wide.
            graphics.enableScissor(contentLeft, menuTop + 21, Math.max(contentLeft + 1, headerTextRight), menuTop + 40);
            Component description = selected == Section.LOGS && playerHistoryActive
                    ? Component.literal("История игрока: " + playerHistoryName + " • фильтр активен")
                    : selected == Section.LOGS && !logFilterSummary.isBlank()
                    ? Component.literal("Фильтр активен: " + logFilterSummary)
                    : Component.translatable(selected.descriptionKey);
            graphics.drawString(font, description, contentLeft, menuTop + 25, -6710887, false);
            graphics.disableScissor();
        }
        drawProfileHeader(graphics, left, top, panelWidth);
        if (selected == Section.MANAGEMENT && managementDashboard) {
            renderManagementDashboardV2(graphics, contentLeft, dashboardContentTop());
        } else if (selected == Section.HELP) {
            renderHelp(graphics, contentLeft, menuTop + 82);
        } else if (selected == Section.PRINCIPALS) {
            graphics.drawString(font, "Защищённые учётные записи", contentLeft, menuTop + 78, -6710887, false);
            graphics.drawString(font, "Owner_Sample — Владелец", contentLeft, menuTop + 94, -526347, false);
            graphics.drawString(font, "Chief_Sample — Главный администратор", contentLeft, menuTop + 108, -526347, false);
        } else if (selected == Section.ADMINISTRATION || isDataSection()) {
            renderLogRows(graphics, contentLeft, dataRowsTop(menuTop));
        }
        // Widgets are drawn last, so they sit over the custom drawing above.
        for (Renderable renderable : renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawDashboardFooter(GuiGraphics graphics, int left, int top, int panelWidth, int panelHeight) {
        int footerTop = top + panelHeight - 33;
        UiDrawing.drawDivider(graphics, left + 1, footerTop, left + panelWidth - 1);
        graphics.drawString(font, "SOLROVIA CHAT 1.0.0", left + 16, footerTop + 12, -6710887, false);
        graphics.drawString(font, "●  Сервер подключен", left + 180, footerTop + 12, -9054645, false);
        // Local time is read on every call, so the clock follows the system clock without any
        // stored state.
        String clock = DateTimeFormatter.ofPattern("HH:mm").format(LocalTime.now());
        String indicators = clock + "   |   RU   |   CAPS ●";
        graphics.drawString(font, indicators, left + panelWidth - 16 - font.width(indicators), footerTop + 12, -6710887, false);
    }

    private void renderAdministrationExtras(GuiGraphics graphics, int contentLeft) {}

}
