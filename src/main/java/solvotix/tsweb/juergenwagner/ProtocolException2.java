package solvotix.tsweb.juergenwagner;

/**
 * Carries only a message describing a protocol error.
 */
public final class ProtocolException2 extends Exception
{
    public ProtocolException2(String s)
    {
        super(s);
    }
}
