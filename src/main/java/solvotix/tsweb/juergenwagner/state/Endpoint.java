package solvotix.tsweb.juergenwagner.state;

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
    public final int getSourceId() {
	    return this.sourceId;
    }

    /**
     * public method<br>
     * getter. returns value sourceIndex.
     * @return   the Int
     */
    public final int getSourceIndex() {
	    return this.sourceIndex;
    }

    /**
     * public method<br>
     * getter. returns value targetId.
     * @return   the Int
     */
    public final int getTargetId() {
	    return this.targetId;
    }

    /**
     * public method<br>
     * getter. returns value targetIndex.
     * @return   the Int
     */
    public final int getTargetIndex() {
	    return this.targetIndex;
    }

    /**
     * public method<br>
     * setter. sets value sourceId.
     * @param  iChanId  Int
     */
    public final void setSourceId(int iChanId) {
	    this.sourceId = iChanId;
    }

    /**
     * public method<br>
     * setter. sets value sourceIndex.
     * @param  iInit1  Int
     */
    public final void setSourceIndex(int iInit1) {
	    this.sourceIndex = iInit1;
    }

    /**
     * public method<br>
     * setter. sets value targetId.
     * @param  iInit3  Int
     */
    public final void setTargetId(int iInit3) {
	    this.targetId = iInit3;
    }

    /**
     * public method<br>
     * setter. sets value targetIndex.
     * @param  iInit2  Int
     */
    public final void setTargetIndex(int iInit2) {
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

	super.reset();
	this.sourceId = 0;
	this.sourceIndex = 0;
	this.targetId = 0;
	this.targetIndex = 0;
    }
    
}
