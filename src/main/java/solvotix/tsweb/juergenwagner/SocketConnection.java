/*
 * Manages one RDP transport connection over a TCP socket: a subclass opens the socket, connect
 * negotiates the security layer, and the other methods frame, send and receive packets. connect
 * writes the TPKT/X.224 connection request and reads the reply through receiveWithStatus. It
 * retries with other security protocols and caches the protocol chosen for each host and port in
 * the shared NSIOServer.extraSettings map. The send methods fill the 7-byte header that newPacket
 * reserves, and receivePacket passes fast-path packets to the session's channel decoder while
 * returning TPKT data packets to the caller. Socket, streams and reusable buffers are shared
 * instance state; the disconnect methods null them, after which sends return early and receives
 * return null.
 */
package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.NSIOServer;
import solvotix.tsweb.juergenwagner.rdp.RdpException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

//封装Socket连接操作的类

public abstract class SocketConnection
{
  /**
	*存储当前socket的data input data output stream
	*/
  private boolean sslAllowed = true;

  /**
   * Assigned by a subclass in openSocket; connect wraps its streams in input and output, and both
   * disconnect methods set all three to null.
   */
  protected Socket socket = null;
  protected DataInputStream input = null;
  protected DataOutputStream output = null;

  /**
   * Session whose settings and flags connect reads and updates; the receive methods hand fast-path
   * data to its rdpChannel.
   */
  protected RdpSession      client     = null;


  /**
	*private inner static object variables
	*/
  private boolean redirect = false;
  /**
   * Single protocol bytes: connect writes the request code and checks the reply against the
   * confirm code, disconnectWithNotice sends the reason, and the data type, version and flags
   * bytes frame every data packet.
   */
  private static int connectRequestCode = 0xe0;
  private static int confirmCode        = 0xd0;
  private static int disconnectReason   = 0x80;
  private static int dataTypeCode       = 0xf0;
  private static int protocolVersion    = 0x3;
  private static int sendFlags          = 0x80;

  /**
	* For counting bytes read. Used in calculating traffic speed.
	*/
  private boolean countingBytes = false;

  /**
	* Number of incoming bytes. Used in calculating traffic speed.
	*/
  private int byteCount = 0;

  /**
   * sendIfConnected uses encodeBuffer, sendRawPacket and sendDataPacket share sendBuffer, and both
   * packet readers use receiveBuffer; each grows to the largest size needed and never shrinks.
   */
  private byte[] encodeBuffer;
  private byte[] sendBuffer;
  private byte[] receiveBuffer;

  /**
   * header holds the first 4 bytes of every packet; readBuffer is built over it and is rewound
   * before each new header is read.
   */
  private ByteStream readBuffer;
  private byte[] header = new byte[4];

  /**
   * Time of the last fast-path read, compared by the throttle in receivePacket.
   */
  private long lastReadTime = System.currentTimeMillis();

  /**
	*private thread variables
	*/
  private Object disconnectLock = new Object();

  public SocketConnection (RdpSession session, boolean create)
  {
    encodeBuffer = new byte[10000];
    sendBuffer = new byte[10000];
    receiveBuffer = new byte[10000];
    client = session;
    redirect = false;
    
    // Because readBuffer wraps header, each in.readFully(header, 0, 4) below is parsed by
    // rewinding readBuffer; its length is fixed at 4.
    readBuffer = new ByteStream(header);
		readBuffer.setLength(header.length);
		readBuffer.markStart();
  }

  /**
   * Reserves 7 bytes ahead of the payload for the header that sendDataPacket or sendIfConnected
   * writes after seek(0); for length 100 the stream holds 107 bytes and writing starts at offset
   * 7.
   */
  public static ByteStream newPacket (int length)
  {
    ByteStream packet = new ByteStream(length + 7);
    packet.skip(7);
    packet.markStart();
    return packet;
  }

  /**
   * Must assign socket; connect calls it at the start of every attempt and then reads socket's
   * streams directly.
   */
  protected abstract void openSocket (InetAddress address, int port)
      throws IOException;


	//流量字节计数器
  public final void startCounting ()
  {
    // While countingBytes is set, byteCount grows by each packet's length in both receive methods
    // and by 4 for the early authorization result in connect.
    countingBytes = true;
    byteCount = 0;
  }

  public final int stopCounting ()
  {
    // The total is kept after stopping and is cleared only by startCounting or resetCounting.
    countingBytes = false;
    return byteCount;
  }

