/*
 * Reads a little-endian 5-5-5 pixel and widens each channel to 8 bits by repeating its top bits:
 * bytes FF 7F give 0xFFFFFF.
 */
package solvotix.tsweb.juergenwagner;

public final class Rgb555Reader implements PixelReader {


    @Override
    public final int readPixel(byte[] b, int pos) {
        int v = (b[pos++] & 0xff);
        v = ((b[pos++] & 0xff) << 8) | v;

        int r = (v >> 7) & 0xf8;
        int g = (v >> 2) & 0xf8;
        int bl = (v << 3) & 0xff;
        return ((r | (r >> 5)) << 16) | ((g | (g >> 5)) << 8) | (bl | (bl >> 5));
    }
}
