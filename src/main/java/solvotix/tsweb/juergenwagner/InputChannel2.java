package solvotix.tsweb.juergenwagner;

import java.awt.image.IndexColorModel;

import solvotix.tsweb.juergenwagner.state.Base;
import solvotix.tsweb.juergenwagner.state.BitmapOp;
import solvotix.tsweb.juergenwagner.state.Endpoint;
import solvotix.tsweb.juergenwagner.state.Frame;
import solvotix.tsweb.juergenwagner.state.Record;
import solvotix.tsweb.juergenwagner.state.Segment;
import solvotix.tsweb.juergenwagner.state.Session;

/**
 * The processor of the drawing orders of order updates ([MS-RDPEGDI] 2.2.2.2): primary orders
 * (with their field flags, bounds and delta coordinates, each order type keeping its last
 * fields), secondary orders (bitmap, colour table, glyph and brush caches) and the alternate
 * secondary orders that can be skipped. It draws on the attached canvas.
 */
public final class InputChannel2
{
    /**
     * the state of the primary order decoder: the last order type and the bounds mode
     */
    public static final class OrderState
    {
        private int orderType = 1;
        private int mode = 0;

        /**
         * back to the state at the start of an activation (the last order is a PatBlt)
         */
        public void reset()
        {
            orderType = 1;
            mode = 0;
        }

        public void setMode(int mode)
        {
            this.mode = mode;
        }
    }

    // control flags
    static final int TS_STANDARD = 0x01;
    static final int TS_SECONDARY = 0x02;
    static final int TS_BOUNDS = 0x04;
    static final int TS_TYPE_CHANGE = 0x08;
    static final int TS_DELTA_COORDINATES = 0x10;
    static final int TS_ZERO_BOUNDS_DELTAS = 0x20;

    // primary order types and their field counts
    static final int DSTBLT = 0x00, PATBLT = 0x01, SCRBLT = 0x02, DRAWNINEGRID = 0x07, MULTI_DRAWNINEGRID = 0x08,
            LINETO = 0x09, OPAQUERECT = 0x0a, SAVEBITMAP = 0x0b, MEMBLT = 0x0d, MEM3BLT = 0x0e, MULTIDSTBLT = 0x0f,
            MULTIPATBLT = 0x10, MULTISCRBLT = 0x11, MULTIOPAQUERECT = 0x12, FAST_INDEX = 0x13, POLYGON_SC = 0x14,
            POLYGON_CB = 0x15, POLYLINE = 0x16, FAST_GLYPH = 0x18, ELLIPSE_SC = 0x19, ELLIPSE_CB = 0x1a,
            GLYPH_INDEX = 0x1b;
    private static final int[] FIELD_COUNT = new int[32];
    static
    {
        FIELD_COUNT[DSTBLT] = 5;
        FIELD_COUNT[PATBLT] = 12;
        FIELD_COUNT[SCRBLT] = 7;
        FIELD_COUNT[DRAWNINEGRID] = 5;
        FIELD_COUNT[MULTI_DRAWNINEGRID] = 7;
        FIELD_COUNT[LINETO] = 10;
        FIELD_COUNT[OPAQUERECT] = 7;
        FIELD_COUNT[SAVEBITMAP] = 6;
        FIELD_COUNT[MEMBLT] = 9;
        FIELD_COUNT[MEM3BLT] = 16;
        FIELD_COUNT[MULTIDSTBLT] = 7;
        FIELD_COUNT[MULTIPATBLT] = 14;
        FIELD_COUNT[MULTISCRBLT] = 9;
        FIELD_COUNT[MULTIOPAQUERECT] = 9;
        FIELD_COUNT[FAST_INDEX] = 15;
        FIELD_COUNT[POLYGON_SC] = 7;
        FIELD_COUNT[POLYGON_CB] = 13;
        FIELD_COUNT[POLYLINE] = 7;
        FIELD_COUNT[FAST_GLYPH] = 15;
        FIELD_COUNT[ELLIPSE_SC] = 7;
        FIELD_COUNT[ELLIPSE_CB] = 13;
        FIELD_COUNT[GLYPH_INDEX] = 22;
    }

    /**
     * the caches of bitmaps, brushes, glyphs and cursors
     */
    public GraphicsCache cache = null;

    /**
     * the last position of the delta-coded order coordinates
     */
    public int lastX = 0;
    public int lastY = 0;

    public final OrderState transport = new OrderState();

    private final RdpSession owner;
    private ScreenCanvas surface = null;

    // the last fields of each order type
    private final Base bounds = new Base();
    private final BitmapOp dstBlt = new BitmapOp();
    private final Session patBlt = new Session();
    private final Record scrBlt = new Record();
    private final Segment memBlt = new Segment();
    private final Endpoint mem3Blt = new Endpoint();
    private final int[] patBltBrush = new int[4];
    private final int[] mem3BltBrush = new int[4];
    private final byte[] patBltExtra = new byte[7];
    private final byte[] mem3BltExtra = new byte[7];
    private final int[] lineTo = new int[10];
    private final int[] opaqueRect = new int[5];
    private final int[] multiRect = new int[6];
    private final int[] multiDst = new int[6];
    private final int[] multiPat = new int[13];
    private final byte[] multiPatExtra = new byte[7];
    private final int[] multiScr = new int[8];
    private final int[] polyline = new int[6];
    private final int[] glyphIndex = new int[22];
    private final byte[] glyphExtra = new byte[7];
    private final int[] fastIndex = new int[15];
    private final int[] other = new int[16];

    public InputChannel2(RdpSession owner)
    {
        this.owner = owner;
    }

