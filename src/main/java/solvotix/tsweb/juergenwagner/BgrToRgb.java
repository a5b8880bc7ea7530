package solvotix.tsweb.juergenwagner;

public final class BgrToRgb implements PixelConverter {
    public BgrToRgb() {
    }

    /**
     * Converts a BGR value to RGB
     */
    @Override
    public final int convert(int v) {
        // Swaps the low and high bytes and drops bits 24-31: 0xAA112233 gives 0x332211.
        return ((v & 0xff) << 16) | (v & 0xff00) | ((v >> 16) & 0xff);
    }

}
