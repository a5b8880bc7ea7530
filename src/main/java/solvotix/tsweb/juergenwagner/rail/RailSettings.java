package solvotix.tsweb.juergenwagner.rail;

/**
 * The client system parameters sent in TS_RAIL_ORDER_SYSPARAM orders ([MS-RDPERP] 2.2.2.4.1):
 * which parameters to send (flags), the high-contrast settings (id = its flags, bytes = the colour
 * scheme name, byteCount its size in bytes, size = byteCount + 2 as sent) and the work area.
 */
public final class RailSettings {
	/** 0x01 drag full windows, 0x02 keyboard cues, 0x04 keyboard preference, 0x08 mouse button swap, 0x10 work area, 0x40 taskbar position, 0x80 high contrast */
	int flags;
	int id;
	int left;
	int top;
	int width;
	int height;
	int byteCount;
	int size;
	byte[] bytes;
	public RailSettings()
	{
		this.flags = 0;
		this.bytes = new byte[0];
	}
}
