package solvotix.tsweb.juergenwagner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import solvotix.tsweb.juergenwagner.compression.BulkDecompressor;

/**
 * Interleaved RLE and planar bitmap decoding, MPPC, raster operations and order field decoding.
 */
public class ScreenDecodingTest
{
    @Test
    public void rleColourImageBackgroundAndForegroundRuns()
    {
        int a = 0xf800, b = 0x07e0, c = 0x001f, d = 0xffff;
        byte[] rle = {(byte) 0x84, (byte) a, (byte) (a >> 8), (byte) b, (byte) (b >> 8), (byte) c, (byte) (c >> 8), (byte) d, (byte) (d >> 8),
            0x04, (byte) 0xc4, 0x1f, 0x00};
        int[] px = ThrottledPipeline.decodeBitmap(rle, 0, rle.length, 4, 3, 2, 16);
        // the bottom row comes first in the stream and last in the result
        assertArrayEquals(new int[] {0xff0000, 0x00ff00, 0x0000ff, 0xffffff}, java.util.Arrays.copyOfRange(px, 8, 12));
        assertArrayEquals(new int[] {0xff0000, 0x00ff00, 0x0000ff, 0xffffff}, java.util.Arrays.copyOfRange(px, 4, 8));
        assertEquals(ThrottledPipeline.convert16(a ^ 0x1f), px[0]);
        assertEquals(ThrottledPipeline.convert16(0xffe0), px[3]);
    }

    @Test
    public void rleFirstLineOrders()
    {
        byte[] rle = {0x02, 0x41, 0x05, 0x62, 0x34, 0x12, (byte) 0xfd, (byte) 0xfe, (byte) 0xe1, 0x11, 0x11, 0x22, 0x22};
        int[] raw = ThrottledPipeline.decodeInterleaved(rle, 0, rle.length, 16, 1, 2);
        assertArrayEquals(new int[] {0, 0, 0xffff, 0, 0xffff, 0, 0, 0, 0, 0, 0x1234, 0x1234, 0xffff, 0, 0x1111, 0x2222}, raw);
    }

    @Test
    public void planarRawAndRle()
    {
        int[] raw = ThrottledPipeline.decodePlanar(new byte[] {0x20, 10, 20, 30, 40, 50, 60, 0}, 0, 8, 2, 1);
        assertArrayEquals(new int[] {10 << 16 | 30 << 8 | 50, 20 << 16 | 40 << 8 | 60}, raw);
        // per row: one raw value and a run of three (control 0x13); the blue plane's second row adds 1
        byte[] rle = {0x30, 0x13, 5, 0x13, 0, 0x13, 7, 0x13, 0, 0x13, 9, 0x13, 2};
        int[] px = ThrottledPipeline.decodePlanar(rle, 0, rle.length, 4, 2);
        assertArrayEquals(new int[] {5 << 16 | 7 << 8 | 10, 5 << 16 | 7 << 8 | 10, 5 << 16 | 7 << 8 | 10, 5 << 16 | 7 << 8 | 10,
            5 << 16 | 7 << 8 | 9, 5 << 16 | 7 << 8 | 9, 5 << 16 | 7 << 8 | 9, 5 << 16 | 7 << 8 | 9}, px);
    }

