package ru.solrovia.maralyschat.client;

import com.mojang.authlib.GameProfile;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.network.AdminAction;
import ru.solrovia.maralyschat.network.AdminFormCodec;
import ru.solrovia.maralyschat.network.AdminLogRow;
import ru.solrovia.maralyschat.security.Permission;

public final class AdminPanelScreen extends Screen {
    /**
     * One bit per Permission, tested as 1L << ordinal, so Permission must stay within 64
     * constants.
     */
    private final long permissionMask;
    private Section selected;
    private String archiveFilterEncoded = "";
    private Button logChannelButton;
    private int logPageSize = 11;
    private int logScroll;
    private boolean playerDetailsView;
    private boolean playerHistoryView;
    private boolean playerHistoryActive;
    private String playerHistoryName = "";
    private int playerHistoryScroll;
    private ChatChannel logChannel = ChatChannel.ADMIN;
    private AdminLogRow selectedRow;
    private final LinkedHashSet<UUID> selectedMessageIds = new LinkedHashSet<>();

    /**
     * Does nothing when no row is selected.
     */
    private void copySelectedRow() {
        if (this.selectedRow != null) {
            this.minecraft.keyboardHandler.setClipboard(this.selectedRow.text());
            this.minecraft.gui.getChat().addMessage(Component.literal("Сообщение скопировано"));
        }
    }

    private void openPlayerHistory() {
        if (this.selectedRow == null) {
            return;
        }
        // Only channel and pageSize survive from the previous filter; any other key is dropped and
        // player is set to the selected row.
        Map<String, String> filters = AdminFormCodec.decode(this.archiveFilterEncoded);
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("channel", filters.getOrDefault("channel", ""));
        values.put("player", this.selectedRow.playerId());
        // pageSize falls back to logPageSize, 11 unless changed, when the old filter has none.
        values.put("pageSize", filters.getOrDefault("pageSize", Integer.toString(this.logPageSize)));
        this.archiveFilterEncoded = AdminFormCodec.encode(values);
        this.playerHistoryActive = true;
        // Player id and name are read before selectedRow is cleared two lines below; swapping the
        // order would lose them.
        this.playerHistoryName = this.selectedRow.playerName();
        this.selected = Section.LOGS;
        this.selectedRow = null;
        this.selectedMessageIds.clear();
        this.updateWidgetVisibility();
        // A new filter always restarts at the first page.
        this.requestPage(0);
    }

    private void openModerationForRow() {
        if (this.selectedRow == null) {
            return;
        }
        // Only a non-deleted MUTE row for the same player in the cached MODERATION rows counts as
        // an active mute; then the action unmutes directly instead of opening the moderation
        // screen.
        if (this.hasActiveMute(this.selectedRow.playerId())) {
            this.send(AdminAction.UNMUTE_PLAYER, this.selectedRow.playerName(), "", 0);
            // Re-requests the current page so the unmute shows in the list.
            this.requestPage(ClientAdminDataState.page());
            return;
        }
        this.minecraft.setScreen(new MessageModerationScreen(this, this.selectedRow));
    }

    private boolean hasActiveMute(String playerId) {
        return ClientAdminDataState.rows("MODERATION").stream()
            .anyMatch(row -> "MUTE".equals(row.channel()) && !row.deleted() && playerId.equals(row.playerId()));
    }

