package ru.solrovia.maralyschat.client;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import ru.solrovia.maralyschat.network.AdminLogRow;
import ru.solrovia.maralyschat.security.Permission;

public final class AdminPanelScreen extends Screen {
    private final long permissionMask;
    private int dashboardScroll;

    private void drawProfileHeader(GuiGraphics graphics, int left, int top, int panelWidth) {
        String name = minecraft.getUser() == null ? "Player" : minecraft.getUser().getName();
        int right = left + panelWidth - 16;
        // The avatar is 20 px wide and the text ends 10 px to its left. For example, left 100 and
        // width 400 give right 484, avatar at 464 and text ending at 454.
        int avatarX = right - 20;
        int textRight = avatarX - 10;
        graphics.drawString(font, name, textRight - font.width(name), top + 10, -526347, false);
        graphics.drawString(font, "Администратор", textRight - font.width("Администратор"), top + 25, -6710887, false);
        if (minecraft.getUser() != null) {
            // If the profile or skin lookup throws IllegalArgumentException, only the avatar is
            // dropped and the name and role stay.
            try {
                com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(minecraft.getUser().getProfileId(), name);
                PlayerFaceRenderer.draw(graphics, minecraft.getSkinManager().getInsecureSkin(profile), avatarX, top + 9, 20);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void renderManagementDashboardV2(GuiGraphics graphics, int left, int top) {
        // The scissor is set before the scroll translation, so the clip stays fixed to the panel
        // while the content moves under it. popPose must come before disableScissor at the end so
        // that both are undone in reverse order.
        graphics.enableScissor(left, top, panelLeft() + panelWidth() - 12, panelTop() + panelHeight() - 12);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, -dashboardScroll, 0.0F);
        int contentWidth = panelLeft() + panelWidth() - left - 16;
        int gap = 8;
        int sideWidth = Math.max(1, (contentWidth - gap) / 2);
        boolean compact = dashboardCompact();
        // The gap is added only on tall panels, one pixel for every three pixels above 650, capped
        // at 20. For example, a height of 710 gives min(20, 60 / 3) = 20, so sections are 184
        // high.
        int sectionExpansion = compact ? 0 : Math.max(0, Math.min(20, (panelHeight() - 650) / 3));
        int sectionHeight = compact ? 108 : 164 + sectionExpansion;
        int verticalGap = compact ? 8 : 12;
        graphics.drawString(font, "Общая сводка", left, top + 2, -526347, false);
        int statsTop = top + 20;
        // Five stat cards share four gaps. For example, a contentWidth of 500 gives (500 - 32) / 5
        // = 93 per card. The max with 1 keeps the width positive on very narrow panels.
        int statWidth = Math.max(1, (contentWidth - gap * 4) / 5);
        String[] titles = {"Сообщений всего", "Глобальный", "Локальный", "Клановый", "Активных мутов"};
        String[] values = {Integer.toString(dashboardMessageTotal()), Integer.toString(dashboardChannelCount("GLOBAL")), Integer.toString(dashboardChannelCount("LOCAL")), Integer.toString(dashboardChannelCount("CLAN")), Integer.toString(activeModerationCount("MUTE"))};
        int[] colors = {-42486, -9054645, -9054645, -9054645, -46261};
        for (int index = 0; index < titles.length; index++) {
            int x = left + index * (statWidth + gap);
            UiDrawing.drawCard(graphics, x, statsTop, x + statWidth, statsTop + (compact ? 48 : 62));
            graphics.fill(x + 12, statsTop + 14, x + 16, statsTop + 34, colors[index]);
            graphics.drawString(font, titles[index], x + 25, statsTop + 11, -6710887, false);
            graphics.drawString(font, values[index], x + 25, statsTop + 28, -526347, false);
        }
        int rowTop = statsTop + (compact ? 58 : 76);
        UiDrawing.drawCard(graphics, left, rowTop, left + sideWidth, rowTop + sectionHeight);
        graphics.drawString(font, "Сообщения по каналам", left + 14, rowTop + 13, -526347, false);
        drawDashboardChannelStats(graphics, left + 14, rowTop + 37, sideWidth - 28, sectionHeight);
        UiDrawing.drawCard(graphics, left + sideWidth + gap, rowTop, left + contentWidth, rowTop + sectionHeight);
        graphics.drawString(font, "Последние сообщения", left + sideWidth + gap + 14, rowTop + 13, -526347, false);
        drawRecentChat(graphics, left + sideWidth + gap + 14, rowTop + 37, sideWidth - 28, sectionHeight);
        int eventsTop = rowTop + sectionHeight + verticalGap;
        UiDrawing.drawCard(graphics, left, eventsTop, left + sideWidth, eventsTop + sectionHeight);
        graphics.drawString(font, "Последние действия администрации", left + 14, eventsTop + 13, -526347, false);
        drawRecentAuditRussian(graphics, left + 14, eventsTop + 37, sideWidth - 28, sectionHeight);
        UiDrawing.drawCard(graphics, left + sideWidth + gap, eventsTop, left + contentWidth, eventsTop + sectionHeight);
        graphics.drawString(font, "Активные муты", left + sideWidth + gap + 14, eventsTop + 13, -526347, false);
        drawActiveModeration(graphics, left + sideWidth + gap + 14, eventsTop + 37, sideWidth - 28, sectionHeight);
        // The quick-actions position comes from dashboardActionTop, which repeats the layout sums
        // above. Any change to the heights or gaps here must be made there too, or the card will
        // drift from the sections.
        int actionTop = dashboardActionTop();
        UiDrawing.drawCard(graphics, left, actionTop - (compact ? 18 : 24), left + contentWidth, actionTop + (compact ? 44 : 45));
        graphics.drawString(font, "Быстрые действия", left + 14, actionTop - (compact ? 8 : 12), -526347, false);
        graphics.pose().popPose();
        graphics.disableScissor();
    }

    private int dashboardActionTop() {
        int top = dashboardContentTop();
        boolean compact = dashboardCompact();
        int sectionExpansion = compact ? 0 : Math.max(0, Math.min(20, (panelHeight() - 650) / 3));
        int sectionHeight = compact ? 108 : 164 + sectionExpansion;
        int verticalGap = compact ? 8 : 12;
        int statsTop = top + 20;
        int rowTop = statsTop + (compact ? 58 : 76);
        int eventsTop = rowTop + sectionHeight + verticalGap;
        // Compact example: top + 20 + 58 + 108 + 8 + 108 + 8 + 18 = top + 328. Non-compact with no
        // expansion gives top + 472.
        int sequentialTop = eventsTop + sectionHeight + verticalGap + (compact ? 18 : 24);
        // Only the compact layout is clamped to 48 above the panel bottom, so it may overlap the
        // sections. The tall layout relies on scrolling instead.
        return compact ? Math.min(sequentialTop, panelTop() + panelHeight() - 48) : sequentialTop;
    }

    private boolean dashboardCompact() {
        return panelHeight() < 650;
    }

    private int dashboardContentTop() {
        return panelTop() + 76;
    }

    // Falls back to the currently loaded rows when nothing is cached for the requested view.
    private List<AdminLogRow> dashboardPage(String view) {
        List<AdminLogRow> cached = ClientAdminDataState.rows(view);
        return cached.isEmpty() && view.equals(ClientAdminDataState.view()) ? ClientAdminDataState.rows() : cached;
    }

    private List<AdminLogRow> dashboardOnlineAdmins() {
        return dashboardPage("ADMINISTRATION").stream()
                .filter(row -> row.text().toLowerCase(Locale.ROOT).contains("онлайн"))
                .toList();
    }

    private boolean currentUserIsAdmin() {
        // Each permission maps to the bit at its enum ordinal, so reordering Permission changes
        // which bits count. Ordinals must stay below 64 to fit in the long. Holding any one of
        // these five bits is enough.
        long adminBits = 1L << Permission.MANAGE_STAFF.ordinal()
                | 1L << Permission.MANAGE_CHANNELS.ordinal()
                | 1L << Permission.WARNINGS.ordinal()
                | 1L << Permission.MUTES.ordinal()
                | 1L << Permission.AUDIT_LOG.ordinal();
        return (permissionMask & adminBits) != 0L;
    }

    private int dashboardOnlineAdminCount() {
        int count = dashboardOnlineAdmins().size();
        // The local user is counted even when the online list omits them, but only if they hold an
        // admin bit. Names are compared ignoring case, so a user who is already listed is not
        // counted twice.
        if (currentUserIsAdmin() && minecraft.getUser() != null
                && dashboardOnlineAdmins().stream().noneMatch(row -> minecraft.getUser().getName().equalsIgnoreCase(row.playerName()))) {
            count++;
        }
        return count;
    }

    private int activeModerationCount(String type) {
        int count = 0;
        for (AdminLogRow row : dashboardPage("MODERATION")) {
            if (type.equals(row.channel()) && !row.deleted()) {
                count++;
            }
        }
        return count;
    }

    private int dashboardMessageTotal() {
        int total = 0;
        for (AdminLogRow row : dashboardPage("CHAT_STATS_TOTAL")) {
            // Rows whose text is not a number are skipped, so a bad row adds nothing instead of
            // failing the whole total.
            try {
                total += Integer.parseInt(row.text());
            } catch (NumberFormatException ignored) {
            }
        }
        return total;
    }

    private int dashboardChannelCount(String channel) {
        for (AdminLogRow row : dashboardPage("CHAT_STATS_TOTAL")) {
            // Only the first row for the channel is used. If its text is not numeric the result is
            // 0, and later rows for the same channel are not tried.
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

    private void drawDashboardChannelStats(GuiGraphics graphics, int left, int top, int width, int height) {
        String[] channels = {"GLOBAL", "LOCAL", "CLAN"};
        String[] labels = {"Глобальный", "Локальный", "Клановый"};
        graphics.enableScissor(left, top - 3, left + width, top + height - 6);
        for (int index = 0; index < channels.length; index++) {
            int y = top + index * 25;
            graphics.drawString(font, labels[index], left, y, -6710887, false);
            String value = Integer.toString(dashboardChannelCount(channels[index]));
            graphics.drawString(font, value, left + width - font.width(value), y, -526347, false);
            UiDrawing.drawDivider(graphics, left, y + 18, left + width);
        }
        graphics.disableScissor();
    }

    private void drawRecentChat(GuiGraphics graphics, int left, int top, int width, int height) {
        List<AdminLogRow> rows = dashboardPage("LOGS").stream().limit(4).toList();
        graphics.enableScissor(left, top - 3, left + width, top + height - 6);
        for (int index = 0; index < rows.size(); index++) {
            AdminLogRow row = rows.get(index);
            int y = top + index * 25;
            // The player name is capped at a third of the width, with a floor of 20 px, and the
            // message takes what is left after the name and an 8 px gap.
            String player = font.plainSubstrByWidth(row.playerName(), Math.max(20, width / 3));
            String message = font.plainSubstrByWidth(row.text(), Math.max(20, width - font.width(player) - 12));
            graphics.drawString(font, player, left, y, -42486, false);
            graphics.drawString(font, message, left + font.width(player) + 8, y, -526347, false);
            graphics.drawString(font, font.plainSubstrByWidth(row.channel(), width), left, y + 11, -6710887, false);
        }
        if (rows.isEmpty()) {
            graphics.drawString(font, "Нет сообщений", left, top + 8, -6710887, false);
        }
        graphics.disableScissor();
    }

    private void drawDashboardAdmins(GuiGraphics graphics, int left, int top, int width, int height) {
        List<AdminLogRow> admins = dashboardOnlineAdmins();
        int rowGap = height < 100 ? 22 : 26;
        // The row count is clamped to between 1 and 4. For example, a height of 108 gives a gap of
        // 26 and (108 - 24) / 26 = 3 rows.
        int maxRows = Math.min(4, Math.max(1, (height - 24) / rowGap));
        int count = Math.min(maxRows, admins.size());
        graphics.enableScissor(left, top - 3, left + width, top + height - 6);
        boolean localAdminRendered = false;
        // When no admin rows are loaded, the local admin is shown in place of the empty message.
        // localAdminRendered then suppresses the "no admins" text below.
        if (count == 0 && currentUserIsAdmin() && minecraft.getUser() != null) {
            String name = minecraft.getUser().getName();
            try {
                com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(minecraft.getUser().getProfileId(), name);
                PlayerFaceRenderer.draw(graphics, minecraft.getSkinManager().getInsecureSkin(profile), left, top - 2, 16);
            } catch (IllegalArgumentException ignored) {
            }
            graphics.drawString(font, name, left + 23, top + 2, -526347, false);
            graphics.drawString(font, "Администратор", left + 23, top + 14, -6710887, false);
            String online = "Онлайн";
            graphics.drawString(font, online, left + width - font.width(online), top + 7, -9054645, false);
            localAdminRendered = true;
        }
        for (int index = 0; index < count; index++) {
            AdminLogRow row = admins.get(index);
            int y = top + index * 26;
            try {
                // A malformed playerId makes UUID.fromString throw IllegalArgumentException. The
                // face is then skipped, but the name and role are still drawn.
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
            graphics.drawString(font, font.plainSubstrByWidth(row.playerName(), width - 80), left + 23, y + 2, -526347, false);
            graphics.drawString(font, font.plainSubstrByWidth(row.role(), width - 80), left + 23, y + 14, -6710887, false);
            String status = "Онлайн";
            graphics.drawString(font, status, left + width - font.width(status), y + 7, -9054645, false);
        }
        if (count == 0 && !localAdminRendered) {
            graphics.drawString(font, "Нет администраторов онлайн", left, top + 8, -6710887, false);
        }
        graphics.disableScissor();
    }

    private void drawActiveModeration(GuiGraphics graphics, int left, int top, int width, int height) {
        graphics.enableScissor(left, top - 3, left + width, top + height - 6);
        // Deleted rows are excluded before the limit, so up to two live punishments are shown even
        // when deleted ones come first.
        List<AdminLogRow> rows = dashboardPage("MODERATION").stream()
                .filter(row -> !row.deleted())
                .limit(2)
                .toList();
        for (int index = 0; index < rows.size(); index++) {
            AdminLogRow row = rows.get(index);
            int y = top + index * 25;
            String label = row.playerName() + "  " + row.channel();
            graphics.drawString(font, font.plainSubstrByWidth(label, width), left, y, -526347, false);
            graphics.drawString(font, font.plainSubstrByWidth(row.details(), width), left, y + 11, -6710887, false);
        }
        if (rows.isEmpty()) {
            graphics.drawString(font, "Нет активных наказаний", left, top + 8, -6710887, false);
        }
        graphics.disableScissor();
    }

    private void drawRecentAudit(GuiGraphics graphics, int left, int top, int width) {
        List<AdminLogRow> rows = dashboardPage("AUDIT").stream().limit(4).toList();
        for (int index = 0; index < rows.size(); index++) {
            AdminLogRow row = rows.get(index);
            int y = top + index * 22;
            graphics.drawString(font, font.plainSubstrByWidth(row.playerName() + " → " + row.text(), width - 44), left, y, -526347, false);
            graphics.drawString(font, relativeTime(row.sentAt()), left + width - 42, y, -6710887, false);
        }
    }

    private void drawRecentAuditRussian(GuiGraphics graphics, int left, int top, int width, int height) {
        graphics.enableScissor(left, top - 3, left + width, top + height - 6);
        // Panel-open entries are dropped before the limit of three, so they cannot push real
        // administrative actions out of the list.
        List<AdminLogRow> rows = dashboardPage("AUDIT").stream()
                .filter(row -> !row.text().toUpperCase(Locale.ROOT).contains("OPEN_ADMIN_PANEL"))
                .limit(3)
                .toList();
        for (int index = 0; index < rows.size(); index++) {
            AdminLogRow row = rows.get(index);
            int y = top + index * 22;
            String text = row.playerName() + " — " + auditDisplayText(row.text());
            graphics.drawString(font, font.plainSubstrByWidth(text, Math.max(20, width - 44)), left, y, -526347, false);
            graphics.drawString(font, relativeTime(row.sentAt()), left + width - 42, y, -6710887, false);
        }
        if (rows.isEmpty()) {
            graphics.drawString(font, "Нет новых административных действий", left, top + 8, -6710887, false);
        }
        graphics.disableScissor();
    }

    private String auditDisplayText(String raw) {
        // Null or blank text gets a generic label instead of an empty line.
        if (raw == null || raw.isBlank()) {
            return "Административное действие";
        }
        String value = raw.toUpperCase(Locale.ROOT);
        // Matching is by substring on the upper-cased text and the first match wins, so a more
        // specific key must come before any key it contains.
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
        // Unrecognised actions are shown as the raw text, in its original case.
        return raw;
    }

}
