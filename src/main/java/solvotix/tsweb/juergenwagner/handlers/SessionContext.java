package solvotix.tsweb.juergenwagner.handlers;

import solvotix.tsweb.juergenwagner.RdpSession;

/**
 * What a clipboard format handler works with: the session (its browser socket), the clipboard
 * channel that holds the browser's text, and the way back to the server.
 */
public final class SessionContext {

	private final RdpSession connection;
	private final RdpClipboard clipboard;

	public SessionContext(RdpSession connection, RdpClipboard clipboard) {
		this.connection = connection;
		this.clipboard = clipboard;
	}

	public final RdpSession getConnection() {
		return connection;
	}

	public final RdpClipboard getClipboard() {
		return clipboard;
	}

	/**
	 * answer the server's format data request with these bytes
	 */
	public final void sendData(byte[] data, int length) {
		clipboard.sendData(data, length);
	}
}
