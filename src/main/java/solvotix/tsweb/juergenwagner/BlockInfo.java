/*
 * Plain holder that PduParser's readBlock fills with a block's kind, lengths and bytes.
 */
package solvotix.tsweb.juergenwagner;

public final class BlockInfo {
    protected BlockInfo() {}
    int kind = 0;

    int depth = 0;
    int length = 0;
    int size = 0;
    byte[] data = null;
    byte[] mask = null;
    byte[] palette = null;

}
