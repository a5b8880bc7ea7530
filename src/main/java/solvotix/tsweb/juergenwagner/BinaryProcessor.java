package solvotix.tsweb.juergenwagner;

/**
 * The processor of binary sessions: PNG tiles as binary frames (RdpWebSession.runBinaryLoop).
 */
public final class BinaryProcessor extends RdpProcessor
{
    public BinaryProcessor(RdpWebSession session, RdpWebSession self, String frames, boolean add)
    {
        super(session, self, frames, add);
    }

    @Override
    protected void loop()
    {
        RdpWebSession.runBinaryLoop(this, self);
    }
}
