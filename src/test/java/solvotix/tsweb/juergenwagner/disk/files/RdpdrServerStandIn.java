package solvotix.tsweb.juergenwagner.disk.files;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;

import com.selranex.socketjw.ClientSession;

import solvotix.tsweb.juergenwagner.ByteStream;
import solvotix.tsweb.juergenwagner.ChannelMux;
import solvotix.tsweb.juergenwagner.RdpConnection;
import solvotix.tsweb.juergenwagner.RdpSession;
import solvotix.tsweb.juergenwagner.RdpWebSession;

/**
 * STAND-IN, NOT A SERVER. It plays the Windows RDP server's side of the "rdpdr" static channel
 * ([MS-RDPEFS]) for tests, because a Windows server with printer and drive redirection can't be
 * had here: server announce, capabilities, client id confirm, device-announce reply, and the
 * IRPs of a print job (create, write, close) and of drive file I/O (create, write, read, query
 * information, query directory, set information rename, close).
 *
 * Server PDUs go to the real PrinterChannel the way ChannelMux hands them on: channel.receive()
 * with the packet positioned at its CHANNEL_PDU_HEADER. The client's answers are taken from the
 * real ChannelMux/RdpConnection output (TPKT, X.224, MCS send data request, channel header), so
 * the session needs no socket.
 */
public final class RdpdrServerStandIn {

	public static final int IRP_CREATE = 0, IRP_CLOSE = 2, IRP_READ = 3, IRP_WRITE = 4, IRP_QUERY_INFORMATION = 5,
			IRP_SET_INFORMATION = 6, IRP_DIRECTORY_CONTROL = 12;

	private final PrinterChannel channel;
	private final LinkedBlockingQueue<byte[]> fromClient = new LinkedBlockingQueue<byte[]>();
	private int completionId = 1;

	/** Builds the session's output path: session.inputHandler gets a ChannelMux writing into a pipe read here. */
	public RdpdrServerStandIn(PrinterChannel channel, RdpSession session) throws Exception {
		this.channel = channel;
		session.channelId = 0;
		ChannelMux mux = new ChannelMux(null, session);
		session.inputHandler = mux;
		RdpConnection connection = new RdpConnection(session);
		PipedInputStream in = new PipedInputStream(1 << 20);
		PipedOutputStream out = new PipedOutputStream(in);
		field(connection.getClass().getSuperclass(), "output").set(connection, new DataOutputStream(out));
		field(ChannelMux.class, "connection").set(mux, connection);
		final DataInputStream data = new DataInputStream(in);
		Thread reader = new Thread(() -> readFrames(data), "rdpdr stand-in reader");
		reader.setDaemon(true);
		reader.start();
	}

	/** The browser: collects the scripts the session sends it. */
	public static final class Browser extends ClientSession {
		public final LinkedBlockingQueue<String> scripts = new LinkedBlockingQueue<String>();
		public void send(String text) { }
		public void send(String text, boolean fromQueue) { scripts.add(text); }
		public void close() { }
		public boolean isActive() { return true; }
		public boolean canWrite() { return true; }
		public ChannelBuffer wrapBytes(byte[] bytes, String label) { return null; }
		public ChannelBuffer wrapChunks(byte[][] bytes, String label) { return null; }
		public void enqueueArrays(Object[] bins, int[] indices, String[] labels, int count, String firstText, boolean fromQueue) { scripts.add(firstText); }
		public ChannelFuture write(ChannelBuffer buffer) { return null; }
		public ChannelHandlerContext getWriteContext() { return null; }

		/** The next script containing text, null after millis. */
		public String await(String text, long millis) throws InterruptedException {
			long end = System.currentTimeMillis() + millis;
			for (String s; (s = scripts.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;) {
				if (s.contains(text)) {
					return s;
				}
			}
			return null;
		}
	}