  public final void resetCounting ()
  {
    countingBytes = false;
    byteCount = 0;
  }

//封装RDPSocket连接操作的关键函数
  public final void connect (InetAddress destination, int port, int[] rdpDataResult)
      throws IOException, ProtocolException, DecodeException,
             RdpException
  {
    // Each call starts by allowing the negotiation block; it is cleared when negotiation is
    // skipped or when the server refuses SSL, and the retry loop does not restore it.
    sslAllowed = true;

    // Shared by all retry paths; each failed attempt increments it and the tenth failure throws,
    // so at most ten attempts are made.
    int tries = 0;
    int securityProtocol = 0;
    
    // Counts CredSSP failures whose message names an SSL handshake with access denied; at 1 it
    // turns later codes 5 and 6 into credential errors, and at 2 the call ends.
    int nlaCredProvider = 0;
    // 8 = CredSSP extended, 2 = CredSSP
    int chooseProt = 8;
    if (client.shell.length() > 0 || !NSIOServer.hybridExFirst) 
      chooseProt = 2;
    
    int[] protocols = null;

    if (client != null)
    {
    	 // Clears the session's stopped flag under its inputLock before connecting, as the
    	 // disconnect methods also do.
    	 synchronized(client.inputLock)
         {      
           client.stopped = false;
         }
    }    
    // Cache key built from the destination's toString, the port and a trailing colon; it stays
    // empty when negotiation is skipped.
    String sphostport  ="";
    // Negotiation runs only when this is not a redirect and negotiateSecurity is set; otherwise no
    // negotiation block is sent and 0 is chosen.
    if (!redirect && client.clipboard.negotiateSecurity)
    {
    	if (!NSIOServer.rdpCredSspEnabled)
    	{
    		chooseProt = 1;
    	}
    	else
    	{
    	sphostport = destination.toString() + ":" + port + ":";
    	synchronized(NSIOServer.extraSettings){
	     // A cached array for the same key replaces the default choice with its first element.
	     protocols = (int[]) NSIOServer.extraSettings.get(sphostport);
    	}    	
	    if (protocols != null)
	    {        		      
	     chooseProt = protocols[0];
	     if (chooseProt == 0)
	     {
	       System.out.println("RDP protocol only on this server supported.");
	     }
	     else
	     {
	       System.out.println("RDP via SLL protocol on this server supported.");       
	     }
	    }     
    	}
    }   
    else
    {
    	sslAllowed = false;
    	chooseProt = 0;
    }

    // For an authenticated session pauseIfNeeded first waits 500 ms; then, unless lastError holds
    // -1000, the last successful protocol overrides a differing cached one.
    if (pauseIfNeeded() && client.lastError != -1000)
    {          
    	if ( protocols != null && protocols[0] != client.lastError)
    	{      		
    		System.out.println("Refresh protocol mismatch: last succeed = " +
    				client.lastError + ", but supported: " + protocols[0]);
    		chooseProt = client.lastError;
    	}
    }   
    
    // receiveWithStatus stores the X.224 code byte of the reply here.
    int[] readb = new int[1];
    while (true)
    {
      // Per-attempt state is reset here because every continue below returns to this point after
      // disconnecting a failed attempt.
      client.loggedIn = false;
      rdpDataResult[0] = 0;
      readb[0] = 0;

      client.clipboard.connecting = true;
      client.glyphCacheSize = 8;

      openSocket (destination, port);

      socket.setTcpNoDelay(client.clipboard.tcpNoDelay);
      input = new DataInputStream (socket.getInputStream ());
      output = new DataOutputStream (socket.getOutputStream ());

      // With a shell value the encoded token goes out first and CredSSP runs before the request;
      // any failure there is final, reported through W.failedNLA with 1 and thrown as
      // UnknownHostException.
      if (client.shell.length () > 0)
      {
        byte[] token = Mark.encode(client.shell);
        output.write (token, 0, token.length);
        output.flush ();
        
        try
        {
          performCredSsp (socket);
          client.clipboard.connecting = false;
          client.glyphCacheSize = 0;
          client.loggedIn = true;
        }
        catch (Exception e)
        {
          disconnect(true);
          String ex = e.getMessage().toLowerCase();
          
          //Send notice about credential error
          try	
	       {	        
          client.socket.sendScript("W.failedNLA(\"" + 
        		  			escapeScript(client.clipboard.host) + ":" + 
	        		  		escapeScript(client.clipboard.port) + "\", \"" +
	        		  		"\\r\\n" + escapeScript(ex) +"\", 1);", false);
	       }catch (Exception e1){}
          
          throw new UnknownHostException ("Wrong Network Level Authentication credentials! " + ex);
        }
      }
      
      String username = client.clipboard.username;

      // The fixed part is 4 TPKT bytes, 7 X.224 bytes and 19 cookie bytes, 17 for the prefix plus
      // CR and LF; a 3-character user name gives 33, and the 8-byte negotiation block makes 41.
      int dataLen = 30 + client.clipboard.username.length ();
      if (client.clipboard.negotiationRequest && sslAllowed) dataLen += 8;

      ByteStream stream = new ByteStream(dataLen);

      //TPKT
      stream.putByte(3); //version
      stream.putByte(0); //reserved 
      stream.putShortBe(dataLen); //data count

      //Connection request ITU-T T.123 X.224
      stream.putByte(dataLen - 5);//data count
      stream.putByte(connectRequestCode); //connection request
      stream.putShortBe(0); //dst-ref
      stream.putShortBe(0); //src-ref
      stream.putByte(0); //class

      stream.putString("Cookie: mstshash=", 17); 
      stream.putString(username, username.length ());
      stream.putByte(0x0d); // '\r'
      stream.putByte(0x0a); // '\n'

      if (client.clipboard.negotiationRequest && sslAllowed)
      {
        //RDP negotiation request
        stream.putByte( 1 ); //type
        stream.putByte(0); //flags
        // The requested protocol word follows; a choice of 8 goes out as 10, setting both the 8
        // and 2 bits, while 2, 1 or 0 go out unchanged.
        stream.putShortLe(8); //length
        //CredSSP extended is requested together with CredSSP
        stream.putIntLe(chooseProt == 8 ? 10 : chooseProt);
      }

      stream.markEnd ();

      // Copying into an exact-size array lets the request go out in one write.
      byte[] packet = new byte[dataLen];
      stream.getBytes(packet, 0, 0, stream.getLength());

      output.write (packet, 0, packet.length);
      output.flush ();

      //receive connection response
      ByteStream buffer = receiveWithStatus (readb);
      if (readb[0] != confirmCode)
      {
        throw new DecodeException ("Expected CC got:" + Integer.toHexString (readb[0]).toUpperCase ());
      }
      // Without a negotiation request the confirm alone completes the connection, and
      // securityProtocol stays 0.
      if (!client.clipboard.negotiationRequest) break;

        // Fewer than 8 bytes after the offset markStart returns means the reply carries no
        // negotiation response, so the connection is kept as plain.
        if (buffer.markStart () + 8 > buffer.getLength()) break;
        
        int type = buffer.getByte ();
        int flags = buffer.getByte ();
        buffer.getShortLe (); //length
        securityProtocol = buffer.getIntLe ();
        // Bit 0 of the response flags sets client.compressed only when a non-zero protocol was
        // selected.
        if ((flags & 0x1) != 0 && securityProtocol != 0)
          client.compressed = true;
        
        // Type 3 is a negotiation failure: the cached entry is dropped and securityProtocol holds
        // the code that picks the message and the next step.
        if (type ==  0x03)
        {
        	try
        	{
	            synchronized(NSIOServer.extraSettings)
	            {
	              NSIOServer.extraSettings.remove(sphostport);
	            }
	        }catch (Exception e1){}	
	        
        	String resctx;
	        boolean sslreason = false;
	        boolean sslwithautherr = false;
	        // Codes 2 and 3 lead to a retry, code 6 marks an authentication error, code 5 ends the
	        // call, and the others only supply the message text; each W.failedNLA call passes its
	        // own number.
	        switch (securityProtocol)
        	{
        		case 1:             	  
        		  resctx = "SSL required by server";
                  break;
        		case 2:                  
        		  resctx = "SSL not allowed by server";
                  sslreason = true;
                  break;
        		case 3:
        		  resctx = "No valid authentication certificate on server";
                  sslreason = true;
                  break;        
                case 4:                  
        		  resctx = "Inconsistent negotiation flags";
                  break;
                case 5:                 
                     disconnect (true);
                     
                     //Send notice about credential error
    		         if (nlaCredProvider == 1)
    		         {
    		        	 try	
    		        	 {	        
    		        		 client.socket.sendScript("W.failedNLA(\"" + 
		        		  			escapeScript(client.clipboard.host) + ":" + 
			        		  		escapeScript(client.clipboard.port) + "\", \"" +
			        		  		"\", 2);", false);
    		        	 }catch (Exception e1){}
                         throw new UnknownHostException ("Wrong Network Level Authentication credentials!");
    		         }
    		         if (!redirect && protocols != null &&
    		        		  protocols[0] != 2 && 
    		        		  protocols[0] != 8)
    		         {
    		        	 synchronized(NSIOServer.extraSettings)
    		        	 {
    		        		 NSIOServer.extraSettings.remove(sphostport);
    		        	 }
    		         }   	     
    		         
    		         try	
    		         {	        
    		        	 client.socket.sendScript("W.failedNLA(\"" + 
		        		  			escapeScript(client.clipboard.host) + ":" + 
			        		  		escapeScript(client.clipboard.port) + "\", \"" +
			        		  		"\", 3);", false);
    		         }catch (Exception e1){}
    		         
                    throw new UnknownHostException ("CredSSP required by server!");
                case 6:             
                  resctx = "SSL with user authentication required by server";
                  sslwithautherr = true;
                  break;
                default:                 
                  resctx = "unknown reason";
                  break;
        	} 
            // Every remaining failure code closes the socket before deciding between retry and
            // exception.
            disconnect(true);

            // For codes 2 and 3 the next attempt sends no negotiation block, because sslAllowed
            // stays false.
            if (sslreason)
            {
              securityProtocol = 0;

              System.out.println("Failed to negotiate SSL protocol, retrying with plain RDP: " + resctx);

              sslAllowed = false;

              if (++tries > 9)
              {
                throw new UnknownHostException ("Max connection tries exceeded!");
              }

              continue;
            }
            
            System.out.println("Failed to connect: " + resctx);
            // Code 6 after an access-denied CredSSP failure is reported as bad credentials;
            // otherwise the reason text goes to W.failedNLA and DecodeException is thrown.
            if (sslwithautherr && nlaCredProvider == 1)
	        {	        
        	 try	
	       	 {	        
	       	  client.socket.sendScript("W.failedNLA(\"" + 
		        		  escapeScript(client.clipboard.host) + ":" + 
			        	  escapeScript(client.clipboard.port) + "\", \"" +
			        	  "\", 4);", false);
	       	 }catch (Exception e1){}	       	 
	       	 throw new UnknownHostException ("Wrong Network Level Authentication credentials!");	       	 
	        }
            try	
	       	{	        
	         client.socket.sendScript("W.failedNLA(\"" + 
		        		  escapeScript(client.clipboard.host) + ":" + 
			        	  escapeScript(client.clipboard.port) + "\", \"" +
			        	  escapeScript(resctx) + "\", 5);", false);
	       	}catch (Exception e1){}
            
            throw new DecodeException ("Failed to connect: " + resctx);
        }
        
       	else if (type != 0x02)
       	{
       		// Any response type other than 2 is rejected, and a cached entry is removed so later
       		// calls do not reuse it.
       		disconnect (true);
       		System.out.println("Expected RDP_NEG_RSP, got type = " + type);

       		try
       		{
       			if (protocols != null)
       				synchronized(NSIOServer.extraSettings)
       				{
       					NSIOServer.extraSettings.remove(sphostport);
       				}
       		}
       		catch (Exception e1){}
       		throw new DecodeException ("Expected RDP_NEG_RSP, got type = " + type);
       	}
       	// With a shell value CredSSP already ran before the request, so no further handshake
       	// follows.
       	if (client.shell.length() > 0)
       	break;
       	
       	// For protocol 1, a failure in wrapWithSsl retries with 0 requested, unless the session is
       	// authenticated; then pauseIfNeeded waits 500 ms and the choice is kept.
       	if (securityProtocol == 1)
       	{
       		try
       		{
       			wrapWithSsl (socket);
       			client.clipboard.connecting = false;
       			client.glyphCacheSize = 0;
       		}
       		catch (Exception e)
       		{
       			disconnect (true);
       			if (++tries > 9)
       				throw new UnknownHostException ("Max connection tries exceeded!");

       			if (!pauseIfNeeded()){
       				chooseProt = 0;
       			}
       			continue;
       		}
       		System.out.println("Connection established using SSL.");
       		client.loggedIn = true;	        
       	} 
       	else if (securityProtocol == 2 || 
       			 securityProtocol == 8)
       	{
       		// For protocols 2 and 8, a CredSSP failure retries with 1 requested, unless the
       		// session is authenticated.
       		try
       		{
       			performCredSsp (socket);
       			client.clipboard.connecting = false;
       			client.glyphCacheSize = 0;       			
       		}       		
       		catch (Exception e)
       		{
       			disconnect (true);
		        
		        String ex = e.getMessage().toLowerCase();
		        
		        // Only a lower-cased message that contains the SSLHandshakeException class name
		        // and both access and denied counts toward nlaCredProvider.
		        if (ex.indexOf(
		        			"javax.net.ssl.SSLHandshakeException".toLowerCase())
		        	>= 0)
			    {
		        	if (ex.indexOf("access") >= 0 && ex.indexOf("denied") >= 0)
		        	{
		        		nlaCredProvider++;
		        		
		        		if (nlaCredProvider > 1)
		        		{
		        			//Send notice about credential error
		        	         try	
		        	        	{	        
		        	         client.socket.sendScript("W.failedNLA(\"" + 
		        		        		  escapeScript(client.clipboard.host) + ":" + 
		        			        	  escapeScript(client.clipboard.port) + "\", \"" +
		        			        	  "\", 6);", false);
		        	        	}catch (Exception e1){}	        	         
		        			throw new UnknownHostException ("Wrong Network Level Authentication credentials!");	        			
		        		}
		        		// On the first such failure the protocol just tried is cached, when not
		        		// redirecting and nothing is cached yet.
		        		if (nlaCredProvider == 1 && !redirect && protocols == null)
				        {					
							protocols = new int[1];
							protocols[0] = securityProtocol;					
							
							synchronized(NSIOServer.extraSettings)
							{
								NSIOServer.extraSettings.put(sphostport, protocols);
							}					
						}
		        	}
			    }
		        if (++tries > 9)
       				throw new UnknownHostException ("Max connection tries exceeded!");
		        
       			if (!pauseIfNeeded()){
	           		 chooseProt = 1;
	           		 System.out.println("Failed during CredSSP negotiation, try now SSL: " + e.getMessage());
       			}
	       		continue;
       		}
       		
       		// With protocol 8 the server's 4-byte early user authorization result is read into
       		// header through readBuffer and counted, so the next receive starts at a packet
       		// boundary.
       		if (securityProtocol == 8)
       		{          			
       			ByteStream buffer1 = this.readBuffer;
       			DataInputStream in = this.input;
       			//skip the 4 byte early user authorization result
       			if (in != null && this.socket != null && !this.socket.isClosed ())
       			{
       				buffer1.rewind ();
       				in.readFully (header, 0, 4);
       				buffer1.getIntLe ();
	
       				if (countingBytes) byteCount += 4;
       			}
	
       			System.out.println("Connection established using CredSSP extended.");
       		}
       		else
       		{
       			System.out.println("Connection established using CredSSP.");
       		}

       		client.loggedIn = true;
       	}
       	else if (securityProtocol != 0)
       	{
       		//broken negotiation?
       		disconnect (true);
       		System.out.println("Unexpected protocol in negotiation response, got data = " + securityProtocol);

       		// Returns with rdpDataResult[0] still 0 and without updating client.lastError or the
       		// cache below.
       		return;
       	}
       	else
       	{
       		System.out.println("Connection established using plain RDP.");
       		client.loggedIn = true;
       	}
       	break;
   }	
	// Hands the negotiated protocol to the caller and stores it as client.lastError, which the
	// next connect compares with the cached value.
	securityProtocol = rdpDataResult[0] = securityProtocol;
	
	client.lastError = securityProtocol;
		
	// Stores the result only when no entry was found or stored earlier in this call, so an
	// existing entry is not replaced here.
	if (!redirect && protocols == null)
    {
		protocols = new int[1];
		protocols[0] = securityProtocol;
		
		synchronized(NSIOServer.extraSettings)
		{
			NSIOServer.extraSettings.put(sphostport, protocols);
		}
	}
  }
  