    /**
     * These strings are compared with ClientAdminDataState.view(), so they must match the names
     * the data state reports. LOGS and any other section fall to "LOGS".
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
        // ADMIN falls into the default branch, so cycling from "all channels" goes to GLOBAL, and
        // the GLOBAL → LOCAL → CLAN cycle never gives ADMIN again.
        do {
            candidate = switch (candidate) {
                case GLOBAL -> ChatChannel.LOCAL;
                case LOCAL -> ChatChannel.CLAN;
                default -> ChatChannel.GLOBAL;
            };
        } while (!this.canViewLog(candidate) && candidate != this.logChannel);
        this.logChannel = candidate;
        this.logChannelButton.setMessage(this.logChannelLabel());
        // The old selection may not exist in the other channel, so it is cleared before reloading
        // from page 0.
        this.selectedRow = null;
        this.requestPage(0);
    }

    private Component logChannelLabel() {
        // ADMIN as the log channel stands for all channels.
        return this.logChannel == ChatChannel.ADMIN ? Component.literal("Все каналы") : Component.translatable(this.logChannel.translationKey());
    }

    private boolean canViewLog(ChatChannel channel) {
        // The LOGS bit grants every channel at once, including ADMIN, which otherwise needs
        // AUDIT_LOG.
        if ((this.permissionMask & 1L << Permission.LOGS.ordinal()) != 0L) {
            return true;
        }
        // This switch has no default, so it must cover every ChatChannel constant; adding a
        // channel stops it compiling until a permission is mapped here.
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

    private void renderLogRows(GuiGraphics graphics, int left, int top) {
        if (this.selected == Section.ADMINISTRATION) {
            if (this.playerDetailsView) {
                this.renderPlayerDetails(graphics, left, top);
            } else {
                this.renderPlayerDirectory(graphics, left, top);
            }
            return;
        }
        // Rows cached for another section must not be drawn under this one; until the reply for
        // currentView() arrives only the loading text shows.
        if (!ClientAdminDataState.view().equals(this.currentView())) {
            graphics.drawString(this.font, Component.translatable("screen.maralyschat.loading"), left, top, -6710887, false);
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
        // Rows are 22 px, e.g. a 200 px area holds 9 rows. At least one row is drawn even when the
        // area is shorter, and never more rows than loaded.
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
            // A row is highlighted both as the single selection and as part of the multi-selection
            // set.
            boolean active = this.selectedRow != null && this.selectedRow.id().equals(row.id()) || this.selectedMessageIds.contains(row.id());
            if (active) {
                UiDrawing.roundedRect(graphics, left - 4, y - 3, left + availableWidth, y + 17, 3, -451142628);
                graphics.fill(left - 4, y, left - 2, y + 14, -42486);
            }
            // The time uses the player's system time zone.
            String prefix = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(row.sentAt())) + "  " + row.playerName() + "  ";
            int prefixWidth = this.font.width(prefix);
            graphics.drawString(this.font, prefix, rowLeft, y, -6710887, false);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(row.deleted() ? "[УДАЛЕНО]" : row.text(), Math.max(20, rowWidth - prefixWidth)), rowLeft + prefixWidth, y, row.deleted() ? -42486 : -526347, false);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(visibleDetails(row.details()), rowWidth), rowLeft, y + 10, -6710887, false);
        }
        String pageText = this.pageText("записей");
        graphics.disableScissor();
        // The compact layout puts the page text 79 px above the panel bottom instead of 33.
        int pageY = this.compactDataLayout() ? this.panelTop() + this.panelHeight() - 79 : this.panelTop() + this.panelHeight() - 33;
        String visiblePageText = this.compactDataLayout() ? this.font.plainSubstrByWidth(pageText, Math.max(20, availableWidth - 70)) : pageText;
        // Right-aligned, but never starting left of left + 68.
        graphics.drawString(this.font, visiblePageText, Math.max(left + 68, this.panelLeft() + this.panelWidth() - 16 - this.font.width(visiblePageText)), pageY, -6710887, false);
    }

    private void renderMessageLogRows(GuiGraphics graphics, int left, int top) {
        List<AdminLogRow> rows = ClientAdminDataState.rows();
        int availableWidth = this.panelLeft() + this.panelWidth() - left - 16;
        // Example for availableWidth 500, not compact: player 100, time 86, channel 83, message
        // starts at left + 110 and is 203 wide.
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
        // logScroll is in pixels and is turned into whole rows, e.g. 80 / 38 skips 2 rows. Capping
        // at rows.size() keeps the count on the next line at zero or above.
        int startIndex = this.selected == Section.LOGS ? Math.min(rows.size(), this.logScroll / rowHeight) : 0;
        // The floor of 1 applies only to capacity; with no rows left past startIndex nothing is
        // drawn.
        int visibleRows = Math.min(rows.size() - startIndex, Math.max(1, (clipBottom - top) / rowHeight));
        graphics.drawString(this.font, "Игрок", left, top - 18, -6710887, false);
        graphics.drawString(this.font, "Сообщение", messageLeft, top - 18, -6710887, false);
        graphics.drawString(this.font, "Время", timeLeft, top - 18, -6710887, false);
        graphics.drawString(this.font, "Канал", channelLeft, top - 18, -6710887, false);
        UiDrawing.drawDivider(graphics, left, top - 7, left + availableWidth);
        graphics.enableScissor(left - 4, top - 3, left + availableWidth, clipBottom);
        for (int index = 0; index < visibleRows; index++) {
            AdminLogRow row = rows.get(startIndex + index);
            int y = top + index * rowHeight;
            boolean active = this.selectedRow != null && this.selectedRow.id().equals(row.id());
            if (active) {
                UiDrawing.roundedRect(graphics, left - 4, y - 3, left + availableWidth, y + rowHeight - 4, 3, -451142628);
                graphics.fill(left - 4, y, left - 2, y + rowHeight - 8, -42486);
            }
            graphics.drawString(this.font, this.font.plainSubstrByWidth(row.playerName(), playerWidth), left, y + 2, -526347, false);
            String message = row.deleted() ? "[УДАЛЕНО]" : row.text();
            List<FormattedCharSequence> lines = this.font.split(Component.literal(message), messageWidth);
            // A 38 px row fits two 11 px lines, so further wrapped lines are dropped.
            for (int line = 0; line < Math.min(2, lines.size()); line++) {
                graphics.drawString(this.font, lines.get(line), messageLeft, y + 2 + line * 11, row.deleted() ? -42486 : -526347, false);
            }
            String time = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(row.sentAt()));
            graphics.drawString(this.font, time, timeLeft, y + 2, -6710887, false);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(this.channelLabel(row.channel()), channelWidth), channelLeft, y + 2, -42486, false);
            UiDrawing.drawDivider(graphics, left, y + rowHeight - 7, left + availableWidth);
        }
        graphics.disableScissor();
        if (rows.isEmpty()) {
            graphics.drawString(this.font, "Сообщений не найдено", left, top + 12, -6710887, false);
        }
        String pageText = this.pageText("записей");
        graphics.drawString(this.font, this.font.plainSubstrByWidth(pageText, availableWidth), Math.max(left + 68, left + availableWidth - this.font.width(pageText)), this.panelTop() + this.panelHeight() - 58, -6710887, false);
    }

    private String channelLabel(String value) {
        // Switching on a null String throws NullPointerException, hence the mapping to "". Unknown
        // values are returned unchanged.
        return switch (value == null ? "" : value) {
            case "GLOBAL" -> "Глобальный";
            case "LOCAL" -> "Локальный";
            case "CLAN" -> "Клановый";
            default -> value;
        };
    }

    private void renderPlayerDirectory(GuiGraphics graphics, int left, int top) {
        List<AdminLogRow> rows = ClientAdminDataState.rows();
        int width = this.panelLeft() + this.panelWidth() - left - 16;
        int rowHeight = 36;
        int bottom = this.panelTop() + this.panelHeight() - this.dataBottomReserve();
        // Only the rows that fit are drawn; this list has no scroll offset.
        int visibleRows = Math.min(rows.size(), Math.max(1, (bottom - top) / rowHeight));

        graphics.drawString(this.font, "Администраторы", left, top - 18, -6710887, false);
        UiDrawing.drawDivider(graphics, left, top - 7, left + width);

        for (int index = 0; index < visibleRows; index++) {
            AdminLogRow row = rows.get(index);
            int y = top + index * rowHeight;
            UiDrawing.drawCard(graphics, left, y - 2, left + width, y + rowHeight - 4);
            String name = this.font.plainSubstrByWidth(row.playerName(), Math.max(60, width / 4 - 12));
            graphics.drawString(this.font, name, left + 12, y + 6, -526347, false);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(row.role(), Math.max(50, width / 5 - 12)), left + width / 3, y + 6, -6710887, false);

            // In the directory the text field carries the online status, and "Онлайн" selects both
            // the colour and the last-seen line.
            int statusColor = row.text().equals("Онлайн") ? -9054645 : -6710887;
            int rightTextLeft = left + width * 2 / 3;
            int rightTextWidth = Math.max(40, width / 3 - 20);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(row.text(), rightTextWidth), rightTextLeft, y + 6, statusColor, false);
            // In the directory sentAt is read as the last-seen time.
            String lastSeen = row.text().equals("Онлайн") ? "Сейчас" : "Был " + this.formatAge(row.sentAt());
            graphics.drawString(this.font, this.font.plainSubstrByWidth(lastSeen, rightTextWidth), rightTextLeft, y + 19, -6710887, false);
            graphics.drawString(this.font, ">", left + width - 14, y + 11, -42486, false);
        }

        if (rows.isEmpty()) {
            graphics.drawString(this.font, "Игроки не найдены", left, top + 12, -6710887, false);
        }

        String pageText = this.pageText("игроков");
        graphics.drawString(this.font, pageText, left + width - this.font.width(pageText), this.panelTop() + this.panelHeight() - 33, -6710887, false);
    }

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
        graphics.drawString(this.font, this.font.plainSubstrByWidth(this.selectedRow.playerName(), width - 28), left + 14, cardTop + 12, -526347, false);
        
        String roleLine = this.selectedRow.role() + " • " + this.selectedRow.text();
        graphics.drawString(this.font, this.font.plainSubstrByWidth(roleLine, width - 28), left + 14, cardTop + 27, -42486, false);
        graphics.drawString(this.font, "UUID: " + this.selectedRow.playerId(), left + 14, cardTop + 41, -6710887, false);

        int bottom = this.panelTop() + this.panelHeight() - this.dataBottomReserve() - 10;
        int y = cardTop + 68;
        graphics.drawString(this.font, "Муты и предупреждения", left, y, -526347, false);
        y += 14;
        
        // First four matching cached moderation rows, deleted ones included; those are drawn grey
        // below.
        List<AdminLogRow> punishments = ClientAdminDataState.rows("MODERATION").stream()
            .filter(row -> this.selectedRow.playerId().equals(row.playerId()))
            .limit(4)
            .toList();
            
        if (punishments.isEmpty()) {
            graphics.drawString(this.font, "Нет записей", left, y + 5, -6710887, false);
            // An empty section still takes 24 px so the next heading does not touch the title.
            y += 24;
        } else {
            for (AdminLogRow row : punishments) {
                UiDrawing.drawCard(graphics, left, y, left + width, y + 30);
                // Any channel other than MUTE is shown as a warning.
                String title = row.channel().equals("MUTE") ? "Мут" : "Предупреждение";
                graphics.drawString(this.font, title + " • " + this.font.plainSubstrByWidth(row.text(), Math.max(40, width - 190)), left + 10, y + 5, row.deleted() ? -6710887 : -42486, false);
                graphics.drawString(this.font, this.font.plainSubstrByWidth(visibleDetails(row.details()), width - 20), left + 10, y + 17, -6710887, false);
                y += 34;
            }
        }
        
        graphics.drawString(this.font, "Последние сообщения", left, y + 2, -526347, false);
        y += 16;
        
        // Taken from the cached LOGS rows, so only messages already loaded for that section
        // appear.
        List<AdminLogRow> history = ClientAdminDataState.rows("LOGS").stream()
            .filter(row -> this.selectedRow.playerId().equals(row.playerId()))
            .limit(4)
            .toList();
            
        for (AdminLogRow row : history) {
            String line = this.channelLabel(row.channel()) + " • " + row.text();
            graphics.drawString(this.font, this.font.plainSubstrByWidth(line, width - 12), left + 6, y, -6710887, false);
            y += 16;
        }
        
        if (history.isEmpty()) {
            graphics.drawString(this.font, "История сообщений пуста", left + 6, y, -6710887, false);
        }
    }

    /**
     * selectedRow is non-null here because the only caller returns early when it is null.
     */
    private void renderPlayerHistory(GuiGraphics graphics, int left, int top) {
        int width = this.panelLeft() + this.panelWidth() - left - 16;
        List<AdminLogRow> history = ClientAdminDataState.rows("LOGS").stream()
            .filter(row -> this.selectedRow.playerId().equals(row.playerId()))
            .toList();

        int rowHeight = 30;
        int listTop = top - 2;
        int bottom = this.panelTop() + this.panelHeight() - this.dataBottomReserve();
        graphics.drawString(this.font, "Вся история игрока", left, top - 18, -526347, false);
        graphics.drawString(this.font, this.font.plainSubstrByWidth(this.selectedRow.playerName(), Math.max(40, width - 160)), left + 150, top - 18, -42486, false);

        graphics.enableScissor(left - 4, listTop, left + width, bottom);
        for (int index = 0; index < history.size(); index++) {
            AdminLogRow row = history.get(index);
            // Rows shift up by playerHistoryScroll, e.g. scroll 45: row 0 sits at listTop − 45 and
            // is skipped, row 1 at listTop − 15 is drawn and clipped by the scissor.
            int y = listTop + index * rowHeight - this.playerHistoryScroll;
            // Rows fully outside the clip area are skipped. Partly visible ones are still drawn
            // and cut by the scissor.
            if (y + rowHeight < listTop || y > bottom) {
                continue;
            }
            UiDrawing.drawCard(graphics, left, y, left + width, y + rowHeight - 3);
            String date = DateTimeFormatter.ofPattern("dd.MM HH:mm:ss").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(row.sentAt()));
            graphics.drawString(this.font, date, left + 10, y + 7, -6710887, false);
            graphics.drawString(this.font, this.channelLabel(row.channel()), left + 92, y + 7, -42486, false);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(row.text(), width - 190), left + 180, y + 7, -526347, false);
        }
        graphics.disableScissor();

        if (history.isEmpty()) {
            graphics.drawString(this.font, "История сообщений пуста", left, listTop + 12, -6710887, false);
        }
    }
}
