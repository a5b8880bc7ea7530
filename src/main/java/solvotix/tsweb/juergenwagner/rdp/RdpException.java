package solvotix.tsweb.juergenwagner.rdp;

/**
 * An error reported by the RDP server or found in its data.
 */
public final class RdpException extends Exception
{
    public RdpException(String s)
    {
        super(s);
    }
}
