/*
 * Checked exception that only passes its message string to Exception.
 */
package solvotix.tsweb.juergenwagner;

public final class ProtocolException extends Exception
{
    public ProtocolException(String s)
    {
        super(s);
    }
}
