/*
 * Client-side screens for a staff-monitoring feature, opened from server replies through the
 * static open* methods. Each open* method either refreshes the matching screen already on display
 * or opens a new one, remembering a parent screen to return to. From there the screens form a
 * chain: staff list, staff details, then the command log or the private-message log; a reputation
 * list leads to reputation details; and a separate screen shows online statistics. Buttons send
 * request payloads to the server, and the replies come back through the open* methods. Paged
 * screens keep page and search state in fields and rebuild their widgets after every change, so
 * each init() recomputes page size and clamps the page.
 */
package ru.solrovia.staffmonitor.client;

import com.mojang.authlib.GameProfile;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

import ru.solrovia.staffmonitor.StaffPayloads;

/**
 * Holds only static entry points and nested screen classes; every open* method reads and replaces
 * the current screen of the single Minecraft client instance.
 */
public final class StaffClientScreens {
    /**
     * Packed ARGB colour values passed straight to GuiGraphics.fill and drawString calls
     * throughout the screens.
     */
    private static final int ORANGE = -2595069;
    private static final int LIGHT_ORANGE = -1543160;
    private static final int PRESSED_ORANGE = -4631040;
    private static final int ONLINE_GREEN = -11141223;
    private static final int WHITE = -921103;
    private static final int GRAY = -5789782;

    /**
     * Panel and border colours, also packed ARGB, shared by the panels, cards and buttons below.
     */
    private static final int DARK_PANEL = 2047346696;
    private static final int PANEL = -955774968;
    private static final int PANEL_HOVER = -1290135014;
    private static final int BUTTON_PANEL = -2595069;
    private static final int DISABLED_BORDER = 452984831;
    private static final int MAIN_BORDER = 788529151;
    private static final int ELEMENT_BORDER = 452984831;

    /**
     * Formatting an Instant with date fields needs a zone, so both formatters pin the client's
     * system default zone; server epoch-millisecond timestamps therefore show in the viewer's
     * local time.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
            .withZone(ZoneId.systemDefault());
    /**
     * Shorter pattern without the year, used for log rows where the time column is given 86 pixels
     * before the text begins.
     */
    private static final DateTimeFormatter COMMAND_DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM HH:mm")
            .withZone(ZoneId.systemDefault());

    private StaffClientScreens() {
    }