    public void setSurface(ScreenCanvas surface)
    {
        this.surface = surface;
    }

    /**
     * @param packet - the update, positioned at the first order
     * @param count - the number of orders
     */
    public void processOrders(ByteStream packet, int count)
    {
        for (int i = 0; i < count; i++)
        {
            int flags = packet.getByte();
            if ((flags & TS_STANDARD) == 0)
            {
                if (!processAltSecondary(packet, flags >> 2))
                {
                    return;
                }
            }
            else if ((flags & TS_SECONDARY) != 0)
            {
                processSecondary(packet);
            }
            else if (!processPrimary(packet, flags))
            {
                return;
            }
        }
    }

    // ---- field readers ----

    private static int signed16(int v)
    {
        return (short) v;
    }

    private static int readCoord(ByteStream s, boolean delta, int old)
    {
        if (delta)
        {
            return old + (byte) s.getByte();
        }
        return signed16(s.getShortLe());
    }

    private static int readColor(ByteStream s)
    {
        int b0 = s.getByte();
        int b1 = s.getByte();
        int b2 = s.getByte();
        return b0 | b1 << 8 | b2 << 16;
    }

    /**
     * the raw colour of an order in the session's colour depth, as 0xRRGGBB
     */
    int toRgb(int raw)
    {
        int depth = owner != null && owner.clipboard != null ? owner.clipboard.colorDepth : 24;
        switch (depth)
        {
            case 8:
            {
                IndexColorModel palette = null;
                try
                {
                    palette = owner.rdpSender.renderBuffer.palette;
                }
                catch (Exception ex)
                {
                }
                int index = raw & 0xff;
                return palette != null && index < palette.getMapSize() ? palette.getRGB(index) & 0xffffff : index * 0x010101;
            }
            case 15:
                return ThrottledPipeline.convert15(raw & 0xffff);
            case 16:
                return ThrottledPipeline.convert16(raw & 0xffff);
            default:
                // blue is the first byte
                return raw & 0xffffff;
        }
    }

    // ---- primary orders ----

    private boolean processPrimary(ByteStream s, int flags)
    {
        if ((flags & TS_TYPE_CHANGE) != 0)
        {
            transport.orderType = s.getByte();
        }
        int type = transport.orderType;
        if (type >= FIELD_COUNT.length || FIELD_COUNT[type] == 0)
        {
            System.out.println("Unknown primary order " + type + ", rest of the update skipped");
            return false;
        }
        int fieldBytes = (FIELD_COUNT[type] + 8) / 8 - ((flags >> 6) & 3);
        int present = 0;
        for (int i = 0; i < fieldBytes; i++)
        {
            present |= s.getByte() << (8 * i);
        }
        if ((flags & TS_BOUNDS) != 0)
        {
            if ((flags & TS_ZERO_BOUNDS_DELTAS) == 0)
            {
                readBounds(s);
            }
            transport.setMode(1);
            if (surface != null)
            {
                surface.setClipRect(bounds);
            }
        }
        else
        {
            transport.setMode(0);
            if (surface != null)
            {
                surface.resetClip();
            }
        }
        boolean delta = (flags & TS_DELTA_COORDINATES) != 0;
        switch (type)
        {
            case DSTBLT:
                readDstBlt(s, present, delta);
                break;
            case PATBLT:
                readPatBlt(s, present, delta);
                break;
            case SCRBLT:
                readScrBlt(s, present, delta);
                break;
            case MEMBLT:
                readMemBlt(s, present, delta);
                break;
            case MEM3BLT:
                readMem3Blt(s, present, delta);
                break;
            case LINETO:
                readLineTo(s, present, delta);
                break;
            case OPAQUERECT:
                readOpaqueRect(s, present, delta);
                break;
            case MULTIOPAQUERECT:
                readMultiOpaqueRect(s, present, delta);
                break;
            case MULTIDSTBLT:
                readMultiDstBlt(s, present, delta);
                break;
            case MULTIPATBLT:
                readMultiPatBlt(s, present, delta);
                break;
            case MULTISCRBLT:
                readMultiScrBlt(s, present, delta);
                break;
            case POLYLINE:
                readPolyline(s, present, delta);
                break;
            case GLYPH_INDEX:
                readGlyphIndex(s, present);
                break;
            case FAST_INDEX:
            case FAST_GLYPH:
                readFastIndex(s, present, delta, type);
                break;
            default:
                skipOther(s, type, present, delta);
                break;
        }
        return true;
    }

    private void readBounds(ByteStream s)
    {
        int f = s.getByte();
        if ((f & 0x01) != 0)
        {
            bounds.setLeft(signed16(s.getShortLe()));
        }
        else if ((f & 0x10) != 0)
        {
            bounds.setLeft(bounds.getLeft() + (byte) s.getByte());
        }
        if ((f & 0x02) != 0)
        {
            bounds.setTop(signed16(s.getShortLe()));
        }
        else if ((f & 0x20) != 0)
        {
            bounds.setTop(bounds.getTop() + (byte) s.getByte());
        }
        if ((f & 0x04) != 0)
        {
            bounds.setRight(signed16(s.getShortLe()));
        }
        else if ((f & 0x40) != 0)
        {
            bounds.setRight(bounds.getRight() + (byte) s.getByte());
        }
        if ((f & 0x08) != 0)
        {
            bounds.setBottom(signed16(s.getShortLe()));
        }
        else if ((f & 0x80) != 0)
        {
            bounds.setBottom(bounds.getBottom() + (byte) s.getByte());
        }
    }

