package org.jboss.netty.example.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

import com.selranex.socketjw.TestSupport;
import com.selranex.socketjw.WebSocketBrowser;

/**
 * The gateway's public port with cert.jks and its passwords in settings.bin speaks TLS; a client
 * naming a host (SNI) that has its own certs/&lt;domain&gt;.jks gets that domain's certificate.
 */
public class GatewayTlsTest {

	private static void keytool(File store, String cn) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storetype", "JKS", "-storepass", "storepw1", "-keypass", "keypw123",
				"-alias", "gw", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + cn, "-validity", "2")
				.inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	/** Opens a TLS connection (with SNI when host is given), asks for a WebSocket; the answer's status line and the server's certificate name. */
	private static String[] connect(int port, String host) throws Exception {
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, PassThroughTrustManagerFactory.getTrustManagers(), null);
		try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), port)) {
			if (host != null) {
				SSLParameters p = s.getSSLParameters();
				p.setServerNames(Collections.singletonList(new SNIHostName(host)));
				s.setSSLParameters(p);
			}
			String head = new WebSocketBrowser(s, 10000, "/socket.io/websocket").head;
			X509Certificate peer = (X509Certificate) s.getSession().getPeerCertificates()[0];
			return new String[] { head.split("\r\n")[0], peer.getSubjectX500Principal().getName() };
		}
	}

	@Test
	public void publicPortSpeaksTlsWithTheNamedDomainsCertificate() throws Exception {
		File app = Files.createTempDirectory("tls").toFile();
		File certs = new File(app, "certs");
		certs.mkdirs();
		keytool(new File(app, "cert.jks"), "gateway");
		keytool(new File(certs, "bücher.example.jks"), "bücher.example");
		int port = TestSupport.startGateway(app, "certStorePassword=storepw1\ncertKeyPassword=keypw123\n");

		String[] plain = connect(port, null);
		assertEquals("HTTP/1.1 101 Switching Protocols", plain[0]);
		assertEquals("CN=gateway", plain[1]);
		String[] named = connect(port, "xn--bcher-kva.example");
		assertTrue(named[0], named[0].startsWith("HTTP/1.1 101"));
		assertEquals("CN=bücher.example", named[1]);
		assertEquals("CN=gateway", connect(port, "other.example")[1]);
	}
}
