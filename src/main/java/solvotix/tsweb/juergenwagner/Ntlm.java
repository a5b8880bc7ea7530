package solvotix.tsweb.juergenwagner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client side of NTLM version 2 with extended session security ([MS-NLMP]): the NEGOTIATE,
 * CHALLENGE and AUTHENTICATE messages, the session keys and the sealing (EncryptMessage) that
 * CredSSP uses for the public key echo and the credentials.
 */
final class Ntlm
{
    static final int NEGOTIATE_UNICODE = 0x00000001;
    static final int REQUEST_TARGET = 0x00000004;
    static final int NEGOTIATE_SIGN = 0x00000010;
    static final int NEGOTIATE_SEAL = 0x00000020;
    static final int NEGOTIATE_NTLM = 0x00000200;
    static final int NEGOTIATE_ALWAYS_SIGN = 0x00008000;
    static final int NEGOTIATE_EXTENDED_SESSIONSECURITY = 0x00080000;
    static final int NEGOTIATE_TARGET_INFO = 0x00800000;
    static final int NEGOTIATE_VERSION = 0x02000000;
    static final int NEGOTIATE_128 = 0x20000000;
    static final int NEGOTIATE_KEY_EXCH = 0x40000000;
    static final int NEGOTIATE_56 = 0x80000000;

    /** the flags the client asks for */
    static final int CLIENT_FLAGS = NEGOTIATE_56 | NEGOTIATE_KEY_EXCH | NEGOTIATE_128 | NEGOTIATE_VERSION
        | NEGOTIATE_EXTENDED_SESSIONSECURITY | NEGOTIATE_ALWAYS_SIGN | NEGOTIATE_NTLM | NEGOTIATE_SEAL
        | NEGOTIATE_SIGN | REQUEST_TARGET | NEGOTIATE_UNICODE;

    /* AV_PAIR ids */
    static final int MSV_AV_EOL = 0;
    static final int MSV_AV_FLAGS = 6;
    static final int MSV_AV_TIMESTAMP = 7;

    private static final byte[] SIGNATURE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
    /** Windows 10, NTLM revision 15 */
    private static final byte[] VERSION = { 10, 0, 0x61, 0x4a, 0, 0, 0, 0x0f };

    private static final String CLIENT_SIGNING = "session key to client-to-server signing key magic constant\0";
    private static final String SERVER_SIGNING = "session key to server-to-client signing key magic constant\0";
    private static final String CLIENT_SEALING = "session key to client-to-server sealing key magic constant\0";
    private static final String SERVER_SEALING = "session key to server-to-client sealing key magic constant\0";

    private static final SecureRandom random = new SecureRandom();

    /* the messages as sent and received, for the MIC */
    byte[] negotiateMessage;
    byte[] challengeMessage;
    byte[] authenticateMessage;

    int flags = CLIENT_FLAGS;
    byte[] serverChallenge;
    byte[] targetInfo = new byte[0];

    /* random values, set beforehand only to reproduce a computation */
    byte[] clientChallenge;
    byte[] exportedSessionKey;
    /** FILETIME for the NTLMv2 response when the server gives no MsvAvTimestamp; 0 = now */
    long time = 0;

    byte[] sessionBaseKey;
    byte[] clientSigningKey;
    byte[] serverSigningKey;
    byte[] clientSealingKey;
    byte[] serverSealingKey;
    private Cipher clientSeal;
    private Cipher serverSeal;
    private int clientSequence = 0;
    private int serverSequence = 0;

    /**
     * @return the NEGOTIATE_MESSAGE (no domain or workstation supplied)
     */
    byte[] negotiate()
    {
        byte[] m = new byte[40];
        System.arraycopy(SIGNATURE, 0, m, 0, 8);
        putInt(m, 8, 1);
        putInt(m, 12, CLIENT_FLAGS);
        // DomainNameFields and WorkstationFields stay empty, their offsets point at the payload
        putField(m, 16, 0, 40);
        putField(m, 24, 0, 40);
        System.arraycopy(VERSION, 0, m, 32, 8);
        negotiateMessage = m;
        return m;
    }

