package ru.solrovia.maralyschat.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import ru.solrovia.maralyschat.config.ClientConfig;
import ru.solrovia.maralyschat.network.ChatPayloads;

/**
 * Server notices shown at the top right of the HUD, newest on top, each for the configured
 * notice duration and at most four at a time. show() runs on the network thread, so the list is
 * guarded.
 */
public final class ClientNoticeManager {
    private static final int MAX_VISIBLE = 4;
    private static final List<Notice> notices = new ArrayList<>();

    private record Notice(ChatPayloads.NoticeKind kind, Component text, long shownAt) {
    }

    private ClientNoticeManager() {
    }

    /**
     * The text is the translation of the key with the number as %1$s and the text argument as
     * %2$s. A whole number is written without decimals (3.0 as "3"), a negative one as "∞" (a
     * permanent mute), any other with one decimal (2.5).
     */
    public static void show(ChatPayloads.NoticePayload payload) {
        double value = payload.numberArgument();
        String number = value < 0 ? "∞" : value == Math.rint(value) ? Long.toString((long) value) : String.format(java.util.Locale.ROOT, "%.1f", value);
        Component text = Component.translatable(payload.translationKey(), number, payload.textArgument() == null ? "" : payload.textArgument());
        synchronized (notices) {
            notices.addFirst(new Notice(payload.kind(), text, System.currentTimeMillis()));
            while (notices.size() > MAX_VISIBLE) notices.removeLast();
        }
    }

    public static void render(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        long lifetime = Math.round(ClientConfig.NOTICE_DURATION_SECONDS.get() * 1000.0D);
        List<Notice> visible;
        synchronized (notices) {
            notices.removeIf(notice -> now - notice.shownAt() >= lifetime);
            visible = List.copyOf(notices);
        }
        int right = minecraft.getWindow().getGuiScaledWidth() - 6;
        int y = 6;
        for (Notice notice : visible) {
            String text = minecraft.font.plainSubstrByWidth(notice.text().getString(), right - 20);
            int left = right - minecraft.font.width(text) - 14;
            UiDrawing.roundedRect(graphics, left, y, right, y + 16, 4, SolroviaTheme.MAIN_PANEL);
            graphics.fill(left, y + 3, left + 3, y + 13, color(notice.kind()));
            graphics.drawString(minecraft.font, text, left + 8, y + 4, SolroviaTheme.PRIMARY_TEXT, false);
            y += 20;
        }
    }

    public static void clear() {
        synchronized (notices) {
            notices.clear();
        }
    }

    private static int color(ChatPayloads.NoticeKind kind) {
        return switch (kind) {
            case INFO -> SolroviaTheme.ACCENT;
            case WARNING -> 0xFFFFC13A;
            case ERROR -> 0xFFE5484D;
        };
    }
}
