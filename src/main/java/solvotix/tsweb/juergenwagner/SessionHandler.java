package solvotix.tsweb.juergenwagner;

/**
 * What the browser session keeps of its RDP connection: the MCS user channel index and the
 * connection whose received bytes the bandwidth measurement counts.
 */
public final class SessionHandler
{
    /**
     * the connection to the RDP server
     */
    public SocketConnection transfer = null;

    private int index = 0;

    /**
     * @return the MCS user id, as an offset from channel 1001
     */
    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }
}
