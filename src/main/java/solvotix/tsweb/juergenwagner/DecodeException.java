package solvotix.tsweb.juergenwagner;

/**
 * A packet could not be decoded. Unchecked, so that packet building and parsing code can raise it
 * without declaring it.
 */
public final class DecodeException extends RuntimeException
{
    public DecodeException(String s)
    {
        super(s);
    }
}
