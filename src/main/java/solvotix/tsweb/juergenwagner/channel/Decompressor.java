package solvotix.tsweb.juergenwagner.channel;

import java.security.GeneralSecurityException;

import solvotix.tsweb.juergenwagner.DecodeException;
import solvotix.tsweb.juergenwagner.errors.Cipher;

/**
 * Opens the payload of encrypted fast-path updates (FASTPATH_OUTPUT_ENCRYPTED) with the decrypt
 * stream of standard RDP security. The fast-path reader runs on the thread that receives the
 * connection's packets, which is the thread the transport binds its cipher to.
 */
public final class Decompressor
{
    private static final ThreadLocal<Cipher> CIPHER = new ThreadLocal<Cipher>();

    private Decompressor()
    {
    }

    /**
     * use this cipher for the fast-path packets received on the calling thread
     */
    public static void bind(Cipher cipher)
    {
        CIPHER.set(cipher);
    }

    /**
     * @param data - the encrypted bytes, after the 8-byte signature
     * @param length - the number of bytes to use
     * @return the decrypted bytes
     */
    public static byte[] decompress(byte[] data, int length)
    {
        Cipher cipher = CIPHER.get();
        if (cipher == null || !cipher.isReady())
        {
            throw new DecodeException("Encrypted fast-path data without session keys");
        }
        byte[] plain = new byte[length];
        System.arraycopy(data, 0, plain, 0, length);
        try
        {
            cipher.decrypt(plain, 0, length);
        }
        catch (GeneralSecurityException ex)
        {
            throw new DecodeException("Fast-path decryption failed: " + ex.getMessage());
        }
        return plain;
    }
}
