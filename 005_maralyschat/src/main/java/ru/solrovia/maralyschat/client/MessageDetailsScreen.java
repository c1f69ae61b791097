/*
 * Shows a moderator a scrollable, wrapped view of one chat message's multi-line "key: value"
 * details, with buttons to copy the raw text, ask the server to teleport to the message, or go
 * back to the previous screen. init rebuilds the wrapped rows each time the screen is laid out.
 * mouseScrolled moves a row offset over those rows, and render draws only the rows that fit in the
 * panel. Layout, wrap width and the visible row count all come from panelWidth and panelHeight,
 * which are recomputed from the current window size on every call.
 */
package ru.solrovia.maralyschat.client;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.solrovia.maralyschat.network.AdminAction;
import ru.solrovia.maralyschat.network.ChatPayloads;

public final class MessageDetailsScreen extends Screen {
    private final Screen parent;
    private final UUID messageId;
    /**
     * Never null: a null argument becomes an empty string, so split and the copy button always
     * have text to work on.
     */
    private final String details;
    /**
     * Display rows produced by rebuildLines, one or more per source line of details.
     */
    private final List<FormattedCharSequence> lines = new ArrayList<>();
    /**
     * Index of the first visible row, kept in the range 0 to lines.size() minus the visible row
     * count.
     */
    private int scroll;

    public MessageDetailsScreen(Screen parent, UUID messageId, String details) {
        super(Component.translatable("screen.maralyschat.message_details"));
        this.parent = parent;
        this.messageId = messageId;
        this.details = details == null ? "" : details;
    }

