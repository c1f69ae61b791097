// Stand-in for Minecraft's ChatComponent: the client's chat lines, newest first, one drawn line each, shown while the chat is open; every added line is printed.
package net.minecraft.client.gui.components;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.GuiMessageTag;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

import java.util.ArrayList;
import java.util.List;

public class ChatComponent {
    private final Minecraft minecraft;
    private final List<GuiMessage> allMessages = new ArrayList<>();
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    private int chatScrollbarPos;
    private boolean newMessageSinceScroll;

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addMessage(Component message) {
        addMessage(message, null, null);
    }

    public void addMessage(Component message, MessageSignature signature, GuiMessageTag tag) {
        allMessages.addFirst(new GuiMessage(minecraft.gui.getGuiTicks(), message, signature, tag));
        refreshTrimmedMessages();
        standin.Host.print("[chat] " + message.getString());
    }

    public void clearMessages(boolean clearSentMsgHistory) {
        allMessages.clear();
        trimmedMessages.clear();
        resetChatScroll();
    }

    public void resetChatScroll() {
        chatScrollbarPos = 0;
        newMessageSinceScroll = false;
    }

    /**
     * While the chat is open (focused), a page of lines from the scroll position on, the newest lowest,
     * above y = height - 40 at the left, each on a dark band; nothing while it is closed.
     */
    public void render(net.minecraft.client.gui.GuiGraphics graphics, int tickCount, int mouseX, int mouseY, boolean focused) {
        int count = focused ? Math.min(getLinesPerPage(), trimmedMessages.size() - chatScrollbarPos) : 0;
        for (int i = 0; i < count; i++) {
            int y = graphics.guiHeight() - 40 - (i + 1) * getLineHeight();
            graphics.fill(0, y, getWidth() + 8, y + getLineHeight(), 0x80000000);
            graphics.drawString(minecraft.font, trimmedMessages.get(chatScrollbarPos + i).content(), 4, y + 1, 0xFFFFFFFF, true);
        }
    }

    public int getLinesPerPage() {
        return 10;
    }

    public double getScale() {
        return 1.0;
    }

    public int getWidth() {
        return 320;
    }

    private void refreshTrimmedMessages() {
        trimmedMessages.clear();
        for (GuiMessage message : allMessages) {
            trimmedMessages.add(new GuiMessage.Line(message.addedTime(), message.content().getVisualOrderText(), message.tag(), true));
        }
    }

    private int getLineHeight() {
        return 9;
    }
}