    /**
     * the rectangle fields 1 to 4 of the blit orders
     */
    private static void readRect(ByteStream s, int present, boolean delta, BitmapOp op)
    {
        if ((present & 0x01) != 0)
        {
            op.setX(readCoord(s, delta, op.getX()));
        }
        if ((present & 0x02) != 0)
        {
            op.setY(readCoord(s, delta, op.getY()));
        }
        if ((present & 0x04) != 0)
        {
            op.setWidth(readCoord(s, delta, op.getWidth()));
        }
        if ((present & 0x08) != 0)
        {
            op.setHeight(readCoord(s, delta, op.getHeight()));
        }
    }

    /**
     * the rectangle fields f[0..3] of an order kept as an int array
     */
    private static void readRect(ByteStream s, int present, boolean delta, int[] f)
    {
        for (int i = 0; i < 4; i++)
        {
            if ((present & (1 << i)) != 0)
            {
                f[i] = readCoord(s, delta, f[i]);
            }
        }
    }

    /**
     * op takes the i-th rectangle of a DELTA_RECTS list
     */
    private static void setRect(BitmapOp op, int[] rects, int i)
    {
        op.setX(rects[i * 4]);
        op.setY(rects[i * 4 + 1]);
        op.setWidth(rects[i * 4 + 2]);
        op.setHeight(rects[i * 4 + 3]);
    }

    /**
     * ROP3 to the binary raster operation with the pattern as source (ROP2_P)
     */
    static int patternRop(int rop3)
    {
        return (rop3 & 0x03) | ((rop3 & 0x30) >> 2);
    }

    private void readDstBlt(ByteStream s, int present, boolean delta)
    {
        readRect(s, present, delta, dstBlt);
        if ((present & 0x10) != 0)
        {
            dstBlt.setRop(s.getByte() & 0x0f);
        }
        if (surface != null)
        {
            surface.drawBitmap(dstBlt);
        }
    }

    /**
     * the brush fields (origin x, y, style, hatch, extra) at the given first flag
     */
    private static void readBrushFields(ByteStream s, int present, int firstFlag, int[] brush, byte[] extra)
    {
        for (int i = 0; i < 4; i++)
        {
            if ((present & (firstFlag << i)) != 0)
            {
                brush[i] = s.getByte();
            }
        }
        if ((present & (firstFlag << 4)) != 0)
        {
            s.getBytes(extra, 0, s.position(), 7);
            s.skip(7);
        }
    }

    /**
     * fills the brush record from the brush fields; a cached brush (style bit 0x80) comes from
     * the brush cache
     */
    private void setBrush(Frame frame, int[] brush, byte[] extra)
    {
        frame.setOriginX(brush[0]);
        frame.setOriginY(brush[1]);
        int style = brush[2];
        byte[] pattern = frame.getPattern();
        pattern[0] = (byte) brush[3];
        System.arraycopy(extra, 0, pattern, 1, 7);
        if ((style & 0x80) != 0 && cache != null)
        {
            BrushEntry entry = cache.getBrushEntry(2, brush[3]);
            if (entry == null)
            {
                entry = cache.getBrushEntry(1, brush[3]);
            }
            if (entry != null)
            {
                frame.setStyle(3);
                frame.setFlags(1);
                frame.setData(entry.data);
                frame.setColorDepth(entry.format);
                return;
            }
        }
        frame.setStyle(style & 0x7f);
        frame.setFlags(0);
        frame.setData(null);
        frame.setColorDepth(0);
    }

    private void readPatBlt(ByteStream s, int present, boolean delta)
    {
        readRect(s, present, delta, patBlt);
        if ((present & 0x10) != 0)
        {
            patBlt.setRop(patternRop(s.getByte()));
        }
        if ((present & 0x20) != 0)
        {
            patBlt.setBackColor(toRgb(readColor(s)));
        }
        if ((present & 0x40) != 0)
        {
            patBlt.setForeColor(toRgb(readColor(s)));
        }
        readBrushFields(s, present, 0x80, patBltBrush, patBltExtra);
        setBrush(patBlt.getBrush(), patBltBrush, patBltExtra);
        if (surface != null)
        {
            surface.drawPattern(patBlt);
        }
    }

    private void readScrBlt(ByteStream s, int present, boolean delta)
    {
        readRect(s, present, delta, scrBlt);
        if ((present & 0x10) != 0)
        {
            scrBlt.setRop(s.getByte() & 0x0f);
        }
        if ((present & 0x20) != 0)
        {
            scrBlt.setSrcX(readCoord(s, delta, scrBlt.getSrcX()));
        }
        if ((present & 0x40) != 0)
        {
            scrBlt.setSrcY(readCoord(s, delta, scrBlt.getSrcY()));
        }
        if (surface != null)
        {
            surface.drawBitmapRegion(scrBlt);
        }
    }

    private void readMemBlt(ByteStream s, int present, boolean delta)
    {
        if ((present & 0x01) != 0)
        {
            // cache id, colour table index in the high byte
            memBlt.setCacheId(s.getShortLe() & 0xff);
        }
        // the rectangle's fields follow the cache id, one flag bit higher than in DstBlt
        readRect(s, present >> 1, delta, memBlt);
        if ((present & 0x20) != 0)
        {
            memBlt.setRop(s.getByte() & 0x0f);
        }
        if ((present & 0x40) != 0)
        {
            memBlt.setSrcX(readCoord(s, delta, memBlt.getSrcX()));
        }
        if ((present & 0x80) != 0)
        {
            memBlt.setSrcY(readCoord(s, delta, memBlt.getSrcY()));
        }
        if ((present & 0x100) != 0)
        {
            memBlt.setCacheIndex(s.getShortLe());
        }
        if (surface != null)
        {
            surface.drawImageRect(memBlt);
        }
    }

