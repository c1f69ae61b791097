/*
 * Lays out one tab per channel definition, draws the tabs and maps pointer positions back to
 * channels. Drawing and channelAt share the tabWidth and firstTabX arithmetic, so painting and
 * hit-testing agree only while both use it; channelAt always measures the full bar. Each frame,
 * draw reads the session state afresh and updates ChatUiState for the sliding highlight and hover
 * timing, and only the full bar advances these.
 */
package ru.solrovia.maralyschat.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import ru.solrovia.maralyschat.api.ChannelDefinition;
import ru.solrovia.maralyschat.api.ChannelId;
import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.config.ChannelPalette;
import ru.solrovia.maralyschat.config.ClientConfig;

/**
 * The row of channel tabs from the session's channel definitions, in their order. The chat screen
 * draws the full bar (names, hover tooltips, the maintenance message above it); the HUD draws the
 * compact bar (short labels only) while no screen is open. Sizes, colours, position and effects
 * come from the client config.
 */
public final class ChatChannelBar {
    /**
     * Pixel gap between tabs, counted both in layout and in the hit-test step.
     */
    private static final int GAP = 4;
    private static final int COMPACT_HEIGHT = 12;

    private ChatChannelBar() {
    }

    public static void render(GuiGraphics graphics, Minecraft minecraft, int left, int top, int width,
                              int mouseX, int mouseY, boolean interactive) {
        draw(graphics, minecraft, left, top, width, mouseX, mouseY, interactive, false);
    }

    public static void renderCompact(GuiGraphics graphics, Minecraft minecraft, int left, int top, int width,
                                     int mouseX, int mouseY, boolean interactive) {
        draw(graphics, minecraft, left, top, width, mouseX, mouseY, interactive, true);
    }

    /** The tab of the full bar under the point, or null. */
    public static ChannelId channelAt(Minecraft minecraft, double mouseX, double mouseY, int left, int top, int width) {
        List<ChannelDefinition> channels = ClientSessionState.channelDefinitions();
        int height = ClientConfig.BUTTON_HEIGHT.getAsInt();
        // Also rules out an empty list before tabWidth divides by the count.
        if (channels.isEmpty() || mouseY < top || mouseY >= top + height) return null;
        int tabWidth = tabWidth(width, channels.size(), false);
        int x = firstTabX(left, width, tabWidth, channels.size());
        for (ChannelDefinition channel : channels) {
            // The left edge is inclusive and the right edge exclusive, so a point in a gap hits
            // nothing; with left 0, width 200, three channels and a button width of 80, tabs are
            // 64 wide at 0, 68 and 136, and x 66 gives null.
            if (mouseX >= x && mouseX < x + tabWidth) return channel.id();
            x += tabWidth + GAP;
        }
        return null;
    }

    /**
     * The tab before (direction -1) or after (+1) the current one, or null past either end. With
     * no current tab, +1 gives the first and -1 the last.
     */
    public static ChannelId neighbor(ChannelId current, int direction) {
        List<ChannelDefinition> channels = ClientSessionState.channelDefinitions();
        int index = -1;
        for (int i = 0; i < channels.size(); i++) {
            // There is no break, so if an id appeared twice the last index would win.
            if (channels.get(i).id().equals(current)) index = i;
        }
        // Only the sign of direction counts, so 5 moves one tab like 1; with no current tab,
        // direction 0 counts as backwards and gives the last tab. Example: three tabs, current at
        // index 2, direction +1 gives 3, past the end, so null.
        int next = index < 0 ? (direction > 0 ? 0 : channels.size() - 1) : index + Integer.signum(direction);
        return next < 0 || next >= channels.size() ? null : channels.get(next).id();
    }

