package org.jboss.netty.example.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.selranex.socketjw.NSIOServer;

public class MultiDomainSslContextTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final String userDir = System.getProperty("user.dir");

	@After
	public void restore() {
		System.setProperty("user.dir", userDir);
		NSIOServer.extensionHandlers.clear();
		NSIOServer.resetAndLoadSettings(true);
	}

	private static void keytool(File store, String cn) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storetype", "JKS", "-storepass", "storepw1", "-keypass", "keypw123",
				"-alias", "gw", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + cn, "-validity", "2")
				.inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	@Test
	public void eachDomainStoreServesItsOwnCertificate() throws Exception {
		System.setProperty("user.dir", dir.getRoot().getPath());
		File certs = dir.newFolder("certs");
		keytool(new File(certs, "bücher.example.jks"), "bücher.example");
		keytool(new File(certs, "second.example.jks"), "second.example");
		NSIOServer.certStorePassword = "storepw1";
		NSIOServer.certKeyPassword = "keypw123";

		MultiDomainSslContext.loadMultiDomainContexts();
		assertTrue(NSIOServer.webAccessFlag);
		MultiDomainSslContext idn = NSIOServer.extensionHandlers.get("bücher.example");
		assertSame(idn, NSIOServer.extensionHandlers.get("xn--bcher-kva.example"));

		MultiDomainSslContext second = NSIOServer.extensionHandlers.get("second.example");
		second.init(null);
		SSLContext ctx = second.getSslContext();
		assertNotNull(ctx);
		final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory()
				.createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread accept = new Thread() {
			public void run() {
				try (SSLSocket s = (SSLSocket) server.accept()) {
					s.startHandshake();
				} catch (Exception e) {
				}
			}
		};
		accept.start();
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, PassThroughTrustManagerFactory.getTrustManagers(), null);
		try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
			X509Certificate peer = (X509Certificate) s.getSession().getPeerCertificates()[0];
			assertEquals("CN=second.example", peer.getSubjectX500Principal().getName());
		}
		server.close();
	}
}
