/*
 * Builds a 24-bit pixel from three bytes, low first: bytes 10 20 30 give 0x302010.
 */
package solvotix.tsweb.juergenwagner;

public final class ChannelSession implements PixelReader {


    @Override
    public final int readPixel(byte[] b, int pos) {
        return ((b[pos + 2] & 0xff) << 16) | (b[pos + 1] & 0xff) << 8 | (b[pos] & 0xff);
    }
}