    private void readMem3Blt(ByteStream s, int present, boolean delta)
    {
        if ((present & 0x01) != 0)
        {
            mem3Blt.setCacheId(s.getShortLe() & 0xff);
        }
        // the rectangle's fields follow the cache id, one flag bit higher than in DstBlt
        readRect(s, present >> 1, delta, mem3Blt);
        if ((present & 0x20) != 0)
        {
            // the full ROP3: the canvas composes the few it knows
            mem3Blt.setRop(s.getByte());
        }
        if ((present & 0x40) != 0)
        {
            mem3Blt.setSrcX(readCoord(s, delta, mem3Blt.getSrcX()));
        }
        if ((present & 0x80) != 0)
        {
            mem3Blt.setSrcY(readCoord(s, delta, mem3Blt.getSrcY()));
        }
        if ((present & 0x100) != 0)
        {
            mem3Blt.setBackColor(toRgb(readColor(s)));
        }
        if ((present & 0x200) != 0)
        {
            mem3Blt.setForeColor(toRgb(readColor(s)));
        }
        readBrushFields(s, present, 0x400, mem3BltBrush, mem3BltExtra);
        if ((present & 0x8000) != 0)
        {
            mem3Blt.setCacheIndex(s.getShortLe());
        }
        setBrush(mem3Blt.getBrush(), mem3BltBrush, mem3BltExtra);
        if (surface != null)
        {
            surface.drawTriBlt(mem3Blt);
        }
    }

    private void readLineTo(ByteStream s, int present, boolean delta)
    {
        int[] f = lineTo;
        if ((present & 0x01) != 0)
        {
            f[0] = s.getShortLe();
        }
        for (int i = 1; i <= 4; i++)
        {
            if ((present & (1 << (i - 1 + 1))) != 0)
            {
                f[i] = readCoord(s, delta, f[i]);
            }
        }
        if ((present & 0x20) != 0)
        {
            f[5] = readColor(s);
        }
        if ((present & 0x40) != 0)
        {
            f[6] = s.getByte();
        }
        if ((present & 0x80) != 0)
        {
            f[7] = s.getByte();
        }
        if ((present & 0x100) != 0)
        {
            f[8] = s.getByte();
        }
        if ((present & 0x200) != 0)
        {
            f[9] = readColor(s);
        }
        if (surface != null)
        {
            // bRop2 is 1 (black) to 16 (white); the canvas numbers them from 0
            surface.drawLine(f[1], f[2], f[3], f[4], toRgb(f[9]), (f[6] - 1) & 0x0f);
        }
    }

    /**
     * the rectangle (f[0..3]) and colour (f[4]) fields OpaqueRect and MultiOpaqueRect share
     */
    private static void readRectAndColor(ByteStream s, int present, boolean delta, int[] f)
    {
        readRect(s, present, delta, f);
        // the colour bytes are separate fields
        if ((present & 0x10) != 0)
        {
            f[4] = (f[4] & 0xffff00) | s.getByte();
        }
        if ((present & 0x20) != 0)
        {
            f[4] = (f[4] & 0xff00ff) | s.getByte() << 8;
        }
        if ((present & 0x40) != 0)
        {
            f[4] = (f[4] & 0x00ffff) | s.getByte() << 16;
        }
    }

    private void readOpaqueRect(ByteStream s, int present, boolean delta)
    {
        int[] f = opaqueRect;
        readRectAndColor(s, present, delta, f);
        if (surface != null)
        {
            surface.fillRect(f[0], f[1], f[2], f[3], toRgb(f[4]));
        }
    }

    /**
     * reads a DELTA_RECTS list ([MS-RDPEGDI] 2.2.2.2.1.1.1.5) of count rectangles into x, y, w, h
     * quadruples
     */
    static int[] readDeltaRects(ByteStream s, int count)
    {
        int length = s.getShortLe();
        byte[] data = new byte[length];
        s.getBytes(data, 0, s.position(), length);
        s.skip(length);
        int[] rects = new int[count * 4];
        int[] offset = {(count + 1) / 2};
        int left = 0, top = 0, width = 0, height = 0;
        try
        {
            for (int i = 0; i < count; i++)
            {
                int zero = (data[i / 2] >> ((i & 1) == 0 ? 4 : 0)) & 0x0f;
                if ((zero & 0x8) == 0)
                {
                    left += ScreenCanvas.readVarInt(data, offset);
                }
                if ((zero & 0x4) == 0)
                {
                    top += ScreenCanvas.readVarInt(data, offset);
                }
                if ((zero & 0x2) == 0)
                {
                    width = ScreenCanvas.readVarInt(data, offset);
                }
                if ((zero & 0x1) == 0)
                {
                    height = ScreenCanvas.readVarInt(data, offset);
                }
                rects[i * 4] = left;
                rects[i * 4 + 1] = top;
                rects[i * 4 + 2] = width;
                rects[i * 4 + 3] = height;
            }
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            // a short list: the rectangles read so far stand
        }
        return rects;
    }

    private void readMultiOpaqueRect(ByteStream s, int present, boolean delta)
    {
        int[] f = multiRect;
        readRectAndColor(s, present, delta, f);
        if ((present & 0x80) != 0)
        {
            f[5] = s.getByte();
        }
        if ((present & 0x100) != 0)
        {
            int[] rects = readDeltaRects(s, f[5]);
            if (surface != null)
            {
                int color = toRgb(f[4]);
                for (int i = 0; i < f[5]; i++)
                {
                    surface.fillRect(rects[i * 4], rects[i * 4 + 1], rects[i * 4 + 2], rects[i * 4 + 3], color);
                }
            }
        }
    }

