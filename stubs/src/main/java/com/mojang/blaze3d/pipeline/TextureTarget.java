// Stand-in for Blaze3D's TextureTarget: an offscreen framebuffer with a colour texture (there is no GPU here).
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    private static int nextTextureId = 1;
    private final int colorTextureId = nextTextureId++;

    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
    }

    public void clear(boolean clearError) {
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public void destroyBuffers() {
    }
}
