/*
 * Carries text messages over one channel between a remote session and a browser client. handle
 * queues each incoming packet on the session's sender, and parse later reads the whole packet as
 * one message whose first character picks the action: '5' acknowledge, '1' version handshake, '2'
 * and '7' keyboard layouts, '0' scripts, '8' log, 'P' print job and 'N' status text. Outgoing text
 * is framed by send as ~m~<length>~m~<text>. sendAndWait and the '5' branch of parse share
 * ackPending, waiting and waitLock, so a sender can block until the client acknowledges. Once the
 * client and server versions match, parse marks the session as initialized through usesTls, sends
 * the init data and flushes channel data.
 */
package solvotix.tsweb.juergenwagner.channel;

import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.WebSocketServerHandler;
import com.selranex.socketjw.codec.Base64Codec;

import solvotix.tsweb.juergenwagner.KeyboardLayout;
import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.RdpSession;
import solvotix.tsweb.juergenwagner.LocaleMap;

public final class ChannelHandler2 extends ChannelBase implements Processor {
    
    /** member variables */
    private String dataPrefix = "";
    
    /** init data */
    private String init = "";
    
    /** waiting for '5' message */
    private volatile boolean waiting = false;
    
    /**
     * Monitor that sendAndWait waits on and that the '5' branch of parse notifies; waiting is
     * changed only while holding it.
     */
    private Object waitLock = new Object();
    
    /**
     * Set by sendAndWait before sending. A '5' that arrives while nobody is waiting clears it, so
     * the sender can skip the wait. It is read and written only through accessAckPending.
     */
    private boolean ackPending = false;
    
    /** current server version */
    private int serverVersion = 1;
    
    /** expected client version */
    private int clientVersion = 23;
    
    private String name;
    
    private volatile boolean closed = false;
    private volatile boolean detached = false;
    private Object dataLock;
    
    /** synchronized access to the ack flag, sets it when update is true */
    private synchronized boolean accessAckPending(final boolean value, final boolean update) {
	// When update is false the value argument is ignored and the flag is only read; the method
	// locks on this, not on waitLock.
	if (update) {
	    this.ackPending = value;
	}
	return this.ackPending;
    }
    
    /**
     * Sends txt and blocks for up to 5 seconds until the client answers with '5'. The flag is set
     * before sending so that an early acknowledgement is not lost.
     */
    public final void sendAndWait(final String txt) {
		
	/** wait for reading ack */
	this.accessAckPending(true, true);
	
	this.send(txt, null);
	
	// The acknowledgement already arrived between the send and this check, so there is nothing to
	// wait for.
	if (!this.accessAckPending(false, false)) {
	    
	    return;
	}
	
	synchronized(this.waitLock) {
	    
	    try
	    {
			this.waiting = true;
			// wait releases waitLock and returns on notify from parse, on timeout or on interrupt;
			// an interrupt is swallowed, and a timeout just lets the caller continue.
			this.waitLock.wait(5000);
	    }
	    catch(final Exception ex)
	    {}
	
	    this.waiting = false;
	    // Both flags are cleared so a later '5' is not taken for this call.
	    this.accessAckPending(false, true);
	}
    } 
    
    /**
     * constructor.
     * @param  prefix  the String
     * @param  ctx  the RdpSession
     * @param  data  the String
     */
    public ChannelHandler2(final String prefix, final RdpSession ctx, final String data) {

	// Registers itself as the session's transport. For example, a clipboard tag "X" gives the data
	// prefix "sendXdata". data is Base64 init text that is sent once after the handshake.
	super(ctx);
	new Object();
	this.dataLock = new Object();

	/** init member */
	this.context = ctx;
	this.name = prefix;
	ctx.transport = this;
	this.dataPrefix = "send" + ctx.clipboard.tag + "data";
	this.init = data;
    }

    /**
     * get Channel name.
     * @return String name
     */
    @Override
    public final String getName() {
	return this.name;
    }

    /**
     * get Channel Index.
     * @return int index
     */
    @Override
    public final int getFlags() {
	return -1065353216;
    }

    /**
     * method called for incoming packets on this channel.
     * @param  in  the PacketReader
     */
    @Override
    public final void handle(final PacketReader in) {
	// Does not parse here: the packet is queued together with this handler, so parse runs later
	// from the sender's queue.
	this.context.rdpSender.queue.enqueue(this, in);
    }

