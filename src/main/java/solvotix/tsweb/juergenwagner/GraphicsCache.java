/*
 * Keeps a session's drawing resources in fixed-size tables addressed by index: bitmap pages,
 * offscreen images, cursors, brushes, data blocks, brush entries, palettes and one flat pixel
 * buffer. Each put and get checks its indexes against the table bounds, so an out-of-range store
 * does nothing and an out-of-range lookup yields null. The offscreen paths also print a message.
 * Bitmap page sizes come from the session given to the constructor, and clear and release drop all
 * tables at once.
 */
package solvotix.tsweb.juergenwagner;

import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

public final class GraphicsCache
{
    /**
     * Indexed by cache ID and then by cell; the session constructor sizes it and the no-argument
     * constructor leaves it null.
     */
    private ThrottledPipeline[][] bitmapPages = null;

    private BufferedImage[] offscreenBitmaps = null;

    /**
     * One bitmap for each cache ID from 0 to 2, reached through location 32767 in getBitmap and
     * putBitmap.
     */
    private ThrottledPipeline[] sharedBitmaps = new ThrottledPipeline[3];

    private Cursor[] cursors = new Cursor[32];

    /**
     * Twelve brush caches of 256 cells each; putBrush and getBrush bound the cell by the length of
     * row 0, which matches every row here.
     */
    private Brush[][] brushes = new Brush[12][256];

    private DataBlock[] blocks = new DataBlock[256];

    /**
     * A flat store of 921600 ints, which putPixels and getPixels address as rectangles laid out
     * row after row from an offset.
     */
    private int[] pixelBuffer = new int[786432 + 135168];

    /**
     * Row 0 holds brush entries of type 1 and row 1 those of every other type, with 64 cells per
     * row.
     */
    private BrushEntry[][] brushEntries = new BrushEntry[2][64];

    private static int paletteSlots = 6;
    private IndexColorModel[] palettes = new IndexColorModel[paletteSlots];

    private RdpSession config = null;

    public static int defaultPageCount = 853;


    public final void clear()
    {
        this.bitmapPages = null;
        this.cursors = null;
        this.brushes = null;
        this.blocks = null;
        this.pixelBuffer = null;
        this.palettes = null;
        this.sharedBitmaps = null;
        this.offscreenBitmaps = null;
        this.brushEntries = null;
    }



    /**
     * Leaves the bitmap pages and the offscreen table unallocated; only the session constructor
     * creates them.
     */
    public GraphicsCache()
    {
    }

    /**
     * Caches 0 and 1 get 120 cells each and cache 2 gets defaultPageCount cells, or 512 with
     * smallCache, and 100 offscreen slots are made. The session must be non-null because its
     * smallCache flag is read.
     */
    public GraphicsCache(RdpSession config)
    {
        this.config = config;
        int nbitmaps = defaultPageCount;
        if (this.config.smallCache)
            nbitmaps = 512;

        this.bitmapPages = new ThrottledPipeline[3][];
        this.bitmapPages[0] = new ThrottledPipeline[120];
        this.bitmapPages[1] = new ThrottledPipeline[120];
        this.bitmapPages[2] = new ThrottledPipeline[nbitmaps];
        this.offscreenBitmaps = new BufferedImage[100];
    }

    /**
     * Returns the cell count of a bitmap cache, or 0 for an ID outside 0 to 2; for example,
     * pageCount(2) is 853 with the default settings.
     */
    public final int pageCount(int cacheID)
    {
        if ((cacheID < 0) || (cacheID >= this.bitmapPages.length))
            return 0;

        return this.bitmapPages[cacheID].length;
    }

    public final void release()
    {
        this.clear();
        this.config = null;
    }

    public final void setPalette(int iPalette, IndexColorModel palette)
    {
        if ((iPalette >= 0) && (iPalette < this.palettes.length))
            this.palettes[iPalette] = palette;
    }

    public final BufferedImage getOffscreenBitmap(int iOffscreen)
    {
        if ((iOffscreen >= 0) && (iOffscreen < this.offscreenBitmaps.length))
            return this.offscreenBitmaps[iOffscreen];

        System.out.println("Could not get offscreen Bitmap!");
        return null;
    }

    /**
     * A location inside the page is tried first, and 32767 is looked at only when the location
     * falls outside it. That value lies beyond the page sizes the constructor sets.
     */
    public final ThrottledPipeline getBitmap(int cacheID, int location)
    {
        ThrottledPipeline bitmap = null;

        if ((cacheID >= 0) && (cacheID < this.bitmapPages.length) &&
                (location >= 0) && (location < this.bitmapPages[cacheID].length))
            bitmap = this.bitmapPages[cacheID][location];
        // location 32767 addresses the single shared bitmap of a cache
        else if ((cacheID >= 0) && (cacheID < this.sharedBitmaps.length) && (location == 32767))
            bitmap = this.sharedBitmaps[cacheID];

        return bitmap;
    }

    public final void setOffscreenBitmap(int iOffscreen, BufferedImage Bitmap)
    {
        if ((iOffscreen >= 0) && (iOffscreen < this.offscreenBitmaps.length))
            this.offscreenBitmaps[iOffscreen] = Bitmap;
        else
            System.out.println("Could not put offscreen Bitmap!");
    }

