package solvotix.tsweb.juergenwagner;

/**
 * Defines a PixelReader. Used to read pixel values from a byte[] array.
 */
public abstract interface PixelReader { //NOPMD
    /**
     * pos is the pixel's first byte; readers here read 1 to 3 bytes from it.
     */
    public abstract int readPixel(byte[] b, int pos);
}
