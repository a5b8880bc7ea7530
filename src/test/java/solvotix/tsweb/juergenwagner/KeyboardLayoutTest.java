package solvotix.tsweb.juergenwagner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.ConcurrentHashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selranex.socketjw.WebSocketServerHandler;

/**
 * The keyboard layout of keymaps/locales/en_us.klc as TunnelHandler uses it: key names and
 * characters to scan codes, characters to key sequences with and without caps lock.
 */
public class KeyboardLayoutTest {

	private static KeyboardLayout us;

	@BeforeClass
	public static void load() {
		if (WebSocketServerHandler.keymapLocales == null) {
			WebSocketServerHandler.keymapLocales = new ConcurrentHashMap<String, KeyboardLayout>();
		}
		us = new KeyboardLayout("en_us");
	}

	@Test
	public void klcIsLoadedAndRegistered() {
		assertSame(us, WebSocketServerHandler.keymapLocales.get("en_us"));
		assertEquals("en_us", us.getLocaleName());
		String table = us.getScanCodes();
		// "<code point>:<scan code>:<shift state>;" for a, A, 1, !
		assertTrue(table.contains("97:30:0;"));
		assertTrue(table.contains("65:30:1;"));
		assertTrue(table.contains("49:2:0;"));
		assertTrue(table.contains("33:2:1;"));
		// the first key of a character wins: '.' is the main key, not the numpad decimal
		assertTrue(table.contains("46:52:0;"));
	}

	@Test
	public void keyNamesAndCharacters() {
		assertEquals(0x2A, us.getKeyCode("Shift"));
		assertEquals(0x36, us.getKeyCode("Right_Shift"));
		assertEquals(0x1D, us.getKeyCode("Right_Ctrl"));
		assertEquals(0x38, us.getKeyCode("Right_Alt"));
		assertEquals(0x3A, us.getKeyCode("Caps_Lock"));
		assertEquals(0x45, us.getKeyCode("Num_Lock"));
		assertEquals(0x48, us.getKeyCode("Up"));
		assertEquals(0x0E, us.getKeyCode("Backspace"));
		assertEquals(0x4C, us.getKeyCode("Num_5"));
		assertEquals(0x35, us.getKeyCode("Num_/"));
		assertEquals(0x3F, us.getKeyCode("F5"));
		assertEquals(0x1E, us.getKeyCode("a"));
		assertEquals(0x10, us.getKeyCode("Q"));
		assertEquals(0x39, us.getKeyCode(" "));
		try {
			us.getKeyCode("No_Such_Key");
			fail("unknown keys throw, so TunnelHandler tries the other layouts");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void characterSequences() {
		int[][] a = us.getCharCodes("97");
		assertArrayEquals(new int[] { 30, -30 }, a[0]);
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, a[2]);
		int[][] bigA = us.getCharCodes("65");
		assertArrayEquals(new int[] { 42, 30, -30, -42 }, bigA[0]);
		assertArrayEquals(new int[] { 1, 0, 0, 0 }, bigA[2]);
		int[][] excl = us.getCharCodes("33");
		assertArrayEquals(new int[] { 42, 2, -2, -42 }, excl[0]);
		// the character itself works as well as its code point
		assertArrayEquals(bigA[0], us.getCharCodes("A")[0]);
		assertNull(us.getCharCodes("8364"));
	}

	@Test
	public void capsLockRows() {
		// caps lock acts as Shift on letters: 'a' then needs Shift, 'A' does not
		int[][] a = us.getCharCodes("97");
		assertArrayEquals(new int[] { 42, 30, -30, -42 }, a[1]);
		assertArrayEquals(new int[] { 1, 0, 0, 0 }, a[3]);
		int[][] bigA = us.getCharCodes("65");
		assertArrayEquals(new int[] { 30, -30 }, bigA[1]);
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, bigA[3]);
		// not on digits and signs
		assertNull(us.getCharCodes("49")[1]);
		assertNull(us.getCharCodes("33")[1]);
	}
}
