package solvotix.tsweb.juergenwagner.handlers;

import solvotix.tsweb.juergenwagner.ByteStream;
import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.RdpSession;
import solvotix.tsweb.juergenwagner.channel.ChannelBase;
import solvotix.tsweb.juergenwagner.channel.Processor;

/**
 * The clipboard static channel "cliprdr" ([MS-RDPECLIP]). Text copied on the server is fetched as
 * soon as the server announces it and goes to the browser (UnicodeClipboardHandler,
 * ClipboardSender); text the browser sends is announced to the server and handed out when the
 * server asks for it (a paste on the server).
 *
 * The browser's text is kept as one string: a digit, then the Base64 of its UTF-8 bytes. "1" marks
 * text the server has not fetched yet, "2" text the server has.
 */
public final class RdpClipboard extends ChannelBase implements Processor {

	/* message types */
	private static final int CB_MONITOR_READY = 0x0001;
	private static final int CB_FORMAT_LIST = 0x0002;
	private static final int CB_FORMAT_LIST_RESPONSE = 0x0003;
	private static final int CB_FORMAT_DATA_REQUEST = 0x0004;
	private static final int CB_FORMAT_DATA_RESPONSE = 0x0005;
	private static final int CB_CLIP_CAPS = 0x0007;

	/* message flags */
	private static final int CB_RESPONSE_OK = 0x0001;
	private static final int CB_RESPONSE_FAIL = 0x0002;

	private static final int CB_USE_LONG_FORMAT_NAMES = 0x00000002;

	private final HandlerList handlers = new HandlerList();
	private final SessionContext sessionContext;

	private String text = "";
	private volatile boolean ready = false;
	private volatile boolean longFormatNames = false;

	public RdpClipboard(RdpSession session) {
		super(session);
		this.handlers.addHandler(new UnicodeClipboardHandler());
		this.sessionContext = new SessionContext(session, this);
		session.channelState = this;
	}

	@Override
	public final String getName() {
		return "cliprdr";
	}

	@Override
	public final int getFlags() {
		// initialized, encrypt RDP, compress RDP, show protocol
		return 0xc0a00000;
	}

	@Override
	public final void reset() {
		this.ready = false;
		if (this.sink != null) {
			this.sink.clear();
			this.sink = null;
		}
	}

	@Override
	public final void close() {
		this.reset();
		this.context = null;
		this.buffer = null;
	}

	@Override
	public final void handle(PacketReader packet) {
		RdpSession session = this.context;
		if (session != null && session.rdpSender != null) {
			session.rdpSender.queue.enqueue(this, packet);
		} else {
			this.parse(packet);
		}
	}

	/**
	 * the browser's clipboard text, exchanged in one step
	 * @param value - the new text (digit + Base64), or null to leave it as it is
	 * @return the text before
	 */
	public final synchronized String exchangeText(String value) {
		String old = this.text;
		if (value != null) {
			this.text = value;
		}
		return old;
	}

	/**
	 * text copied in the browser: keep it and tell the server the clipboard has new text
	 * @param encoded - the text, Base64 of its UTF-8 bytes
	 */
	public final void setBrowserText(String encoded) {
		if (encoded == null) {
			return;
		}
		synchronized (this) {
			if (this.text.length() > 0 && this.text.substring(1).equals(encoded)) {
				return;
			}
			this.text = "1" + encoded;
		}
		if (this.ready) {
			this.sendFormatList();
		}
	}