    private static void draw(GuiGraphics graphics, Minecraft minecraft, int left, int top, int width,
                             int mouseX, int mouseY, boolean interactive, boolean compact) {
        List<ChannelDefinition> channels = ClientSessionState.channelDefinitions();
        // Nothing is drawn with no channels, which also keeps tabWidth from dividing by zero.
        if (channels.isEmpty()) return;
        int height = compact ? COMPACT_HEIGHT : ClientConfig.BUTTON_HEIGHT.getAsInt();
        int tabWidth = tabWidth(width, channels.size(), compact);
        int firstX = firstTabX(left, width, tabWidth, channels.size());
        // Opacity 0.5 gives round(127.5) = 128, that is alpha 0x80 in the top byte.
        int surfaceAlpha = (int) Math.round(ClientConfig.INTERFACE_OPACITY.get() * 255.0D) << 24;
        ChannelId selected = ClientSessionState.selectedChannelId();
        ChannelId hovered = interactive ? channelAt(minecraft, mouseX, mouseY, left, top, width) : null;

        int x = firstX;
        for (ChannelDefinition channel : channels) {
            boolean isSelected = channel.id().equals(selected);
            int fill = channel.id().equals(hovered) && !isSelected ? SolroviaTheme.BUTTON_HOVER : SolroviaTheme.BUTTON_SURFACE;
            // & binds tighter than |, so the theme colour's own alpha is dropped and the
            // configured surface alpha is used instead.
            UiDrawing.roundedRect(graphics, x, top, x + tabWidth, top + height, 3, surfaceAlpha | fill & 0xFFFFFF);
            if (isSelected) {
                // The highlight under the selected tab slides there when animations are on.
                float step = ClientConfig.ANIMATIONS.getAsBoolean() ? (float) Math.min(1.0D, 0.35D / ClientConfig.ANIMATION_SPEED.get()) : 1.0F;
                // The compact bar neither reads nor moves the shared slide position, which belongs
                // to the full bar.
                int highlightX = compact ? x : Math.round(ChatUiState.slideHighlight(x, step));
                // A glow intensity of 1.0 gives alpha 0x60.
                int glowAlpha = (int) Math.round(ClientConfig.GLOW_INTENSITY.get() * 0x60) << 24;
                // The glow is one pixel wider than the tab on each side and is drawn at the
                // sliding position; a 2-pixel accent line along the bottom follows.
                graphics.fill(highlightX - 1, top - 1, highlightX + tabWidth + 1, top + height + 1, glowAlpha | accent(channel.id()));
                graphics.fill(highlightX, top + height - 2, highlightX + tabWidth, top + height, 0xFF000000 | accent(channel.id()));
            }
            String label = compact ? channel.shortLabel() : name(channel);
            // Read-only is checked first, so a selected read-only tab still uses the secondary
            // text colour.
            int textColor = readOnly(channel.id()) ? SolroviaTheme.SECONDARY_TEXT
                    : isSelected ? 0xFF000000 | labelColor(channel.id()) : SolroviaTheme.PRIMARY_TEXT;
            // The label is clipped 3 pixels inside each side and centred vertically for 8-pixel
            // text.
            graphics.drawCenteredString(minecraft.font, minecraft.font.plainSubstrByWidth(label, tabWidth - 6),
                    x + tabWidth / 2, top + (height - 8) / 2, textColor);
            // A 3 by 3 unread dot in the tab's top right corner, not shown on the selected tab.
            if (ClientSessionState.hasUnread(channel.id()) && !isSelected) {
                graphics.fill(x + tabWidth - 5, top + 2, x + tabWidth - 2, top + 5, 0xFF000000 | accent(channel.id()));
            }
            x += tabWidth + GAP;
        }

        // The compact bar has no maintenance row or tooltip, and its hover timer is not advanced.
        if (compact) return;
        String maintenance = ClientSessionState.maintenanceMessage();
        if (!maintenance.isBlank()) {
            String text = minecraft.font.plainSubstrByWidth("⚠ " + maintenance, width - 8);
            // A status row from 14 to 2 pixels above the bar, sized to the clipped text.
            UiDrawing.roundedRect(graphics, left, top - 14, left + minecraft.font.width(text) + 8, top - 2, 3, SolroviaTheme.STATUS_ROW);
            graphics.drawString(minecraft.font, text, left + 4, top - 12, SolroviaTheme.ACCENT, false);
        }
        // Called every frame, also with null, so leaving the bar resets the timer and the delay
        // starts over on return.
        long hoverMillis = ChatUiState.hoverMillis(hovered, System.currentTimeMillis());
        if (hovered != null && hoverMillis >= ClientConfig.TOOLTIP_DELAY_MS.getAsInt()) {
            channels.stream().filter(channel -> channel.id().equals(hovered)).findFirst().ifPresent(channel -> {
                String tip = Component.translatable(channel.tooltipKey()).getString();
                int tipWidth = minecraft.font.width(tip) + 8;
                // Starts at the pointer but is pulled left so it ends at the bar's right edge, and
                // never starts before x 2.
                int tipX = Math.max(2, Math.min(mouseX, left + width - tipWidth));
                UiDrawing.drawBorderedRect(graphics, tipX, top - 30, tipX + tipWidth, top - 16, SolroviaTheme.ELEMENT_BORDER, SolroviaTheme.MAIN_PANEL);
                graphics.drawString(minecraft.font, tip, tipX + 4, top - 27, SolroviaTheme.PRIMARY_TEXT, false);
            });
        }
    }

