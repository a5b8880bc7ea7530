package solvotix.tsweb.juergenwagner.state;

/**
 * Accessor names differ from fields: Style maps to opcode, Pattern to payload, OriginX to offset,
 * OriginY to total, ColorDepth to size.
 */
public final class Frame {
    private int opcode;
    private int length;
    private int flags;
    private byte[] payload;
    private int offset;
    private int total;
    private byte[] data;
    private int size;

    /**
     * public method<br>
     * getter. returns value opcode.
     * @return   the Int
     */
    public final int getStyle() {
	    return this.opcode;
    }
    
    /**
     * public method<br>
     * getter. returns value length.
     * @return   the Int
     */
    public final int getLength() {
	    return this.length;
    }

    /**
     * public method<br>
     * getter. returns value flags.
     * @return   the Int
     */
    public final int getFlags() {
	    return this.flags;
    }

    /**
     * public method<br>
     * getter. returns value payload.
     * @return   the byte[]
     */
    public final byte[] getPattern() {
	    return this.payload;
    }

    /**
     * public method<br>
     * setter. sets value opcode.
     * @param  opcode  Int
     */
    public final void setStyle(int opcode) {
	    this.opcode = opcode;
    }

    /**
     * public method<br>
     * setter. sets value length.
     * @param  iCurrBlk  Int
     */
    public final void setLength(int iCurrBlk) {
	    this.length = iCurrBlk;
    }

    /**
     * public method<br>
     * setter. sets value flags.
     * @param  iSplitUpBlks  Int
     */
    public final void setFlags(int iSplitUpBlks) {
	    this.flags = iSplitUpBlks;
    }

    /**
     * public method<br>
     * setter. sets value payload.
     * @param  baIncomingPacket  byte[]
     */
    public final void setPattern(byte[] baIncomingPacket) {
	    this.payload = baIncomingPacket;
    }

    /**
     * public method<br>
     * setter. sets value offset.
     * @param  iHeaderPos  Int
     */
    public final void setOriginX(int iHeaderPos) {
	    this.offset = iHeaderPos;
    }
    
    /**
     * public method<br>
     * getter. returns value offset.
     * @return   the Int
     */
    public final int getOriginX() {
	    return this.offset;
    }

    /**
     * public method<br>
     * getter. returns value total.
     * @return   the Int
     */
    public final int getOriginY() {
	    return this.total;
    }

    /**
     * public method<br>
     * getter. returns value data.
     * @return   the byte[]
     */
    public final byte[] getData() {
	    return this.data;
    }

    /**
     * public method<br>
     * setter. sets value total.
     * @param  iTotalLen  Int
     */
    public final void setOriginY(int iTotalLen) {
	    this.total = iTotalLen;
    }

    /**
     * public method<br>
     * setter. sets value data.
     * @param  baIncomingHeader  byte[]
     */
    public final void setData(byte[] baIncomingHeader) {
	    this.data = baIncomingHeader;
    }
    
    /**
     * public method<br>
     * returns value size.
     * @return   the Int
     */
    public final int getColorDepth() {
	    return this.size;
    }
    
    /**
     * public method<br>
     * sets value size.
     * @param  iHeaderSize  Int
     */
    public final void setColorDepth(int iHeaderSize) {
	    this.size = iHeaderSize;
    }
    

    /**
     * public constructor<br>
     */
    public Frame() {

	this.opcode = 0;
	this.length = 0;
	this.flags = 0;
	// payload starts as 8 bytes and data as null. reset restores both, replacing payload with a
	// new array.
	payload = new byte[8];
	this.offset = 0;
	this.total = 0;
	this.data = null;
	this.size = 0;
    }

    /**
     * public method<br>
     * resets this object.
     */
    public final void reset() {
	this.opcode = 0;
	this.length = 0;
	this.flags = 0;
	payload = new byte[8];
	this.offset = 0;
	this.total = 0;
	this.data = null;
	this.size = 0;
    }
    
}
