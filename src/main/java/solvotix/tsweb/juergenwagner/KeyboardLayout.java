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
	/** Scan codes of the keys that have no character (PC/AT set 1; E0 prefixed as 0xE0xx). */
	private static final Map<String, Integer> specialKeys = new HashMap<String, Integer>();

	static {
		Object[] keys = { "Escape", 0x01, "BackSpace", 0x0E, "Tab", 0x0F, "Return", 0x1C, "Ctrl", 0x1D,
				"Shift", 0x2A, "Right_Shift", 0x36, "Alt", 0x38, "Space", 0x39, "Caps_Lock", 0x3A,
				"Num_Lock", 0x45, "Scroll_Lock", 0x46, "Right_Ctrl", 0xE01D, "Right_Alt", 0xE038,
				"Num_7", 0x47, "Num_8", 0x48, "Num_9", 0x49, "Num_4", 0x4B, "Num_5", 0x4C, "Num_6", 0x4D,
				"Num_1", 0x4F, "Num_2", 0x50, "Num_3", 0x51, "Num_0", 0x52, "Num_Decimal", 0x53,
				"F1", 0x3B, "F2", 0x3C, "F3", 0x3D, "F4", 0x3E, "F5", 0x3F, "F6", 0x40, "F7", 0x41,
				"F8", 0x42, "F9", 0x43, "F10", 0x44, "F11", 0x57, "F12", 0x58, "Home", 0xE047, "Up", 0xE048,
				"Page_Up", 0xE049, "Left", 0xE04B, "Right", 0xE04D, "End", 0xE04F, "Down", 0xE050,
				"Page_Down", 0xE051, "Insert", 0xE052, "Delete", 0xE053 };
		for (int i = 0; i < keys.length; i += 2) {
			specialKeys.put((String) keys[i], (Integer) keys[i + 1]);
		}
	}

	private final String name;
	private String localeName = "";
	/** Character to "scancode:shiftstate", in the order of the layout. */
	private final Map<Integer, String> charCodes = new LinkedHashMap<Integer, String>();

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
				for (int i = 3; i < t.length && i - 3 < shiftStates.length; i++) {
					int cp = charOf(t[i]);
					if (cp >= 0 && !charCodes.containsKey(cp)) {
						charCodes.put(cp, sc + ":" + shiftStates[i - 3]);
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
		for (Map.Entry<Integer, String> e : charCodes.entrySet()) {
			sb.append(e.getKey()).append(':').append(e.getValue()).append(';');
		}
		return sb.toString();
	}

	/** The scan code of a named key (e.g. "Caps_Lock", "Num_5") or of a one-character key; -1 if none. */
	public int getKeyCode(String key) {
		Integer special = specialKeys.get(key);
		if (special != null) {
			return special.intValue();
		}
		if (key != null && key.length() > 0 && key.codePointCount(0, key.length()) == 1) {
			String code = charCodes.get(key.codePointAt(0));
			if (code != null) {
				return Integer.parseInt(code.substring(0, code.indexOf(':')));
			}
		}
		return -1;
	}
}
