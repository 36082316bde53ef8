// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.NativeImage: a decoded image (here through javax.imageio).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private BufferedImage pixels;

    private NativeImage(BufferedImage pixels) {
        this.width = pixels.getWidth();
        this.height = pixels.getHeight();
        this.pixels = pixels;
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) throw new IOException("Could not load image: unknown format");
        return new NativeImage(image);
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    @Override
    public void close() {
        // Only drops the pixel reference here; Minecraft's close frees the image's native memory.
        this.pixels = null;
    }
}
