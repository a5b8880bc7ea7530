/*
 * Pairs an integer key with a byte array, both set by the constructor; getData hands out the
 * stored array itself.
 */
package solvotix.tsweb.juergenwagner;

public final class DataBlock
{
    private byte[] data = null;

    private int key = 0;

    public DataBlock(int key, byte[] data)
    {
        this.key = key;
        this.data = data;
    }

    public final int getKey()
    {
        return this.key;
    }

    public final byte[] getData()
    {
        return this.data;
    }
}