    /**
     * Clears queued packets, ignoring any failure, and clears usesTls so a later matching '1'
     * handshake runs the initialization block in parse again.
     */
    @Override
    public final void reset() {
	
	try
	{
	    if (this.context != null) {
		this.context.rdpSender.queue.clear();
	    }
	}
	catch (final Exception ex)
	{}
	
	if (this.context != null) {
	    this.context.usesTls = false;
	}
	
	if (this.sink != null) {
	    this.sink.clear();
	    this.sink = null;
	}
    }
    

    /**
     * called when channel closed.
     */
    @Override
    public final void close() {
		
	// context is nulled only at the end, because reset and the queue clearing below still use it.
	this.closed = true;
	this.reset();
	
	if (this.detached)
	{
	    
	}
	
	try
	{
	    if (this.context != null) {
		this.context.rdpSender.queue.clear();
	    }
	}
	catch (final Exception ex)
	{}

	/* clear members */
	this.context = null;
	this.buffer = null;
    }

    /**
     * parse channel data.
     * @param  in  the PacketReader
     */
    @Override
    public final void parse(final PacketReader in) {
	// The loop body runs at most once: every path ends in return or break. Each byte becomes one
	// char directly, with no UTF-8 decoding.
	String msg = "";
	char code = ' ';
		
	while (true) {
	    
	    // An empty or consumed packet returns before the initialization check and before the
	    // reader is released.
	    if (in.position() >= in.getLength()) {
		return;
	    }
	    
	    try
	    {
		// If a read fails, msg keeps what was read so far and handling continues with it.
		code = (char)in.getByte();
		msg = msg + Character.toString(code);
		while (in.position() < in.getLength()) {
		    msg = msg + Character.toString((char)in.getByte());
		}
	    }
	    catch (final Exception readEx)
	    {}

	    if (code == (char)0x35) {
		
		// waiting is checked once without the lock and again inside it. If no sender is waiting,
		// ackPending is cleared instead, so a sender between its send and its check returns at
		// once.
		if (this.waiting) {
		
		    synchronized(this.waitLock) {
			
			if (this.waiting) {
			    try {
				this.waitLock.notify();
			    }
			    catch(final Exception ex)
			    {}
			    this.waiting = false;
			}
		    }
		}
		else {
		    this.accessAckPending(false, true);
		}
	    }
	    
	    // Layout selection, for example "2sendXdata0409": the text after the prefix, "0409",
	    // becomes "0x0409", which Long.decode reads as 1033 and which is then looked up as a
	    // locale id.
	    if (code == (char)0x32 && msg.startsWith("2"+this.dataPrefix) ) {
	    
		String scancodes = "";
    		String tmp = msg.substring(this.dataPrefix.length()+1);
    		
    		try {
    		    tmp = "0x" + tmp;
    		    Long lcidl = Long.decode(tmp);
    		    String langid = (String)LocaleMap.lcidToLocale.get(lcidl);
    		    
        		KeyboardLayout entry = null;
        		try
        		{
        		    entry= WebSocketServerHandler.keymapLocales.get(langid);
    			}
        		catch(final Exception ex)
        		{}
        		
        		// This break leaves the while loop, so an unknown locale skips the rest but still
        		// reaches the initialization check.
        		if (langid == null || langid.length() <= 0 || entry == null) {
        		    break;
        		}
        		tmp = "W.actLangList(\"" + langid + "\");";
        		scancodes = entry.getScanCodes();
        		
        		boolean insert = false;
        		
        		// The session title collects script snippets. The indexOf check makes setScanCodes
        		// for a language get appended at most once per session.
        		synchronized(this.context.title) {
        		    if ( (this.context.title.indexOf(tmp) == -1) && scancodes != null && scancodes.length() > 0)
        		    {
	        		try
	        		{
	        		    // If encoding fails, the raw scan code text is used.
	        		    scancodes = Base64Codec.encode(scancodes.getBytes("UTF-8"));
	    			}
	        		catch (final Exception ex)
	        		{}
	        		
	        		insert = true;
	        		tmp = "W.setScanCodes(\"" + scancodes + "\", \"" + langid + "\");" + tmp;
	        		this.context.title += tmp;
        		    }
        		}
        		
        		// If the language was already known, only W.actKeySet is sent.
        		if (!insert) {
        		    tmp = "";
        		}
        		
        		System.out.println("Keyset: " + langid);
        		this.context.clientName = langid;
        		this.context.socket.send(tmp + "W.actKeySet(\"" + langid + "\");", false);
        		
			}
    		catch(final Exception ex)
    		{}
	    }
	    else if (code == (char)0x31) {
	
	    	// With clientVersion 23, only the message "123" counts as a match. It sets
	    	// serverVersion to 23 and replies "Cyes", which enables initialization below.
	    	if (msg.equals("1"+this.clientVersion))
	    	{
	    	    this.serverVersion = this.clientVersion;
	    	    this.send("Cyes", null);
	    	}
	    	else {
	    	
	    	    // The alert is shown only while serverVersion is not negative; setting it to -1
	    	    // afterwards shows it once until a later match. For example, "118" reports server
	    	    // v18, while non-numeric or non-positive text keeps the old value.
	    	    if (this.serverVersion >= 0) {
	    	    
	    		if (msg.length() > 1) {
	    		    
	    		    String msgm = msg.substring(1);
	    		    
	    		    try
	    		    {
	    			int mm = Integer.parseInt(msgm);
	    			if (mm > 0) {
	    			    this.serverVersion = mm;
	    			}
	    		    }
	    		    catch(final Exception ex)
	    		    {}
	    		}
	    	    
	    		System.out.println("Ime editor version does not match!");
	    		try
	    		{
	    		    this.context.socket.send("W.alertDiv(\"IME editor does not match!<br />Client expects: v" + this.clientVersion + "<br />Server supports: v" + this.serverVersion + "<br /><br /><b>1. logoff active users. <br />2. reinstall update. <br />3. reboot server MANDATORY! </b></div>\", false, 10000);", false);	 
	    		}
	    		catch(final Exception ex)
	    		{}
	    	    }
	    	
	    	    this.serverVersion = -1;
	    	
	    	}
	    }
	    else if (code == (char)0x30) {
	    
	    	// "01" means plain and "00" means secure. Any other second character leaves the
	    	// leading '0', so the prefix test below fails and the message is ignored.
	    	boolean secure = false;
	    	if (msg.startsWith("01"))
	    	{
	    	    msg = msg.substring(2);
	    	}
	    	else if (msg.startsWith("00"))
	    	{
	    	    secure = true;
	    	    msg = msg.substring(2);
	    	}
		
	    	if (msg.startsWith(this.dataPrefix)) {
			
	    	    String jscode = msg.substring(this.dataPrefix.length());
	    	    if (jscode.length() > 0)
	    	    {
	    		try
	    		{
	    		    jscode = Base64Codec.encode(jscode.getBytes("UTF-8"));
	    		    boolean start = true;
	    		    
	    		    String eval = "";
	    		    // When channel eval is disabled globally, a redefinition of W.evalFromChan is
	    		    // prepended to each script.
	    		    if (NSIOServer.channelEvalDisabled) {
	    			eval = "W.evalFromChan=function(a){return true;};";
	    		    }
	    		    
	    		    // Secure scripts go through addScript first, and its result decides whether
	    		    // they are also sent right away; plain scripts are always sent.
	    		    if (secure) {
	    			start = this.context.rdpSender.addScript(eval + "W.evalFromChanCheck(\"" + jscode + "\");");
	    		    }
	    		    
	    		    if (start) {
	    			jscode = eval + "W.evalFromChan(\"" + jscode + "\");W.evalChDis();";
	    			this.context.socket.send(jscode, false);
	    		    }
	        	}
	    		catch (final Exception ex)
	    		{}
	    	    }
	    	}
	    }
	    else if (code == (char)0x37) {
	    
	    	/** load keyset: id list, e.g. 0436,0409 */
	    	msg = msg.substring(1);
	    	// A comma list of hex ids, such as "70436,0409". Empty entries and unknown locales are
	    	// skipped, and each id is handled as in '2'.
	    	if (msg.length() > 0)
	    	{
	    		String[] keysets = msg.split(",");
	    		for (int i = 0; i < keysets.length; i++)
	    		{
	    		    if (keysets[i].length() <= 0) {
	    		    	continue;
	    		    }
	    		    
	    		    try
	    		    {
	    		    	keysets[i] = "0x" + keysets[i];
	    		    	Long lcidl = Long.decode(keysets[i]);
	    		    	String langid = (String)LocaleMap.lcidToLocale.get(lcidl);
	    		    	
		    			KeyboardLayout entry = null;
		        		try
		        		{
		        		    entry= WebSocketServerHandler.keymapLocales.get(langid);
		    			}
		        		catch (final Exception ex)
		        		{}
		        		if (langid == null || langid.length() <= 0 || entry == null) {
		        		    continue;
		        		}
	    		    	String eval = "W.actLangList(\"" + langid + "\");";
	    		    	String scancodes = entry.getScanCodes();
	    		    	
	    		    	boolean insert = false;
	    		    	
	    		    	synchronized(this.context.title) {
	    		    		if ( (this.context.title.indexOf(eval) == -1) && scancodes != null && scancodes.length() > 0)
	    		    		{
	    		    			try {
	    		    				scancodes = Base64Codec.encode(scancodes.getBytes("UTF-8"));
	    		    			}
	    		    			catch(final Exception ex)
	    		    			{}
	    		    		
	    		    			insert = true;
	    		    			eval = "W.setScanCodes(\"" + scancodes + "\", \"" + langid + "\");" + eval;
	    		    			this.context.title += eval;
	    		    		}
	    		    	}
	    		    	
	    		    	// Unlike '2', nothing is sent when the language is already present, and no
	    		    	// W.actKeySet follows.
	    		    	if (insert)
	    		    	{
	    		    		this.context.socket.send(eval, false);
	    		    	}
	    		    }
	    		    catch(final Exception ex)
	    		    {}
	    		}
	    	}
	    }
	    else if (code == (char)0x38) {
	    	
	    	// Only the message "8yes" has an effect, and it only writes a log line.
	    	if (msg.startsWith("8yes"))
	    	{
	    		System.out.println("JWTS channel uses slow fallback reading!");
	    	}
	    }
	    else if (code == (char)0x50 /**P*/) {
	    		
			// The rest of the message is the remote path. PrintTask runs on its own thread so file
			// moves or downloads do not block parsing.
			if (this.context != null && this.context.commandLineArgs != null && this.context.socket != null && msg.length() > 1) {
				
				Runnable printTask = new PrintTask(msg.substring(1), this.context);
				
				try {
				    new Thread(printTask, "printer@mail.example UP print thread").start();
				} 
				catch (final Throwable thex)
				{
				    System.out.println("Thread error: " + thex.getMessage());
				}
			}
	    }
	    else if (code == (char)0x4E /**N*/ && this.context != null && msg.length() > 1) {
	
	    	// The text after 'N' is Base64 of UTF-8 status text. It is stored under outputLock,
	    	// and a decode error leaves the old status in place.
	    	try { 
	    	    
			synchronized(this.context.outputLock) {
			    this.context.status = new String(Base64Codec.decode(msg.substring(1)), "UTF-8");
			}
	    	}
	    	catch (final Exception ex)
	    	{}
	    }
	    
	    break;
	}
	
	// Runs after any message once the versions match and usesTls is false; usesTls serves as the
	// initialized flag here, and context must not be null.
	if (!this.context.usesTls && this.serverVersion == this.clientVersion) {
	    
	    /** mark channel as initialized */
	    this.context.usesTls = true;
	    
	    System.out.println("JWTS Channel v." + this.serverVersion + " initialized!");
	    
	    /** send init data */
	    if (this.init.length() > 0) {
			
		String tmp = this.init;
		// init is emptied before decoding, so it is sent at most once even when decoding fails.
		this.init = "";
		
		byte[] pBinary = null;
		
		try
		{
		    pBinary = Base64Codec.decode(tmp);
		    tmp = new String(pBinary, "UTF-8");
	    		
	    		// The 9-character "$$cmdline" marker is removed before the text is sent with a 'D'
	    		// prefix.
	    		if (tmp.startsWith("$$cmdline")) {
	    			tmp = tmp.substring(9);
	    		}		    
		    
		    this.send("D" + tmp, null);
		}
		catch(final Exception ex)
		{}
	    }
	    
	    try
	    {
		this.context.rdpChannel.flushChannelData();
	    }
	    catch(final Exception ex)
	    {}
	}
	
	/** reset the reader when all data is consumed */
	if (in.getPositionOr(0) == in.getLength()) {
	    // The reader is released only when all of its data has been read.
	    in.release();
	}
    }
    
    /** ~m~<len>~m~<string>  */
    public final synchronized void send(final String pkt, final String dataLock) {
	// The length counts String characters, so "Cyes" becomes "~m~4~m~Cyes". The method locks on
	// this, the same monitor that accessAckPending uses.
	sendString("~m~" + pkt.length() + "~m~" + pkt, dataLock);
    }

}
