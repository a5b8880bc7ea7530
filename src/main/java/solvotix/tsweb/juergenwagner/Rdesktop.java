package solvotix.tsweb.juergenwagner;

import java.net.InetAddress;

import com.selranex.socketjw.ClientSession;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.RemoteSession;
import com.seldario.Option;
import com.seldario.OptionParser;

import solvotix.tsweb.juergenwagner.channel.ChannelHandler2;
import solvotix.tsweb.juergenwagner.channel.ChannelList;
import solvotix.tsweb.juergenwagner.channel.OrderDecoder;
import solvotix.tsweb.juergenwagner.channels.ChannelManager;
import solvotix.tsweb.juergenwagner.disk.files.DiskFileSystem;
import solvotix.tsweb.juergenwagner.disk.files.PrinterChannel;
import solvotix.tsweb.juergenwagner.disk.files.SpoolPrinter;
import solvotix.tsweb.juergenwagner.display.DisplayChannel;
import solvotix.tsweb.juergenwagner.display.MonitorDef;
import solvotix.tsweb.juergenwagner.handlers.RdpClipboard;
import solvotix.tsweb.juergenwagner.rail.RailChannel;

/**
 * The RDP client of one browser session. connect builds, in order, the session state
 * (RdpSession), the RDP layer (OrderDecoder with its static channels), the screen for the browser
 * (RdpWebSession) and the mouse input, then logs on, runs the receive loop and disconnects.
 */
public final class Rdesktop implements RemoteSession, com.selranex.socketjw.SessionHandler
{
    /* the logon flags of the Client Info PDU */
    private static final int INFO_MOUSE = 0x0001;
    private static final int INFO_DISABLECTRLALTDEL = 0x0002;
    private static final int INFO_AUTOLOGON = 0x0008;
    private static final int INFO_UNICODE = 0x0010;
    private static final int INFO_LOGONNOTIFY = 0x0040;

    /**
     * guards script, userScript and login, which RequestHandler sets and reads
     */
    public final Object lock = new Object();
    public String script = "";
    public String userScript = "";
    public String login = "";
    public String vmId = "";
    public boolean noUserDirs = false;
    /**
     * the print folders and download URL for the JWTS print fetch (PrintTask), null without
     */
    public String[] printDirArgs = null;

    /**
     * the state of the running connection, null before connect
     */
    public volatile RdpSession display = null;

    /* state read by the RDP layer */
    public volatile boolean loggedIn = false;
    /* the connection ends to be made again with a new desktop size */
    private volatile boolean resizeReconnect = false;
    public boolean stopOnError = false;
    public volatile boolean sessionStarted = false;
    public boolean scriptDisabled = false;

    /* the user folders; changeUserLogin in the RDP layer moves them to the user logged on */
    public final Object scriptLock = new Object();
    public String domainPrefix = "";
    public String userSuffix = "";
    public String userName = "";
    public String userDirectory = "";
    public String userKey = "";
    public String lastUserScript = "";
    private String sharedDirectory = "";

    private final ClientSession session;
    private String uniqueName = "";
    private final SessionMonitor monitor = new SessionMonitor();

    public Rdesktop(ClientSession session)
    {
        this.session = session;
    }

    /**
     * @param userDirectory - the download folder of this user and computer
     * @param userKey - the login joined with the computer name
     * @param domainPrefix - the folder the user folders are made in
     * @param userSuffix - the computer name that ends the user folder names
     */
    public void setDirectories(String userDirectory, String userKey, String domainPrefix, String userSuffix)
    {
        this.userDirectory = userDirectory;
        this.userKey = userKey;
        this.domainPrefix = domainPrefix;
        this.userSuffix = userSuffix;
        this.uniqueName = userSuffix;
    }

    /**
     * the rdpdr devices: the printers printer.bin names for this server (SERVER_PRINTERS@host),
     * else for all servers (PRINTERS), else the PostScript printer SpoolPrinter makes of an empty
     * spec; then the user's download folder and the shared folder as drives
     */
    private void addDevices(PrinterChannel devices, RdpSession rdp, String host)
    {
        Object[] printers = NSIOServer.rdpTargets.get(host);
        if (printers == null)
        {
            printers = NSIOServer.settingsOverride;
        }
        if (printers == null)
        {
            printers = new Object[] { new String[] { "", "ps" } };
        }
        for (int i = 0; i < printers.length; i++)
        {
            String[] printer = (String[]) printers[i];
            devices.addDevice(new SpoolPrinter(rdp, printer[0], i == 0, String.valueOf(devices.deviceCount), printer[1], uniqueName));
        }
        if (noUserDirs || NSIOServer.fileAccessForcedOff)
        {
            return;
        }
        if (userDirectory.length() > 0)
        {
            devices.addDevice(new DiskFileSystem(devices, userDirectory, "USER", false));
        }
        if (sharedDirectory.length() > 0 && !NSIOServer.fileAccessDisabled)
        {
            devices.addDevice(new DiskFileSystem(devices, sharedDirectory, "SHARED", false));
        }
    }

    public void setSharedDirectory(String sharedDirectory)
    {
        this.sharedDirectory = sharedDirectory;
    }

