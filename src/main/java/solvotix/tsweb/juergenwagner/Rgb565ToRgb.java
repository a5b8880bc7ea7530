/*
 * Converts an assembled 5-6-5 value, widening as Rgb565Reader does: 0x07E0 gives 0x00FF00.
 */
package solvotix.tsweb.juergenwagner;

public final class Rgb565ToRgb implements PixelConverter {


    @Override
    public final int convert(int v) {
        int r = (v >> 8) & 0xf8;
        int g = (v >> 3) & 0xfc;
        int b = (v << 3) & 0xff;
        return ((r | (r >> 5)) << 16) | ((g | (g >> 6)) << 8) | (b | (b >> 5));
    }

}
