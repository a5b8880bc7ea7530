package solvotix.tsweb.juergenwagner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.selranex.socketjw.WebSocketServerHandler;

/**
 * A keyboard layout read from the jar resource keymaps/locales/&lt;name&gt;.klc; it registers itself
 * in WebSocketServerHandler.keymapLocales under its name.
 *
 * The resource is a Keyboard Layout Creator source saved as UTF-8 text: LOCALENAME "en-US" names
 * its locale, SHIFTSTATE lists the shift states of the columns, and each LAYOUT row is
 * "&lt;scan code hex&gt; &lt;VK&gt; &lt;cap&gt; &lt;char per shift state&gt;...", a char being a
 * 4-digit hex code point, the character itself, or -1 for none ('@' marks a dead key). "//" starts
 * a comment.
 */
public class KeyboardLayout {
	/**
	 * Scan codes of the named keys (PC/AT set 1, without the E0 prefix: TunnelHandler marks the
	 * extended keys by their names, e.g. "Right_Ctrl", "Up", "Num_/").
	 */
	private static final Map<String, Integer> specialKeys = new HashMap<String, Integer>();

	static {
		Object[] keys = { "Escape", 0x01, "Backspace", 0x0E, "BackSpace", 0x0E, "Tab", 0x0F, "Enter", 0x1C,
				"Return", 0x1C, "Num_Enter", 0x1C, "Ctrl", 0x1D, "Right_Ctrl", 0x1D, "Shift", 0x2A,
				"Right_Shift", 0x36, "Alt", 0x38, "Right_Alt", 0x38, "Space", 0x39, "Caps_Lock", 0x3A,
				"Num_Lock", 0x45, "Pause", 0x45, "Scroll_Lock", 0x46, "Break", 0x46,
				"Num_7", 0x47, "Num_8", 0x48, "Num_9", 0x49, "Num_-", 0x4A, "Num_4", 0x4B, "Num_5", 0x4C,
				"Num_6", 0x4D, "Num_+", 0x4E, "Num_1", 0x4F, "Num_2", 0x50, "Num_3", 0x51, "Num_0", 0x52,
				"Num_Decimal", 0x53, "Num_.", 0x53, "Num_/", 0x35, "Num_*", 0x37, "Num_Clear", 0x4C, "Clear", 0x4C,
				"F1", 0x3B, "F2", 0x3C, "F3", 0x3D, "F4", 0x3E, "F5", 0x3F, "F6", 0x40, "F7", 0x41,
				"F8", 0x42, "F9", 0x43, "F10", 0x44, "F11", 0x57, "F12", 0x58, "Home", 0x47, "Up", 0x48,
				"Page_Up", 0x49, "Left", 0x4B, "Right", 0x4D, "End", 0x4F, "Down", 0x50,
				"Page_Down", 0x51, "Insert", 0x52, "Delete", 0x53, "Prnt", 0x37, "Windows", 0x5B,
				"Right_Windows", 0x5C, "App", 0x5D };
		for (int i = 0; i < keys.length; i += 2) {
			specialKeys.put((String) keys[i], (Integer) keys[i + 1]);
		}
	}

	/* the modifier keys of a shift state (bit 1 Shift, 2 Ctrl, 4 Alt) in a scan code sequence */
	private static final int SHIFT = 0x2A, CTRL = 0x1D, ALT = 0x38;

	private final String name;
	private String localeName = "";
	/** Character to {scan code, shift state}, in the order of the layout. */
	private final Map<Integer, int[]> charCodes = new LinkedHashMap<Integer, int[]>();
	/** Scan code to its Cap column: bit 1, caps lock acts as Shift; bit 4, also with AltGr. */
	private final Map<Integer, Integer> capsOf = new HashMap<Integer, Integer>();

	public KeyboardLayout(String name) {
		this.name = name;
		ByteArrayOutputStream res = WebSocketServerHandler.readResource("keymaps/locales/" + name + ".klc");
		if (res != null) {
			parse(new String(res.toByteArray(), StandardCharsets.UTF_8));
		}
		if (localeName.length() == 0) {
			localeName = name.toLowerCase();
		}
		if (WebSocketServerHandler.keymapLocales != null) {
			WebSocketServerHandler.keymapLocales.put(name, this);
		}
	}