    /**
     * connect to the RDP server named by the last argument ("host[:port]"), log on with the
     * arguments -u, -p, -d (already decoded by RequestHandler), -g, -a, -s, -c, -n, and run the
     * session until the server or the browser ends it
     */
    public void connect(String[] args) throws Exception
    {
        RdpSession rdp = new RdpSession();
        rdp.socket = session;
        rdp.desktop = this;
        rdp.commandLineArgs = printDirArgs;
        rdp.shell = vmId;
        Clipboard settings = rdp.clipboard;
        new LocaleMap().applyLocale(rdp);

        String user = "";
        String password = "";
        String domain = "";
        String shell = "";
        String directory = "";
        String program = "";
        String programArgs = "";
        String channelInit = "";
        Option[] longOptions = new Option[] { new Option("debug_key", 0, null, 0) };
        OptionParser parser = new OptionParser("properJavaRDP", args,
            "bc:d:f::g:k:l:m:n:p:s:t:T:u:o:r:a:q:x:i:V:P:G:L:Y:h:z:Z:A:S:H:M:D:F:O:B:C:J:N:e:W:@:K:E:I:R:Q:X:0:1:2:3:4:5:6:7:8:9:",
            longOptions);
        int option;
        while ((option = parser.nextOption()) != -1)
        {
            String value = parser.getArgument();
            switch (option)
            {
                case 'u':
                    user = value;
                    break;
                case 'p':
                    password = value;
                    break;
                case 'd':
                    domain = value;
                    break;
                case 's':
                    shell = value;
                    break;
                case 'c':
                    directory = value;
                    break;
                case 'A':
                    // a RemoteApp: the program ("||alias" or a path) runs instead of a desktop
                    program = value;
                    break;
                case 'R':
                    programArgs = value;
                    break;
                case 'I':
                    // Base64 data the JWTS helper gets once its channel is up
                    channelInit = value;
                    break;
                case 'n':
                    settings.clientName = value.startsWith(".") ? value.substring(1) : value;
                    break;
                case 'a':
                    try
                    {
                        settings.colorDepth = Integer.parseInt(value);
                    }
                    catch (NumberFormatException ex)
                    {
                    }
                    break;
                case 'g':
                {
                    String size = value;
                    int semi = size.indexOf(';');
                    if (semi >= 0)
                    {
                        size = size.substring(0, semi);
                    }
                    int x = size.indexOf('x');
                    if (x > 0)
                    {
                        try
                        {
                            // even sizes, as applyPageRefresh keeps them
                            settings.screenWidth = Integer.parseInt(size.substring(0, x)) & ~1;
                            settings.screenHeight = Integer.parseInt(size.substring(x + 1)) & ~1;
                        }
                        catch (NumberFormatException ex)
                        {
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        String target = args[args.length - 1];
        int port = 3389;
        int colon = target.lastIndexOf(':');
        if (colon > 0 && target.indexOf(':') == colon)
        {
            port = Integer.parseInt(target.substring(colon + 1));
            target = target.substring(0, colon);
        }
        settings.host = target;
        settings.address = target;
        settings.port = port;
        settings.serverPort = port;
        settings.username = user;
        settings.user = user;
        settings.domain = domain;
        settings.workingDir = directory;
        settings.rdpHost = target;
        settings.rdpUser = user;
        settings.rdpPassword = password;
        settings.rdpDomain = domain;
        settings.rdpShell = shell;
        settings.desktopWidth = settings.screenWidth;
        settings.desktopHeight = settings.screenHeight;
        settings.savedWidth = settings.screenWidth;
        settings.savedHeight = settings.screenHeight;
        synchronized (lock)
        {
            if (login.length() <= 0)
            {
                login = user;
            }
        }
        settings.userLogin = domain.length() > 0 ? domain + "\\" + user : user;
        // a desktop logon maximizes the shell (INFO_MAXIMIZESHELL; xrdp refuses the logon without it)
        settings.maximizeShell = true;
        // the RemoteApp the RAIL channel starts: program, working folder, arguments
        rdp.host = program;
        rdp.user = directory;
        rdp.password = programArgs;
        rdp.pendingAck = program.length() > 0;
        display = rdp;

        // the RDP layer with its static channels
        ChannelList channels = new ChannelList();
        channels.add(new RdpClipboard(rdp));
        ChannelManager dynamicChannels = new ChannelManager("drdynvc", rdp);
        dynamicChannels.registerChannel(new DisplayChannel());
        channels.add(dynamicChannels);
        if (rdp.pendingAck)
        {
            channels.add(new RailChannel(rdp));
        }
        channels.add(new ChannelHandler2("JWTS", rdp, channelInit));
        PrinterChannel devices = new PrinterChannel(rdp, uniqueName);
        channels.add(devices);
        addDevices(devices, rdp, settings.address);
        OrderDecoder rdpLayer = new OrderDecoder(channels, rdp);
        rdp.rdpChannel = rdpLayer;
        // the screen for the browser
        RdpWebSession canvas = new RdpWebSession(settings.screenWidth, settings.screenHeight, rdp);
        rdp.sessionHandler = new SessionHandler();
        // the mouse
        new MouseInput(canvas, rdpLayer);
        rdpLayer.attachSurface(new SessionSettings(canvas));

        int flags = INFO_MOUSE | INFO_DISABLECTRLALTDEL | INFO_UNICODE | INFO_LOGONNOTIFY;
        if (password.length() > 0)
        {
            flags |= INFO_AUTOLOGON;
        }
        try
        {
            do
            {
                resizeReconnect = false;
                try
                {
                    rdpLayer.sendLogonRequest(user, InetAddress.getByName(target), flags, domain, password, shell, directory);
                    loggedIn = true;
                    boolean[] deactivated = new boolean[1];
                    int[] reason = new int[1];
                    rdpLayer.runMainLoop(deactivated, reason);
                    if (reason[0] != 0 && !resizeReconnect)
                    {
                        System.out.println("RDP session ended by the server, reason " + reason[0]);
                    }
                }
                catch (Exception ex)
                {
                    if (!resizeReconnect)
                    {
                        throw ex;
                    }
                }
                if (resizeReconnect)
                {
                    // the channels start again with the new connection
                    for (int i = 0; i < channels.getCount(); i++)
                    {
                        channels.getChannel(i).reset();
                    }
                    System.out.println("Reconnect with the desktop size " + settings.screenWidth + "x" + settings.screenHeight);
                }
            }
            while (resizeReconnect);
        }
        finally
        {
            loggedIn = false;
            sessionStarted = false;
            rdpLayer.disconnectSession(false);
        }
    }

    /**
     * change the size of the remote desktop to the browser's: the display control channel sends
     * the new monitor layout ([MS-RDPEDISP]) when the server opened it, else the connection is made
     * again with the new size
     * @param width - the new width
     * @param height - the new height
     * @param force - resize even when the size is the one the server has
     * @param monitor - the monitor, 0 for the primary one
     * @param reconnect - reconnect even when the display control channel is open
     */
    public void resize(int width, int height, boolean force, int monitor, boolean reconnect)
    {
        RdpSession rdp = display;
        if (rdp == null || rdp.rdpChannel == null || width <= 0 || height <= 0)
        {
            return;
        }
        if (!force && width == rdp.clipboard.screenWidth && height == rdp.clipboard.screenHeight)
        {
            return;
        }
        Object channel;
        boolean ready;
        synchronized (rdp.cacheLock)
        {
            channel = rdp.cookie;
            ready = rdp.ready;
        }
        if (!reconnect && ready && channel instanceof DisplayChannel)
        {
            ((DisplayChannel) channel).sendMonitorLayout(1, new MonitorDef[] { new MonitorDef(1, 0, 0, width, height, 0, 0, 0, 100, 100) });
            return;
        }
        if (!loggedIn || (width == rdp.clipboard.screenWidth && height == rdp.clipboard.screenHeight))
        {
            return;
        }
        rdp.clipboard.screenWidth = width;
        rdp.clipboard.screenHeight = height;
        resizeReconnect = true;
        rdp.rdpChannel.disconnectSession(true);
    }

    /**
     * a command or message of the RDP layer (errors while it is not connected)
     */
    public void handleCommand(OrderDecoder channel, String command)
    {
        System.out.println("RDP: " + command);
    }

    public void reportError(Exception error, OrderDecoder channel, SessionMonitor monitor, boolean connected, String message)
    {
        int count = (monitor != null ? monitor : this.monitor).countError();
        System.out.println("RDP error " + count + ": " + message + (error != null ? " (" + error.getMessage() + ")" : ""));
    }

    public void reportInputError(DecodeException error, InputChannel channel, SessionSettings settings, boolean connected, String message)
    {
        int count = monitor.countError();
        System.out.println("RDP input error " + count + ": " + message + " (" + error.getMessage() + ")");
    }

    public void sendCommandError(String message)
    {
        System.out.println("RDP: " + message);
    }

    public String getUniqueName()
    {
        return uniqueName;
    }

    public String getUserName()
    {
        synchronized (lock)
        {
            return login;
        }
    }

    /**
     * end the RDP connection; connect returns once the receive loop sees the end
     */
    public void disconnect()
    {
        RdpSession rdp = display;
        if (rdp != null && rdp.rdpChannel != null)
        {
            rdp.rdpChannel.disconnectSession(false);
        }
    }

    public void close()
    {
        disconnect();
    }

    /**
     * end the RDP connection of the given RDP layer, as when the browser session is gone
     */
    public void closeDecoder(OrderDecoder channel, String reason)
    {
        System.out.println(reason);
        if (channel != null)
        {
            channel.disconnectSession(false);
        }
    }

    public void shutdown()
    {
        disconnect();
    }

    /**
     * the browser channel is writable again: wake the screen's writers
     */
    public void updateInterest(int state)
    {
        RdpSession rdp = display;
        if (rdp != null && rdp.rdpSender != null)
        {
            rdp.rdpSender.notifyAllWaiters();
        }
    }

    public void sendCommand(String command)
    {
        if (session != null)
        {
            session.sendScript(command, false);
        }
    }
}
