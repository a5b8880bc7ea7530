package solvotix.tsweb.juergenwagner;

/**
 * The connection to the RDP server could not be made; the message is meant for the user.
 */
public final class ConnectionFailedException extends Exception
{
    public ConnectionFailedException(String s)
    {
        super(s);
    }
}