    @Override
    protected void init() {
        // Rows are rewrapped on every init, so a window resize rewraps the text to the new panel
        // width.
        rebuildLines();
        int panelWidth = panelWidth();
        int x = (width - panelWidth) / 2;
        // Here y is the panel's bottom edge (centre plus half the height), so y - 32 puts the
        // buttons 32 px above the bottom; in render, y is the top edge.
        int y = (height + panelHeight()) / 2;
        addRenderableWidget(SolroviaButton.create(x + 16, y - 32, 110, 20, Component.literal("Копировать"),
                button -> minecraft.keyboardHandler.setClipboard(details)));
        addRenderableWidget(SolroviaButton.create(x + 134, y - 32, 110, 20, Component.literal("Телепорт"),
                button -> PacketDistributor.sendToServer(new ChatPayloads.AdminActionPayload(
                        ClientSequence.next(), AdminAction.TELEPORT_TO_MESSAGE, messageId.toString(), "", 0))));
        addRenderableWidget(SolroviaButton.create(x + panelWidth - 126, y - 32, 110, 20,
                Component.translatable("gui.back"), button -> onClose()));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Rows that fit: panel height minus 96 px of header and footer, at 11 px per row, at least
        // 1. A 360 px panel gives 264 / 11 = 24 rows. This must match the same formula in render.
        int visibleLines = Math.max(1, (panelHeight() - 96) / 11);
        // Each wheel event moves exactly 3 rows whatever its magnitude, because of signum. The
        // upper bound keeps the last page full, and it becomes 0 when every row already fits.
        scroll = Mth.clamp(scroll - (int) Math.signum(scrollY) * 3, 0, Math.max(0, lines.size() - visibleLines));
        // Always reports the scroll as handled, even at either end.
        return true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int x = (width - panelWidth) / 2;
        int y = (height - panelHeight) / 2;
        UiDrawing.drawPanel(graphics, x, y, x + panelWidth, y + panelHeight);
        UiDrawing.drawDivider(graphics, x + 1, y + 42, x + panelWidth - 1);
        graphics.fill(x, y + 10, x + 3, y + 33, SolroviaTheme.ACCENT);
        graphics.drawString(font, "ПОДРОБНОСТИ СООБЩЕНИЯ", x + 16, y + 14, SolroviaTheme.PRIMARY_TEXT, false);
        graphics.drawString(font, "Сообщение, автор, место и быстрые действия.", x + 16, y + 27, SolroviaTheme.SECONDARY_TEXT, false);
        int textY = y + 54;
        int visibleLines = Math.max(1, (panelHeight - 96) / 11);
        for (int index = scroll; index < Math.min(lines.size(), scroll + visibleLines); index++) {
            int rowTop = textY - 3;
            int rowBottom = textY + 10;
            // Stripe colour depends on the absolute row index, so stripes stay with their rows
            // while scrolling.
            graphics.fill(x + 12, rowTop, x + panelWidth - 12, rowBottom, index % 2 == 0 ? 0x48131316 : 0x30101013);
            // The first visible row gets the accent marker; every other row gets a grey one.
            graphics.fill(x + 12, rowTop, x + 14, rowBottom, index == scroll ? SolroviaTheme.ACCENT : 0xFF34343A);
            graphics.drawString(font, lines.get(index), x + 16, textY, SolroviaTheme.PRIMARY_TEXT, false);
            textY += 11;
        }
        // Widgets are drawn last so the buttons sit above the panel and rows.
        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void rebuildLines() {
        lines.clear();
        // Text wraps 36 px narrower than the panel, never below 80 px.
        int wrapWidth = Math.max(80, panelWidth() - 36);
        // The -1 limit keeps trailing empty strings, so "a\n\nb\n" yields "a", "", "b", "" and
        // blank lines survive as rows.
        for (String rawLine : details.split("\\R", -1)) {
            List<FormattedCharSequence> wrapped = font.split(Component.literal(localizeDetail(rawLine)), wrapWidth);
            // If wrapping returns no rows, an empty row is added so the blank line still takes up
            // a row.
            if (wrapped.isEmpty()) {
                lines.add(FormattedCharSequence.EMPTY);
            } else {
                lines.addAll(wrapped);
            }
        }
    }

    // Turns a "key: value" detail line into a display label and a readable value.
    private static String localizeDetail(String line) {
        // Only the first colon splits the line, so values holding colons, such as times or
        // coordinates, stay whole.
        int separator = line.indexOf(':');
        if (separator < 0) {
            return line;
        }
        String key = line.substring(0, separator).trim();
        // Unknown keys pass through as trimmed text; several keys map to themselves.
        String localizedKey = switch (key) {
            case "ID" -> "Идентификатор";
            case "Канал" -> "Канал";
            case "Игрок" -> "Игрок";
            case "UUID" -> "UUID игрока";
            case "Роль" -> "Роль игрока";
            case "Время" -> "Дата и время";
            case "Текст" -> "Сообщение";
            case "Измерение" -> "Измерение";
            case "Координаты" -> "Координаты";
            case "Радиус" -> "Радиус канала";
            case "Клан" -> "Клан";
            case "Роль в клане" -> "Роль в клане";
            case "Состояние доставки" -> "Статус доставки";
            case "Удалено" -> "Сообщение удалено";
            case "Причина удаления" -> "Причина удаления";
            case "Администратор удаления" -> "Кто удалил";
            case "Предупреждение" -> "Предупреждение";
            case "Мут" -> "Мут";
            default -> key;
        };
        String value = line.substring(separator + 1).trim();
        // The value is read as epoch milliseconds and shown in the system time zone; non-numeric
        // values are left as they are.
        if (key.equals("Время")) {
            try {
                value = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")
                        .withZone(ZoneId.systemDefault())
                        .format(Instant.ofEpochMilli(Long.parseLong(value)));
            } catch (NumberFormatException ignored) {
            }
        }
        if (key.equals("Канал")) {
            value = switch (value) {
                case "GLOBAL" -> "Глобальный";
                case "LOCAL" -> "Локальный";
                case "CLAN" -> "Клановый";
                case "ADMIN" -> "Административный";
                default -> value;
            };
        }
        if (key.equals("Состояние доставки")) {
            value = switch (value) {
                case "DELIVERED" -> "доставлено";
                case "FAILED" -> "ошибка доставки";
                default -> value;
            };
        }
        if (key.equals("Удалено")) {
            // Anything except a case-insensitive "true", including an empty value, shows as "нет".
            value = value.equalsIgnoreCase("true") ? "да" : "нет";
        }
        // Every line that contains a colon is rebuilt as trimmed key, ": ", trimmed value, whether
        // or not the key was known.
        return localizedKey + ": " + value;
    }

    private int panelWidth() {
        // 70% of the width, clamped to 520..900, but never wider than the window minus 24. Width
        // 640 gives 448, clamped to 520, and min(616, 520) = 520. Width 1920 gives 900.
        return Math.min(width - 24, Mth.clamp((int) (width * 0.70F), 520, 900));
    }

    private int panelHeight() {
        // 78% of the height, clamped to 360..620, capped at the height minus 24. Height 480 gives
        // 374, and min(456, 374) = 374.
        return Math.min(height - 24, Mth.clamp((int) (height * 0.78F), 360, 620));
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing the GUI.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        // The dim overlay is drawn after the base background, so it tints whatever that drew.
        graphics.fill(0, 0, width, height, SolroviaTheme.BACKGROUND_DIM);
    }

    @Override
    public void renderTransparentBackground(GuiGraphics graphics) {
    }

    @Override
    protected void renderBlurredBackground(float partialTick) {
        super.renderBlurredBackground(partialTick);
    }
}
