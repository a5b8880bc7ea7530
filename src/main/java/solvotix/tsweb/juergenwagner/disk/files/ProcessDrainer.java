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
            while (inputStream.read() != -1) {
                final int available;
                if ((available = inputStream.available()) > 0) {
                    inputStream.skip(available);
                }
                final int available2;
                if ((available2 = errorStream.available()) <= 0) {
                    continue;
                }
                errorStream.skip(available2);
            }
            try {
                process.waitFor();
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
