package solvotix.tsweb.juergenwagner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static com.selranex.socketjw.TestSupport.hex;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.junit.Test;

/**
 * NTLM ([MS-NLMP]) message encoding and key derivation. The expected values come from the
 * specification's formulas, computed apart from this code (a separate Python MD4/HMAC/RC4
 * computation), and from the values printed in [MS-NLMP] 4.2.4 (user "User", domain "Domain",
 * password "Password", random session key 0x55 * 16).
 */
public class NtlmTest
{
    private static final String NEGOTIATE =
        "4e544c4d5353500001000000358208e2000000002800000000000000280000000a00614a0000000f";
    private static final String CHALLENGE_A =
        "4e544c4d53535000020000000c000c0038000000358289e20123456789abcdef00000000000000002400240044000000"
        + "0601b11d0000000f44006f006d00610069006e0002000c0044006f006d00610069006e0001000c005300650072007600"
        + "6500720000000000";
    private static final String NT_PROOF_A =
        "d64da4003816e286ffe5d2206c1e1ef9";
    private static final String SESSION_BASE_KEY_A =
        "554f8e66205ba474e60dd48d18a1d940";
    private static final String AUTHENTICATE_A =
        "4e544c4d535350000300000018001800580000005c005c00700000000c000c00cc00000008000800d800000010001000"
        + "e000000010001000f0000000358289e20a00614a0000000f5615909b2567764f61018d047bcc405486c35097ac9cec10"
        + "2554764a57cccc19aaaaaaaaaaaaaaaad64da4003816e286ffe5d2206c1e1ef90101000000000000708090a1c2b3d401"
        + "aaaaaaaaaaaaaaaa0000000002000c0044006f006d00610069006e0001000c0053006500720076006500720006000400"
        + "02000000000000000000000044006f006d00610069006e00550073006500720043004f004d0050005500540045005200"
        + "088538e33471591107fee6827e0c8eed";
    private static final String CHALLENGE_B =
        "4e544c4d53535000020000000c000c0038000000358289e20123456789abcdef00000000000000003800380044000000"
        + "0601b11d0000000f44006f006d00610069006e0002000c0044006f006d00610069006e0001000c005300650072007600"
        + "6500720007000800718090a1c2b3d401060004000000000000000000";
    private static final String NT_PROOF_B =
        "c5e5a4f8d356f381bcfca89949937561";
    private static final String SESSION_BASE_KEY_B =
        "539cdc63b755c4b2bb1c079d89fb8fba";
    private static final String AUTHENTICATE_B =
        "4e544c4d5353500003000000180018005800000068006800700000000c000c00d800000008000800e400000010001000"
        + "ec00000010001000fc000000358289e20a00614a0000000fabc3fd2630fda1cae34bc6fa3cc48a8d0000000000000000"
        + "00000000000000000000000000000000c5e5a4f8d356f381bcfca899499375610101000000000000718090a1c2b3d401"
        + "aaaaaaaaaaaaaaaa0000000002000c0044006f006d00610069006e0001000c0053006500720076006500720007000800"
        + "718090a1c2b3d4010600040002000000000000000000000044006f006d00610069006e00550073006500720043004f00"
        + "4d0050005500540045005200f567260c3edcd42f3f99ca849d7adf38";
    private static final String CLIENT_SIGNING_KEY =
        "4788dc861b4782f35d43fd98fe1a2d39";
    private static final String SERVER_SIGNING_KEY =
        "d04d6f10741041d1d246d64188d7a8ad";
    private static final String CLIENT_SEALING_KEY =
        "59f600973cc4960a25480a7c196e4c58";
    private static final String SERVER_SEALING_KEY =
        "9355f3a957c1583d25c4c2f11e40390e";
    private static final String SEAL_0 =
        "0100000071259958fa902db20000000054890c0cb06d3aa483";
    private static final String SEAL_1 =
        "0100000046e5a13759487dad010000005f0e84a590320d0d773dc96fecf2ac50f78b314247b95c6eff6de02c2445d398"
        + "30bd306188413321";
    private static final String SERVER_SEAL_0 =
        "0100000064183e88d0dd9cf100000000356d6fc134c83d9a49bd54f74b3e404b96";

