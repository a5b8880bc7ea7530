package solvotix.tsweb.juergenwagner;

/**
 * A cached glyph (Cache Glyph secondary order, [MS-RDPEGDI] 2.2.2.2.1.2.5): its cache and index,
 * the origin offset, the size and the 1-bit mask (rows padded to whole bytes).
 */
public final class Brush
{
    private final int cacheId;
    private final int index;
    final int x;
    final int y;
    final int width;
    final int height;
    final byte[] data;

    public Brush(int cacheId, int index, int x, int y, int width, int height, byte[] data)
    {
        this.cacheId = cacheId;
        this.index = index;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public int getCacheId()
    {
        return cacheId;
    }

    public int getIndex()
    {
        return index;
    }
}