    private void readMultiDstBlt(ByteStream s, int present, boolean delta)
    {
        int[] f = multiDst;
        readRect(s, present, delta, f);
        if ((present & 0x10) != 0)
        {
            f[4] = s.getByte() & 0x0f;
        }
        if ((present & 0x20) != 0)
        {
            f[5] = s.getByte();
        }
        if ((present & 0x40) != 0)
        {
            int[] rects = readDeltaRects(s, f[5]);
            BitmapOp op = new BitmapOp();
            op.setRop(f[4]);
            for (int i = 0; i < f[5] && surface != null; i++)
            {
                setRect(op, rects, i);
                surface.drawBitmap(op);
            }
        }
    }

    private void readMultiPatBlt(ByteStream s, int present, boolean delta)
    {
        int[] f = multiPat;
        readRect(s, present, delta, f);
        if ((present & 0x10) != 0)
        {
            f[4] = patternRop(s.getByte());
        }
        if ((present & 0x20) != 0)
        {
            f[5] = readColor(s);
        }
        if ((present & 0x40) != 0)
        {
            f[6] = readColor(s);
        }
        int[] brush = new int[] {f[7], f[8], f[9], f[10]};
        readBrushFields(s, present, 0x80, brush, multiPatExtra);
        System.arraycopy(brush, 0, f, 7, 4);
        if ((present & 0x1000) != 0)
        {
            f[11] = s.getByte();
        }
        if ((present & 0x2000) != 0)
        {
            int[] rects = readDeltaRects(s, f[11]);
            Session op = new Session();
            op.setRop(f[4]);
            op.setBackColor(toRgb(f[5]));
            op.setForeColor(toRgb(f[6]));
            setBrush(op.getBrush(), brush, multiPatExtra);
            for (int i = 0; i < f[11] && surface != null; i++)
            {
                setRect(op, rects, i);
                surface.drawPattern(op);
            }
        }
    }

    private void readMultiScrBlt(ByteStream s, int present, boolean delta)
    {
        int[] f = multiScr;
        readRect(s, present, delta, f);
        if ((present & 0x10) != 0)
        {
            f[4] = s.getByte() & 0x0f;
        }
        if ((present & 0x20) != 0)
        {
            f[5] = readCoord(s, delta, f[5]);
        }
        if ((present & 0x40) != 0)
        {
            f[6] = readCoord(s, delta, f[6]);
        }
        if ((present & 0x80) != 0)
        {
            f[7] = s.getByte();
        }
        if ((present & 0x100) != 0)
        {
            int[] rects = readDeltaRects(s, f[7]);
            Record op = new Record();
            op.setRop(f[4]);
            for (int i = 0; i < f[7] && surface != null; i++)
            {
                // each destination rectangle takes its source at the same offset from the order's
                setRect(op, rects, i);
                op.setSrcX(f[5] + rects[i * 4] - f[0]);
                op.setSrcY(f[6] + rects[i * 4 + 1] - f[1]);
                surface.drawBitmapRegion(op);
            }
        }
    }

    private void readPolyline(ByteStream s, int present, boolean delta)
    {
        int[] f = polyline;
        if ((present & 0x01) != 0)
        {
            f[0] = readCoord(s, delta, f[0]);
        }
        if ((present & 0x02) != 0)
        {
            f[1] = readCoord(s, delta, f[1]);
        }
        if ((present & 0x04) != 0)
        {
            f[2] = s.getByte();
        }
        if ((present & 0x08) != 0)
        {
            f[3] = s.getShortLe();
        }
        if ((present & 0x10) != 0)
        {
            f[4] = readColor(s);
        }
        if ((present & 0x20) != 0)
        {
            f[5] = s.getByte();
        }
        if ((present & 0x40) != 0)
        {
            int length = s.getByte();
            byte[] data = new byte[length];
            s.getBytes(data, 0, s.position(), length);
            s.skip(length);
            int[] points = readDeltaPoints(data, f[5]);
            int x = f[0];
            int y = f[1];
            for (int i = 0; i < f[5] && surface != null; i++)
            {
                int nx = x + points[i * 2];
                int ny = y + points[i * 2 + 1];
                surface.drawLine(x, y, nx, ny, toRgb(f[4]), (f[2] - 1) & 0x0f);
                x = nx;
                y = ny;
            }
        }
    }

    /**
     * a DELTA_PTS list: two zero bits per point (x, y), then the non-zero deltas
     */
    static int[] readDeltaPoints(byte[] data, int count)
    {
        int[] points = new int[count * 2];
        int[] offset = {(count + 3) / 4};
        try
        {
            for (int i = 0; i < count; i++)
            {
                int zero = (data[i / 4] >> (6 - 2 * (i & 3))) & 3;
                points[i * 2] = (zero & 2) != 0 ? 0 : ScreenCanvas.readVarInt(data, offset);
                points[i * 2 + 1] = (zero & 1) != 0 ? 0 : ScreenCanvas.readVarInt(data, offset);
            }
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
        }
        return points;
    }

