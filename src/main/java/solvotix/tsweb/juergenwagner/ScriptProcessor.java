package solvotix.tsweb.juergenwagner;

/**
 * The processor of script sessions: PNG tiles inline in the scripts (RdpWebSession.runPlainLoop).
 */
public final class ScriptProcessor extends RdpProcessor
{
    public ScriptProcessor(RdpWebSession session, RdpWebSession self, String frames, boolean add)
    {
        super(session, self, frames, add);
    }

    @Override
    protected void loop()
    {
        RdpWebSession.runPlainLoop(this, self);
    }
}
