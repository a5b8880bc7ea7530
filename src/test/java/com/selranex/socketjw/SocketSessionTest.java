package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Rules of the multiplexed socket session (SocketSession, which nothing in the program places, on a
 * test port): the bindMapping allow-list, and the frame parsing ("\^/id@|]len[index" opens, "!"
 * carries data, "c" closes), several frames in one read and a frame split over two reads.
 */
public class SocketSessionTest {
	private ServerSocket echo;
	private Channel gw;
	private String oldMapping;

	/** The whole frame: meta + ']' + its total length + '[' + data. */
	static String frame(String meta, String data) {
		return SocketSession.buildFrame(meta, data.length()).toString(org.jboss.netty.util.CharsetUtil.US_ASCII) + data;
	}

	@Before
	public void setUp() throws Exception {
		echo = RelayTestSupport.echoServer();
		oldMapping = NSIOServer.bindMapping;
		gw = RelayTestSupport.gatewayPort(new RelayTestSupport.HandlerMaker() {
			public ChannelHandler make(Channel c) {
				return new SocketSession(c);
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		NSIOServer.bindMapping = oldMapping;
		gw.close().awaitUninterruptibly();
		echo.close();
	}

	private Socket open(int port) throws Exception {
		Socket s = RelayTestSupport.connect(gw);
		RelayTestSupport.send(s, "JW0001localhost:" + port);
		assertEquals("CONNECTED", RelayTestSupport.readUntil(s, "CONNECTED", 5000));
		return s;
	}

	@Test
	public void targetOutsideBindMappingIsRefused() throws Exception {
		NSIOServer.bindMapping = "127.0.0.1:1";
		try (Socket s = open(echo.getLocalPort())) {
			RelayTestSupport.send(s, frame("\\^/6@|", "1"));
			assertEquals(frame("\\^/6c|", ""), RelayTestSupport.readUntil(s, "c|", 5000));
		}
	}

	@Test
	public void severalFramesInOneReadAndSplitFrames() throws Exception {
		NSIOServer.bindMapping = "127.0.0.1:" + echo.getLocalPort();
		try (Socket s = open(echo.getLocalPort())) {
			RelayTestSupport.send(s, frame("\\^/8@|", "1"));
			Thread.sleep(300);
			RelayTestSupport.send(s, frame("\\^/8!|", "aa") + frame("\\^/8!|", "bb"));
			String got = RelayTestSupport.readUntil(s, "bb", 5000);
			assertTrue(got, got.contains("aa") && got.endsWith("bb"));
			String f = frame("\\^/8!|", "split-data");
			RelayTestSupport.send(s, f.substring(0, 12));
			Thread.sleep(200);
			RelayTestSupport.send(s, f.substring(12));
			assertEquals(f, RelayTestSupport.readUntil(s, "split-data", 5000));
			RelayTestSupport.send(s, frame("\\^/8c|", ""));
			Thread.sleep(300);
			RelayTestSupport.send(s, frame("\\^/8!|", "gone"));
			assertEquals("", RelayTestSupport.readUntil(s, "gone", 1000));
		}
	}
}