    /**
     * reads the CHALLENGE_MESSAGE: flags, server challenge and target information
     */
    void challenge(byte[] m) throws GeneralSecurityException
    {
        if (m == null || m.length < 32 || !Arrays.equals(Arrays.copyOf(m, 8), SIGNATURE) || getInt(m, 8) != 2)
        {
            throw new GeneralSecurityException("no NTLM CHALLENGE_MESSAGE");
        }
        challengeMessage = m;
        flags = getInt(m, 20);
        serverChallenge = Arrays.copyOfRange(m, 24, 32);
        if ((flags & NEGOTIATE_TARGET_INFO) != 0 && m.length >= 48)
        {
            int length = getShort(m, 40);
            int offset = getInt(m, 44);
            targetInfo = Arrays.copyOfRange(m, offset, offset + length);
        }
    }

    /**
     * @return the AUTHENTICATE_MESSAGE with the NTLMv2 response and the MIC; the session keys are set
     */
    byte[] authenticate(String user, String domain, String password, String workstation)
        throws GeneralSecurityException
    {
        if (clientChallenge == null)
        {
            clientChallenge = new byte[8];
            random.nextBytes(clientChallenge);
        }
        byte[] responseKey = ntowfv2(password, user, domain);

        // the server's AV pairs, with MsvAvFlags telling that a MIC is present
        byte[] timestamp = avPair(targetInfo, MSV_AV_TIMESTAMP);
        byte[] avPairs = withMicFlag(targetInfo);
        long filetime = time != 0 ? time : (System.currentTimeMillis() + 11644473600000L) * 10000L;

        byte[] temp = new byte[28 + avPairs.length + 4];
        temp[0] = 1;
        temp[1] = 1;
        if (timestamp != null)
        {
            System.arraycopy(timestamp, 0, temp, 8, 8);
        }
        else
        {
            putLong(temp, 8, filetime);
        }
        System.arraycopy(clientChallenge, 0, temp, 16, 8);
        System.arraycopy(avPairs, 0, temp, 28, avPairs.length);

        byte[] ntProof = hmacMd5(responseKey, serverChallenge, temp);
        byte[] ntResponse = concat(ntProof, temp);
        byte[] lmResponse = timestamp != null ? new byte[24]
            : concat(hmacMd5(responseKey, serverChallenge, clientChallenge), clientChallenge);

        sessionBaseKey = hmacMd5(responseKey, ntProof);
        // NTLMv2: the key exchange key is the session base key
        byte[] keyExchangeKey = sessionBaseKey;
        byte[] encryptedKey;
        if ((flags & NEGOTIATE_KEY_EXCH) != 0)
        {
            if (exportedSessionKey == null)
            {
                exportedSessionKey = new byte[16];
                random.nextBytes(exportedSessionKey);
            }
            encryptedKey = rc4(keyExchangeKey).update(exportedSessionKey);
        }
        else
        {
            exportedSessionKey = keyExchangeKey;
            encryptedKey = new byte[0];
        }

        byte[] domainBytes = unicode(domain);
        byte[] userBytes = unicode(user);
        byte[] workstationBytes = unicode(workstation);
        byte[][] payload = { lmResponse, ntResponse, domainBytes, userBytes, workstationBytes, encryptedKey };
        int size = 88;
        for (byte[] p : payload)
        {
            size += p.length;
        }
        byte[] m = new byte[size];
        System.arraycopy(SIGNATURE, 0, m, 0, 8);
        putInt(m, 8, 3);
        int offset = 88;
        for (int i = 0; i < payload.length; i++)
        {
            putField(m, 12 + i * 8, payload[i].length, offset);
            System.arraycopy(payload[i], 0, m, offset, payload[i].length);
            offset += payload[i].length;
        }
        putInt(m, 60, flags);
        System.arraycopy(VERSION, 0, m, 64, 8);
        // MIC over all three messages, with the MIC field zero
        byte[] mic = hmacMd5(exportedSessionKey, negotiateMessage, challengeMessage, m);
        System.arraycopy(mic, 0, m, 72, 16);
        authenticateMessage = m;

        clientSigningKey = md5(exportedSessionKey, ascii(CLIENT_SIGNING));
        serverSigningKey = md5(exportedSessionKey, ascii(SERVER_SIGNING));
        clientSealingKey = md5(exportedSessionKey, ascii(CLIENT_SEALING));
        serverSealingKey = md5(exportedSessionKey, ascii(SERVER_SEALING));
        clientSeal = rc4(clientSealingKey);
        serverSeal = rc4(serverSealingKey);
        return m;
    }

