package org.jboss.netty.example.http.snoop;

import static org.junit.Assert.assertEquals;

import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.TestSupport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class HttpSnoopServerTest {

	@Test
	public void w0jwReturnsSessionUuid() throws Exception {
		int port = TestSupport.freePort();
		NSIOServer.sessionUuid = "test-uuid-1234";
		HttpSnoopServer.main(new String[] { String.valueOf(port) });

		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/w0jw").openConnection();
		assertEquals(200, c.getResponseCode());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] b = new byte[1024];
			for (int n; (n = in.read(b)) > 0;) {
				body.write(b, 0, n);
			}
		}
		assertEquals("test-uuid-1234", body.toString("UTF-8"));
	}
}