  /**
   * True, after a 500 ms sleep, only for an authenticated session; connect uses it to slow retries
   * and to keep the current protocol choice.
   */
  private boolean pauseIfNeeded ()
  {
    if (client.authenticated)
    {
      try{Thread.sleep (500);}catch (Exception e){}
      return true;
    }

    return false;
  }

  private static String escapeScript (Object value)
  {
    String s = String.valueOf (value);
    StringBuilder sb = new StringBuilder (s.length () + 16);
    for (int i = 0; i < s.length (); i++)
    {
      char c = s.charAt (i);
      if (c == '\\' || c == '"' || c == '\'' || c < 0x20 || c == 0x7f ||
          c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029)
        sb.append (String.format ("\\u%04x", (int) c));
      else
        sb.append (c);
    }
    return sb.toString ();
  }


  /**
   * Writes the message as built, header included, through sendBuffer; returns without writing once
   * output is null.
   */
  public final void sendRawPacket (ByteStream message) throws IOException
  {
    if (output == null) return;

    byte[] packet;

    int dataLen = message.getLength();
    packet = sendBuffer;
    if (packet.length < dataLen)
    {
      packet = new byte[dataLen];
      sendBuffer = packet;
    }

    message.getBytes(packet, 0, 0, dataLen);

    output.write (packet, 0, dataLen);
    output.flush ();
  }

