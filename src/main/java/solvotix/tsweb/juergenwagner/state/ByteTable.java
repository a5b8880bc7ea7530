package solvotix.tsweb.juergenwagner.state;

/**
 * Plain state holder. reset restores the constructor state, including a new 256-byte table.
 */
public final class ByteTable {
    private int entryWidth;
    private int entryCount;
    private int headerSize;
    private int dataOffset;
    
    /**
     * Public and not covered by accessors. reset zeroes it too.
     */
    public int value;

    private int dataLength;
    
    private byte[] table;

    /**
     * public method<br>
     * getter. returns value entryWidth.
     * @return   the Int
     */
    public final int getEntryWidth() {
	    return this.entryWidth;
    }

    /**
     * public method<br>
     * getter. returns value entryCount.
     * @return   the Int
     */
    public final int getEntryCount() {
	    return this.entryCount;
    }

    /**
     * public method<br>
     * getter. returns value headerSize.
     * @return   the Int
     */
    public final int getHeaderSize() {
	    return this.headerSize;
    }

    /**
     * public method<br>
     * getter. returns value dataOffset.
     * @return   the Int
     */
    public final int getDataOffset() {
	    return this.dataOffset;
    }

    /**
     * public method<br>
     * setter. sets value entryWidth.
     * @param  iCmp  Int
     */
    public final void setEntryWidth(int iCmp) {
	    this.entryWidth = iCmp;
    }

    /**
     * public method<br>
     * setter. sets value entryCount.
     * @param  iLineOffs  Int
     */
    public final void setEntryCount(int iLineOffs) {
	    this.entryCount = iLineOffs;
    }

    /**
     * public method<br>
     * setter. sets value headerSize.
     * @param  iLineSize  Int
     */
    public final void setHeaderSize(int iLineSize) {
	    this.headerSize = iLineSize;
    }

    /**
     * public method<br>
     * setter. sets value dataOffset.
     * @param  iScreenOffs  Int
     */
    public final void setDataOffset(int iScreenOffs) {
	    this.dataOffset = iScreenOffs;
    }
    
    /**
     * public method<br>
     * setter. sets value dataLength.
     * @param  iLineSize  Int
     */
    public final void setDataLength(int iLineSize) {
	    this.dataLength = iLineSize;
    }
    
    /**
     * public method<br>
     * getter. returns value dataLength.
     * @return   the Int
     */
    public final int getDataLength() {
	    return this.dataLength;
    }
    
    /**
     * public method<br>
     * setter. sets value table.
     * @param  bPalEntries  byte[]
     */
    public final void setTable(byte[] bPalEntries) {
	    // Stores the array by reference. Any size is accepted.
	    this.table = bPalEntries;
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
     * public constructor<br>
     */
    public ByteTable() {

	this.entryWidth = 0;
	this.entryCount = 0;
	this.headerSize = 0;
	this.dataOffset = 0;
	this.value = 0;
	this.dataLength = 0;
	 
	// A fresh array, so arrays handed out by getTable before a reset are no longer the live table.
	this.table = new byte[256];
    }

    /**
     * public method<br>
     * resets this object.
     */
    public final void reset() {

	this.entryWidth = 0;
	this.entryCount = 0;
	this.headerSize = 0;
	this.dataOffset = 0;
	this.value = 0;
	this.dataLength = 0;
	 
	this.table = new byte[256];
    }
    
}
