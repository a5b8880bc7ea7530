package solvotix.tsweb.juergenwagner.state;

/**
 * getBackColor holds state, getForeColor holds sequence, and getBrush returns frame.
 */
public class Session extends BitmapOp {
    private int state;
    private int sequence;
    private Frame frame;

    /**
     * public method<br>
     * getter. returns value state.
     * @return   the Int
     */
    public final int getBackColor() {
	    return this.state;
    }

    /**
     * public method<br>
     * getter. returns value sequence.
     * @return   the Int
     */
    public final int getForeColor() {
	    return this.sequence;
    }

    /**
     * public method<br>
     * getter. returns value frame.
     * @return   the Frame
     */
    public final Frame getBrush() {
	    return this.frame;
    }

    /**
     * public method<br>
     * setter. sets value state.
     * @param  iState  Int
     */
    public final void setBackColor(int iState) {
	    this.state = iState;
    }

    /**
     * public method<br>
     * setter. sets value sequence.
     * @param  iSeqNum  Int
     */
    public final void setForeColor(int iSeqNum) {
	    this.sequence = iSeqNum;
    }
    

    /**
     * public constructor<br>
     */
    public Session() {

	super();
	this.state = 0;
	this.sequence = 0;
	// No setter replaces frame. reset clears it in place, so references from getBrush stay valid.
	this.frame = new Frame();
    }

    /**
     * public method<br>
     * resets this object.
     */
    @Override
    public void reset() {

	super.reset();
	this.state = 0;
	this.sequence = 0;
	this.frame.reset();
    }
    
}
