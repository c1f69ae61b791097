// Stand-in for Minecraft's Font: fixed glyph widths of 6 and lines 9 high; text goes to the given buffer source.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import java.util.ArrayList;
import java.util.List;

public class Font {
    public static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;

    /**
     * Every character counts as six after the § codes are stripped, unlike the game's Font, which
     * adds up each glyph's own advance, so narrow and wide letters measure alike here.
     */
    public int width(String text) {
        return net.minecraft.ChatFormatting.stripFormatting(text).length() * GLYPH_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(net.minecraft.util.FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth) / GLYPH_WIDTH));
    }

    /** The text wrapped at spaces into lines no wider than maxWidth (a longer word is cut). */
    public java.util.List<net.minecraft.util.FormattedCharSequence> split(Component text, int maxWidth) {
        java.util.List<net.minecraft.util.FormattedCharSequence> lines = new java.util.ArrayList<>();
        String line = "";
        for (String word : text.getString().split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (width(joined) <= maxWidth || line.isEmpty() && width(word) <= maxWidth) {
                line = joined;
                continue;
            }
            if (!line.isEmpty()) {
                lines.add(net.minecraft.util.FormattedCharSequence.forward(line, text.getStyle()));
            }
            for (line = word; width(line) > maxWidth && maxWidth >= GLYPH_WIDTH; line = line.substring(plainSubstrByWidth(line, maxWidth).length())) {
                lines.add(net.minecraft.util.FormattedCharSequence.forward(plainSubstrByWidth(line, maxWidth), text.getStyle()));
            }
        }
        if (!line.isEmpty()) {
            lines.add(net.minecraft.util.FormattedCharSequence.forward(line, text.getStyle()));
        }
        return lines;
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int packedLight) {
        return drawInBatch(text.getString(), x, y, color, shadow, matrix, buffers, mode, background, packedLight);
    }

    /**
     * The shadow flag, display mode and packed light are ignored here, while the game's Font also
     * draws a shadow when one is asked for.
     */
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
