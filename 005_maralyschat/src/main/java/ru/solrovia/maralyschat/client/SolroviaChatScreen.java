package ru.solrovia.maralyschat.client;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.solrovia.maralyschat.api.ChannelId;
import ru.solrovia.maralyschat.api.ClanChannelProvider;
import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.mixin.ChatComponentAccessor;
import ru.solrovia.maralyschat.network.ChatPayloads;

public final class SolroviaChatScreen extends ChatScreen {
    /**
     * Written by `calculateBar` during `render` and read by `mouseClicked`, so they hold the
     * layout of the most recent frame.
     */
    private int barLeft;
    private int barTop;
    private int barWidth;

    public SolroviaChatScreen(String initial) {
        super(initial);
    }

    @Override
    protected void init() {
        // `super.init` creates the `input` box, which `updateInputHint` needs, so this order must
        // stay.
        super.init();
        updateInputHint();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Vanilla chat is drawn first so the channel bar and the mention chips paint over it.
        super.render(graphics, mouseX, mouseY, partialTick);
        calculateBar();
        ChatChannelBar.render(
                graphics, minecraft, barLeft, barTop, barWidth, mouseX, mouseY, true);
        renderAiMentionHint(graphics);
        renderAiInputHint(graphics);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click on a channel consumes the event. Any other click keeps vanilla
        // handling.
        if (button == 0) {
            ChannelId channel = ChatChannelBar.channelAt(
                    minecraft, mouseX, mouseY, barLeft, barTop, barWidth);
            if (channel != null) {
                selectChannel(channel);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // When `completeAiMention` changes nothing it returns false, so the key continues to the
        // channel checks and then to vanilla handling.
        if (SolroviaKeyMappings.COMPLETE_AI.matches(keyCode, scanCode) && completeAiMention()) {
            return true;
        }
        boolean emptyInput = input == null || input.getValue().isEmpty();
        boolean previous = SolroviaKeyMappings.PREVIOUS_CHANNEL.matches(keyCode, scanCode);
        boolean next = SolroviaKeyMappings.NEXT_CHANNEL.matches(keyCode, scanCode);
        // Channel keys act only on an empty input, so they stay free for editing while text is
        // present. Once matched, the key is consumed even if `neighbor` finds no channel.
        if (emptyInput && (previous || next)) {
            ChannelId nextChannel = ChatChannelBar.neighbor(
                    ClientSessionState.selectedChannelId(), previous ? -1 : 1);
            if (nextChannel != null) {
                selectChannel(nextChannel);
                updateInputHint();
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private boolean completeAiMention() {
        if (input == null || !ChannelId.GLOBAL.equals(ClientSessionState.selectedChannelId())) return false;
        String value = input.getValue();
        int cursor = input.getCursorPosition();
        // `Math.min` keeps `substring` in range if the cursor is past the end of the value.
        String before = value.substring(0, Math.min(cursor, value.length()));
        int at = before.lastIndexOf('@');
        // This parses as `at < 0 || (at > 0 && !whitespace)`. So "mail@m" is rejected, because the
        // '@' follows a letter.
        if (at < 0 || at > 0 && !Character.isWhitespace(before.charAt(at - 1))) return false;
        String tail = before.substring(at).toLowerCase(Locale.ROOT);
        if (!tail.matches("@(?:m|ma|mar|mara|maral|maraly|maralys)?")) return false;
        String completed = value.substring(0, at) + "@solroviaAI" + value.substring(cursor);
        input.setValue(completed);
        input.setCursorPosition(at + "@solroviaAI".length());
        return true;
    }

    private void calculateBar() {
        double scale = minecraft.gui.getChat().getScale();
        int chatWidth = (int) Math.ceil(minecraft.gui.getChat().getWidth() * scale);
        barLeft = 4;

        ChatComponentAccessor accessor =
                (ChatComponentAccessor) minecraft.gui.getChat();
        // Lines still below the scroll offset that can be shown, never negative.
        int availableLines = Math.max(
                0,
                accessor.maralyschat$getTrimmedMessages().size()
                        - accessor.maralyschat$getChatScrollbarPos()
        );
        int visibleLines = Math.min(
                minecraft.gui.getChat().getLinesPerPage(),
                availableLines
        );
        // Pixel height of the chat lines actually on screen, scaled like the chat. For example, 5
        // lines × 9 × 1.0 gives 45. Three more scaled lines (27) are added as clearance.
        int renderedMessageHeight = (int) Math.ceil(
                visibleLines * accessor.maralyschat$getLineHeight() * scale
        );
        int extraClearance = (int) Math.ceil(
                accessor.maralyschat$getLineHeight() * scale * 3
        );

        // With the input at y=300 and the numbers above, the bar top is 300−45−24−27=204. The
        // result is never above y=4.
        barTop = Math.max(4, input.getY() - renderedMessageHeight - 24 - extraClearance);
        barWidth = Math.max(110, width - 8);
    }

    /**
     * Disabled channels are ignored entirely: no packet is sent and no state changes. For enabled
     * channels, the server is sent the choice with the next client sequence number. Unread counts
     * are then cleared and the id is stored before it is mapped onto the coarser `ChatChannel`
     * value.
     */
    private void selectChannel(ChannelId channel) {
        if (!ClientSessionState.channelEnabled(channel)) return;
        PacketDistributor.sendToServer(
                new ChatPayloads.SelectChannelPayload(ClientSequence.next(), channel));
        ClientSessionState.clearUnread(channel);
        ClientSessionState.setSelectedChannelId(channel);
        if (ChannelId.GLOBAL.equals(channel)) {
            ClientChatState.setSelectedChannel(ChatChannel.GLOBAL);
        } else if (ChannelId.ADMIN.equals(channel)) {
            ClientChatState.setSelectedChannel(ChatChannel.ADMIN);
        } else if (ClanChannelProvider.ID.equals(channel)) {
            ClientChatState.setSelectedChannel(ChatChannel.CLAN);
        } else if (ChannelId.AI.equals(channel)) {
            ClientChatState.setSelectedChannel(ChatChannel.GLOBAL);
        } else {
            ClientChatState.setSelectedChannel(ChatChannel.LOCAL);
        }
        updateInputHint();
    }

    private void updateInputHint() {
        if (input == null) return;
        if (ChannelId.AI.equals(ClientSessionState.selectedChannelId())) {
            input.setHint(Component.literal("Введите вопрос для Solrovia AI..."));
        } else if (ChannelId.GLOBAL.equals(ClientSessionState.selectedChannelId())) {
            input.setHint(Component.literal("Введите сообщение или @solroviaAI вопрос..."));
        } else {
            input.setHint(Component.translatable("screen.maralyschat.input_hint"));
        }
    }

    private void renderAiMentionHint(GuiGraphics graphics) {
        if (!ChannelId.GLOBAL.equals(ClientSessionState.selectedChannelId())) return;
        String value = input == null ? "" : input.getValue().toLowerCase(Locale.ROOT);
        int at = value.lastIndexOf('@');
        if (at < 0) return;
        String tail = value.substring(at);
        if (!"@".equals(tail) && !"@m".equals(tail) && !"@ma".equals(tail)
                && !"@mar".equals(tail) && !"@mara".equals(tail) && !"@maral".equals(tail)
                && !"@maraly".equals(tail) && !"@solrovia".equals(tail)) return;

        String hint = "@solroviaAI";
        int x = input.getX() + 4;
        int y = input.getY() - 13;
        // This local `width` shadows the screen's `width` field inside this method.
        int width = minecraft.font.width(hint) + 10;

        UiDrawing.roundedRect(graphics, x - 3, y - 2, x + width, y + 11, 4,
                SolroviaTheme.BUTTON_SURFACE);
        graphics.fill(x - 3, y + 2, x - 1, y + 7, SolroviaTheme.ACTIVE_BORDER);
        graphics.drawString(minecraft.font, hint, x + 3, y, SolroviaTheme.ACTIVE_BORDER, false);
    }

    /**
     * Shows a larger prompt chip 15 pixels above the input, but only while the AI channel is
     * selected and the input is blank or whitespace.
     */
    private void renderAiInputHint(GuiGraphics graphics) {
        if (!ChannelId.AI.equals(ClientSessionState.selectedChannelId())
                || input == null || !input.getValue().isBlank()) return;

        String hint = "Введите вопрос - Solrovia AI ответит здесь";
        int x = input.getX() + 4;
        int y = input.getY() - 15;
        int boxWidth = minecraft.font.width(hint) + 14;

        UiDrawing.roundedRect(graphics, x - 4, y - 3, x + boxWidth, y + 11, 4,
                SolroviaTheme.BUTTON_SURFACE);
        graphics.fill(x - 4, y + 1, x - 2, y + 7, SolroviaTheme.ACTIVE_BORDER);
        graphics.drawString(minecraft.font, hint, x + 4, y, SolroviaTheme.ACTIVE_BORDER, false);
    }
}