	/** An RDP session as Rdesktop builds it, with its browser, screen and "rdpdr" channel for uniqueName. */
	public static PrinterChannel channel(Browser browser, String uniqueName) {
		RdpSession session = new RdpSession();
		session.socket = browser;
		new RdpWebSession(640, 480, session);
		return new PrinterChannel(session, uniqueName);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** TPKT frames: 4 TPKT + 3 X.224 + 8 MCS header bytes, then CHANNEL_PDU_HEADER and the chunk. */
	private void readFrames(DataInputStream in) {
		java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
		try {
			while (true) {
				byte[] head = new byte[4];
				in.readFully(head);
				int length = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
				byte[] rest = new byte[length - 4];
				in.readFully(rest);
				ByteBuffer b = ByteBuffer.wrap(rest, 11, rest.length - 11).order(ByteOrder.LITTLE_ENDIAN);
				b.getInt();
				int flags = b.getInt();
				if ((flags & 1) != 0) {
					joined.reset();
				}
				joined.write(rest, b.position(), b.remaining());
				if ((flags & 2) != 0) {
					fromClient.add(joined.toByteArray());
				}
			}
		} catch (Exception e) {
		}
	}

	/** Hands one server PDU to the channel as ChannelMux does (one chunk, first and last). */
	public void send(byte[] pdu) {
		ByteStream packet = new ByteStream(pdu.length + 8);
		packet.putIntLe(pdu.length);
		packet.putIntLe(3);
		packet.putBytes(pdu, 0, 8, pdu.length);
		packet.setLength(pdu.length + 8);
		packet.seek(0);
		channel.receive(packet);
	}

	/** The next client PDU with this RDPDR header ("rDCC", "rDAD", "rDCI"...), others skipped; null on timeout. */
	public ByteBuffer expect(String header, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			byte[] pdu = fromClient.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			if (pdu == null) {
				return null;
			}
			if (new String(pdu, 0, 4, StandardCharsets.ISO_8859_1).equals(header)) {
				ByteBuffer b = ByteBuffer.wrap(pdu).order(ByteOrder.LITTLE_ENDIAN);
				b.position(4);
				return b;
			}
		}
	}

	private static ByteBuffer pdu(String header, int size) {
		ByteBuffer b = ByteBuffer.allocate(4 + size).order(ByteOrder.LITTLE_ENDIAN);
		b.put(header.getBytes(StandardCharsets.ISO_8859_1));
		return b;
	}

	/**
	 * The connection start: server announce, server capabilities, client id confirm, one
	 * device-announce reply per announced device. Returns the client's device list announce,
	 * positioned after its header.
	 */
	public ByteBuffer start() throws InterruptedException {
		ByteBuffer b = pdu("rDnI", 8);
		b.putShort((short) 1).putShort((short) 12).putInt(7);
		send(b.array());
		if (expect("rDCC", 5000) == null) {
			throw new IllegalStateException("no client announce reply");
		}
		b = pdu("rDPS", 4);
		b.putShort((short) 0).putShort((short) 0);
		send(b.array());
		b = pdu("rDCC", 8);
		b.putShort((short) 1).putShort((short) 12).putInt(7);
		send(b.array());
		ByteBuffer devices = expect("rDAD", 5000);
		if (devices == null) {
			throw new IllegalStateException("no device list announce");
		}
		int count = devices.getInt(4);
		for (int i = 0; i < count; i++) {
			b = pdu("rDrd", 8);
			b.putInt(i).putInt(0);
			send(b.array());
		}
		return devices;
	}

	private ByteBuffer irp(int deviceId, int fileId, int major, int minor, int size) {
		ByteBuffer b = pdu("rDRI", 20 + size);
		b.putInt(deviceId).putInt(fileId).putInt(completionId++).putInt(major).putInt(minor);
		return b;
	}

	/** Sends the IRP and returns its completion, positioned at IoStatus. */
	private ByteBuffer call(ByteBuffer request) throws InterruptedException {
		send(request.array());
		ByteBuffer reply = expect("rDCI", 10000);
		if (reply == null) {
			throw new IllegalStateException("no I/O completion");
		}
		reply.position(12);
		return reply;
	}

	private static byte[] path(String path) {
		return (path + "\0").getBytes(StandardCharsets.UTF_16LE);
	}

