/*
 * Holds the flags and the three UTF-16 byte arrays that RailChannel.sendExec fills and writes as
 * an exec order.
 */
package solvotix.tsweb.juergenwagner.rail;

public final class ExecRequest {
	int flags;
	byte[] exePath;
	byte[] workingDir;
	byte[] arguments;
	public ExecRequest()
	{
		this.flags = 0x00000000;
	}
}
