// Stand-in for Minecraft's RenderBuffers: the client's buffer source, which draws nowhere here.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = (text, x, y, color, background) -> {
    };

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
