package solvotix.tsweb.juergenwagner;

/**
 * The processor of native binary sessions: the queued frames of forwarded orders and bitmaps (RdpWebSession.runQueueLoop).
 */
public final class NativeRdpProcessor extends RdpProcessor
{
    public NativeRdpProcessor(RdpWebSession session, RdpWebSession self, String frames, boolean add)
    {
        super(session, self, frames, add);
    }

    @Override
    protected void loop()
    {
        RdpWebSession.runQueueLoop(this, self);
    }
}
