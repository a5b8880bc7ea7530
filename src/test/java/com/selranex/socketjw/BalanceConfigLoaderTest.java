package com.selranex.socketjw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** balance.bin parsing: route rules into balancedTargets, CONNECT filters into lastServerList. */
public class BalanceConfigLoaderTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final String userDir = System.getProperty("user.dir");

	@Before
	public void useTempAppDir() {
		System.setProperty("user.dir", dir.getRoot().getPath());
	}

	@After
	public void restore() throws Exception {
		new File(dir.getRoot(), "balance.bin").delete();
		NSIOServer.runBalanceNow();
		System.setProperty("user.dir", userDir);
	}

	private void writeBalance(byte[] bytes) throws Exception {
		Files.write(new File(dir.getRoot(), "balance.bin").toPath(), bytes);
	}

	private void writeBalance(String text) throws Exception {
		writeBalance(text.getBytes("UTF-8"));
	}

	private static void assertTarget(String key, String host, int port) {
		Object[] t = NSIOServer.balancedTargets.get(key);
		assertTrue("no target for " + key, t != null);
		assertEquals(host, t[0]);
		assertArrayEquals(new int[] { port }, (int[]) t[1]);
	}

	@Test
	public void pathRulesMapToTargets() throws Exception {
		writeBalance("/~~app/ = 127.0.0.1:8001\r\n\r\n;~~two=127.0.0.1;\nlocalhost/~~three=127.0.0.1:8003\n"
				+ "127.0.0.1/~~four=127.0.0.1:8004\n/other=127.0.0.1:9\n");
		NSIOServer.runBalanceNow();
		assertTarget("localhost/~~app", "127.0.0.1", 8001);
		assertTarget("localhost/~~two", "127.0.0.1", 80);
		assertTarget("localhost/~~three", "127.0.0.1", 8003);
		assertTarget("localhost/~~four", "127.0.0.1", 8004);
		assertNull(NSIOServer.balancedTargets.get("localhost/other"));
		assertEquals(4, NSIOServer.balancedTargets.size());
		assertTrue(NSIOServer.balancedDirect);
		// path rules alone do not count as domain balancing
		assertFalse(NSIOServer.balanceEnabled);
	}

	@Test
	public void hostRulesRdpRulesAndPunycode() throws Exception {
		writeBalance("b\u00fccher.example = 127.0.0.1:8080\nrdp.example=127.0.0.1:3389 RDPPORT\nnoport.example=127.0.0.1 RDPPORT\n"
				+ "b\u00fccher.example = 127.0.0.1:9999\n");
		NSIOServer.runBalanceNow();
		assertTarget("b\u00fccher.example", "127.0.0.1", 8080);
		assertTarget("xn--bcher-kva.example", "127.0.0.1", 8080);
		Object[] rdp = NSIOServer.balancedTargets.get("RDPPORT_rdp.example");
		assertEquals(3, rdp.length);
		assertEquals("127.0.0.1", rdp[0]);
		assertArrayEquals(new int[] { 3389 }, (int[]) rdp[1]);
		assertArrayEquals(new int[] { 1 }, (int[]) rdp[2]);
		assertNull(NSIOServer.balancedTargets.get("noport.example"));
		assertTrue(NSIOServer.balanceEnabled);
	}

	@Test
	public void connectFiltersBuildTheAllowList() throws Exception {
		writeBalance("127.0.0.1:22\nlocalhost:*\n127.0.0.1:8080 (user:pass)\n127.0.0.1:0\n127.0.0.1:22\n");
		NSIOServer.runBalanceNow();
		assertEquals("127.0.0.1:22;127.0.0.1:*;localhost:*;127.0.0.1:8080 (user:pass);", NSIOServer.lastServerList);
		assertTrue(NSIOServer.balancedTargets.isEmpty());
		assertFalse(NSIOServer.balancedDirect);
	}

	@Test
	public void byteOrderMarkIsSkipped() throws Exception {
		byte[] text = "/~~bom=127.0.0.1:8005\n".getBytes("UTF-8");
		byte[] withBom = new byte[text.length + 3];
		withBom[0] = (byte) 0xef;
		withBom[1] = (byte) 0xbb;
		withBom[2] = (byte) 0xbf;
		System.arraycopy(text, 0, withBom, 3, text.length);
		writeBalance(withBom);
		NSIOServer.runBalanceNow();
		assertTarget("localhost/~~bom", "127.0.0.1", 8005);
	}

	@Test
	public void rereadReplacesOldRules() throws Exception {
		writeBalance("/~~old=127.0.0.1:8001\n127.0.0.1:22\n");
		NSIOServer.runBalanceNow();
		writeBalance("/~~new=127.0.0.1:8002\n");
		NSIOServer.runBalanceNow();
		assertNull(NSIOServer.balancedTargets.get("localhost/~~old"));
		assertTarget("localhost/~~new", "127.0.0.1", 8002);
		assertEquals("", NSIOServer.lastServerList);
	}
}
