package solvotix.tsweb.juergenwagner.state;

/**
 * The bounds of a primary drawing order: the inclusive left, top, right and bottom edges of the
 * clip rectangle (Bounds field of [MS-RDPEGDI] 2.2.2.2.1.1.1.1).
 */
public class Base {
    private int left;
    private int top;
    private int right;
    private int bottom;

    public final int getLeft() {
	    return this.left;
    }

    public final int getTop() {
	    return this.top;
    }

    public final int getRight() {
	    return this.right;
    }

    public final int getBottom() {
	    return this.bottom;
    }

    public final void setLeft(int left) {
	    this.left = left;
    }

    public final void setTop(int top) {
	    this.top = top;
    }

    public final void setRight(int right) {
	    this.right = right;
    }

    public final void setBottom(int bottom) {
	    this.bottom = bottom;
    }

    public Base() {
	this.left = 0;
	this.top = 0;
	this.right = 0;
	this.bottom = 0;
    }

    /**
     * public method<br>
     * resets this object.
     */
    public void reset() {
	this.left = 0;
	this.top = 0;
	this.right = 0;
	this.bottom = 0;
    }
}
