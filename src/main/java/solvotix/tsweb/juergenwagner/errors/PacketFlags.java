package solvotix.tsweb.juergenwagner.errors;

/**
 * The bulk compression type a client announces in the flags of its Client Info PDU
 * (bits 9-12, next to INFO_COMPRESSION).
 */
public class PacketFlags
{
    /**
     * PACKET_COMPR_TYPE_8K
     */
    public static final int TYPE_8K = 0;
    /**
     * PACKET_COMPR_TYPE_64K
     */
    public static final int TYPE_64K = 1;
    /**
     * PACKET_COMPR_TYPE_RDP6 (NCrush)
     */
    public static final int TYPE_RDP6 = 2;
    /**
     * PACKET_COMPR_TYPE_RDP61 (XCrush)
     */
    public static final int TYPE_RDP61 = 3;

    private final int compressionType;

    protected PacketFlags(int compressionType)
    {
        this.compressionType = compressionType;
    }

    /**
     * @return the compression type, to be shifted left by 9 into the Client Info flags
     */
    public final int getCompressionType()
    {
        return compressionType;
    }
}
