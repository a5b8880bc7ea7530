package solvotix.tsweb.juergenwagner.protocol;

import java.io.IOException;
import java.util.Calendar;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.ByteStream;
import solvotix.tsweb.juergenwagner.net.ProtocolException;
import solvotix.tsweb.juergenwagner.RdpSession;

public final class ChannelRequestHandler {
    private int sessionId = 0;
    private RdpSession session = null;
    private long startTime = 0;
    private long endTime = 0;
    private int byteCount = 0;

    public ChannelRequestHandler(RdpSession session)
    {
        this.session = session;
        sessionId = 0;
    }

    public final int getSessionId()
    {
        return sessionId;
    }

    public final void setSessionId(int sessionId)
    {
        this.sessionId = sessionId;
    }

    private void sendStats(int channelId, int type) throws IOException, ProtocolException
    {
        // Elapsed milliseconds are narrowed to int, so spans over about 24 days wrap.
        int elapsed = (int)(endTime - startTime);

        // The 14-byte stats reply starts with its own length, then 1, channel, type, elapsed ms
        // and byte count.
        ByteStream out = new ByteStream(14);
        out.writeByte(14);
        out.writeByte(1);
        out.writeShort(channelId);
        out.writeShort(type);
        out.writeInt(elapsed);
        out.writeInt(byteCount);
        sendMessage(out);
    }
    
    public final void flushChannel()
    {
    	try
    	{
    		if (session != null && session.sessionHandler != null)
    			if (session.sessionHandler.transfer != null)
    				session.sessionHandler.transfer.stop();
    	}
    	catch (Exception ie)
    	{
    		// ignore
    	}
    }

    public final void close()
    {
    	flushChannel();
    	try
    	{
	    	if (session != null && session.inputHandler != null)
	    	{
	    		session.inputHandler.requestHandler = null;
	    	}
    	}
    	catch (Exception ee)
    	{
    		// ignore
    	}
        // Cleared last, so any later handleMessage that reaches the session will throw.
        session = null;
    }

    public final void handleMessage(PacketReader w) throws IOException, ProtocolException
    {
        w.readByte(); // len
        w.readByte();
        int loginId = w.readShort();
        int commandId = w.readShort();
        switch (commandId)
        {
            case 0x0002:
                // A long is added to an int field, so the count is truncated to 32 bits.
                byteCount += w.readLong();
                return;

            // Starting a transfer and the 0x1014 case both fall through to reset the timer and
            // byte count. Every other case returns first.
            case 0x0014:
                session.sessionHandler.transfer.start();
                break;

            case 0x002b:
                // Only the low 16 bits of the reported value are counted.
                byteCount += w.readLong() & 0xffff;
                endTime = Calendar.getInstance().getTimeInMillis();
                sendStats(loginId, 3);
                return;

            case 0x0429:
                byteCount += session.sessionHandler.transfer.getByteCount();
                endTime = Calendar.getInstance().getTimeInMillis();
                sendStats(loginId, 11);
                return;

            // These commands are read only to consume their payload. They trigger no reply.
            case 0x0840:
                w.readInt();
                w.readInt();
                return;

            case 0x0880:
                w.readInt();
                w.readInt();
                return;

            case 0x08c0:
                w.readInt();
                w.readInt();
                w.readInt();
                return;

            case 0x1001:
            {
                // The 6-byte acknowledgement echoes the login id with status 0.
                ByteStream reply = new ByteStream(6);
                reply.writeByte(6);
                reply.writeByte(1);
                reply.writeShort(loginId);
                reply.writeShort(0);
                sendMessage(reply);
                return;
            }

            case 0x1014:
                break;

            default:
                System.out.println("Unknown request type '" + commandId + "'");
                return;
        }

        startTime = Calendar.getInstance().getTimeInMillis();
        byteCount = 0;
    }

    private void sendMessage(ByteStream out2) throws IOException, ProtocolException
    {
        // Channel 1025 is passed shifted left by 3 both to the packet header and to send.
        final short channelId = 1025;
 
		if (session.inputHandler == null)
			return; // prevent NPE

        int length = out2.getLength();
        ByteStream out = session.inputHandler.createPacket(channelId << 3, length);
        out.copyFrom(out2, 0, out.getPosition(), length);
        out.skip(length);
        out.markEnd();
        
        session.inputHandler.send(out, channelId << 3, sessionId, false);
    }
}
