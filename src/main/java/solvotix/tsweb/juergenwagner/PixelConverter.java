package solvotix.tsweb.juergenwagner;

/**
 * Defines a PixelConverter. Used to convert raw pixel values to RGB values.
 */
public abstract interface PixelConverter { //NOPMD
    /**
     * convert a raw pixel value to an RGB value
     */
    public abstract int convert(int v);
}
