package solvotix.tsweb.juergenwagner.transport;

/**
 * An error of the MCS/security transport below the RDP layer.
 */
public final class TransportException extends Exception
{
    public TransportException(String s)
    {
        super(s);
    }
}
