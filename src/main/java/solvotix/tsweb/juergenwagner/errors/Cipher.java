package solvotix.tsweb.juergenwagner.errors;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

/**
 * The RC4 state of standard RDP security: one stream to encrypt what the client sends, one to
 * decrypt what the server sends, the MAC key, and the key update after every 4096 packets
 * ([MS-RDPBCGR] 5.3.6, 5.3.7). The subclass derives the keys.
 */
public abstract class Cipher
{
    public static final int ENCRYPTION_METHOD_NONE = 0;
    public static final int ENCRYPTION_METHOD_40BIT = 0x01;
    public static final int ENCRYPTION_METHOD_128BIT = 0x02;
    public static final int ENCRYPTION_METHOD_56BIT = 0x08;
    public static final int ENCRYPTION_METHOD_FIPS = 0x10;

    /**
     * a key is replaced after this many packets
     */
    private static final int KEY_UPDATE_INTERVAL = 4096;

    protected static final byte[] PAD1 = filled(0x36, 40);
    protected static final byte[] PAD2 = filled(0x5c, 48);

    protected int encryptionMethod = ENCRYPTION_METHOD_NONE;
    protected int keyLength = 0;
    protected byte[] macKey;

    private Stream encryptor;
    private Stream decryptor;

    /**
     * one RC4 direction: the key it started with, the key in use, the packets since the last
     * key update and the packets in all
     */
    private final class Stream
    {
        private final byte[] initialKey;
        private byte[] currentKey;
        private javax.crypto.Cipher rc4;
        private int count = 0;
        private int total = 0;

        Stream(byte[] key) throws GeneralSecurityException
        {
            initialKey = key;
            currentKey = key;
            rc4 = rc4(key);
        }

        /**
         * encrypt or decrypt in place, after the key update that is due
         */
        void apply(byte[] data, int offset, int length) throws GeneralSecurityException
        {
            if (count == KEY_UPDATE_INTERVAL)
            {
                currentKey = updateKey(initialKey, currentKey, encryptionMethod);
                rc4 = rc4(currentKey);
                count = 0;
            }
            rc4.update(data, offset, length, data, offset);
            count++;
            total++;
        }
    }

    /**
     * derive the session keys from the two randoms of the security exchange
     */
    public abstract void generateKeys(byte[] clientRandom, byte[] serverRandom, int method)
        throws GeneralSecurityException;

    /**
     * @return true once keys are set
     */
    public final boolean isReady()
    {
        return encryptor != null;
    }

    public final int getEncryptionMethod()
    {
        return encryptionMethod;
    }

    /**
     * start both RC4 streams
     */
    protected final void setKeys(byte[] macKey, byte[] encryptKey, byte[] decryptKey) throws GeneralSecurityException
    {
        this.macKey = macKey;
        encryptor = new Stream(encryptKey);
        decryptor = new Stream(decryptKey);
    }

    /**
     * encrypt in place the data the client sends
     */
    public final synchronized void encrypt(byte[] data, int offset, int length) throws GeneralSecurityException
    {
        encryptor.apply(data, offset, length);
    }

    /**
     * decrypt in place the data the server sent
     */
    public final synchronized void decrypt(byte[] data, int offset, int length) throws GeneralSecurityException
    {
        decryptor.apply(data, offset, length);
    }

    /**
     * the 8-byte MAC of data that is about to be encrypted ([MS-RDPBCGR] 5.3.6.1, and 5.3.6.1.1
     * for the salted variant, which adds the count of packets already encrypted)
     */
    public final synchronized byte[] sign(byte[] data, int offset, int length, boolean salted) throws GeneralSecurityException
    {
        byte[] salt = salted ? littleEndian32(encryptor.total) : null;
        byte[] signature = new byte[8];
        System.arraycopy(macData(macKey, data, offset, length, salt), 0, signature, 0, 8);
        return signature;
    }

    /**
     * MD5(key + pad2 + SHA-1(key + pad1 + length + data [+ salt])): the MAC that sign shortens to
     * 8 bytes, and the 16-byte MAC of licensing ([MS-RDPELE] 5.1.6)
     * @param salt - hashed after the data, or null
     */
    public static byte[] macData(byte[] key, byte[] data, int offset, int length, byte[] salt) throws GeneralSecurityException
    {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(key);
        sha.update(PAD1);
        sha.update(littleEndian32(length));
        sha.update(data, offset, length);
        if (salt != null)
        {
            sha.update(salt);
        }
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(key);
        md5.update(PAD2);
        md5.update(sha.digest());
        return md5.digest();
    }

    /**
     * the key that replaces the current one after 4096 packets ([MS-RDPBCGR] 5.3.7)
     */
    public static byte[] updateKey(byte[] initialKey, byte[] currentKey, int method) throws GeneralSecurityException
    {
        int length = initialKey.length;
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(initialKey, 0, length);
        sha.update(PAD1);
        sha.update(currentKey, 0, length);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(initialKey, 0, length);
        md5.update(PAD2);
        md5.update(sha.digest());
        byte[] tempKey = new byte[length];
        System.arraycopy(md5.digest(), 0, tempKey, 0, length);
        byte[] newKey = rc4(tempKey).update(tempKey);
        salt(newKey, method);
        return newKey;
    }

    /**
     * weaken a 64-bit key to 40 or 56 bits as the method asks
     */
    protected static void salt(byte[] key, int method)
    {
        if (method == ENCRYPTION_METHOD_40BIT)
        {
            key[0] = (byte) 0xd1;
            key[1] = (byte) 0x26;
            key[2] = (byte) 0x9e;
        }
        else if (method == ENCRYPTION_METHOD_56BIT)
        {
            key[0] = (byte) 0xd1;
        }
    }

    public static javax.crypto.Cipher rc4(byte[] key) throws GeneralSecurityException
    {
        javax.crypto.Cipher rc4 = javax.crypto.Cipher.getInstance("ARCFOUR");
        rc4.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return rc4;
    }

    public static byte[] littleEndian32(int value)
    {
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }

    private static byte[] filled(int value, int count)
    {
        byte[] bytes = new byte[count];
        java.util.Arrays.fill(bytes, (byte) value);
        return bytes;
    }
}
