package solvotix.tsweb.juergenwagner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.TestSupport;

/**
 * Test support: a real RDP host, Debian's freerdp-shadow-cli (package freerdp2-shadow-x11)
 * sharing an Xvfb display, listening on 127.0.0.1 at a free port. close() kills both processes.
 */
public final class RdpTestHost implements AutoCloseable
{
    public final int port;
    private final List<Process> processes = new ArrayList<Process>();

    /**
     * @param display - the X display number for Xvfb
     * @param options - freerdp-shadow-cli options, e.g. "/sec:tls", "-auth"
     */
    public RdpTestHost(int display, String... options) throws Exception
    {
        port = TestSupport.freePort();
        start(null, "/usr/bin/Xvfb", ":" + display, "-screen", "0", "1024x768x24", "-nolisten", "tcp", "-noreset");
        Thread.sleep(1000);
        List<String> command = new ArrayList<String>(Arrays.asList("/usr/bin/freerdp-shadow-cli", "/bind-address:127.0.0.1", "/port:" + port));
        command.addAll(Arrays.asList(options));
        start(":" + display, command.toArray(new String[0]));
        if (TestSupport.waitFor(() -> NSIOServer.isPortOpen("127.0.0.1", port), 10000))
        {
            return;
        }
        close();
        throw new IllegalStateException("freerdp-shadow-cli did not listen on " + port);
    }

    private void start(String display, String... command) throws Exception
    {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("/dev/null"));
        if (display != null)
        {
            builder.environment().put("DISPLAY", display);
        }
        processes.add(builder.start());
    }

    public static boolean installed()
    {
        return new File("/usr/bin/Xvfb").canExecute() && new File("/usr/bin/freerdp-shadow-cli").canExecute();
    }

    public void close()
    {
        for (int i = processes.size() - 1; i >= 0; i--)
        {
            processes.get(i).destroyForcibly();
        }
    }
}
