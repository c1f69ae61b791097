// Stand-in for Minecraft's Font: fixed glyph widths of 6 and lines 9 high; text goes to the given buffer source.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
    public static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * GLYPH_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.max(0, Math.min(text.length(), maxWidth / GLYPH_WIDTH)));
    }

    /** The text wrapped at spaces into lines no wider than maxWidth (a longer word is cut), each in the component's style. */
    public java.util.List<net.minecraft.util.FormattedCharSequence> split(Component text, int maxWidth) {
        int columns = Math.max(1, maxWidth / GLYPH_WIDTH);
        java.util.List<net.minecraft.util.FormattedCharSequence> lines = new java.util.ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > columns) {
                    if (!line.isEmpty()) {
                        lines.add(net.minecraft.util.FormattedCharSequence.forward(line.toString(), text.getStyle()));
                        line.setLength(0);
                    }
                    lines.add(net.minecraft.util.FormattedCharSequence.forward(word.substring(0, columns), text.getStyle()));
                    word = word.substring(columns);
                }
                if (!line.isEmpty() && line.length() + 1 + word.length() > columns) {
                    lines.add(net.minecraft.util.FormattedCharSequence.forward(line.toString(), text.getStyle()));
                    line.setLength(0);
                }
                line.append(line.isEmpty() ? "" : " ").append(word);
            }
            lines.add(net.minecraft.util.FormattedCharSequence.forward(line.toString(), text.getStyle()));
        }
        return lines;
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int packedLight) {
        return drawInBatch(text.getString(), x, y, color, shadow, matrix, buffers, mode, background, packedLight);
    }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int packedLight) {
        Vector3f at = matrix.transformPosition(new Vector3f(x, y, 0));
        buffers.text(text, at.x, at.y, color, background);
        return (int) x + width(text);
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