  /**
   * Overwrites the 7 reserved bytes with a TPKT header carrying the total length and an X.224 data
   * header of length 2, then writes the whole message.
   */
  public final void sendDataPacket (ByteStream message) throws IOException
  {
    if (output == null) return;

    byte[] packet;

     int dataLen = message.getLength();
     packet = sendBuffer;
     if (packet.length < dataLen)
     {
       packet = new byte[dataLen];
       sendBuffer = packet;
     }

    // seek(0) is required because the payload was written after the reserved bytes.
    message.seek(0);
    message.putByte(protocolVersion);
    message.putByte(0);
    message.putShortBe(dataLen);
    message.putByte(2);
    message.putByte(dataTypeCode);
    message.putByte(sendFlags);

    message.getBytes(packet, 0, 0, dataLen);

    output.write (packet, 0, dataLen);
    output.flush ();
  }

  /**
   * Same framing as sendDataPacket, but it also returns when socket is null and copies through
   * encodeBuffer, leaving sendBuffer untouched.
   */
  public final void sendIfConnected (ByteStream message) throws IOException
  {
    if (socket == null || output == null)
      return;

    byte[] packet;

     int dataLen = message.getLength();
     packet = encodeBuffer;
     if (packet.length < dataLen)
     {
       packet = new byte[dataLen];
       encodeBuffer = packet;
     }

     message.seek(0);
     message.putByte(protocolVersion);
     message.putByte(0);
     message.putShortBe(dataLen);
     message.putByte(2);
     message.putByte(dataTypeCode);
     message.putByte(sendFlags);

     message.getBytes(packet, 0, 0, dataLen);

     output.write (packet, 0, dataLen);
     output.flush ();
  }

