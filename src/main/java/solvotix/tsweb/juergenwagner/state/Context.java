/*
 * Mutable state holder made of integer counters and positions, a scratch byte buffer and one
 * Frame, with no logic beyond plain getters, setters and reset. The constructor and reset set
 * every integer to 0. Nothing is synchronized, so callers that share an instance across threads
 * must lock it themselves.
 */
package solvotix.tsweb.juergenwagner.state;

public final class Context {
    private int quadIdx;
    
    private int chunkSize;
    private int tableSrcIdx;
    private int tableDstIdx;
    private int dstX;
    
    private int dstY;
    private int srcPos;
    private int srcOffset;
    private int copyCount;
    
    private int dstOffset;
    private int quadMask;
    private int quadShiftCount;
    private int minCodeLen;
    
    private int quadSum;
    private int maxCodeLen;
    private int value;

    /**
     * reset replaces this array with a new 256-byte one instead of zeroing it. An array fetched
     * earlier through getTmpBuffer therefore stops being the context's buffer after a reset.
     */
    private byte[] tmpBuffer;

    /**
     * Created once and never replaced; reset clears it in place, so a reference from getFrame
     * stays valid across resets.
     */
    private Frame frame;
    
    /**
     * public constructor<br>
     */
    public Context() {
    	quadIdx = 0;
		
		chunkSize = 0;
		tableSrcIdx = 0;
		tableDstIdx = 0;
		dstX = 0;		
		
		dstY = 0;
		srcPos = 0;
		srcOffset = 0;
		copyCount = 0;
		
		dstOffset = 0;
		quadMask = 0;
		quadShiftCount = 0;
		minCodeLen = 0;
		
		quadSum = 0;
		maxCodeLen = 0;
		value = 0;
		
		tmpBuffer = new byte[256];
		frame = new Frame();
    }
    
    public final Frame getFrame() {
    	// Returns the live Frame, not a copy, so changes made through it change this context.
    	return this.frame;
    }
    
    public final int getSrcPos() {
    	return this.srcPos;
    }
    
    public final int getSrcOffset() {
    	return this.srcOffset;
    }
    
    public final int getDstOffset() {
    	return this.dstOffset;
    }
    
    public final int getCopyCount() {
    	return this.copyCount;
    }
    
    public final int getQuadMask() {
    	return this.quadMask;
    }
    
    public final int getQuadShiftCount() {
    	return this.quadShiftCount;
    }
    
    public final int getQuadSum() {
    	return this.quadSum;
    }
    
    public final int getMinCodeLen() {
    	return this.minCodeLen;
    }
    
    public final int getMaxCodeLen() {
    	return this.maxCodeLen;
    }
    
    public final int getDstX() {
    	return this.dstX;
    }
 
    public final int getDstY() {
    	return this.dstY;
    }
    
    public final int getQuadIdx() {
    	return quadIdx;
    }
    
    public final int getChunkSize() {
    	return this.chunkSize;
    }
    
    public final int getTableSrcIdx() {
    	return this.tableSrcIdx;
    }
    
    public final int getTableDstIdx() {
    	return this.tableDstIdx;
    }
    
    public final int getValue() {
    	return this.value;
    }
    
    public final byte[] getTmpBuffer() {
    	return this.tmpBuffer;
    }
    
    public final void setSrcPos(final int iSrcPos) {
    	this.srcPos = iSrcPos;
    }
    
    public final void setDstX(final int iDstX) {
    	this.dstX = iDstX;
    }
    
    public final void setDstY(final int iDstY) {
    	this.dstY = iDstY;
    }
    
    public final void setChunkSize(final int uiChunkSize) {
    	this.chunkSize = uiChunkSize;
    }
    
    public final void setQuadIdx(final int uiQuadIdx) {
    	quadIdx = uiQuadIdx;
    }
    
    public final void setTableSrcIdx(final int iTableSrcIdx) {
    	this.tableSrcIdx = iTableSrcIdx;
    }
    
    public final void setTableDstIdx(final int iTableDstIdx) {
    	this.tableDstIdx = iTableDstIdx;
    }
    
    public final void setSrcOffset(final int iSrcOffset) {
    	this.srcOffset = iSrcOffset;
    }
    
    public final void setDstOffset(final int iDstOffset) {
    	this.dstOffset = iDstOffset;
    }
    
    public final void setCopyCount(final int iCopyCount) {
    	this.copyCount = iCopyCount;
    }
    
    public final void setQuadMask(final int iQuadMask) {
    	this.quadMask = iQuadMask;
    }
    
    public final void setQuadShiftCount(final int iQuadShiftCount) {
    	this.quadShiftCount = iQuadShiftCount;
    }
    
    public final void setQuadSum(final int iQuadSum) {
    	this.quadSum = iQuadSum;
    }
    
    public final void setMinCodeLen(final int iMinCodeLen) {
    	this.minCodeLen = iMinCodeLen;
    }
    
    public final void setMaxCodeLen(final int iMaxCodeLen) {
    	this.maxCodeLen = iMaxCodeLen;
    }
    
    /**
     * Takes the caller's array as it is, with no size check, so getTmpBuffer can later return an
     * array of any length or null.
     */
    public final void setTmpBuffer(final byte[] pbTmpBuffer) {
    	tmpBuffer = pbTmpBuffer;
    }
    
    public final void setValue(final int i) {
    	value = i;
    }
    
    public final void reset() {
    	quadIdx = 0;
		
		chunkSize = 0;
		tableSrcIdx = 0;
		tableDstIdx = 0;
		dstX = 0;		
		
		dstY = 0;
		srcPos = 0;
		srcOffset = 0;
		copyCount = 0;
		
		dstOffset = 0;
		quadMask = 0;
		quadShiftCount = 0;
		minCodeLen = 0;
		
		quadSum = 0;
		maxCodeLen = 0;
		value = 0;
		
		// A new array replaces whatever setTmpBuffer installed, restoring the 256-byte size.
		tmpBuffer = new byte[256];
		// The Frame is reset rather than recreated, unlike tmpBuffer.
		frame.reset();
    }
    
}
