package org.jboss.netty.example.http.fileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.TestSupport;
import com.selranex.socketjw.WebServerStarter;

/** The web file server, started through NSIOServer's start with a settings.bin of its own. */
public class WebFileServerTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static final String userDir = System.getProperty("user.dir");
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		File app = dir.getRoot();
		File www = new File(app, "www");
		new File(www, "docs").mkdirs();
		new File(www, "cgi-bin").mkdirs();
		write(new File(www, "hello.txt"), "0123456789");
		write(new File(www, "docs/index.html"), "<p>docs</p>");
		// The script reads its body, writes much to its error stream, then answers.
		write(new File(www, "cgi-bin/echo.pl"), "read(STDIN, my $b, $ENV{CONTENT_LENGTH} || 0);\n"
				+ "print STDERR \"warning\\n\" x 20000;\nprint \"Content-Type: text/plain\\r\\n\\r\\n\";\n"
				+ "print \"$ENV{REQUEST_METHOD} $ENV{QUERY_STRING} $b\";\n");
		write(new File(www, "cgi-bin/other.pl"), "print \"Content-Type: text/plain\\r\\n\\r\\nother\";\n");
		write(new File(www, "cgi-bin/runme.pl"), "print \"Content-Type: text/plain\\r\\n\\r\\nran\";\n");
		port = TestSupport.freePort();
		TestSupport.startProgram(app, "webHost=127.0.0.1\nwebPort=" + port + "\nwebFolder=www\n"
				+ "gatewayHost=127.0.0.1\ngatewayPort=" + TestSupport.freePort() + "\n"
				+ "cgiPath=/cgi-bin/\ncgiFilter=|echo.pl|run*|\n");
	}

	@AfterClass
	public static void restore() {
		System.setProperty("user.dir", userDir);
		NSIOServer.resetAndLoadSettings(true);
	}

	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	private static HttpURLConnection open(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setInstanceFollowRedirects(false);
		return c;
	}

	private static String body(HttpURLConnection c) throws Exception {
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void servesFilesFoldersAndErrors() throws Exception {
		HttpURLConnection c = open("/hello.txt");
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("text/plain"));
		assertEquals("0123456789", body(c));
		String lastModified = c.getHeaderField("Last-Modified");

		c = open("/hello.txt");
		c.setRequestProperty("If-Modified-Since", lastModified);
		assertEquals(304, c.getResponseCode());

		c = open("/docs");
		assertEquals(301, c.getResponseCode());
		c = open("/docs/");
		assertEquals(200, c.getResponseCode());
		assertEquals("<p>docs</p>", body(c));

		assertEquals(404, open("/missing.txt").getResponseCode());
	}

	/** A document root reached through a symbolic link serves the files below it. */
	@Test
	public void servesARootReachedThroughALink() throws Exception {
		File link = new File(dir.getRoot(), "site");
		Files.createSymbolicLink(link.toPath(), new File(dir.getRoot(), "www").toPath());
		int linked = TestSupport.freePort();
		new WebServerStarter(new String[] { link.getPath(), "127.0.0.1:" + linked }).run();
		assertEquals("0123456789", body((HttpURLConnection) new URL("http://127.0.0.1:" + linked + "/hello.txt").openConnection()));
	}

	@Test
	public void rangeRules() throws Exception {
		HttpURLConnection c = open("/hello.txt");
		c.setRequestProperty("Range", "bytes=2-5");
		assertEquals(206, c.getResponseCode());
		assertEquals("2345", body(c));

		c = open("/hello.txt");
		c.setRequestProperty("Range", "bytes=7-");
		assertEquals(206, c.getResponseCode());
		assertEquals("789", body(c));

		c = open("/hello.txt");
		c.setRequestProperty("Range", "bytes=x-1");
		assertEquals(200, c.getResponseCode());
		assertEquals("0123456789", body(c));
	}

	@Test
	public void cgiAnswersGetAndPost() throws Exception {
		HttpURLConnection c = open("/cgi-bin/echo.pl?a=1");
		assertEquals("GET a=1 ", body(c));

		c = open("/cgi-bin/echo.pl");
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("posted".getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
		assertEquals("POST  posted", body(c));
	}

	@Test
	public void cgiFilterLetsOnlyListedScriptsRun() throws Exception {
		assertEquals("ran", body(open("/cgi-bin/runme.pl")));
		assertTrue(body(open("/cgi-bin/other.pl")).startsWith("print"));
	}
}