  /**
   * sig is the total packet length including the 4 header bytes already read, so for sig 300 it
   * reads 296 more; the header is put in front and the full packet copied into a new stream of
   * exactly sig bytes.
   */
  private ByteStream readPacket (ByteStream buffer, int sig, DataInputStream in)
    throws IOException
  {
    byte[] pBuf = receiveBuffer;
    if (pBuf.length < sig)
    {
      pBuf = new byte[sig];
      receiveBuffer = pBuf;
    }

    in.readFully (pBuf, 4, sig - 4);

    ByteStream s = new ByteStream (sig);

    receiveBuffer[0] = header[0];
    receiveBuffer[1] = header[1];
    receiveBuffer[2] = header[2];
    receiveBuffer[3] = header[3];

    s.putBytes(pBuf, 0, 0, sig);
    s.setLength(sig);

    s.seek(buffer.markStart ());

    return s;

  }
  
  /**
   * Same read as readPacket, but the stream is built on receiveBuffer itself, with the header
   * written in afterwards; fast-path packets reach decodeOrders this way, and the next read reuses
   * that array.
   */
  private ByteStream readPacketWrapped (ByteStream buffer, int sig, DataInputStream in)
  	throws IOException
  {
  	byte[] pBuf = receiveBuffer;
  	if (pBuf.length < sig)
  	{
  		pBuf = new byte[sig];
  		receiveBuffer = pBuf;
  	}
  	
  	in.readFully (pBuf, 4, sig - 4);
  	
  	ByteStream s = new ByteStream (pBuf, 0, sig);
  	
  	pBuf[0] = header[0];
  	pBuf[1] = header[1];
  	pBuf[2] = header[2];
  	pBuf[3] = header[3];
  	
  	s.setLength(sig);

  	s.seek(buffer.markStart ());
  	
  	return s;
  	
  }
  
