package ru.solrovia.maralyschat.client;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import ru.solrovia.maralyschat.security.Permission;

public final class AdminPanelScreen extends Screen {
    private enum MuteScopeForm {
        ALL("Все каналы"),
        GLOBAL("Глобальный"),
        LOCAL("Локальный"),
        CLAN("Клановый"),
        ADMIN("Персонал");

        private final String title;

        MuteScopeForm(String title) {
            this.title = title;
        }
    }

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
            // For "logs" this gives "screen.maralyschat.section.logs" and
            // "screen.maralyschat.section.logs.description".
            this.translationKey = "screen.maralyschat.section." + name;
            this.descriptionKey = this.translationKey + ".description";
            this.anyPermissions = anyPermissions;
        }

        /**
         * True when any listed permission's bit is set. An empty list would always give false.
         */
        private boolean visible(long mask) {
            for (Permission anyPermission : anyPermissions) {
                // Each permission is one bit of the mask at its ordinal, so reordering Permission
                // changes which bit it reads. Java takes a long shift distance mod 64, so ordinals
                // above 63 would reuse low bits.
                if ((mask & (1L << anyPermission.ordinal())) != 0L) return true;
            }
            return false;
        }
    }

    private Section selected;
    private Button searchButton;
    private Button exportButton;
    private Button previousPageButton;
    private Button nextPageButton;
    private Button archiveFilterButton;
    private EditBox searchBox;

    private int contentLeft() {
        // The menu column is a third of the panel, capped at 190. With panelLeft 12 and panelWidth
        // 680: 12 + 10 + 190 = 212, and content starts at 234.
        int menuRight = panelLeft() + 16 - 6 + Math.min(190, panelWidth() / 3);
        return menuRight + 22;
    }

    /**
     * These are the sections that use the search, pager and row-action widgets.
     */
    private boolean isDataSection() {
        return selected == Section.LOGS
                || selected == Section.ADMINISTRATION
                || selected == Section.ARCHIVE
                || selected == Section.MODERATION
                || selected == Section.AUDIT;
    }

    private Button auditCategoryButton;
    private Button auditRefreshButton;
    private int auditPageSize = 30;
    private int logPageSize = 11;
    private Button deleteMessageButton;
    private Button openDetailsButton;
    private Button copyRowButton;
    private Button playerHistoryButton;
    private Button moderateRowButton;
    private boolean playerDetailsView;
    private void layoutDataWidgets() {
        int left = contentLeft();
        // Content runs to 16 px inside the panel's right edge.
        int contentWidth = panelLeft() + panelWidth() - left - 16;
        final int gap = 8;
        if (selected == Section.AUDIT) {
            layoutAuditWidgets(left, contentWidth, gap);
            layoutBottomActions(left, contentWidth);
            return;
        }

        // With contentWidth 500, LOGS gets 100 and the other sections get 70.
        final int findWidth = selected == Section.LOGS
                ? Mth.clamp(contentWidth / 5, 88, 112)
                : Mth.clamp(contentWidth / 5, 54, 70);
        // Narrow logs layout puts the search box on its own full-width row, with the filter and
        // find buttons splitting the row below it. This relies on the search box Y already being
        // set.
        if (selected == Section.LOGS && compactSearchLayout()) {
            int rowGap = 6;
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
        // For LOGS at contentWidth 500: 100 + 8 + 100 + 8 = 216 reserved, leaving 284 for the
        // field.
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
        // This runs last, and it sets the export button's X, Y and width, so its values are the
        // ones kept.
        layoutBottomActions(left, contentWidth);
    }

    private void layoutAuditWidgets(int left, int contentWidth, int gap) {
        int top = searchBox.getY();
        searchBox.setX(left);
        searchBox.setY(top);
        // Each audit button is a fifth of the width, clamped to 90..150. At 600 that is 120,
        // leaving 600 - 360 - 24 = 216 for search.
        int buttonWidth = Math.min(150, Math.max(90, contentWidth / 5));
        int searchWidth = Math.max(1, contentWidth - buttonWidth * 3 - gap * 3);
        searchBox.setWidth(searchWidth);
        placeAudit(searchButton, left + searchWidth + gap, top, buttonWidth);
        placeAudit(auditCategoryButton, left + searchWidth + gap + buttonWidth + gap, top, buttonWidth);
        // The refresh button's width is whatever remains after the search box, two buttons and
        // three gaps.
        placeAudit(auditRefreshButton, left + searchWidth + gap * 2 + buttonWidth * 2, top, Math.max(1, contentWidth - searchWidth - buttonWidth * 2 - gap * 3));
    }

    private void placeAudit(AbstractWidget widget, int x, int y, int width) {
        widget.setX(x);
        widget.setY(y);
        // Width never drops below 1, even when the content area is very narrow.
        widget.setWidth(Math.max(1, width));
    }
    private void layoutBottomActions(int left, int contentWidth) {
        // The bottom action row sits 38 px above the panel's bottom edge.
        int y = panelTop() + panelHeight() - 38;
        int exportWidth = Math.min(126, contentWidth);
        int exportX = left + contentWidth - exportWidth;
        exportButton.setX(exportX);
        exportButton.setWidth(exportWidth);
        // Below 430 px the bar becomes three rows: pager and export at y - 46, three actions at y
        // - 23, and two actions at y.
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
                // The last button takes the rounding remainder so the row ends exactly at the
                // right edge. At 401 the widths are 130, 130 and 131.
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

        // The first 70 px hold the two pager buttons at left and left + 34.
        int actionLeft = left + 70;
        int gap = 5;
        // Only LOGS stops the actions short of the export button.
        int actionRight = selected == Section.LOGS ? exportX - gap : left + contentWidth;
        // The floor of 100 keeps the weighted widths usable when the row is cramped. The weights
        // add up to 100.
        int available = Math.max(100, actionRight - actionLeft - gap * 4);
        Button[] actions = {deleteMessageButton, openDetailsButton, copyRowButton, playerHistoryButton, moderateRowButton};
        int[] weights = {24, 16, 15, 25, 20};
        int x = actionLeft;
        for (int index = 0; index < actions.length; index++) {
            // The last button fills up to actionRight. At contentWidth 600 outside LOGS, available
            // is 510, the widths are 122, 81, 76 and 127, and the last gets 104.
            int width = index == actions.length - 1 ? actionRight - x : Math.max(38, available * weights[index] / 100);
            actions[index].setX(x);
            actions[index].setY(y);
            actions[index].setWidth(Math.max(1, width));
            x += width + gap;
        }
    }

    private void updatePagerButtons() {
        // This can be called before the pager buttons have been created.
        if (previousPageButton == null || nextPageButton == null) return;
        // These page sizes must match the ones in pageText, or the label and the pager will
        // disagree.
        int pageSize = switch (selected) {
            case LOGS -> logPageSize;
            case ADMINISTRATION -> 20;
            case AUDIT -> auditPageSize;
            default -> 20;
        };
        int total = ClientAdminDataState.totalRows();
        int page = ClientAdminDataState.page();
        // Ceiling division: 45 rows at 20 per page gives 3 pages. Zero rows gives 0 pages, so next
        // stays disabled. The page is zero-based.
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
        // The label always shows at least "1 of 1", even with no rows.
        int totalPages = pageSize <= 0 ? 1 : Math.max(1, (total + pageSize - 1) / pageSize);
        return "Страница " + (ClientAdminDataState.page() + 1) + " из " + totalPages + " • " + unit + " " + total;
    }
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
     * Below 260 px of content the logs search splits into two rows.
     */
    private boolean compactSearchLayout() {
        int contentWidth = panelLeft() + panelWidth() - contentLeft() - 16;
        return contentWidth < 260;
    }

    private boolean compactDataLayout() {
        int contentWidth = panelLeft() + panelWidth() - contentLeft() - 16;
        return contentWidth < 430;
    }

    private int dataBottomReserve() {
        // Compact mode reserves 104 instead of 58 because the pager and the actions take two extra
        // rows.
        return compactDataLayout() ? 104 : 58;
    }
    private int dataRowsTop(int menuTop) {
        if (selected == Section.LOGS && compactSearchLayout()) return menuTop + 128;
        if (selected == Section.AUDIT) return menuTop + (compactSearchLayout() ? 144 : 90);
        if (selected == Section.LOGS) return menuTop + 88;
        if (selected == Section.ADMINISTRATION && playerDetailsView) return menuTop + 190;
        if (selected == Section.ADMINISTRATION) return menuTop + 112;
        return menuTop + (selected == Section.ADMINISTRATION || selected == Section.ARCHIVE ? 104 : selected == Section.MODERATION ? 151 : 72);
    }

    private int panelWidth() {
        // The panel is 88% of the window, clamped to 680..1180, and never wider than the window
        // minus 24. At width 1000 that is 880. At width 600 it is 576, below the clamp minimum.
        return Math.min(width - 24, Mth.clamp((int) (width * 0.88F), 680, 1180));
    }

    private int panelHeight() {
        return Math.min(height - 24, Mth.clamp((int) (height * 0.88F), 430, 700));
    }

    private int panelLeft() {
        // Centres the panel horizontally. panelTop does the same vertically.
        return (width - panelWidth()) / 2;
    }

    private int panelTop() {
        return (height - panelHeight()) / 2;
    }


    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        // A black overlay with alpha 0x46 (about 27%) over the vanilla background.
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

    private static void drawSectionIcon(GuiGraphics graphics, Section section, int x, int y, int color) {
        // The colour is given as RGB, so full alpha is forced here.
        int argb = 0xFF000000 | color;
        // A switch statement: a Section without a case draws no icon.
        switch (section) {
            case MANAGEMENT -> {
                graphics.fill(x, y, x + 12, y + 2, argb);
                graphics.fill(x + 2, y + 4, x + 12, y + 6, argb);
                graphics.fill(x, y + 8, x + 9, y + 10, argb);
            }
            case LOGS, ARCHIVE -> {
                graphics.fill(x + 1, y, x + 11, y + 11, argb);
                // These dark strips are drawn after the filled block to cut lines into it, so the
                // order matters.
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
     * Only LOGS, ADMINISTRATION and HELP can appear here, in that order, whatever other bits the
     * mask has.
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

    private static boolean hasAny(long mask, Permission... permissions) {
        for (Permission permission : permissions) {
            if ((mask & (1L << permission.ordinal())) != 0L) return true;
        }
        return false;
    }
}
