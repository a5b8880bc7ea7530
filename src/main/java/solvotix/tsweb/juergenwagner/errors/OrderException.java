package solvotix.tsweb.juergenwagner.errors;

/**
 * An update or drawing order could not be processed; only that update is dropped.
 */
public final class OrderException extends Exception
{
    public OrderException(String s)
    {
        super(s);
    }
}