  /**
   * Returns the next X.224 data packet positioned after its data header, or null when
   * disconnected. Fast-path packets, whose two low type bits are 0, are decoded inline and reading
   * continues until a TPKT packet arrives; a TPKT code other than the data type code throws
   * DecodeException.
   */
  public final ByteStream receivePacket () throws IOException, ProtocolException,
    DecodeException, RdpException
  {
    ByteStream data;

    ByteStream buffer = this.readBuffer;
    DataInputStream in = this.input;
    if (in == null) return null;

    do
    {
      buffer.rewind();
      in.readFully (header, 0, 4);

      int type = buffer.getByte();
      
      int sig;
      
      // A TPKT header carries a big-endian 16-bit length after a skipped byte; a fast-path header
      // has one length byte, or two when bit 7 is set, so 0x81 then 0x2C give (1 << 8) + 44 = 300.
      if (type ==  0x03)
      {
      	buffer.skip(1);
      	sig = buffer.getShortBe();
      }
      else
      {
      	sig = buffer.getByte();

      	if ((sig & 0x80) != 0)
      	{
      		int pk = sig & ~0x80;
      		pk = pk << 8;
      		sig = pk + buffer.getByte();
      	}
      }

      if (countingBytes) byteCount += sig;

      //fast-path packet, TPKT packets are handled below
      if ((type & 3) == 0)
      {
      	boolean more = (type & 0x80) != 0;
      	// Bytes already buffered beyond this packet, for example 500 available with sig 300 gives
      	// 204; a negative value means the packet was not fully buffered, so it is clamped to 0 and
      	// awftoo is set.
      	int addft = in.available () - (sig - 4);
      	
      	boolean awftoo = false;
      	
      	if (addft < 0)
      	{      		
			awftoo = true;
    		addft = 0;    		
    	}

          client.rdpChannel.decodeOrders(readPacketWrapped (buffer, sig, in), more);      	
      	
        int available = in.available ();
        int leftover = available - addft;   
        // The pause applies when client.rdpSender.h exceeds 40, or exceeds client.timeout while
        // the packet arrived whole and under 100 bytes remain. It waits about 1 ms per KB, cut so
        // at most 5 ms pass since the last read. For sig 10240 the delay is 10; with 3 ms elapsed
        // it drops to 7, is capped to 5, then cut to 2.
        int waiting = client.rdpSender.h;
        
        //throttle reading while the sender is busy
        if ((!awftoo && leftover < 100 && available < 100 && 
        		waiting > client.timeout) || waiting > 40)
        {
      	  int dly = sig / 1024;
      	  
      	  long now = System.currentTimeMillis();
      	  
      	  long msc = now - lastReadTime;
      	  
      	  if (msc < dly && msc < 6)
      	  {
      		  dly -= (int)msc;
      		  
      		  if (dly > 5)
      		  {
      			  dly = 5;
      		  }
        		   
	       	  if (msc + dly > 5)
			  {
				    dly = 5 - (int)msc;
			  }
	       	  
	      	  if (dly > 0)
				{
	      		  try {
	    			synchronized(this)
	    			{this.wait(dly);}
	    		} catch (Exception e1) {}
				}  
       	  }        	  
        }
        // Updated after every fast-path packet, paused or not, so the throttle measures the gap
        // between consecutive packets.
        lastReadTime = System.currentTimeMillis();
        
        continue;
      }

      // Only TPKT packets leave the loop; the skip passes the X.224 length byte so the next byte
      // read is the code.
      buffer = readPacket (buffer, sig, in);
      
      buffer.skip(1);
      break;
    } while (true);

    int lenOfType = buffer.getByte();
    if (lenOfType == dataTypeCode)
    {
      buffer.skip(1);
      data = buffer;
    }
    else
    {
      throw new DecodeException ("Expected DT got wrong: " + lenOfType);
    }

    return data;
  }