    private void readGlyphIndex(ByteStream s, int present)
    {
        int[] f = glyphIndex;
        int[] sizes = {1, 1, 1, 1, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2};
        for (int i = 0; i < sizes.length; i++)
        {
            if ((present & (1 << i)) != 0)
            {
                f[i] = sizes[i] == 1 ? s.getByte() : (sizes[i] == 2 ? signed16(s.getShortLe()) : readColor(s));
            }
        }
        int[] brush = new int[] {f[14], f[15], f[16], f[17]};
        readBrushFields(s, present, 0x4000, brush, glyphExtra);
        System.arraycopy(brush, 0, f, 14, 4);
        if ((present & 0x80000) != 0)
        {
            f[19] = signed16(s.getShortLe());
        }
        if ((present & 0x100000) != 0)
        {
            f[20] = signed16(s.getShortLe());
        }
        if ((present & 0x200000) != 0)
        {
            int length = s.getByte();
            byte[] data = new byte[length];
            s.getBytes(data, 0, s.position(), length);
            s.skip(length);
            // BackColor is the text colour, ForeColor the one of the opaque rectangle
            if (surface != null && f[12] > f[10])
            {
                surface.fillRect(f[10], f[11], f[12] - f[10], f[13] - f[11], toRgb(f[5]));
            }
            drawGlyphs(f[0], f[1], f[2], f[19], f[20], data, toRgb(f[4]));
        }
    }

    private void readFastIndex(ByteStream s, int present, boolean delta, int type)
    {
        int[] f = fastIndex;
        if ((present & 0x01) != 0)
        {
            f[0] = s.getByte();
        }
        if ((present & 0x02) != 0)
        {
            // ulCharInc, flAccel
            f[2] = s.getByte();
            f[1] = s.getByte();
        }
        if ((present & 0x04) != 0)
        {
            f[3] = readColor(s);
        }
        if ((present & 0x08) != 0)
        {
            f[4] = readColor(s);
        }
        for (int i = 0; i < 10; i++)
        {
            if ((present & (0x10 << i)) != 0)
            {
                f[5 + i] = readCoord(s, delta, f[5 + i]);
            }
        }
        if ((present & 0x4000) != 0)
        {
            int length = s.getByte();
            byte[] data = new byte[length];
            s.getBytes(data, 0, s.position(), length);
            s.skip(length);
            if (type == FAST_GLYPH)
            {
                // one glyph, defined here and cached
                if (length < 1)
                {
                    return;
                }
                int index = data[0] & 0xff;
                if (length > 1 && cache != null)
                {
                    int[] p = {1};
                    int gx = readTwoByteSigned(data, p);
                    int gy = readTwoByteSigned(data, p);
                    int cx = readTwoByteUnsigned(data, p);
                    int cy = readTwoByteUnsigned(data, p);
                    int size = ((cx + 7) / 8) * cy;
                    if (p[0] + size <= length)
                    {
                        byte[] mask = new byte[size];
                        System.arraycopy(data, p[0], mask, 0, size);
                        cache.putBrush(new Brush(f[0], index, gx, gy, cx, cy, mask));
                    }
                }
                data = new byte[] {(byte) index};
            }
            if (surface != null && f[11] > f[9] && f[12] > f[10])
            {
                surface.fillRect(f[9], f[10], f[11] - f[9], f[12] - f[10], toRgb(f[4]));
            }
            drawGlyphs(f[0], f[1], f[2], f[13], f[14], data, toRgb(f[3]));
        }
    }

    private static int readTwoByteSigned(byte[] data, int[] p)
    {
        int b = data[p[0]++] & 0xff;
        int v = b & 0x3f;
        if ((b & 0x80) != 0)
        {
            v = v << 8 | (data[p[0]++] & 0xff);
        }
        return (b & 0x40) != 0 ? -v : v;
    }

    private static int readTwoByteUnsigned(byte[] data, int[] p)
    {
        int b = data[p[0]++] & 0xff;
        if ((b & 0x80) != 0)
        {
            return (b & 0x7f) << 8 | (data[p[0]++] & 0xff);
        }
        return b;
    }

    /**
     * draws the glyph run of a glyph order: cache indexes, each followed by an x delta unless
     * the advance is fixed (ulCharInc, or SO_CHAR_INC_EQUAL_BM_BASE), and the fragment
     * commands 0xFF (store the bytes so far) and 0xFE (replay a stored fragment), the fragments
     * kept in the cache's fragment blocks
     */
    private void drawGlyphs(int cacheId, int flAccel, int charInc, int x, int y, byte[] data, int color)
    {
        if (cache == null || surface == null)
        {
            return;
        }
        int start = 0;
        int i = 0;
        while (i < data.length)
        {
            int b = data[i] & 0xff;
            if (b == 0xff)
            {
                if (i + 1 < data.length)
                {
                    int id = data[i + 1] & 0xff;
                    int size = i + 2 < data.length ? data[i + 2] & 0xff : 0;
                    int from = Math.max(start, i - size);
                    byte[] fragment = new byte[i - from];
                    System.arraycopy(data, from, fragment, 0, fragment.length);
                    cache.putBlock(id, new DataBlock(fragment.length, fragment));
                }
                i += 3;
                start = i;
                continue;
            }
            if (b == 0xfe)
            {
                int id = i + 1 < data.length ? data[i + 1] & 0xff : 0;
                i += 2;
                if (charInc == 0 && (flAccel & 0x20) == 0 && i < data.length)
                {
                    int d = data[i++] & 0xff;
                    if (d == 0x80 && i + 1 < data.length)
                    {
                        d = signed16((data[i] & 0xff) | (data[i + 1] & 0xff) << 8);
                        i += 2;
                    }
                    x += d;
                }
                DataBlock fragment = cache.getBlock(id);
                if (fragment != null)
                {
                    x = drawGlyphRun(cacheId, flAccel, charInc, x, y, fragment.getData(), color);
                }
                start = i;
                continue;
            }
            int end = i + 1;
            if (charInc == 0 && (flAccel & 0x20) == 0 && end < data.length)
            {
                end += (data[end] & 0xff) == 0x80 ? 3 : 1;
            }
            byte[] one = new byte[Math.min(end, data.length) - i];
            System.arraycopy(data, i, one, 0, one.length);
            x = drawGlyphRun(cacheId, flAccel, charInc, x, y, one, color);
            i = end;
        }
    }

