package solvotix.tsweb.juergenwagner;

/**
 * The keyboard state of a session (RdpSession.keyboard).
 */
public final class ConnectListener
{
}
