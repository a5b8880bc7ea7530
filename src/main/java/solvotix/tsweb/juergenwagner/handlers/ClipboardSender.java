package solvotix.tsweb.juergenwagner.handlers;

import com.selranex.socketjw.ClientSession;
import com.selranex.socketjw.codec.Base64Codec;

/**
 * Hands text copied on the server to the browser's scripts: W.clipboardText gets the text as
 * Base64 of its UTF-8 bytes, the form the browser sends its own text in.
 */
public final class ClipboardSender implements Runnable {

	private final ClientSession socket;
	private final byte[] data;
	private final boolean unicode;
	private final RdpClipboard clipboard;

	/**
	 * @param socket - the browser session
	 * @param data - the clipboard data of the server
	 * @param unicode - data is UTF-16LE (CF_UNICODETEXT), else 8-bit text
	 * @param clipboard - the clipboard channel, which remembers the text as known to both sides
	 */
	public ClipboardSender(ClientSession socket, byte[] data, boolean unicode, RdpClipboard clipboard) {
		this.socket = socket;
		this.data = data;
		this.unicode = unicode;
		this.clipboard = clipboard;
	}

	@Override
	public final void run() {
		if (socket == null || data == null) {
			return;
		}
		try {
			String text = new String(data, unicode ? "UTF-16LE" : "ISO-8859-1");
			// the text ends at its terminator
			int end = text.indexOf('\0');
			if (end >= 0) {
				text = text.substring(0, end);
			}
			text = text.replace("\r\n", "\n");
			String encoded = Base64Codec.encode(text.getBytes("UTF-8"));
			if (clipboard != null) {
				// the server has this text already: the browser sending it back is no news
				clipboard.exchangeText("2" + encoded);
			}
			socket.sendScript("W.clipboardText(\"" + encoded + "\");", false);
		} catch (Exception ex) {
			System.out.println("Clipboard send error: " + ex.getMessage());
		}
	}
}
