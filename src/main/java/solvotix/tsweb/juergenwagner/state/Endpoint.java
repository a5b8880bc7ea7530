package solvotix.tsweb.juergenwagner.state;

/**
 * Getter names differ from fields: getCacheId returns sourceId, getCacheIndex sourceIndex, getSrcX
 * targetId, getSrcY targetIndex.
 */
public final class Endpoint extends Session {
    private int sourceId;
    private int sourceIndex;
    private int targetId;
    private int targetIndex;

    /**
     * public method<br>
     * getter. returns value sourceId.
     * @return   the Int
     */
    public final int getCacheId() {
	    return this.sourceId;
    }

    /**
     * public method<br>
     * getter. returns value sourceIndex.
     * @return   the Int
     */
    public final int getCacheIndex() {
	    return this.sourceIndex;
    }

    /**
     * public method<br>
     * getter. returns value targetId.
     * @return   the Int
     */
    public final int getSrcX() {
	    return this.targetId;
    }

    /**
     * public method<br>
     * getter. returns value targetIndex.
     * @return   the Int
     */
    public final int getSrcY() {
	    return this.targetIndex;
    }

    /**
     * public method<br>
     * setter. sets value sourceId.
     * @param  iChanId  Int
     */
    public final void setCacheId(int iChanId) {
	    this.sourceId = iChanId;
    }

    /**
     * public method<br>
     * setter. sets value sourceIndex.
     * @param  iInit1  Int
     */
    public final void setCacheIndex(int iInit1) {
	    this.sourceIndex = iInit1;
    }

    /**
     * public method<br>
     * setter. sets value targetId.
     * @param  iInit3  Int
     */
    public final void setSrcX(int iInit3) {
	    this.targetId = iInit3;
    }

    /**
     * public method<br>
     * setter. sets value targetIndex.
     * @param  iInit2  Int
     */
    public final void setSrcY(int iInit2) {
	    this.targetIndex = iInit2;
    }
    

    /**
     * public constructor<br>
     */
    public Endpoint() {

	super();
	this.sourceId = 0;
	this.sourceIndex = 0;
	this.targetId = 0;
	this.targetIndex = 0;
    }

    /**
     * public method<br>
     * resets this object.
     */
    @Override
    public final void reset() {

	// Session.reset also clears its frame in place.
	super.reset();
	this.sourceId = 0;
	this.sourceIndex = 0;
	this.targetId = 0;
	this.targetIndex = 0;
    }
    
}
