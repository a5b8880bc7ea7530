package solvotix.tsweb.juergenwagner.errors;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * The keys of standard RDP security, derived from the client and server randoms
 * ([MS-RDPBCGR] 5.3.4, 5.3.5), and the raw RSA used to send the client random.
 */
public final class RdpCipher extends Cipher
{
    @Override
    public void generateKeys(byte[] clientRandom, byte[] serverRandom, int method) throws GeneralSecurityException
    {
        if (method == ENCRYPTION_METHOD_FIPS)
        {
            throw new GeneralSecurityException("FIPS encryption is not supported");
        }
        byte[] preMasterSecret = new byte[48];
        System.arraycopy(clientRandom, 0, preMasterSecret, 0, 24);
        System.arraycopy(serverRandom, 0, preMasterSecret, 24, 24);

        byte[] masterSecret = concat(
            saltedHash(preMasterSecret, "A", clientRandom, serverRandom),
            saltedHash(preMasterSecret, "BB", clientRandom, serverRandom),
            saltedHash(preMasterSecret, "CCC", clientRandom, serverRandom));
        byte[] sessionKeyBlob = concat(
            saltedHash(masterSecret, "X", serverRandom, clientRandom),
            saltedHash(masterSecret, "YY", serverRandom, clientRandom),
            saltedHash(masterSecret, "ZZZ", serverRandom, clientRandom));

        byte[] mac = slice(sessionKeyBlob, 0, 16);
        // the client decrypts with the second 128 bits and encrypts with the third
        byte[] decryptKey = finalHash(slice(sessionKeyBlob, 16, 16), clientRandom, serverRandom);
        byte[] encryptKey = finalHash(slice(sessionKeyBlob, 32, 16), clientRandom, serverRandom);

        if (method == ENCRYPTION_METHOD_40BIT || method == ENCRYPTION_METHOD_56BIT)
        {
            mac = slice(mac, 0, 8);
            decryptKey = slice(decryptKey, 0, 8);
            encryptKey = slice(encryptKey, 0, 8);
            salt(mac, method);
            salt(decryptKey, method);
            salt(encryptKey, method);
        }
        encryptionMethod = method;
        keyLength = encryptKey.length;
        setKeys(mac, encryptKey, decryptKey);
    }

    /**
     * SaltedHash(S, I) = MD5(S + SHA(I + S + first + second))
     */
    public static byte[] saltedHash(byte[] secret, String salt, byte[] first, byte[] second) throws GeneralSecurityException
    {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(salt.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        sha.update(secret);
        sha.update(first);
        sha.update(second);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(secret);
        md5.update(sha.digest());
        return md5.digest();
    }

    /**
     * FinalHash(K) = MD5(K + ClientRandom + ServerRandom)
     */
    public static byte[] finalHash(byte[] key, byte[] clientRandom, byte[] serverRandom) throws GeneralSecurityException
    {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(key);
        md5.update(clientRandom);
        md5.update(serverRandom);
        return md5.digest();
    }

    /**
     * raw RSA of little-endian data with a little-endian modulus and exponent, as the security
     * exchange and licensing use it
     * @return the little-endian result, as long as the modulus
     */
    public static byte[] rsaEncrypt(byte[] data, byte[] modulus, byte[] exponent)
    {
        BigInteger m = new BigInteger(1, reverse(data));
        BigInteger n = new BigInteger(1, reverse(modulus));
        BigInteger e = new BigInteger(1, reverse(exponent));
        return toLittleEndian(m.modPow(e, n), modulus.length);
    }

    /**
     * the low length bytes of value, little-endian
     */
    public static byte[] toLittleEndian(BigInteger value, int length)
    {
        byte[] bigEndian = value.toByteArray();
        byte[] result = new byte[length];
        for (int i = 0; i < length && i < bigEndian.length; i++)
        {
            result[i] = bigEndian[bigEndian.length - 1 - i];
        }
        return result;
    }

    public static byte[] reverse(byte[] data)
    {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++)
        {
            result[i] = data[data.length - 1 - i];
        }
        return result;
    }

    public static byte[] concat(byte[]... parts)
    {
        int length = 0;
        for (byte[] part : parts)
        {
            length += part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts)
        {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    public static byte[] slice(byte[] data, int offset, int length)
    {
        byte[] result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }
}
