/*
 * Returns the byte at pos as unsigned, so 0xF0 gives 240.
 */
package solvotix.tsweb.juergenwagner;

public final class Indexed8Reader implements PixelReader {


    @Override
    public final int readPixel(byte[] b, int pos) {
        return b[pos] & 0xff;
    }
}