  /**
   * Same reading loop without throttling, used by connect for the confirm: the code byte goes to
   * status[0], and the stream is left after the rest of the header, 1 byte for data packets and 5
   * for others.
   */
  private ByteStream receiveWithStatus (int[] status)
    throws IOException, ProtocolException, DecodeException,
           RdpException
  {
    ByteStream data;

    ByteStream buffer = this.readBuffer;
    DataInputStream in = this.input;
    if (in == null) return null;

    do
    {
    	buffer.rewind();
    	in.readFully (header, 0, 4);

    	int type = buffer.getByte();

    	int sig;

    	if (type ==  0x03)
    	{
    		buffer.skip(1);
    		sig = buffer.getShortBe();
    	}
    	else
    	{
    		sig = buffer.getByte();
    		if ((sig & 0x80) != 0)
    		{
    			int pk = sig & ~0x80;
    			pk = pk << 8;
    			sig = pk + buffer.getByte ();
    		}
    	}

        if (countingBytes) byteCount += sig;

    	//fast-path packet, TPKT packets are handled below
    	if ((type & 3) == 0)
    	{
    		boolean more = (type & 0x80) != 0;          
    		client.rdpChannel.decodeOrders(readPacketWrapped (buffer, sig, in), more);
    		continue;
    	}

    	buffer = readPacket (buffer, sig, in);

    	break;
    } while (true);
    
    buffer.skip(1);
    status[0] = buffer.getByte();
    
    if (status[0] == dataTypeCode)
    {
    	buffer.skip(1);    
    }
    else
  	{
  		buffer.skip(5);
  	}
    data = buffer;

    return data;
  }

