/*
 * Widens an assembled 15-bit value the same way as Rgb555Reader: 0x001F gives 0x0000FF.
 */
package solvotix.tsweb.juergenwagner;

public final class Rgb555ToRgb implements PixelConverter {


    @Override
    public final int convert(int v) {
        int r = (v >> 7) & 0xf8;
        int g = (v >> 2) & 0xf8;
        int b = (v << 3) & 0xff;
        return ((r | (r >> 5)) << 16) | ((g | (g >> 5)) << 8) | (b | (b >> 5));
    }
}
