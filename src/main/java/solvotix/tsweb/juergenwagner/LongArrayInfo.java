/*
 * Holds a count and up to 255 unsigned 32-bit values filled by readExtra.
 */
package solvotix.tsweb.juergenwagner;

public final class LongArrayInfo {
    protected LongArrayInfo() { }
    int count = 0;
    long[] values = new long[0];
}
