// Stand-in for Minecraft's GuiGraphics: draws rectangles, text, textures and items (as plain squares) into a BufferedImage (two pixels per GUI unit).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    private static final int SCALE = 2;
    private final int width;
    private final int height;
    private final BufferedImage image;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    private final List<String> texts = new ArrayList<>();
    private final java.util.ArrayDeque<java.awt.Shape> scissors = new java.util.ArrayDeque<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
        image = new BufferedImage(width * SCALE, height * SCALE, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.scale(SCALE, SCALE);
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
    }

    /** The client's own graphics, the size of the stand-in window. */
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public PoseStack pose() {
        return pose;
    }

    /** Text drawn through this buffer source lands in the image. */
    public MultiBufferSource bufferSource() {
        return (text, x, y, color, background) -> {
            if (g.getClip() != null && !g.hitClip((int) x, (int) y, Math.max(1, text.length() * Font.GLYPH_WIDTH), 9)) {
                return;
            }
            if ((background >>> 24) != 0) {
                g.setColor(new Color(background, true));
                g.fill(new java.awt.geom.Rectangle2D.Float(x - 1, y - 1, text.length() * Font.GLYPH_WIDTH + 1, 10));
            }
            texts.add(text);
            // As in the game, a colour with no alpha bits is drawn opaque.
            g.setColor(new Color((color & 0xFC000000) == 0 ? color | 0xFF000000 : color, true));
            drawFormatted(text, x, y + 8);
        };
    }

    /** Draws text whose §-codes switch the colour (§r back to the text's own colour); the codes are not drawn. */
    private void drawFormatted(String text, float x, float baseline) {
        Color own = g.getColor();
        int start = 0;
        for (int i = text.indexOf('\u00a7'); i >= 0 && i + 1 < text.length(); i = text.indexOf('\u00a7', start)) {
            g.drawString(text.substring(start, i), x, baseline);
            x += (i - start) * Font.GLYPH_WIDTH;
            char code = Character.toLowerCase(text.charAt(i + 1));
            for (net.minecraft.ChatFormatting format : net.minecraft.ChatFormatting.values()) {
                if (format.getChar() == code && (format.isColor() || format == net.minecraft.ChatFormatting.RESET)) {
                    g.setColor(format.isColor() ? new Color(format.getColor() | (own.getAlpha() << 24), true) : own);
                }
            }
            start = i + 2;
        }
        g.drawString(text.substring(start), x, baseline);
    }

    /** Every text drawn, in order. */
    public List<String> texts() {
        return texts;
    }

    public BufferedImage image() {
        return image;
    }

    private Vector3f at(float x, float y) {
        return pose.last().pose().transformPosition(new Vector3f(x, y, 0));
    }

    /** Drawing is kept inside the rectangle (in GUI units, moved by the pose) until disableScissor. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissors.push(g.getClip() == null ? new java.awt.Rectangle(0, 0, width, height) : g.getClip());
        Vector3f a = at(x1, y1);
        Vector3f b = at(x2, y2);
        g.clip(new java.awt.geom.Rectangle2D.Float(a.x, a.y, b.x - a.x, b.y - a.y));
    }

    public void disableScissor() {
        g.setClip(scissors.isEmpty() ? null : scissors.pop());
    }

    /** Textures are drawn as plain rectangles. */
    public void blit(net.minecraft.resources.ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        fill(x, y, x + width, y + height, 0xFF8A6A4A);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Vector3f a = at(Math.min(x1, x2), Math.min(y1, y2));
        Vector3f b = at(Math.max(x1, x2), Math.max(y1, y2));
        g.setColor(new Color(color, true));
        g.fill(new java.awt.geom.Rectangle2D.Float(a.x, a.y, b.x - a.x, b.y - a.y));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return font.drawInBatch(text, x, y, color, shadow, pose.last().pose(), bufferSource(), Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }

    public int drawString(Font font, net.minecraft.util.FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.text(), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    /** A texture region, drawn as a plain grey square. */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        fill(x, y, x + width, y + height, 0xFF9A9A9A);
    }

    /** Items are drawn as a 16x16 square with the first letter of the item's path (a head: of its profile's name). */
    public void renderItem(net.minecraft.world.item.ItemStack stack, int x, int y) {
        if (stack.isEmpty()) {
            return;
        }
        net.minecraft.world.item.component.ResolvableProfile profile = stack.get(net.minecraft.core.component.DataComponents.PROFILE);
        String name = profile != null ? profile.gameProfile().getName() : stack.getItem().toString().replaceAll(".*:", "");
        fill(x, y, x + 16, y + 16, 0xFF8B6B4A);
        drawString(net.minecraft.client.Minecraft.getInstance().font, name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(java.util.Locale.ROOT), x + 5, y + 4, 0xFFFFFFFF);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, net.minecraft.util.FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, text.text(), x, y, color);
    }

    /** The stack's count at the slot's lower right, when more than one. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.getCount() > 1) {
            String count = Integer.toString(stack.getCount());
            drawString(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFFFF, true);
        }
    }

    /** The item's name in a dark box by the pointer. */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        String name = stack.getHoverName().getString();
        fill(mouseX + 10, mouseY - 14, mouseX + 16 + font.width(name), mouseY - 1, 0xF0100010);
        drawString(font, name, mouseX + 13, mouseY - 11, 0xFFFFFFFF, false);
    }

    /** Drawing goes straight into the image, so there is nothing to flush. */
    public void flush() {
    }
}
