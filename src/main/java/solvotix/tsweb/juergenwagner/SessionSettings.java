package solvotix.tsweb.juergenwagner;

/**
 * The drawing target the RDP layer is attached to.
 */
public final class SessionSettings
{
    /**
     * the screen buffer the updates are drawn on
     */
    public ScreenCanvas canvas;

    public SessionSettings(ScreenCanvas canvas)
    {
        this.canvas = canvas;
    }
}
