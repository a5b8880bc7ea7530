/*
 * Turns keyboard, character and keep-alive requests into RDP input on an InputChannel, sent either
 * as raw fast-path byte packets or as scan code, unicode and mouse events, chosen on each call by
 * settings.fastPathInput. Key names arrive after a three-character prefix ("!.!" for a press,
 * ":.:" for a release) and become scan codes through the locale tables in
 * WebSocketServerHandler.keymapLocales. When the client's locale fails, the clipboard locale or
 * else the session locale is tried, if it differs from the client's. keyDown and keyUp set and
 * check fields for modifier and lock state, and the typing methods release held modifiers around a
 * looked-up sequence and press them again afterwards. syncLockState and activateLockHandling align
 * lock states with incoming flags, and idleTick and keepAliveTick resend the pointer position
 * while no input goes out.
 */
package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.Listener;
import com.selranex.socketjw.WebSocketServerHandler;

public abstract class TunnelHandler implements Listener
{

	/**
	 * Shared by sendKey, keyDownScanCode and keyUpScanCode; only their event-mode extended paths
	 * apply it to the key.
	 */
	private static int keyCodeMask = 0x80;

	/**
	 * Guards only the switch inside activateLockHandling; other reads and writes of
	 * lockHandlingActive do not take this monitor.
	 */
	private Object stateLock = new Object();
	/**
	 * Set to true only by activateLockHandling and not cleared anywhere in this class. While it is
	 * true, the non-legacy paths of keyUp and keyDown stop toggling Caps, Scroll and Num Lock on
	 * their own.
	 */
	private boolean lockHandlingActive = false;
	/**
	 * Raised around the single retry in the caps-sync paths so that the retried call skips the
	 * case check; without it a character whose case never matched would toggle Caps Lock and
	 * recurse again.
	 */
	private boolean capsRetrying = false;
	
	/**
	 * Modifier row of the last lookupScanCodes result, handed out by getModifiers, so a caller
	 * must read it right after its own lookup. It is null after a failed lookup. The typing
	 * methods read index 0, 1 and 2 as permission to keep Shift, Ctrl and Alt held, and a 1 at
	 * index 3 as a demand to release all three.
	 */
	private int[] modifiers = null;
	
	private volatile String pendingText = "";

	public RdpSession sessionSettings = null;
	
	private volatile boolean pendingFlag = false;
	/**
	 * Last pointer position, resent as a move by idleTick and keepAliveTick; nothing in this class
	 * writes these two fields.
	 */
	public volatile int posX = 0;
	public volatile int posY = 0;
	/**
	 * Keep-alive ticks since the last input. sendKey, the scan code methods, sendUnicode, autoFill
	 * and idleTick reset it, and a count of 6 or more makes the tick methods send a move.
	 */
	public volatile int idleCount = 0;
	private volatile int lastPosX = 0;
	private volatile int lastPosY = 0;
	/**
	 * Same object as sessionSettings; both come from channel.owner in the constructor, and most
	 * methods read this field.
	 */
	public RdpSession settings = null;
	
	
	private static int EXTENDED_FLAG 	= 0x0100;
	private static int UNICODE_FLAG		= 0x4000;
	private static int KEYUP_FLAG 		= 0x8000;
	private static int NONE_FLAG		= 0;
	

	/**
	 * 0x4000 | 0x8000 = 0xC000, the flags word of every key release in event mode; raw packets
	 * carry the release as a bit in the header byte instead.
	 */
	protected static int UNICODE_KEYUP_FLAG = UNICODE_FLAG | KEYUP_FLAG;
	
	/**
	 * Pointer flags. The tick methods send PTRFLAGS_MOVE with the stored position, and the
	 * protected copies further down offer the others to subclasses.
	 */
	protected static int PTRFLAGS_MOVE = 0x00800;
	protected static int PTRFLAGS_BUTTON1 = 0x01000;
	protected static int PTRFLAGS_BUTTON2 = 0x02000;
	protected static int PTRFLAGS_BUTTON3 = 0x04000;
	protected static int WHEEL_UP = 0x0280;
	protected static int WHEEL_DOWN = 0x0380;
	protected static int PTRFLAGS_DOWN = 0x08000;
	/**
	 * Event type given to sendKeyEvent for every scan code event.
	 */
	private static int INPUT_EVENT_SCANCODE = 4;
	protected static int INPUT_EVENT_UNICODE = 5;
	/**
	 * Event type of the keep-alive moves when fast-path input is off.
	 */
	protected static int INPUT_EVENT_MOUSE = 0x08001;
	
	
	private static int KEYDOWN_STATE = 0;
	
	/**
	 * Fast-path event codes. Shifted left by 5 they fill the top three bits of a raw header byte
	 * and leave the low bits for flags.
	 */
	private static int FASTPATH_EVENT_MOUSE = 1;
	private static int FASTPATH_EVENT_SYNC = 3;
	private static int FASTPATH_EVENT_UNICODE = 4;
	/**
	 * KEY_UP and PACKET_RAW_B depend on this value.
	 */
	private static int FASTPATH_KBDFLAGS_RELEASE = 1;
	private static int FASTPATH_KBDFLAGS_EXTENDED = 2;
	private static int KEY_DOWN = KEYDOWN_STATE | 0;
	/**
	 * KEY_DOWN is 0 and KEY_UP is 1, because FASTPATH_KBDFLAGS_RELEASE holds 1. These values are
	 * written straight into the raw packet message byte.
	 */
	private static int KEY_UP = KEYDOWN_STATE | FASTPATH_KBDFLAGS_RELEASE;
	

	protected static int PACKET_KEY_BASE = FASTPATH_EVENT_SYNC << 5;
	/**
	 * 1 << 5 = 0x20, the header byte written first in each mouse packet by sendMouse.
	 */
	private static int PACKET_MOUSE_BASE = FASTPATH_EVENT_MOUSE << 5;
	/**
	 * 4 << 5 = 0x80 for a unicode press. Adding the release bit gives 0x81 in PACKET_RAW_B, and
	 * sendUnicode sends the two in that order.
	 */
	private static int PACKET_RAW_A = FASTPATH_EVENT_UNICODE << 5;
	private static int PACKET_RAW_B = PACKET_RAW_A | FASTPATH_KBDFLAGS_RELEASE;
	
	/**
	 * First byte of every raw packet. With clipboard.largeHeader, 0x80 is added to it and it is
	 * followed by a big-endian length word with its top bit set plus eight skipped bytes;
	 * otherwise a single length byte follows.
	 */
	protected static int PACKET_FLAG = 4;
	protected static int PACKET_FLAG_B = 0x80;
	
	/**
	 * The mouse flags of MouseInput (pointer flags of [MS-RDPBCGR] 2.2.8.1.1.3.1.1.3): move,
	 * button 1 (left), 2 (right) and 3 (middle), wheel turns of +128 and -128, and the down bit.
	 * target is the event type of mouse events.
	 */
	protected int moveFlag = PTRFLAGS_MOVE;
	protected int leftButtonFlag = PTRFLAGS_BUTTON1;
	protected int rightButtonFlag = PTRFLAGS_BUTTON2;
	protected int middleButtonFlag = PTRFLAGS_BUTTON3;
	protected int wheelUpFlag = WHEEL_UP;
	protected int wheelDownFlag = WHEEL_DOWN;
	protected int downFlag = PTRFLAGS_DOWN;
	protected int target = INPUT_EVENT_MOUSE;
	

	/**
	 * Last request id handed out; only nextRequestId changes it.
	 */
	private volatile int requestCounter = 0;
	protected InputChannel channel = null;

	
	// Keyboard settings
	public volatile boolean capsOn = false;
	/**
	 * The lock flags (capsOn above, numOn, scrollOn and their ...Alt copies) are written by the
	 * lock paths of keyUp and keyDown and by syncLockState and syncLockKeys. sendModifierState
	 * reads them to build the outgoing bits.
	 */
	public volatile boolean numOn = false;
	public volatile boolean scrollOn = false;
	public volatile boolean capsOnAlt = false;
	public volatile boolean numOnAlt = false;
	public volatile boolean scrollOnAlt = false;
	/**
	 * keyDown sets these modifier flags and drops a press whose flag is already true; keyUp clears
	 * them and drops a release whose flag is already false. As a result a repeated press or
	 * release is not forwarded twice.
	 */
	public volatile boolean shiftDown = false;
	private volatile boolean rightShiftDown = false;
	public volatile boolean altDown = false;
	private volatile boolean rightAltDown = false;
	public volatile boolean ctrlDown = false;
	private volatile boolean rightCtrlDown = false;
	/**
	 * Copied from settings.unicodeConversion. When false, lookupScanCodes returns null,
	 * sendScanCodes does nothing, and typeCharacter sends characters through sendNumericKey as
	 * unicode or script text.
	 */
	private boolean unicodeEnabled = true;
	/**
	 * Scan codes for Num_0 to Num_9 of the client locale, filled once by the constructor; an entry
	 * whose lookup fails stays 0.
	 */
	private int[] numpadCodes = null;
	
	/**
	 * Time of the last keepAliveTick that found idleCount below 6; keepAliveTick stops sending
	 * moves once 15 seconds have passed since then.
	 */
	private long lastActivityTime = System.currentTimeMillis();
	
	/**
	 * Reads the session settings from the channel's owner; screen is not read here.
	 * loadNumpadCodes runs before the null check and copes with null settings, because each
	 * entry's try also catches the failed field access.
	 */
	public TunnelHandler(ScreenCanvas screen, InputChannel channel)
	{
		settings = channel.owner;
		sessionSettings = settings;
		this.channel = channel;

		loadNumpadCodes();
		if (sessionSettings != null)
		{
			// If the settings already ask for the new lock handling, it is switched on here.
			// activateLockHandling also turns off capsLockSync and autoNumLock in the shared
			// settings.
			if (settings.newLockHandling && !lockHandlingActive)
			{
				activateLockHandling();
			}
			
			if (!settings.lockKeyEvents)
			{
				System.out.println("Direct server numlock/capslock synchronizing!");
			}
			
			// Check unicode support
			unicodeEnabled = settings.unicodeConversion;
			if (!unicodeEnabled && !lockHandlingActive)
			{
				System.out.println("Unicode to scancode table conversion disabled.");
			}
		
		}
		
	}
	
	
	/**
	 * Asks the client locale for "Num_" + i for i = 0 to 9, for example "Num_7". Any exception (no
	 * locale, no key, null settings) leaves that entry at 0 and moves on to the next one.
	 */
	private void loadNumpadCodes()
	{
		this.numpadCodes = new int[10];
		for (int i = 0; i < this.numpadCodes.length; i++)
		{
			try
			{
				int code;
				code = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode("Num_" + i);
				this.numpadCodes[i] = code;
			} catch (Exception e)
			{
				// Ignore
			}
		}
	}
	
	
	/**
	 * Returns the stored array itself, which the next lookupScanCodes call replaces.
	 */
	@Override
	public final int[] getModifiers()
	{
		return this.modifiers;
	}

	/**
	 * Returns the scan code sequence for text, or null when unicode conversion is off, no table
	 * has the text, or a lookup throws. An entry has four rows: rows 0 and 1 are the plain and
	 * Caps Lock sequences, and rows 2 and 3 are their modifier rows. The Caps row is used only
	 * when Caps Lock is on and that row exists. The chosen modifier row is stored for
	 * getModifiers.
	 */
	@Override
	public final int[] lookupScanCodes(String text)
	{
		if (!this.unicodeEnabled)
		{
			return null;
		}
		
		int[] codes = null;
		
		try
		{
			// selectedIndex 1 (shadowing) uses the alternate lock-state fields. Every other value uses the
			// primary ones. The same choice recurs throughout the class.
			boolean caps = this.settings.selectedIndex != 1 ? this.capsOn : this.capsOnAlt;
			
			
			int[][] entry;
			// The client's own locale is asked first. On a miss only one other table is tried: the
			// clipboard locale if it differs from the client's, otherwise the session locale if
			// that differs. If both match the client's locale, the miss stands.
			if ( (entry = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getCharCodes(text)) == null)
			{
				// Use alternate settings (the rdp session keyboard settings and/or the english table)
				if (!this.settings.clipboard.localeName.equals(this.settings.clientName))
				{
					entry = WebSocketServerHandler.keymapLocales.get(this.settings.clipboard.localeName).getCharCodes(text);
				}
				else
				if (!this.settings.locale.equals(this.settings.clientName))
				{
					entry = WebSocketServerHandler.keymapLocales.get(this.settings.locale).getCharCodes(text);
				}
			}
			if (entry != null)
			{
				if (caps && entry[1] != null)
				{
					codes = entry[1];
					this.modifiers = entry[3];
				}
				else
				{
					codes = entry[0];
					this.modifiers = entry[2];
				}
			}
		}
		catch (Exception _ex)
		{
			// Clearing modifiers as well keeps getModifiers from returning the row of an earlier
			// character.
			codes = null;
			this.modifiers = null;
		}
		
		return codes;
	}


