package solvotix.tsweb.juergenwagner.state;

/**
 * Adds start and end offsets to Base. reset also resets the Base state.
 */
public final class Cursor2 extends Base {
    private int start;
    private int end;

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
     * setter. sets value start.
     * @param  iStartOffset  Int
     */
    public final void setStart(int iStartOffset) {
	    this.start = iStartOffset;
    }

    /**
     * public method<br>
     * setter. sets value end.
     * @param  iEndOffset  Int
     */
    public final void setEnd(int iEndOffset) {
	    this.end = iEndOffset;
    }
    

    /**
     * public constructor<br>
     */
    public Cursor2() {

	super();
	this.start = 0;
	this.end = 0;
    }

    /**
     * public method<br>
     * resets this object.
     */
    @Override
    public final void reset() {

	super.reset();
	this.start = 0;
	this.end = 0;
    }
    
}
