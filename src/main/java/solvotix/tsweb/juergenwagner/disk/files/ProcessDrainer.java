/*
 * Consumes a child process's standard output and error so it does not stall on full pipes, then
 * waits for it to exit. run reads output on the calling thread and errors on a daemon thread,
 * throwing all bytes away. It then waits for the process and the error thread before closing both
 * streams. The process reference is cleared on entry, so a second run on the same instance does
 * nothing, and every exception is swallowed.
 */
package solvotix.tsweb.juergenwagner.disk.files;

import java.io.InputStream;

public final class ProcessDrainer implements Runnable
{
    private Process process;
    
    public ProcessDrainer(final Process process) {
        this.process = process;
    }
    
    @Override
    public final void run() {
        final Process process = this.process;
        this.process = null;
        try {
            final InputStream inputStream = process.getInputStream();
            final InputStream errorStream = process.getErrorStream();
            final Thread errorDrainer = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (errorStream.read() != -1) {
                            final int available;
                            if ((available = errorStream.available()) > 0) {
                                errorStream.skip(available);
                            }
                        }
                    }
                    catch (Exception ex) {}
                }
            });
            errorDrainer.setDaemon(true);
            errorDrainer.start();
            // Each read blocks until data or end of stream arrives, then whatever is already
            // buffered is skipped in one step.
            while (inputStream.read() != -1) {
                final int available;
                if ((available = inputStream.available()) > 0) {
                    inputStream.skip(available);
                }
            }
            try {
                process.waitFor();
                errorDrainer.join();
            }
            catch (Exception ex) {}
            try {
                inputStream.close();
            }
            catch (Exception ex) {}
            try {
                errorStream.close();
            }
            catch (Exception ex) {}
        }
        catch (Exception ex) {}
    }
}
