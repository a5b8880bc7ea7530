package solvotix.tsweb.juergenwagner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.selranex.socketjw.TestSupport.hex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.Test;

/**
 * DER encoding of the CredSSP ([MS-CSSP] 2.2.1) TSRequest and TSCredentials, written out by hand.
 */
public class CredSspTest
{
    @Test
    public void tsRequestWithNegoToken()
    {
        // SEQUENCE { [0] INTEGER 6, [1] SEQUENCE OF SEQUENCE { [0] OCTET STRING 010203 } }
        assertArrayEquals(hex("3012" + "a003020106" + "a10b" + "3009" + "3007" + "a005" + "0403010203"),
            CredSsp.encodeTsRequest(6, hex("010203"), null, null, null));
    }

    @Test
    public void tsRequestWithPubKeyAuthAndNonce()
    {
        // [3] pubKeyAuth and [5] clientNonce, no negoTokens
        assertArrayEquals(hex("3011" + "a003020106" + "a3050403aabbcc" + "a5030401ee"),
            CredSsp.encodeTsRequest(6, null, null, hex("aabbcc"), hex("ee")));
        // [2] authInfo
        assertArrayEquals(hex("300b" + "a003020102" + "a2040402abcd"),
            CredSsp.encodeTsRequest(2, null, hex("abcd"), null, null));
    }

    @Test
    public void longLengths()
    {
        byte[] data = new byte[300];
        Arrays.fill(data, (byte)7);
        byte[] m = CredSsp.encodeTsRequest(6, null, data, null, null);
        // 04 82 012c, a2 82 0130, 30 82 0139 (5 + 4 + 304)
        assertArrayEquals(hex("30820139a003020106a2820130" + "0482012c"), Arrays.copyOf(m, 17));
        assertEquals(4 + 0x139, m.length);
        assertArrayEquals(hex("81c8"), Arrays.copyOfRange(CredSsp.der(0x04, new byte[200]), 1, 3));
    }

    @Test
    public void integers()
    {
        assertArrayEquals(hex("00"), CredSsp.integer(0));
        assertArrayEquals(hex("7f"), CredSsp.integer(127));
        assertArrayEquals(hex("0080"), CredSsp.integer(128));
        assertArrayEquals(hex("0100"), CredSsp.integer(256));
        assertArrayEquals(hex("ff"), CredSsp.integer(-1));
    }

    @Test
    public void tsRequestRoundTrip() throws Exception
    {
        byte[] m = CredSsp.encodeTsRequest(6, hex("4e544c4d"), hex("01"), hex("0203"), hex("040506"));
        CredSsp.TsRequest r = CredSsp.readTsRequest(new DataInputStream(new ByteArrayInputStream(m)));
        assertEquals(6, r.version);
        assertArrayEquals(hex("4e544c4d"), r.negoToken);
        assertArrayEquals(hex("01"), r.authInfo);
        assertArrayEquals(hex("0203"), r.pubKeyAuth);
        assertArrayEquals(hex("040506"), r.clientNonce);
        assertNull(r.errorCode);
    }

    @Test
    public void errorCodeIsDecoded() throws Exception
    {
        // STATUS_LOGON_FAILURE as the server puts it: INTEGER c000006d
        CredSsp.TsRequest r = CredSsp.decodeTsRequest(hex("a003020106" + "a406" + "0204c000006d"));
        assertEquals(0xc000006d, r.errorCode.intValue());
    }

    @Test
    public void passwordCredentials()
    {
        // TSCredentials { [0] credType 1, [1] OCTET STRING TSPasswordCreds { "D", "U", "P" in UTF-16LE } }
        assertArrayEquals(hex("301d" + "a003020101" + "a116" + "0414" + "3012" + "a00404024400" + "a10404025500" + "a20404025000"),
            CredSsp.encodeCredentials("D", "U", "P"));
    }

    @Test
    public void subjectPublicKeyIsTheRsaPublicKey() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPublicKey key = (RSAPublicKey)generator.generateKeyPair().getPublic();
        // RSAPublicKey ::= SEQUENCE { modulus INTEGER, publicExponent INTEGER }
        byte[] expected = CredSsp.der(0x30, Ntlm.concat(CredSsp.der(0x02, key.getModulus().toByteArray()),
            CredSsp.der(0x02, key.getPublicExponent().toByteArray())));
        assertArrayEquals(expected, CredSsp.subjectPublicKey(key.getEncoded()));
    }
}