    @Test
    public void mppcLiteralsAndCopies()
    {
        // "abcabcabc": literals a b c, then copy offset 3 length 6 (11111 000011, 10 + 2 bits 10)
        // a=01100001 b=01100010 c=01100011 | 11111000011 | 110110 -> padded
        String bits = "011000010110001001100011" + "11111000011" + "1010";
        byte[] data = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++)
        {
            if (bits.charAt(i) == '1')
            {
                data[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        BulkDecompressor d = new BulkDecompressor();
        Object[] params = new Object[3];
        ByteStream out = d.decompress(new ByteStream(data), data.length, 0x20 | 0x80 | 1, params);
        byte[] got = new byte[out.getLength()];
        out.getBytes(got, 0, 0, got.length);
        assertEquals("abcabcabc", new String(got));
        assertEquals(9, ((int[]) params[2])[1]);
    }

    @Test
    public void rasterOperations()
    {
        assertEquals(0xff00ff, BackendHandler.rop(0x6, 0x00ff00, 0xffffff));
        assertEquals(0x003400, BackendHandler.rop(0x8, 0x123456, 0x00ff00));
        assertEquals(0, BackendHandler.rop(0x0, 1, 2));
        assertEquals(0xffffff, BackendHandler.rop(0xf, 1, 2));
        assertEquals(0xffff00, BackendHandler.rop(0x5, 0x0000ff, 0));
        assertEquals(2, BackendHandler.rop(0xc, 1, 2));
        assertEquals(0xc, InputChannel2.patternRop(0xf0));
        assertEquals(0x6, InputChannel2.patternRop(0x5a));
    }

    @Test
    public void deltaRectsAndPoints()
    {
        byte[] list = {6, 0, 0x0f, 0, 5, 10, 20, 0x45};
        int[] rects = InputChannel2.readDeltaRects(new ByteStream(list), 2);
        assertArrayEquals(new int[] {0, 5, 10, 20, 0, 5, 10, 20}, rects);
        // one point: zero bits 00, dx = 0x45 (-59), dy = 0x81 0x10 (272)
        int[] points = InputChannel2.readDeltaPoints(new byte[] {0, 0x45, (byte) 0x81, 0x10}, 1);
        assertArrayEquals(new int[] {-59, 272}, points);
    }

    @Test
    public void orderBoundsAbsoluteThenDelta()
    {
        RdpSession session = new RdpSession();
        session.clipboard.colorDepth = 24;
        session.socket = new NoBrowser();
        RdpWebSession canvas = new RdpWebSession(64, 64, session);
        InputChannel2 orders = new InputChannel2(session);
        orders.setSurface(canvas);
        // OpaqueRect 0,0 20x20 red, clipped by the bounds 0,0 - 9,9 (absolute)
        byte[] first = {0x0d, 0x0a, 0x7f, 0x0f, 0, 0, 0, 0, 9, 0, 9, 0, 0, 0, 0, 0, 20, 0, 20, 0, 0, 0, (byte) 0xff};
        // the same rectangle, one colour byte changed, bounds moved by +10 each (one-byte deltas)
        byte[] second = {0x05, 0x10, (byte) 0xf0, 10, 10, 10, 10, (byte) 0xff};
        byte[] update = new byte[first.length + second.length];
        System.arraycopy(first, 0, update, 0, first.length);
        System.arraycopy(second, 0, update, first.length, second.length);
        orders.processOrders(new ByteStream(update), 2);
        java.awt.image.BufferedImage img = canvas.renderBuffer.cropBuffer(0, 0, 64, 64);
        assertEquals(0xff0000, img.getRGB(5, 5) & 0xffffff);
        assertEquals(0xff00ff, img.getRGB(15, 15) & 0xffffff);
        assertEquals(0, img.getRGB(25, 25) & 0xffffff);
        assertEquals(0, img.getRGB(15, 5) & 0xffffff);
        canvas.shutdown();
    }

    /** Test support: a browser session that is never writable, so the canvas only draws. */
    private static final class NoBrowser extends com.selranex.socketjw.ClientSession
    {
        public void send(String text) { }
        public void send(String text, boolean fromQueue) { }
        public void close() { }
        public boolean isActive() { return false; }
        public boolean canWrite() { return false; }
        public org.jboss.netty.buffer.ChannelBuffer wrapBytes(byte[] bytes, String label) { return null; }
        public org.jboss.netty.buffer.ChannelBuffer wrapChunks(byte[][] bytes, String label) { return null; }
        public void enqueueArrays(Object[] bins, int[] indices, String[] labels, int count, String firstText, boolean fromQueue) { }
        public org.jboss.netty.channel.ChannelFuture write(org.jboss.netty.buffer.ChannelBuffer buffer) { return null; }
        public org.jboss.netty.channel.ChannelHandlerContext getWriteContext() { return null; }
    }
}
