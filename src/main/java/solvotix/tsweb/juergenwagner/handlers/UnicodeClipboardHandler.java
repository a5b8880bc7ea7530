package solvotix.tsweb.juergenwagner.handlers;

import com.selranex.socketjw.codec.Base64Codec;

import solvotix.tsweb.juergenwagner.PacketReader;

public final class UnicodeClipboardHandler extends ChannelHandler {


	public UnicodeClipboardHandler() {
		super();
	}

	@Override
	public final boolean matches(int channeltype) {
		if (channeltype==ChannelHandler.CHANNEL_UNICODE) {
			return true;
		}
		return false;
	}
	
	@Override
	public final int getChannel() {
		return ChannelHandler.CHANNEL_UNICODE;
	}
	
	@Override
	public final void handle(PacketReader sPacket, int length, SessionContext ctx) {
		// The length is raised to at least 1, so the array is never empty.
		if(length<=0)length=1;
		byte boutData[] = new byte[length];
		// If the read fails, it is retried one byte shorter. boutData keeps its first size, so
		// bytes that were not read stay zero.
		do {
		// Read the clipboard data; on failure retry with one byte less
		try {
			sPacket.getBytes(boutData, 0, sPacket.position(),
					length);
			break;
		} catch (Exception e) {
			length--;
			if (length <= 0)break;
		}
		} while (true);
		
		// Only the bytes actually read are skipped.
		if (length > 0) {
			sPacket.skip(length);
		}
		
		try {
			// Send the clipboard data to the browser in a separate thread.
			Thread t = new Thread(new ClipboardSender(
					ctx.getConnection().socket,
					boutData, true, ctx.getClipboard()) ,
							"Unicode clipBoardSend to browser");
			t.start();
		} catch (Throwable e) {
			System.out.println("Unicode handler error: " + e.getMessage());
		}
	}

	@Override
	public final void process(SessionContext ctx) {
		// Sends the Base64 encoded clipboard text as UTF-16LE bytes.
		byte raw[] = null;
		RdpClipboard udh = ctx.getClipboard();
		String inData = udh.exchangeText((String)null);
		// Empty text leads to a UTF-16LE line break being sent below.
		if(inData.length()==0){
			raw = new byte[0];
		}
		else
		{
			// Drop the leading digit and store the text back prefixed with "2".
			String outData = inData.substring(1);
			udh.exchangeText("2" + outData);
		
		// decode the Base64 encoded string of Unicode bytes
		try {
			raw = Base64Codec.decode(outData);
		} catch (Exception exception) {
			try{
				raw = "Error base64 Unicode Text".getBytes("UTF-8");
			}
			catch(Exception e){};
		}
		
			try {
				String rawUTF8=new String(raw, "UTF-8");
				String rawUTF16LE=rawUTF8.replace('\n', '\n');
				// The decoded bytes are treated as UTF-8 and re-encoded as UTF-16LE.
				raw=rawUTF16LE.getBytes("UTF-16LE");
			} catch (Exception e) {
				try{
					raw = "Error base64 Unicode Text2".getBytes("UTF-16LE");
				}
				catch(Exception e2){};
			}
		}
		// If decoding fails, the error text is sent in place of the clipboard contents.
		if (raw.length > 0) {
			ctx.sendData(raw, raw.length);
		} else { // there is no data, so we send a line break
			byte data[];
			try{
				data = "\n".getBytes("UTF-16LE");
			}
			catch(Exception e){
				// If encoding fails, two zero bytes are sent.
				data = new byte[2];
			};
			ctx.sendData(data, data.length);
		}
	}
}
