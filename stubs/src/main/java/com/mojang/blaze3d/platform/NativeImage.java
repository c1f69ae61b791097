// Stand-in for Blaze3D's NativeImage: an RGBA image in memory that can be written as a PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class NativeImage implements AutoCloseable {
    private BufferedImage image;

    public NativeImage(int width, int height, boolean useCalloc) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /** There is no GPU here: the bound texture reads as transparent. */
    public void downloadTexture(int level, boolean opaque) {
    }

    public void flipY() {
        BufferedImage flipped = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        flipped.createGraphics().drawImage(image, 0, image.getHeight(), image.getWidth(), -image.getHeight(), null);
        image = flipped;
    }

    public byte[] asByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Override
    public void close() {
    }
}
