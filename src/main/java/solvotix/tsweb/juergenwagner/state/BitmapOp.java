package solvotix.tsweb.juergenwagner.state;

/**
 * The destination rectangle and raster operation shared by the blit orders (DstBlt, ScrBlt,
 * MemBlt, PatBlt, Mem3Blt).
 */
public class BitmapOp {
    private int x;
    private int y;
    private int width;
    private int height;
    private int rop;

    public final int getX() {
	    return this.x;
    }

    public final int getY() {
	    return this.y;
    }

    public final int getWidth() {
	    return this.width;
    }

    public final int getHeight() {
	    return this.height;
    }

    public final int getRop() {
	    return this.rop;
    }

    public final void setX(int x) {
	    this.x = x;
    }

    public final void setY(int y) {
	    this.y = y;
    }

    public final void setWidth(int width) {
	    this.width = width;
    }

    public final void setHeight(int height) {
	    this.height = height;
    }

    public final void setRop(int rop) {
	    this.rop = rop;
    }

    public BitmapOp() {
	this.x = 0;
	this.y = 0;
	this.width = 0;
	this.height = 0;
	this.rop = 0;
    }

    /**
     * public method<br>
     * resets this object.
     */
    public void reset() {
	this.x = 0;
	this.y = 0;
	this.width = 0;
	this.height = 0;
	this.rop = 0;
    }
}
