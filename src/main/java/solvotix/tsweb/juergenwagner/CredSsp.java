package solvotix.tsweb.juergenwagner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * Network Level Authentication: CredSSP ([MS-CSSP]) with NTLM over TLS on the connected socket.
 * The TSRequest messages are DER encoded here.
 */
final class CredSsp implements Mark.Connector
{
    /** the TSRequest version this client speaks */
    static final int VERSION = 6;

    private static final byte[] CLIENT_SERVER_HASH = "CredSSP Client-To-Server Binding Hash\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SERVER_CLIENT_HASH = "CredSSP Server-To-Client Binding Hash\0".getBytes(StandardCharsets.US_ASCII);

    private static final SecureRandom random = new SecureRandom();

    /**
     * a decoded TSRequest; absent fields are null
     */
    static final class TsRequest
    {
        int version;
        byte[] negoToken;
        byte[] authInfo;
        byte[] pubKeyAuth;
        Integer errorCode;
        byte[] clientNonce;
    }

    /**
     * TLS on the socket, then NTLM through TSRequests, the public key echo and the credentials.
     * A refused logon ends in an exception whose message names an SSLHandshakeException with
     * "access denied", which SocketConnection takes for wrong credentials.
     * @return {SSLSocket, DataInputStream, DataOutputStream}
     */
    public Object connect(RdpSession session, Socket socket, String host, String user, String password,
                          String domain, String shell) throws Exception
    {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new TrustAllCertificates() }, random);
        SSLSocket ssl = (SSLSocket)context.getSocketFactory().createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
        ssl.setUseClientMode(true);
        ssl.startHandshake();
        Certificate cert = ssl.getSession().getPeerCertificates()[0];
        byte[] publicKey = subjectPublicKey(cert.getPublicKey().getEncoded());
        DataInputStream in = new DataInputStream(ssl.getInputStream());
        DataOutputStream out = new DataOutputStream(ssl.getOutputStream());

        if (domain == null)
        {
            domain = "";
        }
        int slash = user.indexOf('\\');
        if (domain.length() <= 0 && slash >= 0)
        {
            domain = user.substring(0, slash);
            user = user.substring(slash + 1);
        }
        // the computer name the client announces
        String workstation = session != null && session.clipboard.clientName != null ? session.clipboard.clientName : "";

        Ntlm ntlm = new Ntlm();
        boolean authenticating = false;
        try
        {
            write(out, encodeTsRequest(VERSION, ntlm.negotiate(), null, null, null));
            TsRequest challenge = readTsRequest(in);
            ntlm.challenge(challenge.negoToken);
            // the binding hash with a nonce when both sides speak version 5 or later
            int version = Math.min(VERSION, challenge.version);

            byte[] nonce = null;
            byte[] echo = publicKey;
            if (version >= 5)
            {
                nonce = new byte[32];
                random.nextBytes(nonce);
                echo = sha256(CLIENT_SERVER_HASH, nonce, publicKey);
            }
            byte[] authenticate = ntlm.authenticate(user, domain, password, workstation);
            authenticating = true;
            write(out, encodeTsRequest(VERSION, authenticate, null, ntlm.seal(echo), nonce));
            TsRequest reply = readTsRequest(in);
            authenticating = false;

            byte[] expected;
            if (version >= 5)
            {
                expected = sha256(SERVER_CLIENT_HASH, nonce, publicKey);
            }
            else
            {
                expected = publicKey.clone();
                expected[0]++;
            }
            if (!MessageDigest.isEqual(expected, ntlm.unseal(reply.pubKeyAuth)))
            {
                throw new GeneralSecurityException("CredSSP: the server's public key echo does not match");
            }

            write(out, encodeTsRequest(VERSION, null, ntlm.seal(encodeCredentials(domain, user, password)), null, null));
        }
        catch (CredentialsException ex)
        {
            throw new IOException(new SSLHandshakeException("CredSSP access denied: " + ex.getMessage()));
        }
        catch (IOException ex)
        {
            if (authenticating)
            {
                // the server ends the connection when it refuses the logon
                throw new IOException(new SSLHandshakeException("CredSSP access denied: " + ex));
            }
            throw new IOException("CredSSP failed: " + ex, ex);
        }
        return new Object[] { ssl, in, out };
    }

    /** an errorCode sent by the server */
    private static final class CredentialsException extends IOException
    {
        private static final long serialVersionUID = 1L;

        CredentialsException(int code)
        {
            super(String.format("error 0x%08X", code));
        }
    }

    private static void write(DataOutputStream out, byte[] message) throws IOException
    {
        out.write(message);
        out.flush();
    }

    /**
     * reads one DER encoded TSRequest from the stream
     */
    static TsRequest readTsRequest(DataInputStream in) throws IOException
    {
        int tag = in.readUnsignedByte();
        int length = in.readUnsignedByte();
        if ((length & 0x80) != 0)
        {
            int count = length & 0x7f;
            length = 0;
            for (int i = 0; i < count; i++)
            {
                length = (length << 8) | in.readUnsignedByte();
            }
        }
        if (tag != 0x30)
        {
            throw new IOException("CredSSP: no TSRequest, tag 0x" + Integer.toHexString(tag));
        }
        byte[] content = new byte[length];
        in.readFully(content);
        TsRequest request = decodeTsRequest(content);
        if (request.errorCode != null)
        {
            throw new CredentialsException(request.errorCode.intValue());
        }
        return request;
    }

    /**
     * decodes the content of a TSRequest SEQUENCE
     */
    static TsRequest decodeTsRequest(byte[] content) throws IOException
    {
        TsRequest request = new TsRequest();
        int[] at = { 0 };
        while (at[0] < content.length)
        {
            int tag = content[at[0]] & 0xff;
            byte[] field = element(content, at);
            int[] inner = { 0 };
            switch (tag)
            {
                case 0xa0:
                    request.version = (int)integer(element(field, inner));
                    break;
                case 0xa1:
                {
                    // NegoData: SEQUENCE OF SEQUENCE { [0] OCTET STRING }, the first token
                    byte[] list = element(field, inner);
                    int[] i = { 0 };
                    byte[] item = element(list, i);
                    int[] j = { 0 };
                    byte[] token = element(item, j);
                    int[] k = { 0 };
                    request.negoToken = element(token, k);
                    break;
                }
                case 0xa2:
                    request.authInfo = element(field, inner);
                    break;
                case 0xa3:
                    request.pubKeyAuth = element(field, inner);
                    break;
                case 0xa4:
                    request.errorCode = Integer.valueOf((int)integer(element(field, inner)));
                    break;
                case 0xa5:
                    request.clientNonce = element(field, inner);
                    break;
                default:
                    break;
            }
        }
        return request;
    }

    /**
     * DER encoding of a TSRequest; null fields are left out
     */
    static byte[] encodeTsRequest(int version, byte[] negoToken, byte[] authInfo, byte[] pubKeyAuth, byte[] clientNonce)
    {
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        write(fields, der(0xa0, der(0x02, integer(version))));
        if (negoToken != null)
        {
            write(fields, der(0xa1, der(0x30, der(0x30, der(0xa0, der(0x04, negoToken))))));
        }
        if (authInfo != null)
        {
            write(fields, der(0xa2, der(0x04, authInfo)));
        }
        if (pubKeyAuth != null)
        {
            write(fields, der(0xa3, der(0x04, pubKeyAuth)));
        }
        if (clientNonce != null)
        {
            write(fields, der(0xa5, der(0x04, clientNonce)));
        }
        return der(0x30, fields.toByteArray());
    }

    /**
     * TSCredentials { credType 1, TSPasswordCreds { domainName, userName, password } }
     */
    static byte[] encodeCredentials(String domain, String user, String password)
    {
        byte[] creds = der(0x30, Ntlm.concat(der(0xa0, der(0x04, Ntlm.unicode(domain))),
            der(0xa1, der(0x04, Ntlm.unicode(user))), der(0xa2, der(0x04, Ntlm.unicode(password)))));
        return der(0x30, Ntlm.concat(der(0xa0, der(0x02, integer(1))), der(0xa1, der(0x04, creds))));
    }

    /**
     * the subjectPublicKey BIT STRING content (without its unused-bits byte) of a SubjectPublicKeyInfo
     */
    static byte[] subjectPublicKey(byte[] info) throws IOException
    {
        int[] at = { 0 };
        byte[] sequence = element(info, at);
        int[] i = { 0 };
        element(sequence, i); // AlgorithmIdentifier
        byte[] bits = element(sequence, i);
        return Arrays.copyOfRange(bits, 1, bits.length);
    }

    static byte[] der(int tag, byte[] content)
    {
        int n = content.length;
        byte[] length;
        if (n < 0x80)
        {
            length = new byte[] { (byte)n };
        }
        else if (n < 0x100)
        {
            length = new byte[] { (byte)0x81, (byte)n };
        }
        else if (n < 0x10000)
        {
            length = new byte[] { (byte)0x82, (byte)(n >> 8), (byte)n };
        }
        else
        {
            length = new byte[] { (byte)0x83, (byte)(n >> 16), (byte)(n >> 8), (byte)n };
        }
        return Ntlm.concat(new byte[] { (byte)tag }, length, content);
    }

    /** the shortest two's complement big-endian form */
    static byte[] integer(long value)
    {
        int n = 8;
        while (n > 1 && ((value >> (8 * (n - 1) - 1)) == 0 || (value >> (8 * (n - 1) - 1)) == -1))
        {
            n--;
        }
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
        {
            b[i] = (byte)(value >> (8 * (n - 1 - i)));
        }
        return b;
    }

    /** an INTEGER of up to four bytes; the bytes as they stand (0xC000006D in four bytes stays that code) */
    private static long integer(byte[] b)
    {
        long v = b.length > 0 && b.length < 4 && b[0] < 0 ? -1 : 0;
        for (byte x : b)
        {
            v = (v << 8) | (x & 0xff);
        }
        return v;
    }

    /**
     * @return the content of the DER element at at[0]; at[0] moves past it
     */
    static byte[] element(byte[] b, int[] at) throws IOException
    {
        int p = at[0];
        if (p + 2 > b.length)
        {
            throw new IOException("CredSSP: truncated DER data");
        }
        p++;
        int length = b[p++] & 0xff;
        if ((length & 0x80) != 0)
        {
            int count = length & 0x7f;
            length = 0;
            for (int i = 0; i < count; i++)
            {
                length = (length << 8) | (b[p++] & 0xff);
            }
        }
        if (p + length > b.length)
        {
            throw new IOException("CredSSP: truncated DER data");
        }
        at[0] = p + length;
        return Arrays.copyOfRange(b, p, p + length);
    }

    private static void write(ByteArrayOutputStream out, byte[] b)
    {
        out.write(b, 0, b.length);
    }

    private static byte[] sha256(byte[]... parts) throws GeneralSecurityException
    {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (byte[] p : parts)
        {
            md.update(p);
        }
        return md.digest();
    }
}