	/** IRP_MJ_CREATE; {IoStatus, FileId}. */
	public int[] create(int deviceId, String path, int desiredAccess, int disposition, int options) throws InterruptedException {
		byte[] name = path(path);
		ByteBuffer b = irp(deviceId, 0, IRP_CREATE, 0, 32 + name.length);
		b.putInt(desiredAccess).putLong(0).putInt(0x80).putInt(7).putInt(disposition).putInt(options).putInt(name.length).put(name);
		ByteBuffer r = call(b);
		return new int[] { r.getInt(), r.getInt() };
	}

	/** IRP_MJ_WRITE; {IoStatus, Length}. */
	public int[] write(int deviceId, int fileId, byte[] data, long offset) throws InterruptedException {
		ByteBuffer b = irp(deviceId, fileId, IRP_WRITE, 0, 32 + data.length);
		b.putInt(data.length).putLong(offset).put(new byte[20]).put(data);
		ByteBuffer r = call(b);
		return new int[] { r.getInt(), r.getInt() };
	}

	/** IRP_MJ_READ; the bytes read, null when IoStatus is not 0. */
	public byte[] read(int deviceId, int fileId, int length, long offset) throws InterruptedException {
		ByteBuffer b = irp(deviceId, fileId, IRP_READ, 0, 32);
		b.putInt(length).putLong(offset).put(new byte[20]);
		ByteBuffer r = call(b);
		if (r.getInt() != 0) {
			return null;
		}
		byte[] data = new byte[r.getInt()];
		r.get(data);
		return data;
	}

	/** IRP_MJ_CLOSE; IoStatus. */
	public int close(int deviceId, int fileId) throws InterruptedException {
		ByteBuffer b = irp(deviceId, fileId, IRP_CLOSE, 0, 32);
		return call(b).getInt();
	}

	/** IRP_MJ_QUERY_INFORMATION; the reply at IoStatus (then Length and the buffer). */
	public ByteBuffer queryInformation(int deviceId, int fileId, int infoClass) throws InterruptedException {
		ByteBuffer b = irp(deviceId, fileId, IRP_QUERY_INFORMATION, 0, 32);
		b.putInt(infoClass).putInt(0).put(new byte[24]);
		return call(b);
	}

	/** IRP_MJ_DIRECTORY_CONTROL / IRP_MN_QUERY_DIRECTORY; the reply at IoStatus. */
	public ByteBuffer queryDirectory(int deviceId, int fileId, int infoClass, boolean initial, String pattern) throws InterruptedException {
		byte[] name = initial ? path(pattern) : new byte[0];
		ByteBuffer b = irp(deviceId, fileId, IRP_DIRECTORY_CONTROL, 1, 32 + name.length);
		b.putInt(infoClass).put((byte) (initial ? 1 : 0)).putInt(name.length).put(new byte[23]).put(name);
		return call(b);
	}

	/** IRP_MJ_SET_INFORMATION with FileRenameInformation (class 10); IoStatus. */
	public int rename(int deviceId, int fileId, String newPath) throws InterruptedException {
		byte[] name = path(newPath);
		ByteBuffer b = irp(deviceId, fileId, IRP_SET_INFORMATION, 0, 32 + 6 + name.length);
		b.putInt(10).putInt(6 + name.length).put(new byte[24]).put((byte) 0).put((byte) 0).putInt(name.length).put(name);
		return call(b).getInt();
	}

	/** IRP_MJ_SET_INFORMATION with the given class and buffer; IoStatus. */
	public int setInformation(int deviceId, int fileId, int infoClass, byte[] buffer) throws InterruptedException {
		ByteBuffer b = irp(deviceId, fileId, IRP_SET_INFORMATION, 0, 32 + buffer.length);
		b.putInt(infoClass).putInt(buffer.length).put(new byte[24]).put(buffer);
		return call(b).getInt();
	}

	/** A small PostScript document with one line of text. */
	public static byte[] postScript(String title, String text) {
		String ps = "%!PS-Adobe-3.0\n%%Title: " + title + "\n%%Pages: 1\n%%EndComments\n"
				+ "/Helvetica findfont 24 scalefont setfont\n72 700 moveto (" + text + ") show\nshowpage\n%%EOF\n";
		return ps.getBytes(StandardCharsets.ISO_8859_1);
	}
}
