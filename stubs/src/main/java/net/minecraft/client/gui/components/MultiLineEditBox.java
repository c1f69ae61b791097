// Stand-in for Minecraft's MultiLineEditBox: a text box of several lines that takes typed characters, Enter and Backspace.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void setCharacterLimit(int limit) {
        characterLimit = limit;
        setValue(value);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setFocused(true);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!isFocused() || !active || character < ' ' || character == 127) {
            return false;
        }
        // Appends at the end, since this stub has no cursor, unlike Minecraft's box, which inserts
        // at its cursor.
        setValue(value + character);
        return true;
    }

    /** Enter starts a new line; Backspace and Delete remove the last character. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !active) {
            return false;
        }
        if (keyCode == 257 || keyCode == 335) {
            setValue(value + "\n");
            return true;
        }
        // Both keys cut the last character here, while Minecraft's box deletes before or after its
        // cursor.
        if ((keyCode == 259 || keyCode == 261) && !value.isEmpty()) {
            setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX() - 1, getY() - 1, getRight() + 1, getBottom() + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
        if (value.isEmpty()) {
            graphics.drawString(font, placeholder.getString(), getX() + 4, getY() + 4, 0xFF707070);
            return;
        }
        int y = getY() + 4;
        for (FormattedCharSequence line : font.split(Component.literal(value), width - 8)) {
            if (y + font.lineHeight > getBottom()) {
                break;
            }
            graphics.drawString(font, line, getX() + 4, y, 0xFFE0E0E0, true);
            y += font.lineHeight;
        }
    }

    @Override
    public String toString() {
        return super.toString() + " value \"" + value.replace("\n", "\\n") + "\"" + (isFocused() ? " (focused)" : "");
    }
}
