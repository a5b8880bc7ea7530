package solvotix.tsweb.juergenwagner;

/**
 * Which cells of the bitmap cache (revision 2) the client announces as persistent. The gateway
 * keeps no persistent bitmap store across sessions, so no cell is.
 */
public final class CacheSettings
{
    /**
     * @return whether the cell is announced persistent for this session
     */
    public boolean isEnabled(int cell, RdpSession session)
    {
        return false;
    }
}
