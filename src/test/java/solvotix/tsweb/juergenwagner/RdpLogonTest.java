package solvotix.tsweb.juergenwagner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static com.selranex.socketjw.TestSupport.b64;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.TestSupport;
import com.selranex.socketjw.WebSocketBrowser;
import com.selranex.socketjw.WebSocketServerHandler;

/**
 * RDP sessions from a browser session: the gateway started by NSIOServer.main, a client on
 * 127.0.0.1 acting as the browser over WebSocket, freerdp-shadow-cli on Xvfb as the RDP host
 * with standard RDP security, TLS and NLA (a SAM file of its own: nlauser, TESTDOM, "Password").
 */
public class RdpLogonTest
{
    private static int gatewayPort;
    private static RdpTestHost rdp, tls, nla;

    @BeforeClass
    public static void start() throws Exception
    {
        assumeTrue(RdpTestHost.installed());
        File base = Files.createTempDirectory("rdpgw").toFile();
        File app = new File(base, "gw/app");
        File credentials = new File(base, "UserDesktop/files/webcredentials.ini");
        credentials.getParentFile().mkdirs();
        app.mkdirs();
        Files.write(credentials.toPath(), "[alice]\nWebPassword=webpw\nWinUser=nlauser\nWinPassword=Password\nWinDomain=TESTDOM\n".getBytes(StandardCharsets.US_ASCII));
        File sam = new File(app, "sam");
        // the NT hash of "Password" (MD4 of its UTF-16LE bytes)
        Files.write(sam.toPath(), "nlauser:TESTDOM::a4f49c406510bdcab6824ee7c30fd852:::\n".getBytes(StandardCharsets.US_ASCII));
        rdp = new RdpTestHost(20, "/sec:rdp", "-auth");
        tls = new RdpTestHost(21, "/sec:tls", "-auth");
        nla = new RdpTestHost(22, "/sec:nla", "/sam-file:" + sam.getPath());
        gatewayPort = TestSupport.startGateway(app, "rdpHost=127.0.0.1\nsessionUuid=test\nsessionTimeoutSeconds=2\n");
        Thread.sleep(500);
    }

    @AfterClass
    public static void stop()
    {
        for (RdpTestHost host : new RdpTestHost[] {rdp, tls, nla})
        {
            if (host != null)
            {
                host.close();
            }
        }
    }

    /** A browser session over WebSocket on /socket.io/. */
    static final class Browser extends WebSocketBrowser
    {
        final String id;

        Browser() throws Exception
        {
            super(gatewayPort, 20000, "/socket.io/websocket");
            id = new String(frame(), StandardCharsets.UTF_8);
        }

        /**
         * the connect message for rdp:127.0.0.1:port; the gateway sends 127.0.0.x targets to its
         * settings rdpHost:rdpPort, and asks for NLA with the setting rdpCredSspEnabled; a null domain sends no -d
         */
        void connect(int port, String user, String password, String domain) throws Exception
        {
            NSIOServer.rdpPort = port;
            NSIOServer.rdpCredSspEnabled = nla != null && port == nla.port;
            text("rdp -M v5.22 -H h" + System.nanoTime() + " -J 1111111111111111 -n .RDPTEST00000001 -g 800x600 -u " + b64(user)
                + " -p " + b64(password) + (domain == null ? "" : " -d " + b64(domain))
                + " rdp:127.0.0.1:" + port);
        }

        /** the text the browser got until a frame contained want (or the session ended) */
        String until(String want) throws Exception
        {
            StringBuilder all = new StringBuilder();
            long end = System.currentTimeMillis() + 20000;
            while (all.indexOf(want) < 0 && System.currentTimeMillis() < end)
            {
                byte[] f = frame();
                if (f == null)
                {
                    break;
                }
                all.append(new String(f, StandardCharsets.ISO_8859_1));
            }
            return all.toString();
        }
    }

    // ---- one test per job ----