    private static byte[] filled(int value, int n)
    {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte)value);
        return b;
    }

    /** a client that ran through NEGOTIATE, the given CHALLENGE and AUTHENTICATE with fixed random values */
    private static Ntlm authenticated(String challenge, byte[][] authenticate) throws GeneralSecurityException
    {
        Ntlm ntlm = new Ntlm();
        ntlm.clientChallenge = filled(0xaa, 8);
        ntlm.exportedSessionKey = filled(0x55, 16);
        ntlm.time = 0x01d4b3c2a1908070L;
        ntlm.negotiate();
        ntlm.challenge(hex(challenge));
        authenticate[0] = ntlm.authenticate("User", "Domain", "Password", "COMPUTER");
        return ntlm;
    }

    @Test
    public void md4MatchesRfc1320()
    {
        assertArrayEquals(hex("31d6cfe0d16ae931b73c59d7e0c089c0"), Ntlm.md4(new byte[0]));
        assertArrayEquals(hex("a448017aaf21d8525fc10ae87aa6729d"), Ntlm.md4("abc".getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals(hex("e33b4ddc9c38f2199c3e7b164fcc0536"), Ntlm.md4(
            "12345678901234567890123456789012345678901234567890123456789012345678901234567890".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void ntHashAndNtowfv2()
    {
        // [MS-NLMP] 4.2.2.1.2 NTOWFv1("Password") and 4.2.4.1.1 NTOWFv2
        assertArrayEquals(hex("a4f49c406510bdcab6824ee7c30fd852"), Ntlm.md4(Ntlm.unicode("Password")));
        try
        {
            assertArrayEquals(hex("0c868a403bfd7a93a3001ef22ef02e3f"), Ntlm.ntowfv2("Password", "User", "Domain"));
        }
        catch (GeneralSecurityException ex)
        {
            fail(ex.toString());
        }
    }

    @Test
    public void negotiateMessage()
    {
        byte[] m = new Ntlm().negotiate();
        assertArrayEquals(hex(NEGOTIATE), m);
        assertEquals(0xe2088235, Ntlm.getInt(m, 12));
    }

    @Test
    public void challengeMessageIsRead() throws GeneralSecurityException
    {
        Ntlm ntlm = new Ntlm();
        ntlm.challenge(hex(CHALLENGE_A));
        assertEquals(0xe2898235, ntlm.flags);
        assertArrayEquals(hex("0123456789abcdef"), ntlm.serverChallenge);
        assertArrayEquals(hex("02000c0044006f006d00610069006e0001000c0053006500720076006500720000000000"), ntlm.targetInfo);
    }

    @Test
    public void authenticateWithoutServerTimestamp() throws GeneralSecurityException
    {
        byte[][] m = new byte[1][];
        Ntlm ntlm = authenticated(CHALLENGE_A, m);
        assertArrayEquals(hex(SESSION_BASE_KEY_A), ntlm.sessionBaseKey);
        // NtChallengeResponse starts with NTProofStr
        int ntOffset = Ntlm.getInt(m[0], 24);
        assertArrayEquals(hex(NT_PROOF_A), Arrays.copyOfRange(m[0], ntOffset, ntOffset + 16));
        // whole message, MIC included
        assertArrayEquals(hex(AUTHENTICATE_A), m[0]);
    }

    @Test
    public void authenticateWithServerTimestamp() throws GeneralSecurityException
    {
        byte[][] m = new byte[1][];
        Ntlm ntlm = authenticated(CHALLENGE_B, m);
        assertArrayEquals(hex(SESSION_BASE_KEY_B), ntlm.sessionBaseKey);
        // with MsvAvTimestamp the LmChallengeResponse is Z(24)
        int lmOffset = Ntlm.getInt(m[0], 16);
        assertEquals(24, Ntlm.getShort(m[0], 12));
        assertArrayEquals(new byte[24], Arrays.copyOfRange(m[0], lmOffset, lmOffset + 24));
        assertArrayEquals(hex(AUTHENTICATE_B), m[0]);
    }

    @Test
    public void sessionKeys() throws GeneralSecurityException
    {
        Ntlm ntlm = authenticated(CHALLENGE_A, new byte[1][]);
        assertArrayEquals(hex(CLIENT_SIGNING_KEY), ntlm.clientSigningKey);
        assertArrayEquals(hex(SERVER_SIGNING_KEY), ntlm.serverSigningKey);
        assertArrayEquals(hex(CLIENT_SEALING_KEY), ntlm.clientSealingKey);
        assertArrayEquals(hex(SERVER_SEALING_KEY), ntlm.serverSealingKey);
        // [MS-NLMP] 4.2.4.1.3 / 4.2.4.2.3
        assertArrayEquals(hex("4788dc861b4782f35d43fd98fe1a2d39"), ntlm.clientSigningKey);
        assertArrayEquals(hex("59f600973cc4960a25480a7c196e4c58"), ntlm.clientSealingKey);
    }

    @Test
    public void sealingMatchesSpecificationExample() throws GeneralSecurityException
    {
        // [MS-NLMP] 4.2.4.4: "Plaintext" in UNICODE, sequence number 0
        Ntlm ntlm = authenticated(CHALLENGE_A, new byte[1][]);
        byte[] sealed = ntlm.seal(Ntlm.unicode("Plaintext"));
        assertArrayEquals(hex("010000007fb38ec5c55d497600000000" + "54e50165bf1936dc996020c1811b0f06fb5f"), sealed);
    }

    @Test
    public void sealingKeepsTheCipherStateAndSequence() throws GeneralSecurityException
    {
        Ntlm ntlm = authenticated(CHALLENGE_A, new byte[1][]);
        assertArrayEquals(hex(SEAL_0), ntlm.seal("Plaintext".getBytes(StandardCharsets.US_ASCII)));
        byte[] second = new byte[40];
        for (int i = 0; i < second.length; i++)
        {
            second[i] = (byte)i;
        }
        assertArrayEquals(hex(SEAL_1), ntlm.seal(second));
    }

    @Test
    public void unsealChecksTheServerSignature() throws GeneralSecurityException
    {
        Ntlm ntlm = authenticated(CHALLENGE_A, new byte[1][]);
        assertArrayEquals("server says hello".getBytes(StandardCharsets.US_ASCII), ntlm.unseal(hex(SERVER_SEAL_0)));

        Ntlm other = authenticated(CHALLENGE_A, new byte[1][]);
        byte[] altered = hex(SERVER_SEAL_0);
        altered[20] ^= 1;
        try
        {
            other.unseal(altered);
            fail("altered message accepted");
        }
        catch (GeneralSecurityException expected)
        {
        }
    }

    @Test
    public void micFlagIsSetInTheAvPairs()
    {
        // no MsvAvFlags: one is added before MsvAvEOL
        assertArrayEquals(hex("010002004100" + "0600040002000000" + "00000000"), Ntlm.withMicFlag(hex("010002004100" + "00000000")));
        // an MsvAvFlags present gets the bit 0x2
        assertArrayEquals(hex("06000400030000000000" + "0000"), Ntlm.withMicFlag(hex("060004000100000000000000")));
    }
}
