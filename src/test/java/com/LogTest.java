package com;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** log.main works in the current directory, so it runs in a child JVM inside a temp folder. */
	private void runLog(File dir) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "com.log")
				.directory(dir).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	@Test
	public void appendsTotalsAndGrowth() throws Exception {
		File dir = tmp.getRoot();
		File weblog = new File(dir, "weblog.txt");
		Files.write(weblog.toPath(), ("1 Use auto keyboard de-DE x\r\n2 Use auto keyboard de-DE\r\n"
				+ "3 Browser language was not found: zz y\r\n4 Use auto keyboard en-US z\r\n")
				.getBytes(StandardCharsets.UTF_8));
		runLog(dir);
		Files.write(weblog.toPath(), "5 Browser language was not found: zz\r\n".getBytes(StandardCharsets.UTF_8),
				java.nio.file.StandardOpenOption.APPEND);
		runLog(dir);
		String first = "de-DE=2\r\nen-US=1\r\nzz=1\r\nTotal users = 4\r\n";
		String second = "de-DE=2\r\nen-US=1\r\nzz=2 (+1)\r\nTotal users = 5 (+1)\r\n";
		assertEquals(first + second,
				new String(Files.readAllBytes(new File(dir, "langlog.txt").toPath()), StandardCharsets.UTF_8));
	}
}
