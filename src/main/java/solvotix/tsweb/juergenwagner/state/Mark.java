package solvotix.tsweb.juergenwagner.state;

/**
 * Single int. clear sets it back to 0, as the constructor does.
 */
public final class Mark {
    private int value;

    /**
     * public method<br>
     * getter. returns value value.
     * @return   the Int
     */
    public final int getValue() {
	    return this.value;
    }

    /**
     * public method<br>
     * setter. sets value value.
     * @param  iValue  Int
     */
    public final void setValue(int iValue) {
	    this.value = iValue;
    }
    

    /**
     * public constructor<br>
     */
    public Mark() {

	super();
	this.value = 0;
    }
    
    /**
     * public method<br>
     * resets value.
     */
    public final void clear() {

    	this.value = 0;
    }
    
}