    /**
     * EncryptMessage: the 16 byte signature followed by the sealed message
     */
    byte[] seal(byte[] message) throws GeneralSecurityException
    {
        byte[] sequence = new byte[4];
        putInt(sequence, 0, clientSequence++);
        byte[] sealed = clientSeal.update(message);
        byte[] signature = signature(clientSigningKey, clientSeal, sequence, message);
        return concat(signature, sealed);
    }

    /**
     * the message signature: version 1, the first 8 bytes of the HMAC (sealed with the key
     * exchange), the sequence number
     */
    private byte[] signature(byte[] signingKey, Cipher seal, byte[] sequence, byte[] message) throws GeneralSecurityException
    {
        byte[] checksum = Arrays.copyOf(hmacMd5(signingKey, sequence, message), 8);
        if ((flags & NEGOTIATE_KEY_EXCH) != 0)
        {
            checksum = seal.update(checksum);
        }
        byte[] signature = new byte[16];
        signature[0] = 1;
        System.arraycopy(checksum, 0, signature, 4, 8);
        System.arraycopy(sequence, 0, signature, 12, 4);
        return signature;
    }

    /**
     * DecryptMessage of a server message (signature followed by the sealed message)
     * @return the message, after its signature was checked
     */
    byte[] unseal(byte[] data) throws GeneralSecurityException
    {
        if (data == null || data.length < 16)
        {
            throw new GeneralSecurityException("sealed message too short");
        }
        byte[] sequence = new byte[4];
        putInt(sequence, 0, serverSequence++);
        byte[] message = serverSeal.update(Arrays.copyOfRange(data, 16, data.length));
        byte[] signature = signature(serverSigningKey, serverSeal, sequence, message);
        if (!MessageDigest.isEqual(signature, Arrays.copyOf(data, 16)))
        {
            throw new GeneralSecurityException("bad NTLM message signature");
        }
        return message;
    }

    /**
     * NTOWFv2 = HMAC_MD5(MD4(UNICODE(password)), UNICODE(uppercase(user) + domain))
     */
    static byte[] ntowfv2(String password, String user, String domain) throws GeneralSecurityException
    {
        return hmacMd5(md4(unicode(password)), unicode(user.toUpperCase(Locale.ROOT) + domain));
    }

