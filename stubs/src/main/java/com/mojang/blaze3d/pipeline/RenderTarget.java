// Stand-in for Blaze3D's RenderTarget: a framebuffer that drawing goes to once bound (there is no GPU here).
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public void bindWrite(boolean setViewport) {
    }
}