    /**
     * A reply while the list is already open updates it in place, so the search text and current
     * page survive a refresh. Otherwise a fresh list opens with no parent, and closing it falls
     * back to Screen's default close.
     */
    public static void openStaffMenu(List<StaffPayloads.StaffSummary> staff) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof StaffListScreen current) {
            current.updateStaff(staff);
            return;
        }
        minecraft.setScreen(new StaffListScreen(staff));
    }

    /**
     * An open details screen is refreshed in place only if it shows the same player, compared by
     * UUID. Otherwise a new details screen opens, and its parent is the staff list only when the
     * list is the current screen; in every other case the parent is null and "Назад" closes to no
     * screen.
     */
    public static void openStaffDetails(StaffPayloads.StaffDetails staff) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof StaffDetailsScreen current && current.samePlayer(staff.summary())) {
            current.updateStaff(staff);
            return;
        }
        StaffListScreen parent = minecraft.screen instanceof StaffListScreen list ? list : null;
        minecraft.setScreen(new StaffDetailsScreen(parent, staff));
    }

    /**
     * Unlike the staff list, the new reputation list takes whatever screen is current as its
     * parent (possibly a details screen or null), so "Назад" returns there.
     */
    public static void openReputationList(List<StaffPayloads.ReputationSummary> players) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof ReputationListScreen current) {
            current.updatePlayers(players);
            return;
        }

        Screen parent = minecraft.screen;
        minecraft.setScreen(new ReputationListScreen(parent, players));
    }

    /**
     * Same-player check by UUID, as for staff details; the parent is kept only when the current
     * screen is the reputation list, otherwise it is null.
     */
    public static void openReputationDetails(StaffPayloads.ReputationDetails details) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof ReputationDetailsScreen current && current.samePlayer(details.summary())) {
            current.updateDetails(details);
            return;
        }

        ReputationListScreen parent = minecraft.screen instanceof ReputationListScreen list ? list : null;
        minecraft.setScreen(new ReputationDetailsScreen(parent, details));
    }

    /**
     * The parent is whatever screen is current, so closing the statistics returns to the screen
     * that asked for them.
     */
    public static void openOnlineStats(StaffPayloads.OnlineStats stats) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof OnlineStatsScreen current) {
            current.updateStats(stats);
            return;
        }

        minecraft.setScreen(new OnlineStatsScreen(minecraft.screen, stats));
    }

    /**
     * Builds a player-head item carrying a profile made from the UUID and name, so the item
     * renderer can draw that player's face; the overload below does the same for reputation
     * summaries.
     */
    private static ItemStack createHead(StaffPayloads.StaffSummary staff) {
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        head.set(
                DataComponents.PROFILE,
                new ResolvableProfile(new GameProfile(staff.playerId(), staff.name()))
        );
        return head;
    }

    private static ItemStack createHead(StaffPayloads.ReputationSummary player) {
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        head.set(
                DataComponents.PROFILE,
                new ResolvableProfile(new GameProfile(player.playerId(), player.name()))
        );
        return head;
    }

    /**
     * Negative input is clamped to zero and time is cut down to whole minutes. Over a day only
     * days and hours are shown, e.g. 90,061,000 ms is 1501 minutes, giving "1 д 1 ч"; 5,400,000 ms
     * is 90 minutes, giving "1 ч 30 мин"; anything under 60,000 ms gives "<1 мин".
     */
    private static String formatDuration(long millis) {
        long safeMillis = Math.max(0L, millis);
        long totalMinutes = safeMillis / 60000L;
        if (totalMinutes == 0L) {
            return "<1 мин";
        }

        long days = totalMinutes / 1440L;
        long hours = (totalMinutes / 60L) % 24L;
        long minutes = totalMinutes % 60L;

        if (days > 0L) {
            return days + " д " + hours + " ч";
        }
        if (hours > 0L) {
            return hours + " ч " + minutes + " мин";
        }
        return minutes + " мин";
    }

    /**
     * Online status takes priority over the stored timestamp, and a timestamp of zero or below
     * counts as unknown rather than being formatted as an epoch date.
     */
    private static String lastSeen(StaffPayloads.StaffSummary staff) {
        if (staff.online()) {
            return "Сейчас в игре";
        }
        if (staff.lastSeen() <= 0L) {
            return "Последний вход неизвестен";
        }
        return "Последний вход: " + DATE_FORMAT.format(Instant.ofEpochMilli(staff.lastSeen()));
    }

    /**
     * The prefix may contain § formatting codes. A space is added only if the prefix does not
     * already end in whitespace, and §r resets the formatting so the name draws in the default
     * style: prefix "§c[A]" and name "Bob" give "§c[A] §rBob".
     */
    private static String displayName(StaffPayloads.StaffSummary staff) {
        String prefix = staff.prefix();
        if (prefix == null || prefix.isBlank()) {
            return staff.name();
        }
        return prefix + (Character.isWhitespace(prefix.charAt(prefix.length() - 1)) ? "" : " ") + "§r" + staff.name();
    }

    /**
     * Removes each § together with the character after it, so "§c[A] §rBob" becomes "[A] Bob"; a §
     * at the very end has no code after it and is kept. The plain form is used for search matching
     * and tooltips.
     */
    private static String plainDisplayName(StaffPayloads.StaffSummary staff) {
        String formatted = displayName(staff);
        StringBuilder plain = new StringBuilder(formatted.length());
        for (int index = 0; index < formatted.length(); index++) {
            char character = formatted.charAt(index);
            if (character == '§' && index + 1 < formatted.length()) {
                index++;
                continue;
            }
            plain.append(character);
        }
        return plain.toString();
    }

    /**
     * A width of zero or less means no limit. Otherwise the text is cut to the width left after
     * the "..." suffix and then the suffix is appended; if the width is narrower than the suffix,
     * only "..." remains.
     */
    private static String clip(Font font, String text, int width) {
        if (width <= 0 || font.width(text) <= width) {
            return text;
        }
        String suffix = "...";
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width(suffix))) + suffix;
    }

    /**
     * Draws a one-pixel border by filling the whole rectangle with the border colour and then
     * filling an inset rectangle with the panel colour.
     */
    private static void drawNeonPanel(GuiGraphics graphics, int left, int top, int right, int bottom) {
        graphics.fill(left, top, right, bottom, MAIN_BORDER);
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1, PANEL);
    }

    /**
     * Shared base for every screen here: it supplies the backdrop, the brand badge, the key chord
     * for the about screen, and keeps the game from pausing.
     */
    private abstract static class SolroviaScreen extends Screen {
        protected SolroviaScreen(Component title) {
            super(title);
        }

        /**
         * Subclasses must call drawBackdrop themselves at the start of render, before
         * super.render, because nothing else paints behind their widgets.
         */
        @Override
        public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // drawBackdrop renders the single blurred backdrop itself.
        }

        /**
         * The blur runs only while a world is loaded. The user's blur setting is swapped to 10 for
         * this one call and restored in finally, so it is put back even if rendering throws. After
         * that come a full-screen tint and a framed dark panel inset by 5 and 6 pixels.
         */
        protected void drawBackdrop(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (minecraft != null && minecraft.level != null) {
                int configuredBlur = minecraft.options.getMenuBackgroundBlurriness();
                minecraft.options.menuBackgroundBlurriness().set(10);
                try {
                    renderBlurredBackground(partialTick);
                } finally {
                    minecraft.options.menuBackgroundBlurriness().set(configuredBlur);
                }
            }
            graphics.fill(0, 0, width, height, 2046820352);
            graphics.fill(5, 5, width - 5, height - 5, MAIN_BORDER);
            graphics.fill(6, 6, width - 6, height - 6, DARK_PANEL);
        }

        /**
         * Badge in the top-right corner, 12 pixels from the edges. Its width is the text width
         * plus 17, with a one-pixel border drawn outside it.
         */
        protected void drawWatermark(GuiGraphics graphics) {
            String brand = "Solrovia";
            int badgeWidth = font.width(brand) + 17;
            int badgeHeight = 19;
            int left = width - badgeWidth - 12;
            int top = 12;
            graphics.fill(left - 1, top - 1, left + badgeWidth + 1, top + badgeHeight + 1, MAIN_BORDER);
            graphics.fill(left, top, left + badgeWidth, top + badgeHeight, -1291121909);
            graphics.fill(left + 1, top + 1, left + badgeWidth - 1, top + badgeHeight - 1, -1291121909);
            graphics.drawString(font, brand, left + 10, top + 6, WHITE, false);
        }

        /**
         * Fires when the key just pressed is either key of the chord and GLFW reports both keys as
         * held, so the press order does not matter. The about screen itself is excluded so the
         * chord cannot stack copies; the current screen becomes its parent.
         */
        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if ((keyCode == GLFW.GLFW_KEY_RIGHT_SHIFT || keyCode == GLFW.GLFW_KEY_LEFT_CONTROL)
                    && GLFW.glfwGetKey(minecraft.getWindow().getWindow(), GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS
                    && GLFW.glfwGetKey(minecraft.getWindow().getWindow(), GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
                    && !(this instanceof AboutScreen)) {
                minecraft.setScreen(new AboutScreen(this));
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        /**
         * Returning false keeps a single-player world running while any of these screens is open.
         */
        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }

    /**
     * Static information panel reached through the key chord; it only draws text and a close
     * button and returns to the screen it was opened from.
     */
    private static final class AboutScreen extends SolroviaScreen {
        private final Screen parent;
        private int panelLeft;
        private int panelTop;
        private int panelWidth;
        private int panelHeight;

        private AboutScreen(Screen parent) {
            super(Component.literal("О Solrovia Staff Monitoring"));
            this.parent = parent;
        }

        /**
         * The panel is at most 520 by 300 pixels, shrinks to keep 21 and 26 pixel margins on small
         * windows, and is centred; the close button sits 48 pixels above the panel bottom with 42
         * pixels inset on each side.
         */
        @Override
        protected void init() {
            panelWidth = Math.min(520, width - 42);
            panelHeight = Math.min(300, height - 52);
            panelLeft = (width - panelWidth) / 2;
            panelTop = (height - panelHeight) / 2;

            addRenderableWidget(new NeonButton(panelLeft + 42, panelTop + panelHeight - 48, panelWidth - 84, 28,
                    Component.literal("Закрыть"), this::onClose));
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            drawBackdrop(graphics, mouseX, mouseY, partialTick);
            drawNeonPanel(graphics, panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight);

            graphics.drawCenteredString(font, "SOLROVIA STAFF MONITORING", width / 2, panelTop + 27, WHITE);
            graphics.drawCenteredString(font, "Автор: ExampleAuthor (Solrovia)", width / 2, panelTop + 52, LIGHT_ORANGE);
            drawAboutText(graphics, "Мод собирает статистику сотрудников, журнал команд и личных сообщений, онлайн и репутацию игроков.",
                    panelTop + 82, GRAY);
            drawAboutText(graphics, "Запрещено переименовывать мод, выдавать его за свой или видоизменять без разрешения автора.",
                    panelTop + 137, WHITE);
            graphics.drawCenteredString(font, "Секретное меню • Правый Shift + Левый Ctrl",
                    width / 2, panelTop + panelHeight - 76, GRAY);
            super.render(graphics, mouseX, mouseY, partialTick);
            drawWatermark(graphics);
        }

        /**
         * Wraps the text to the panel width minus 84 and centres each line on its own, 13 pixels
         * apart starting at the given top.
         */
        private void drawAboutText(GuiGraphics graphics, String text, int top, int color) {
            List<FormattedCharSequence> lines = font.split(Component.literal(text), panelWidth - 84);
            for (int index = 0; index < lines.size(); index++) {
                FormattedCharSequence line = lines.get(index);
                graphics.drawString(font, line,
                        width / 2 - font.width(line) / 2,
                        top + index * 13,
                        color,
                        false);
            }
        }

        /**
         * Returns to the screen that was current when the chord was pressed.
         */
        @Override
        public void onClose() {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Paged, searchable grid of staff cards. It keeps its own copy of the summaries, and
     * searchText and page live in fields so they survive every rebuildWidgets call.
     */
    private static final class StaffListScreen extends SolroviaScreen {
        private static final int CARD_HEIGHT = 40;
        private static final int CARD_GAP = 6;

        /**
         * Replaced wholesale by updateStaff; filteredStaff reads from it on each init and each
         * frame.
         */
        private final List<StaffPayloads.StaffSummary> staff = new ArrayList<>();
        private String searchText = "";
        private int page;
        private int pageCount = 1;

        private StaffListScreen(List<StaffPayloads.StaffSummary> staff) {
            super(Component.literal("Solrovia Staff Monitor"));
            this.staff.addAll(staff);
        }

        @Override
        protected void init() {
            int searchWidth = Math.min(230, width - 100);
            // The search box is recreated on every init and refilled from searchText, which is
            // what keeps typed text across rebuilds.
            EditBox search = new EditBox(font, (width - searchWidth) / 2, 27, searchWidth, 20,
                    Component.literal("Поиск сотрудника"));
            search.setMaxLength(64);
            search.setHint(Component.literal("Поиск по нику или группе"));
            search.setValue(searchText);
            // The equality check stops a callback that carries no change from resetting the page
            // and rebuilding; a real change returns to page 0 because the filtered count may
            // shrink.
            search.setResponder(value -> {
                if (!value.equals(searchText)) {
                    searchText = value;
                    page = 0;
                    rebuildWidgets();
                    // The rebuild drops the focus; the new box (the first widget) keeps it for typing.
                    setFocused(children().getFirst());
                }
            });
            addRenderableWidget(search);

            List<StaffPayloads.StaffSummary> visible = filteredStaff();
            // Two columns from 520 pixels wide. Rows fit 46-pixel slots (card plus gap) in the
            // height minus 96. At 854 by 480: two 250-pixel columns, 384 / 46 = 8 rows, 16 cards a
            // page, so 37 matches make (37 + 15) / 16 = 3 pages.
            int columns = width >= 520 ? 2 : 1;
            int cardWidth = columns == 2 ? Math.min(250, (width - 38) / 2) : Math.min(340, width - 28);
            int rows = Math.max(1, (height - 96) / (CARD_HEIGHT + CARD_GAP));
            int pageSize = columns * rows;
            pageCount = Math.max(1, (visible.size() + pageSize - 1) / pageSize);
            // Clamping keeps the page valid after a shrink, a resize or new data; an empty result
            // still gives one page, page 0.
            page = Math.max(0, Math.min(page, pageCount - 1));

            // The grid is centred horizontally and starts below the search box at y 53.
            int gridWidth = columns * cardWidth + (columns - 1) * CARD_GAP;
            int left = (width - gridWidth) / 2;
            int top = 53;
            int first = page * pageSize;
            int last = Math.min(visible.size(), first + pageSize);

            // Cards fill row by row: with two columns, the fourth card on a page (relative 3)
            // lands in column 1, row 1.
            for (int index = first; index < last; index++) {
                int relative = index - first;
                int column = relative % columns;
                int row = relative / columns;
                StaffPayloads.StaffSummary summary = visible.get(index);
                addRenderableWidget(new StaffCardButton(left + column * (cardWidth + CARD_GAP),
                        top + row * (CARD_HEIGHT + CARD_GAP), cardWidth, summary));
            }

            int bottom = height - 28;
            // Pager buttons only change the page and rebuild; their active flags keep the page
            // inside 0 to pageCount - 1, and init clamps it again anyway.
            NeonButton previous = new NeonButton(width / 2 - 72, bottom, 30, 20, Component.literal("<"), () -> {
                page--;
                rebuildWidgets();
            });
            previous.active = page > 0;
            addRenderableWidget(previous);
            NeonButton next = new NeonButton(width / 2 + 42, bottom, 30, 20, Component.literal(">"), () -> {
                page++;
                rebuildWidgets();
            });
            next.active = page + 1 < pageCount;
            addRenderableWidget(next);

            // The reply comes back through openStaffMenu, which finds this screen current and
            // refreshes it in place.
            addRenderableWidget(new NeonButton(10, bottom, 82, 20, Component.literal("Обновить"),
                    () -> PacketDistributor.sendToServer(StaffPayloads.RequestStaffMenuPayload.INSTANCE)));
            // Below 620 pixels wide the statistics button moves up one row, to x 10, so it does
            // not collide with the pager; it always asks for period 0, the first period button on
            // the statistics screen.
            addRenderableWidget(new NeonButton(width < 620 ? 10 : 98, width < 620 ? bottom - 25 : bottom, 118, 20,
                    Component.literal("Статистика онлайна"), true,
                    () -> PacketDistributor.sendToServer(new StaffPayloads.RequestOnlineStatsPayload(0))));
            addRenderableWidget(new NeonButton(width - 78, bottom, 68, 20, Component.literal("Закрыть"), this::onClose));
        }

        /**
         * Case-insensitive substring match on name, group or the display name with § codes
         * removed; a blank query returns a copy of the whole list. Name and group are lower-cased
         * directly, so the payload must supply them as non-null strings. This runs on every init
         * and on every frame.
         */
        private List<StaffPayloads.StaffSummary> filteredStaff() {
            String query = searchText.trim().toLowerCase(Locale.ROOT);
            if (query.isEmpty()) {
                return List.copyOf(staff);
            }
            return staff.stream()
                    .filter(summary -> summary.name().toLowerCase(Locale.ROOT).contains(query)
                            || summary.group().toLowerCase(Locale.ROOT).contains(query)
                            || plainDisplayName(summary).toLowerCase(Locale.ROOT).contains(query))
                    .toList();
        }

        /**
         * The list is swapped at once, but widgets are rebuilt only while this screen is shown; if
         * another screen is on top, setScreen runs init again when this one returns and picks up
         * the new data.
         */
        private void updateStaff(List<StaffPayloads.StaffSummary> updated) {
            staff.clear();
            staff.addAll(updated);
            if (minecraft != null && minecraft.screen == this) {
                rebuildWidgets();
            }
        }

        /**
         * Order matters: backdrop, then widgets through super.render, then the text on top. The
         * visible count is recomputed each frame from the current search.
         */
        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            drawBackdrop(graphics, mouseX, mouseY, partialTick);

            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(font, title, width / 2, 12, WHITE);

            int visibleCount = filteredStaff().size();
            if (visibleCount == 0) {
                graphics.drawCenteredString(font, Component.literal("Сотрудники не найдены"), width / 2, height / 2,
                        GRAY);
            }
            graphics.drawCenteredString(font,
                    Component.literal((page + 1) + " / " + pageCount + "  •  сотрудников: " + visibleCount),
                    width / 2, height - 42, WHITE);
            drawWatermark(graphics);
        }
    }

    /**
     * One clickable staff card; its fixed 40-pixel height matches CARD_HEIGHT in the list layout.
     */
    private static final class StaffCardButton extends AbstractButton {
        private final StaffPayloads.StaffSummary staff;
        private final ItemStack head;

        private StaffCardButton(int x, int y, int width, StaffPayloads.StaffSummary staff) {
            super(x, y, width, 40, Component.literal(staff.name()));
            this.staff = staff;
            this.head = createHead(staff);
            // The tooltip is built once from the summary given here; fresh data reaches it only
            // through the rebuild that creates new cards.
            setTooltip(Tooltip.create(Component.literal(plainDisplayName(staff) + " [" + staff.group() + "]")
                    .append(Component.literal("\n24 часа: " + formatDuration(staff.playtimeDayMillis())))
                    .append(Component.literal("\n7 дней: " + formatDuration(staff.playtimeWeekMillis())))
                    .append(Component.literal("\n30 дней: " + formatDuration(staff.playtimeMonthMillis())))
                    .append(Component.literal("\nКоманд за неделю: " + staff.weeklyCommandCount()))));
        }

        /**
         * Only sends a request; the details screen opens when the server's reply reaches
         * openStaffDetails, which will see the list as current and use it as parent.
         */
        @Override
        public void onPress() {
            PacketDistributor.sendToServer(new StaffPayloads.RequestStaffDetailsPayload(staff.playerId()));
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The 2-pixel strip on the left edge shows online status and is drawn last, over the
            // hover-dependent frame.
            int border = staff.online() ? ONLINE_GREEN : DISABLED_BORDER;
            int fill = isHoveredOrFocused() ? PANEL_HOVER : PANEL;
            graphics.fill(getX(), getY(), getRight(), getBottom(), isHoveredOrFocused() ? ORANGE : DISABLED_BORDER);
            graphics.fill(getX() + 2, getY() + 2, getRight() - 2, getBottom() - 2, fill);
            graphics.fill(getX(), getY(), getX() + 2, getBottom(), border);

            graphics.renderItem(head, getX() + 8, getY() + 12);
            // Text starts right of the 16-pixel head at offset 32 and is clipped to the card width
            // minus 40, leaving 8 pixels on the right.
            int textLeft = getX() + 32;
            int textWidth = getWidth() - 40;
            graphics.drawString(Minecraft.getInstance().font, clip(Minecraft.getInstance().font,
                    displayName(staff), textWidth), textLeft, getY() + 6, WHITE);
            graphics.drawString(Minecraft.getInstance().font, clip(Minecraft.getInstance().font,
                    staff.group(), textWidth), textLeft, getY() + 17, LIGHT_ORANGE);

            String activity = (staff.online() ? "● онлайн" : "○ офлайн")
                    + "  •  7 д: " + formatDuration(staff.playtimeWeekMillis());
            graphics.drawString(Minecraft.getInstance().font, clip(Minecraft.getInstance().font,
                    activity, textWidth), textLeft, getY() + 28, staff.online() ? ONLINE_GREEN : GRAY);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
            defaultButtonNarrationText(narrationElementOutput);
        }
    }

    /**
     * Shows one staff member's identity, play time and most-used commands. The details are
     * replaceable through updateStaff, and the parent may be null when the list was not current.
     */
    private static final class StaffDetailsScreen extends SolroviaScreen {
        private final StaffListScreen parent;
        private StaffPayloads.StaffDetails staff;
        private ItemStack head;

        private StaffDetailsScreen(StaffListScreen parent, StaffPayloads.StaffDetails staff) {
            super(Component.literal("Статистика: " + staff.summary().name()));
            this.parent = parent;
            this.staff = staff;
            this.head = createHead(staff.summary());
        }

        /**
         * Compares by UUID only, so a renamed player still counts as the same entry.
         */
        private boolean samePlayer(StaffPayloads.StaffSummary summary) {
            return staff.summary().playerId().equals(summary.playerId());
        }

        /**
         * The head is rebuilt from the new summary so a changed name is reflected, and widgets are
         * rebuilt only while this screen is shown, since button labels depend on the data.
         */
        private void updateStaff(StaffPayloads.StaffDetails updated) {
            staff = updated;
            head = createHead(updated.summary());
            if (minecraft != null && minecraft.screen == this) {
                rebuildWidgets();
            }
        }

        /**
         * Below 490 pixels wide the row narrows to 340: the reputation button moves up a row and
         * is centred, and the refresh and back buttons shift left into the gaps.
         */
        @Override
        protected void init() {
            int bottom = height - 28;
            boolean compact = width < 490;
            int totalWidth = compact ? 340 : 470;
            int left = (width - totalWidth) / 2;

            // The lambda reads the staff field when clicked, so the log screen receives the latest
            // details; this screen becomes its parent, so the log's "Назад" comes back here.
            addRenderableWidget(new NeonButton(left, bottom, 116, 20, Component.literal("Журнал команд"),
                    () -> minecraft.setScreen(new CommandLogScreen(this, staff))));
            // The label carries the number of private messages in the current details.
            addRenderableWidget(new NeonButton(left + 122, bottom, 54, 20,
                    Component.literal("ЛС " + staff.weeklyPrivateMessages().size()),
                    () -> minecraft.setScreen(new PrivateMessageLogScreen(this, staff))));
            // Opens the reputation list through a server round trip; openReputationList will take
            // this details screen as its parent.
            addRenderableWidget(new NeonButton(compact ? width / 2 - 62 : left + 182, compact ? bottom - 25 : bottom,
                    124, 20, Component.literal("Система репутации"),
                    () -> PacketDistributor.sendToServer(StaffPayloads.RequestReputationListPayload.INSTANCE)));
            addRenderableWidget(new NeonButton(compact ? left + 182 : left + 312, bottom, 82, 20,
                    Component.literal("Обновить"),
                    () -> PacketDistributor.sendToServer(new StaffPayloads.RequestStaffDetailsPayload(staff.summary().playerId()))));
            addRenderableWidget(new NeonButton(compact ? left + 270 : left + 400, bottom, 70, 20,
                    Component.literal("Назад"), this::onClose));
        }

        /**
         * Layout is computed on each frame from the window size: content width is at most 520, the
         * identity panel is 43 high at y 30, and three metric panels share the width with 6-pixel
         * gaps. At content width 520 each metric panel is (520 - 12) / 3 = 169 pixels.
         */
        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            drawBackdrop(graphics, mouseX, mouseY, partialTick);

            int contentWidth = Math.min(520, width - 24);
            int left = (width - contentWidth) / 2;
            int identityTop = 30;
            int metricsTop = 79;
            int metricGap = 6;
            int metricWidth = (contentWidth - metricGap * 2) / 3;

            drawNeonPanel(graphics, left, identityTop, left + contentWidth, identityTop + 43);
            for (int index = 0; index < 3; index++) {
                int x = left + index * (metricWidth + metricGap);
                drawNeonPanel(graphics, x, metricsTop, x + metricWidth, metricsTop + 41);
            }
            drawNeonPanel(graphics, left, 127, left + contentWidth, height - 36);

            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(font, title, width / 2, 13, WHITE);

            // The pose is pushed and scaled 2x so the 16-pixel head draws at 32 pixels, then
            // popped so later text is not scaled.
            graphics.pose().pushPose();
            graphics.pose().translate(left + 7, identityTop + 5, 0.0F);
            graphics.pose().scale(2.0F, 2.0F, 1.0F);
            graphics.renderItem(head, 0, 0);
            graphics.pose().popPose();

            StaffPayloads.StaffSummary summary = staff.summary();
            graphics.drawString(font, displayName(summary), left + 47, identityTop + 7, WHITE);
            graphics.drawString(font, clip(font, summary.group(), contentWidth - 58), left + 47,
                    identityTop + 19, LIGHT_ORANGE);
            graphics.drawString(font, clip(font, lastSeen(summary), contentWidth - 58), left + 47, identityTop + 31,
                    summary.online() ? ONLINE_GREEN : GRAY);

            drawMetric(graphics, left, metricsTop, metricWidth, "Сегодня", formatDuration(summary.playtimeDayMillis()));
            drawMetric(graphics, left + metricWidth + metricGap, metricsTop, metricWidth, "7 дней",
                    formatDuration(summary.playtimeWeekMillis()));
            drawMetric(graphics, left + (metricWidth + metricGap) * 2, metricsTop, metricWidth, "30 дней",
                    formatDuration(summary.playtimeMonthMillis()));

            // The total is right-aligned by measuring the same string that is drawn.
            graphics.drawString(font, "Частые команды за 7 дней", left + 8, 134, ORANGE);
            graphics.drawString(font, "Всего: " + summary.weeklyCommandCount(),
                    left + contentWidth - font.width("Всего: " + summary.weeklyCommandCount()) - 8, 134, GRAY);

            int rowY = 149;
            // Rows are 12 pixels apart starting at y 149; at height 480 up to (480 - 190) / 12 =
            // 24 commands fit. Order and numbering follow the map's own iteration order as
            // supplied by the payload.
            int maximumRows = Math.max(0, (height - 190) / 12);
            int row = 0;
            for (Map.Entry<String, Long> entry : staff.weeklyCommandCounts().entrySet()) {
                if (row >= maximumRows) {
                    break;
                }
                String line = (row + 1) + ". /" + entry.getKey();
                graphics.drawString(font, clip(font, line, contentWidth - 90), left + 10, rowY + row * 12, WHITE);
                String count = "×" + entry.getValue();
                graphics.drawString(font, count, left + contentWidth - font.width(count) - 10, rowY + row * 12, LIGHT_ORANGE);
                row++;
            }

            // Checked against the map itself, not the drawn rows, so a small window with zero room
            // shows no message for a non-empty map.
            if (staff.weeklyCommandCounts().isEmpty()) {
                graphics.drawString(font, "За последнюю неделю команд нет", left + 10, rowY, GRAY);
            }
            drawWatermark(graphics);
        }

        /**
         * Label and value are centred over the metric panel at fixed offsets 8 and 23 from its
         * top.
         */
        private void drawMetric(GuiGraphics graphics, int x, int y, int width, String label, String value) {
            graphics.drawCenteredString(font, Component.literal(label), x + width / 2, y + 8, GRAY);
            graphics.drawCenteredString(font, Component.literal(value), x + width / 2, y + 23, WHITE);
        }

        @Override
        public void onClose() {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Server-wide online chart with min, max and average panels. The period is chosen by buttons,
     * and the displayed stats are replaced by updateStats when a reply arrives.
     */
    private static final class OnlineStatsScreen extends SolroviaScreen {
        private final Screen parent;
        private StaffPayloads.OnlineStats stats;

        private OnlineStatsScreen(Screen parent, StaffPayloads.OnlineStats stats) {
            super(Component.literal("Статистика онлайна сервера"));
            this.parent = parent;
            this.stats = stats;
        }

        private void updateStats(StaffPayloads.OnlineStats updated) {
            stats = updated;
            if (minecraft != null && minecraft.screen == this) {
                rebuildWidgets();
            }
        }

        /**
         * Four period buttons up to 88 pixels each, with 6-pixel gaps (18 in total), centred; at
         * 854 pixels wide each is min(88, 198) = 88, so the row is 370 pixels.
         */
        @Override
        protected void init() {
            int periodWidth = Math.min(88, (width - 62) / 4);
            int totalWidth = periodWidth * 4 + 18;
            int left = (width - totalWidth) / 2;

            periodButton(left, periodWidth, 0, "Сутки");
            periodButton(left + periodWidth + 6, periodWidth, 1, "Вчера");
            periodButton(left + (periodWidth + 6) * 2, periodWidth, 2, "Неделя");
            periodButton(left + (periodWidth + 6) * 3, periodWidth, 3, "Месяц");

            int bottom = height - 28;
            // Re-requests the period of the currently loaded stats, not necessarily the last
            // button pressed.
            addRenderableWidget(new NeonButton(10, bottom, 82, 20, Component.literal("Обновить"),
                    () -> request(stats.period())));
            addRenderableWidget(new NeonButton(width - 78, bottom, 68, 20, Component.literal("Назад"), this::onClose));
        }

        /**
         * The button for the period of the loaded stats is drawn as primary. Pressing another only
         * sends a request, and the highlight moves when the reply arrives and updateStats rebuilds
         * the widgets.
         */
        private void periodButton(int x, int buttonWidth, int period, String label) {
            addRenderableWidget(new NeonButton(x, 29, buttonWidth, 22, Component.literal(label),
                    stats.period() == period, () -> request(period)));
        }

        private void request(int period) {
            PacketDistributor.sendToServer(new StaffPayloads.RequestOnlineStatsPayload(period));
        }

        /**
         * Metric panels and the graph are drawn before super.render, so buttons paint over them;
         * the graph's bottom stays at least 44 pixels below its top on short windows.
         */
        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            drawBackdrop(graphics, mouseX, mouseY, partialTick);

            int contentWidth = Math.min(720, width - 32);
            int left = (width - contentWidth) / 2;
            int right = left + contentWidth;
            int metricTop = 61;
            int gap = 8;
            int metricWidth = (contentWidth - gap * 2) / 3;

            drawOnlineMetric(graphics, left, metricTop, metricWidth, "Минимум", Integer.toString(stats.minimum()));
            drawOnlineMetric(graphics, left + metricWidth + gap, metricTop, metricWidth, "Максимум",
                    Integer.toString(stats.maximum()));
            drawOnlineMetric(graphics, left + (metricWidth + gap) * 2, metricTop, metricWidth, "Средний онлайн",
                    formatAverage(stats.average()));

            int graphLeft = left + 30;
            int graphRight = right - 12;
            int graphTop = 125;
            int graphBottom = Math.max(graphTop + 44, height - 70);
            drawGraph(graphics, graphLeft, graphTop, graphRight, graphBottom, mouseX, mouseY);

            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(font, title, width / 2, 12, WHITE);
            graphics.drawCenteredString(font, "Общий онлайн всех игроков сервера", width / 2, 108, GRAY);
            drawWatermark(graphics);
        }

        private void drawOnlineMetric(GuiGraphics graphics, int x, int y, int metricWidth, String label, String value) {
            drawNeonPanel(graphics, x, y, x + metricWidth, y + 38);
            graphics.drawCenteredString(font, label, x + metricWidth / 2, y + 7, GRAY);
            graphics.drawCenteredString(font, value, x + metricWidth / 2, y + 22, WHITE);
        }

        /**
         * The y scale is the period maximum, floored at 1 so division never hits zero. Five grid
         * lines mark quarters of the scale, e.g. a maximum of 40 labels them "40,0", "30,0",
         * "20,0", "10,0", "0,0".
         */
        private void drawGraph(GuiGraphics graphics, int left, int top, int right, int bottom,
                               int mouseX, int mouseY) {
            graphics.fill(left - 1, top - 1, right + 1, bottom + 1, MAIN_BORDER);
            graphics.fill(left, top, right, bottom, -1291516667);

            double scale = Math.max(1.0, stats.maximum());
            for (int row = 0; row <= 4; row++) {
                int y = top + (bottom - top) * row / 4;
                graphics.fill(left, y, right, y + 1, DISABLED_BORDER);
                String label = formatAverage(scale * (4 - row) / 4.0);
                graphics.drawString(font, label, left - font.width(label) - 5, y - 4, GRAY, false);
            }

            List<StaffPayloads.OnlinePoint> points = stats.points();
            if (points.isEmpty()) {
                graphics.drawCenteredString(font, "Данных пока нет", (left + right) / 2, (top + bottom) / 2, GRAY);
                return;
            }

            // Points are spaced evenly by index, not by timestamp; point i sits at left + (width -
            // 1) * i / (count - 1). The loop joins each point to the one before it, so a single
            // point draws no line.
            int previousX = left;
            int previousY = graphY(points.get(0).average(), scale, top, bottom);
            for (int index = 1; index < points.size(); index++) {
                int x = left + (right - left - 1) * index / Math.max(1, points.size() - 1);
                int y = graphY(points.get(index).average(), scale, top, bottom);
                drawLine(graphics, previousX, previousY, x, y, ORANGE);
                previousX = x;
                previousY = y;
            }

            // The range labels come from the stats' own from and to, not from the first and last
            // points.
            String from = DATE_FORMAT.format(Instant.ofEpochMilli(stats.from()));
            String to = DATE_FORMAT.format(Instant.ofEpochMilli(stats.to()));
            graphics.drawString(font, from, left, bottom + 7, GRAY, false);
            graphics.drawString(font, to, right - font.width(to), bottom + 7, GRAY, false);

            // The hovered index rounds the mouse position across the points, e.g. 101 points over
            // 500 pixels with the mouse 250 pixels in gives round(250 * 100 / 500) = 50; it is
            // clamped, then a marker and a label with time and average are drawn.
            if (mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom) {
                int index = Math.round((mouseX - left) * (points.size() - 1.0F) / Math.max(1, right - left));
                index = Math.max(0, Math.min(points.size() - 1, index));
                StaffPayloads.OnlinePoint point = points.get(index);
                int x = left + (right - left - 1) * index / Math.max(1, points.size() - 1);
                int y = graphY(point.average(), scale, top, bottom);
                graphics.fill(x - 2, y - 2, x + 3, y + 3, LIGHT_ORANGE);
                String hover = DATE_FORMAT.format(Instant.ofEpochMilli(point.time())) + "  •  "
                        + formatAverage(point.average());
                int hoverWidth = font.width(hover) + 10;
                // The label box is clamped to stay inside the graph horizontally and kept at least
                // 3 pixels below its top.
                int hoverX = Math.max(left, Math.min(right - hoverWidth, x - hoverWidth / 2));
                int hoverY = Math.max(top + 3, y - 19);
                graphics.fill(hoverX, hoverY, hoverX + hoverWidth, hoverY + 15, -284686328);
                graphics.drawString(font, hover, hoverX + 5, hoverY + 4, WHITE, false);
            }
        }

        /**
         * The value is clamped to 0 to 1 of the scale and mapped upward from bottom - 1 across the
         * height minus 2. With top 125, bottom 405, scale 40 and value 20: 0.5 * 278 = 139, so y =
         * 404 - 139 = 265.
         */
        private int graphY(double value, double scale, int top, int bottom) {
            double normalized = Math.max(0.0, Math.min(1.0, value / scale));
            return bottom - 1 - (int) Math.round(normalized * Math.max(1, bottom - top - 2));
        }

        /**
         * Steps along the longer axis, stamping a 2-by-2 square at each integer-interpolated
         * point, so the line is at least 2 pixels thick; equal endpoints stamp a single square.
         */
        private void drawLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
            int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
            if (steps == 0) {
                graphics.fill(x1, y1, x1 + 2, y1 + 2, color);
                return;
            }
            for (int step = 0; step <= steps; step++) {
                int x = x1 + (x2 - x1) * step / steps;
                int y = y1 + (y2 - y1) * step / steps;
                graphics.fill(x, y, x + 2, y + 2, color);
            }
        }

        /**
         * Formatting with Locale.ROOT guarantees a '.' to replace, so the result always uses a
         * comma: 12.345 gives "12,3".
         */
        private String formatAverage(double value) {
            return String.format(Locale.ROOT, "%.1f", value).replace('.', ',');
        }

        /**
         * The parent can be null, in which case setScreen(null) closes the menu entirely.
         */
        @Override
        public void onClose() {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Paged list of commands from the details snapshot passed in; the screen never reloads it, so
     * refreshed details are not seen until the log is reopened.
     */
    private static final class CommandLogScreen extends SolroviaScreen {
        private final StaffDetailsScreen parent;
        private StaffPayloads.StaffDetails staff;
        private int page;
        private int pageCount = 1;
        private int pageSize = 1;

        private CommandLogScreen(StaffDetailsScreen parent, StaffPayloads.StaffDetails staff) {
            super(Component.literal("Журнал команд: " + staff.summary().name()));
            this.parent = parent;
            this.staff = staff;
        }

        @Override
        protected void init() {
            // Rows are 16 pixels from y 49; at height 480 a page holds (480 - 94) / 16 = 24
            // commands, and the page is clamped after a resize.
            pageSize = Math.max(1, (height - 94) / 16);
            pageCount = Math.max(1, (staff.weeklyCommands().size() + pageSize - 1) / pageSize);
            page = Math.max(0, Math.min(page, pageCount - 1));

            int bottom = height - 28;
            NeonButton previous = new NeonButton(width / 2 - 72, bottom, 30, 20, Component.literal("<"), () -> {
                page--;
                rebuildWidgets();
            });
            previous.active = page > 0;
            addRenderableWidget(previous);
            NeonButton next = new NeonButton(width / 2 + 42, bottom, 30, 20, Component.literal(">"), () -> {
                page++;
                rebuildWidgets();
            });
            next.active = page + 1 < pageCount;
            addRenderableWidget(next);
            addRenderableWidget(new NeonButton(width - 78, bottom, 68, 20, Component.literal("Назад"), this::onClose));
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            drawBackdrop(graphics, mouseX, mouseY, partialTick);

            int contentWidth = Math.min(620, width - 24);
            int left = (width - contentWidth) / 2;
            int first = page * pageSize;
            int last = Math.min(staff.weeklyCommands().size(), first + pageSize);

            // Alternating row stripes are filled before widgets and text so the text draws on top
            // of them.
            for (int index = first; index < last; index++) {
                int row = index - first;
                int y = 49 + row * 16;
                graphics.fill(left, y - 3, left + contentWidth, y + 12, row % 2 == 0 ? -804775372 : -804907990);
            }

            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(font, title, width / 2, 12, WHITE);
            graphics.drawCenteredString(font, Component.literal("Последние 7 дней  •  команд: "
                    + staff.weeklyCommands().size()), width / 2, 28, GRAY);

            if (staff.weeklyCommands().isEmpty()) {
                graphics.drawCenteredString(font, Component.literal("Журнал пока пуст"), width / 2, height / 2, GRAY);
            }

            for (int index = first; index < last; index++) {
                int row = index - first;
                int y = 49 + row * 16;
                StaffPayloads.CommandEntry command = staff.weeklyCommands().get(index);
                // Time in the short format at the left; the command text starts 86 pixels in and
                // is clipped 7 pixels short of the right edge.
                String time = COMMAND_DATE_FORMAT.format(Instant.ofEpochMilli(command.time()));
                graphics.drawString(font, time, left + 6, y, GRAY);
                int commandLeft = left + 86;
                graphics.drawString(font, clip(font, command.text(), left + contentWidth - commandLeft - 7),
                        commandLeft, y, WHITE);
            }

            graphics.drawCenteredString(font, Component.literal((page + 1) + " / " + pageCount),
                    width / 2, height - 42, WHITE);
            drawWatermark(graphics);
        }

        /**
         * Returns to the details screen that opened this log, with that screen's state unchanged.
         */
        @Override
        public void onClose() {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Same paging and layout as the command log, but over the week's private messages.
     */
    private static final class PrivateMessageLogScreen extends SolroviaScreen {
        private final StaffDetailsScreen parent;
        private final StaffPayloads.StaffDetails staff;
        private int page;
        private int pageCount = 1;
        private int pageSize = 1;

        private PrivateMessageLogScreen(StaffDetailsScreen parent, StaffPayloads.StaffDetails staff) {
            super(Component.literal("ЛС: " + staff.summary().name()));
            this.parent = parent;
            this.staff = staff;
        }

        @Override
        protected void init() {
            // Same row formula as the command log: 16-pixel rows from y 49, clamped after every
            // rebuild.
            pageSize = Math.max(1, (height - 94) / 16);
            pageCount = Math.max(1, (staff.weeklyPrivateMessages().size() + pageSize - 1) / pageSize);
            page = Math.max(0, Math.min(page, pageCount - 1));

            int bottom = height - 28;
            NeonButton previous = new NeonButton(width / 2 - 72, bottom, 30, 20, Component.literal("<"), () -> {
                page--;
                rebuildWidgets();
            });
            previous.active = page > 0;
            addRenderableWidget(previous);
            NeonButton next = new NeonButton(width / 2 + 42, bottom, 30, 20, Component.literal(">"), () -> {
                page++;
                rebuildWidgets();
            });
            next.active = page + 1 < pageCount;
            addRenderableWidget(next);
            addRenderableWidget(new NeonButton(width - 78, bottom, 68, 20, Component.literal("Назад"), this::onClose));
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            drawBackdrop(graphics, mouseX, mouseY, partialTick);

            int contentWidth = Math.min(620, width - 24);
            int left = (width - contentWidth) / 2;
            int first = page * pageSize;
            int last = Math.min(staff.weeklyPrivateMessages().size(), first + pageSize);

            for (int index = first; index < last; index++) {
                int row = index - first;
                int y = 49 + row * 16;
                graphics.fill(left, y - 3, left + contentWidth, y + 12, row % 2 == 0 ? -804775372 : -804907990);
            }

            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(font, title, width / 2, 12, WHITE);
            graphics.drawCenteredString(font, Component.literal("Последние 7 дней  •  ЛС: "
                    + staff.weeklyPrivateMessages().size()), width / 2, 28, GRAY);

            if (staff.weeklyPrivateMessages().isEmpty()) {
                graphics.drawCenteredString(font, Component.literal("Журнал ЛС пока пуст"), width / 2, height / 2, GRAY);
            }

            for (int index = first; index < last; index++) {
                int row = index - first;
                int y = 49 + row * 16;
                StaffPayloads.PrivateMessageEntry privateMessage = staff.weeklyPrivateMessages().get(index);
                String time = COMMAND_DATE_FORMAT.format(Instant.ofEpochMilli(privateMessage.time()));
                graphics.drawString(font, time, left + 6, y, GRAY);
                int messageLeft = left + 86;
                // Each row shows the direction, the other party and the message, clipped to the
                // row width.
                String line = (privateMessage.incoming() ? "ЛС • входящее ← " : "ЛС • исходящее → ")
                        + privateMessage.counterpart() + ": " + privateMessage.message();
                graphics.drawString(font, clip(font, line, left + contentWidth - messageLeft - 7), messageLeft, y, WHITE);
            }

            graphics.drawCenteredString(font, Component.literal((page + 1) + " / " + pageCount),
                    width / 2, height - 42, WHITE);
            drawWatermark(graphics);
        }

        @Override
        public void onClose() {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Paged, searchable grid of players with their reputation; same layout scheme as the staff
     * list, with shorter 34-pixel cards and a 5-pixel gap.
     */
    private static final class ReputationListScreen extends SolroviaScreen {
        private static final int CARD_HEIGHT = 34;
        private static final int CARD_GAP = 5;

        private final Screen parent;
        private final List<StaffPayloads.ReputationSummary> players = new ArrayList<>();
        private String searchText = "";
        private int page;
        private int pageCount = 1;

        private ReputationListScreen(Screen parent, List<StaffPayloads.ReputationSummary> players) {
            super(Component.literal("Система репутации"));
            this.parent = parent;
            this.players.addAll(players);
        }

        /**
         * Widgets are rebuilt only while this screen is shown; otherwise the next init picks up
         * the new list.
         */
        private void updatePlayers(List<StaffPayloads.ReputationSummary> updated) {
            players.clear();
            players.addAll(updated);
            if (minecraft != null && minecraft.screen == this) {
                rebuildWidgets();
            }
        }

        @Override
        protected void init() {
            int searchWidth = Math.min(250, width - 100);
            EditBox search = new EditBox(font, (width - searchWidth) / 2, 27, searchWidth, 20,
                    Component.literal("Поиск игрока"));
            search.setMaxLength(64);
            search.setHint(Component.literal("Введите ник игрока"));
            search.setValue(searchText);
            // Same guard as the staff list: only a real change resets the page and rebuilds.
            search.setResponder(value -> {
                if (!value.equals(searchText)) {
                    searchText = value;
                    page = 0;
                    rebuildWidgets();
                    // The rebuild drops the focus; the new box (the first widget) keeps it for typing.
                    setFocused(children().getFirst());
                }
            });
            addRenderableWidget(search);

            List<StaffPayloads.ReputationSummary> visible = filteredPlayers();
            int columns = width >= 520 ? 2 : 1;
            int cardWidth = columns == 2 ? Math.min(255, (width - 38) / 2) : Math.min(360, width - 28);
            // Rows use 39-pixel slots; at height 480, (480 - 96) / 39 = 9 rows, so with two
            // columns a page holds 18 players.
            int rows = Math.max(1, (height - 96) / (CARD_HEIGHT + CARD_GAP));
            int pageSize = columns * rows;
            pageCount = Math.max(1, (visible.size() + pageSize - 1) / pageSize);
            page = Math.max(0, Math.min(page, pageCount - 1));

            int gridWidth = columns * cardWidth + (columns - 1) * CARD_GAP;
            int left = (width - gridWidth) / 2;
            int top = 53;
            int first = page * pageSize;
            int last = Math.min(visible.size(), first + pageSize);
            for (int index = first; index < last; index++) {
                int relative = index - first;
                int column = relative % columns;
                int row = relative / columns;
                addRenderableWidget(new ReputationCardButton(left + column * (cardWidth + CARD_GAP),
                        top + row * (CARD_HEIGHT + CARD_GAP), cardWidth, visible.get(index)));
            }

            int bottom = height - 28;
            NeonButton previous = new NeonButton(width / 2 - 72, bottom, 30, 20, Component.literal("<"), () -> {
                page--;
                rebuildWidgets();
            });
            previous.active = page > 0;
            addRenderableWidget(previous);
            NeonButton next = new NeonButton(width / 2 + 42, bottom, 30, 20, Component.literal(">"), () -> {
                page++;
                rebuildWidgets();
            });
            next.active = page + 1 < pageCount;
            addRenderableWidget(next);
            // The refresh reply returns through openReputationList, which updates this screen in
            // place.
            addRenderableWidget(new NeonButton(10, bottom, 82, 20, Component.literal("Обновить"),
                    () -> PacketDistributor.sendToServer(StaffPayloads.RequestReputationListPayload.INSTANCE)));
            addRenderableWidget(new NeonButton(width - 78, bottom, 68, 20, Component.literal("Назад"), this::onClose));
        }

        /**
         * Matches the lower-cased name only, unlike the staff search, which also checks groups and
         * display names.
         */
        private List<StaffPayloads.ReputationSummary> filteredPlayers() {
            String query = searchText.trim().toLowerCase(Locale.ROOT);
            if (query.isEmpty()) {
                return List.copyOf(players);
            }
            return players.stream()
                    .filter(player -> player.name().toLowerCase(Locale.ROOT).contains(query))
                    .toList();
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            drawBackdrop(graphics, mouseX, mouseY, partialTick);
            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(font, title, width / 2, 12, WHITE);

            // Recomputed on each frame from the current query, as in the staff list.
            int count = filteredPlayers().size();
            if (count == 0) {
                graphics.drawCenteredString(font, Component.literal("Игроки не найдены"), width / 2, height / 2, GRAY);
            }
            graphics.drawCenteredString(font,
                    Component.literal((page + 1) + " / " + pageCount + "  •  игроков: " + count),
                    width / 2, height - 42, WHITE);
            drawWatermark(graphics);
        }

        @Override
        public void onClose() {
            minecraft.setScreen(parent);
        }
    }

    /**
     * One clickable reputation card with head, name, online state and the reputation value
     * right-aligned.
     */
    private static final class ReputationCardButton extends AbstractButton {
        private final StaffPayloads.ReputationSummary player;
        private final ItemStack head;

        private ReputationCardButton(int x, int y, int width, StaffPayloads.ReputationSummary player) {
            super(x, y, width, 34, Component.literal(player.name()));
            this.player = player;
            this.head = createHead(player);
            setTooltip(Tooltip.create(Component.literal("Открыть репутацию игрока " + player.name())));
        }

        @Override
        public void onPress() {
            PacketDistributor.sendToServer(new StaffPayloads.RequestReputationDetailsPayload(player.playerId()));
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int border = isHoveredOrFocused() ? ORANGE : DISABLED_BORDER;
            int fill = isHoveredOrFocused() ? PANEL_HOVER : PANEL;
            graphics.fill(getX(), getY(), getRight(), getBottom(), border);
            graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, fill);

            graphics.renderItem(head, getX() + 7, getY() + 9);
            // The name is clipped to the card width minus 82, leaving room for the right-aligned
            // reputation number.
            graphics.drawString(Minecraft.getInstance().font,
                    clip(Minecraft.getInstance().font, player.name(), getWidth() - 82), getX() + 30, getY() + 7, WHITE, false);
            graphics.drawString(Minecraft.getInstance().font, player.online() ? "В сети" : "Не в сети",
                    getX() + 30, getY() + 19, player.online() ? ONLINE_GREEN : GRAY, false);

            String value = Long.toString(player.reputation());
            // Positive values get one colour, negative another, and zero falls back to GRAY.
            int color = player.reputation() > 0L ? 0xFF55FF55 : player.reputation() < 0L ? 0xFFFF5555 : GRAY;
            graphics.drawString(Minecraft.getInstance().font, value,
                    getRight() - 8 - Minecraft.getInstance().font.width(value), getY() + 13, color, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
            defaultButtonNarrationText(narrationElementOutput);
        }
    }

    /**
     * Shows a player's reputation and history and sends adjustments, each of which needs a reason.
     * The details are replaced by updateDetails when the server replies.
     */
    private static final class ReputationDetailsScreen extends SolroviaScreen {
        /**
         * Eight fixed steps; each becomes one button in the row, negatives first.
         */
        private static final int[] AMOUNTS = new int[] {-1_000, -100, -10, -1, 1, 10, 100, 1_000};

        private final ReputationListScreen parent;
        private StaffPayloads.ReputationDetails details;
        private ItemStack head;
        /**
         * The box is recreated by every init, so reasonText holds what was typed and refills the
         * new box.
         */
        private EditBox reasonField;
        private String reasonText = "";
        /**
         * Shown only when non-blank; set by a failed submit and cleared whenever new details
         * arrive.
         */
        private Component error = Component.empty();
        private int page;
        private int pageCount = 1;

        private ReputationDetailsScreen(ReputationListScreen parent, StaffPayloads.ReputationDetails details) {
            super(Component.literal("Репутация: " + details.summary().name()));
            this.parent = parent;
            this.details = details;
            this.head = createHead(details.summary());
        }

        private boolean samePlayer(StaffPayloads.ReputationSummary summary) {
            return details.summary().playerId().equals(summary.playerId());
        }

        /**
         * Clears the error because a reply means the server acted on or resent the data; rebuilds
         * only while this screen is shown.
         */
        private void updateDetails(StaffPayloads.ReputationDetails updated) {
            details = updated;
            head = createHead(updated.summary());
            error = Component.empty();
            if (minecraft != null && minecraft.screen == this) {
                rebuildWidgets();
            }
        }

        @Override
        protected void init() {
            int contentWidth = Math.min(560, width - 24);
            int left = (width - contentWidth) / 2;
            reasonField = new EditBox(font, left, 40, contentWidth, 20, Component.literal("Причина изменения репутации"));
            // Caps the reason at 240 characters before it is sent.
            reasonField.setMaxLength(240);
            reasonField.setHint(Component.literal("Обязательная причина изменения репутации"));
            reasonField.setValue(reasonText);
            reasonField.setResponder(value -> reasonText = value);
            addRenderableWidget(reasonField);

            int gap = 4;
            // Eight buttons share the content width with seven 4-pixel gaps: 560 gives (560 - 28)
            // / 8 = 66 pixels each.
            int buttonWidth = (contentWidth - gap * 7) / 8;
            int x = left;
            for (int amount : AMOUNTS) {
                String label = amount > 0 ? "+" + amount : Integer.toString(amount);
                // The loop variable is effectively final on each pass, so every lambda submits its
                // own amount.
                addRenderableWidget(new NeonButton(x, 67, buttonWidth, 20, Component.literal(label),
                        () -> submit(amount)));
                x += buttonWidth + gap;
            }

            // History entries take 26 pixels each; at height 480 that is 348 / 26 = 13 per page.
            // render repeats this formula, so the two must stay in step.
            int historyHeight = Math.max(28, height - 132);
            int entriesPerPage = Math.max(1, historyHeight / 26);
            pageCount = Math.max(1, (details.history().size() + entriesPerPage - 1) / entriesPerPage);
            page = Math.max(0, Math.min(page, pageCount - 1));

            int bottom = height - 28;
            NeonButton previous = new NeonButton(width / 2 - 92, bottom, 32, 20, Component.literal("<"), () -> {
                page--;
                rebuildWidgets();
            });
            previous.active = page > 0;
            addRenderableWidget(previous);
            NeonButton next = new NeonButton(width / 2 + 60, bottom, 32, 20, Component.literal(">"), () -> {
                page++;
                rebuildWidgets();
            });
            next.active = page + 1 < pageCount;
            addRenderableWidget(next);
            addRenderableWidget(new NeonButton(width - 80, bottom, 70, 20, Component.literal("Назад"), this::onClose));
        }

        /**
         * Reads the live box value, trimmed. A blank reason sets the error and sends nothing. On
         * success reasonText is cleared but the box keeps its text until the next rebuild,
         * normally the one triggered by the server's reply.
         */
        private void submit(int amount) {
            String reason = reasonField.getValue().trim();
            if (reason.isBlank()) {
                error = Component.literal("Укажите причину изменения репутации");
                return;
            }

            reasonText = "";
            PacketDistributor.sendToServer(new StaffPayloads.AdjustReputationPayload(details.summary().playerId(),
                    amount, reason));
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            drawBackdrop(graphics, mouseX, mouseY, partialTick);

            int contentWidth = Math.min(560, width - 24);
            int left = (width - contentWidth) / 2;
            int right = left + contentWidth;
            drawNeonPanel(graphics, left, 93, right, height - 36);

            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(font, title, width / 2, 12, WHITE);
            // The head is drawn at normal size beside the reputation line.
            graphics.renderItem(head, left, 16);

            String reputation = "Репутация: " + details.summary().reputation();
            int reputationColor = details.summary().reputation() > 0L ? 0xFF55FF55
                    : details.summary().reputation() < 0L ? 0xFFFF5555 : GRAY;
            graphics.drawString(font, reputation, left + 22, 21, reputationColor, false);
            graphics.drawString(font, Component.literal("Причина (обязательно)"),
                    left, 30, GRAY, false);

            // Drawn between the buttons and the history panel, only when an error is set.
            if (!error.getString().isBlank()) {
                graphics.drawCenteredString(font, error, width / 2, 88, 0xFFFF5555);
            }

            int historyHeight = Math.max(28, height - 132);
            int entriesPerPage = Math.max(1, historyHeight / 26);
            int first = page * entriesPerPage;
            int last = Math.min(details.history().size(), first + entriesPerPage);
            int y = 100;

            // An empty page range, which happens only when there is no history because the page is
            // clamped in init, shows the empty message.
            if (first >= last) {
                graphics.drawCenteredString(font, Component.literal("Журнал репутации пока пуст"), width / 2, height / 2, GRAY);
            }
            for (int index = first; index < last; index++) {
                StaffPayloads.ReputationHistoryEntry entry = details.history().get(index);
                // Amounts above zero get a plus sign and one colour; zero and negative amounts
                // share the other colour.
                String amount = entry.amount() > 0 ? "+" + entry.amount() : Integer.toString(entry.amount());
                int amountColor = entry.amount() > 0 ? 0xFF55FF55 : 0xFFFF5555;
                graphics.drawString(font, COMMAND_DATE_FORMAT.format(Instant.ofEpochMilli(entry.time()))
                        + "  " + entry.actorName(), left + 7, y, GRAY, false);
                graphics.drawString(font, amount, right - 7 - font.width(amount), y, amountColor, false);
                // The source, when given, prefixes the reason; the line is clipped to the panel
                // width less 14 pixels of padding.
                String reason = entry.source().isBlank() ? entry.reason() : entry.source() + " • " + entry.reason();
                graphics.drawString(font, clip(font, reason, contentWidth - 14), left + 7, y + 11, WHITE, false);
                y += 26;
            }

            graphics.drawCenteredString(font, Component.literal((page + 1) + " / " + pageCount),
                    width / 2, height - 22, WHITE);
            drawWatermark(graphics);
        }

        /**
         * Returning to the list also asks the server for a fresh list, so reputation changed here
         * shows there; the reply finds the list current and updates it in place. With no parent
         * the menu closes and no request is sent.
         */
        @Override
        public void onClose() {
            minecraft.setScreen(parent);
            if (parent != null) {
                PacketDistributor.sendToServer(StaffPayloads.RequestReputationListPayload.INSTANCE);
            }
        }
    }

    /**
     * Flat button used by every screen; the Runnable supplies its action, and the primary flag
     * gives it the filled accent style.
     */
    private static final class NeonButton extends AbstractButton {
        private final Runnable onPress;
        private final boolean primary;

        private NeonButton(int x, int y, int width, int height, Component message, Runnable onPress) {
            this(x, y, width, height, message, false, onPress);
        }

        private NeonButton(int x, int y, int width, int height, Component message, boolean primary, Runnable onPress) {
            super(x, y, width, height, message);
            this.primary = primary;
            this.onPress = onPress;
        }

        @Override
        public void onPress() {
            onPress.run();
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The held look comes from polling the left mouse button directly, because
            // AbstractButton reports only the completed click.
            boolean pressed = active && isHovered() && GLFW.glfwGetMouseButton(
                    Minecraft.getInstance().getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
            // Inactive buttons get their own border and fill. Primary buttons change fill for
            // pressed and hovered. Plain buttons change fill only when pressed, while their border
            // brightens on hover or focus.
            int border = !active ? DISABLED_BORDER : isHoveredOrFocused() ? MAIN_BORDER : ELEMENT_BORDER;
            int fill;
            if (!active) {
                fill = 1929708805;
            } else if (primary) {
                fill = pressed ? PRESSED_ORANGE : isHoveredOrFocused() ? LIGHT_ORANGE : BUTTON_PANEL;
            } else {
                fill = pressed ? -435878651 : -1291516667;
            }

            graphics.fill(getX(), getY(), getRight(), getBottom(), border);
            graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, fill);
            // The vertical offset assumes the 8-pixel font height to centre the label; text turns
            // GRAY when the button is inactive.
            graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(),
                    getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, active ? WHITE : GRAY);
        }

        /**
         * Narration uses the default button text, which reads the message label.
         */
        @Override
        protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
            defaultButtonNarrationText(narrationElementOutput);
        }
    }
}
