package solvotix.tsweb.juergenwagner;

/**
 * The processor of the drawing orders of slow-path order updates, drawing on the attached
 * canvas. The order parser itself (primary, secondary and alternate secondary orders) is not
 * written yet (issue 6): processOrders skips the orders of an update.
 */
public final class InputChannel2
{
    /**
     * the state of the primary order decoder: the last order type and the bounds mode
     */
    public static final class OrderState
    {
        private int orderType = 1;
        private int mode = 0;

        /**
         * back to the state at the start of an activation (the last order is a PatBlt)
         */
        public void reset()
        {
            orderType = 1;
            mode = 0;
        }

        public void setMode(int mode)
        {
            this.mode = mode;
        }
    }

    /**
     * the caches of bitmaps, brushes, glyphs and cursors
     */
    public GraphicsCache cache = null;

    /**
     * the last position of the delta-coded order coordinates
     */
    public int lastX = 0;
    public int lastY = 0;

    public final OrderState transport = new OrderState();

    private final RdpSession owner;
    private ScreenCanvas surface = null;
    private boolean reported = false;

    public InputChannel2(RdpSession owner)
    {
        this.owner = owner;
    }

    public void setSurface(ScreenCanvas surface)
    {
        this.surface = surface;
    }

    /**
     * @param packet - the update, positioned at the first order
     * @param count - the number of orders
     */
    public void processOrders(ByteStream packet, int count)
    {
        if (!reported)
        {
            reported = true;
            System.out.println("Drawing orders are not decoded locally yet, " + count + " skipped");
        }
    }

    public void close()
    {
        surface = null;
        cache = null;
    }
}
