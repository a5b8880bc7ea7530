package solvotix.tsweb.juergenwagner.state;

/**
 * Plain state holder. Setter parameter names do not match the fields they set.
 */
public final class Stage {
    private int start;
    private int end;
    private int mode;
    private int depth;
    private int bitsNeeded;
    private int bitsUsed;
    private byte[] table;

    /**
     * public method<br>
     * getter. returns value start.
     * @return   the Int
     */
    public final int getStart() {
	    return this.start;
    }

    /**
     * public method<br>
     * getter. returns value end.
     * @return   the Int
     */
    public final int getEnd() {
	    return this.end;
    }

    /**
     * public method<br>
     * getter. returns value mode.
     * @return   the Int
     */
    public final int getMode() {
	    return this.mode;
    }

    /**
     * public method<br>
     * getter. returns value depth.
     * @return   the Int
     */
    public final int getDepth() {
	    return this.depth;
    }

    /**
     * public method<br>
     * getter. returns value bitsNeeded.
     * @return   the Int
     */
    public final int getBitsNeeded() {
	    return this.bitsNeeded;
    }

    /**
     * public method<br>
     * getter. returns value table.
     * @return   the byte[]
     */
    public final byte[] getTable() {
	    return this.table;
    }

    /**
     * public method<br>
     * getter. returns value bitsUsed.
     * @return   the Int
     */
    public final int getBitsUsed() {
	    return this.bitsUsed;
    }

    /**
     * public method<br>
     * setter. sets value start.
     * @param  iStartSrc  Int
     */
    public final void setStart(int iStartSrc) {
	    this.start = iStartSrc;
    }

    /**
     * public method<br>
     * setter. sets value end.
     * @param  iEndSrc  Int
     */
    public final void setEnd(int iEndSrc) {
	    this.end = iEndSrc;
    }

    /**
     * public method<br>
     * setter. sets value mode.
     * @param  iInputMode  Int
     */
    public final void setMode(int iInputMode) {
	    this.mode = iInputMode;
    }

    /**
     * public method<br>
     * setter. sets value depth.
     * @param  iBitSize  Int
     */
    public final void setDepth(int iBitSize) {
	    this.depth = iBitSize;
    }

    /**
     * public method<br>
     * setter. sets value bitsNeeded.
     * @param  iRawPitch  Int
     */
    public final void setBitsNeeded(int iRawPitch) {
	    this.bitsNeeded = iRawPitch;
    }

    /**
     * public method<br>
     * setter. sets value bitsUsed.
     * @param  iNumColors  Int
     */
    public final void setBitsUsed(int iNumColors) {
	    this.bitsUsed = iNumColors;
    }

    /**
     * public method<br>
     * setter. sets value table.
     * @param  bInputBuffer  byte[]
     */
    public final void setTable(byte[] bInputBuffer) {
	    this.table = bInputBuffer;
    }
    

    /**
     * public constructor<br>
     */
    public Stage() {

	this.start = 0;
	this.end = 0;
	this.mode = 0;
	this.depth = 0;
	this.bitsNeeded = 0;
	this.bitsUsed = 0;
	this.table = new byte[256];
    }

    /**
     * public method<br>
     * resets this object.
     */
    public final void reset() {

	this.start = 0;
	this.end = 0;
	this.mode = 0;
	this.depth = 0;
	this.bitsNeeded = 0;
	this.bitsUsed = 0;
	// Replaced by a new 256-byte array. Arrays passed to setTable or taken from getTable before
	// reset are no longer referenced.
	this.table = new byte[256];
    }
    
}
