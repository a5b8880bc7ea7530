package solvotix.tsweb.juergenwagner.errors;

/**
 * The compression types this client can ask for.
 */
public final class CompressionType extends PacketFlags
{
    /**
     * MPPC with the 64K history (RDP 5.0 bulk compression)
     */
    public static final CompressionType MPPC61 = new CompressionType(TYPE_64K);

    private CompressionType(int type)
    {
        super(type);
    }
}