    /** The configured tab width, narrowed so every tab fits; compact tabs are half as wide. */
    private static int tabWidth(int width, int count, boolean compact) {
        int wanted = ClientConfig.BUTTON_WIDTH.getAsInt() / (compact ? 2 : 1);
        // Example: width 100, five channels and a button width of 60 give min(60, 84 / 5 = 16) =
        // 16; ten channels give 6, which is raised to 12, so the row can then be wider than width.
        return Math.max(12, Math.min(wanted, (width - GAP * (count - 1)) / count));
    }

    private static int firstTabX(int left, int width, int tabWidth, int count) {
        // Three tabs of 64 with two gaps use 200.
        int used = count * tabWidth + (count - 1) * GAP;
        return switch (ClientConfig.PANEL_POSITION.get()) {
            case "BOTTOM_CENTER" -> left + (width - used) / 2;
            case "BOTTOM_RIGHT" -> left + width - used;
            // Any other configured position aligns the row to the left edge.
            default -> left;
        };
    }

    /** The translated name, with the short label in front when icons are on. */
    private static String name(ChannelDefinition channel) {
        String name = Component.translatable(channel.displayNameKey()).getString();
        return ClientConfig.ICONS.getAsBoolean() ? "[" + channel.shortLabel() + "] " + name : name;
    }

    private static int accent(ChannelId id) {
        // Global and local colours come from the config, every other channel from the palette.
        if (ChannelId.GLOBAL.equals(id)) return ClientConfig.GLOBAL_COLOR.getAsInt();
        if (ChannelId.LOCAL.equals(id)) return ClientConfig.LOCAL_COLOR.getAsInt();
        return ChannelPalette.forChannel(id);
    }

    private static int labelColor(ChannelId id) {
        if (ChannelId.GLOBAL.equals(id)) return ClientConfig.GLOBAL_LABEL_COLOR.getAsInt();
        if (ChannelId.LOCAL.equals(id)) return ClientConfig.LOCAL_LABEL_COLOR.getAsInt();
        return ChannelPalette.forChannel(id);
    }

    /** Only the built-in channels can be read-only. */
    private static boolean readOnly(ChannelId id) {
        for (ChatChannel channel : ChatChannel.values()) {
            // A custom channel id matches no built-in channel and falls through to false.
            if (ChannelId.fromLegacy(channel).equals(id)) return ClientSessionState.channelReadOnly(channel);
        }
        return false;
    }
}
