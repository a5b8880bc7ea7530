package solvotix.tsweb.juergenwagner.handlers;

import solvotix.tsweb.juergenwagner.PacketReader;

public abstract class ChannelHandler {

	/**
	 * These are the type codes passed to matches. The fields are static and not final, so
	 * assigning one changes it for every handler.
	 */
	public static int CHANNEL_CONTROL = 0x01;
	public static int CHANNEL_DATA = 0x08;
	public static int CHANNEL_UNICODE = 0x0d;

	/**
	 * Do we accept data
	 * @param channeltype
	 * @return true if we want data
	 */
	public abstract boolean matches(int channeltype);
	
	/**
	 * @return channel type handled by this handler
	 */
	public abstract int getChannel();
	
	/**
	 * if a handler wants to do some work, here is time
	 */
	public abstract void process(SessionContext ctx);
	
	/**
	 * Callback method for incoming data packages
	 * @param sPacket
	 */
	public abstract void handle(PacketReader sPacket, int length, SessionContext ctx);
}