    /**
     * Cache ID 255 turns the bitmap into a new RGB image stored as offscreen image number
     * location. Other IDs fill a page cell or, for location 32767, the shared slot of that cache.
     */
    public final void putBitmap(int cacheID, int location, ThrottledPipeline Bitmap, int flags)
    {
        // cache ID 255 stores the bitmap as an offscreen image
        if (cacheID == 255)
        {
            BufferedImage image;
            image = new BufferedImage(Bitmap.getWidth(), Bitmap.getHeight(), BufferedImage.TYPE_INT_RGB);

            // The scan stride equals the width, so getRgbData must supply width times height ints
            // in row order.
            image.setRGB(0, 0,
                    Bitmap.getWidth(), Bitmap.getHeight(),
                    Bitmap.getRgbData(), 0,
                    Bitmap.getWidth());

            this.setOffscreenBitmap(location, image);

            return;
        }

        ThrottledPipeline oldbitmap;

        if ((cacheID >= 0) && (cacheID < this.bitmapPages.length) &&
                (location >= 0) && (location < this.bitmapPages[cacheID].length))
        {
            // A bitmap replaced in a page cell is disposed before the new one takes its place; the
            // shared slot is simply overwritten.
            if ((oldbitmap = this.bitmapPages[cacheID][location]) != null)
                oldbitmap.dispose();

            this.bitmapPages[cacheID][location] = Bitmap;
        }
        else if ((cacheID >= 0) && (cacheID < this.sharedBitmaps.length) && (location == 32767))
            this.sharedBitmaps[cacheID] = Bitmap;

    }

    public final void setCursor(int iCursor, Cursor cursor)
    {
        if ((iCursor >= 0) && (iCursor < this.cursors.length))
            this.cursors[iCursor] = cursor;
    }

    public final void putBrush(Brush brush)
    {
        if ((brush.getCacheId() >= 0) && (brush.getCacheId() < this.brushes.length) &&
                (brush.getIndex() >= 0) && (brush.getIndex() < this.brushes[0].length))
            this.brushes[brush.getCacheId()][brush.getIndex()] = brush;
    }

    public final Brush getBrush(int cacheID, int location)
    {
        Brush brush;

        if ((cacheID >= 0) && (cacheID < this.brushes.length) &&
                (location >= 0) && (location < this.brushes[0].length))
        {
            brush = null;
            if ((brush = this.brushes[cacheID][location]) != null)
                return brush;
        }

        return null;
    }

    public final DataBlock getBlock(int location)
    {
        DataBlock block;

        // A block whose data array is null counts as absent, so the caller gets null just as for
        // an empty or out-of-range slot.
        if ((location >= 0) && (location < this.blocks.length) && ((block = this.blocks[location]) != null) &&
                (block.getData() != null))
            return block;
        return null;
    }

    public final void putBlock(int location, DataBlock data)
    {
        if ((location >= 0) && (location < this.blocks.length))
            this.blocks[location] = data;
    }

    /**
     * Each row of width ints lands directly after the previous one. For offset 100, width 4 and
     * height 2, pixels[0..3] go to 100..103 and pixels[4..7] go to 104..107.
     */
    public final void putPixels(int offset, int width, int height, int[] pixels)
    {
        int area;
        int posSrc;

        area = width * height;

        posSrc = 0;

        // An offset below zero or past the buffer end is replaced by 0 rather than rejected.
        if ((offset < 0) || (offset > this.pixelBuffer.length))
            offset = 0;

        // The end check uses long arithmetic, so a large width times height cannot wrap around and
        // pass. A negative size or a rectangle reaching past the end stores nothing.
        if ((width >= 0) && (height >= 0) &&
                ((long) offset + (long) width * height) <= this.pixelBuffer.length)
            for (int row = 0; row < height; row++)
            {
                try
                {
                    System.arraycopy(pixels, posSrc, this.pixelBuffer, offset, width);
                }
                catch (Exception e)
                {

                }
                offset += width;
                posSrc += width;
            }

    }


    /**
     * Reads back a rectangle in the putPixels layout into a new array of width times height ints,
     * with the same offset reset and bounds rule. Returns null when the rectangle does not fit.
     */
    public final int[] getPixels(int offset, int width, int height)
    {
        int area;
        int posSrc;
        int[] pixels;

        area = width * height;

        posSrc = 0;

        if ((offset < 0) || (offset > this.pixelBuffer.length))
            offset = 0;

        if ((width >= 0) && (height >= 0) &&
                ((long) offset + (long) width * height) <= this.pixelBuffer.length)
        {
            pixels = new int[area];

            for (int row = 0; row < height; row++)
            {
                System.arraycopy(this.pixelBuffer, offset, pixels, posSrc, width);
                offset += width;
                posSrc += width;
            }

            return pixels;
        }
        else
            return null;
    }

    /**
     * Type 1 selects row 0 and any other type selects row 1; the index is checked against 64.
     */
    public final void putBrushEntry(int type, int iItem, BrushEntry entry)
    {
        int cacheID = 0;

        if (type == 1)
            cacheID = 0;
        else
            cacheID = 1;

        if ((iItem >= 0) && (iItem < this.brushEntries[0].length))
            this.brushEntries[cacheID][iItem] = entry;

    }

    /**
     * Uses the same type-to-row mapping as putBrushEntry, so types 2 and 7, for example, read the
     * same row.
     */
    public final BrushEntry getBrushEntry(int type, int iItem)
    {
        int cacheID = 0;
        BrushEntry entry = null;

        if (type == 1)
            cacheID = 0;
        else
            cacheID = 1;

        if ((iItem >= 0) && (iItem < this.brushEntries[0].length))
            entry = this.brushEntries[cacheID][iItem];

        return entry;
    }
}
