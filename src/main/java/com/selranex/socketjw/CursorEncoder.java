package com.selranex.socketjw;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes a cursor image as an icon file (ICONDIR, one ICONDIRENTRY, a 32-bit BITMAPINFOHEADER
 * image with its AND mask). The caller turns it into a cursor file by patching the type and the
 * hotspot into the entry.
 */
public final class CursorEncoder
{
    private CursorEncoder()
    {
    }

    public static void encode(BufferedImage image, ByteArrayOutputStream out) throws IOException
    {
        int w = image.getWidth();
        int h = image.getHeight();
        int maskStride = ((w + 31) / 32) * 4;
        int xorSize = w * h * 4;
        int andSize = maskStride * h;
        int imageSize = 40 + xorSize + andSize;
        // ICONDIR: reserved, type 1 (icon), one image
        writeShort(out, 0);
        writeShort(out, 1);
        writeShort(out, 1);
        // ICONDIRENTRY: width and height (0 = 256), no palette, planes 1, 32 bits, size, offset
        out.write(w >= 256 ? 0 : w);
        out.write(h >= 256 ? 0 : h);
        out.write(0);
        out.write(0);
        writeShort(out, 1);
        writeShort(out, 32);
        writeInt(out, imageSize);
        writeInt(out, 6 + 16);
        // BITMAPINFOHEADER: the height counts the XOR and the AND bitmap
        writeInt(out, 40);
        writeInt(out, w);
        writeInt(out, h * 2);
        writeShort(out, 1);
        writeShort(out, 32);
        writeInt(out, 0);
        writeInt(out, xorSize + andSize);
        writeInt(out, 0);
        writeInt(out, 0);
        writeInt(out, 0);
        writeInt(out, 0);
        // XOR bitmap: BGRA, bottom row first
        int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
        for (int y = h - 1; y >= 0; y--)
        {
            for (int x = 0; x < w; x++)
            {
                int p = argb[y * w + x];
                out.write(p & 0xff);
                out.write((p >> 8) & 0xff);
                out.write((p >> 16) & 0xff);
                out.write((p >>> 24) & 0xff);
            }
        }
        // AND mask: a set bit where the pixel is fully transparent
        byte[] row = new byte[maskStride];
        for (int y = h - 1; y >= 0; y--)
        {
            java.util.Arrays.fill(row, (byte) 0);
            for (int x = 0; x < w; x++)
            {
                if ((argb[y * w + x] >>> 24) == 0)
                {
                    row[x >> 3] |= (byte) (0x80 >> (x & 7));
                }
            }
            out.write(row);
        }
        out.flush();
    }

    private static void writeShort(ByteArrayOutputStream out, int v)
    {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    private static void writeInt(ByteArrayOutputStream out, int v)
    {
        writeShort(out, v & 0xffff);
        writeShort(out, (v >> 16) & 0xffff);
    }
}