    private int drawGlyphRun(int cacheId, int flAccel, int charInc, int x, int y, byte[] run, int color)
    {
        int i = 0;
        while (i < run.length)
        {
            int index = run[i++] & 0xff;
            if (charInc == 0 && (flAccel & 0x20) == 0 && i < run.length)
            {
                int d = run[i++] & 0xff;
                if (d == 0x80 && i + 1 < run.length)
                {
                    d = signed16((run[i] & 0xff) | (run[i + 1] & 0xff) << 8);
                    i += 2;
                }
                else
                {
                    d = (byte) d;
                }
                if ((flAccel & 0x04) != 0)
                {
                    y += d;
                }
                else
                {
                    x += d;
                }
            }
            Brush glyph = cache.getBrush(cacheId, index);
            if (glyph == null)
            {
                continue;
            }
            if (glyph.width > 0 && glyph.height > 0 && glyph.data.length > 0)
            {
                surface.drawBitmapMask(0, x + glyph.x, y + glyph.y, glyph.width, glyph.height, glyph.data, color, color);
            }
            if ((flAccel & 0x20) != 0)
            {
                x += glyph.width;
            }
            else if (charInc != 0)
            {
                x += charInc;
            }
        }
        return x;
    }

    /**
     * reads the fields of the orders not drawn (DrawNineGrid, SaveBitmap, polygons, ellipses)
     * to keep the position
     */
    private void skipOther(ByteStream s, int type, int present, boolean delta)
    {
        // field sizes: 0 = coordinate, n = n bytes, -1 = colour, -2 = list with 1-byte length,
        // -3 = list with 2-byte length
        int[] sizes;
        switch (type)
        {
            case DRAWNINEGRID:
                sizes = new int[] {0, 0, 0, 0, 2};
                break;
            case MULTI_DRAWNINEGRID:
                sizes = new int[] {0, 0, 0, 0, 2, 1, -3};
                break;
            case SAVEBITMAP:
                sizes = new int[] {4, 0, 0, 0, 0, 1};
                break;
            case POLYGON_SC:
                sizes = new int[] {0, 0, 1, 1, -1, 1, -2};
                break;
            case POLYGON_CB:
                sizes = new int[] {0, 0, 1, 1, -1, -1, 1, 1, 1, 1, 7, 1, -2};
                break;
            case ELLIPSE_SC:
                sizes = new int[] {0, 0, 0, 0, 1, 1, -1};
                break;
            default:
                sizes = new int[] {0, 0, 0, 0, 1, 1, -1, -1, 1, 1, 1, 1, 7};
                break;
        }
        for (int i = 0; i < sizes.length; i++)
        {
            if ((present & (1 << i)) == 0)
            {
                continue;
            }
            switch (sizes[i])
            {
                case 0:
                    other[i] = readCoord(s, delta, other[i]);
                    break;
                case -1:
                    readColor(s);
                    break;
                case -2:
                    s.skip(s.getByte());
                    break;
                case -3:
                    s.skip(s.getShortLe());
                    break;
                default:
                    s.skip(sizes[i]);
                    break;
            }
        }
    }

    // ---- secondary orders ----

    private void processSecondary(ByteStream s)
    {
        int length = signed16(s.getShortLe());
        int extraFlags = s.getShortLe();
        int type = s.getByte();
        int next = s.position() + length + 7;
        try
        {
            switch (type)
            {
                case 0:
                case 2:
                    readCacheBitmap(s, extraFlags, type == 2);
                    break;
                case 1:
                    readColorTable(s);
                    break;
                case 3:
                    readCacheGlyph(s, extraFlags);
                    break;
                case 4:
                case 5:
                    readCacheBitmapRev2(s, extraFlags, type == 5);
                    break;
                case 7:
                    readCacheBrush(s);
                    break;
                default:
                    break;
            }
        }
        catch (RuntimeException ex)
        {
            System.out.println("Secondary order " + type + " failed: " + ex);
        }
        s.seek(next);
    }

    private int bitmapBpp(int bpp)
    {
        return bpp == 0 ? owner.clipboard.colorDepth : bpp;
    }

    /**
     * the pixels of a cached bitmap, compressed or raw (rows bottom-up)
     */
    private int[] readBitmapData(ByteStream s, int width, int height, int bpp, int length, boolean compressed, boolean header)
    {
        int Bpp = (bpp + 7) / 8;
        if (compressed)
        {
            if (header)
            {
                s.skip(2);
                int body = s.getShortLe();
                s.skip(4);
                length = body;
            }
            if (Bpp == 1)
            {
                byte[] indexes = ThrottledPipeline.readRleBitmap(width, height, length, s);
                return ThrottledPipeline.convertPixels(indexes, 1, owner, bpp);
            }
            return ThrottledPipeline.decodeBitmap(width, height, length, s, Bpp, owner, bpp);
        }
        int rowLength = width * Bpp;
        byte[] raw = new byte[rowLength * height];
        for (int row = 0; row < height; row++)
        {
            s.getBytes(raw, (height - 1 - row) * rowLength, s.position(), rowLength);
            s.skip(rowLength);
        }
        return ThrottledPipeline.convertPixels(raw, Bpp, owner, bpp);
    }

