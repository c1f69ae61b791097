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
    private int cursor;
    private int textColor = 0xFFE0E0E0;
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
        cursor = value.length();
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

    /** Inserts at the cursor and puts the cursor after the inserted text. */
    public void insertText(String text) {
        int at = Math.min(cursor, value.length());
        setValue(value.substring(0, at) + text + value.substring(at));
        cursor = Math.min(value.length(), at + text.length());
    }

    public int getCursorPosition() {
        return cursor;
    }

    public void setCursorPosition(int position) {
        cursor = Math.max(0, Math.min(position, value.length()));
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Ignored in this stub, which always draws the border, unlike Minecraft's EditBox.
     */
    public void setBordered(boolean bordered) {
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /**
     * Ignored here; Minecraft's EditBox uses this color for the text while the box is not
     * editable.
     */
    public void setTextColorUneditable(int color) {
    }

    public void setTextShadow(boolean shadow) {
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Only focuses here, where Minecraft's EditBox also moves its cursor to the clicked spot.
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
        // Backspace and Delete both cut the last character here, whatever the cursor; Minecraft's
        // box deletes beside its cursor and takes arrows, Home, End and clipboard keys too.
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
        graphics.drawString(font, showHint ? hint.getString() : shown, getX() + 4, getY() + (height - 8) / 2, showHint ? 0xFF707070 : textColor);
    }

    @Override
    public String toString() {
        return super.toString() + " value \"" + (formatter == null ? value : formatter.apply(value, 0).text()) + "\"" + (isFocused() ? " (focused)" : "");
    }
}
