package solvotix.tsweb.juergenwagner;

/**
 * Protocol constants shared by the RDP layer.
 */
public final class RdpConstants
{
    /**
     * the MCS channel that share PDUs are sent on (the global I/O channel)
     */
    public static final int SEND_FLAGS = 1003;

    private RdpConstants()
    {
    }
}
