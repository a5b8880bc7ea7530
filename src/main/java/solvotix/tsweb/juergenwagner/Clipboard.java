package solvotix.tsweb.juergenwagner;

/**
 * The settings of one RDP connection, filled by Rdesktop from the browser's connect arguments and
 * updated while the session runs (sizes, colour depth, user login).
 */
public final class Clipboard
{
    /* the target and the login */
    public String host = "";
    public String address = "";
    public int port = 3389;
    public int serverPort = 3389;
    public String username = "";
    public String user = "";
    public String domain = "";
    public String workingDir = "";
    public String userLogin = "";
    public String clientName = "";
    public String tag = "";

    /* the credentials handed to the external CredSSP connector */
    public String rdpHost = "";
    public String rdpUser = "";
    public String rdpPassword = "";
    public String rdpDomain = "";
    public String rdpShell = "";

    /* connection negotiation */
    public boolean negotiationRequest = true;
    public boolean negotiateSecurity = true;
    public boolean connecting = false;
    public boolean tcpNoDelay = true;
    public boolean largeHeader = false;
    public boolean rdp5Supported = true;
    public int legacyMode = 0;
    public boolean forceSlowpath = false;
    public boolean maximizeShell = false;

    /* screen */
    public int colorDepth = 16;
    public int screenWidth = 1024;
    public int screenHeight = 768;
    public int desktopWidth = 1024;
    public int desktopHeight = 768;
    public int savedWidth = 1024;
    public int savedHeight = 768;
    public int lastWidth = 0;
    public int lastHeight = 0;
    public int scaledWidth = 0;
    public int scaledHeight = 0;
    public String resizeWidth = "-1";
    public String resizeHeight = "-1";
    public int fitMode = 0;
    public int fitX = 0;
    public int fitY = 0;
    public int whiteColor = 0xffffff;

    /* capabilities and experience */
    public int performanceFlags = 0;
    public int keyboardLayout = 0x409;
    public String localeName = "";
    public String localeOverride = "";
    public long lcid = 0x409;
    public boolean unicodeInput = true;
    public boolean bitmapCaching = true;
    public boolean bitmapCache = true;
    public boolean useBitmapCache = true;
    public boolean persistentCache = false;
    public boolean acceptHighColor = false;
    public boolean highColor = false;
    public boolean extraOption = false;
    public boolean compressionEnabled = true;
    public boolean patBlt = true;
    public boolean desktopComposition = false;
    public boolean disableThemes = false;
    public boolean wallpaper = false;
    public boolean fullWindowDrag = false;
    public boolean menuAnimations = false;
    public boolean fontSmoothing = false;
    public boolean smoothFonts = false;
    public boolean underlineBitmap = false;
    public boolean cursorShadow = false;
    public boolean sendAudio = false;

    /* browser transport */
    public boolean nativeFlag = false;
    public boolean binaryFlag = false;
    public boolean pollingFlag = false;
    public boolean canvasFlashFlag = false;

    /**
     * change the colour depth of the session
     * @param depth - the new depth in bits per pixel
     * @param session - the session the depth belongs to (the caller's, for the record)
     */
    public void setColorDepth(int depth, RdpSession session)
    {
        colorDepth = depth;
    }
}