    /** sent once the server's Demand Active is taken: the browser's 800x600 and the server's 1024x768 */
    private static final String UP = "W.resizeScreen(800,600,0,0,0,1024,768";

    @Test
    public void logsOnWithRdpAndTlsSecurity() throws Exception
    {
        for (RdpTestHost host : new RdpTestHost[] {rdp, tls})
        {
            Browser b = new Browser();
            b.connect(host.port, "user", "pw", "DOM");
            String got = b.until(UP);
            assertTrue(got, got.contains(UP));
            b.socket.close();
        }
    }

    @Test
    public void logsOnWithNla() throws Exception
    {
        Browser b = new Browser();
        b.connect(nla.port, "nlauser", "Password", "TESTDOM");
        String got = b.until(UP);
        assertTrue(got, got.contains(UP));
        // and the screen: its first tile
        assertTrue(b.until("W.Cset(").contains("W.Cset("));
        b.socket.close();
    }

    /** a "+" login is looked up in the credentials file, whose Windows user, password and domain log on */
    @Test
    public void credentialsFileLogonUsesItsWindowsAccount() throws Exception
    {
        Browser b = new Browser();
        b.connect(nla.port, "+alice", "webpw", null);
        String got = b.until(UP);
        assertTrue(got, got.contains(UP));
        b.socket.close();
    }

    @Test
    public void wrongPortGivesErrorScript() throws Exception
    {
        Browser b = new Browser();
        b.connect(TestSupport.freePort(), "user", "pw", "DOM");
        String got = b.until("W.conAlert();");
        assertTrue(got, got.contains("W.disconn();W.conAlert();"));
    }

    @Test
    public void wrongNlaPasswordGivesCredentialError() throws Exception
    {
        Browser b = new Browser();
        b.connect(nla.port, "nlauser", "wrong", "TESTDOM");
        String got = b.until("W.failedNLA(");
        assertTrue(got, got.contains("W.failedNLA("));
        assertFalse(got, got.contains(UP));
    }

    @Test
    public void closingTheBrowserSessionDisconnects() throws Exception
    {
        Browser b = new Browser();
        b.connect(tls.port, "user", "pw", "DOM");
        assertTrue(b.until(UP).contains(UP));
        Rdesktop rd = (Rdesktop) WebSocketServerHandler.websocketSessions.get(b.id).getRemoteSession();
        assertTrue(rd.loggedIn);
        b.socket.close();
        // the session waits sessionTimeoutSeconds (2) for the browser to come back; checked every 8 s
        TestSupport.waitFor(() -> !rd.loggedIn, 25000);
        assertFalse(rd.loggedIn);
    }

    @Test
    public void hyperVTargetSendsPreconnectionPduWithVmId() throws Exception
    {
        String vmId = "0123abcd-4567-89ef-0123-456789abcdef";
        try (ServerSocket vmHost = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
        {
            NSIOServer.rdpVmPort = vmHost.getLocalPort();
            vmHost.setSoTimeout(20000);
            Browser b = new Browser();
            b.text("rdp -M v5.22 -H h" + System.nanoTime() + " -J 1111111111111111 -n .RDPTEST00000001 -g 800x600 -u "
                + b64("user") + " hyperv:" + vmId);
            try (Socket s = vmHost.accept())
            {
                s.setSoTimeout(20000);
                java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
                byte[] head = new byte[18];
                in.readFully(head);
                java.nio.ByteBuffer pdu = java.nio.ByteBuffer.wrap(head).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                int size = pdu.getInt();
                pdu.getInt();
                assertTrue(pdu.getInt() == 2);
                pdu.getInt();
                int chars = pdu.getShort();
                assertTrue(chars == vmId.length() + 1 && size == 18 + 2 * chars);
                byte[] id = new byte[2 * chars];
                in.readFully(id);
                assertTrue(new String(id, StandardCharsets.UTF_16LE).equals(vmId + "\0"));
            }
            b.socket.close();
        }
    }
}
