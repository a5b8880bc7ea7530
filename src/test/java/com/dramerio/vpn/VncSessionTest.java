package com.dramerio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.PollingBrowser;
import com.selranex.socketjw.TestSupport;
import com.selranex.socketjw.WebSocketBrowser;
import com.selranex.socketjw.codec.Base64Codec;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.TextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A VNC session against Debian's x11vnc on an Xvfb display (.ci/run installs them): the gateway
 * started by NSIOServer.main, a WebSocket client acting as the browser connects to
 * vnc:127.0.0.1:&lt;port&gt;, gets the tiles of known colours, its typed text reaches the display,
 * a wrong password gives the error script, and a browser that polls gets the screen and its changes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VncSessionTest
{
	private static final String PASSWORD = "secret";
	private static final int DISPLAY = 60;
	private static final List<Process> processes = new ArrayList<Process>();
	private static final List<String> typed = Collections.synchronizedList(new ArrayList<String>());
	private static File passwordFile;
	private static int port;
	private static int gatewayPort;

	/** The browser: a WebSocket session of the gateway; gathers the text frames it is sent. */
	static final class Browser extends WebSocketBrowser
	{
		final StringBuffer scripts = new StringBuffer();

		Browser() throws Exception
		{
			super(gatewayPort, 0, "/socket.io/websocket");
			assertTrue(head, head.startsWith("HTTP/1.1 101"));
			listen(scripts::append);
		}

		String all()
		{
			return scripts.toString();
		}
	}

	/** Runs on the Xvfb display: red, green, blue and 0x123456 areas, a text field that prints its text. */
	public static final class Painter
	{
		public static void main(String[] args)
		{
			Frame frame = new Frame("painter");
			frame.setUndecorated(true);
			frame.setLayout(null);
			frame.setBounds(0, 0, 640, 480);
			Canvas canvas = new Canvas()
			{
				private static final long serialVersionUID = 1L;

				public void paint(Graphics g)
				{
					g.setColor(new Color(0xff0000));
					g.fillRect(0, 0, 200, 200);
					g.setColor(new Color(0x00ff00));
					g.fillRect(200, 0, 200, 200);
					g.setColor(new Color(0x0000ff));
					g.fillRect(400, 0, 240, 200);
					g.setColor(new Color(0x123456));
					g.fillRect(0, 200, 640, 200);
				}
			};
			canvas.setBounds(0, 0, 640, 400);
			frame.add(canvas);
			final TextField field = new TextField();
			field.setBounds(0, 400, 640, 80);
			field.addKeyListener(new KeyAdapter()
			{
				public void keyReleased(KeyEvent e)
				{
					System.out.println("TEXT:" + field.getText());
					System.out.flush();
				}
			});
			frame.add(field);
			frame.setVisible(true);
		}
	}

	private static Process start(List<String> command) throws Exception
	{
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.environment().put("DISPLAY", ":" + DISPLAY);
		builder.redirectErrorStream(true);
		Process process = builder.start();
		processes.add(process);
		return process;
	}

	private static List<String> list(String... items)
	{
		List<String> l = new ArrayList<String>();
		Collections.addAll(l, items);
		return l;
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		assumeTrue(new File("/usr/bin/Xvfb").canExecute() && new File("/usr/bin/x11vnc").canExecute());
		// the tiles are painted here without a display; only the painter process uses Xvfb
		System.setProperty("java.awt.headless", "true");
		port = TestSupport.freePort();
		passwordFile = File.createTempFile("vncpasswd", "");
		Process store = new ProcessBuilder("/usr/bin/x11vnc", "-storepasswd", PASSWORD, passwordFile.getPath()).redirectErrorStream(true).start();
		store.getInputStream().readAllBytes();
		store.waitFor();

		start(list("/usr/bin/Xvfb", ":" + DISPLAY, "-screen", "0", "640x480x24", "-nolisten", "tcp", "-noreset"));
		Thread.sleep(1500);
		final Process painter = start(list(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Painter.class.getName()));
		Thread reader = new Thread()
		{
			public void run()
			{
				try
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(painter.getInputStream()));
					String line;
					while ((line = in.readLine()) != null)
					{
						typed.add(line);
					}
				}
				catch (Exception e)
				{
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		start(list("/usr/bin/x11vnc", "-display", ":" + DISPLAY, "-rfbauth", passwordFile.getPath(), "-rfbport", String.valueOf(port), "-localhost", "-forever", "-shared"));
		TestSupport.waitFor(() -> NSIOServer.isPortOpen("127.0.0.1", port), 10000);
		gatewayPort = TestSupport.startGateway(Files.createTempDirectory("vnc").toFile(), "");
		// the painter's window is up
		Thread.sleep(1500);
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		// one by one, x11vnc before its display; killed where it hangs in its own cleanup
		for (int i = processes.size() - 1; i >= 0; i--)
		{
			processes.get(i).destroy();
			if (!processes.get(i).waitFor(5, TimeUnit.SECONDS))
			{
				processes.get(i).destroyForcibly().waitFor();
			}
		}
		if (passwordFile != null)
		{
			passwordFile.delete();
		}
	}

	/** Cset(x,y,w,h,'png','tag'), Eset(x,y,w,h,'tag','key','png') stores and draws, Jset(x,y,w,h,'key') draws a stored tile. */
	private static final Pattern TILE = Pattern.compile("W\\.(Cset|Eset|Jset)\\((\\d+),(\\d+),(\\d+),(\\d+),'([^']*)'(?:,'([^']*)')?(?:,'([^']*)')?\\);");

	/** The browser's canvas: the tiles drawn in turn. */
	private static BufferedImage paint(String scripts) throws Exception
	{
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Map<String, BufferedImage> cache = new HashMap<String, BufferedImage>();
		Matcher m = TILE.matcher(scripts);
		while (m.find())
		{
			BufferedImage tile;
			if (m.group(1).equals("Cset"))
			{
				tile = ImageIO.read(new ByteArrayInputStream(Base64Codec.decode(m.group(6))));
			}
			else if (m.group(1).equals("Eset"))
			{
				tile = ImageIO.read(new ByteArrayInputStream(Base64Codec.decode(m.group(8))));
				cache.put(m.group(7), tile);
			}
			else
			{
				tile = cache.get(m.group(6));
			}
			image.getGraphics().drawImage(tile, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), null);
		}
		return image;
	}

	/** the browser's connect message: its version, key image bits, session hash, the password Base64 encoded, the vnc: target last */
	private static Browser connect(String password) throws Exception
	{
		Browser browser = new Browser();
		// the session's id comes first: the session takes messages from then on
		TestSupport.waitFor(() -> !browser.all().isEmpty(), 10000);
		browser.text(logon(password));
		return browser;
	}

	private static String logon(String password)
	{
		return "rdp -M v5.22 -J 1111111111111111 -H h" + System.nanoTime() + " -p " + Base64Codec.encode(password.getBytes(StandardCharsets.UTF_8)) + " vnc:127.0.0.1:" + port;
	}

	@Test
	public void a_tilesShowTheKnownColours() throws Exception
	{
		Browser browser = connect(PASSWORD);
		BufferedImage image = null;
		for (int i = 0; i < 100; i++)
		{
			Thread.sleep(100);
			image = paint(browser.all());
			if ((image.getRGB(100, 300) & 0xffffff) == 0x123456 && (image.getRGB(500, 100) & 0xffffff) == 0x0000ff)
			{
				break;
			}
		}
		browser.socket.close();
		assertTrue(browser.all().contains("W.setVnc();"));
		assertTrue(browser.all().contains("W.resizeScreen(640,480,"));
		assertEquals(0xff0000, image.getRGB(100, 100) & 0xffffff);
		assertEquals(0x00ff00, image.getRGB(300, 100) & 0xffffff);
		assertEquals(0x0000ff, image.getRGB(500, 100) & 0xffffff);
		assertEquals(0x123456, image.getRGB(100, 300) & 0xffffff);
	}

	@Test
	public void b_typedTextReachesTheDisplay() throws Exception
	{
		Browser browser = connect(PASSWORD);
		TestSupport.waitFor(() -> browser.all().contains("W.resizeScreen("), 10000);
		// a click into the text field, then the characters
		browser.text("mm 50 440");
		browser.text("md 50 440 1");
		browser.text("mu 50 440 1");
		Thread.sleep(500);
		String text = "Typed via VNC!";
		for (int i = 0; i < text.length(); i++)
		{
			browser.text("ch " + (int) text.charAt(i));
		}
		boolean seen = TestSupport.waitFor(() -> typed.contains("TEXT:" + text), 5000);
		browser.socket.close();
		assertTrue("typed: " + typed, seen);
	}

	@Test
	public void c_wrongPasswordGivesTheErrorScript() throws Exception
	{
		Browser browser = connect("wrong");
		String expected = "W.failedNLA(\"127.0.0.1:" + port + "\", \"\\r\\nVNC authentication failed";
		TestSupport.waitFor(() -> browser.all().contains("W.conAlert();"), 10000);
		browser.socket.close();
		assertTrue(browser.all(), browser.all().contains(expected) && browser.all().contains("W.conAlert();"));
	}

	/** Polling (XHR): the screen, and the tiles of the painter moved right and down while no poll was open. */
	@Test
	public void d_aPollingBrowserGetsTheScreenAndTilesMadeWhileNoPollWasOpen() throws Exception
	{
		StringBuffer scripts = new StringBuffer();
		PollingBrowser browser = new PollingBrowser(gatewayPort, scripts::append);
		TestSupport.waitFor(() -> scripts.length() > 0, 10000);
		browser.text(logon(PASSWORD));
		assertTrue(TestSupport.waitFor(() -> (paint(scripts.toString()).getRGB(250, 150) & 0xffffff) == 0x00ff00, 20000));
		browser.pause();
		start(list("xdotool", "search", "--onlyvisible", "--name", "painter", "windowmove", "100", "100")).waitFor();
		Thread.sleep(1500);
		browser.resume();
		boolean moved = TestSupport.waitFor(() -> (paint(scripts.toString()).getRGB(250, 150) & 0xffffff) == 0xff0000, 20000);
		browser.close();
		assertTrue(moved);
	}
}
