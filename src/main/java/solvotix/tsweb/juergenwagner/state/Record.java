package solvotix.tsweb.juergenwagner.state;

/**
 * getSrcX/setSrcX hold count and getSrcY/setSrcY hold index. The class is not final, and
 * subclasses chain reset through it.
 */
public class Record extends BitmapOp {
    private int count;
    private int index;

    /**
     * public method<br>
     * getter. returns value count.
     * @return   the Int
     */
    public final int getSrcX() {
	    return this.count;
    }

    /**
     * public method<br>
     * getter. returns value index.
     * @return   the Int
     */
    public final int getSrcY() {
	    return this.index;
    }

    /**
     * public method<br>
     * setter. sets value count.
     * @param  iRecordCount  Int
     */
    public final void setSrcX(int iRecordCount) {
	    this.count = iRecordCount;
    }

    /**
     * public method<br>
     * setter. sets value index.
     * @param  iRecordIdx  Int
     */
    public final void setSrcY(int iRecordIdx) {
	    this.index = iRecordIdx;
    }
    

    /**
     * public constructor<br>
     */
    public Record() {

	super();
	this.count = 0;
	this.index = 0;
    }

    /**
     * public method<br>
     * resets this object.
     */
    @Override
    public void reset() {

	super.reset();
	this.count = 0;
	this.index = 0;
    }
    
}
