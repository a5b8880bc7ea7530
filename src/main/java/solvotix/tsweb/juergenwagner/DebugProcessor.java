package solvotix.tsweb.juergenwagner;

/**
 * The processor of resized script sessions: tiles kept on the server and pulled by the client (RdpWebSession.runRdpLoop).
 */
public final class DebugProcessor extends RdpProcessor
{
    public DebugProcessor(RdpWebSession session, RdpWebSession self, String frames, boolean add)
    {
        super(session, self, frames, add);
    }

    @Override
    protected void loop()
    {
        RdpWebSession.runRdpLoop(this, self);
    }
}