    /**
     * the AV pairs with MsvAvFlags bit 0x2 (MIC present) set, ending with MsvAvEOL
     */
    static byte[] withMicFlag(byte[] pairs)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean flagged = false;
        int i = 0;
        while (i + 4 <= pairs.length)
        {
            int id = getShort(pairs, i);
            int length = getShort(pairs, i + 2);
            if (id == MSV_AV_EOL)
            {
                break;
            }
            byte[] value = Arrays.copyOfRange(pairs, i + 4, i + 4 + length);
            if (id == MSV_AV_FLAGS && length == 4)
            {
                putInt(value, 0, getInt(value, 0) | 2);
                flagged = true;
            }
            writePair(out, id, value);
            i += 4 + length;
        }
        if (!flagged)
        {
            byte[] value = new byte[4];
            value[0] = 2;
            writePair(out, MSV_AV_FLAGS, value);
        }
        writePair(out, MSV_AV_EOL, new byte[0]);
        return out.toByteArray();
    }

    /**
     * @return the value of the AV pair with the given id, or null
     */
    static byte[] avPair(byte[] pairs, int wanted)
    {
        int i = 0;
        while (i + 4 <= pairs.length)
        {
            int id = getShort(pairs, i);
            int length = getShort(pairs, i + 2);
            if (id == MSV_AV_EOL)
            {
                break;
            }
            if (id == wanted)
            {
                return Arrays.copyOfRange(pairs, i + 4, i + 4 + length);
            }
            i += 4 + length;
        }
        return null;
    }

    private static void writePair(ByteArrayOutputStream out, int id, byte[] value)
    {
        out.write(id);
        out.write(id >> 8);
        out.write(value.length);
        out.write(value.length >> 8);
        out.write(value, 0, value.length);
    }

    /**
     * MD4 ([RFC 1320]); the JDK has none
     */
    static byte[] md4(byte[] input)
    {
        int blocks = (input.length + 8) / 64 + 1;
        byte[] m = Arrays.copyOf(input, blocks * 64);
        m[input.length] = (byte)0x80;
        putLong(m, m.length - 8, (long)input.length * 8);
        int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
        int[] x = new int[16];
        final int[] order2 = { 0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15 };
        final int[] order3 = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
        final int[] shift1 = { 3, 7, 11, 19 };
        final int[] shift2 = { 3, 5, 9, 13 };
        final int[] shift3 = { 3, 9, 11, 15 };
        for (int block = 0; block < blocks; block++)
        {
            for (int i = 0; i < 16; i++)
            {
                x[i] = getInt(m, block * 64 + i * 4);
            }
            int a = h[0], b = h[1], c = h[2], d = h[3];
            for (int round = 0; round < 3; round++)
            {
                for (int i = 0; i < 16; i++)
                {
                    int f;
                    int k;
                    int s;
                    if (round == 0)
                    {
                        f = (b & c) | (~b & d);
                        k = i;
                        s = shift1[i & 3];
                    }
                    else if (round == 1)
                    {
                        f = ((b & c) | (b & d) | (c & d)) + 0x5a827999;
                        k = order2[i];
                        s = shift2[i & 3];
                    }
                    else
                    {
                        f = (b ^ c ^ d) + 0x6ed9eba1;
                        k = order3[i];
                        s = shift3[i & 3];
                    }
                    int t = Integer.rotateLeft(a + f + x[k], s);
                    // the next step works on (d, t, b, c)
                    a = d;
                    d = c;
                    c = b;
                    b = t;
                }
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
        }
        byte[] digest = new byte[16];
        for (int i = 0; i < 4; i++)
        {
            putInt(digest, i * 4, h[i]);
        }
        return digest;
    }

    static byte[] hmacMd5(byte[] key, byte[]... parts) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        for (byte[] p : parts)
        {
            mac.update(p);
        }
        return mac.doFinal();
    }

    static byte[] md5(byte[]... parts) throws GeneralSecurityException
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (byte[] p : parts)
        {
            md.update(p);
        }
        return md.digest();
    }

    static Cipher rc4(byte[] key) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC4"));
        return cipher;
    }

    static byte[] unicode(String s)
    {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_16LE);
    }

    private static byte[] ascii(String s)
    {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
        {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** a security buffer: length, maximum length, offset */
    private static void putField(byte[] m, int at, int length, int offset)
    {
        putShort(m, at, length);
        putShort(m, at + 2, length);
        putInt(m, at + 4, offset);
    }

    private static void putShort(byte[] b, int at, int v)
    {
        b[at] = (byte)v;
        b[at + 1] = (byte)(v >> 8);
    }

    static void putInt(byte[] b, int at, int v)
    {
        for (int i = 0; i < 4; i++)
        {
            b[at + i] = (byte)(v >> (8 * i));
        }
    }

    private static void putLong(byte[] b, int at, long v)
    {
        for (int i = 0; i < 8; i++)
        {
            b[at + i] = (byte)(v >>> (8 * i));
        }
    }

    static int getShort(byte[] b, int at)
    {
        return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8);
    }

    static int getInt(byte[] b, int at)
    {
        return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8) | ((b[at + 2] & 0xff) << 16) | ((b[at + 3] & 0xff) << 24);
    }
}
