package com.selranex.socketjw;

/**
 * The keyboard and mouse input of a remote session, as the browser's messages drive it (see
 * ErrorPages). The RDP client implements it with MouseInput (keyboard and keep-alive in its
 * superclass TunnelHandler); a browser session holds it from ClientSession.registerInputHandler.
 *
 * Key names follow the keyboard layouts (KeyboardLayout.getKeyCode): "Shift", "Right_Ctrl",
 * "Caps_Lock", "Num_7", "Up", "F5", ... A key token is the name behind a three-character prefix:
 * "!.!" for a press, ":.:" for a release.
 */
public interface Listener {

	/* keyboard */

	/** The modifiers of the last lookupScanCodes: shift, ctrl, alt, release-all. */
	int[] getModifiers();

	/** The scan code sequence of a character (its code point in decimal), or null. */
	int[] lookupScanCodes(String text);

	/** Sends a sequence of lookupScanCodes with its modifiers. */
	void sendScanCodes(int[] codes, int[] modifiers);

	/** Types one character: a three-character prefix, then its code point in decimal ("0" is Backspace). */
	void typeCharacter(String str);

	/** A key down only: a three-character prefix, then the key name. */
	void pressKey(String s);

	/** A key release: ":.:" then the key name. */
	void keyUp(String s);

	/** A key press: "!.!" then the key name. */
	void keyDown(String s);

	/** Sends a character as a unicode key down and up. */
	void sendUnicode(int keySequence);

	boolean isUnicodeDirect();

	boolean isUnicodeScript();

	/** Text for the script channel of the server. */
	void sendScriptText(String str);

	void runScript(String script, String scriptID);

	String getPanelValue();

	void setPanelValue(String id);

	void showPanelMessage(String str);

	void showPanelWarning(String str);

	void showPanelError(String str);

	void setPanelTitle(String str);

	void setPanelStatus(String str);

	/** A tick of the idle timer: a mouse keep-alive after six idle ticks. */
	void idleTick();

	/** A tick of the keep-alive timer: mouse keep-alives for 15 s after six idle ticks. */
	void keepAliveTick();

	/** Presses the tokens ("k" + key name, "s" + scan code) and releases them in reverse. */
	boolean autoFill(String[] tokens);

	void activateLockHandling();

	/** The lock state the browser reports: bit 0 caps, bit 1 num, bit 2 scroll lock. */
	void syncLockState(int flags);

	void keyDownScanCode(int type, boolean right56);

	void keyUpScanCode(int type, boolean right56);

	boolean isCtrlDown();

	/* mouse */

	/** A wheel turn: eight characters, then the signed wheel divisor ("-" for down). */
	void scrollWheel(String delta);

	void moveMouse(int x, int y);

	/** Presses a button: 1 left, 3 right, else middle. */
	void setButtonState(int button);

	void releaseButtons();

	/** Releases a button: 1 left, 3 right, else middle. */
	void releaseButton(int button);
}
