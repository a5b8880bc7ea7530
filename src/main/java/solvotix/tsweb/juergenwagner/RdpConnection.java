/*
 * Opens the TCP connection to the RDP server and can layer TLS or a CredSSP handshake over it,
 * replacing the socket and its data streams each time. openSocket applies keep-alive, no-delay and
 * receive-buffer options from NSIOServer, treating loopback and private addresses as local. It may
 * also connect through a randomly chosen 127.x.y.z address. wrapWithSsl accepts whatever
 * certificate the server presents and logs the negotiated cipher suite, protocol and RSA key size.
 */
package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.NSIOServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class RdpConnection extends SocketConnection {
	/**
	 * Shared by every connection; its single entry accepts any certificate chain.
	 */
	private static TrustManager[] trustManagers;
    static {
        trustManagers = new TrustManager[1];
        trustManagers[0] = new TrustAllCertificates();
    }
    
    public RdpConnection(RdpSession rdpSession) {
        super(rdpSession, false);
        return;
    }
    
    @Override
    protected final void openSocket(InetAddress address, final int port) throws IOException {
        if (this.socket != null) {
            // Closes any earlier socket before a new one replaces it.
            this.disconnect(true);
        }
        this.socket = new Socket();
        if (NSIOServer.tcpKeepAlive) {
			try {
				this.socket.setKeepAlive(true);
			} catch(final Exception ex) {}
		}
		// Records that no-delay is already set, so the local-address case below does not set it a
		// second time.
		boolean bl=false;
		if (NSIOServer.tcpNoDelayClient) {
			try {
				this.socket.setTcpNoDelay(true);
				bl=true;
				System.out.println("No tcp delay to rdp server!");
			} catch(final Exception ex) {
				System.out.println("Failed to set tcp delay!");
			}
		}
		if (NSIOServer.localReceiveBufferSize > 0 || NSIOServer.tcpNoDelayLocalhost) {
			final String lclAddr = address.getHostAddress();
			// private and loopback ranges count as local
			boolean nonLocal = true;
			if (lclAddr.startsWith("10.") || lclAddr.startsWith("127.") || lclAddr.startsWith("192.168.")) {
				nonLocal = false;
			} else if (lclAddr.startsWith("172.")) {
				final String lclSub = lclAddr.substring(4);
				final int lclPos = lclSub.indexOf(".");
				if (lclPos >= 0) {
					try {
						final int code = Integer.parseInt(lclSub.substring(0,lclPos));
						if (code > 15 && code < 32) {
							nonLocal = false;
						}
					} catch(final Exception ex) {
						nonLocal=true;
					}
				}
			}
			if (!nonLocal && NSIOServer.localReceiveBufferSize > 0) {
				try {
					this.socket.setReceiveBufferSize(NSIOServer.localReceiveBufferSize);
					System.out.println("RDP local: "+lclAddr+" limit receive: "+NSIOServer.localReceiveBufferSize);
				} catch(final Exception ex) {}
			}
			if (!nonLocal && !bl && NSIOServer.tcpNoDelayLocalhost) {
				try {
					this.socket.setTcpNoDelay(true);
					System.out.println("Set tcp no delay for localhost!");
				} catch(final Exception ex) {
					System.out.println("Failed to set tcp delay!");
				}
			}
		}
		// client.language holds an address string here: an earlier random pick is reused, or any
		// value longer than eight characters becomes the target address.
		String ipaddr = this.client.language;
		if (NSIOServer.randomLocalRdp) {
			try {
				if (ipaddr.length() <= 0 && address.getHostAddress().startsWith("127.")) {
					// pick a random loopback address for the local RDP connection
					final Random rand = new Random();
					int ip1 = 0;
					int ip2 = 0;
					int ip3 = 0;
					for(int xv = 0; xv < 10; xv++) {
						ip1 = rand.nextInt(255);
						if (ip1 >= 0) {
							ip2 = rand.nextInt(255);
							if (ip2 >= 0) {
								ip3 = rand.nextInt(255);
								if (ip3 >= 0) {
									if ((ip1 != 0 || ip2 != 0 || ip3 >= 10) && (ip1 != 255 || ip2 != 255 || ip3 != 255)) {
										ipaddr = "127."+ip1+"."+ip2+"."+ip3;
										break;
									}
								}
							}
						}
					}
					// A picked "127.a.b.c" has at least nine characters, so this holds whenever a
					// pick was made and fails when all ten tries were skipped.
					if (ipaddr.length() > 8) {
						try {
							InetAddress rdpAdr=InetAddress.getByName(ipaddr);
							address=rdpAdr;
							this.client.language=ipaddr;
						} catch(Exception ex) {}
					}
				} else if (ipaddr.length() > 8) {
					try {
						InetAddress rdpAdr=InetAddress.getByName(ipaddr);
						address=rdpAdr;
					} catch(Exception ex) {}
				}
			} catch(final Exception ex) {}
		}
        // The connect attempt times out after 3000 ms.
        this.socket.connect(new InetSocketAddress(address, port), 3000);
        System.out.println("Socket: "+this.socket.getLocalSocketAddress().toString()+" > "+this.socket.getRemoteSocketAddress().toString());
        return;
    }
    
    @Override
    protected final Socket wrapWithSsl(final Socket plainSocket) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        final SSLContext sslContext = SSLContext.getInstance("SSL");
        SecureRandom secR;
        try {
            // Falls back to the default SecureRandom when SHA1PRNG is unavailable.
            secR=SecureRandom.getInstance("SHA1PRNG");
        } catch(final Exception secE) {
            secR=new SecureRandom();
        }
        sslContext.init(null, RdpConnection.trustManagers, secR);
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        // The TLS socket wraps the already-connected one and, with autoClose true, closes it when
        // closed itself; socket and streams are replaced so later reads and writes go through TLS.
        final SSLSocket sslSocket = (SSLSocket)sslSocketFactory.createSocket(plainSocket, plainSocket.getInetAddress().getHostAddress(), plainSocket.getPort(), true);
        sslSocket.setUseClientMode(true);
        this.socket = sslSocket;
        this.input = new DataInputStream(sslSocket.getInputStream());
        this.output = new DataOutputStream(sslSocket.getOutputStream());
        // getSession runs the handshake if it has not happened yet; the first peer certificate is
        // the server's own.
        final SSLSession sess = sslSocket.getSession();
        final Certificate cert = sess.getPeerCertificates()[0];
        if (cert.getPublicKey() instanceof RSAPublicKey) {
            final RSAPublicKey rsaPubKey = (RSAPublicKey)cert.getPublicKey();
            System.out.println("RDP encryption: "+sess.getCipherSuite()+" > RSA key size: "+rsaPubKey.getModulus().bitLength()+" "+sess.getProtocol());
        } else {
            System.out.println("RDP encryption: "+sess.getCipherSuite()+" "+sess.getProtocol());
        }
        return (Socket)sslSocket;
    }
    
    /**
     * Hands the plain socket and the session's stored host, user, password, domain and shell to
     * Mark.connector.connect, which must return socket, input and output in that order as an
     * Object array. Any failure is rethrown as a plain Exception carrying only the message, which
     * rethrow lets escape unchecked.
     */
    @Override
    protected final void performCredSsp(final Socket plainSocket) {
        try {
            try {
                final Object[] obj = (Object[]) Mark.connector.connect(this.client, plainSocket, this.client.clipboard.rdpHost, this.client.clipboard.rdpUser, this.client.clipboard.rdpPassword, this.client.clipboard.rdpDomain, this.client.clipboard.rdpShell);
                this.socket = (Socket)obj[0];
                this.input = (DataInputStream)obj[1];
                this.output = (DataOutputStream)obj[2];
                return;
            } catch (final Exception connectEx) {
                throw new Exception(connectEx.getMessage());
            }
        }
        catch (final Throwable thrown) {
            throw RdpConnection.<RuntimeException>rethrow(thrown);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown as is and the method never returns
        // normally.
        throw (T) thrown;
    }
}