    private void readCacheBitmap(ByteStream s, int extraFlags, boolean compressed)
    {
        int cacheId = s.getByte();
        s.skip(1);
        int width = s.getByte();
        int height = s.getByte();
        int bpp = bitmapBpp(s.getByte());
        int length = s.getShortLe();
        int cacheIndex = s.getShortLe();
        boolean header = compressed && (extraFlags & 0x0400) == 0;
        int[] pixels = readBitmapData(s, width, height, bpp, header ? length - 8 : length, compressed, header);
        if (pixels != null && cache != null)
        {
            cache.putBitmap(cacheId, cacheIndex, new ThrottledPipeline(pixels, width, height), 0);
        }
    }

    private static int readTwoByteUnsigned(ByteStream s)
    {
        int b = s.getByte();
        return (b & 0x80) != 0 ? (b & 0x7f) << 8 | s.getByte() : b;
    }

    private void readCacheBitmapRev2(ByteStream s, int extraFlags, boolean compressed)
    {
        int cacheId = extraFlags & 0x07;
        int bppId = (extraFlags >> 3) & 0x0f;
        int flags = extraFlags >> 7;
        int[] depths = {0, 0, 0, 8, 16, 24, 32};
        int bpp = bppId < depths.length && depths[bppId] != 0 ? depths[bppId] : owner.clipboard.colorDepth;
        if (bpp == 16 && owner.clipboard.colorDepth == 15)
        {
            bpp = 15;
        }
        if ((flags & 0x02) != 0)
        {
            // persistent key
            s.skip(8);
        }
        int width = readTwoByteUnsigned(s);
        int height = (flags & 0x01) != 0 ? width : readTwoByteUnsigned(s);
        int b = s.getByte();
        int length = b & 0x3f;
        for (int i = 0; i < (b >> 6); i++)
        {
            length = length << 8 | s.getByte();
        }
        int cacheIndex = readTwoByteUnsigned(s);
        if ((flags & 0x10) != 0)
        {
            // not cached: the waiting list slot
            cacheIndex = 32767;
        }
        boolean header = compressed && (flags & 0x08) == 0;
        int[] pixels = readBitmapData(s, width, height, bpp, length, compressed, header);
        if (pixels != null && cache != null)
        {
            cache.putBitmap(cacheId, cacheIndex, new ThrottledPipeline(pixels, width, height), 0);
        }
    }

    private void readColorTable(ByteStream s)
    {
        int index = s.getByte();
        int count = s.getShortLe();
        byte[] r = new byte[count];
        byte[] g = new byte[count];
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++)
        {
            b[i] = (byte) s.getByte();
            g[i] = (byte) s.getByte();
            r[i] = (byte) s.getByte();
            s.skip(1);
        }
        if (cache != null && count > 0)
        {
            cache.setPalette(index, new IndexColorModel(8, count, r, g, b));
        }
    }

    private void readCacheGlyph(ByteStream s, int extraFlags)
    {
        int cacheId = s.getByte();
        int count = s.getByte();
        for (int i = 0; i < count; i++)
        {
            int index = s.getShortLe();
            int x = signed16(s.getShortLe());
            int y = signed16(s.getShortLe());
            int cx = s.getShortLe();
            int cy = s.getShortLe();
            int size = ((cx + 7) / 8) * cy;
            byte[] mask = new byte[size];
            s.getBytes(mask, 0, s.position(), size);
            // the mask is padded to 4 bytes
            s.skip((size + 3) & ~3);
            if (cache != null)
            {
                cache.putBrush(new Brush(cacheId, index, x, y, cx, cy, mask));
            }
        }
    }

    private void readCacheBrush(ByteStream s)
    {
        int index = s.getByte();
        int format = s.getByte();
        int cx = s.getByte();
        int cy = s.getByte();
        s.skip(1);
        int length = s.getByte();
        byte[] data;
        if (format == 1)
        {
            // 8 rows of one byte, bottom row first
            data = new byte[8];
            for (int row = 0; row < 8 && row < length; row++)
            {
                data[7 - row] = (byte) s.getByte();
            }
        }
        else
        {
            int Bpp = format - 2;
            int full = 8 * 8 * Bpp;
            data = new byte[full];
            byte[] raw = new byte[length];
            s.getBytes(raw, 0, s.position(), length);
            s.skip(length);
            if (length >= full)
            {
                for (int row = 0; row < 8; row++)
                {
                    System.arraycopy(raw, row * 8 * Bpp, data, (7 - row) * 8 * Bpp, 8 * Bpp);
                }
            }
            else
            {
                // compressed: 2-bit palette indexes (16 bytes, bottom row first), then the palette
                for (int row = 0; row < 8; row++)
                {
                    for (int col = 0; col < 8; col++)
                    {
                        int bits = (raw[row * 2 + col / 4] >> (6 - 2 * (col % 4))) & 3;
                        int from = 16 + bits * Bpp;
                        for (int k = 0; k < Bpp && from + k < raw.length; k++)
                        {
                            data[((7 - row) * 8 + col) * Bpp + k] = raw[from + k];
                        }
                    }
                }
            }
        }
        if (cache != null)
        {
            cache.putBrushEntry(format == 1 ? 1 : 2, index, new BrushEntry(format, data));
        }
    }

    // ---- alternate secondary orders ----

    private boolean processAltSecondary(ByteStream s, int type)
    {
        switch (type)
        {
            case 0x00:
                // switch surface
                s.skip(2);
                return true;
            case 0x01:
            {
                // create offscreen bitmap
                int flags = s.getShortLe();
                s.skip(4);
                if ((flags & 0x8000) != 0)
                {
                    s.skip(2 * s.getShortLe());
                }
                return true;
            }
            case 0x0d:
                // frame marker
                s.skip(4);
                return true;
            default:
                System.out.println("Alternate secondary order " + type + " not supported, rest of the update skipped");
                return false;
        }
    }

    public void close()
    {
        surface = null;
        cache = null;
    }
}