	@Override
	public final void parse(PacketReader packet) {
		int type = packet.getShortLe() & 0xffff;
		int flags = packet.getShortLe() & 0xffff;
		int length = packet.getIntLe();
		switch (type) {
			case CB_CLIP_CAPS:
				readCapabilities(packet);
				break;

			case CB_MONITOR_READY:
				sendCapabilities();
				this.ready = true;
				sendFormatList();
				break;

			case CB_FORMAT_LIST: {
				boolean unicode = readFormatList(packet, length);
				sendHeader(CB_FORMAT_LIST_RESPONSE, CB_RESPONSE_OK, 0, null);
				if (unicode) {
					byte[] format = new byte[] { (byte) ChannelHandler.CHANNEL_UNICODE, 0, 0, 0 };
					sendHeader(CB_FORMAT_DATA_REQUEST, 0, 4, format);
				}
				break;
			}

			case CB_FORMAT_DATA_REQUEST: {
				int format = packet.getIntLe();
				ChannelHandler handler = this.handlers.findHandler(format);
				if (handler != null) {
					handler.process(this.sessionContext);
				} else {
					sendHeader(CB_FORMAT_DATA_RESPONSE, CB_RESPONSE_FAIL, 0, null);
				}
				break;
			}

			case CB_FORMAT_DATA_RESPONSE:
				if ((flags & CB_RESPONSE_OK) != 0) {
					ChannelHandler handler = this.handlers.findHandler(ChannelHandler.CHANNEL_UNICODE);
					if (handler != null) {
						handler.handle(packet, Math.min(length, packet.limit() - packet.position()), this.sessionContext);
					}
				}
				break;

			default:
				// format list responses, lock and unlock need no answer
				break;
		}
	}

	/**
	 * send the format data response with the browser's text
	 */
	final void sendData(byte[] data, int length) {
		// CF_UNICODETEXT ends with a 2-byte terminator
		byte[] body = new byte[length + 2];
		System.arraycopy(data, 0, body, 0, length);
		sendHeader(CB_FORMAT_DATA_RESPONSE, CB_RESPONSE_OK, body.length, body);
	}

	private void readCapabilities(PacketReader packet) {
		int count = packet.getShortLe() & 0xffff;
		packet.skip(2);
		for (int i = 0; i < count; i++) {
			int setType = packet.getShortLe() & 0xffff;
			int setLength = packet.getShortLe() & 0xffff;
			if (setType == 1 && setLength >= 12) {
				packet.getIntLe(); // version
				int generalFlags = packet.getIntLe();
				this.longFormatNames = (generalFlags & CB_USE_LONG_FORMAT_NAMES) != 0;
				packet.skip(setLength - 12);
			} else if (setLength >= 4) {
				packet.skip(setLength - 4);
			} else {
				break;
			}
		}
	}

	/**
	 * @return the list has CF_UNICODETEXT
	 */
	private boolean readFormatList(PacketReader packet, int length) {
		int end = Math.min(packet.position() + length, packet.limit());
		while (packet.position() + 4 <= end) {
			int format = packet.getIntLe();
			if (format == ChannelHandler.CHANNEL_UNICODE) {
				return true;
			}
			if (this.longFormatNames) {
				// a null-terminated UTF-16LE name
				while (packet.position() + 2 <= end && (packet.getShortLe() & 0xffff) != 0) {
				}
			} else {
				packet.skip(Math.min(32, end - packet.position()));
			}
		}
		return false;
	}

	private void sendCapabilities() {
		ByteStream caps = new ByteStream(4 + 12);
		caps.putShortLe(1); // one capability set
		caps.putShortLe(0);
		caps.putShortLe(1); // CB_CAPSTYPE_GENERAL
		caps.putShortLe(12);
		caps.putIntLe(2); // CB_CAPS_VERSION_2
		caps.putIntLe(CB_USE_LONG_FORMAT_NAMES);
		caps.markEnd();
		byte[] body = new byte[16];
		caps.getBytes(body, 0, 0, 16);
		sendHeader(CB_CLIP_CAPS, 0, 16, body);
	}

	/**
	 * announce CF_UNICODETEXT when the browser gave text, else an empty list
	 */
	private void sendFormatList() {
		String current = exchangeText(null);
		if (current.length() == 0) {
			sendHeader(CB_FORMAT_LIST, 0, 0, null);
			return;
		}
		// the long format name list has a name per format; the short one 32 bytes of name
		byte[] body = new byte[this.longFormatNames ? 6 : 36];
		body[0] = (byte) ChannelHandler.CHANNEL_UNICODE;
		sendHeader(CB_FORMAT_LIST, 0, body.length, body);
	}

	private void sendHeader(int type, int flags, int length, byte[] body) {
		ByteStream packet = new ByteStream(8 + length);
		packet.putShortLe(type);
		packet.putShortLe(flags);
		packet.putIntLe(length);
		if (length > 0) {
			packet.putBytes(body, 0, 8, length);
			packet.skip(length);
		}
		packet.markEnd();
		try {
			this.sendPacket(packet);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		packet.release();
	}
}