	/**
	 * Plays a sequence from lookupScanCodes. Positive values are presses and negative values are
	 * releases of the same code, so {42, 30, -30, -42} presses and releases 30 inside a Shift
	 * press. modifiers must hold at least four entries.
	 */
	@Override
	public final void sendScanCodes(int[] codes, int[] modifiers)
	{
		if (!this.unicodeEnabled)
		{
			return;
		}
		
		this.lastPosX = this.posX;
		this.lastPosY = this.posY;
		// Snapshot of the modifier states. The ...Was values keep the start state, the ...Held
		// values turn false for each modifier released below, and the pairs are compared at the
		// end to decide what to press again.
		boolean shiftWas = this.shiftDown;
		boolean shiftHeld = shiftWas;
		boolean rightShiftHeld = this.rightShiftDown;
		boolean rightCtrlHeld = this.rightCtrlDown;
		boolean altWas = this.altDown;
		boolean altHeld = altWas;
		boolean ctrlWas = this.ctrlDown;
		boolean ctrlHeld = ctrlWas;
		boolean rightAltWas = this.rightAltDown;
		boolean rightAltHeld = rightAltWas;
		
		// Right Shift and Right Ctrl are released for the whole sequence whatever the modifier row
		// says, and pressed again at the end.
		if (rightShiftHeld)
		{
			keyUp(":.:Right_Shift");
		}
		
		// Stop right ctrl
		if (this.rightCtrlDown)
		{
			keyUp(":.:Right_Ctrl");
		}
		
		// A held modifier stays down only when its row entry is nonzero and index 3 is not 1.
		// Otherwise it is released now so it cannot change the typed character.
		if (shiftHeld)
		{
			if (modifiers[0] == 0 || modifiers[3] == 1)
			{
				keyUp(":.:Shift");
				shiftHeld = false;
			}
		}
		if (ctrlHeld)
		{
			if (modifiers[1] == 0 || modifiers[3] == 1)
			{
				keyUp(":.:Ctrl");
				ctrlHeld = false;
			}
		}
		if (altHeld)
		{
			if (modifiers[2] == 0 || modifiers[3] == 1)
			{
				keyUp(":.:Alt");
				altHeld = false;
			}
		}
		if (rightAltHeld)
		{
			if (modifiers[2] == 0 || modifiers[3] == 1)
			{
				keyUp(":.:Right_Alt");
				rightAltHeld = false;
			}
		}
		
		for (int j = 0; j < codes.length; j++)
		{
			boolean extendedKey = false;
			if (codes[j] > 0)
			{
				// A Ctrl, Alt or Shift press in the sequence is skipped while that modifier is
				// still held, so the server does not get a second press, and the matching release
				// is skipped as well so the user's key stays down. Code 56 is always sent with the
				// extended marker.
				if (codes[j] == 29) // Ctrl
				{
					if (ctrlHeld)
					{
						continue;
					}
				}
				else
				if (codes[j] == 56) // Right Alt
				{
					if (altHeld || rightAltHeld)
					{
						continue;
					}
					extendedKey = true;
				}
				else
				if (codes[j] == 42) // Shift
				{
					if (shiftHeld)
					{
						continue;
					}
				}
				
				sendKey(KEY_DOWN, NONE_FLAG, codes[j], extendedKey);
			}
			else
			{
				if (codes[j] == -29) // Ctrl
				{
					if (ctrlHeld)
					{
						continue;
					}
				}
				else
				if (codes[j] == -56) // Right Alt
				{
					if (altHeld || rightAltHeld)
					{
						continue;
					}
					extendedKey = true;
				}
				else
				if (codes[j] == -42) // Shift
				{
					if (shiftHeld)
					{
						continue;
					}
				}
				
				// Releases pass the negated value, so -30 sends a release of 30 with the key-up
				// flags.
				sendKey(KEY_UP, UNICODE_KEYUP_FLAG, -codes[j], extendedKey);
			}
			
		} // for..
		
		// Restore keyboard
		if (rightAltWas != rightAltHeld)
		{
			// Restores Right Alt, Alt, Ctrl and Shift, then Right Ctrl and Right Shift. Each field
			// is set to the held value before the call; keyUp has already cleared it, and keyDown
			// forwards a press only while the field reads false.
			this.rightAltDown = rightAltHeld;
			if (rightAltWas)
			{
				keyDown("!.!Right_Alt");
			}
			else
			{
				keyUp(":.:Right_Alt");
			}
		}
		
		if (altWas != altHeld)
		{
			this.altDown = altHeld;
			if (altWas)
			{
				keyDown("!.!Alt");
			}
			else
			{
				keyUp(":.:Alt");
			}
		}
		if (ctrlWas != ctrlHeld)
		{
			this.ctrlDown = ctrlHeld;
			if (ctrlWas)
			{
				keyDown("!.!Ctrl");
			}
			else
			{
				keyUp(":.:Ctrl");
			}
		}
		
		if (shiftWas != shiftHeld)
		{
			this.shiftDown = shiftHeld;
			if (shiftWas)
			{
				keyDown("!.!Shift");
			}
			else
			{
				keyUp(":.:Shift");
			}
		}
		if (rightCtrlHeld)
		{
			keyDown("!.!Right_Ctrl");
		}
		
		if (rightShiftHeld)
		{
			keyDown("!.!Right_Shift");
		}
		
	}
	/**
	 * Sends a character code without scan code tables. key is the decimal code text; non-negative
	 * text is padded to four digits, so "65" becomes "0065", which still parses to 65. Zero,
	 * negative or unparsable codes are dropped.
	 */
	private void sendNumericKey(String key)
	{
		String org = key;
		if (!key.startsWith("-"))
		{
			while (key.length() < 4)
			{
				key = "0" + key;
			}
		}
		
		int code=0;
		try
		{
			code = Integer.parseInt(key);
		} catch (Exception e)
		{
			/* NOP */
		}
		
		if (code <= 0)
		{
			return;
		}
		
		// Caps: Check for key 65-90 || 97-122
		
		
		if (this.settings.capsLockSync && !this.capsRetrying)
		{
			// Caps sync covers 65 to 90, 97 to 122 and any code above 254. It compares the
			// character's case with what Caps Lock and Shift would produce; on a mismatch
			// keyUp(":.:Caps_Lock") toggles Caps Lock, and the call is repeated once with
			// capsRetrying set.
			if (!((code > 64 && code < 91) || (code > 96 && code < 123) || (code > 254)))
			{
				// Skip
			}
			else
			{
				boolean caps = this.settings.selectedIndex != 1 ? this.capsOn : this.capsOnAlt;
				int shift = (this.shiftDown || this.rightShiftDown) ? 1: 0;
				
				String uc = "" + (char)code;
				// The first two branches (neither key, or Caps with Shift) toggle when the
				// character equals its upper-case form; the last two (Caps alone, Shift alone)
				// toggle when it equals its lower-case form. For example, 65 ("A") with neither
				// key held toggles Caps Lock, while 97 ("a") does not.
				if (!caps && shift == 0)
				{
					if (uc.toUpperCase().equals(uc))
					{
						System.out.println("Capslock active on user side, activate on server!");
						keyUp(":.:Caps_Lock");
						this.capsRetrying = true;
						sendNumericKey(org);
						this.capsRetrying = false;
						return;
					}
				}
				else
				if (caps && shift != 0)
				{
					if (uc.toUpperCase().equals(uc))
					{
						System.out.println("Capslock inactive on user side, deactivate on server!");
						keyUp(":.:Caps_Lock");
						this.capsRetrying = true;
						sendNumericKey(org);
						this.capsRetrying = false;
						return;
					}
				}
				else
				if (caps)
				{
					// Lowercase char?
					if (uc.toLowerCase().equals(uc))
					{
						System.out.println("Capslock inactive on user side, deactivate on server 2!");
						keyUp(":.:Caps_Lock");
						this.capsRetrying = true;
						sendNumericKey(org);
						this.capsRetrying = false;
						return;
					}
				}
				else
				if (shift != 0)
				{
					// Lowercase char?
					if (uc.toLowerCase().equals(uc))
					{
						System.out.println("Capslock active on user side, activate on server 2!");
						keyUp(":.:Caps_Lock");
						this.capsRetrying = true;
						sendNumericKey(org);
						this.capsRetrying = false;
						return;
					}
				}
			}
		}
		
		
		
		// Script mode sends "A" plus the unpadded code text through the transport and waits.
		// Otherwise the number goes out as a unicode press and release.
		if (!this.settings.unicodeDirect && this.settings.unicodeScript)
		{
			this.settings.transport.sendAndWait("A" + org);
		}
		else
		{
			sendUnicode(code);
		}
	}
	
