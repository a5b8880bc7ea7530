/*
 * Renders drawing orders into an off-screen ImageEncoder and turns cursor bitmaps into ARGB cursor
 * images. Fills, lines, bitmap copies, pattern brushes and three-operand blits are first clipped
 * against the shared clip rectangle that setClipRect or resetClip sets. They are then painted
 * either with AWT Graphics on renderBuffer.drawBuffer or through BackendHandler raster operations,
 * and most of them report the changed area to listener.updateTilesSlow. Cached bitmaps come from
 * the GraphicsCache given to setImageSource. The cursor methods decode AND masks and color data,
 * crop the result when NSIOServer.cropCursors is on, pass it to listener.setCursorImage and return
 * a stock Cursor from cursorForType.
 */
package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.ClientSession;
import com.selranex.socketjw.NSIOServer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

import solvotix.tsweb.juergenwagner.state.Base;
import solvotix.tsweb.juergenwagner.state.BitmapOp;
import solvotix.tsweb.juergenwagner.state.Endpoint;
import solvotix.tsweb.juergenwagner.state.Frame;
import solvotix.tsweb.juergenwagner.state.Record;
import solvotix.tsweb.juergenwagner.state.Segment;
import solvotix.tsweb.juergenwagner.state.Session;

/**
 * Declared abstract, so it is used through a subclass; flush and cursorForType are the only
 * instance methods left open to overriding.
 */
public abstract class ScreenCanvas {
    public ClientSession connection = null;
    /**
     * Receives the changed-area reports through updateTilesSlow and the finished cursor images
     * through setCursorImage; the drawing and cursor methods call it without a null check, so it
     * must be assigned first.
     */
    public RdpWebSession listener = null;
    /**
     * Performs the raster operations this class does not do with Graphics: per-pixel ropPixel
     * calls in drawLine and rectangle ropRect calls for bitmaps, brushes and blits.
     */
    private BackendHandler pixelOps = null;

    /**
     * Target surface: drawBuffer is painted through Graphics, backBuffer is read as the source of
     * screen-to-screen copies, and setPixel and setPixels write pixels directly. resize replaces
     * the whole object.
     */
    ImageEncoder renderBuffer;
    /**
     * Read for the white line color (clipboard.whiteColor) and the smallCursors cap, and handed to
     * the BackendHandler at construction.
     */
    public RdpSession settings = null;



    /**
     * Four-bit raster operation codes passed to pixelOps and named by their use in drawTriBlt.
     * drawLine and drawImageRop test the same copy value as the literals 12 and 0xc.
     */
    private static int ropCopy = 0xC;
    private static int ropXor = 0x6;
    private static int ropAnd = 0x8;
    private static int ropXnor = 0x9;
    private static int ropBlackness = 0x0;

    /**
     * Canvas size; the clip's right and bottom edges are derived as width - 1 and height - 1, and
     * width is passed to pixelOps as the target's row width.
     */
    public int width = 0;
    public int height = 0;
    /**
     * Bitmap cache read by drawImageRect and drawTriBlt: cache id 255 selects getOffscreenBitmap,
     * other ids getBitmap. It stays null until setImageSource, and the exceptions that follow are
     * swallowed by those callers' catch blocks.
     */
    private GraphicsCache imageSource = null;

    /**
     * Inclusive clip bounds: a pixel is drawn when clipLeft <= x <= clipRight and clipTop <= y <=
     * clipBottom. A 100x50 canvas starts with columns 0..99 and rows 0..49.
     */
    private int clipTop = 0;
    private int clipLeft = 0;
    private int clipRight = 0;
    private int clipBottom = 0;
    /**
     * Set by every drawLine call from its rop: true when the line can be painted with Graphics in
     * one computed color, false when each pixel must go through pixelOps.ropPixel.
     */
    private boolean solidFill = false;


