// Stand-in for Minecraft's MultiBufferSource: where drawn text goes (the GUI image, or the list of world texts).
package net.minecraft.client.renderer;

@FunctionalInterface
public interface MultiBufferSource {
    /** Host side: a line of text drawn at (x, y) of the current pose. */
    void text(String text, float x, float y, int color, int background);

    /** The client's own buffer source. */
    interface BufferSource extends MultiBufferSource {
    }
}