	/**
	 * Types one character. str carries a three-character prefix and a decimal code, and code "0"
	 * becomes a Backspace press and release. The client locale's table is tried first; a miss goes
	 * to typeWithAlternateLayout, which also holds the final unicode fallback.
	 */
	@Override
	public final void typeCharacter(String str)
	{
		this.lastPosX = posX;
		this.lastPosY = posY;
		
		if (this.settings == null)
		{
			return;
		}
		
		String code = str.substring(3);
		if (code.equals("0"))
		{
			// Backspace
			keyDown("!.!Backspace");
			keyUp(":.:Backspace");
			return;
		}
		
		// Non-unicode mode?
		if (!this.unicodeEnabled)
		{
			sendNumericKey(code);
			return;
		}
		
		
		boolean caps = this.settings.selectedIndex != 1 ? this.capsOn : this.capsOnAlt;
		
		boolean shiftWas = this.shiftDown;
		boolean shiftHeld = shiftWas;
		boolean rightShiftHeld = this.rightShiftDown;
		boolean rightCtrlHeld = this.rightCtrlDown;
		boolean altWas = this.altDown;
		boolean altHeld = altWas;
		boolean ctrlWas = this.ctrlDown;
		boolean ctrlHeld = ctrlWas;
		boolean rightAltWas = this.rightAltDown;
		boolean rightAltHeld = rightAltWas;
		int[] codes = null;
		int[] modifiers = null;
		
		// Only the client locale is used here; an exception is printed and treated like a miss.
		try
		{
			int[][] entry;
			if ( (entry = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getCharCodes(code)) != null)
			{
				if (caps && entry[1] != null)
				{
					codes = entry[1];
					modifiers = entry[3];
				}
				else
				{
					codes = entry[0];
					modifiers = entry[2];
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("Error: " + ex.getMessage());
			codes = null;
		}
		
		
		if (codes == null)
		{
			// Try the alternate layouts
			typeWithAlternateLayout(str, caps, shiftHeld, rightShiftHeld, altHeld, rightAltHeld, ctrlHeld, rightCtrlHeld, code);
			return;
		}
		
		// Same caps sync as in sendNumericKey, but the retry repeats the whole typeCharacter, so
		// the lookup reads the Caps Lock field again after the toggle.
		if (this.settings.capsLockSync && !this.capsRetrying)
		{
			int x=0;
			try
			{
				x = Integer.parseInt(code);
			} catch (Exception e)
			{
				/* NOP */
			}
			
			if (!((x > 64 && x < 91) || (x > 96 && x < 123) || (x > 254)))
			{
				// Skip
			}
			else
			{
				int shift = (this.shiftDown || this.rightShiftDown) ? 1: 0;
				
				String uc = "" + (char)x;
				if (!caps && shift == 0)
				{
					if (uc.toUpperCase().equals(uc))
					{
						System.out.println("Capslock active on user side, activate on server!");
						keyUp(":.:Caps_Lock");
						this.capsRetrying = true;
						typeCharacter(str);
						this.capsRetrying = false;
						return;
					}
				}
				else
				if (caps && shift != 0)
				{
					if (uc.toUpperCase().equals(uc))
					{
						System.out.println("Capslock inactive on user side, deactivate on server!");
						keyUp(":.:Caps_Lock");
						this.capsRetrying = true;
						typeCharacter(str);
						this.capsRetrying = false;
						return;
					}
				}
				else
				if (caps)
				{
					// Lowercase char?
					if (uc.toLowerCase().equals(uc))
					{
						System.out.println("Capslock inactive on user side, deactivate on server 2!");
						keyUp(":.:Caps_Lock");
						this.capsRetrying = true;
						typeCharacter(str);
						this.capsRetrying = false;
						return;
					}
				}
				else
				if (shift != 0)
				{
					// Lowercase char?
					if (uc.toLowerCase().equals(uc))
					{
						System.out.println("Capslock active on user side, activate on server 2!");
						keyUp(":.:Caps_Lock");
						this.capsRetrying = true;
						typeCharacter(str);
						this.capsRetrying = false;
						return;
					}
				}
			}
		}
		
		
		// Stop right shift 
		if (rightShiftHeld)
		{
			keyUp(":.:Right_Shift");
		}
		
		
		// Stop right ctrl 
		if (rightCtrlHeld)
		{
			keyUp(":.:Right_Ctrl");
		}
		
		// Check if shift is still active
		boolean shiftState = shiftWas;
		// shiftState follows what the server last received for Shift, while shiftHeld only decides
		// whether Shift keys in the sequence are skipped. When the row wants Shift and index 3 is
		// 1, a leading Shift press is dropped because Shift is already down, and shiftHeld is
		// cleared so the sequence's own release goes out. For example, with Shift held, codes {42,
		// 30, -30, -42} and row {1,0,0,1}, the sequence becomes {30, -30, -42}, and Shift is
		// pressed again in the restore step.
		if (shiftWas)
		{
			if (modifiers[0] != 0)
			{
				// If index 3 is not 1, Shift simply stays down and every Shift key in the sequence
				// is skipped.
				if (modifiers[3] == 1)
				{
					if (codes[0] == 42)
					{
						// Key contains shift
						int[] xcodes = new int[codes.length - 1];
						int srcIdx = 1;
						for (int j = 0; j < xcodes.length; j++)
						{
							xcodes[j] = codes[srcIdx++]; 
						}
						shiftHeld = false;
						codes = xcodes;
					}
					else
					{
						// With index 3 set but no leading Shift in the sequence, the user's Shift
						// is released outright.
						keyUp(":.:Shift");
						shiftHeld = false;
						shiftState = false;
					}
				}
			}
			else
			{
				// Remove shift
				keyUp(":.:Shift");
				shiftHeld = false;
				shiftState = false;
			}
		}
		
		
		// Ctrl, Alt and Right Alt follow the same release rule as in sendScanCodes.
		if (ctrlHeld)
		{
			if (modifiers[1] == 0 || modifiers[3] == 1)
			{
				keyUp(":.:Ctrl");
				ctrlHeld = false;
			}
		}
		if (altHeld)
		{
			if (modifiers[2] == 0 || modifiers[3] == 1)
			{
				keyUp(":.:Alt");
				altHeld = false;
			}
		}
		if (rightAltHeld)
		{
			if (modifiers[2] == 0 || modifiers[3] == 1)
			{
				keyUp(":.:Right_Alt");
				rightAltHeld = false;
			}
		}
		
		
		for (int j = 0; j < codes.length; j++)
		{
			boolean extendedKey = false;
			if (codes[j] > 0)
			{
				if (codes[j] == 29) // Ctrl
				{
					if (ctrlHeld)
					{
						continue;
					}
				}
				else
				if (codes[j] == 56) // Right Alt
				{
					if (altHeld || rightAltHeld)
					{
						continue;
					}
					extendedKey = true;
				}
				else
				if (codes[j] == 42) // Shift
				{
					if (shiftHeld)
					{
						continue;
					}
					// A Shift press that does go out is recorded in shiftState, and a Shift
					// release further down clears it again.
					shiftState = true;
				}
				
				sendKey(KEY_DOWN, NONE_FLAG, codes[j], extendedKey);
			}
			else
			{
				if (codes[j] == -29) // Ctrl
				{
					if (ctrlHeld)
					{
						continue;
					}
				}
				else
				if (codes[j] == -56) // Right Alt
				{
					if (altHeld || rightAltHeld)
					{
						continue;
					}
					extendedKey = true;
				}
				else
				if (codes[j] == -42) // Shift
				{
					if (shiftHeld)
					{
						continue;
					}
					shiftState = false;
				}
				sendKey(KEY_UP, UNICODE_KEYUP_FLAG, -codes[j], extendedKey);
			}
			
		} // for..
		
		// Restore keyboard
		if (rightAltWas != rightAltHeld)
		{
			this.rightAltDown = rightAltHeld;
			if (rightAltWas)
			{
				keyDown("!.!Right_Alt");
			}
			else
			{
				keyUp(":.:Right_Alt");
			}
		}
		
		if (altWas != altHeld)
		{
			this.altDown = altHeld;
			if (altWas)
			{
				keyDown("!.!Alt");
			}
			else
			{
				keyUp(":.:Alt");
			}
		}
		if (ctrlWas != ctrlHeld)
		{
			this.ctrlDown = ctrlHeld;
			if (ctrlWas)
			{
				keyDown("!.!Ctrl");
			}
			else
			{
				keyUp(":.:Ctrl");
			}
		}
		
		// Uses shiftState instead of shiftHeld. A Shift press left open by the sequence is also
		// released here.
		if (shiftWas != shiftState)
		{
			// Setting shiftDown before the call matters both ways: keyDown forwards only while the
			// field reads false, and keyUp only while it reads true.
			this.shiftDown = shiftState;
			if (shiftWas)
			{
				keyDown("!.!Shift");
			}
			else
			{
				keyUp(":.:Shift");
			}
		}
		// Right Ctrl and Right Shift are pressed again without a test, since they were released
		// before the sequence.
		if (rightCtrlHeld)
		{
			keyDown("!.!Right_Ctrl");
		}
		if (rightShiftHeld)
		{
			keyDown("!.!Right_Shift");
		}
	}
	
	
	/**
	 * Second attempt for typeCharacter. The modifier snapshot comes in as the ...2 parameters, and
	 * rdpCapsLock picks the Caps row of the entry. Restoring compares against these parameters
	 * rather than against the fields.
	 */
	private void typeWithAlternateLayout(String str, boolean rdpCapsLock, boolean shiftDown2, boolean rightShiftDown2, boolean altDown2, boolean rightAltDown2, boolean ctrlDown2, boolean rightCtrlDown2, String code)
	{
		// Try via other layout
		boolean shiftHeld = shiftDown2;
		boolean altHeld = altDown2;
		boolean ctrlHeld = ctrlDown2;
		boolean rightAltHeld = rightAltDown2;
		
		
		int[] codes = null;
		int entry[][] = null;
		int[] modifiers = null;
		String xCode = code;
		
		try
		{
			// Only one alternate table is asked, chosen as in lookupScanCodes. When both the
			// clipboard and the session locale equal the client's, entry stays null and the
			// full-failure branch runs.
			if (!this.settings.clipboard.localeName.equals(this.settings.clientName))
			{
				entry = WebSocketServerHandler.keymapLocales.get(this.settings.clipboard.localeName).getCharCodes(xCode);
			}
			else
			if (!this.settings.locale.equals(this.settings.clientName))
			{
				entry = WebSocketServerHandler.keymapLocales.get(this.settings.locale).getCharCodes(xCode);
			}
			
			if (entry != null)
			{
				if (rdpCapsLock && entry[1] != null)
				{
					codes = entry[1];
					modifiers = entry[3];
				}
				else
				{
					codes = entry[0];
					modifiers = entry[2];
				}
			}
		}
		catch (Exception _ex)
		{
			codes = null;
		}
		
		// Full failure: script mode sends "A" plus the code text. Otherwise the code is padded and
		// parsed as in sendNumericKey and sent as unicode when positive. No caps sync runs on this
		// path.
		if (codes == null)
		{
			// Full failure
			if (!this.settings.unicodeDirect && this.settings.unicodeScript)
			{
				this.settings.transport.sendAndWait("A" + xCode);
				return;
			}
			
			if (!xCode.startsWith("-"))
			{
				while (xCode.length() < 4)
				{
					xCode = "0" + xCode;
				}
			}
			
			int code1=0;
			try
			{
				code1 = Integer.parseInt(xCode);
			} catch (Exception e)
			{
				/* NOP */
			}
			if (code1 > 0)
			{
				sendUnicode(code1);
			}
			
			return;
		}
		
		// On a mismatch the retry passes the corrected Caps state (true or false) directly instead
		// of reading the fields, so the retried lookup picks the row that fits Caps Lock after the
		// toggle.
		if (this.settings.capsLockSync && !this.capsRetrying)
		{
			int x=0;
			try
			{
				x = Integer.parseInt(xCode);
			} catch (Exception e)
			{
				/* NOP */
			}
			
			if (!((x > 64 && x < 91) || (x > 96 && x < 123) || (x > 254)))
			{
				// Skip
			}
			else
			{
				int shift = (this.shiftDown || this.rightShiftDown) ? 1: 0;
				
				String uc = "" + (char)x;
				if (!rdpCapsLock && shift == 0)
				{
					if (uc.toUpperCase().equals(uc))
					{
						System.out.println("Capslock active on user side, activate on server!");
						keyUp(":.:Caps_Lock");
						this.capsRetrying = true;
						typeWithAlternateLayout(str, true, shiftDown2, rightShiftDown2, altDown2, rightAltDown2, ctrlDown2, rightCtrlDown2, code);
						this.capsRetrying = false;
						return;
					}
				}
				else
				if (rdpCapsLock && shift != 0)
				{
					if (uc.toUpperCase().equals(uc))
					{
						System.out.println("Capslock inactive on user side, deactivate on server!");
						keyUp(":.:Caps_Lock");
						this.capsRetrying = true;
						typeWithAlternateLayout(str, false, shiftDown2, rightShiftDown2, altDown2, rightAltDown2, ctrlDown2, rightCtrlDown2, code);
						this.capsRetrying = false;
						return;
					}
				}
				else
				if (rdpCapsLock)
				{
					// Lowercase char?
					if (uc.toLowerCase().equals(uc))
					{
						System.out.println("Capslock inactive on user side, deactivate on server 2!");
						keyUp(":.:Caps_Lock");
						this.capsRetrying = true;
						typeWithAlternateLayout(str, false, shiftDown2, rightShiftDown2, altDown2, rightAltDown2, ctrlDown2, rightCtrlDown2, code);
						this.capsRetrying = false;
						return;
					}
				}
				else
				if (shift != 0)
				{
					// Lowercase char?
					if (uc.toLowerCase().equals(uc))
					{
						System.out.println("Capslock active on user side, activate on server 2!");
						keyUp(":.:Caps_Lock");
						this.capsRetrying = true;
						typeWithAlternateLayout(str, true, shiftDown2, rightShiftDown2, altDown2, rightAltDown2, ctrlDown2, rightCtrlDown2, code);
						this.capsRetrying = false;
						return;
					}
				}
			}
		}

		// Stop right shift 
		if (rightShiftDown2)
		{
			keyUp(":.:Right_Shift");
		}
		
		
		// Stop right ctrl 
		if (rightCtrlDown2)
		{
			keyUp(":.:Right_Ctrl");
		}
		
		// Release rules match sendScanCodes, including the release of Right Shift and Right Ctrl
		// whatever the row says.
		if (shiftDown2)
		{
			if (modifiers[0] == 0 || modifiers[3] == 1)
			{
				keyUp(":.:Shift");
				shiftHeld = false;
			}
		}
		if (ctrlDown2)
		{
			if (modifiers[1] == 0 || modifiers[3] == 1)
			{
				keyUp(":.:Ctrl");
				ctrlHeld = false;
			}
		}
		if (altDown2)
		{
			if (modifiers[2] == 0 || modifiers[3] == 1)
			{
				keyUp(":.:Alt");
				altHeld = false;
			}
		}
		if (rightAltDown2)
		{
			if (modifiers[2] == 0 || modifiers[3] == 1)
			{
				keyUp(":.:Right_Alt");
				rightAltHeld = false;
			}
		}
		
		for (int j = 0; j < codes.length; j++)
		{
			boolean extendedKey = false;
			if (codes[j] > 0)
			{
				if (codes[j] == 29) // Ctrl
				{
					if (ctrlHeld)
					{
						continue;
					}
				}
				else
				if (codes[j] == 56) // Right Alt
				{
					if (altHeld || rightAltHeld)
					{
						continue;
					}
					extendedKey = true;
				}
				else
				if (codes[j] == 42) // Shift
				{
					if (shiftHeld)
					{
						continue;
					}
				}
				
				sendKey(KEY_DOWN, NONE_FLAG, codes[j], extendedKey);
			}
			else
			{
				if (codes[j] == -29) // Ctrl
				{
					if (ctrlHeld)
					{
						continue;
					}
				}
				else
				if (codes[j] == -56) // Right Alt
				{
					if (altHeld || rightAltHeld)
					{
						continue;
					}
					extendedKey = true;
				}
				else
				if (codes[j] == -42) // Shift
				{
					if (shiftHeld)
					{
						continue;
					}
				}
				
				sendKey(KEY_UP, UNICODE_KEYUP_FLAG, -codes[j], extendedKey);
			}
			
		} // for..
		
		// Restore keyboard
		if (rightAltHeld != rightAltDown2)
		{
			this.rightAltDown = rightAltHeld;
			if (rightAltDown2)
			{
				keyDown("!.!Right_Alt");
			}
			else
			{
				keyUp(":.:Right_Alt");
			}
		}
		
		if (altHeld != altDown2)
		{
			this.altDown = altHeld;
			if (altDown2)
			{
				keyDown("!.!Alt");
			}
			else
			{
				keyUp(":.:Alt");
			}
		}
		if (ctrlHeld != ctrlDown2)
		{
			this.ctrlDown = ctrlHeld;
			if (ctrlDown2)
			{
				keyDown("!.!Ctrl");
			}
			else
			{
				keyUp(":.:Ctrl");
			}
		}
		
		if (shiftHeld != shiftDown2)
		{
			this.shiftDown = shiftHeld;
			if (shiftDown2)
			{
				keyDown("!.!Shift");
			}
			else
			{
				keyUp(":.:Shift");
			}
		}

		
		// Restore right ctrl 
		if (rightCtrlDown2)
		{
			keyDown("!.!Right_Ctrl");
		}

		if (rightShiftDown2)
		{
			keyDown("!.!Right_Shift");
		}
	}

	/**
	 * Sends only a press for the named key, without touching the modifier fields or marking the
	 * key extended. On a lookup exception the alternate table is tried, and if that also throws
	 * the key is dropped.
	 */
	@Override
	public final void pressKey(String s)
	{
		this.lastPosX = posX;
		this.lastPosY = posY;
		
		String code = s.substring(3);
		
		int code1 = 0;
		try
		{
			code1 = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode(code);
		}
		catch (Exception ex)
		{
			try
			{
				// Use alternate settings
				if (!this.settings.clipboard.localeName.equals(this.settings.clientName))
				{
					code1 = WebSocketServerHandler.keymapLocales.get(this.settings.clipboard.localeName).getKeyCode(code);
				}
				else
				if (!this.settings.locale.equals(this.settings.clientName))
				{
					code1 = WebSocketServerHandler.keymapLocales.get(this.settings.locale).getKeyCode(code);
				}
			}
			catch (Exception _ex)
			{
				System.out.println("Error with: " + s);
				return;
			}
		}
		
		sendKey(KEY_DOWN, NONE_FLAG, code1, false);

	}
	
	
	/**
	 * Handles a key release named after a ":.:" prefix. The loop runs again only for a name
	 * starting with "CTRL_RIGHTALT", which is rewritten to Ctrl; every other path returns or
	 * breaks out to the scan code lookup at the end.
	 */
	@Override
	public final void keyUp(String s)
	{
		int code = 0;
		String key = null;
		boolean right56 = false;

		while (true)
		{
			this.lastPosX = posX;
			this.lastPosY = posY;
			
			if (this.settings == null)
			{
				return;
			}
			
			// Old behaviour?
			if (this.settings.legacyKeyHandling)
			{
				// Legacy mode: lock keys toggle their state on release and go out either as lock
				// flags or as a press and release of the lock key. A modifier release is dropped
				// when its flag already says up, and Right Alt and Right Ctrl go out extended.
				String ord = s;
				
				this.lastPosX = posX;
				this.lastPosY = posY;
				String key2 = ord.substring(3);
				boolean right562 = false;
				
				
				int code56 = 0;
				
				if (key2.equals("Caps_Lock"))
				{
					try
					{
						int caps = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode(key2);
						
						if (this.settings.selectedIndex != 1)
						{
							this.capsOn = !this.capsOn;
						}
						else
						{
							this.capsOnAlt = !this.capsOnAlt;
						}
						if (!this.settings.lockKeyEvents || (this.settings.selectedIndex == 1))
						{
							sendModifierState();
						}
						else
						{
							sendKey(KEY_DOWN, NONE_FLAG, caps, false);
							sendKey(KEY_UP, UNICODE_KEYUP_FLAG, caps, false);
						}
					}
					catch (Exception _ex)
					{
					}
					
					return;
				}
				
				
				if (key2.equals("Num_Lock"))
				{
					// With forceNumLock, a Num Lock release while Num Lock is on is ignored, so it
					// cannot be switched off.
					if (this.settings.forceNumLock)
					{
						if (this.settings.selectedIndex != 1)
						{
							if (this.numOn)
							{
								// Failure
								return;
							}
						}
						else
						{
							if (this.numOnAlt)
							{
								// Failure
								return;
							}
						}
					}
					
					try
					{
						int num = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode(key2);
						
						if (this.settings.selectedIndex != 1)
						{
							this.numOn = !this.numOn;
						}
						else
						{
							this.numOnAlt = !this.numOnAlt;
						}
						if (!this.settings.lockKeyEvents || (this.settings.selectedIndex == 1))
						{
							sendModifierState();
						}
						else
						{
							// Send extra key down + key up to move Lock..
							sendKey(KEY_DOWN, NONE_FLAG, num, false);
							sendKey(KEY_UP, UNICODE_KEYUP_FLAG, num, false);
						}
						
					}
					catch (Exception _ex)
					{
					}
					return;
				}
				
				if (key2.equals("Scroll_Lock"))
				{
					try
					{
						int scroll = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode(key2);
						
						if (this.settings.selectedIndex != 1)
						{
							this.scrollOn = !this.scrollOn;
						}
						else
						{
							this.scrollOnAlt = !this.scrollOnAlt;
						}
						if (!this.settings.lockKeyEvents || (this.settings.selectedIndex == 1))
						{
							sendModifierState();
						}
						else
						{
							// Send extra key down + key up to move Lock..
							sendKey(KEY_DOWN, NONE_FLAG, scroll, false);
							sendKey(KEY_UP, UNICODE_KEYUP_FLAG, scroll, false);
						}
					}
					catch (Exception _ex)
					{
					}
					return;
				}

				if (key2.equals("Shift"))
				{
					if (!this.shiftDown)
					{
						// Failure
						return;
					}
					this.shiftDown = false;
				}
				else
				if (key2.equals("Right_Shift"))
				{
					if (!this.rightShiftDown)
					{
						// Failure
						return;
					}
					this.rightShiftDown = false;
				}
				else
				if (key2.equals("Alt"))
				{
					if (!this.altDown)
					{
						// Failure
						return;
					}
					this.altDown = false;
				}
				else
				if (key2.equals("Right_Alt"))
				{
					if (!this.rightAltDown)
					{
						// Failure
						return;
					}
					this.rightAltDown = false;
					right562 = true;
				}
				else
				if (key2.equals("Ctrl"))
				{
					if (!this.ctrlDown)
					{
						// Failure
						return;
					}
					this.ctrlDown = false;
				}
				else
				if (key2.equals("Right_Ctrl"))
				{
					if (!this.rightCtrlDown)
					{
						// Failure
						return;
					}
					this.rightCtrlDown = false;
					right562 = true;
				}
				
				// Lookup order matches pressKey: client locale first, then one alternate table on
				// exception.
				try
				{
					code56 = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode(key2);
				}
				catch (Exception ex)
				{
					try
					{
						// Use alternate settings
						if (!this.settings.clipboard.localeName.equals(this.settings.clientName))
						{
							code56 = WebSocketServerHandler.keymapLocales.get(this.settings.clipboard.localeName).getKeyCode(key2);
						}
						else
						if (!this.settings.locale.equals(this.settings.clientName))
						{
							code56 = WebSocketServerHandler.keymapLocales.get(this.settings.locale).getKeyCode(key2);
						}
					}
					catch (Exception _ex)
					{
						System.out.println("Error with: " + ord);
						return;
					}
				}
				
				
				sendKey(KEY_UP, UNICODE_KEYUP_FLAG, code56, right562);
				
				return;
			}
			
			code = 0;
			key = s.substring(3); // skip  :.:
			right56 = false;
			
			// Caps Lock toggles on release, and only while neither lockHandlingActive nor
			// newLockHandling is set; the rdpSender script reports the new state as 1 or 0. Under
			// the new handling the release is swallowed without sending anything.
			if (key.equals("Caps_Lock"))
			{
				if (!lockHandlingActive && !this.settings.newLockHandling)
				{
					try
					{
						int caps = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode(key);
						
						if (this.settings.selectedIndex != 1)
						{
							this.capsOn = !this.capsOn;
							if (this.settings.rdpSender != null)
							{
								if (this.capsOn)
								{
									this.settings.rdpSender.sendScript("W.capsInp(1);", false);
								}
								else
								{
									this.settings.rdpSender.sendScript("W.capsInp(0);", false);
								}
							}
						}
						else
						{
							this.capsOnAlt = !this.capsOnAlt;
							if (this.settings.rdpSender != null)
							{
								if (this.capsOnAlt)
								{
									this.settings.rdpSender.sendScript("W.capsInp(1);", false);
								}
								else
								{
									this.settings.rdpSender.sendScript("W.capsInp(0);", false);
								}
							}
						}
						
						// Lock state goes out as a lock-state message when lockKeyEvents is off or
						// selectedIndex is 1. Otherwise it goes as an extra key down and key up, so
						// the server toggles its own lock.
						if (!this.settings.lockKeyEvents || (this.settings.selectedIndex == 1))
						{
							sendModifierState();
						}
						else
						{
							// Send extra key down + key up to move Lock..
							sendKey(KEY_DOWN, NONE_FLAG, caps, false);
							sendKey(KEY_UP, UNICODE_KEYUP_FLAG, caps, false);
						}
					}
					catch (Exception _ex)
					{
					}
				}
				
				return;
			}
			
			if (key.equals("Scroll_Lock"))
			{
				if (!lockHandlingActive && (this.settings == null || !this.settings.newLockHandling))
				{
					try
					{
						int scroll = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode(key);
						
						if (this.settings.selectedIndex != 1)
						{
							this.scrollOn = !this.scrollOn;
						}
						else
						{
							this.scrollOnAlt = !this.scrollOnAlt;
						}
						if (!this.settings.lockKeyEvents || (this.settings.selectedIndex == 1))
						{
							sendModifierState();
						}
						else
						{
							// Send extra key down + key up to move Lock..
							sendKey(KEY_DOWN, NONE_FLAG, scroll, false);
							sendKey(KEY_UP, UNICODE_KEYUP_FLAG, scroll, false);
						}
					}
					catch (Exception _ex)
					{
					}
				}
				
				return;
			}

			if (key.equals("Shift"))
			{
				if (!this.shiftDown)
				{
					// Failure
					return;
				}
				this.shiftDown = false;
				
				break;
			}
			
			if (key.equals("Right_Shift"))
			{
				if (!this.rightShiftDown)
				{
					// Failure
					return;
				}
				this.rightShiftDown = false;
				
				break;
			}
			
			// Releasing Alt also releases Right Alt if it is down, and releasing Right Alt also
			// releases Alt. Each flag is cleared before the nested keyUp, so the nested call finds
			// the other flag false and stops there.
			if (key.equals("Alt"))
			{
				if (!this.altDown)
				{
					// Failure
					return;
				}
				this.altDown = false;

				if (this.rightAltDown)
				{
					keyUp(":.:Right_Alt");
				}
				
				break;
			}
			
			if (key.equals("Right_Alt"))
			{
				if (!this.rightAltDown)
				{
					// Failure
					return;
				}
				this.rightAltDown = false;
				right56 = true;
				
				if (this.altDown)
				{
					keyUp(":.:Alt");
				}

				break;
			}
			
			if (key.equals("Ctrl"))
			{
				if (!this.ctrlDown)
				{
					// Failure
					return;
				}
				this.ctrlDown = false;
				
				break;
			}
			if (key.equals("Right_Ctrl"))
			{
				if (!this.rightCtrlDown)
				{
					// Failure
					return;
				}
				this.rightCtrlDown = false;
				right56 = true;
				break;
			}

			// Matches any name starting with "Num_Lock". With forceNumLock, a Num Lock that is
			// already on is not toggled off.
			if (key.startsWith("Num_Lock"))
			{
				if (lockHandlingActive || (this.settings != null && this.settings.newLockHandling))
				{
					return;
				}
				
				
				try
				{
					int num = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode(key);
					
					
					if (this.settings.forceNumLock)
					{
						if (this.settings.selectedIndex != 1)
						{
							if (this.numOn)
							{
								// Failure
								return;
							}
						}
						else
						{
							if (this.numOnAlt)
							{
								// Failure
								return;
							}
						}
					}

					if (this.settings.selectedIndex != 1)
					{
						this.numOn = !this.numOn;
						
						if (this.settings.rdpSender != null)
						{
							if (this.numOn)
							{
								this.settings.rdpSender.sendScript("W.numlInp(1);", false);
							}
							else
							{
								this.settings.rdpSender.sendScript("W.numlInp(0);", false);
							}
						}
					}
					else
					{
						
						this.numOnAlt = !this.numOnAlt;
						
						if (this.settings.forceNumLock)
						{
							// For selectedIndex 1, forceNumLock pins the alternate Num Lock state on
							// even after the toggle.
							this.numOnAlt = true;
						}
						
						
						if (this.settings.rdpSender != null)
						{
							if (this.numOnAlt)
							{
								this.settings.rdpSender.sendScript("W.numlInp(1);", false);
							}
							else
							{
								this.settings.rdpSender.sendScript("W.numlInp(0);", false);
							}
						}
					}
					
					if (!this.settings.lockKeyEvents || (this.settings.selectedIndex == 1))
					{
						sendModifierState();
					}
					else
					{
						// Send extra key down + key up to move Lock..
						sendKey(KEY_DOWN, NONE_FLAG, num, false);
						sendKey(KEY_UP, UNICODE_KEYUP_FLAG, num, false);
					}
					
				}
				catch (Exception _ex)
				{
				}
				return;
			}
			
			
			// A CTRL_RIGHTALT release is handled exactly like a Ctrl release; no Alt release is
			// sent.
			if (key.startsWith("CTRL_RIGHTALT"))
			{
				s = ":.:Ctrl";
				continue;
			}
			
			break;
		}
		
		// Regular key
		try
		{
			code = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode(key);
		}
		catch (Exception ex)
		{
			try
			{
				// Use alternate settings
				if (!this.settings.clipboard.localeName.equals(this.settings.clientName))
				{
					code = WebSocketServerHandler.keymapLocales.get(this.settings.clipboard.localeName).getKeyCode(key);
				}
				else
				if (!this.settings.locale.equals(this.settings.clientName))
				{
					code = WebSocketServerHandler.keymapLocales.get(this.settings.locale).getKeyCode(key);
				}
			}
			catch (Exception _ex)
			{
				System.out.println("Error with: " + s);
				return;
			}
		}
		
		// Chooses the extended marker from both the code and the key name, since different names
		// can map to one scan code. With Num Lock on, code 72 from a name containing "Up" goes out
		// extended, while the same code from a name without "Up", "Br" or "Ho" does not. Pause (69
		// with a name starting "Pa") is not sent.
		if (this.numOn)
		{
			if (code > 69 && code < 74)
			{
				if (key.indexOf("Up") >= 0 || key.startsWith("Br") || key.startsWith("Ho"))
				{
					right56 = true;
				}
			}
			else
			if (code > 78 && code < 85)
			{
				if (key.indexOf("Down") >= 0 || key.startsWith("En") || key.startsWith("Del") || key.startsWith("In") || key.startsWith("<0"))
				{
					right56 = true;
				}
			}
			else
			if (code > 90 && code < 94)
			{
				if (key.indexOf("Windows") >= 0 || key.startsWith("App"))
				{
					right56 = true;
				}
			}
			else
			{
				switch (code)
				{
					default:
					break;
					
					case 77:
						if (key.startsWith("Ri"))
						{
							right56 = true;
						}
					break;

					case 29: // Ctrl
						if (key.startsWith("Right"))
						{
							right56 = true;
						}
					break;
					case 56: // Right alt
						if (key.startsWith("Ri"))
						{
							right56 = true;
						}
					break;
					case 69: // Pause
						if (key.startsWith("Pa"))
						{
							return;
						}
					break;

					case 75:
						if (key.startsWith("Le"))
						{
							right56 = true;
						}
					break;
					
					case 86:
						if (key.startsWith("He"))
						{
							right56 = true;
						}
					break;
					
					case 28: // Enter
						if (key.startsWith("Num"))
						{
							right56 = true;
						}
					break;

					case 53: // Num /
						if (key.startsWith("Num_/"))
						{
							right56 = true;
						}
					break;

					// Print
					case 55:
						if (key.startsWith("Prnt"))
						{
							right56 = true;
						}
					break;
				}
			}
		}
		else
		{
			// With Num Lock off, only the Windows/App range, Prnt, a Num_ name ending in "/" and
			// code 70 with "Br" are extended; the other names marked above go out without the
			// marker.
			if (code > 90 && code < 94)
			{
				if (key.indexOf("Windows") >= 0 || key.startsWith("App"))
				{
					right56 = true;
				}
			}
			else
			if (code == 55 && key.startsWith("Prnt"))
			{
				right56 = true;
			}
			else
			if (key.startsWith("Num_") && key.endsWith("/"))
			{
				right56 = true;
			}
			else
			if (code == 70 && key.startsWith("Br"))
			{
				right56 = true;
			}
			else
			if (code == 69 && key.startsWith("Pa"))
			{
				return;
			}
			
		}
		
		sendKey(KEY_UP, UNICODE_KEYUP_FLAG, code, right56);
	}
	
	
	
	/**
	 * Handles a key press named after a "!.!" prefix, in the same shape as keyUp. Caps Lock,
	 * Scroll Lock and Num Lock presses are not sent from here, since keyUp performs those toggles
	 * on release.
	 */
	@Override
	public final void keyDown(String s)
	{
		String key = null;
		
		
		int code = 0;
		boolean right56 = false;
		
		
		while (true)
		{
			this.lastPosX = posX;
			this.lastPosY = posY;
			
			if (this.settings == null)
			{
				return;
			}
			
			// Old behaviour?
			if (this.settings.legacyKeyHandling)
			{
				String ord = s;
				
				this.lastPosX = posX;
				this.lastPosY = posY;
				String key2 = ord.substring(3);
				boolean right562 = false;
				
				// Ignore lock keys
				if (key2.equals("Caps_Lock") || key2.equals("Scroll_Lock") || key2.equals("Num_Lock"))
				{
					return;
				}
				else
				// Process other keys
				{
					// A legacy modifier press is dropped when its flag is already set; Right Alt
					// and Right Ctrl go out extended.
					if (key2.equals("Shift"))
					{
						if (this.shiftDown)
						{
							// Failure
							return;
						}
						this.shiftDown = true;
					}
					else
					if (key2.equals("Right_Shift"))
					{
						if (this.rightShiftDown)
						{
							// Failure
							return;
						}
						this.rightShiftDown = true;
					}
					else
					if (key2.equals("Alt"))
					{
						if (this.altDown)
						{
							// Failure
							return;
						}
						this.altDown = true;
					}
					else
					if (key2.equals("Right_Alt"))
					{
						if (this.rightAltDown)
						{
							// Failure
							return;
						}
						this.rightAltDown = true;
						right562 = true;
					}
					else
					if (key2.equals("Ctrl"))
					{
						if (this.ctrlDown)
						{
							// Failure
							return;
						}
						this.ctrlDown = true;
					}
					else
					if (key2.equals("Right_Ctrl"))
					{
						if (this.rightCtrlDown)
						{
							// Failure
							return;
						}
						this.rightCtrlDown = true;
						right562 = true;
					}
					
					try
					{
						code = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode(key2);
					}
					catch (Exception ex)
					{
						try
						{
							// Use alternate settings
							if (!this.settings.clipboard.localeName.equals(this.settings.clientName))
							{
								code = WebSocketServerHandler.keymapLocales.get(this.settings.clipboard.localeName).getKeyCode(key2);
							}
							else
							if (!this.settings.locale.equals(this.settings.clientName))
							{
								code = WebSocketServerHandler.keymapLocales.get(this.settings.locale).getKeyCode(key2);
							}
						}
						catch (Exception _ex)
						{
							System.out.println("Error with: " + ord);
							return;
						}
					}
					
					sendKey(KEY_DOWN, NONE_FLAG, code, right562);
				}
				
				return;
			}
			
			
			code = 0;
			key = s.substring(3); // skip  !.!
			right56 = false;
			
			if (key.equals("Caps_Lock") || key.equals("Scroll_Lock"))
			{
				return;
			}
			
			if (key.equals("Shift"))
			{
				if (this.shiftDown)
				{
					// Failure
					return;
				}
				this.shiftDown = true;
				
				break;
			}
			
			if (key.equals("Right_Shift"))
			{
				if (this.rightShiftDown)
				{
					// Failure
					return;
				}
				this.rightShiftDown = true;
				
				break;
			}
			
			
			if (key.equals("Alt"))
			{
				if (this.altDown)
				{
					// Failure
					return;
				}
				this.altDown = true;
				
				break;
			}
			
					
			if (key.equals("Right_Alt"))
			{
				if (this.rightAltDown)
				{
					// Failure
					return;
				}
				this.rightAltDown = true;
				right56 = true;
				
				break;
			}


			
			if (key.equals("Ctrl"))
			{
				if (this.ctrlDown)
				{
					// Failure
					return;
				}
				this.ctrlDown = true;
				
				break;
			}
			
					
			if (key.equals("Right_Ctrl"))
			{
				if (this.rightCtrlDown)
				{
					// Failure
					return;
				}
				this.rightCtrlDown = true;
				right56 = true;
				
				break;
			}
			
			// A numpad key other than Num_Lock may first switch Num Lock on through autoNumLock,
			// then breaks out to the normal lookup and is sent as usual.
			if (key.startsWith("Num_"))
			{
				if (key.startsWith("Num_Lock"))
				{
					// Nothing we do with this
					return;
				}
				// Automatic Num Lock needs autoNumLock, no Ctrl or Alt held, the new lock handling
				// off, and a name that does not end in Lock, *, /, - or +.
				if (this.settings.autoNumLock && !this.ctrlDown && !this.altDown && !lockHandlingActive && (this.settings == null || !this.settings.newLockHandling))
				{
					// No other numpad modifiers are selected
					if (!key.endsWith("Lock") && !key.endsWith("*") && !key.endsWith("/") && !key.endsWith("-") && !key.endsWith("+"))
					{
						// Tests the Num Lock flag that selectedIndex selects. For index 0 or below
						// the test reduces to !numOn, for 1 to !numOnAlt, and above 1 it holds
						// when either flag is off. For example, index 0 with numOn false and a
						// non-Clear key turns numOn on before the key is sent.
						if (!(this.numOn || this.settings.selectedIndex == 1) || !(this.numOnAlt || this.settings.selectedIndex <= 0))
						{
							// Numlock gets activated for numpad keys other than Clear
							if (!key.endsWith("Clear"))
							{
								try
								{
									int code56 = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode("Num_Lock");
									// A code of 0 or less means the locale has no Num Lock key,
									// and the state is left unchanged.
									if (code56 > 0)
									{
										if (this.settings.selectedIndex != 1)
										{
											this.numOn = true;
										}
										else
										{
											this.numOnAlt = true;
										}
										
										System.out.println("Numlock activated!");
										
										
										if (this.settings.rdpSender != null)
										{
											this.settings.rdpSender.sendScript("W.numlInp(1);", false);
										}
										
										if (!this.settings.lockKeyEvents || (this.settings.selectedIndex == 1))
										{
											sendModifierState();
										}
										else
										{
											// Send extra key down + key up to move Lock..
											sendKey(KEY_DOWN, NONE_FLAG, code56, false);
											sendKey(KEY_UP, UNICODE_KEYUP_FLAG, code56, false);
										}
									}
									
								} catch (Exception _ex)
								{
								}
							}
						}
						else
						// Numlock gets removed for the Clear key
						if ((this.numOn || this.settings.selectedIndex == 1) && (this.numOnAlt || this.settings.selectedIndex > 0) && key.endsWith("Clear"))
						{
							// Reached for a Clear key once the Num Lock state test above has
							// failed and the enclosing test holds. With forceNumLock the state
							// stays on and nothing is sent.
							if (!this.settings.forceNumLock)
							{
								try
								{
									int code56 = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode("Num_Lock");
									if (code56 > 0)
									{
										if (this.settings.selectedIndex != 1)
										{
											this.numOn = false;
										}
										else
										{
											this.numOnAlt = false;
										}
										
										System.out.println("Numlock deactivated!");
										
										
										if (this.settings.rdpSender != null)
										{
											this.settings.rdpSender.sendScript("W.numlInp(0);", false);
										}
										
										if (!this.settings.lockKeyEvents || (this.settings.selectedIndex == 1))
										{
											sendModifierState();
										}
										else
										{
											// Send extra key down + key up to move Lock..
											sendKey(KEY_DOWN, NONE_FLAG, code56, false);
											sendKey(KEY_UP, UNICODE_KEYUP_FLAG, code56, false);
										}
									}
								} catch (Exception _ex)
								{
								}
							}
						}
					}
				}
				
				break;
			}
			
			
			// As in keyUp, a CTRL_RIGHTALT press is handled as a Ctrl press.
			if (key.startsWith("CTRL_RIGHTALT"))
			{
				s = "!.!Ctrl";
				continue;
			}
			
			break;
		}

		// Regular key
		
		try
		{
			code = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode(key);
		}
		catch (Exception ex)
		{
			try
			{
				// Use alternate settings
				if (!this.settings.clipboard.localeName.equals(this.settings.clientName))
				{
					code = WebSocketServerHandler.keymapLocales.get(this.settings.clipboard.localeName).getKeyCode(key);
				}
				else
				if (!this.settings.locale.equals(this.settings.clientName))
				{
					code = WebSocketServerHandler.keymapLocales.get(this.settings.locale).getKeyCode(key);
				}
			}
			catch (Exception _ex)
			{
				System.out.println("Error with: " + s);
				return;
			}
		}
		
		if (this.numOn)
		{
			if (code > 69 && code < 74)
			{
				if (key.indexOf("Up") >= 0 || key.startsWith("Br") || key.startsWith("Ho"))
				{
					right56 = true;
					
					if (code == 70 && key.startsWith("Br"))
					{
						// Ctrl+Alt+Break is not forwarded
						if (this.ctrlDown || this.rightCtrlDown)
						{
							if (this.altDown || this.rightAltDown)
							{
								return;
							}
						}
					}
				}
			}
			else
			if (code > 78 && code < 85)
			{
				if (key.indexOf("Down") >= 0 || key.startsWith("En") || key.startsWith("Del") || key.startsWith("In") || key.startsWith("<0"))
				{
					right56 = true;
				}
			}
			else
			if (code > 90 && code < 94)
			{
				if (key.indexOf("Windows") >= 0 || key.startsWith("App"))
				{
					right56 = true;
				}
			}
			else
			{
				switch (code)
				{
					default:
					break;
					
					case 77:
						if (key.startsWith("Ri"))
						{
							right56 = true;
						}
					break;

					case 29: // Ctrl
						if (key.startsWith("Right"))
						{
							right56 = true;
						}
					break;
					case 56: // Right alt
						if (key.startsWith("Ri"))
						{
							right56 = true;
						}
					break;
					case 69: // Pause
						if (key.startsWith("Pa"))
						{
							return;
						}
					break;

					case 75:
						if (key.startsWith("Le"))
						{
							right56 = true;
						}
					break;

					case 86:
						if (key.startsWith("He"))
						{
							right56 = true;
						}
					break;

					case 28: // Enter
						if (key.startsWith("Num"))
						{
							right56 = true;
						}
					break;

					case 53: // Num /
						if (key.startsWith("Num_/"))
						{
							right56 = true;
						}
					break;

					case 55: // Print
						if (key.startsWith("Prnt"))
						{
							right56 = true;
						}
					break;

				}
			}
		}
		else
		{
			if (code > 90 && code < 94)
			{
				if (key.indexOf("Windows") >= 0 || key.startsWith("App"))
				{
					right56 = true;
				}
			}
			else
			if (code == 55 && key.startsWith("Prnt"))
			{
				right56 = true;
			}
			else
			if (key.startsWith("Num_") && key.endsWith("/"))
			{
				right56 = true;
			}
			else
			if (code == 70 && key.startsWith("Br"))
			{
				right56 = true;
				
				// Ctrl+Alt+Break is not forwarded
				if (this.ctrlDown || this.rightCtrlDown)
				{
					if (this.altDown || this.rightAltDown)
					{
						return;
					}
				}
			}
			else
			if (code == 69 && key.startsWith("Pa"))
			{
				return;
			}
		}
		
		sendKey(KEY_DOWN, NONE_FLAG, code, right56);
		return;
	}
	
	
	/**
	 * Synchronized so that concurrent callers get distinct ids. Ids start at 1, and on reaching
	 * Integer.MAX_VALUE the counter goes back to 1, so ids run from 1 to MAX_VALUE - 1 and never
	 * turn negative.
	 */
	public final synchronized int nextRequestId()
	{
		
		requestCounter++;
		if (requestCounter == Integer.MAX_VALUE)
		{
			requestCounter = 1;
		}
		return requestCounter;
	}
	
	/**
	 * Builds one unicode packet. The basic form is 5 bytes (flag, length 5, header byte, 16-bit
	 * little-endian code); the large form is 14 bytes, with length word 0x800E (0x8000 | 14) after
	 * the flag and eight skipped bytes. For example, code 0x1234 is written as 0x34 then 0x12.
	 */
	private ByteStream createRawPacket(int message, int code)
	{
		ByteStream stream;
		
		if (!settings.clipboard.largeHeader)
		{
			stream = new ByteStream(5);
			stream.putByte(PACKET_FLAG);
			stream.putByte(5);
		}
		else
		{
			stream = new ByteStream(14);
			stream.putByte(PACKET_FLAG | PACKET_FLAG_B);
			stream.putShortBe(0x800E);
			stream.skip(8);
		}

		stream.putByte(message);
		stream.putShortLe(code);
		stream.markEnd();
		
		return stream;
	}

	/**
	 * Sends one character as a press followed by a release: raw packets 0x80 then 0x81, or two
	 * unicode key events flagged true then false. With no channel it only resets idleCount.
	 */
	@Override
	public final void sendUnicode(int keySequence)
	{
		if (channel == null)
		{
			idleCount = 0;
			return;
		}
		
		// Raw data or flags?
		if (settings.fastPathInput)
		{
			// Raw data packet
			channel.sendPacket(createRawPacket(PACKET_RAW_A, keySequence));
			channel.sendPacket(createRawPacket(PACKET_RAW_B, keySequence));
			idleCount = 0;
		}
		else
		{
			// Direct key events
			channel.sendUnicodeKey(nextRequestId(), keySequence, true);
			channel.sendUnicodeKey(nextRequestId(), keySequence, false);
		}
		
		idleCount = 0;
	}
	
	@Override
	public final boolean isUnicodeDirect()
	{
		return this.sessionSettings.unicodeDirect;
	}
	@Override
	public final boolean isUnicodeScript()
	{
		return this.sessionSettings.unicodeScript;
	}
	
	@Override
	public final void sendScriptText(String str)
	{
		this.sessionSettings.transport.sendAndWait(str);
	}


	/**
	 * Sends without waiting, unlike sendScriptText, and does not use scriptID.
	 */
	@Override
	public final void runScript(String script, String scriptID)
	{
		this.sessionSettings.transport.send(script, null);
	}

	/**
	 * Returns "" when no panel is set; the panel setters below do nothing in that case.
	 */
	@Override
	public final String getPanelValue()
	{
		if (this.sessionSettings.panel != null)
		{
			return this.sessionSettings.panel.getValue();
		}
		
		return "";
	}

	@Override
	public final void setPanelValue(String id)
	{
		if (this.sessionSettings.panel != null)
		{
			this.sessionSettings.panel.setValue(id);
		}
	}

	@Override
	public final void showPanelMessage(String str)
	{
		if (this.sessionSettings.panel != null)
		{
			this.sessionSettings.panel.showMessage(str);
		}
	}
	
	
	@Override
	public final void showPanelWarning(String str)
	{
		if (this.sessionSettings.panel != null)
		{
			this.sessionSettings.panel.showWarning(str);
		}
	}

	@Override
	public final void showPanelError(String str)
	{
		if (this.sessionSettings.panel != null)
		{
			this.sessionSettings.panel.showError(str);
		}
	}

	@Override
	public final void setPanelTitle(String str)
	{
		if (this.sessionSettings.panel != null)
		{
			this.sessionSettings.panel.setTitle(str);
		}
	}

	@Override
	public final void setPanelStatus(String str)
	{
		if (this.sessionSettings.panel != null)
		{
			this.sessionSettings.panel.setStatus(str);
		}
	}


	/**
	 * Counts calls while mouseKeepAlive is on. On the sixth call without intervening input, it
	 * sends the stored pointer position as a move and restarts the count. A request id is used up
	 * even when there is no channel.
	 */
	@Override
	public final void idleTick()
	{
		if (this.settings == null || !this.settings.mouseKeepAlive)
		{
			return;
		}
		
		this.idleCount++;
		
		if (this.idleCount < 6)
		{
			return;
		}
		
		int msgId = nextRequestId();
		
		if (this.channel != null)
		{
			if (settings.fastPathInput)
			{
				sendMouse(PTRFLAGS_MOVE, posX, posY);
			}
			else
			{
				this.channel.sendKeyEvent(msgId, INPUT_EVENT_MOUSE, PTRFLAGS_MOVE, posX, posY);
			}
		}
		this.idleCount = 0;
	}
	
	/**
	 * Like idleTick, but it does not reset idleCount after sending. While the count is below 6 it
	 * refreshes lastActivityTime; from the sixth call on it sends a move on each call until more
	 * than 15 seconds have passed since that refresh. With one call per second, moves go out on
	 * calls 6 to 20, and then stop until input resets idleCount, which the fast-path sendMouse
	 * does not do.
	 */
	@Override
	public final void keepAliveTick()
	{
		if (this.settings == null || !this.settings.mouseKeepAlive)
		{
			return;
		}
		
		this.idleCount++;
		
		if (this.idleCount < 6)
		{
			this.lastActivityTime = System.currentTimeMillis();
			return;
		}
		
		// Idle for too long
		if (System.currentTimeMillis() - this.lastActivityTime > 15000)
		{
			return;
		}
		
		int msgId = nextRequestId();
		
		if (this.channel != null)
		{
			if (settings.fastPathInput)
			{
				sendMouse(PTRFLAGS_MOVE, posX, posY);
			}
			else
			{
				this.channel.sendKeyEvent(msgId, INPUT_EVENT_MOUSE, PTRFLAGS_MOVE, posX, posY);
			}
		}
	}
	
	
	
	// Handle auto fill
	@Override
	public final synchronized boolean autoFill(String[] tokens)
	{
		// autoFill types a token list: "k" tokens are pressed in order and released in reverse,
		// and an "s" token is a scan code pressed and released at once. Other tokens are skipped.
		// For example, {"kA", "kB", "s30"} gives A down, B down, 30 down and up, B up, A up. Held
		// modifiers and Caps Lock are taken off first and put back afterwards. Only null settings
		// returns false.
		if (this.settings == null)
		{
			return false;
		}

		String locale = this.settings.clientName;

		
		
		boolean capsActive = this.settings.selectedIndex != 1 ? this.capsOn : this.capsOnAlt;
		
		boolean shiftHeld = this.shiftDown;
		boolean rightShiftHeld = this.rightShiftDown;
		boolean altHeld = this.altDown;
		boolean rightAltHeld = this.rightAltDown;
		boolean ctrlHeld = this.ctrlDown;
		boolean rightCtrlHeld = this.rightCtrlDown;
		int caps = 0;
		int shift = 0;
		int rightShift = 0;
		int alt = 0;
		int rightAlt = 0;
		int ctrl = 0;
		int rightCtrl = 0;
		
		// Caps Lock is toggled at the server with a press and release so typed letters keep their
		// case, and toggled back with a second pair at the end. If its code lookup throws,
		// capsActive is cleared and nothing is restored.
		if (capsActive)
		{
			try
			{
				caps = WebSocketServerHandler.keymapLocales.get(locale).getKeyCode("Caps_Lock");

				sendKey(KEY_DOWN, NONE_FLAG, caps, false);
				sendKey(KEY_UP, UNICODE_KEYUP_FLAG, caps, false);
			}
			catch (Exception _ex)
			{
				capsActive = false;
			}
		}
		
		// Held modifiers are released at the server through sendKey directly, leaving the fields
		// true, and the restore step presses them again from the saved codes. A failed lookup
		// clears the local copy so no press is sent back.
		if (shiftHeld)
		{
			try
			{
				shift = WebSocketServerHandler.keymapLocales.get(locale).getKeyCode("Shift");
				
				sendKey(KEY_UP, UNICODE_KEYUP_FLAG, shift, false);
			}
			catch (Exception _ex)
			{
				shiftHeld = false;
			}
		}
		
		if (rightShiftHeld)
		{
			try
			{
				rightShift = WebSocketServerHandler.keymapLocales.get(locale).getKeyCode("Right_Shift");
				
				sendKey(KEY_UP, UNICODE_KEYUP_FLAG, rightShift, false);
			}
			catch (Exception _ex)
			{
				rightShiftHeld = false;
			}
		}
		
		
		if (altHeld)
		{
			try
			{
				alt = WebSocketServerHandler.keymapLocales.get(locale).getKeyCode("Alt");
				
				sendKey(KEY_UP, UNICODE_KEYUP_FLAG, alt, false);
			}
			catch (Exception _ex)
			{
				altHeld = false;
			}
		}

		
		if (rightAltHeld)
		{
			try
			{
				rightAlt = WebSocketServerHandler.keymapLocales.get(locale).getKeyCode("Right_Alt");
				
				sendKey(KEY_UP, UNICODE_KEYUP_FLAG, rightAlt, true);
			}
			catch (Exception _ex)
			{
				rightAltHeld = false;
			}
		}
		
		if (ctrlHeld)
		{
			try
			{
				ctrl = WebSocketServerHandler.keymapLocales.get(locale).getKeyCode("Ctrl");
				
				sendKey(KEY_UP, UNICODE_KEYUP_FLAG, ctrl, false);
			}
			catch (Exception _ex)
			{
				ctrlHeld = false;
			}
		}
		
		if (rightCtrlHeld)
		{
			try
			{
				rightCtrl = WebSocketServerHandler.keymapLocales.get(locale).getKeyCode("Right_Ctrl");
				
				sendKey(KEY_UP, UNICODE_KEYUP_FLAG, rightCtrl, true);
			}
			catch (Exception _ex)
			{
				rightCtrlHeld = false;
			}
		}
		
		
		// An exception from any token ends both token loops, but the restore below still runs;
		// idleCount is reset only when all tokens went through.
		try
		{
			for (int i = 0; i < tokens.length; i++)
			{
				String token = tokens[i];
				
				if (token.startsWith("k"))
				{
					keyDown("!.!" + token.substring(1));
				}
				else
				if (token.startsWith("s"))
				{
					pressScanCode(token);
				}
			}
			
			for (int i = tokens.length - 1; i >= 0; i--)
			{
				if (tokens[i].startsWith("k"))
				{
					keyUp(":.:" + tokens[i].substring(1));
				}
			}
			
			
			this.idleCount = 0;
		}
		catch (Exception _ex)
		{
		}

		
		// Modifiers come back in the reverse of the release order, with Right Ctrl and Right Alt
		// extended, and Caps Lock is toggled back last.
		if (rightCtrlHeld)
		{
			sendKey(KEY_DOWN, NONE_FLAG, rightCtrl, true);
		}
		if (ctrlHeld)
		{
			sendKey(KEY_DOWN, NONE_FLAG, ctrl, false);
		}
		if (rightAltHeld)
		{
			sendKey(KEY_DOWN, NONE_FLAG, rightAlt, true);
		}
		if (altHeld)
		{
			sendKey(KEY_DOWN, NONE_FLAG, alt, false);
		}
		if (rightShiftHeld)
		{
			sendKey(KEY_DOWN, NONE_FLAG, rightShift, false);
		}
		if (shiftHeld)
		{
			sendKey(KEY_DOWN, NONE_FLAG, shift, false);
		}
		if (capsActive)
		{
			sendKey(KEY_DOWN, NONE_FLAG, caps, false);
			sendKey(KEY_UP, UNICODE_KEYUP_FLAG, caps, false);
		}
		
		return true;
	}
	
	/**
	 * Sends a press and release for a token such as "s30" or a plain "30". Returns false for an
	 * unparsable number or -1, and true otherwise.
	 */
	private boolean pressScanCode(String key)
	{
		this.lastPosX = posX;
		this.lastPosY = posY;
		
		// Get key code
		if (key.startsWith("s"))
		{
			key = key.substring(1);
		}
		
		int code = 0;
		
		try
		{
			code = Integer.parseInt(key);
		} catch (Exception ex)
		{
			return false;
		}
		if (code == -1)
		{
			return false;
		}
		
		sendKey(KEY_DOWN, NONE_FLAG, code, false);
		sendKey(KEY_UP, UNICODE_KEYUP_FLAG, code, false);
		
		return true;
	}
	
	
	/**
	 * Switches to the new lock handling for the rest of the handler's life. It marks the handler
	 * and the shared settings, and turns off capsLockSync and autoNumLock, so keyUp and keyDown
	 * stop inferring lock states from typed characters and numpad keys.
	 */
	@Override
	public final void activateLockHandling()
	{
		synchronized (stateLock)
		{
			this.lockHandlingActive = true;
			if (this.settings != null)
			{
				this.settings.newLockHandling = true;
			}
			System.out.println("New NumLock/CapsLock handling activated!");
		}

		this.capsRetrying = false;
		if (this.settings != null)
		{
			this.settings.capsLockSync = false;
			this.settings.autoNumLock = false;
		}
		
	}
	
	
	/**
	 * Sends the local lock states as one flag value: Caps 4 (1 << 2), Num 2 and Scroll 1, so Caps
	 * and Num on gives 6. With forceNumLock, an off Num Lock is switched on here, added to the
	 * flags and reported through rdpSender, whose failure is ignored.
	 */
	private void sendModifierState()
	{
		int flags= 0;
		if (this.settings.selectedIndex != 1)
		{
			if (this.capsOn)
			{
				flags = 1 << 2;
			}
			if (this.numOn)
			{
				flags |= (1 << 1);
			}
			if (this.scrollOn)
			{
				flags |= (1 << 0);
			}
			
			if (this.settings.forceNumLock)
			{
				if (!this.numOn)
				{
					this.numOn = true;
					flags |= (1 << 1);
					try
					{
						settings.rdpSender.sendScript("W.numlInp(1);", false);
					} catch (Exception ex)
					{
						/* NOP */
					}
				}
			}
		}
		else
		{
			if (this.capsOnAlt)
			{
				flags = 1 << 2;
			}
			if (this.numOnAlt)
			{
				flags |= (1 << 1);
			}
			if (this.scrollOnAlt)
			{
				flags |= (1 << 0);
			}
			
			if (this.settings.forceNumLock)
			{
				if (!numOnAlt)
				{
					this.numOnAlt = true;
					flags |= (1 << 1);
					try
					{
						settings.rdpSender.sendScript("W.numlInp(1);", false);
					} catch (Exception ex)
					{
						/* NOP */
					}
				}
			}
		}
		
		
		// Raw mode uses the channel's own lock-flag message. Event mode sends a type 0 event with
		// the flags in the argument that scan code events use for the key.
		if (this.settings.fastPathInput)
		{
			this.channel.sendInputFlags(flags, false);
		}
		else
		{
			this.channel.sendKeyEvent(nextRequestId(), 0, 0, flags, 0);
		}
	}
	
	/**
	 * Applies lock states from incoming flags, whose layout differs from the outgoing one: Caps is
	 * bit 0 (1), Num bit 1 (2) and Scroll bit 2 (4). For example, flags 1 with Caps off sets
	 * capsOn, and with Num and Scroll off and no forceNumLock, sendModifierState then sends 4. It
	 * switches on the new lock handling first and needs rdpSender.
	 */
	@Override
	public final void syncLockState(int flags)
	{
		if (!lockHandlingActive)
		{
			activateLockHandling();
		}
		
		if (this.settings == null || this.settings.rdpSender == null)
		{
			return;
		}
		
		if (!this.settings.modifierSettingsDisabled)
		{
			this.settings.rdpSender.sendScript("W.getModifierSettings(1);", false);
		}
		
		
		// Lock changes are sent as key events
		if (this.settings.lockKeyEvents)
		{
			syncLockKeys(flags);
			return;
		}

		boolean match;

		// Caps
		match = (flags & (1 << 0)) != 0;
		if (match != (this.settings.selectedIndex != 1 ? this.capsOn : this.capsOnAlt))
		{
			try
			{
				// A Caps Lock code of 0 or less ends the whole method, skipping the Num and Scroll
				// checks and the final sendModifierState. A thrown lookup skips only this lock.
				int code56 = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode("Caps_Lock");
				if (code56 <= 0)
				{
					return;
				}
				
				if (this.settings.selectedIndex != 1)
				{
					this.capsOn = match;
					if (this.capsOn)
					{
						this.settings.rdpSender.sendScript("W.capsInp(1);", false);
					}
					else
					{
						this.settings.rdpSender.sendScript("W.capsInp(0);", false);
					}
				}
				else
				{
					this.capsOnAlt = match;
					if (this.capsOnAlt)
					{
						this.settings.rdpSender.sendScript("W.capsInp(1);", false);
					}
					else
					{
						this.settings.rdpSender.sendScript("W.capsInp(0);", false);
					}
				}
			}
			catch (Exception _ex)
			{
			}
		}

		// Numlock
		match = (flags & (1 << 1)) != 0;
		if (match != (this.settings.selectedIndex != 1 ? this.numOn : this.numOnAlt))
		{
			try
			{
				int code56 = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode("Num_Lock");
				if (code56 <= 0)
				{
					return;
				}
				
				if (this.settings.selectedIndex != 1)
				{
					this.numOn = match;
					// forceNumLock keeps Num Lock on even when the flags say off.
					if (this.settings.forceNumLock)
					{
						this.numOn = true;
					}
					
					if (this.numOn)
					{
						this.settings.rdpSender.sendScript("W.numlInp(1);", false);
					}
					else
					{
						this.settings.rdpSender.sendScript("W.numlInp(0);", false);
					}
				}
				else
				{
					this.numOnAlt = match;
					if (this.settings.forceNumLock)
					{
						this.numOnAlt = true;
					}
					
					if (this.numOnAlt)
					{
						this.settings.rdpSender.sendScript("W.numlInp(1);", false);
					}
					else
					{
						this.settings.rdpSender.sendScript("W.numlInp(0);", false);
					}
				}
			}
			catch (Exception _ex)
			{
			}
		}

		// Scroll
		match = (flags & (1 << 2)) != 0;
		if (match != (this.settings.selectedIndex != 1 ? this.scrollOn : this.scrollOnAlt))
		{
			try
			{
				int code56 = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode("Scroll_Lock");
				if (code56 <= 0)
				{
					return;
				}
				
				if (this.settings.selectedIndex != 1)
				{
					this.scrollOn = match;
				}
				else
				{
					this.scrollOnAlt = match;
				}
			}
			catch (Exception _ex)
			{
			}
		}
		
		
		// Sends the resulting local states once all three locks have been compared, including
		// locks that did not change.
		sendModifierState();
	}
	
	
	/**
	 * Key-press form of syncLockState, using the same bit layout. For each lock whose incoming bit
	 * differs from the local state, it updates the state and sends a press and release of that
	 * lock key, so the server toggles the lock itself. Num Lock is not turned off under
	 * forceNumLock.
	 */
	private void syncLockKeys(int flags)
	{
		if (!lockHandlingActive)
		{
			activateLockHandling();
		}
		
		if (this.settings == null || this.settings.rdpSender == null)
		{
			return;
		}
		
		if (!this.settings.modifierSettingsDisabled)
		{
			this.settings.rdpSender.sendScript("W.getModifierSettings(1);", false);
		}
		
		boolean match;

		// Caps
		match = (flags & (1 << 0)) != 0;
		if (match != (this.settings.selectedIndex != 1 ? this.capsOn : this.capsOnAlt))
		{					
			int code56 = 0;
			try
			{
				code56 = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode("Caps_Lock");
				if (code56 <= 0)
				{
					return;
				}
				
				if (this.settings.selectedIndex != 1)
				{
					this.capsOn = match;
					
					// Send extra key down + key up to move Lock..
					sendKey(KEY_DOWN, NONE_FLAG, code56, false);
					sendKey(KEY_UP, UNICODE_KEYUP_FLAG, code56, false);
					if (this.capsOn)
					{
						this.settings.rdpSender.sendScript("W.capsInp(1);", false);
					}
					else
					{
						this.settings.rdpSender.sendScript("W.capsInp(0);", false);
					}
				}
				else
				{
					this.capsOnAlt = match;
					
					sendKey(KEY_DOWN, NONE_FLAG, code56, false);
					sendKey(KEY_UP, UNICODE_KEYUP_FLAG, code56, false);
					if (this.capsOnAlt)
					{
						this.settings.rdpSender.sendScript("W.capsInp(1);", false);
					}
					else
					{
						this.settings.rdpSender.sendScript("W.capsInp(0);", false);
					}
				}
			}
			catch (Exception _ex)
			{
			}
		}

		// Numlock
		match = (flags & (1 << 1)) != 0;
		if (match != (this.settings.selectedIndex != 1 ? this.numOn : this.numOnAlt))
		{
			// Only turn off if numlock is not enforced
			if (!this.settings.forceNumLock || match)
			{
				int code56;
				try
				{
					code56 = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode("Num_Lock");
					if (code56 <= 0)
					{
						return;
					}
					
							
					if (this.settings.selectedIndex != 1)
					{
						this.numOn = match;
						
						// Send extra key down + key up to move Lock..
						sendKey(KEY_DOWN, NONE_FLAG, code56, false);
						sendKey(KEY_UP, UNICODE_KEYUP_FLAG, code56, false);

						if (this.numOn)
						{
							this.settings.rdpSender.sendScript("W.numlInp(1);", false);
						}
						else
						{
							this.settings.rdpSender.sendScript("W.numlInp(0);", false);
						}
					}
					else
					{
						this.numOnAlt = match;
						
						// Send extra key down + key up to move Lock..
						sendKey(KEY_DOWN, NONE_FLAG, code56, false);
						sendKey(KEY_UP, UNICODE_KEYUP_FLAG, code56, false);
						
						if (this.numOnAlt)
						{
							this.settings.rdpSender.sendScript("W.numlInp(1);", false);
						}
						else
						{
							this.settings.rdpSender.sendScript("W.numlInp(0);", false);
						}
					}
				}
				catch (Exception _ex)
				{
				}
			}
		}

		
		
		// Scroll
		match = (flags & (1 << 2)) != 0;
		if (match != (this.settings.selectedIndex != 1 ? this.scrollOn : this.scrollOnAlt))
		{					
			int code56;
			try
			{
				code56 = WebSocketServerHandler.keymapLocales.get(this.settings.clientName).getKeyCode("Scroll_Lock");
				if (code56 <= 0)
				{
					return;
				}
				
				if (this.settings.selectedIndex != 1)
				{
					this.scrollOn = match;
					
					sendKey(KEY_DOWN, NONE_FLAG, code56, false);
					sendKey(KEY_UP, UNICODE_KEYUP_FLAG, code56, false);
				}
				else
				{
					this.scrollOnAlt = match;
					
					sendKey(KEY_DOWN, NONE_FLAG, code56, false);
					sendKey(KEY_UP, UNICODE_KEYUP_FLAG, code56, false);
				}
			}
			catch (Exception _ex)
			{
				// A thrown Scroll Lock lookup returns here; as Scroll is the last lock checked,
				// this ends the method just as continuing would.
				return;
			}
		}
	}
	
	
	/**
	 * Sends one key transition, either as a raw byte packet or as a key event on the channel,
	 * depending on settings.fastPathInput. The second argument is used only in event mode. right56
	 * marks the key as extended. Every path resets idleCount, so real input postpones the mouse
	 * keep-alive.
	 */
	private void sendKey(int msgType, int code, int key, boolean right56)
	{
		// Raw data or flags?
		if (settings.fastPathInput)
		{
			// The basic frame is 4 bytes (flag, length 4, header byte, key). The large frame is 13
			// bytes, 1 + 2 + 8 + 1 + 1, hence the length word 0x800D.
			ByteStream stream;
			// Raw data packet
			if (!settings.clipboard.largeHeader)
			{
				stream = new ByteStream(4);
				stream.putByte(PACKET_FLAG);
				stream.putByte(4);
			}
			else
			{
				stream = new ByteStream(13);
				stream.putByte(PACKET_FLAG | PACKET_FLAG_B);
				stream.putShortBe(0x800D);
				stream.skip(8);
			}
			
			
			// Header byte: 0 for a press or 1 for a release, plus 2 for an extended key, so an
			// extended release is 3. The key is written as a single byte.
			if (right56)
			{
				stream.putByte(msgType | FASTPATH_KBDFLAGS_EXTENDED);
			}
			else
			{
				stream.putByte(msgType);
			}
			
			stream.putByte(key);
			stream.markEnd();
			channel.sendPacket(stream);
		}
		else
		// Flags and direct key.
		if (right56)
		{
			// In event mode an extended key is sent with EXTENDED_FLAG (0x0100) added to the flags
			// and bit 0x80 cleared from the key. For example, key 0xC8 goes out as 0x48. In raw
			// mode the same marker is the FASTPATH_KBDFLAGS_EXTENDED bit (2) on the message byte.
			channel.sendKeyEvent(nextRequestId(), INPUT_EVENT_SCANCODE, code | EXTENDED_FLAG, key & ~keyCodeMask, 0);
		}
		else
		{
			// A plain key keeps the caller's flags, NONE_FLAG for presses and UNICODE_KEYUP_FLAG
			// (0xC000) for releases.
			channel.sendKeyEvent(nextRequestId(), INPUT_EVENT_SCANCODE, code, key, 0);
		}
		
		this.idleCount = 0;
	}
	
	
	
	/**
	 * Sends a press for a raw scan code from the caller, bypassing the name lookup and the
	 * modifier fields. Pause (69) is dropped unless marked extended, and an extended 70 is dropped
	 * while any Ctrl and any Alt are held. Both checks run before anything is sent.
	 */
	@Override
	public final void keyDownScanCode(int type, boolean right56)
	{
		this.lastPosX = posX;
		this.lastPosY = posY;
		
		// Raw data or flags?
		if (settings.fastPathInput)
		{
			ByteStream stream;
			// Raw data packet
			if (!settings.clipboard.largeHeader)
			{
				stream = new ByteStream(4);
				stream.putByte(PACKET_FLAG);
				stream.putByte(4);
			}
			else
			{
				stream = new ByteStream(13);
				stream.putByte(PACKET_FLAG | PACKET_FLAG_B);
				stream.putShortBe(0x800D);
				stream.skip(8);
			}
			
			
			if (right56)
			{
				// Ctrl+Alt+Break is not forwarded
				if (type == 70 && ((this.ctrlDown || this.rightCtrlDown) && (this.altDown || this.rightAltDown)))
				{
					return;
				}
				
				stream.putByte(KEY_DOWN | FASTPATH_KBDFLAGS_EXTENDED);
			}
			else
			{
				// Ignore pause
				if (type == 69)
				{
					return;
				}

				stream.putByte(KEY_DOWN);
			}
			
			
			
			stream.putByte(type);
			stream.markEnd();
			channel.sendPacket(stream);
		}
		else
		// Flags and direct key.
		if (right56)
		{
			// Ctrl+Alt+Break is not forwarded
			if (type == 70 && ((this.ctrlDown || this.rightCtrlDown) && (this.altDown || this.rightAltDown)))
			{
				return;
			}
			
			// An extended press carries only EXTENDED_FLAG in its flags, since a press sets no
			// other flag bits.
			channel.sendKeyEvent(nextRequestId(), INPUT_EVENT_SCANCODE, 0 | EXTENDED_FLAG, type & ~keyCodeMask, 0);
		}
		else
		{
			// Ignore pause
			if (type == 69)
			{
				return;
			}
			channel.sendKeyEvent(nextRequestId(), INPUT_EVENT_SCANCODE, 0, type, 0);
		}
		
		this.idleCount = 0;

	}
	
	/**
	 * Release counterpart of keyDownScanCode. Pause (69) is still dropped unless extended, while
	 * an extended 70 release is sent whatever modifiers are held.
	 */
	@Override
	public final void keyUpScanCode(int type, boolean right56)
	{
		this.lastPosX = posX;
		this.lastPosY = posY;
		
		// Raw data or flags?
		if (settings.fastPathInput)
		{
			ByteStream stream;
			if (!settings.clipboard.largeHeader)
			{
				stream = new ByteStream(4);
				stream.putByte(PACKET_FLAG);
				stream.putByte(4);
			}
			else
			{
				stream = new ByteStream(13);
				stream.putByte(PACKET_FLAG | PACKET_FLAG_B);
				stream.putShortBe(0x800D);
				stream.skip(8);
			}
			
			if (right56)
			{
				stream.putByte(KEY_UP | FASTPATH_KBDFLAGS_EXTENDED);
			}
			else
			{
				// Ignore pause
				if (type == 69)
				{
					return;
				}

				stream.putByte(KEY_UP);
			}

			stream.putByte(type);
			stream.markEnd();
			channel.sendPacket(stream);
		}
		else
		// Flags and direct key.
		if (right56)
		{
			// Extended release in event mode: flags 0xC000 | 0x0100 = 0xC100, with bit 0x80
			// cleared from the key.
			channel.sendKeyEvent(nextRequestId(), INPUT_EVENT_SCANCODE, UNICODE_KEYUP_FLAG | EXTENDED_FLAG, type & ~keyCodeMask, 0);
		}
		else
		{
			// Ignore pause
			if (type == 69)
			{
				return;
			}
			channel.sendKeyEvent(nextRequestId(), INPUT_EVENT_SCANCODE, UNICODE_KEYUP_FLAG, type, 0);
		}
		
		this.idleCount = 0;
	}
	
	
	/**
	 * Sends a mouse packet on the raw path. Basic form is 9 bytes: flag, length, base byte, then
	 * message, x and y as shorts (1+1+1+2+2+2). Extended form is 18 bytes with frame length
	 * 0x8012. It goes through sendPacketNow, not sendPacket, and does not reset idleCount.
	 */
	public final void sendMouse(int msg, int x, int y)
	{
		ByteStream stream;

		if (!settings.clipboard.largeHeader)
		{
			stream = new ByteStream(9);
			stream.putByte(PACKET_FLAG);
			stream.putByte(9);
		}
		else
		{
			stream = new ByteStream(18);
			stream.putByte(PACKET_FLAG | PACKET_FLAG_B);
			stream.putShortBe(0x8012);
			stream.skip(8);
		}

		// Pointer flags and coordinates are little-endian shorts; for example, x = 300 (0x012C) is
		// written as 0x2C then 0x01.
		stream.putByte(PACKET_MOUSE_BASE);
		stream.putShortLe(msg);
		stream.putShortLe(x);
		stream.putShortLe(y);
		stream.markEnd();
		channel.sendPacketNow(stream);
	}


	/**
	 * True when either Ctrl key is held according to the local fields, which keyDown and keyUp
	 * maintain.
	 */
	@Override
	public final boolean isCtrlDown()
	{
		if (this.ctrlDown || this.rightCtrlDown)
		{
			return true;
		}
		
		return false;
	}

}
