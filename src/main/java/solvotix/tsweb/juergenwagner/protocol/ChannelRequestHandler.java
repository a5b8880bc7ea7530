package solvotix.tsweb.juergenwagner.protocol;

import java.io.IOException;
import java.util.Calendar;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.ByteStream;
import solvotix.tsweb.juergenwagner.ProtocolException;
import solvotix.tsweb.juergenwagner.transport.TransportException;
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

    private void sendStats(int channelId, int type) throws IOException, ProtocolException, TransportException
    {
        // Elapsed milliseconds are narrowed to int, so spans over about 24 days wrap.
        int elapsed = (int)(endTime - startTime);

        // The 14-byte stats reply starts with its own length, then 1, channel, type, elapsed ms
        // and byte count.
        ByteStream out = new ByteStream(14);
        out.putByte(14);
        out.putByte(1);
        out.putShortLe(channelId);
        out.putShortLe(type);
        out.putIntLe(elapsed);
        out.putIntLe(byteCount);
        sendMessage(out);
    }
    
    public final void flushChannel()
    {
    	try
    	{
    		if (session != null && session.sessionHandler != null)
    			if (session.sessionHandler.transfer != null)
    				session.sessionHandler.transfer.resetCounting();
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

    public final void handleMessage(PacketReader w) throws IOException, ProtocolException, TransportException
    {
        w.getByte(); // len
        w.getByte();
        int loginId = w.getShortLe();
        int commandId = w.getShortLe();
        switch (commandId)
        {
            case 0x0002:
                // The payload length of the bandwidth measure payload is added to the count.
                byteCount += (w.getShortLe() & 0xffff);
                return;

            // Starting a transfer and the 0x1014 case both fall through to reset the timer and
            // byte count. Every other case returns first.
            case 0x0014:
                session.sessionHandler.transfer.startCounting();
                break;

            case 0x002b:
                // Only the low 16 bits of the reported value are counted.
                byteCount += w.getShortLe() & 0xffff;
                endTime = Calendar.getInstance().getTimeInMillis();
                sendStats(loginId, 3);
                return;

            case 0x0429:
                byteCount += session.sessionHandler.transfer.stopCounting();
                endTime = Calendar.getInstance().getTimeInMillis();
                sendStats(loginId, 11);
                return;

            // These commands are read only to consume their payload. They trigger no reply.
            case 0x0840:
                w.getIntLe();
                w.getIntLe();
                return;

            case 0x0880:
                w.getIntLe();
                w.getIntLe();
                return;

            case 0x08c0:
                w.getIntLe();
                w.getIntLe();
                w.getIntLe();
                return;

            case 0x1001:
            {
                // The 6-byte acknowledgement echoes the login id with status 0.
                ByteStream reply = new ByteStream(6);
                reply.putByte(6);
                reply.putByte(1);
                reply.putShortLe(loginId);
                reply.putShortLe(0);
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

    private void sendMessage(ByteStream out2) throws IOException, ProtocolException, TransportException
    {
        // Channel 1025 is passed shifted left by 3 both to the packet header and to send.
        final short channelId = 1025;
 
		if (session.inputHandler == null)
			return; // prevent NPE

        int length = out2.limit();
        ByteStream out = session.inputHandler.allocate(channelId << 3, length);
        out.copyFrom(out2, 0, out.position(), length);
        out.skip(length);
        out.markEnd();
        
        session.inputHandler.send(out, channelId << 3, sessionId, false);
    }
}
