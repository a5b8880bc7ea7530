package solvotix.tsweb.juergenwagner.compression;

/**
 * Bulk compressed data could not be decompressed. Unchecked, as the fast-path reader that meets
 * it declares only the socket and protocol errors.
 */
public final class DecompressionException extends RuntimeException
{
    public DecompressionException(String s)
    {
        super(s);
    }
}
