package com.selranex.socketjw;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;

/**
 * Test support shared by the test classes of all packages: free ports, the program started as the
 * README says (NSIOServer.main) with a settings.bin of the test's own, waiting for a
 * condition, and the Base64 and hex texts the tests write.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** A port on this host that no one listens on. */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Writes settings as app's settings.bin, sets app as user.dir and starts the program. */
	public static void startProgram(File app, String settings) throws Exception {
		Files.write(new File(app, "settings.bin").toPath(), settings.getBytes(StandardCharsets.UTF_8));
		System.setProperty("user.dir", app.getAbsolutePath());
		NSIOServer.main(new String[0]);
	}

	/**
	 * Starts the program in app with the gateway on 127.0.0.1 at a free port, free web and http
	 * ports, and the settings lines given; returns the gateway port.
	 */
	public static int startGateway(File app, String settings) throws Exception {
		int port = freePort();
		startProgram(app, "gatewayHost=127.0.0.1\ngatewayPort=" + port + "\nwebPort=" + freePort() + "\nhttpPort=" + freePort() + "\n" + settings);
		return port;
	}

	/** Checks the condition until it holds, ms / 100 times with 100 ms between; whether it held. */
	public static boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
		for (long i = 0; i < ms / 100; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** The text's UTF-8 bytes in Base64, as the browser page sends user names and passwords. */
	public static String b64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The bytes of a hex text; spaces are skipped. */
	public static byte[] hex(String text) {
		text = text.replace(" ", "");
		byte[] b = new byte[text.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