	private void parse(String text) {
		String section = "";
		int[] shiftStates = new int[0];
		for (String line : text.split("\r?\n")) {
			int c = line.indexOf("//");
			if (c >= 0) {
				line = line.substring(0, c);
			}
			String[] t = line.trim().split("\\s+");
			if (t.length == 0 || t[0].length() == 0) {
				continue;
			}
			String key = t[0];
			if (key.equals("LOCALENAME") && t.length > 1) {
				localeName = t[1].replace("\"", "").replace('-', '_').toLowerCase();
			} else if (key.equals("SHIFTSTATE") || key.equals("LAYOUT") || key.equals("DEADKEY") || key.equals("KEYNAME")
					|| key.equals("KEYNAME_EXT") || key.equals("DESCRIPTIONS") || key.equals("LANGUAGENAMES") || key.equals("ENDKBD")) {
				section = key;
			} else if (section.equals("SHIFTSTATE")) {
				int[] n = new int[shiftStates.length + 1];
				System.arraycopy(shiftStates, 0, n, 0, shiftStates.length);
				n[shiftStates.length] = Integer.parseInt(key);
				shiftStates = n;
			} else if (section.equals("LAYOUT") && t.length > 3) {
				int sc;
				try {
					sc = Integer.parseInt(key, 16);
				} catch (NumberFormatException e) {
					continue;
				}
				try {
					capsOf.put(sc, Integer.parseInt(t[2]));
				} catch (NumberFormatException e) {
				}
				for (int i = 3; i < t.length && i - 3 < shiftStates.length; i++) {
					int cp = charOf(t[i]);
					if (cp >= 0 && !charCodes.containsKey(cp)) {
						charCodes.put(cp, new int[] { sc, shiftStates[i - 3] });
					}
				}
			}
		}
	}

	private static int charOf(String s) {
		if (s.endsWith("@")) {
			s = s.substring(0, s.length() - 1);
		}
		if (s.equals("-1") || s.length() == 0) {
			return -1;
		}
		if (s.length() == 4) {
			try {
				return Integer.parseInt(s, 16);
			} catch (NumberFormatException e) {
			}
		}
		return s.codePointAt(0);
	}

	public String getName() {
		return name;
	}

	/** The locale, as the locale table names it (e.g. "en_us"). */
	public String getLocaleName() {
		return localeName;
	}

	/** The layout for the browser: "&lt;code point&gt;:&lt;scan code&gt;:&lt;shift state&gt;;" per character. */
	public String getScanCodes() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, int[]> e : charCodes.entrySet()) {
			sb.append(e.getKey()).append(':').append(e.getValue()[0]).append(':').append(e.getValue()[1]).append(';');
		}
		return sb.toString();
	}

	/**
	 * The scan code of a named key (e.g. "Caps_Lock", "Num_5", "Up") or of a one-character key.
	 * @throws IllegalArgumentException if the layout has no such key (callers then try other layouts)
	 */
	public int getKeyCode(String key) {
		Integer special = specialKeys.get(key);
		if (special != null) {
			return special.intValue();
		}
		if (key != null && key.length() > 0 && key.codePointCount(0, key.length()) == 1) {
			int[] code = charCodes.get(key.codePointAt(0));
			if (code != null) {
				return code[0];
			}
		}
		throw new IllegalArgumentException("No key " + key + " in layout " + name);
	}

	/**
	 * The keys that type a character, given as its code point in decimal (or as the character).
	 * Four rows: [0] the scan codes without caps lock, [1] those with caps lock (null when caps
	 * lock does not change the key), [2] and [3] their modifiers {shift, ctrl, alt, release all
	 * held modifiers first}. A scan code sequence holds key downs as positive and key ups as
	 * negative codes, the modifiers of the shift state around the key (AltGr as Ctrl+Alt).
	 * Null when the layout has no key for the character.
	 */
	public int[][] getCharCodes(String code) {
		if (code == null || code.length() == 0) {
			return null;
		}
		int cp;
		try {
			cp = Integer.parseInt(code);
		} catch (NumberFormatException e) {
			if (code.codePointCount(0, code.length()) != 1) {
				return null;
			}
			cp = code.codePointAt(0);
		}
		int[] entry = charCodes.get(cp);
		if (entry == null) {
			return null;
		}
		int sc = entry[0];
		int state = entry[1];
		Integer cap = capsOf.get(sc);
		int caps = cap == null ? 0 : cap.intValue();
		boolean capsChanges = (state & 6) == 0 ? (caps & 1) != 0 : (state & 6) == 6 && (caps & 4) != 0;
		int[][] result = new int[4][];
		result[0] = sequence(sc, state);
		result[2] = modifiers(state);
		if (capsChanges) {
			result[1] = sequence(sc, state ^ 1);
			result[3] = modifiers(state ^ 1);
		}
		return result;
	}

	private static int[] sequence(int sc, int state) {
		int[] mods = new int[3];
		int n = 0;
		if ((state & 1) != 0) {
			mods[n++] = SHIFT;
		}
		if ((state & 2) != 0) {
			mods[n++] = CTRL;
		}
		if ((state & 4) != 0) {
			mods[n++] = ALT;
		}
		int[] seq = new int[2 * n + 2];
		for (int i = 0; i < n; i++) {
			seq[i] = mods[i];
			seq[seq.length - 1 - i] = -mods[i];
		}
		seq[n] = sc;
		seq[n + 1] = -sc;
		return seq;
	}

	private static int[] modifiers(int state) {
		return new int[] { state & 1, (state >> 1) & 1, (state >> 2) & 1, 0 };
	}
}
