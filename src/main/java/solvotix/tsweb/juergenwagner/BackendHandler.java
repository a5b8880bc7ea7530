package solvotix.tsweb.juergenwagner;

import java.awt.image.BufferedImage;

/**
 * The raster operations of the drawing orders on the canvas pixels (0xRRGGBB). The 4-bit codes
 * are the binary raster operations of a source S with the destination D, numbered as the low
 * nibble of the ternary ROP that uses S (0 = BLACKNESS, 6 = S xor D, 8 = S and D, 0xC = SRCCOPY,
 * 0xF = WHITENESS): bit (S << 1 | D) of the code is the result bit.
 */
final class BackendHandler
{
    private final RdpSession settings;

    BackendHandler(RdpSession settings)
    {
        this.settings = settings;
    }

    /**
     * @return the result of rop on destination d and source s
     */
    static int rop(int rop, int d, int s)
    {
        int v;
        switch (rop & 0xf)
        {
            case 0x0:
                v = 0;
                break;
            case 0x1:
                v = ~(d | s);
                break;
            case 0x2:
                v = d & ~s;
                break;
            case 0x3:
                v = ~s;
                break;
            case 0x4:
                v = s & ~d;
                break;
            case 0x5:
                v = ~d;
                break;
            case 0x6:
                v = d ^ s;
                break;
            case 0x7:
                v = ~(d & s);
                break;
            case 0x8:
                v = d & s;
                break;
            case 0x9:
                v = ~(d ^ s);
                break;
            case 0xa:
                v = d;
                break;
            case 0xb:
                v = d | ~s;
                break;
            case 0xc:
                v = s;
                break;
            case 0xd:
                v = s | ~d;
                break;
            case 0xe:
                v = d | s;
                break;
            default:
                v = 0xffffff;
                break;
        }
        return v & 0xffffff;
    }

    /**
     * Applies rop with the source colour to one pixel of the current draw target.
     */
    void ropPixel(int rop, ImageEncoder buffer, int x, int y, int color)
    {
        BufferedImage target = buffer.drawBuffer;
        if (target == null || x < 0 || y < 0 || x >= target.getWidth() || y >= target.getHeight())
        {
            return;
        }
        buffer.setPixel(x, y, rop(rop, target.getRGB(x, y), color));
    }

    /**
     * Applies rop to the rectangle x, y, w, h of the current draw target.
     * @param width - the canvas width
     * @param src - the source pixels, row stride srcStride, read from srcX, srcY; when null, a
     * srcStride above 0 takes the source from the draw target itself at srcX, srcY, and 0 means
     * an operation without source
     */
    void ropRect(int rop, ImageEncoder buffer, int width, int x, int y, int w, int h, int[] src, int srcStride, int srcX, int srcY)
    {
        BufferedImage target = buffer.drawBuffer;
        if (target == null)
        {
            return;
        }
        if (x < 0)
        {
            srcX -= x;
            w += x;
            x = 0;
        }
        if (y < 0)
        {
            srcY -= y;
            h += y;
            y = 0;
        }
        if (x + w > target.getWidth())
        {
            w = target.getWidth() - x;
        }
        if (y + h > target.getHeight())
        {
            h = target.getHeight() - y;
        }
        if (w <= 0 || h <= 0)
        {
            return;
        }
        int code = rop & 0xf;
        if (code == 0x0 || code == 0xf || code == 0x5 || code == 0xa)
        {
            // operations without the source
            src = null;
            srcStride = 0;
        }
        if (src == null && srcStride > 0)
        {
            // the source area of the target itself, copied first so that overlapping areas work
            if (srcX < 0 || srcY < 0 || srcX + w > target.getWidth() || srcY + h > target.getHeight())
            {
                return;
            }
            src = target.getRGB(srcX, srcY, w, h, null, 0, w);
            srcStride = w;
            srcX = 0;
            srcY = 0;
        }
        int[] out;
        if (code == 0xc && src != null)
        {
            out = null;
        }
        else if (code == 0x0 || code == 0xf || (code == 0xc && src == null))
        {
            out = new int[w * h];
        }
        else
        {
            out = buffer.getPixels(x, y, w, h, null, 0, w);
            if (out == null)
            {
                return;
            }
        }
        if (out == null)
        {
            out = new int[w * h];
            for (int row = 0; row < h; row++)
            {
                int from = (srcY + row) * srcStride + srcX;
                if (from < 0 || from + w > src.length)
                {
                    // beyond the source: the destination row stays as it is
                    int[] keep = buffer.getPixels(x, y + row, w, 1, null, 0, w);
                    if (keep != null)
                    {
                        System.arraycopy(keep, 0, out, row * w, w);
                    }
                    continue;
                }
                System.arraycopy(src, from, out, row * w, w);
            }
        }
        else
        {
            for (int row = 0; row < h; row++)
            {
                int from = src == null ? -1 : (srcY + row) * srcStride + srcX;
                boolean inside = src != null && from >= 0 && from + w <= src.length;
                int o = row * w;
                for (int col = 0; col < w; col++, o++)
                {
                    if (src != null && !inside)
                    {
                        continue;
                    }
                    out[o] = rop(code, out[o], src == null ? 0 : src[from + col]);
                }
            }
        }
        buffer.setPixels(x, y, w, h, out, 0, w);
    }
}