  public final int disconnect (boolean restart)
  {
    // Holding disconnectLock makes a concurrent second call see a null socket and return -10;
    // otherwise it returns 0 after waiting up to 100 ms on this object's monitor.
    synchronized (disconnectLock)
    {
      if (socket == null)
      {
        System.out.println ("RdpSocket null");
        return -10;
      }
      
      if (client != null)
      {
    	 synchronized(client.inputLock)
         {      
           client.stopped = false;
         }
      }

      System.out.println ("Real disconnect!");

      try
      {
          synchronized(this)
          {this.wait (100);}
      } catch (Exception e){}

      // Each close is guarded on its own so one failure does not stop the others, and all three
      // fields end null, making later sends no-ops and receives return null.
      try{if (output != null) output.flush ();}catch (IOException e){}
      try
      {
        if (input != null) input.close ();
        input = null;
      }catch (IOException e){}
      try
      {
        if (output != null)  output.close ();
        output = null;
      }catch (IOException e){}
      try
      {
        if (socket != null)  socket.close ();
      }catch (IOException e){}

      input = null;
      output = null;
      socket = null;
    }
    return 0;
  }

  /**
   * Like disconnect, but first sends an 11-byte disconnect request: TPKT length 11, X.224 length 6
   * (11 - 5, as in connect), the reason code, two zero references and a zero class byte.
   */
  public final int disconnectWithNotice ()
  {
    synchronized (disconnectLock)
    {
      if (socket == null)
      {
        System.out.println ("RdpSocket null");
        return -10;
      }
      
      if (client != null)
      {
    	 synchronized(client.inputLock)
         {      
           client.stopped = false;
         }
      }

      System.out.println ("Real disconnect!");

      try
      {
        //X.224 disconnect request
        ByteStream data1 = new ByteStream(11);
        byte[] buffer1 = new byte[11];
        data1.putByte(protocolVersion);
        data1.putByte(0);
        data1.putShortBe(11);
        data1.putByte(6);
        data1.putByte(disconnectReason);
        data1.putShortBe(0);
        data1.putShortBe(0);
        data1.putByte(0);
        data1.getBytes(buffer1, 0, 0, 11);
        output.write (buffer1, 0, 11);
        output.flush();
        data1.release();
      } catch (IOException e) {}

      try
      {
          synchronized(this)
          {this.wait (100);}
      } catch (Exception e){}

      try{if (output != null) output.flush ();}catch (IOException e){}
      try
      {
        if (input != null) input.close ();
        input = null;
      } catch (IOException e){}
      try
      {
        if (output != null) output.close ();
        output = null;
      } catch (IOException e){}
      try
      {
        if (socket != null) socket.close ();
      } catch (IOException e){}

      input = null;
      output = null;
      socket = null;
    }
    return 0;
  }

  /**
   * Returns the socket unchanged; subclasses can override it, and connect treats any exception it
   * throws as a failed SSL attempt and retries.
   */
  protected Socket wrapWithSsl (Socket socket)
      throws IOException, KeyManagementException, NoSuchAlgorithmException
  {
    return socket;
  }

  /**
   * Does nothing here; connect calls it for protocols 2 and 8, or before the request when a shell
   * value is set, and treats any exception as a failed CredSSP attempt.
   */
  protected void performCredSsp (Socket socket)
  {
  }
}
