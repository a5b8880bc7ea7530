/*
 * Keeps an RGB back image and a current draw target, which is the back image unless setDrawTarget
 * supplies another one. createBuffer must run after the constructor, because both images start as
 * null. Writes to the back image and crops of it share one lock. Most calls swallow exceptions and
 * return nothing, null or 0xffffffff.
 */
package solvotix.tsweb.juergenwagner;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

/**
 * ImageEncoder holds the pixel buffers and handles pixel-level reads and
 * writes on them.
 */
public final class ImageEncoder {
    IndexColorModel palette = null;
    /**
     * True exactly when drawing goes to the back image, and setPixels takes the lock only then.
     */
    boolean opaque = true;
    BufferedImage backBuffer = null; // holds the pixels
    BufferedImage drawBuffer = null; // points to the backBuffer by default
    private Object lock = new Object();
    private int width = 0;
    private int height = 0;
    private int imageType = 0;

    /**
     * On failure, for example with a zero width, the previous back image is kept, and drawBuffer
     * still points at it.
     */
    public final void createBuffer() {
        try {
            backBuffer = new BufferedImage(width, height, imageType);
        } catch (Exception ex) {
        }
        drawBuffer = this.backBuffer;
    }


    /**
     * bitsPerPixel is not used; the type is always TYPE_INT_RGB.
     */
    public ImageEncoder(int width, int height, int bitsPerPixel) {
        this.width = width;
        this.height = height;
        imageType = BufferedImage.TYPE_INT_RGB;
    }

    public final void setDrawTarget(BufferedImage draw) {
        if (draw == null) {
            this.drawBuffer = this.backBuffer;
            opaque = true;
        } else {
            this.drawBuffer = draw;
            opaque = false;
        }
    }

    /**
     * getSubimage shares pixel data with the back image, so later writes show through. A rectangle
     * outside the image gives null.
     */
    final public BufferedImage cropBuffer(int x, int y, int width, int height) {
        try {
            synchronized (lock) {
                return backBuffer.getSubimage(x, y, width, height);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    final public void setPixel(int x, int y, int pixel) {
        try {

            this.drawBuffer.setRGB(x, y, pixel);
        } catch (Exception ex) {
        }
    }

    final public void setPixels(int x, int y, int cx, int cy, int[] idx, int start, int line) {
        try {

            if (opaque) {
                synchronized (lock) {
                    this.drawBuffer.setRGB(x, y, cx, cy, idx, start, line);
                }
            } else {
                this.drawBuffer.setRGB(x, y, cx, cy, idx, start, line);
            }

        } catch (Exception ex) {
        }
    }

    final public void writeBackPixels(int x, int y, int cx, int cy, int[] idx, int start, int line) {
        try {
            synchronized (lock) {
                this.backBuffer.setRGB(x, y, cx, cy, idx, start, line);
            }
        } catch (Exception ex) {
        }

    }


    /**
     * idx and start are ignored; a new array is returned, or null on error.
     */
    final public int[] getPixels(int x, int y, int cx, int cy, int[] idx, int start, int line) {
        try {
            return drawBuffer.getRGB(x, y, cx, cy, null, 0, line);
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * With a palette, the RGB at the point is split into red, green and blue and mapped to a
     * palette index by getDataElement: 0xFF0000 becomes {255, 0, 0}. That branch has no catch, so
     * bad coordinates throw.
     */
    public final int getPixelValue(int x, int y) {

        if (this.palette == null) {
            try {
                return this.drawBuffer.getRGB(x, y);
            } catch (Exception ex) {
                return 0xffffffff;
            }
        } else {
            int intVal = drawBuffer.getRGB(x, y) & 0xFFFFFF;
            int[] array = new int[3];
            array[0] = (intVal >> 16) & 0xff;
            array[1] = (intVal >> 8) & 0xff;
            array[2] = intVal & 0xff;
            int v = palette.getDataElement(array, 0);
            return v;
        }

    }
}
