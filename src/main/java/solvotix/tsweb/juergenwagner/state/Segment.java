package solvotix.tsweb.juergenwagner.state;

/**
 * getCacheId/setCacheId hold width and getCacheIndex/setCacheIndex hold height. reset clears
 * Record state first.
 */
public final class Segment extends Record {
    private int width;
    private int height;

    /**
     * public method<br>
     * getter. returns value width.
     * @return   the Int
     */
    public final int getCacheId() {
	    return this.width;
    }

    /**
     * public method<br>
     * getter. returns value height.
     * @return   the Int
     */
    public final int getCacheIndex() {
	    return this.height;
    }

    /**
     * public method<br>
     * setter. sets value width.
     * @param  iBmpW  Int
     */
    public final void setCacheId(int iBmpW) {
	    this.width = iBmpW;
    }

    /**
     * public method<br>
     * setter. sets value height.
     * @param  iBmpH  Int
     */
    public final void setCacheIndex(int iBmpH) {
	    this.height = iBmpH;
    }
    

    /**
     * public constructor<br>
     */
    public Segment() {

	super();
	this.width = 0;
	this.height = 0;
    }

    /**
     * public method<br>
     * resets this object.
     */
    @Override
    public final void reset() {

	super.reset();
	this.width = 0;
	this.height = 0;
    }
    
}
