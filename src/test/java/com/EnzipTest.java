package com;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.Inflater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnzipTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void put(JarOutputStream jar, String name, byte[] data) throws Exception {
		jar.putNextEntry(new JarEntry(name));
		jar.write(data);
		jar.closeEntry();
	}

	/** enzip reads the scripts from the jar it runs in: a jar with enzip and two scripts comes first on the class path. */
	@Test
	public void bundleInflatesBackToTheScripts() throws Exception {
		String socketio = "var io = {connect: function(u) { return u; }};\n";
		String core = "W.core = function() { return io.connect('/'); };\n";
		File jarFile = tmp.newFile("app.jar");
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile));
				InputStream cls = enzip.class.getResourceAsStream("enzip.class")) {
			put(jar, "com/enzip.class", cls.readAllBytes());
			put(jar, "software/html5/socket.io.js", socketio.getBytes(StandardCharsets.ISO_8859_1));
			put(jar, "software/html5/jwweb.core.js", core.getBytes(StandardCharsets.ISO_8859_1));
		}
		File out = tmp.newFile("out.txt");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				jarFile + File.pathSeparator + System.getProperty("java.class.path"), "com.enzip")
				.directory(tmp.getRoot()).redirectOutput(out).start();
		assertEquals(0, p.waitFor());
		String printed = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
		String marker = "base64_decode_dec('";
		int start = printed.indexOf(marker) + marker.length();
		byte[] deflated = Base64.getDecoder().decode(printed.substring(start, printed.indexOf('\'', start)));
		Inflater inflater = new Inflater();
		inflater.setInput(deflated);
		ByteArrayOutputStream inflated = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!inflater.finished())
			inflated.write(buf, 0, inflater.inflate(buf));
		assertEquals(socketio + core, new String(inflated.toByteArray(), StandardCharsets.ISO_8859_1));
	}
}
