/*
 * Shows a full-screen help panel with a category menu on the left. The right side holds either a
 * wrapped text guide or a scrollable list of command cards, and each card has two buttons that
 * copy its command or its example to the clipboard. Layout is recomputed from the current window
 * size on every call through the small panel and menu helpers, so render and the input handlers
 * agree on positions only because they repeat the same arithmetic. Clicks and wheel events change
 * the selected category and the two scroll offsets, which render then reads. A copy stores toast
 * state that render shows until its deadline passes, and closing returns to the screen passed to
 * the constructor.
 */
package ru.solrovia.maralyschat.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class HelpDocumentationScreen extends Screen {
    private final Screen parent;
    /**
     * Starts on the text guide category. A null entries list on the selected category is what
     * sends clicks, scrolling and drawing down the guide path instead of the card list.
     */
    private Category selected = Category.START;
    /**
     * Index of the first visible entry card, kept within 0..entries.size()-visible by
     * mouseScrolled and reset to 0 whenever a category is picked.
     */
    private int scroll;
    /**
     * Index of the first category row shown in the left menu, clamped so the last page of rows
     * stays full.
     */
    private int categoryScroll;
    /**
     * Epoch-millisecond deadline for the copy toast; it starts at 0, so no toast appears before
     * the first copy.
     */
    private long copiedUntil;
    private String copiedValue = "";

    public HelpDocumentationScreen(Screen parent) {
        super(Component.literal("Помощь Solrovia Chat"));
        this.parent = parent;
    }

    @Override protected void init() {
        // The only widget; its position is computed from the panel helpers at the time init runs,
        // 116 px left of the panel's right edge and 12 px below its top.
        addRenderableWidget(SolroviaButton.create(panelLeft() + panelWidth() - 116, panelTop() + 12,
                100, 20, Component.literal("Назад"), b -> onClose()));
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; other buttons go straight to the widgets through
        // super.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        int menuLeft = panelLeft() + 12, menuTop = panelTop() + 52;
        for (int visibleIndex=0; visibleIndex<visibleCategoryCount(); visibleIndex++) {
            int index = categoryScroll + visibleIndex;
            if (index >= Category.values().length) break;
            // Rows are spaced 22 px apart but only 19 px of each is clickable, matching the
            // highlight strip drawn in render, so the 3 px gap between rows hits nothing.
            if (inside(mouseX, mouseY, menuLeft, menuTop + visibleIndex*22, menuWidth(), 19)) {
                selected = Category.values()[index];
                // Reset because the newly picked list may be shorter than the old offset, which
                // would otherwise start past its end.
                scroll = 0;
                return true;
            }
        }
        if (selected.entries != null) {
            int left = contentLeft();
            // This block repeats the layout in renderEntries, and both must change together or
            // clicks land on the wrong button. A 1000 px window gives panelLeft 70, panel 860,
            // menu 190, contentLeft 290 and contentWidth 622, so the layout is not narrow,
            // buttonArea is 170, and the two buttons are 82 px each starting at x 742.
            int contentWidth = panelLeft() + panelWidth() - left - 18;
            int cardHeight = entryHeight();
            int visible = Math.max(1, (panelHeight() - 96)/cardHeight);
            boolean narrow = contentWidth < 360;
            // Below 360 px the buttons stretch almost across the card, starting under the command
            // text; wider layouts keep them at the right edge, 80 to 170 px in total.
            int buttonArea = narrow ? Math.max(120, contentWidth - 20)
                    : Math.min(170, Math.max(80, contentWidth - 20));
            int copyWidth = (buttonArea - 6) / 2;
            int copyLeft = narrow ? left + 10 : left + contentWidth - buttonArea;
            for (int visibleIndex=0; visibleIndex<visible; visibleIndex++) {
                int index = scroll + visibleIndex;
                if (index >= selected.entries.size()) break;
                int y = panelTop() + 76 + visibleIndex*cardHeight;
                // Buttons sit 22 px above the card slot's bottom, inside the 63 px card body drawn
                // by renderEntries.
                int copyY = y + cardHeight - 22;
                HelpEntry entry = selected.entries.get(index);
                if (inside(mouseX, mouseY, copyLeft, copyY, copyWidth, 17)) {
                    copy(entry.command); return true;
                }
                // The second button takes the remainder after the 6 px gap, so an odd buttonArea
                // such as 171 gives it 83 px against the first button's 82.
                if (inside(mouseX, mouseY, copyLeft + copyWidth + 6, copyY, buttonArea - copyWidth - 6, 17)) {
                    copy(entry.example); return true;
                }
            }
        }
        // Falling through lets the Back button widget still receive clicks.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void copy(String value) {
        minecraft.keyboardHandler.setClipboard(value);
        copiedValue = value;
        // The toast lasts 1800 ms; a second copy replaces the value and restarts the timer.
        copiedUntil = System.currentTimeMillis()+1800;
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Any pointer left of the content column, even outside the panel, scrolls the category
        // menu instead of the cards.
        if (mouseX < contentLeft()) {
            int max = Math.max(0, Category.values().length - visibleCategoryCount());
            // Only the wheel's direction counts, so each event moves exactly one row whatever its
            // magnitude; positive scrollY moves toward the top.
            categoryScroll = Mth.clamp(categoryScroll - (int)Math.signum(scrollY), 0, max);
            return true;
        }
        // Guide pages do not scroll, but the event is still consumed.
        if (selected.entries == null) return true;
        int visible = Math.max(1, (panelHeight()-96)/entryHeight());
        // The upper bound keeps the last page full: with 11 entries and 4 visible cards, scroll
        // stops at 7.
        scroll = Mth.clamp(scroll-(int)Math.signum(scrollY), 0, Math.max(0, selected.entries.size()-visible));
        return true;
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dimming is drawn here because renderBackground is overridden to do nothing.
        graphics.fill(0,0,width,height,SolroviaTheme.BACKGROUND_DIM);
        int left=panelLeft(), top=panelTop();
        UiDrawing.drawPanel(graphics,left,top,left+panelWidth(),top+panelHeight());
        UiDrawing.drawDivider(graphics,left+1,top+43,left+panelWidth()-1);
        graphics.drawString(font,"SOLROVIA CHAT",left+16,top+14,SolroviaTheme.PRIMARY_TEXT,true);
        graphics.drawString(font,"ПОМОЩЬ",left+120,top+14,SolroviaTheme.ACCENT,true);
        graphics.drawString(font,"Только рабочие команды и быстрые инструкции",left+16,top+28,SolroviaTheme.SECONDARY_TEXT,false);

        int menuLeft = left + 12, menuTop = top + 52, menuWidth = menuWidth();
        // One-pixel vertical separator between the menu and the content column.
        graphics.fill(menuLeft + menuWidth + 6, menuTop, menuLeft + menuWidth + 7,
                top + panelHeight() - 14, SolroviaTheme.ELEMENT_BORDER);
        for (int visibleIndex=0; visibleIndex<visibleCategoryCount(); visibleIndex++) {
            int index = categoryScroll + visibleIndex;
            if (index >= Category.values().length) break;
            Category category = Category.values()[index];
            int y = menuTop + visibleIndex*22;
            if (category == selected) {
                UiDrawing.roundedRect(graphics,menuLeft,y,menuLeft+menuWidth,y+19,3,SolroviaTheme.SELECTED_SURFACE);
                graphics.fill(menuLeft,y+3,menuLeft+2,y+16,SolroviaTheme.ACCENT);
            }
            graphics.drawString(font,category.title,menuLeft+9,y+6,
                    category==selected?SolroviaTheme.PRIMARY_TEXT:SolroviaTheme.SECONDARY_TEXT,false);
        }
        // Arrows appear only when categories overflow the menu, and each one shows only while rows
        // remain hidden in that direction.
        if (Category.values().length > visibleCategoryCount()) {
            graphics.drawString(font,(categoryScroll > 0 ? "↑ " : "")+
                    (categoryScroll + visibleCategoryCount() < Category.values().length ? "↓" : ""),
                    menuLeft+menuWidth-18,top+panelHeight()-25,SolroviaTheme.SECONDARY_TEXT,false);
        }

        int contentLeft = contentLeft();
        graphics.drawString(font,selected.title,contentLeft,top+54,SolroviaTheme.PRIMARY_TEXT,false);
        if (selected.entries == null) renderGuide(graphics,contentLeft,top+76,selected.guide);
        else renderEntries(graphics,contentLeft,mouseX,mouseY);
        // The toast shows while its deadline is still ahead; the copied text is cut to 260 px so
        // it fits the 284 px box.
        if (System.currentTimeMillis() < copiedUntil) {
            String text = "Скопировано: "+font.plainSubstrByWidth(copiedValue,260);
            UiDrawing.roundedRect(graphics,left+panelWidth()-300,top+panelHeight()-34,
                    left+panelWidth()-16,top+panelHeight()-12,4,SolroviaTheme.SELECTED_SURFACE);
            graphics.drawString(font,text,left+panelWidth()-288,top+panelHeight()-27,SolroviaTheme.ACCENT_HOVER,false);
        }
        // Widgets are drawn last so the Back button sits on top of the panel.
        super.render(graphics,mouseX,mouseY,partialTick);
    }

    private void renderGuide(GuiGraphics graphics,int left,int top,String guide) {
        // The guide wraps 24 px short of the panel's right edge, and lines are placed 12 px apart.
        int width = panelLeft()+panelWidth()-left-24;
        int y=top;
        for (FormattedCharSequence line : font.split(Component.literal(guide), width)) {
            graphics.drawString(font,line,left,y,SolroviaTheme.PRIMARY_TEXT,false);
            y+=12;
        }
    }

    private void renderEntries(GuiGraphics graphics,int left,int mouseX,int mouseY) {
        int width = panelLeft()+panelWidth()-left-18;
        int cardHeight = entryHeight();
        // Uses the same visible-count formula as the click and scroll handlers, where 96 px is
        // reserved for the header and title; a 430 px panel shows (430-96)/70 = 4 cards.
        int visible=Math.max(1,(panelHeight()-96)/cardHeight);
        boolean narrow = width < 360;
        int buttonArea = narrow ? Math.max(120, width-20)
                : Math.min(170, Math.max(80, width-20));
        int copyWidth = (buttonArea - 6) / 2;
        int copyLeft = narrow ? left + 10 : left + width - buttonArea;
        for (int visibleIndex=0; visibleIndex<visible; visibleIndex++) {
            int index = scroll+visibleIndex;
            if (index >= selected.entries.size()) break;
            HelpEntry entry = selected.entries.get(index);
            int y = panelTop()+76+visibleIndex*cardHeight;
            // The card body is 7 px shorter than its 70 px slot, which leaves the gap between
            // cards.
            UiDrawing.roundedRect(graphics,left,y,left+width,y+cardHeight-7,5,SolroviaTheme.STATUS_ROW);
            graphics.fill(left,y+5,left+2,y+cardHeight-12,SolroviaTheme.ACCENT);
            graphics.drawString(font,entry.command,left+10,y+7,SolroviaTheme.PRIMARY_TEXT,false);
            // The description is cut to a single line. It gets the full width when narrow, because
            // the buttons then sit on their own row below it, and otherwise the space left of the
            // buttons, never less than 40 px.
            int descriptionWidth = narrow ? width - 20 : Math.max(40, width-buttonArea-28);
            graphics.drawString(font,font.plainSubstrByWidth(entry.description,descriptionWidth),
                    left+10,y+21,SolroviaTheme.SECONDARY_TEXT,false);
            int buttonY = y + cardHeight - 22;
            // Hover state uses the same rectangles that mouseClicked tests.
            drawCopy(graphics, copyLeft, buttonY, copyWidth, "Команда",
                    inside(mouseX, mouseY, copyLeft, buttonY, copyWidth, 17));
            drawCopy(graphics, copyLeft + copyWidth + 6, buttonY, buttonArea - copyWidth - 6, "Пример",
                    inside(mouseX, mouseY, copyLeft + copyWidth + 6, buttonY,
                            buttonArea - copyWidth - 6, 17));
        }
    }

    private void drawCopy(GuiGraphics graphics,int x,int y,int width,String label,boolean hovered) {
        graphics.fill(x,y,x+width,y+17,hovered?SolroviaTheme.SELECTED_SURFACE:SolroviaTheme.BUTTON_SURFACE);
        graphics.drawCenteredString(font,label,x+width/2,y+5,hovered?SolroviaTheme.ACCENT_HOVER:SolroviaTheme.SECONDARY_TEXT);
    }

    /**
     * 86% of the window width, clamped to 760..1120 but never closer than 12 px to each side; a
     * 500 px window gives min(476, 760) = 476.
     */
    private int panelWidth() { return Math.min(width-24, Mth.clamp((int)(width*.86f),760,1120)); }

    /**
     * Same rule vertically: a 500 px tall window gives 0.86 × 500 = 430, which is within 430..680
     * and under 476.
     */
    private int panelHeight() { return Math.min(height-24, Mth.clamp((int)(height*.86f),430,680)); }

    private int panelLeft() { return (width-panelWidth())/2; }

    private int panelTop() { return (height-panelHeight())/2; }

    private int menuWidth() { return Mth.clamp(panelWidth()/4,120,190); }

    /**
     * The content column starts 18 px right of the menu, leaving room for the separator line drawn
     * 6 px past the menu.
     */
    private int contentLeft() { return panelLeft()+12+menuWidth()+18; }

    /**
     * Counts the 22 px rows that fit below the menu top, at least one; a 430 px panel fits
     * (430-74)/22 = 16.
     */
    private int visibleCategoryCount() { return Math.max(1,(panelHeight()-74)/22); }

    private int entryHeight() { return 70; }

    /**
     * Half-open rectangle test: the right and bottom edges count as outside.
     */
    private static boolean inside(double x,double y,int left,int top,int width,int height) {
        return x >= left && x < left+width && y >= top && y < top+height;
    }

    @Override public void onClose() { minecraft.setScreen(parent); }

    /**
     * Keeps the game running while help is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Left empty because render paints its own dim layer.
     */
    @Override public void renderBackground(GuiGraphics graphics,int x,int y,float partialTick) {}

    public void renderTransparentBackground(GuiGraphics graphics) {}

    @Override protected void renderBlurredBackground(float partialTick) {}

    /**
     * The menu lists categories in declaration order, so the default START guide is the fourth
     * row, not the first.
     */
    private enum Category {
        CHAT("Chat and channels",List.of(
                new HelpEntry("T","Open chat input.","T"),
                new HelpEntry("Global","Everyone can see the message.","Select Global"),
                new HelpEntry("Local","Nearby players can see the message.","Select Local"),
                new HelpEntry("Clan","Only clan members can see the message.","Select Clan"),
                new HelpEntry("Admin","Staff-only channel if you have permission.","Select Admin"),
                new HelpEntry("/help solrovia chat","Short help for every player.","/help solrovia chat"))),
        AI("Solrovia AI",List.of(
                new HelpEntry("@solroviaAI question","Ask AI from Global chat.","@solroviaAI where are diamonds?"),
                new HelpEntry("AI tab","Private conversation with Solrovia AI.","How do I craft an enchanting table?"),
                new HelpEntry("AI errors","Check API key, model, network and wait for the previous answer.","/adminchat api <key>"))),
        ERRORS("Errors and diagnostics",List.of(
                new HelpEntry("Message is missing","Check selected tab and permissions.","Switch the tab"),
                new HelpEntry("Text is cut","Update client and server to the same mod version.","Install latest JAR"))),
        START("Быстрый старт","Откройте чат клавишей T. Кнопки каналов выбирают GLOBAL, LOCAL, CLAN и служебный канал A. Для открытия админ-панели используйте /adminchat. Нажмите на любую команду справа, чтобы скопировать её, или на пример, чтобы скопировать готовый вариант."),
        MINECRAFT("Команды Minecraft",List.of(
                new HelpEntry("/adminchat","Открыть админ-панель.","/adminchat"),
                new HelpEntry("/ac","Переключить служебный канал A.","/ac"),
                new HelpEntry("/a <текст>","Отправить сообщение в служебный канал без переключения.","/a Проверка связи"),
                new HelpEntry("/cn <текст>","Отправить сообщение в клановый канал.","/cn Собрание через 5 минут"),
                new HelpEntry("/warn <игрок> <причина>","Выдать предупреждение игроку.","/warn Steve Нарушение правил чата"),
                new HelpEntry("/mute <игрок> <время> <причина>","Выдать мут. Время: 30m, 2h, 7d или permanent.","/mute Steve 2h Флуд"),
                new HelpEntry("/unmute <игрок>","Снять активный мут.","/unmute Steve"),
                new HelpEntry("/pred [игрок]","Посмотреть свои предупреждения или предупреждения игрока.","/pred Steve"),
                new HelpEntry("/pred remove <игрок> <ID>","Снять предупреждение по UUID из списка /pred.","/pred remove Steve 00000000-0000-0000-0000-000000000000"),
                new HelpEntry("/adminchat add <игрок>","Добавить игрока в администраторы. Только OP.","/adminchat add Steve"),
                new HelpEntry("/adminchat del <игрок>","Удалить игрока из администраторов. Только OP.","/adminchat del Steve")));

        private final String title,guide;
        private final List<HelpEntry> entries;
        /**
         * The guide constructor leaves entries null, the marker that every handler checks to take
         * the guide path.
         */
        Category(String title,String guide){this.title=title;this.guide=guide;this.entries=null;}
        /**
         * The list constructor sets guide to an empty string, which is never read for these
         * categories.
         */
        Category(String title,List<HelpEntry> entries){this.title=title;this.guide="";this.entries=entries;}
    }

    /**
     * command is the card title and the first copy target; description is shown cut to one line;
     * example is the second copy target.
     */
    private record HelpEntry(String command,String description,String example){}
}