    /**
     * Six 8x8 one-bit patterns, one byte per row with the leftmost pixel in the high bit, chosen
     * by the first brush byte when the brush style is 2 and that byte is 0 to 5.
     */
    private static final byte[][] stockPatterns = {{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xff, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}, {(byte) 0x08, (byte) 0x08, (byte) 0x08, (byte) 0x08, (byte) 0x08, (byte) 0x08, (byte) 0x08, (byte) 0x08}, {(byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10, (byte) 0x08, (byte) 0x04, (byte) 0x02, (byte) 0x01}, {(byte) 0x01, (byte) 0x02, (byte) 0x04, (byte) 0x08, (byte) 0x10, (byte) 0x20, (byte) 0x40, (byte) 0x80}, {(byte) 0x08, (byte) 0x08, (byte) 0x08, (byte) 0xff, (byte) 0x08, (byte) 0x08, (byte) 0x08, (byte) 0x08}, {(byte) 0x81, (byte) 0x42, (byte) 0x24, (byte) 0x18, (byte) 0x18, (byte) 0x24, (byte) 0x42, (byte) 0x81}};
    /**
     * Scratch buffer reused by fillWithBrush for the inverted monochrome pattern; each such fill
     * overwrites its contents.
     */
    private byte[] patternBuffer = new byte[8];

    /**
     * One-element array, the shape readVarInt takes as its moving read offset.
     */
    int[] tempInt = new int[1];


    /**
     * The clip starts as the whole canvas. The ImageEncoder is created without calling
     * createBuffer; resize later creates a buffer only when the previous encoder already had a
     * backBuffer.
     */
    public ScreenCanvas(int width, int height, RdpSession settings) {
        this.pixelOps = new BackendHandler(settings);
        this.width = width;
        this.height = height;
        this.clipRight = width - 1;
        this.clipBottom = height - 1;
        this.settings = settings;
        renderBuffer = new ImageEncoder(width, height, 1);
    }

    /**
     * Replaces the encoder rather than resizing it, so earlier pixels are dropped. clipRight and
     * clipBottom follow the new size, while clipTop and clipLeft keep their values.
     */
    public final void resize(int width, int height) {
        this.width = width;
        this.height = height;
        this.clipRight = width - 1;
        this.clipBottom = height - 1;
        // Records whether the old encoder had a live backBuffer, so a canvas whose buffer was
        // never created stays without one after resizing.
        boolean isRef = false;
        if (renderBuffer != null && renderBuffer.backBuffer != null) {
            isRef = true;
        }
        renderBuffer = new ImageEncoder(width, height, 1);
        // A failure in createBuffer is discarded; the new encoder is kept either way.
        try {
            if (isRef) {
                renderBuffer.createBuffer();
            }
        } catch (Throwable t) {
        }
    }

    public final void setColorModel(IndexColorModel model) {
        renderBuffer.palette = model;
    }

    public final void setImageSource(GraphicsCache is) {
        imageSource = is;
    }

    /**
     * Writes a w by h block at (x, y) from data starting at index 0; the width parameter is the
     * row stride of data and hides the canvas width field. No clipping and no tile update happen
     * here.
     */
    public final void drawPixelArray(int[] data, int width, int x, int y, int w, int h) {
        renderBuffer.setPixels(x, y, w, h, data, 0, width);
    }

    /**
     * Empty here; because it is not final, a subclass may supply its own flushing.
     */
    public void flush() {

    }

    /**
     * Restores the full-canvas clip the constructor set.
     */
    public final void resetClip() {
        clipTop = 0;
        clipLeft = 0;
        clipRight = width - 1;
        clipBottom = height - 1;
    }

    /**
     * The rectangle's right and bottom values are stored as inclusive edges, which is how the draw
     * methods compare against them.
     */
    public final void setClipRect(Base rect) {
        clipTop = rect.getTop();
        clipLeft = rect.getLeft();
        clipRight = rect.getRight();
        clipBottom = rect.getBottom();
    }

    /**
     * Clips in the steps the bitmap and brush methods repeat: reject a start beyond the right or
     * bottom edge, clamp the last column and row to the clip, raise a start left of or above the
     * clip, then rebuild the size. With clip columns 0..99, x = 90 and w = 20 give last column
     * 109, clamped to 99, so w becomes 10.
     */
    public final void fillRect(int x, int y, int w, int h, int color) {
        if (x > clipRight || y > clipBottom) {
            return;
        }
        int tmp = x + w - 1;
        if (tmp > clipRight) {
            tmp = clipRight;
        }
        if (x < clipLeft) {
            x = clipLeft;
        }
        // Rebuilding from the clamped edges also trims a rectangle whose start moved right: x =
        // -5, w = 10 with clipLeft 0 ends at column 4 and becomes x = 0, w = 5.
        w = tmp - x + 1;
        tmp = y + h - 1;
        if (tmp > clipBottom) {
            tmp = clipBottom;
        }
        if (y < clipTop) {
            y = clipTop;
        }
        h = tmp - y + 1;

        // Color(int) uses the low 24 bits with full alpha; the area reported afterwards is the
        // clipped one.
        Graphics g = renderBuffer.drawBuffer.getGraphics();
        g.setColor(new Color(color));
        g.fillRect(x, y, w, h);
        listener.updateTilesSlow(x, y, w, h);
    }

    /**
     * Handles diagonal, horizontal and vertical lines separately. rop picks either one brush color
     * painted with Graphics or, for codes other than 0, 3, 12 and 15, per-pixel pixelOps.ropPixel
     * calls with the original color.
     */
    public final void drawLine(int x, int y, int xend, int yend, int color, int rop) {
        int brushColor = 0;
        switch (rop) {
            case 0: //black
                brushColor = 0;
                solidFill = true;
                break;
            case 15: //white
                // The white value comes from settings, not from a constant.
                brushColor = settings.clipboard.whiteColor;
                solidFill = true;
                break;
            case 12: //copy
                brushColor = color;
                solidFill = true;
                break;
            case 3: //invert
                // Bitwise complement of the color; Color(int) ignores the high byte, so 0x00123456
                // paints 0xEDCBA9.
                brushColor = ~color;
                solidFill = true;
                break;
            // Other codes leave the color unchanged and defer each pixel to pixelOps.ropPixel with
            // the same rop.
            default: //Complex Stuff
                brushColor = color;
                solidFill = false;
        }

        int tmp = 0;
        // Neither coordinate is shared, so the line is stepped with an integer error term: the
        // longer axis advances every iteration and the shorter one whenever the accumulated error
        // reaches the longer length.
        if ((x != xend) && (y != yend)) {
            int w = Math.abs(xend - x);
            int h = Math.abs(yend - y);
            int longest = w;
            int shortest = h;
            int xinc1, yinc1, xinc2, yinc2;

            xinc1 = xinc2 = yinc1 = yinc2 = 0;
            int xx = x;
            int yy = y;
            if (xend >= x) {
                xinc1 = xinc2 = 1;
            } else {
                xinc1 = xinc2 = -1;
            }
            if (yend >= y) {
                yinc1 = yinc2 = 1;
            } else {
                yinc1 = yinc2 = -1;

            }
            // xinc2 and yinc2 hold the step taken every iteration, xinc1 and yinc1 the extra step
            // on overflow; zeroing one of each pair assigns the longer axis. For w >= h, x steps
            // every time and y only on overflow.
            if (w >= h) {
                xinc1 = 0;
                yinc2 = 0;
            } else {
                longest = h;
                shortest = w;
                xinc2 = 0;
                yinc1 = 0;
            }


            // Starting the error at half the long length rounds the short axis to the nearest
            // pixel. Tracing (0,0) to (4,2): longest 4, shortest 2, error 2, and the pixels come
            // out as (0,0), (1,1), (2,1), (3,2), (4,2).
            int nominator = longest / 2;

            // longest + 1 pixels are visited, so both end points are drawn.
            int numpixels = longest; //Line: Number of pixels to draw

            Color lineColor = new Color(brushColor);
            Graphics g = renderBuffer.drawBuffer.getGraphics();
            for (int i = 0; i <= numpixels; i++) {


                // Clipping is tested per pixel, so parts of the line outside the clip are skipped
                // while the stepping carries on.
                if (xx >= clipLeft && xx <= clipRight && yy >= clipTop && yy <= clipBottom) {
                    if (solidFill) {
                        g.setColor(lineColor);
                        g.fillRect(xx, yy, 1, 1);
                    } else {
                        pixelOps.ropPixel(rop, renderBuffer, xx, yy, color);
                    }
                }

                nominator += shortest;
                if (nominator >= longest) {
                    nominator -= longest;
                    xx += xinc1;
                    yy += yinc1;
                }
                xx += xinc2;
                yy += yinc2;
            }
            // The reported area is the unclipped bounding box of both end points, with inclusive
            // edges.
            int left = x < xend ? x : xend;
            int right = x > xend ? x : xend;
            int top = y < yend ? y : yend;
            int bottom = y > yend ? y : yend;
            listener.updateTilesSlow(left, top, right - left + 1, bottom - top + 1);
            return;
        } else if (y == yend) {
            // xend moves one to the right when it is not right of x. For xend > x the span filled
            // is x up to but not including xend; for xend < x the other branch fills from the
            // incremented xend up to but not including x.
            if (x >= xend) {
                xend++;
            }
            // A row outside the clip draws nothing and sends no update.
            if (y < clipTop || y > clipBottom) {
                return;
            }
            if (xend > x) {
                if (x < clipLeft) {
                    x = clipLeft;
                }
                // xend is an exclusive bound here, so it is clamped to one past the right clip
                // edge.
                if (xend > clipRight) {
                    xend = clipRight + 1;
                }
                tmp = xend - x;
                if (tmp <= 0) {
                    return;
                }
                if (solidFill) {
                    Graphics g = renderBuffer.drawBuffer.getGraphics();
                    g.setColor(new Color(brushColor));
                    g.fillRect(x, y, tmp, 1);

                } else {
                    int tx = x;
                    int count = 0;
                    while (count++ < tmp) {
                        pixelOps.ropPixel(rop, renderBuffer, tx++, y, color);
                    }
                }
                // The update width is one more than the filled span.
                listener.updateTilesSlow(x, y, tmp + 1, 1);
            } else {
                if (xend < clipLeft) {
                    xend = clipLeft;
                }
                if (x > clipRight) {
                    x = clipRight + 1;
                }
                tmp = x - xend;
                if (tmp <= 0) {
                    return;
                }
                if (solidFill) {
                    Graphics g = renderBuffer.drawBuffer.getGraphics();
                    g.setColor(new Color(brushColor));
                    g.fillRect(xend, y, tmp, 1);
                } else {
                    int tx = xend;
                    int count = 0;
                    while (count++ < tmp) {
                        pixelOps.ropPixel(rop, renderBuffer, tx++, y, color);
                    }
                }
                listener.updateTilesSlow(xend, y, tmp + 1, 1);
            }
        } else {
            if (y >= yend) {
                yend++;
            }
            if (x < clipLeft || x > clipRight) {
                return;
            }
            if (yend > y) {
                if (y < clipTop) {
                    y = clipTop;
                }
                if (yend > clipBottom) {
                    yend = clipBottom + 1;
                }
                tmp = yend - y;
                if (tmp <= 0) {
                    return;
                }
                if (solidFill) {
                    Graphics g = renderBuffer.drawBuffer.getGraphics();
                    g.setColor(new Color(brushColor));
                    g.fillRect(x, y, 1, tmp);
                } else {
                    int ty = y;
                    int count = 0;
                    while (count++ < tmp) {
                        pixelOps.ropPixel(rop, renderBuffer, x, ty++, color);
                    }
                }
                listener.updateTilesSlow(x, y, 1, tmp + 1);
            } else {
                if (yend < clipTop) {
                    yend = clipTop;
                }
                if (y > clipBottom) {
                    y = clipBottom + 1;
                }
                tmp = y - yend;
                if (tmp <= 0) {
                    return;
                }
                if (solidFill) {
                    Graphics g = renderBuffer.drawBuffer.getGraphics();
                    g.setColor(new Color(brushColor));
                    g.fillRect(x, yend, 1, tmp);
                } else {
                    int ty = yend;
                    int count = 0;
                    while (count++ < tmp) {
                        pixelOps.ropPixel(rop, renderBuffer, x, ty++, color);
                    }
                }
                listener.updateTilesSlow(x, yend, 1, tmp + 1);
                return;
            }
        }

    }

    /**
     * Applies the order's raster operation over the clipped rectangle with no source data: ropRect
     * receives null for the source array and zeros for its width and offsets.
     */
    public final void drawBitmap(BitmapOp bo) {
        int x = bo.getX();
        int y = bo.getY();
        if (x > clipRight || y > clipBottom) {
            return;
        }
        int w = bo.getWidth();
        int h = bo.getHeight();
        int tmp = x + w - 1;
        if (tmp > clipRight) {
            tmp = clipRight;
        }
        if (x < clipLeft) {
            x = clipLeft;
        }
        w = tmp - x + 1;
        tmp = y + h - 1;
        if (tmp > clipBottom) {
            tmp = clipBottom;
        }
        if (y < clipTop) {
            y = clipTop;
        }
        h = tmp - y + 1;
        pixelOps.ropRect(bo.getRop(), renderBuffer, width, x, y, w, h, null, 0, 0, 0);
        listener.updateTilesSlow(x, y, w, h);
    }

    /**
     * Copies a region of the canvas itself from (srcX, srcY) to (x, y) under the order's rop.
     */
    public final void drawBitmapRegion(Record cra) {

        int x = cra.getX();
        int y = cra.getY();
        if (x > clipRight || y > clipBottom) {
            return;
        }
        int w = cra.getWidth();
        int h = cra.getHeight();
        int sx = cra.getSrcX();
        int sy = cra.getSrcY();
        int tmp = x + w - 1;
        if (tmp > clipRight) {
            tmp = clipRight;
        }
        if (x < clipLeft) {
            x = clipLeft;
        }
        w = tmp - x + 1;
        tmp = y + h - 1;
        if (tmp > clipBottom) {
            tmp = clipBottom;
        }
        if (y < clipTop) {
            y = clipTop;
        }
        h = tmp - y + 1;
        // Clipping moved the destination start, so the source start moves by the same amount: x =
        // -5 raised to clipLeft 0 with srcX 10 gives csx 15. Clipping the far edges needs no
        // change because only the size shrank.
        int csx = sx + (x - cra.getX());
        int csy = sy + (y - cra.getY());

        // Drawing into another target, ropRect reads the source from that target itself. Otherwise the source is
        // renderBuffer.backBuffer.
        if (!renderBuffer.opaque) {
            pixelOps.ropRect(cra.getRop(), renderBuffer, width, x, y, w, h, null, width, csx, csy);
        } else {
            drawImageRop(cra.getRop(), pixelOps, renderBuffer, renderBuffer.backBuffer, x, y, w, h, csx, csy, width);
        }
        listener.updateTilesSlow(x, y, w, h);
    }

    /**
     * Draws part of a BufferedImage into the encoder. Rop 0xc takes the drawImage path, which
     * copies a source rectangle of the same size straight onto drawBuffer; other rops read the
     * pixels with getRGB and hand them to ropRect as a source array starting at offset 0.
     */
    private static void drawImageRop(int rop, BackendHandler pixelOps, ImageEncoder renderBuffer, BufferedImage img, int x, int y, int w, int h, int srcX, int srcY, int imgWidth) {
        if (rop == 0xc) {
            Graphics g = renderBuffer.drawBuffer.getGraphics();
            g.drawImage(img, x, y, x + w, y + h, srcX, srcY, srcX + w, srcY + h, null);
            return;
        }
        // The read width is cut to imgWidth when that is positive and narrower than w. Every
        // caller here passes the canvas width, so this only matters for a rectangle wider than the
        // canvas.
        int width = w;
        if (imgWidth < w && imgWidth > 0) {
            width = imgWidth;
        }
        // getRGB returns default ARGB ints, row by row with stride width.
        int[] p = img.getRGB(srcX, srcY, width, h, null, 0, width);
        pixelOps.ropRect(rop, renderBuffer, width, x, y, width, h, p, width, 0, 0);

    }

    /**
     * Draws a cached bitmap, chosen by cache id and index, into the clipped destination under the
     * order's rop. Any exception, such as a NullPointerException while imageSource is unset, ends
     * the call silently, and because the tile update sits inside the try it is skipped too.
     */
    public final void drawImageRect(Segment ci) {
        int x = ci.getX();
        int y = ci.getY();
        if (x > clipRight || y > clipBottom) {
            return;
        }
        int w = ci.getWidth();
        int h = ci.getHeight();
        int sx = ci.getSrcX();
        int sy = ci.getSrcY();
        int tmp = x + w - 1;
        if (tmp > clipRight) {
            tmp = clipRight;
        }
        if (x < clipLeft) {
            x = clipLeft;
        }
        w = tmp - x + 1;
        tmp = y + h - 1;
        if (tmp > clipBottom) {
            tmp = clipBottom;
        }
        if (y < clipTop) {
            y = clipTop;
        }
        h = tmp - y + 1;
        int csx = sx + (x - ci.getX());
        int csy = sy + (y - ci.getY());
        BufferedImage img = null;
        ThrottledPipeline cached = null;
        try {
            // Cache id 255 selects the offscreen store, a BufferedImage drawn through
            // drawImageRop; any other id reads an int array from getBitmap and passes that
            // bitmap's own width as the source stride.
            if (ci.getCacheId() == 255) {
                img = imageSource.getOffscreenBitmap(ci.getCacheIndex());
                drawImageRop(ci.getRop(), pixelOps, renderBuffer, img, x, y, w, h, csx, csy, width);
            } else {
                cached = imageSource.getBitmap(ci.getCacheId(), ci.getCacheIndex());
                pixelOps.ropRect(ci.getRop(), renderBuffer, width, x, y, w, h, cached.getRgbData(), cached.getWidth(), csx, csy);
            }
            listener.updateTilesSlow(x, y, w, h);
        } catch (Exception e) {
        }

    }

    /**
     * Fills the clipped rectangle with a brush under rop: style 0 is solid fgcolor, and styles 2
     * and 3 are 8x8 patterns, one-bit in fgcolor and bgcolor or, for style 3 with non-zero flags,
     * colored pixels. It relies on the caller to reject a start beyond the right or bottom clip
     * edge; drawPattern and drawTriBlt do so.
     */
    private void fillWithBrush(int rop, int x, int y, int w, int h, int fgcolor, int bgcolor, Frame bm) {
        int tmp = x + w - 1;
        if (tmp > clipRight) {
            tmp = clipRight;
        }
        if (x < clipLeft) {
            x = clipLeft;
        }
        w = tmp - x + 1;
        tmp = y + h - 1;
        if (tmp > clipBottom) {
            tmp = clipBottom;
        }
        if (y < clipTop) {
            y = clipTop;
        }
        h = tmp - y + 1;
        // Solid brush: a w*h array of fgcolor serves as the source, so the rop combines one
        // uniform color with the destination.
        if (bm.getStyle() == 0) {
            int[] p = new int[w * h];
            for (int i = 0; i < p.length; i++) {
                p[i] = fgcolor;
            }
            pixelOps.ropRect(rop, renderBuffer, width, x, y, w, h, p, w, 0, 0);
            listener.updateTilesSlow(x, y, w, h);
        } else if (bm.getStyle() == 2 || bm.getStyle() == 3) {
            byte data[];
            // The pattern column used for a pixel is (sx + ax) % 8, which depends on the absolute
            // canvas position plus the brush origin, so the pattern stays fixed on the canvas when
            // clipping moves x or y.
            int ax = bm.getOriginX() + x;
            int ay = bm.getOriginY() + y;
            byte[] p = bm.getPattern();
            // Monochrome patterns come from the brush bytes, or from stockPatterns when style is 2
            // and byte 0 is 0 to 5. Either way the bytes are inverted, so a clear source bit
            // selects fgcolor. Brush bytes are also reversed in row order, taking p[7 - i].
            if (bm.getFlags() == 0 || bm.getStyle() == 2) {
                byte[] p2 = patternBuffer;
                if (bm.getStyle() == 2 && p[0] >= 0 && p[0] < 6) {
                    byte[] t = stockPatterns[p[0]];
                    for (int i = 0; i < 8; i++) {
                        p2[i] = (byte) ~t[i];
                    }
                } else {
                    for (int i = 0; i < 8; i++) {
                        p2[i] = (byte) ~p[7 - i];
                    }
                }
                // Expands the pattern: row (sy + ay) % 8 selects a byte, and bit (sx + ax) % 8
                // from the left selects the color. % binds tighter than >>, so with ax = 3 and sx
                // = 0 the test mask is 0x80 >> 3 = 0x10.
                int idx = 0;
                int[] n = new int[w * h];
                for (int sy = 0; sy < h; sy++) {
                    byte d = p2[(sy + ay) % 8];

                    for (int sx = 0; sx < w; sx++) {
                        if ((d & (0x80 >> (sx + ax) % 8)) != 0) {
                            n[idx] = fgcolor;
                        } else {
                            n[idx] = bgcolor;
                        }
                        idx++;
                    }

                }
                pixelOps.ropRect(rop, renderBuffer, width, x, y, w, h, n, w, 0, 0);
                listener.updateTilesSlow(x, y, w, h);
                return;
            } else {
                data = bm.getData();
            }

            // Colored 8x8 brush stored row by row, each row 8 * bytesPerPixel bytes.
            // getColorDepth() - 2 gives the bytes per pixel, so depths 3, 4, 5 and 6 map to 1, 2,
            // 3 and 4 bytes.
            if (bm.getColorDepth() > 1) {
                int bytesPerPixel = bm.getColorDepth() - 2;
                byte[] b = data;
                int[] n = new int[w * h];

                for (int sy = 0; sy < h; sy++) {
                    // off is the start of pattern row (sy + ay) % 8, and pixelIndex adds the
                    // column (sx + ax) % 8 times the pixel size. For 3-byte pixels, row 2 column 5
                    // starts at 2 * 24 + 15 = 63.
                    int off = ((sy + ay) % 8) * (bytesPerPixel * 8);
                    int tempIdx = sy * w;

                    for (int sx = 0; sx < w; sx++) {
                        int pixelIndex = off + ((sx + ax) % 8 * bytesPerPixel);

                        // A bytesPerPixel outside 1 to 4 matches no case and leaves the pixel 0.
                        switch (bytesPerPixel) {
                            // 8 bpp
                            case 1:
                                // The one-byte case stores the raw byte value, 0 to 255, as the
                                // pixel; no palette lookup happens here.
                                n[tempIdx] = b[pixelIndex] & 0xff;
                                break;
                            // 16 bpp
                            case 2:
                                // Two little-endian bytes form a 16-bit value that convert16 turns
                                // into a pixel.
                                int b1 = b[pixelIndex] & 0xff;
                                int b2 = b[pixelIndex + 1] & 0xff;
                                int v = (b2 << 8 | b1);
                                n[tempIdx] = ThrottledPipeline.convert16(v);
                                break;
                            //24 bit
                            case 3:
                                // Three bytes in blue, green, red order become 0xRRGGBB with a
                                // zero high byte.
                                int b3 = b[pixelIndex] & 0xff;
                                int b4 = b[pixelIndex + 1] & 0xff;
                                int b5 = b[pixelIndex + 2] & 0xff;
                                n[tempIdx] = (b5 << 16) | (b4 << 8) | b3;
                                break;

                            case 4:
                                // Four little-endian bytes are kept whole, high byte included.
                                int b6 = b[pixelIndex] & 0xff;
                                int b7 = b[pixelIndex + 1] & 0xff;
                                int b8 = b[pixelIndex + 2] & 0xff;
                                int b9 = b[pixelIndex + 3] & 0xff;
                                n[tempIdx] = (b9 << 24) | (b8 << 16) | (b7 << 8) | b6;
                                break;
                        }
                        tempIdx++;
                    }
                }
                pixelOps.ropRect(rop, renderBuffer, width, x, y, w, h, n, w, 0, 0);
            } else {
                // Monochrome brush from the first 8 data bytes: inverted like the brush-byte case
                // above but taken in stored row order, not reversed.
                byte[] p2 = patternBuffer;
                for (int i = 0; i < 8; i++) {
                    p2[i] = (byte) ~data[i];
                }
                int idx = 0;
                int[] n = new int[w * h];
                for (int sy = 0; sy < h; sy++) {
                    byte d = p2[(sy + ay) % 8];

                    for (int sx = 0; sx < w; sx++) {
                        if ((d & (0x80 >> (sx + ax) % 8)) != 0) {
                            n[idx] = fgcolor;
                        } else {
                            n[idx] = bgcolor;
                        }
                        idx++;
                    }

                }
                pixelOps.ropRect(rop, renderBuffer, width, x, y, w, h, n, w, 0, 0);
            }

            listener.updateTilesSlow(x, y, w, h);
        } else {
            // Other styles draw nothing and send no tile update; only a console message is
            // written.
            System.out.println("Unsupported brush style " + bm.getStyle());
        }
    }

    /**
     * Rejects a start beyond the right or bottom clip edge, which fillWithBrush does not check,
     * and passes the order's colors, rop and brush through unchanged.
     */
    public final void drawPattern(Session pb) {
        Frame brush = pb.getBrush();
        int x = pb.getX();
        int y = pb.getY();
        if (x > clipRight || y > clipBottom) {
            return;
        }
        int w = pb.getWidth();
        int h = pb.getHeight();

        int fgcolor = pb.getForeColor();
        int bgcolor = pb.getBackColor();
        int rop = pb.getRop();
        fillWithBrush(rop, x, y, w, h, fgcolor, bgcolor, brush);
    }

    /**
     * Combines a cached source bitmap, a brush and the destination for a few three-operand rop
     * codes by running two or three two-operand passes in sequence. The clipped rectangle and
     * shifted source start are computed once and shared by all passes.
     */
    public final void drawTriBlt(Endpoint tri) {
        int x = tri.getX();
        int y = tri.getY();
        if (x > clipRight || y > clipBottom) {
            return;
        }
        int w = tri.getWidth();
        int h = tri.getHeight();
        int sx = tri.getSrcX();
        int sy = tri.getSrcY();
        int fgcolor = tri.getForeColor();
        int bgcolor = tri.getBackColor();
        Frame bm = tri.getBrush();
        int tmp = x + w - 1;
        if (tmp > clipRight) {
            tmp = clipRight;
        }
        if (x < clipLeft) {
            x = clipLeft;
        }
        w = tmp - x + 1;
        tmp = y + h - 1;
        if (tmp > clipBottom) {
            tmp = clipBottom;
        }
        if (y < clipTop) {
            y = clipTop;
        }
        h = tmp - y + 1;
        // The source start follows any move of the destination start caused by clipping, as in
        // drawBitmapRegion.
        sx += x - tri.getX();
        sy += y - tri.getY();

        try {
            BufferedImage img = null;
            ThrottledPipeline tc = null;

            // Only one of img and tc is fetched; each case below tests the cache id again to use
            // the matching one.
            if (tri.getCacheId() == 255) {
                img = imageSource.getOffscreenBitmap(tri.getCacheIndex());
            } else {
                tc = imageSource.getBitmap(tri.getCacheId(), tri.getCacheIndex());
            }

            // With D the destination, P the brush and S the source, these passes XOR in P, AND
            // with S and XOR P again, which reads as P ^ (S & (D ^ P)) if each code acts as its
            // constant's name says. Tile updates come only from the fillWithBrush passes; the
            // source passes report none.
            switch (tri.getRop()) {
                case 0xb8:
                    fillWithBrush(ropXor, x, y, w, h, fgcolor, bgcolor, bm);
                    if (tri.getCacheId() == 255) {
                        drawImageRop(ropAnd, pixelOps, renderBuffer, img, x, y, w, h, sx, sy, width);
                    } else {
                        pixelOps.ropRect(ropAnd, renderBuffer, width, x, y, w, h, tc.getRgbData(), tc.getWidth(), sx, sy);
                    }
                    fillWithBrush(ropXor, x, y, w, h, fgcolor, bgcolor, bm);
                    break;
                // Code 8 runs the same three passes as 0xb8.
                case 8:
                    fillWithBrush(ropXor, x, y, w, h, fgcolor, bgcolor, bm);
                    if (tri.getCacheId() == 255) {
                        drawImageRop(ropAnd, pixelOps, renderBuffer, img, x, y, w, h, sx, sy, width);
                    } else {
                        pixelOps.ropRect(ropAnd, renderBuffer, width, x, y, w, h, tc.getRgbData(), tc.getWidth(), sx, sy);
                    }
                    fillWithBrush(ropXor, x, y, w, h, fgcolor, bgcolor, bm);
                    break;
                // Copies the source and then ANDs the brush into it, giving S & P under the same
                // reading.
                case 0xC0:
                    if (tri.getCacheId() == 255) {
                        drawImageRop(ropCopy, pixelOps, renderBuffer, img, x, y, w, h, sx, sy, width);
                    } else {
                        pixelOps.ropRect(ropCopy, renderBuffer, width, x, y, w, h, tc.getRgbData(), tc.getWidth(), sx, sy);
                    }
                    fillWithBrush(ropAnd, x, y, w, h, fgcolor, bgcolor, bm);
                    break;
                // XORs the source into the destination and then applies the brush with the XNOR
                // code, giving ~(D ^ S ^ P) under the same reading.
                case 0x69:
                    if (tri.getCacheId() == 255) {
                        drawImageRop(ropXor, pixelOps, renderBuffer, img, x, y, w, h, sx, sy, width);
                    } else {
                        pixelOps.ropRect(ropXor, renderBuffer, width, x, y, w, h, tc.getRgbData(), tc.getWidth(), sx, sy);
                    }
                    fillWithBrush(ropXnor, x, y, w, h, fgcolor, bgcolor, bm);
                    break;
                // Any other code prints a message and falls back to a plain copy of the source,
                // with no brush pass and so no tile update.
                default:
                    System.out.println("Unimplemented Triblt opcode:" + tri.getRop());
                    if (tri.getCacheId() == 255) {
                        drawImageRop(ropCopy, pixelOps, renderBuffer, img, x, y, w, h, sx, sy, width);
                    } else {
                        pixelOps.ropRect(ropCopy, renderBuffer, width, x, y, w, h, tc.getRgbData(), tc.getWidth(), sx, sy);
                    }

            }
        } catch (Exception e) {
            // A failure in any pass ends the call; passes that already ran stay on the canvas.
            return;
        }
    }


    /**
     * Reads a signed value of one or two bytes at offset[0] and advances offset[0] past them. Bit
     * 7 of the first byte asks for a second byte, bit 6 is the sign, and the low six bits are the
     * high part of a two's-complement value. One byte covers -64..63 and two bytes -16384..16383;
     * 0x7F reads as -1 and 0x81 0x10 as 272.
     */
    static int readVarInt(byte[] data, int[] offset) {
        int c = data[offset[0]++] & 0xff;
        boolean isLong = (c & 0x80) != 0;
        int i;
        if ((c & 0x40) != 0) {
            // ORing in every bit from 6 upward sign-extends; the flag bit 7 of a two-byte form is
            // already among those bits, so it leaves the value unchanged.
            i = 0xFFFFFFC0 | c;
        } else {
            i = 0x3F & c;
        }
        if (isLong) {
            c = data[offset[0]++] & 0xff;
            i = i << 8 | c;
        }
        return i;
    }

    /**
     * Working area of drawBitmapMask as start x, start y, width, height. setPixelClipped
     * overwrites one slot with a clip edge when a pixel falls outside, and drawBitmapMask later
     * turns that edge back into a size.
     */
    private int[] clipResult = new int[4];


    /**
     * Writes one pixel straight into the encoder when it lies inside the clip. Otherwise it
     * records the first failing edge, tested left, right, top, bottom in that order, into
     * clipResult and writes nothing.
     */
    private void setPixelClipped(int x, int y, int color) {
        if (x < clipLeft) {
            clipResult[0] = clipLeft;
            return;
        } else if (x > clipRight) {
            clipResult[2] = clipRight;
            return;
        } else if (y < clipTop) {
            clipResult[1] = clipTop;
            return;
        } else if (y > clipBottom) {
            clipResult[3] = clipBottom;
            return;
        }
        renderBuffer.setPixel(x, y, color);
    }


    /**
     * Draws a one-bit mask of cw by ch at (cx, cy), writing pixels directly rather than through
     * pixelOps. With rop 0 only set mask bits are painted, in bgcolor, and clear bits leave the
     * canvas alone; any other rop paints set bits in bgcolor and clear bits in color.
     */
    public final void drawBitmapMask(int rop, int cx, int cy, int cw, int ch, byte[] mask, int color, int bgcolor) {
        if (cx > clipRight || cy > clipBottom) {
            return;
        }
        int maskIndex = 0;
        int mstartx = cx;
        int maskBit = 0x80;
        int cwo = cw;
        int cho = ch;

        clipResult[0] = cx;
        clipResult[1] = cy;
        clipResult[2] = cw;
        clipResult[3] = ch;
        // The mask must hold at least one byte, since mask[0] is read before any check.
        byte maskByte = mask[0];

        if (rop == 0) {
            for (int y = 0; y < ch; y++) {
                for (int x = 0; x < cw; x++) {
                    // next mask byte
                    if (maskBit == 0) {
                        maskIndex++;
                        maskBit = 0x80;
                        maskByte = mask[maskIndex];
                    }
                    if ((maskByte & maskBit) != 0) {
                        setPixelClipped(cx, cy, bgcolor);
                    }
                    cx++;
                    maskBit = maskBit >> 1;
                }
                cx = mstartx;
                cy++;
                // After each row the index moves past the row's last byte, partial or not, so a
                // row uses (cw + 7) / 8 bytes: with cw = 10, row 0 uses bytes 0 and 1 and row 1
                // starts at byte 2. Reaching exactly the end of the array wraps to 0, so a mask
                // holding a whole number of rows repeats downward.
                maskIndex++;
                maskBit = 0x80;
                if (maskIndex == mask.length) {
                    maskIndex = 0;
                }
                maskByte = mask[maskIndex];
            }
        } else {
            for (int y = 0; y < ch; y++) {
                for (int x = 0; x < cw; x++) {
                    // next mask byte
                    if (maskBit == 0) {
                        maskIndex++;
                        maskBit = 0x80;
                        maskByte = mask[maskIndex];
                    }
                    if ((maskByte & maskBit) != 0) {
                        setPixelClipped(cx, cy, bgcolor);
                    } else {
                        setPixelClipped(cx, cy, color);
                    }
                    cx++;
                    maskBit = maskBit >> 1;
                }
                cx = mstartx;
                cy++;
                maskIndex++;
                maskBit = 0x80;
                if (maskIndex == mask.length) {
                    maskIndex = 0;
                }
                maskByte = mask[maskIndex];
            }
        }

        // If a right overflow replaced the width slot with clipRight, subtracting the start x
        // turns that edge into a span, and a span of zero or less means there is nothing to
        // report. The height slot works the same way with clipBottom and the start y.
        if (cwo != clipResult[2]) {
            clipResult[2] -= clipResult[0];
            if (clipResult[2] <= 0) {
                return;
            }
        }
        if (cho != clipResult[3]) {
            clipResult[3] -= clipResult[1];
            if (clipResult[3] <= 0) {
                return;
            }
        }
        listener.updateTilesSlow(clipResult[0], clipResult[1], clipResult[2], clipResult[3]);
    }

    // Run-length encoded cursor masks: "Zn" stands for n zero bytes, "Fn" for n 0xFF bytes
    private String encodedBlobW = "Z1278:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z69:F51:Z69:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z255";
    /**
     * Each blob is selected by decodeEncodedBlob from a mask hash and expanded into the XOR mask
     * array starting at index 0.
     */
    private String encodedBlobX = "Z435:F6:Z15:F9:Z66:F6:Z12:F3:Z9:F3:Z60:F6:Z12:F3:Z15:F3:Z57:F6:Z15:F3:Z9:F3:Z57:F6:Z21:F9:Z48:F3:Z9:F6:Z18:F3:Z9:F3:Z45:F6:Z3:F6:Z21:F3:Z9:F3:Z45:F15:Z21:F3:Z9:F3:Z45:F24:Z15:F3:Z9:F3:Z42:F21:Z3:F15:Z3:F3:Z9:F3:Z39:F18:Z6:F3:Z9:F3:Z6:F3:Z9:F3:Z36:F15:Z9:F3:Z9:F3:Z6:F3:Z12:F3:Z33:F12:Z12:F3:Z9:F3:Z6:F3:Z12:F3:Z33:F9:Z15:F3:Z9:F3:Z6:F3:Z12:F3:Z33:F6:Z21:F3:Z9:F6:Z12:F3:Z36:F3:Z27:F3:Z21:F3:Z72:F21:Z1065";
    private String encodedBlobY = "Z1086:F3:Z90:F3:Z3:F3:Z84:F3:Z9:F3:Z78:F3:Z15:F3:Z72:F3:Z21:F3:Z69:F12:Z3:F12:Z63:F6:Z9:F3:Z3:F3:Z9:F6:Z54:F3:Z3:F3:Z9:F3:Z3:F3:Z9:F3:Z3:F3:Z48:F3:Z6:F3:Z9:F3:Z3:F3:Z9:F3:Z6:F3:Z42:F3:Z9:F15:Z3:F15:Z9:F3:Z36:F3:Z57:F3:Z36:F3:Z9:F15:Z3:F15:Z9:F3:Z42:F3:Z6:F3:Z9:F3:Z3:F3:Z9:F3:Z6:F3:Z48:F3:Z3:F3:Z9:F3:Z3:F3:Z9:F3:Z3:F3:Z54:F6:Z9:F3:Z3:F3:Z9:F6:Z63:F12:Z3:F12:Z69:F3:Z21:F3:Z72:F3:Z15:F3:Z78:F3:Z9:F3:Z84:F3:Z3:F3:Z90:F3:Z63";
    private String encodedBlobZ = "Z1839:F12:Z84:F12:Z84:F12:Z84:F12:Z72:F36:Z60:F36:Z60:F36:Z60:F36:Z72:F12:Z84:F12:Z84:F12:Z84:F12:Z165";
    private String encodedBlobA = "Z1008:F6:Z90:F3:Z3:F3:Z69:F21:Z6:F3:Z66:F3:Z27:F3:Z63:F3:Z30:F3:Z60:F3:Z27:F3:Z63:F21:Z6:F3:Z84:F3:Z3:F3:Z87:F6:Z1290";
    private String encodedBlobB = "Z1002:F3:Z90:F3:Z3:F3:Z84:F3:Z9:F3:Z78:F3:Z15:F3:Z72:F3:Z21:F3:Z69:F9:Z9:F9:Z75:F3:Z9:F3:Z81:F3:Z9:F3:Z81:F3:Z9:F3:Z81:F3:Z9:F3:Z81:F3:Z9:F3:Z81:F15:Z1005";
    private String encodedBlobC = "Z1314:F6:Z90:F6:Z93:F6:Z90:F6:Z93:F6:Z90:F6:Z12:F3:Z78:F6:Z6:F6:Z78:F6:Z3:F9:Z78:F18:Z69:F27:Z72:F24:Z75:F21:Z78:F18:Z81:F15:Z84:F12:Z87:F9:Z90:F6:Z93:F3:Z99";
    private String encodedBlobD = "Z246:F6:Z90:F6:Z87:F6:Z90:F6:Z87:F6:Z75:F3:Z12:F6:Z75:F6:Z6:F6:Z78:F9:Z3:F6:Z78:F18:Z78:F27:Z69:F24:Z72:F21:Z75:F18:Z78:F15:Z81:F12:Z84:F9:Z87:F6:Z90:F3:Z1212";
    private String encodedBlobE = "Z1635:F18:Z3:F18:Z57:F18:Z3:F18:Z57:F12:Z15:F12:Z57:F15:Z9:F15:Z57:F18:Z3:F18:Z57:F39:Z345:F39:Z57:F18:Z3:F18:Z57:F15:Z9:F15:Z57:F12:Z15:F12:Z57:F18:Z3:F18:Z57:F18:Z3:F18:Z54";
    private String encodedBlobF = "Z1557:F12:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z69:F18:Z6:F18:Z54:F3:Z36:F3:Z54:F3:Z36:F3:Z54:F18:Z6:F18:Z69:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F12:Z255";
    private String encodedBlobG = "Z1644:F6:Z27:F6:Z54:F3:Z3:F3:Z27:F3:Z3:F3:Z48:F3:Z6:F3:Z27:F3:Z6:F3:Z42:F3:Z9:F33:Z9:F3:Z36:F3:Z57:F3:Z36:F3:Z9:F33:Z9:F3:Z42:F3:Z6:F3:Z27:F3:Z6:F3:Z48:F3:Z3:F3:Z27:F3:Z3:F3:Z54:F6:Z27:F6:Z621";
    private String encodedBlobH = "Z1368:F6:Z87:F3:Z6:F3:Z81:F3:Z12:F3:Z75:F3:Z18:F3:Z72:F9:Z6:F9:Z78:F3:Z6:F3:Z84:F3:Z6:F3:Z63:F24:Z6:F24:Z42:F3:Z48:F3:Z42:F3:Z48:F3:Z42:F24:Z6:F24:Z63:F3:Z6:F3:Z84:F3:Z6:F3:Z78:F9:Z6:F9:Z72:F3:Z18:F3:Z75:F3:Z12:F3:Z81:F3:Z6:F3:Z87:F6:Z66";
    private String encodedBlobI = "Z225:F24:Z72:F24:Z69:F30:Z66:F30:Z63:F33:Z63:F36:Z57:F39:Z57:F3:Z3:F33:Z54:F6:Z3:F33:Z51:F9:Z3:F33:Z51:F6:Z6:F24:Z3:F6:Z63:F6:Z3:F6:Z3:F6:Z3:F6:Z63:F6:Z3:F6:Z3:F6:Z3:F3:Z66:F6:Z3:F6:Z3:F6:Z72:F6:Z3:F6:Z81:F6:Z90:F6:Z90:F6:Z90:F6:Z90:F6:Z1020";
    private String encodedBlobJ = "Z1353:F21:Z75:F3:Z15:F3:Z75:F3:Z12:F3:Z78:F3:Z9:F3:Z81:F3:Z6:F3:Z3:F3:Z78:F3:Z3:F3:Z3:F3:Z3:F3:Z75:F6:Z9:F3:Z3:F3:Z90:F3:Z3:F3:Z90:F3:Z3:F3:Z9:F6:Z75:F3:Z3:F3:Z3:F3:Z3:F3:Z78:F3:Z3:F3:Z6:F3:Z81:F3:Z9:F3:Z78:F3:Z12:F3:Z75:F3:Z15:F3:Z75:F21:Z330";
    private String encodedBlobK = "Z1377:F21:Z75:F3:Z15:F3:Z78:F3:Z12:F3:Z81:F3:Z9:F3:Z78:F3:Z3:F3:Z6:F3:Z75:F3:Z3:F3:Z3:F3:Z3:F3:Z72:F3:Z3:F3:Z9:F6:Z69:F3:Z3:F3:Z69:F6:Z9:F3:Z3:F3:Z72:F3:Z3:F3:Z3:F3:Z3:F3:Z75:F3:Z6:F3:Z3:F3:Z78:F3:Z9:F3:Z81:F3:Z12:F3:Z78:F3:Z15:F3:Z75:F21:Z354";
    private String encodedBlobL = "Z1074:F27:Z165:F3:Z3:F3:Z3:F3:Z3:F3:Z3:F3:Z69:F6:Z3:F3:Z3:F3:Z3:F6:Z69:F9:Z3:F3:Z3:F9:Z69:F12:Z3:F12:Z72:F21:Z78:F6:Z3:F6:Z84:F9:Z90:F3:Z93:F3:Z90:F3:Z3:F3:Z84:F15:Z78:F9:Z3:F9:Z72:F9:Z3:F3:Z3:F9:Z69:F6:Z3:F3:Z3:F3:Z3:F6:Z69:F27:Z69:F27:Z165:F27:Z147";
    private String encodedBlobM = "Z1086:F3:Z90:F3:Z3:F3:Z84:F3:Z9:F3:Z78:F3:Z15:F3:Z72:F3:Z21:F3:Z69:F12:Z3:F12:Z78:F3:Z3:F3:Z87:F3:Z3:F3:Z87:F3:Z3:F3:Z87:F3:Z3:F3:Z87:F3:Z3:F3:Z87:F3:Z3:F3:Z87:F3:Z3:F3:Z87:F3:Z3:F3:Z78:F12:Z3:F12:Z69:F3:Z21:F3:Z72:F3:Z15:F3:Z78:F3:Z9:F3:Z84:F3:Z3:F3:Z90:F3:Z63";
    private String encodedBlobN = "Z246:F6:Z90:F6:Z87:F6:Z90:F6:Z15:F18:Z54:F6:Z75:F3:Z12:F6:Z21:F3:Z3:F3:Z3:F3:Z39:F6:Z6:F6:Z21:F3:Z3:F3:Z3:F6:Z39:F9:Z3:F6:Z21:F6:Z3:F9:Z39:F18:Z24:F12:Z42:F27:Z18:F6:Z45:F24:Z24:F3:Z45:F21:Z24:F6:Z45:F18:Z24:F3:Z3:F6:Z42:F15:Z24:F9:Z3:F6:Z39:F12:Z27:F18:Z39:F9:Z30:F18:Z39:F6:Z90:F3:Z36:F18:Z1158";
    private String encodedBlobO = "Z1365:F12:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z72:F6:Z6:F3:Z6:F3:Z6:F6:Z57:F3:Z3:F3:Z6:F3:Z6:F3:Z6:F3:Z3:F3:Z51:F3:Z6:F12:Z6:F12:Z6:F3:Z45:F3:Z48:F3:Z42:F3:Z48:F3:Z45:F3:Z6:F12:Z6:F12:Z6:F3:Z51:F3:Z3:F3:Z6:F3:Z6:F3:Z6:F3:Z3:F3:Z57:F6:Z6:F3:Z6:F3:Z6:F6:Z72:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F3:Z6:F3:Z84:F12:Z63";
    private String encodedBlobP = "Z225:F27:Z69:F9:Z3:F15:Z69:F6:Z3:F18:Z69:F6:Z6:F15:Z69:F6:Z9:F3:Z3:F6:Z45:F3:Z3:F3:Z3:F3:Z3:F3:Z3:F9:Z12:F6:Z42:F3:Z3:F3:Z3:F3:Z3:F3:Z6:F12:Z9:F6:Z45:F3:Z21:F9:Z12:F6:Z42:F3:Z24:F27:Z45:F3:Z90:F3:Z33:F3:Z60:F3:Z27:F3:Z60:F3:Z3:F3:Z6:F6:Z3:F3:Z3:F3:Z3:F3:Z60:F3:Z3:F3:Z3:F6:Z6:F3:Z3:F3:Z72:F6:Z90:F6:Z87:F6:Z78:F3:Z9:F6:Z78:F6:Z3:F6:Z81:F15:Z81:F24:Z72:F21:Z75:F18:Z78:F15:Z81:F12:Z84:F9:Z87:F6:Z90:F3:Z282";
    private String encodedBlobQ = "Z528:F6:Z90:F6:Z87:F6:Z90:F6:Z87:F6:Z78:F3:Z9:F6:Z78:F6:Z3:F6:Z81:F15:Z81:F24:Z66:F3:Z3:F21:Z66:F3:Z6:F18:Z66:F3:Z9:F15:Z69:F9:Z3:F12:Z84:F9:Z66:F6:Z15:F6:Z6:F6:Z54:F3:Z3:F3:Z15:F3:Z9:F3:Z3:F3:Z48:F3:Z6:F12:Z9:F12:Z6:F3:Z42:F3:Z18:F3:Z9:F3:Z18:F3:Z42:F3:Z6:F12:Z9:F12:Z6:F3:Z48:F3:Z3:F3:Z9:F9:Z9:F3:Z3:F3:Z54:F6:Z9:F3:Z3:F3:Z9:F6:Z72:F3:Z3:F3:Z81:F9:Z3:F9:Z75:F3:Z15:F3:Z78:F3:Z9:F3:Z84:F3:Z3:F3:Z90:F3:Z66";
    private String encodedBlobR = "Z615:F18:Z72:F6:Z18:F6:Z63:F3:Z30:F3:Z57:F3:Z12:F15:Z9:F3:Z51:F3:Z9:F6:Z15:F3:Z9:F3:Z45:F3:Z9:F3:Z18:F3:Z15:F3:Z42:F3:Z6:F3:Z18:F3:Z9:F3:Z6:F3:Z39:F3:Z9:F3:Z15:F3:Z9:F6:Z9:F3:Z36:F3:Z6:F3:Z15:F3:Z9:F3:Z6:F3:Z6:F3:Z36:F3:Z6:F3:Z12:F3:Z9:F3:Z9:F3:Z6:F3:Z36:F3:Z6:F3:Z9:F3:Z9:F3:Z12:F3:Z6:F3:Z36:F3:Z6:F3:Z6:F3:Z9:F3:Z15:F3:Z6:F3:Z36:F3:Z9:F6:Z9:F3:Z15:F3:Z9:F3:Z39:F3:Z6:F3:Z9:F3:Z18:F3:Z6:F3:Z42:F3:Z15:F3:Z18:F3:Z9:F3:Z45:F3:Z9:F6:Z12:F6:Z9:F3:Z51:F3:Z12:F12:Z12:F3:Z57:F3:Z30:F3:Z63:F6:Z18:F6:Z72:F18:Z615";
    private String encodedBlobS = "Z717:F3:Z90:F3:Z3:F3:Z84:F3:Z9:F3:Z78:F3:Z15:F3:Z75:F9:Z3:F9:Z81:F3:Z3:F3:Z69:F45:Z339:F45:Z69:F3:Z3:F3:Z81:F9:Z3:F9:Z75:F3:Z15:F3:Z78:F3:Z9:F3:Z84:F3:Z3:F3:Z90:F3:Z816";
    private String encodedBlobT = "Z681:F3:Z3:F3:Z3:F3:Z3:F3:Z3:F3:Z3:F3:Z60:F3:Z3:F3:Z3:F3:Z3:F3:Z3:F3:Z3:F3:Z3:F3:Z60:F3:Z27:F3:Z60:F3:Z33:F3:Z60:F3:Z27:F3:Z60:F3:Z33:F3:Z60:F3:Z27:F3:Z60:F3:Z3:F3:Z6:F6:Z3:F3:Z3:F3:Z3:F3:Z60:F3:Z3:F3:Z3:F6:Z6:F3:Z3:F3:Z72:F6:Z90:F6:Z87:F6:Z78:F3:Z9:F6:Z78:F6:Z3:F6:Z81:F15:Z81:F24:Z72:F21:Z75:F18:Z78:F15:Z81:F12:Z84:F9:Z87:F6:Z90:F3:Z282";
    private String encodedBlobU = "Z1368:F6:Z87:F3:Z6:F3:Z81:F3:Z12:F3:Z75:F3:Z18:F3:Z72:F9:Z6:F9:Z78:F3:Z6:F3:Z63:F24:Z6:F24:Z42:F3:Z48:F3:Z42:F54:Z42:F54:Z42:F3:Z48:F3:Z42:F24:Z6:F24:Z63:F3:Z6:F3:Z78:F9:Z6:F9:Z72:F3:Z18:F3:Z75:F3:Z12:F3:Z81:F3:Z6:F3:Z87:F6:Z66";
    private String encodedBlobV = "Z1362:F18:Z78:F3:Z3:F6:Z3:F3:Z78:F3:Z3:F6:Z3:F3:Z78:F3:Z3:F6:Z3:F3:Z78:F3:Z3:F6:Z3:F3:Z69:F6:Z3:F3:Z3:F6:Z3:F3:Z3:F6:Z57:F3:Z3:F3:Z3:F3:Z3:F6:Z3:F3:Z3:F3:Z3:F3:Z51:F3:Z6:F9:Z3:F6:Z3:F9:Z6:F3:Z45:F3:Z21:F6:Z21:F3:Z42:F3:Z21:F6:Z21:F3:Z45:F3:Z6:F9:Z3:F6:Z3:F9:Z6:F3:Z51:F3:Z3:F3:Z3:F3:Z3:F6:Z3:F3:Z3:F3:Z3:F3:Z57:F6:Z3:F3:Z3:F6:Z3:F3:Z3:F6:Z69:F3:Z3:F6:Z3:F3:Z78:F3:Z3:F6:Z3:F3:Z78:F3:Z3:F6:Z3:F3:Z78:F3:Z3:F6:Z3:F3:Z78:F18:Z60";
    private String encodedBlobBigW = "Z1365:F9:Z3:F9:Z84:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z84:F9:Z3:F9:Z246";
    private String encodedBlobBigX = "Z699:F21:Z165:F33:Z165:F21:Z165:F33:Z261:F9:Z3:F9:Z84:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z84:F9:Z3:F9:Z48";
    private String encodedBlobBigY = "Z1398:F9:Z3:F9:Z84:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z54:F18:Z21:F3:Z93:F3:Z42:F30:Z21:F3:Z93:F3:Z54:F18:Z21:F3:Z93:F3:Z42:F30:Z12:F9:Z3:F9:Z213";
    private String encodedBlobBigZ = "Z1344:F9:Z3:F9:Z84:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z21:F18:Z54:F3:Z93:F3:Z21:F30:Z42:F3:Z93:F3:Z21:F18:Z54:F3:Z84:F9:Z3:F9:Z12:F30:Z225";
    private String encodedBlobAa = "Z1056:F9:Z3:F9:Z84:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z93:F3:Z21:F24:Z48:F3:Z93:F3:Z21:F30:Z42:F3:Z93:F3:Z21:F24:Z48:F3:Z84:F9:Z3:F9:Z27:F15:Z72:F3:Z87:F12:Z90:F3:Z246";


    //This will return 0 if no inversion is needed or 1 if inversion is needed!
    private int decodeEncodedBlob(byte[] andMaskData, byte[] xorMaskData) {
        // Recognizes known cursor masks by hash and, on a match, rewrites xorMaskData in place
        // from a stored run-length blob; the returned flag becomes createColorCursor's invert
        // value. The AND-mask hash picks the blob, except in one group where the XOR-mask hash
        // decides. Only that group can return 1, and there every XOR hash but one, unrecognized
        // ones included, returns 1.
        int bitCount = 0;
        String encodedIn = "";
        // hashBytes matches java.util.Arrays.hashCode for byte arrays, so equal contents give
        // equal keys and a null mask gives 0.
        int maskID = hashBytes(andMaskData);
        int xorMaskId = 0;
        switch (maskID) {
            case 1116596225:
                bitCount = 1;
                xorMaskId = hashBytes(xorMaskData);
                switch (xorMaskId) {
                    case -196620281:
                        encodedIn = encodedBlobBigW;
                        break;
                    case -1935432261:
                        encodedIn = encodedBlobBigX;
                        break;
                    case -1614165701:
                        encodedIn = encodedBlobBigY;
                        break;
                    case 1192931849:
                        encodedIn = encodedBlobBigZ;
                        break;
                    case 336480445:
                        encodedIn = encodedBlobAa;
                        break;
                    case -1173855:
                        encodedIn = encodedBlobW;
                        bitCount = 0;
                        break;

                }
                break;
            case 263180858:
                encodedIn = encodedBlobZ;
                break;
            case 1713924773:
                encodedIn = encodedBlobS;
                break;
            case 1653952369:
                encodedIn = encodedBlobX;
                break;
            case -1695388951:
                encodedIn = encodedBlobY;
                break;
            case 730613216:
                encodedIn = encodedBlobT;
                break;
            case 1393170513:
                encodedIn = encodedBlobV;
                break;
            case -1986565913:
                encodedIn = encodedBlobU;
                break;
            case 186850443:
                encodedIn = encodedBlobF;
                break;
            case -2052739942:
                encodedIn = encodedBlobC;
                break;
            case 1386228155:
                encodedIn = encodedBlobG;
                break;
            case -1966895063:
                encodedIn = encodedBlobH;
                break;
            case 1545824917:
                encodedIn = encodedBlobO;
                break;
            case -1648865055:
                encodedIn = encodedBlobI;
                break;
            case -1699224270:
                encodedIn = encodedBlobB;
                break;
            // Besides choosing a blob, this entry overwrites the first bytes of andMaskData with
            // the table below, at most 128 and never more than the array holds.
            case 1115752341:
                encodedIn = encodedBlobI;
                byte[] data = new byte[]{-1, -1, -1, -1, -1, -64, 15, -1, -1, -64, 15, -1, -1, -64, 15, -1, -1, -128, 7, -1,
                        -1, -128, 7, -1, -1, 0, 7, -1, -1, 0, 3, -1, -2, 0, 3, -1, -2, 0, 3, -1, -4, 0, 3, -1, -8,
                        0, 3, -1, -8, 0, 3, -1, -8, -128, 3, -1, -1, -128, 7, -1, -1, -128, 15, -1, -1, -128, 63,
                        -1, -1, -127, -1, -1, -1, -121, -1, -1, -1, -121, -1, -1, -1, -121, -1, -1, -1, -121, -1,
                        -1, -1, -49, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
                for (int j = 0; j < (andMaskData.length > 128 ? 128 : andMaskData.length); j++) {
                    andMaskData[j] = data[j];
                }
                break;

            case 443788946:
                encodedIn = encodedBlobA;
                break;
            case 466617545:
                encodedIn = encodedBlobK;
                break;
            case 574206665:
                encodedIn = encodedBlobJ;
                break;
            case 2136201410:
                encodedIn = encodedBlobD;
                break;
            case 1598704975:
                encodedIn = encodedBlobE;
                break;
            case -396178465:
                encodedIn = encodedBlobM;
                break;
            case -2082431439:
                encodedIn = encodedBlobQ;
                break;

            case -1033301620:
                encodedIn = encodedBlobR;
                break;
            case 1315644117:
                encodedIn = encodedBlobL;
                break;
            case 186857633:
                encodedIn = encodedBlobP;
                break;
            case 1094686018:
                encodedIn = encodedBlobN;
                break;
        }
        // Any chosen blob is longer than five characters, so this test separates a match from the
        // empty default.
        if (encodedIn.length() > 5) {
            //Fill if Mask found
            String[] tok = encodedIn.split(":");
            int current = 0;
            try {
                for (int t = 0; t < tok.length; t++) {
                    if (tok[t].startsWith("Z")) {
                        int cl = Integer.parseInt(tok[t].substring(1));
                        for (int i = 0; i < cl; i++) {
                            xorMaskData[current] = 0;
                            current++;
                        }
                    } else if (tok[t].startsWith("F")) {
                        int cl = Integer.parseInt(tok[t].substring(1));
                        for (int i = 0; i < cl; i++) {
                            xorMaskData[current] = (byte) 0xFF;
                            current++;
                        }
                    }
                }
            } catch (Exception e) {
                return bitCount;
            }
        }
        return bitCount;
    }

    /**
     * Starts at 1 and, for each signed byte, multiplies by 31 and adds it, with int overflow
     * wrapping around. [1, 2] gives (31 + 1) * 31 + 2 = 994.
     */
    private static int hashBytes(byte[] data) {
        if (data == null) {
            return 0;
        }
        int result = 1;
        for (int i = 0, len = data.length; i < len; i++) {
            result = 31 * result + (int) data[i];
        }
        return result;
    }

    /**
     * Returns 1 when the pair (hash of the first argument, hash of the second) is one of a fixed
     * set of known pairs, else 0. Both callers pass the AND mask first and the pixel data second
     * and forward the result as the invert value of setCursorImage.
     */
    private int isCompatibleMask(byte[] data, byte[] mask) {
        int maskId = hashBytes(data);
        int bmask = hashBytes(mask);
        // An unlisted first hash, or an unlisted second hash under a listed first one, falls
        // through to 0.
        switch (maskId) {
            case -1844638241:
                if (bmask == -107104748) {
                    return 1;
                }
                return 0;
            case -887382737:
                if (bmask == -2042300309) {
                    return 1;
                }
                return 0;
            case 1116596225:
                switch (bmask) {
                    case -1439622729:
                        return 1;
                    case -2006213759:
                        return 1;
                    case 1672796897:
                        return 1;
                    case -2042300309:
                        return 1;
                    case -1986744873:
                        return 1;
                    case 87006639:
                        return 1;
                    case 1666792705:
                        return 1;
                    case 1357602776:
                        return 1;
                    case -1230157999:
                        return 1;
                    case -1136692327:
                        return 1;
                    case -567824457:
                        return 1;
                    case 1212761765:
                        return 1;
                }
                return 0;
            case 1547293117:
                switch (bmask) {
                    case 962946177:
                        return 1;
                    case -466551401:
                        return 1;
                }
                return 0;
            case 1377963937:
                switch (bmask) {
                    case -1210663001:
                        return 1;
                    case 1403275521:
                        return 1;
                }
                return 0;
            case 1853233243:
                switch (bmask) {
                    case -2006213759:
                        return 1;
                    case 1243323:
                        return 1;
                }
                return 0;
            case 680891589:
                switch (bmask) {
                    case 1529952979:
                        return 1;
                }
                return 0;
            case 1109121643:
                switch (bmask) {
                    case -912197457:
                        return 1;
                    case 1666792705:
                        return 1;
                }
        }
        return 0;
    }

    /**
     * Builds an ARGB cursor from a one-bit image in data and a one-bit AND mask, each row padded
     * to whole bytes, with the hotspot at (hotX, hotY). The pixels go to listener.setCursorImage,
     * and the returned Cursor reflects only the cursor number through cursorForType. Bad sizes or
     * any other exception fall back to the 1x1 cursor from createColorCursor.
     */
    private Cursor createMaskedCursor(int hotX, int hotY, int w, int h, byte[] data, byte[] maskByteArray, int cursor, int bitCount) {
        //Create cursor from BitArray

        //data is one bit per pixel
        int invert = 0;
        invert = isCompatibleMask(maskByteArray, data);
        try {

            // Bytes per row, rounded up by the integer division, so Math.floor changes nothing: w
            // = 10 gives 2. Both arrays must hold that many bytes for each of the h rows; the long
            // casts keep the product from overflowing.
            int scanlineBitLength = (int) Math.floor((w + 7) / 8);
            if (w < 0 || h < 0 || (long) scanlineBitLength * h > maskByteArray.length || (long) scanlineBitLength * h > data.length) {
                throw new IllegalArgumentException("Cursor size " + w + "x" + h + " exceeds mask data");
            }
            int[] maskedData = new int[w * h];
            int getRainbow = 0;
            // Looks for any clear AND-mask bit; setting y and x to their limits ends both loops at
            // the first one found.
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (!testBit(maskByteArray[y * scanlineBitLength + x / 8], x % 8)) {
                        getRainbow = 1;
                        y = h;
                        x = w;
                    }
                }
            }
            // the mask has clear bits: combine data and mask
            if (getRainbow == 1) {

                // Per pixel: a set data bit gives opaque white whatever the mask; a clear data bit
                // gives transparent 0 where the mask bit is set and opaque black where it is
                // clear.
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {

                        int posInData = y * w + x;
                        int posInBitData = x % 8;
                        int posInScanlinesInData = y * scanlineBitLength + x / 8;
                        int fillColor = 0xFFFFFFFF;


                        if (!testBit(data[posInScanlinesInData], posInBitData)) {
                            fillColor = 0;
                        }

                        if (testBit(maskByteArray[posInScanlinesInData], posInBitData) || fillColor == -1) {
                            maskedData[posInData] = fillColor;
                        } else {
                            maskedData[posInData] = 0xFF000000;
                        }

                    }
                }
            } else { // monochrome: set bits are black, the rest transparent

                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int posInData = y * w + x;
                        int posInBitData = x % 8;
                        int posInScanlinesInData = y * scanlineBitLength + x / 8;

                        if (testBit(data[posInScanlinesInData], posInBitData)) {
                            maskedData[posInData] = 0xFF000000;
                        } else {
                            maskedData[posInData] = 0;
                        }
                    }
                }
            }

            // crop to the visible area, at least 32x32
            if (NSIOServer.cropCursors) {
                // Finds the bounding box of non-zero pixels. Rows are scanned top down, so the
                // first hit fixes minY; -1000 marks that nothing was found, and minX starts beyond
                // any column.
                int minX = w + 1000;
                int minY = -1000;
                int maxY = -1;
                int maxX = -1;
                int pp = 0;
                for (int i = 0; i < h; i++) {
                    for (int ip = 0; ip < w; ip++) {
                        pp = maskedData[i * w + ip];
                        if (pp != 0) {
                            if (maxY < i) {
                                maxY = i;
                            }
                            if (minY == -1000) {
                                minY = i;
                            }
                            if (ip < minX) {
                                minX = ip;
                            }
                            if (maxX < ip) {
                                maxX = ip;
                            }
                        }
                    }
                }
                // A hotspot left of or above the box widens it to include the hotspot: hotX = 0
                // with minX = 4 lowers minX to 0. A hotspot right of or below the box is not
                // added.
                if (hotX - minX < 0) {
                    minX = minX - ((hotX - minX) < 0 ? -(hotX - minX) : 0);
                }
                if (hotY - minY < 0) {
                    minY = minY - ((hotY - minY) < 0 ? -(hotY - minY) : 0);
                }

                // Cropping runs only when a visible pixel was found and the hotspot was not
                // negative; otherwise the image keeps its full size.
                if (minX >= 0 && minY >= 0 && maxX >= 0 && maxY >= 0) {
                    // The max values become exclusive, so columns 4..9 give dw = 6. With
                    // smallCursors the box is cut to 32 in each direction, keeping its top-left
                    // corner.
                    maxX++;
                    maxY++;
                    int dw = maxX - minX;
                    int dh = maxY - minY;
                    if (settings != null && settings.smallCursors) {
                        if (dw > 32) {
                            dw = 32;
                        }
                        if (dh > 32) {
                            dh = 32;
                        }
                    }
                    if (dw > 0 && dh > 0) {
                        int dww = dw;
                        int dhh = dh;
                        // The output is padded to at least 32x32: the dww by dhh box is copied
                        // into its top-left corner and the rest stays 0, transparent. A 6x4 box
                        // becomes a 32x32 array with its first 6 columns of the first 4 rows
                        // copied.
                        if (dw < 32) {
                            dw = 32;
                        }
                        if (dh < 32) {
                            dh = 32;
                        }

                        int diStart = minY * w + minX;
                        int[] di = new int[dw * dh];
                        int spos = 0;
                        for (int i = 0; i < dhh; i++) {
                            for (int ip = 0; ip < dww; ip++) {
                                di[spos++] = maskedData[diStart++];
                            }
                            // Skips the rest of the source row and the padding at the end of the
                            // destination row.
                            diStart += w - dww;
                            spos += dw - dww;
                        }
                        maskedData = di;
                        w = dw;
                        h = dh;
                        // Moves the hotspot into the cropped image's coordinates.
                        hotX -= minX;
                        hotY -= minY;
                    }

                }
            }

            // MemoryImageSource without a color model reads the ints as default ARGB, so the high
            // byte is alpha and 0 is fully transparent.
            Image mc = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(w, h, maskedData, 0, w));
            listener.setCursorImage(isRenderable(maskedData), mc, cursor, w, h, invert, hotX, hotY);

        } catch (Exception e) {
            // fall back to a 1x1 cursor
            byte[] black32x1 = new byte[1];
            byte[] e1 = new byte[24];
            black32x1[0] = (byte) 0x80;
            return createColorCursor(0, 0, 1, 1, black32x1, e1, cursor);
        }

        // -1 becomes 0 before the Cursor is chosen; cursorForType returns the default cursor for
        // both.
        if (cursor == -1) {
            cursor = 0;
        }
        return cursorForType(cursor);
    }

    /**
     * Reads one little-endian pixel at offset. 32 takes the three low bytes as 0xRRGGBB and
     * ignores the fourth; 16 and 15 build a 16-bit value for convert16 or convert15; any other bpp
     * reads three bytes like 24-bit data, so 0x10 0x20 0x30 gives 0x302010. The 15-bit and default
     * branches return 0 when the read fails.
     */
    private static int pixelAt(byte[] data, int offset, int bpp) {
        int v = 0;
        switch (bpp) {
            case 32:
                int b1 = data[offset] & 0xFF;
                int b2 = data[offset + 1] << 8 & 0xFF00;
                int b3 = data[offset + 2] << 16 & 0xFF0000;
                v = b1 | b2 | b3;
                break;
            case 16:
                int pixelS = data[offset + 1] << 8 & 0xFF00;
                int pixelS1 = data[offset] & 0xFF;
                v = ThrottledPipeline.convert16(pixelS | pixelS1);
                break;
            case 15:
                try {
                    int pixelSi2 = data[offset + 1] << 8 & 0xFF00;
                    int pixelSi3 = data[offset] & 0xFF;
                    v = ThrottledPipeline.convert15(pixelSi2 | pixelSi3);
                } catch (Exception e) {
                    return 0;
                }
                break;
            default:
                try {
                    int df = data[offset] & 0xFF;
                    int df1 = data[offset + 1] << 8 & 0xFF00;
                    int df2 = data[offset + 2] << 16 & 0xFF0000;
                    v = df | df1 | df2;
                } catch (Exception e) {
                    return 0;
                }
                break;
        }
        return v;

    }

    /**
     * k counts from the high bit: k = 0 tests 0x80 and k = 7 tests 0x01. The byte widens with sign
     * extension, but the mask keeps one bit of the low eight, so the result is positive exactly
     * when that bit is set.
     */
    private static boolean testBit(byte data, int k) {
        if (((data) & ((1) << (7 - k))) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds an ARGB cursor from bottom-up color data of bpp bits per pixel and a one-bit AND
     * mask, with the hotspot at (cx, cy); bpp 1 goes to createMaskedCursor with the color array as
     * its image. Like that method it sends the pixels to listener.setCursorImage, falls back to a
     * 1x1 cursor on failure and returns cursorForType(id).
     */
    public final Cursor createBitmapCursor(int cx, int cy, int cw, int ch, byte[] maskByteArray, byte[] palbyteArray, int id, int bpp) {
        if (bpp == 1) {
            return createMaskedCursor(cx, cy, cw, ch, palbyteArray, maskByteArray, id, 8);
        }
        int invert = 0;
        invert = isCompatibleMask(maskByteArray, palbyteArray);
        try {
            // Whole bytes per pixel by integer division: 24 gives 3 and 32 gives 4. The check
            // below needs cw * ch of them in palbyteArray and (cw + 7) / 8 mask bytes per row.
            int bpppalbyteArray = bpp / 8;

            int scanlineBitLength = (int) Math.floor((cw + 7) / 8);
            if (cw < 0 || ch < 0 || (long) scanlineBitLength * ch > maskByteArray.length || (long) cw * ch * bpppalbyteArray > palbyteArray.length) {
                throw new IllegalArgumentException("Cursor size " + cw + "x" + ch + " exceeds cursor data");
            }

            int[] maskedData = new int[cw * ch]; //Colors we used for display
            int opos;

            for (int y = 0; y < ch; y++) {
                for (int x = 0; x < cw; x++) {

                    int posInData = y * cw + x;
                    int palbyteArray_pos = posInData * bpppalbyteArray;
                    int posInBitData = x % 8;
                    int posInScanlinesInData = y * scanlineBitLength + x / 8;
                    opos = posInData;

                    // Any non-zero color is shown opaque; a zero color is opaque black where the
                    // mask bit is clear and stays 0, transparent, where it is set. A black pixel
                    // therefore shows only under a clear mask bit.
                    int fillColor = pixelAt(palbyteArray, palbyteArray_pos, bpp);
                    if (fillColor != 0) {
                        fillColor = 0xFF000000 | fillColor; //enable alpha for non transparency in nonmasked mode
                    } else if (!testBit(maskByteArray[posInScanlinesInData], posInBitData)) {
                        fillColor = 0xFF << 24; // enable alpha for non transparency
                    }
                    maskedData[opos] = fillColor;
                }
            }

            // rows arrive bottom-up: flip vertically
            int[] flipped = new int[maskedData.length];
            for (int srcCol = 0; srcCol < cw; srcCol++) {
                for (int srcRow = 0; srcRow < ch; srcRow++) {
                    // Row srcRow moves to row ch - srcRow - 1: with ch = 4, row 0 becomes row 3.
                    flipped[(ch - srcRow - 1) * cw + srcCol] = maskedData[srcRow * cw + srcCol];
                }
            }
            maskedData = flipped;

            // crop to the visible area, at least 32x32
            if (NSIOServer.cropCursors) {
                // Same crop as in createMaskedCursor, run on the flipped image with (cx, cy) as
                // the hotspot.
                int minX = cw + 1000;
                int minY = -1000;
                int maxY = -1;
                int maxX = -1;
                int pp = 0;
                for (int i = 0; i < ch; i++) {
                    for (int ip = 0; ip < cw; ip++) {
                        pp = maskedData[i * cw + ip];
                        if (pp != 0) {
                            if (maxY < i) {
                                maxY = i;
                            }

                            if (minY == -1000) {
                                minY = i;
                            }
                            if (ip < minX) {
                                minX = ip;
                            }
                            if (maxX < ip) {
                                maxX = ip;
                            }
                        }
                    }
                }
                if (cx - minX < 0) {
                    minX = minX - ((cx - minX) < 0 ? -(cx - minX) : 0);
                }
                if (cy - minY < 0) {
                    minY = minY - ((cy - minY) < 0 ? -(cy - minY) : 0);
                }


                if (minX >= 0 && minY >= 0 && maxX >= 0 && maxY >= 0) {
                    maxX++;
                    maxY++;
                    int dw = maxX - minX;
                    int dh = maxY - minY;
                    if (settings != null && settings.smallCursors) {
                        if (dw > 32) {
                            dw = 32;
                        }
                        if (dh > 32) {
                            dh = 32;
                        }
                    }
                    if (dw > 0 && dh > 0) {
                        int dww = dw;
                        int dhh = dh;
                        if (dw < 32) {
                            dw = 32;
                        }
                        if (dh < 32) {
                            dh = 32;
                        }

                        int diStart = minY * cw + minX;
                        int[] di = new int[dw * dh];
                        int spos = 0;
                        for (int i = 0; i < dhh; i++) {
                            for (int ip = 0; ip < dww; ip++) {
                                di[spos++] = maskedData[diStart++];
                            }
                            diStart += cw - dww;
                            spos += dw - dww;
                        }
                        maskedData = di;
                        cw = dw;
                        ch = dh;
                        cx -= minX;
                        cy -= minY;
                    }

                }
            }
            Image mc = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(cw, ch, maskedData, 0, cw));

            listener.setCursorImage(isRenderable(maskedData), mc, id, cw, ch, invert, cx, cy);

        } catch (Exception e) {
            // fall back to a 1x1 cursor
            byte[] white32x1 = new byte[1];
            byte[] e1 = new byte[24];
            white32x1[0] = (byte) 0x80;
            return createColorCursor(0, 0, 1, 1, white32x1, e1, id);
        }
        return cursorForType(id);
    }

    /**
     * Builds a cursor from a one-bit AND mask and 24-bit color data, both stored bottom-up, and
     * sends it to listener.setCursorImage. decodeEncodedBlob runs first, may rewrite both arrays
     * for recognized masks, and supplies the invert flag. The mask is read in whole bytes per row,
     * so columns past the last full byte keep bitData 0.
     */
    public final Cursor createColorCursor(int cachedX, int cachedY, int cachedWidth, int cachedHeight, byte[] andMaskData, byte[] xorMaskData, int cursor) {
        int invert = decodeEncodedBlob(andMaskData, xorMaskData);
        // The mask needs cachedWidth / 8 bytes per row and the color data 3 bytes per pixel. On
        // failure the method calls itself with a 1x1 image that passes this check, so the
        // recursion ends there.
        if (cachedWidth < 0 || cachedHeight < 0 || (long) (cachedWidth / 8) * cachedHeight > andMaskData.length || (long) cachedWidth * cachedHeight * 3 > xorMaskData.length) {
            // fall back to a 1x1 cursor
            byte[] black32x1 = new byte[1];
            byte[] e1 = new byte[24];
            black32x1[0] = (byte) 0x80;
            return createColorCursor(0, 0, 1, 1, black32x1, e1, cursor);
        }
        int xorIndex = 0;
        int andIndex = 0;
        new Point(cachedX, cachedY);
        int bytesPerRow = cachedWidth / 8;
        int size = cachedWidth * cachedHeight;
        byte bitData[] = new byte[size];
        int[] rgbData = new int[size];

        // both masks are stored bottom-up
        int rowStart = size;
        // rowStart counts down from the end, so the first mask row lands in the bottom output row.
        // bitData is 1 where the AND bit is clear and 0 where it is set.
        for (int row = 0; row < cachedHeight; row++) {
            rowStart -= cachedWidth;
            int k = rowStart;
            for (int col = 0; col < bytesPerRow; col++) {
                for (int and = 0x80; and > 0; and = and >> 1) {
                    if ((andMaskData[andIndex] & and) != 0) {
                        bitData[k] = 0;
                    } else {
                        bitData[k] = (byte) 1;
                    }
                    k++;
                }
                andIndex++;
            }
        }

        int red, green, blue;
        rowStart = size;
        for (int row = 0; row < cachedHeight; row++) {
            rowStart -= cachedWidth;
            int k = rowStart;
            for (int col = 0; col < cachedWidth; col++) {
                // Color bytes come in blue, green, red order and are stored bottom-up the same
                // way, as 0xRRGGBB with a zero high byte.
                red = xorMaskData[xorIndex + 2] << 16 & 0xFF0000;
                green = xorMaskData[xorIndex + 1] << 8 & 0xFF00;
                blue = xorMaskData[xorIndex] & 0xFF;
                rgbData[k] = red | green | blue;
                xorIndex += 3;
                k++;
            }
        }
        int pointer = 0;
        // A set AND bit over a non-zero color shows the inverted color, opaque; a clear AND bit
        // shows its color opaque, black included; a set AND bit over black stays 0, transparent.
        // 0x00FF0000 under a set bit becomes 0xFF00FFFF.
        for (int row = 0; row < cachedHeight; row++) {
            for (int col = 0; col < cachedWidth; col++) {
                if (bitData[pointer] == 0 && rgbData[pointer] != 0) {
                    rgbData[pointer] = rgbData[pointer] ^ 0xffffffff;
                    rgbData[pointer] = rgbData[pointer] | (0xff << 24);
                } else if (bitData[pointer] == 1 || rgbData[pointer] != 0) {
                    rgbData[pointer] = rgbData[pointer] | (0xff << 24);
                }
                pointer++;
            }
        }

        // crop to the visible area, at least 32x32
        if (NSIOServer.cropCursors) {
            // Same crop as in createMaskedCursor, with (cachedX, cachedY) as the hotspot.
            int minX = cachedWidth + 1000;
            int minY = -1000;
            int maxY = -1;
            int maxX = -1;
            int pp = 0;
            for (int i2 = 0; i2 < cachedHeight; i2++) {
                for (int ip = 0; ip < cachedWidth; ip++) {
                    pp = rgbData[i2 * cachedWidth + ip];
                    if (pp != 0) {
                        if (maxY < i2) {
                            maxY = i2;
                        }
                        if (minY == -1000) {
                            minY = i2;
                        }
                        if (ip < minX) {
                            minX = ip;
                        }
                        if (maxX < ip) {
                            maxX = ip;
                        }
                    }
                }
            }
            if (cachedX - minX < 0) {
                minX = minX - ((cachedX - minX) < 0 ? -(cachedX - minX) : 0);
            }

            if (cachedY - minY < 0) {
                minY = minY - ((cachedY - minY) < 0 ? -(cachedY - minY) : 0);
            }

            if (minX >= 0 && minY >= 0 && maxX >= 0 && maxY >= 0) {
                maxX++;
                maxY++;
                int dw = maxX - minX;
                int dh = maxY - minY;
                if (settings != null && settings.smallCursors) {
                    if (dw > 32) {
                        dw = 32;
                    }
                    if (dh > 32) {
                        dh = 32;
                    }
                }
                if (dw > 0 && dh > 0) {
                    int dww = dw;
                    int dhh = dh;
                    if (dw < 32) {
                        dw = 32;
                    }
                    if (dh < 32) {
                        dh = 32;
                    }

                    int[] di = new int[dw * dh];
                    int diStart = minY * cachedWidth + minX;
                    int spos = 0;
                    for (int i2 = 0; i2 < dhh; i2++) {
                        for (int ip = 0; ip < dww; ip++) {
                            di[spos++] = rgbData[diStart++];
                        }
                        diStart += cachedWidth - dww;
                        spos += dw - dww;
                    }
                    cachedWidth = dw;
                    cachedHeight = dh;
                    rgbData = di;
                    cachedX -= minX;
                    cachedY -= minY;
                }

            }
        }
        Image mc = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(cachedWidth, cachedHeight, rgbData, 0, cachedWidth));
        listener.setCursorImage(isRenderable(rgbData), mc, cursor, cachedWidth, cachedHeight, invert, cachedX, cachedY);

        // No -1 to 0 mapping happens here; cursorForType returns the default cursor for either
        // value.
        return cursorForType(cursor);
    }

    /**
     * Returns false only for an array of more than 1000 entries that are all 0; smaller arrays
     * count as renderable even when every entry is 0. A padded 32x32 cursor has 1024 entries, so
     * an all-transparent one gives false, while the 1x1 fallback gives true.
     */
    public static boolean isRenderable(int[] imgCursor) {
        boolean isVisible = false;

        for (int index = 0, length = imgCursor.length; index < length; index++) {
            if (imgCursor[index] != 0) {
                isVisible = true;
                break;
            }
        }
        if (!isVisible && imgCursor.length > 1000) {
            return false;
        }
        return true;
    }


    /**
     * Maps a cursor number to a stock AWT cursor: 1 gives the wait cursor, anything else the
     * default. The image built by the create methods reaches the listener separately, so the
     * returned Cursor does not carry it.
     */
    protected Cursor cursorForType(int i) {
        if (i == 1) {
            return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        } else {
            return Cursor.getDefaultCursor();
        }
    }


}
