// Stand-in for Minecraft's EditBox: a one-line text field that takes typed characters, Backspace and Delete.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import java.util.function.BiFunction;
import java.util.function.Consumer;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Component hint;
    private boolean editable = true;
    private BiFunction<String, Integer, FormattedCharSequence> formatter;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) {
            responder.accept(value);
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /** A box that is not editable keeps its text against typing. */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** How the text is shown (e.g. masked); the value stays as typed. */
    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void insertText(String text) {
        setValue(value + text);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setFocused(true);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!isFocused() || !active || !editable || character < ' ' || character == 127) {
            return false;
        }
        insertText(String.valueOf(character));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !active || !editable || (keyCode != 259 && keyCode != 261) || value.isEmpty()) {
            return false;
        }
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        boolean showHint = value.isEmpty() && hint != null;
        String shown = formatter == null ? value : formatter.apply(value, 0).text();
        graphics.drawString(font, showHint ? hint.getString() : shown, getX() + 4, getY() + (height - 8) / 2, showHint ? 0xFF707070 : 0xFFE0E0E0);
    }

    @Override
    public String toString() {
        return super.toString() + " value \"" + (formatter == null ? value : formatter.apply(value, 0).text()) + "\"" + (isFocused() ? " (focused)" : "");
    }
}
