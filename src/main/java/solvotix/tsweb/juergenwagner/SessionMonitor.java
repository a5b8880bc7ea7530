package solvotix.tsweb.juergenwagner;

/**
 * Watches a running RDP session for the error reports: it counts the errors reported while the
 * session is connected.
 */
public final class SessionMonitor
{
    private int errorCount = 0;

    public synchronized int countError()
    {
        return ++errorCount;
    }
}
