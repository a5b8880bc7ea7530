/*
 * Runs one client logon on its own thread, from argument checks to the teardown after the remote
 * session ends. The argument vector is first parsed flag by flag: it picks the target kind, checks
 * screen size and computer name, resolves the print server URL and optionally swaps the login for
 * stored Windows credentials. A hash is then looked up in WebSocketServerHandler.sessionsById.
 * When a live earlier session is found and does not answer, the new connection is grafted onto it.
 * Otherwise a new Rdesktop or Vpn session is built and connected in a loop while restarts are
 * requested. Shared static maps in WebSocketServerHandler and NSIOServer carry state between
 * handlers, and some updates are guarded by WebSocketServerHandler.lock, sessionLock or the old
 * session's monitor. Most rejections send a browser error script, wait so it can arrive, then
 * close the session and drop the reference.
 */
package com.selranex.socketjw;

import com.selranex.socketjw.codec.Base64Codec;
import com.dramerio.vpn.Vpn;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.jboss.netty.handler.codec.http.HttpRequest;

import solvotix.tsweb.juergenwagner.Rdesktop;

/**
 * One instance serves a single run: run reads and rewrites the session, args and script fields,
 * and nulls session and args when it finishes.
 */
final class RequestHandler implements Runnable {
	
	/**
	 * The client connection; releaseSession and the end of run set it to null, so nothing may use
	 * it after those points.
	 */
	private ClientSession session;
	/**
	 * Flag/value pairs such as "-u", "<value>", with the target host[:port] always read from the
	 * last element; run decodes and rewrites values in place and may replace the array with a copy
	 * two elements longer.
	 */
	private String[] args;
	/**
	 * Browser script sent after setup; VNC and Hyper-V logons append W.setVnc() to it before it is
	 * stored on the remote session.
	 */
	private String script;
	/**
	 * Platform path separator, identical to the local separator read again inside run.
	 */
	private String separator = System.getProperty("file.separator");
	
	RequestHandler(ClientSession session, String[] args, String script) {		
		this.session = session;
		this.args = args;
		this.script = script;
	}

	private String getSeparator() {
		return separator;
	}
	
	/**
	 * Drops only this handler's reference; every caller closes the session itself before calling
	 * this and then returns.
	 */
	private void releaseSession() {
		session = null;
	}

	/**
	 * All work happens in this one method: early returns reject the client, the hash branch
	 * restores an older session, and the remaining path blocks in the connect loop until the
	 * remote session ends, then cleans up shared maps and directories.
	 */
	@Override
	public final void run() {		
		boolean upnLogon = false;
		boolean ltonly = false;
		boolean ltonly2 = false;
		boolean printDirArgsDeactivated = false;
		boolean vncLogon = false;
		boolean hyperv = false;
		String v64suffix = "";
		// The target prefix is matched case-insensitively and stripped: "vnc:host" sets vncLogon,
		// "rdp:host" just becomes "host", and a "hyperv:" value only turns into a Hyper-V logon
		// when its id part has exactly 36 characters.
		String target = this.args[this.args.length-1];
		String userScript = "";
		String defaultUser = "";
		if (target.toLowerCase().startsWith("vnc:")) {
			vncLogon = true;
			target = target.substring(4);
		} else if (target.toLowerCase().startsWith("rdp:")) {
			// Any target without one of these prefixes passes through unchanged and is treated as
			// RDP later.
			target = target.substring(4);
		} else if (target.toLowerCase().startsWith("hyperv:")) {
			String v64hrep = target.substring(7);
			
			// "hyperv:<36 character id>[:host]"
			int sepa = v64hrep.indexOf(":");
			if (sepa >= 0) {
				v64suffix = v64hrep.substring(0, sepa);
				if(v64suffix.length() == 36) {
					hyperv = true;
					target = v64hrep.substring(sepa + 1);
					if(target.length() <= 0) {
						target = "127.0.0.1";
					}
				} else {
					// An id of the wrong length leaves hyperv false and target still holding the
					// full "hyperv:..." text, so it is then handled as a plain RDP host string.
					v64suffix = "";
				}
			} else if(v64hrep.length() == 36) {
				hyperv = true;
				v64suffix = v64hrep;
				target = "127.0.0.1";
			}
		}
		// Writes the stripped host back so that connect later receives a plain host[:port] instead
		// of the prefixed form.
		this.args[this.args.length-1] = target;
		
		// Index of the -p value inside args, or -1; it lets found credentials overwrite the
		// password in place and must shift by 2 whenever two elements are prepended.
		int tspOpenPort = -1;
		boolean credentialsFound = false;
		String webPassword = "";
		// Holds the Base64-decoded -p value; it is compared with the stored web password and
		// handed to the Vpn constructor.
		String vm64_iv = "";
		String winPassword = "";
		String plain64Str = "";
		if (vncLogon || hyperv) {
			this.script = this.script + "W.setVnc();";
		}
		RemoteSession remoteSession = null;
		String uniqueName = "";
		String printUrl = "";
		String hash = "";
		PrintJob printJob = null;
		String runTimeVersion = "";		
		boolean forceDirPerUser = false;
		String login = "";
		// 1 unless "-O no" was sent; 0 blanks the login and marks the session as having no user
		// directories.
		int userDirsEnabled = 1;
		String separator = System.getProperty("file.separator");
		// Sixteen characters, one per tile of a 4x4 grid; the all-'1' value selects the prebuilt
		// key preload script instead of composing an image.
		String pos = "0000000000000000";
		// Root for every downloads path built below; doubled separators from getUserDir are
		// collapsed so the prefix comparison in the path check lines up.
		String globalPass = ChannelUtil.replace(NSIOServer.getUserDir(), separator + separator, separator);	
		// Maximum XHR response size for polling sessions; -W can raise it but never set it below
		// 10000.
		int defaultLen = 40000;
		// Set by "-X no" and forced on for VNC and Hyper-V; when true no PrintJob is started and
		// printDirArgs is filled instead.
		boolean allgone = false;
		// Counts -Y flags; only the first is processed, later ones are skipped with a log line.
		int yuser = 0;
		String domain = "";
		String errorMessage = "";
		String errorScript = "";
		String[] printDirArgs = null;
		// Becomes 1 when the local print URL was rewritten to this server's web host; it travels
		// as the string at printDirArgs[6].
		int printUrlFixed = 0;
		
		// The else branch at the end rejects the client with W.errorLateLogon(31) when these
		// preconditions fail.
		if ((WebSocketServerHandler.pendingEntries != null) && (this.args != null) && (this.args.length > 0)) {
			try {
				if (WebSocketServerHandler.pendingEntries != null) {
					// domain values arrive Base64 encoded
					for (int i = 0; i < this.args.length; i++) {
						if ((this.args[i]).equals("-d")) {
							i++;
							if((i < this.args.length) && (this.args[i].length() > 0)) {
								try {
									this.args[i] = new String(Base64Codec.decode(this.args[i]), "UTF-8");
								} catch (Exception exarg0) {}
							}
						}
					}
					
					// Main pass: each recognised flag advances i to consume its value, and the i <
					// length checks keep a trailing flag from reading past the end.
					for (int i = 0; i < this.args.length; i++) {
						
						if ((this.args[i]).equals("-g")) {
							i++;
							if(i < this.args.length) {
								// Resolution format "WxH" with optional ";..." tail, e.g.
								// "1280x720;1" gives 1280 and 720; the tail is ignored.
								String resol = (this.args[i]);	
								int semico = resol.indexOf(";");
								if(semico >= 0) {
									resol = resol.substring(0, semico);
								}
								int xp = resol.indexOf("x");
								String failScript = "";
								boolean failed = false;
								if(xp >= 0) {
									String ax = (resol).substring(0, xp);
									String ay = (resol).substring(xp+1);
									int xx = 0;
									int yy = 0;
									// A part that does not parse stays 0, so "abcx720" ends up
									// rejected by the 50-pixel minimum rather than by an
									// exception.
									try {
										xx = Integer.parseInt(ax);
										yy = Integer.parseInt(ay);
									} catch (Exception ent) {}
									// Either side under 50 asks the browser to reset and reload; a
									// value with no 'x' at all gets W.errorLateLogon(20) instead.
									if ((xx < 50) || (yy < 50)) {										
										failed = true;
										failScript = "W.resetWinname();W.R_E_L();";
										System.out.println("Exception dimensions, try to reload! " + this.args[i]);		
									}
								} else {
									failed = true;
									failScript = "W.errorLateLogon(20);";
								}
								if (failed) {
									this.session.sendScript(failScript,false);
									
									// The pause gives the browser time to receive the script
									// before the channel is closed; the other rejection paths use
									// the same pattern.
									try { Thread.sleep(2500L); } catch (Exception excptt) {}				
									this.session.close();
									releaseSession();
									return;
								}
							}
						} else if ((this.args[i]).equals("-n")) {
							i++;
							if(i < this.args.length) {
								uniqueName = (this.args[i]);

								int num = 0;
								// A valid name is 15 to 18 characters, starts with '.', contains
								// no other '.', and the rest uses only A-Z and 0-9; e.g.
								// ".AB12CD34EF56GH7" passes, while a lowercase letter anywhere
								// fails.
								if ((uniqueName.length() < 15) || (uniqueName.length() > 18) ||
								    (uniqueName.indexOf(".",1) >= 0) || !uniqueName.startsWith(".")) {
									num = 1; 
								}								
								
								if(num == 0) {
									String alf = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";									
									String wmx = uniqueName.substring(1);
									for (int ik = 0; ik < wmx.length(); ik++) {									
										if (alf.indexOf(wmx.charAt(ik)) < 0) {
											num = 1;		
											break;
										}
									}				
								}
								
								// Any violation closes the logon with W.errorLateLogon(31).
								if (num != 0) {
									System.out.println("Lame computer name: " + uniqueName);
									this.session.sendScript("W.errorLateLogon(31);",false);
									
									try { Thread.sleep(2500L); } catch (Exception excptt) {}		
									
									this.session.close();									
									releaseSession();
									return;
								}
							}
						} else if ((this.args[i]).equals("-W")) {
							i++;
							if(i < this.args.length) {
								try {
									// The first character is dropped and the number after the
									// first ':' is used; ":25000" gives 25000, ":5000" is raised
									// to 10000, and an unparsable number resets to 40000; with no
									// ':' the default stays.
									String x = this.args[i];
									String y = "";
									x = x.substring(1);
									int ay = x.indexOf(":");
									if(ay >= 0) {
										y = x.substring(ay + 1);																				
										defaultLen = Integer.parseInt(y);
										if(defaultLen < 10000) {
											defaultLen = 10000;
										}
									}									
								} catch (Exception e) {defaultLen=40000;}
							}
						} else if ((this.args[i]).equals("-p")) {
							i++;
							if(i < this.args.length) {
								try {
									// Failed decoding keeps the raw value, so the index and
									// vm64_iv record whatever text ends up in the slot.
									this.args[i] = new String(Base64Codec.decode(this.args[i]), "UTF-8");
								} catch (Exception exarg0) {}
								tspOpenPort = i;
								vm64_iv = this.args[i];
							}
						} else if ((this.args[i]).equals("-Y")) {
							// The counter grows before the index check, so the second and later -Y
							// flags are only logged, yet i still advances past their value.
							yuser ++;
							i++;
							
							if(yuser > 1) {
								System.out.println("-Y parameter to oft");
							} else if(i < this.args.length) {
								// an optional separate print server follows after "[()]"
								String gdx = "";
								// lastIndexOf means the split happens at the final "[()]", so
								// earlier markers stay inside the main URL.
								int g100 = this.args[i].lastIndexOf("[()]");
								if(g100 >= 0) {
									gdx = (this.args[i]).substring(g100 + 4);									
									this.args[i] = (this.args[i]).substring(0, g100);
									for(int g100i = 0;g100i < 10;g100i++) {
									try {
										String gdx2 = gdx;
										int gdm = gdx.indexOf(":", 6);										
										if(gdm >= 0) {
											int gdm3 = gdx2.indexOf("/", gdm);
											
											if(gdm3 >= 0) {												
												gdx2 = gdx2.substring(0,gdm3);
												int iii = gdx2.lastIndexOf(":");
												// Only one port colon left in the host part, so
												// nothing more to strip.
												if(gdx2.indexOf(":", 6) == iii) {
													break;
												}
												if(iii >= 0) {
													// With a path present, the cut keeps everything up
													// to the last port colon plus "/" and appends the
													// text that followed the host part.
													String ix1 = gdx2.substring(0,iii) + "/";
													gdx = ix1 + gdx.substring(gdx2.length());
													System.out.println("Print server error, to many ports given: " +
																gdx2 +
														"\r\nFIXED TO: " + ix1);
												} else {
													break;
												}												
											} else {											
												int iii = gdx2.lastIndexOf(":");
												if(gdx2.indexOf(":", 6) == iii) {
													break;
												}
												if(iii >= 0) {
													String ix1 = gdx2.substring(0, iii);
													gdx = ix1;
													System.out.println("Print server error, to many ports given: " +
																gdx2 +
														"\r\nFIXED TO: " + ix1);
												} else {
													break;
												}
											}
										} else { 
											break;
										}
									} catch (Exception ege) {
										break;
									}
									}
								}
								// Same port clean-up as above, applied to the main URL itself
								// instead of the separate print server.
								for(int g1z = 0;g1z < 10;g1z++) {
									try {
										String gdx2 = (this.args[i]);
										int gdm = gdx2.indexOf(":", 6);
										if(gdm >= 0) {
											int gdm3 = gdx2.indexOf("/", gdm);
											
											if(gdm3 >= 0) {												
												gdx2 = gdx2.substring(0,gdm3);
												int iii = gdx2.lastIndexOf(":");
												if(gdx2.indexOf(":", 6) == iii) {
													break;
												}
												if(iii >= 0) {
													String ix1 = gdx2.substring(0,iii) + "/";
													this.args[i] = ix1 + (this.args[i]).substring(gdx2.length());
													System.out.println("Server error, to many ports given: " +
																gdx2 +
														"\r\nFIXED TO: " + ix1);
												} else {
													break;
												}												
											} else {											
												int iii = gdx2.lastIndexOf(":");
												if(gdx2.indexOf(":", 6) == iii) {
													break;
												}
												if(iii >= 0) {
													String ix1 = gdx2.substring(0,iii);
													this.args[i] = ix1;
													System.out.println("Server error, to many ports given: " +
																gdx2 +
														"\r\nFIXED TO: " + ix1);
												} else {
													break;
												}
											}
										} else { 
											break;
										}
									} catch (Exception egg) {
										break;
									}
								}
								
								// A local print URL with no separate print server is checked
								// against this machine, because a browser-side localhost address
								// may not be reachable from here as given.
								if((gdx.length() <= 0) && ((this.args[i].startsWith("http://localhost:")) || 
									(this.args[i].startsWith("https://localhost:")) ||
									(this.args[i].startsWith("http://127.")) ||
									(this.args[i].startsWith("https://127.")))) {
									// https is downgraded to http for the probes below.
									if(this.args[i].startsWith("https:")) {
										this.args[i] = "http:" + (this.args[i]).substring(6);
									}
									int idts = (this.args[i]).indexOf("//",1) + 2;
									int iter = (this.args[i]).indexOf(":",idts);
									if(iter >= 0) {
										String xh = (this.args[i]).substring(idts,iter);
										// When a local host address is configured it replaces the
										// host, and the port position is searched again because
										// the string length changed.
										if(NSIOServer.localHostAddress.length() > 0) {
											this.args[i] = ChannelUtil.replace(
												this.args[i], xh + ":",
												NSIOServer.localHostAddress + ":");
											xh = NSIOServer.localHostAddress;
											iter = (this.args[i]).indexOf(":",idts);
										}
										String sport = (this.args[i]).substring(iter+1);
										iter = sport.indexOf("/");
										if(iter >= 0) {
											sport = sport.substring(0,iter);
										}
										int portHttps;
										try {
											portHttps = Integer.parseInt(sport);
										} catch (Exception ee) {
											portHttps = -1;
										}
										if(portHttps > 0) {
											// Results are cached per port in clientParams, so a
											// known port reuses the earlier decision without
											// probing again.
											String knownUrl = NSIOServer.clientParams.get(portHttps + "");
											if(knownUrl != null) {
												String strold = this.args[i];
												this.args[i] = knownUrl;
												if(!this.args[i].equals(strold)) {
													System.out.println("Printing server address changed " + strold +
														" and real " + this.args[i]);
													printUrlFixed = 1;
												}
											} else {
												System.out.println("Check ping local server: " +
													(NSIOServer.localHostAddress.length() > 0 ? NSIOServer.localHostAddress : "127.0.0.1") +
													":" + portHttps);
												// A reachable port is read at "/w0jw/" and compared
												// with this server's session UUID: a match means the
												// URL points at this server and is rewritten to
												// webHost:webPort, a mismatch leaves it alone.
												if(NSIOServer.isPortOpen(NSIOServer.localHostAddress.length() > 0 ? NSIOServer.localHostAddress : "127.0.0.1", portHttps)) {
													
													String kto = NSIOServer.sessionUuid;
													
													String gfmx = this.args[i] + "/w0jw/";
													System.out.println("Read local print link: " + gfmx);
													ByteArrayOutputStream auth = ChannelUtil.readUrl(gfmx);
													System.out.println("Result read: " + auth);
													if(auth != null) {
														String xw = auth.toString();
														if(xw.equals(kto) && (kto.length() > 0)) {												
															String strold = this.args[i];
															this.args[i] = ChannelUtil.replace(
																this.args[i], xh + ":" + portHttps,
																NSIOServer.webHost + ":" + NSIOServer.webPort);																						
															System.out.println("Printing server matches " + strold +
																" and real " + this.args[i]);
															printUrlFixed = 1;
														} else {
															System.out.println("Printing server unchanged " + this.args[i]);
														}
													} else {
														// No answer from the read is treated like a mismatch
														// in type and the URL is still moved to this
														// server's web host and port.
														String strold = this.args[i];
														this.args[i] = ChannelUtil.replace(
															this.args[i], xh + ":" + portHttps,
															NSIOServer.webHost + ":" + NSIOServer.webPort);
														System.out.println("Potential webserver is not of html5 type\r\nFix port " +
																strold + " and real " + this.args[i]);
														printUrlFixed = 1;
													}													
												} else {
													// A closed port also moves the URL to this server's
													// web host and port.
													String strold = this.args[i];
													this.args[i] = ChannelUtil.replace(
														this.args[i], xh + ":" + portHttps,
														NSIOServer.webHost + ":" + NSIOServer.webPort);
													System.out.println("Printing server fixed port " + strold +
														" and real " + this.args[i]);
													printUrlFixed = 1;
												}	
												
												// Only the first result per port is stored, so
												// handlers that race here do not overwrite one
												// another.
												synchronized (WebSocketServerHandler.lock) {											
													if(NSIOServer.clientParams.get(portHttps + "") == null) {											
														NSIOServer.clientParams.put(portHttps + "", this.args[i]);
													}										
												}
											}
										}
									}
								} else {
								
									// Remote print servers are asked for a subfolder at
									// "/w0j/subfolder"; the original URL (gfmx) is the cache key
									// in clientParams.
									String gfm = this.args[i] + "/w0j/subfolder";
								
									String gfmx = this.args[i];
									String cachedUrl = NSIOServer.clientParams.get(this.args[i]);
								
									// Only uncached URLs are probed; a URL without an explicit
									// port never gets a read and is cached as "".
									if(cachedUrl == null) {									
										ByteArrayOutputStream rdata = null;
										int idts = (this.args[i]).indexOf("//",1) + 2;											
										int iter = (this.args[i]).indexOf(":",idts);
										if(iter >= 0) {
											String xh = (this.args[i]).substring(idts,iter);											
											String sport = (this.args[i]).substring(iter+1);
											iter = sport.indexOf("/");
											if(iter >= 0) {
												sport = sport.substring(0,iter);
											}												
											
											int portHttps;
											try {
												portHttps = Integer.parseInt(sport);
											} catch (Exception ee) {
												portHttps = -1;
											}
										
											// A host part cut at a backslash or slash leaves just
											// the host name for the port probe.
											iter = xh.indexOf("/");
											if(iter == -1) {
												iter = xh.indexOf("\\");
											}
											if(iter >= 0) {
												xh = xh.substring(0,iter);
											}
											
											if((portHttps > 0) && (xh.length() > 0)) {
												System.out.println("Check ping remote server: " + xh + ":" + portHttps);
												if(NSIOServer.isPortOpen(xh, portHttps)) {
													System.out.println("Read print link: " + gfm);
													rdata = ChannelUtil.readUrl(gfm);
													System.out.println("Result read: " + rdata);
												} else {
													// If the given port is closed, the scheme default
													// (80 or 443) is tried, and on success the URL's
													// port is replaced by it before the subfolder is
													// read.
													int defaultp = 80;
													if(this.args[i].startsWith("https:")) {
														defaultp = 443;
													}
													System.out.println("Check ping failed, try default port: " + xh + ":" + defaultp);
													if(NSIOServer.isPortOpen(xh, defaultp)) {
														String strold = this.args[i];
														this.args[i] = ChannelUtil.replace(
															this.args[i], xh + ":" + portHttps,
															xh + ":" + defaultp);																						
														System.out.println("Printing remote server fixed port " + strold +
															" and real " + this.args[i]);	
															
														String gfmz = this.args[i] + "/w0j/subfolder";																													
														System.out.println("Read print link: " + gfmz);
														rdata = ChannelUtil.readUrl(gfmz);
														System.out.println("Result read: " + rdata);															
													} else {
														System.out.println("Failed to read print link: " + gfm);
													}
												}
											}
										}
									
										if(rdata != null) {
											String ax = rdata.toString();
											if((ax.length() > 1) && 
												(ax.endsWith("/") || ax.endsWith("\\"))) {												
												if(!(this.args[i]).endsWith("/")) {
													this.args[i] += "/";													
												}
												this.args[i] += ax.substring(0, ax.length() - 1);
												System.out.println("Fixed print subpath: " + this.args[i]);												
											} else {
												System.out.println("No print subpath used: " + this.args[i]);
											}
											
											// A stored "" marker from an earlier failed read is
											// replaced by this successful result; a non-empty
											// earlier entry is kept.
											synchronized (WebSocketServerHandler.lock) {
												String dcon = NSIOServer.clientParams.get(gfmx);
												if(dcon != null) {
													if(dcon.length() <= 0) {
														dcon = null;														
														NSIOServer.clientParams.remove(gfmx);
													}
												}
												
												if(dcon == null) {													
													NSIOServer.clientParams.put(gfmx, this.args[i]);
												}
											}
										} else {										
											// A failed read records "" so later requests skip the
											// probe and keep the URL as given.
											synchronized (WebSocketServerHandler.lock) {
												String dcon = NSIOServer.clientParams.get(gfmx);
												if(dcon == null) {													
													NSIOServer.clientParams.put(gfmx, "");
												}
											}
										}										
									} else {										
										// Only a cached entry that looks like a URL replaces the
										// argument; the "" marker leaves it untouched.
										if((cachedUrl.length() > 0) && (cachedUrl.startsWith("http"))) {
											this.args[i] = cachedUrl;
											System.out.println("Fixed print subpath: " + this.args[i]);
										}
									}
								}
								
								// The cleaned main URL is the print URL unless a separate print
								// server was given after "[()]".
								printUrl = this.args[i];
								if(gdx.length() > 0) {
									printUrl = gdx;
								}
							}
						} else if ((this.args[i]).equals("-H")) {
							i++;
							if(i < this.args.length) {
								hash = this.args[i];
								// The hash both tags this session and is the key used below to
								// find an earlier session for the same browser.
								this.session.setHash(hash);
							}
						} else if ((this.args[i]).equals("-M")) {
							i++;
							if(i < this.args.length) {
								// Compared later with the fixed expected version; any other value,
								// including none, ends the logon.
								runTimeVersion = this.args[i];
								System.out.println("Version recognized: " + runTimeVersion);
							}
						} else if ((this.args[i]).equals("-5")) {
							i++;
							if(i < this.args.length) {
								printDirArgsDeactivated = this.args[i].equalsIgnoreCase("yes");
							}
						} else if ((this.args[i]).equals("-X")) {
							i++;
							if(i < this.args.length) {
								allgone = this.args[i].equalsIgnoreCase("no");
							}
						} else if ((this.args[i]).equals("-B")) {
							i++;
							if(i < this.args.length) {
								// Only affects the free-memory threshold below, where it can lower
								// the minimum to 50 MB.
								ltonly2 = (this.args[i]).startsWith("yes1");
							}
						} else if ((this.args[i]).equals("-D")) {
							i++;
							if(i < this.args.length) {
								forceDirPerUser = this.args[i].equalsIgnoreCase("yes");
							}
						} else if ((this.args[i]).equals("-J")) {
							i++;
							if(i < this.args.length) {
								// Values of any other length keep the all-zero pattern.
								if ((this.args[i]).length() == 16) {
									pos = this.args[i];
								}
							}
						} else if ((this.args[i]).equals("-@")) {
							// The following element is consumed without being read, and only a
							// fixed notice is logged.
							i++;
							System.out.println("Copyrights by John Doe, john.doe@mail.example");
						} else if ((this.args[i]).equals("-9")) {
							i++;
							if(i < this.args.length) {
								upnLogon = this.args[i].equalsIgnoreCase("yes");
							}
						} else if ((this.args[i]).equals("-O")) {
							i++;
							if(i < this.args.length) {
								if((this.args[i]).equalsIgnoreCase("no")) {
									userDirsEnabled = 0;
								}
							}
						} else if ((this.args[i]).equals("-u")) {
							i++;
							if(i < this.args.length) {
								try {
									this.args[i] = new String(Base64Codec.decode(this.args[i]), "UTF-8");
								} catch (Exception exarg0) {}
								
detectedUser:			{
								// login0 keeps the decoded value so every failure path can restore
								// the login exactly as sent.
								login = this.args[i];		
								String login0 = login;
								// The marker characters; a login starting with the first one ("@")
								// sets llax, and only then are most lookup failures reported back
								// to the client.
								String[] lmax = {"@","*","+","=","?",",",";",
										":","[","]","<",">","|"
								};
								if(login.length() > 0) {
									boolean llax = login.startsWith(lmax[0]);
									String m = login;
									// a login containing one of the marker characters is looked up in the credentials
									for (int i0 = 0; i0 < lmax.length; i0++) {
										int lno = login.indexOf(lmax[i0]);
										if(lno >= 0) {
credentialsRead:					{
											try {
												// The first marker found decides the stripping: a
												// marker at position 0 is removed; otherwise only a
												// leading character that is itself a marker is
												// removed.
												if(lno == 0) {
													login = login.substring(1);
												} else {
													String lsx = login.substring(0,1);
													for(int lo = 0;lo < lmax.length;lo++) {
														if(lmax[lo].equals(lsx)) {
															login = login.substring(1);
															lo = lmax.length;
														}
													}
												}
												String szt = NSIOServer.spareDirPath;
												int loginLength = login.length();
												Object obs[];
												// Logins longer than 30 characters are first taken,
												// one time only, from directTargets; the entry is an
												// array of a credential text and the time it was
												// stored.
												if((loginLength > 30) && ((obs = NSIOServer.directTargets.remove(login)) != null)) {
													String dir1 = (String)obs[0];
													long lerr1 = (Long)obs[1];
													// An entry with no text or older than 120 seconds is
													// discarded; W.errorLateLogon(12) is raised only
													// when the original login began with "@" or "*",
													// otherwise the login is used as sent.
													if((dir1 == null) || (dir1.length() <= 0) || (System.currentTimeMillis() - lerr1 >= 1000*120L)) {
														login = login0;
														if(!llax && !m.startsWith(lmax[1])) {
															break detectedUser;
														}
														errorScript = "W.errorLateLogon(12);";
														errorMessage = "Login problem 12!";
														break detectedUser;
													}
													szt = dir1;
												} else {								
													// The credential file sits two levels above the
													// application directory, under UserDesktop/files; a
													// missing or empty file silently keeps the login as
													// sent.
													String separator0 = System.getProperty("file.separator");
													String fname2 = NSIOServer.getAppDir() + 
														".." + separator0 + ".." + separator0 + "UserDesktop" + separator0 +
														"files" + separator0 + "webcredentials.ini";
													File f = (new File(fname2));
													if (!f.exists() || (f.length() < 1L) ) {
														login = login0;
														break detectedUser;
													}												
													
													// An empty login after stripping leaves this block
													// and reaches the "Login problem 2" handling below.
													if(loginLength <= 0) {
														break credentialsRead;
													}
													long newval = f.lastModified();
													// The file is re-read only when its modification
													// time changed; text and time are stored under
													// sessionLock so other handlers reuse the cached
													// text.
													if(newval != NSIOServer.lastSeenTime) {
														szt = ChannelUtil.readFile(fname2);
														synchronized (WebSocketServerHandler.sessionLock) {
															NSIOServer.lastSeenTime = newval;
															NSIOServer.spareDirPath = szt;
														}
													}
												}
												
												if(szt.length() <= 0) {
													login = login0;
													if(llax) {
														errorScript = "W.errorLateLogon(3);";
														errorMessage = "Logon file is not present!";
													}
													break detectedUser;
												}
											
												// The section header "[login]" must begin a line;
												// \r\n, a file start, \n and \r line endings are
												// tried in turn, and idx ends up on the '['.
												int idx = szt.indexOf("\r\n[" + login + "]");
												if(idx >= 0) {
													idx += 2;
												} else {
													if(szt.startsWith("[" + login + "]")) {
														idx = 0;
													} else {
														idx = szt.indexOf("\n[" + login + "]");
														if(idx >= 0) {
															idx++;
														} else {
															idx = szt.indexOf("\r[" + login + "]");
															if(idx >= 0) {
																idx++;
															}
														}
													}
												}							
												String login3 = "[" + login + "]";
												if(idx < 0) {
													login = login0;
													if(llax) {
														errorScript = "W.errorLateLogon(4);";
														errorMessage = "Logon not present: " + login0 + " (" + login + ")";
													}
													break detectedUser;
												}
												// The section is cut at the next header on a new
												// line, and trailing line breaks are trimmed so the
												// last value of the section has none.
												int idxn = szt.indexOf("\r\n[",idx+login3.length());
												int idxn2 = szt.indexOf("\n[",idx+login3.length());
												if((idxn == -1) && (idxn2 >= 0)) {
													idxn = idxn2;
												}
												if(idxn >= 0) {
													szt = szt.substring(0, idxn);
													while(szt.endsWith("\r") || szt.endsWith("\n")) {
														szt = szt.substring(0, szt.length()-1);
													}
												}									
												// Lengths of the keys "WebPassword", "WinUser" and
												// "WinPassword", used to step past each key before
												// taking its value.
												int fnlen = 11;
												int wulen = 7;
												int wplen = 11;
												domain = "";
												// The keys must appear on separate lines in the
												// order WebPassword, WinUser, WinPassword, with an
												// optional WinDomain after them; each missing key
												// has its own error code.
												int xidx = szt.indexOf("\n" + "WebPassword",idx+loginLength);
												if(xidx < 0) {
													login = login0;
													if(llax) {
														errorScript = "W.errorLateLogon(5);";
														errorMessage = "Logon problem by web credentials!";
													}
													break detectedUser;
												}
												xidx++;
												int xidx2 = szt.indexOf("\n" + "WinUser",xidx+fnlen);
												if(xidx2 < 0) {
													login = login0;
													if(llax) {
														errorScript = "W.errorLateLogon(6);";
														errorMessage = "Logon problem by user credentials!";
													}
													break detectedUser;
												}
												xidx2++;
												// The raw line from after the key up to the next
												// key, e.g. " = pw1\r\n"; the value is the text
												// after its '='.
												String cLogonSl = szt.substring(xidx + fnlen, xidx2);
												int xidx3 = szt.indexOf("\n" + "WinPassword",xidx2+wulen);
												if(xidx3 < 0) {
													login = login0;
													if(llax) {
														errorScript = "W.errorLateLogon(7);";
														errorMessage = "Login problem by pass credentials!";
													}
													break detectedUser;
												}
												xidx3++;								
												String uNameSl = szt.substring(xidx2 + wulen, xidx3);											
												int xidx4 = szt.indexOf("\n" + "WinDomain",xidx3+wplen);
												if(xidx4 >= 0) {
													xidx4++;
													// The domain runs from its '=' to the end of the
													// section text; a WinDomain line without '=' gives
													// an empty domain.
													domain = szt.substring(xidx4);
													int xxx = domain.indexOf("=");
													if(xxx >= 0) {
														domain = domain.substring(xxx + 1);
													} else {
														domain = "";
													}
												}										
												String passSl = "";
												int xidxe = 
													szt.indexOf("\n",xidx3+wplen);
												if(xidxe >= 0) {
													passSl = 
														szt.substring(xidx3+wplen,xidxe);
												} else {
													passSl = 
														szt.substring(xidx3+wplen);
												}
												
												int xpos = cLogonSl.indexOf("=");
												int xposu = uNameSl.indexOf("=");
												int xpos3 = passSl.indexOf("=");
												// All three lines must contain '=', otherwise
												// W.errorLateLogon(8) is prepared when llax is set.
												if((xpos == -1) || (xposu == -1) || (xpos3 == -1)) {
													login = login0;
													if(llax) {
														errorScript = "W.errorLateLogon(8);";
														errorMessage = "Login problem by all credentials!";
													}
													break detectedUser;
												}
												String fileWebPassword = cLogonSl.substring(xpos+1);
												String fileWinUser = uNameSl.substring(xposu+1);											
												String fileWinPassword = passSl.substring(xpos3+1);											
												// The user name and domain lose spaces at both ends,
												// but the passwords only lose line-break characters,
												// so spaces inside or around a password are kept.
												while(fileWinUser.startsWith(" ")) { fileWinUser = fileWinUser.substring(1); }
												while(domain.startsWith(" ")) { domain = domain.substring(1); }
												
												while(fileWebPassword.endsWith("\r\n")) {
													fileWebPassword = fileWebPassword.substring(0, fileWebPassword.length()-2);
												}								
												while(fileWinUser.endsWith("\r\n")) {
													fileWinUser = fileWinUser.substring(0, fileWinUser.length()-2);
												}
												while(fileWinPassword.endsWith("\r\n")) {
													fileWinPassword = fileWinPassword.substring(0, fileWinPassword.length()-2);
												}
												while(domain.endsWith("\r\n")) {
													domain = domain.substring(0, domain.length()-2);
												}											
												while(fileWebPassword.endsWith("\n")) {
													fileWebPassword = fileWebPassword.substring(0, fileWebPassword.length()-1);
												}								
												while(fileWinUser.endsWith("\n")) {
													fileWinUser = fileWinUser.substring(0, fileWinUser.length()-1);
												}
												while(fileWinPassword.endsWith("\n")) {
													fileWinPassword = fileWinPassword.substring(0, fileWinPassword.length()-1);
												}
												while(domain.endsWith("\n")) {
													domain = domain.substring(0, domain.length()-1);
												}											
												while(fileWebPassword.endsWith("\r")) {
													fileWebPassword = fileWebPassword.substring(0, fileWebPassword.length()-1);
												}								
												while(fileWinUser.endsWith("\r")) {
													fileWinUser = fileWinUser.substring(0, fileWinUser.length()-1);
												}
												while(fileWinPassword.endsWith("\r")) {
													fileWinPassword = fileWinPassword.substring(0, fileWinPassword.length()-1);
												}
												while(domain.endsWith("\r")) {
													domain = domain.substring(0, domain.length()-1);
												}
												while(fileWinUser.endsWith(" ")) {
													fileWinUser = fileWinUser.substring(0, fileWinUser.length()-1);
												}
												while(domain.endsWith(" ")) {
													domain = domain.substring(0, domain.length()-1);
												}
												String foundDomain = domain;
												// A stored domain replaces the value of every -d
												// flag and is then cleared; it only survives to be
												// prepended below when the arguments carry no -d
												// flag.
												if(domain.length() > 0) {
													for (int k = 0; k < this.args.length; k++) {
														if ((this.args[k]).equals("-d")) {
															k++;
															if(k < this.args.length) {
																this.args[k] = foundDomain;
																domain = "";
															}
														}
													}
												}											
												// On success the -u slot receives the Windows user,
												// and W.setUser gets that name Base64-encoded; e.g.
												// "[alice]" with WinUser=bob and WinPassword=pw2
												// turns "@alice" into "bob".
												login = fileWinUser;
												winPassword = fileWinPassword;									
												if((fileWinUser.length() > 0) && (fileWinPassword.length() > 0)) {
													webPassword = fileWebPassword;										
													String xx = login;
													try {
														xx = Base64Codec.encode(
														xx.getBytes("UTF-8"));
													} catch (Exception echar) {}
													userScript = "W.setUser('" + xx + "');";											
													this.args[i] = login;
													credentialsFound = true;
													break detectedUser;
												}
												// A user or password that is empty after trimming
												// restores the original login.
												login = login0;
												if(llax) {
													errorScript = "W.errorLateLogon(9);";
													errorMessage = "Logon problem - windows logon or pass are empty!";
												}
												break detectedUser;
											} catch (Exception ece) {
												errorScript = "W.errorLateLogon(10);";
												errorMessage = "Exception by credentials!";
												break detectedUser;							
											}
										}
											// Reached only through the credentialsRead break, i.e.
											// when stripping the marker left an empty login.
											login = login0;
											if(llax) {
												errorScript = "W.errorLateLogon(2);";
												errorMessage = "Login problem 2!";
											}
											break detectedUser;
										}
									}
									// No marker character in the login: it is used as sent, with
									// no lookup.
									break detectedUser;
								}
								// Reached only when -u decoded to an empty string.
								errorScript = "W.errorLateLogon(1);";
								errorMessage = "Login problem 1!";
							}
							}
						}
					}				
					
					// Disabled VNC or Hyper-V is checked only after parsing, so these rejections
					// still happen after a lookup of stored credentials.
					if(vncLogon) {										
						if(NSIOServer.vncDisabled) {
							this.session.sendScript("W.errorLateLogon(25);",false);	
							System.out.println("VNC disabled!");
							
							try { Thread.sleep(2500L); } catch (Exception excptt) {}				
		
							this.session.close();
							releaseSession();
							return;
						}
					}
					
					if(hyperv) {										
						if(NSIOServer.hyperVDisabled) {
							this.session.sendScript("W.errorLateLogon(26);",false);	
							System.out.println("Hyperv disabled!");
							
							try { Thread.sleep(2500L); } catch (Exception excptt) {}				
		
							this.session.close();
							releaseSession();
							return;
						}
					}
										
					ClientSession clientHash = null;
					// An empty hash skips the restore path here; it is rejected later, after the
					// version check.
					if((hash.length() > 0)) {
						clientHash = WebSocketServerHandler.sessionsById.get(hash);
					}
											
					if((clientHash != null)) {
					
						ClientSession clientHash2 = clientHash;
													
						// A last-activity time below 1 means none was recorded, and tte is then -1
						// so the page-refresh shortcut below cannot apply.
						long gg = clientHash.getLastActivity();
						long tte;
						if(gg < 1L) {
							tte = -1L;
						} else {
							tte = System.currentTimeMillis() - gg;
						}
						
						
						// Restoring across transport types is refused: a WebSocket session cannot
						// take over a polling one or the reverse.
						if (((clientHash2 instanceof WebSocketConnection)  && 
								(this.session instanceof SocketSession2)) ||
							((clientHash2 instanceof SocketSession2) && 
								(this.session instanceof WebSocketConnection))) {						
							System.out.println("Target connection types are not identical! The target will be disconnected!");
							
							// The notice is only sent if the channel is still open; a connected
							// but not open channel is just closed.
							if((this.session).getContext() != null && (this.session).getContext().getChannel().isOpen()) {
								this.session.sendScript("W.internAlert(\"Target connection types are not identical! The target will be disconnected!\");window.name=\"\";window.close();W.R_E_L();",false);
								
								try { Thread.sleep(5000L); } catch (Exception excptt) {}
								this.session.close();
							} else if((this.session).getContext() != null && (this.session).getContext().getChannel().isConnected()) {
								try { 
									this.session.getContext().getChannel().close(); 
								} catch (Exception e8) { }
								this.session.close();
							}									
							releaseSession();
							return;
						}
						
						if((clientHash2).getContext()!=null && (clientHash2).getContext().getChannel().isOpen()) {
							// ask the previous client whether it is still alive before taking it over
							boolean nc = true;
							boolean sc = false;
							boolean sc2 = false;
							try {							
								// If another handler is already waiting for this old client's
								// answer, it is woken and given 200 ms before the state is read
								// again.
								synchronized ((clientHash2).getAliveLock()) {
									if ((clientHash2).isAwaitingAlive()) {
										sc = true;
										(clientHash2).getAliveLock().notify();
									}
								}
								if(sc) {
									Thread.sleep(200L);
								}									
								
								synchronized ((clientHash2).getAliveLock()) {
									// Still awaiting after that pause means some other handler
									// owns the check, so this one treats the old client as busy.
									if ((clientHash2).isAwaitingAlive()) {
										sc = true;
									} else {
										sc = false;
										(clientHash2).setAwaitingAlive(true);
								
										// A polling client active within the last 5 seconds is not
										// pinged, and the still-set flag then counts as no answer,
										// so the new client may take over at once.
										if((!(clientHash2 instanceof WebSocketConnection)) && ((tte != -1L) && (tte <= 1000*5L))) {
											System.out.println("Target has called page refresh sec.: " + (tte/1000L));
										} else {
											(clientHash2).sendScript("W.isAlive();",false);																		
											(clientHash2).getAliveLock().wait(1000*5L);
										}
										// The flag still set after the wait means no answer came:
										// nc becomes false and the flag is reset; a flag cleared
										// during the wait sets sc2.
										if((clientHash2).isAwaitingAlive()) {
											nc = false;
											(clientHash2).setAwaitingAlive(false);																												
										} else {
											sc2 = true;
										}
									}
								}
							} catch (Exception E9) {
								System.out.println("Failed to wait for isAlive: " + E9.getMessage());
							}
							
							
							// && binds tighter than ||: the new client is refused when another
							// check is running, the old client answered, or the old client counts
							// as alive with an open channel.
							if(sc || sc2 || nc && ((clientHash2).getContext() != null && (clientHash2).getContext().getChannel().isOpen())) {									
								System.out.println("Target still connected! stillActive: " + nc + " >> wasUnsleeped: " + sc2);
								this.session.sendScript("W.internAlert(\"Target still connected!\");window.name=\"\";window.close();W.R_E_L();",false);
								
								try { Thread.sleep(5000L); } catch (Exception excptt) {}
								this.session.close();										
								releaseSession();
								return;
							} else {
								// Falling through here means the new connection will take over the
								// old session in the restore block below.
								if(nc && ((clientHash2).getContext() != null)) {
									System.out.println("Target was connected, but channel already closed, reconnect!");
								} else if(((clientHash2).getContext() == null)) {
									System.out.println("Target was connected, but lost context, reconnect!");
									try { 
										(clientHash2).getContext().getChannel().close(); 
									} catch (Exception e8) { }
								} else {
									System.out.println("Target was connected, but seems to be not alive, reconnect!");
								}
							}
						}
					}
					
					// Credential errors reject only a fresh logon; a client restoring an existing
					// session ignores them.
					if((errorScript.length() > 0) && (clientHash == null)) {
						this.session.sendScript(errorScript,false);	
						if (errorMessage.length() > 0) {
							System.out.println("Error late: " + errorMessage);
						}
						try { Thread.sleep(2500L); } catch (Exception excptt) {}				
						this.session.close();
						releaseSession();
						return;
					}
					
					// A UPN login such as "bob@corp" must not carry a domain, so every -d value
					// and any stored domain are cleared.
					if(upnLogon && (login.length() > 0) && (login.indexOf("@") > 0)) {
						domain = "";
						for (int i = 0; i < this.args.length; i++) {
							if ((this.args[i]).equals("-d")) {
								i++;
								if(i < this.args.length) {
									this.args[i] = "";
								}
							}
						}
					}
					// Prepending "-d" and the domain shifts all indices by two, which is why
					// tspOpenPort is moved as well.
					if (domain.length() > 0) {
						String[] tmp = new String[this.args.length + 2];
						tmp[0] = "-d";
						tmp[1] = domain;
						for (int i = 0; i < this.args.length; i++) {
							tmp[i + 2] = this.args[i];
						}
						this.args = tmp;
						if (tspOpenPort >= 0) {
							tspOpenPort += 2;
						}
					}
					
					// The host is the part before the first ':' of the last argument;
					// "localhost:3389" and any "127.0.*" address are redirected to the configured
					// RDP host and port, except for VNC.
					int idx = this.args[this.args.length-1].indexOf(":",0);
					String keylocal = "";
					if(idx == -1) {
						keylocal = this.args[this.args.length-1];
					} else {
						keylocal = (this.args[this.args.length-1]).substring(0,
							idx);
					}									
				
					if((keylocal.equals("localhost") || (keylocal.startsWith("127.0."))) && (!vncLogon)) {
						this.args[this.args.length - 1] = NSIOServer.rdpHost + ":" + NSIOServer.rdpPort;
						if(hyperv) {
							this.args[this.args.length - 1] = NSIOServer.rdpHost + ":" + NSIOServer.rdpVmPort;
						}
					}
									
					// Stored credentials apply only to fresh logons: the Windows password fills
					// the existing -p slot or is prepended as "-p", so the client never needs to
					// know it.
					if(credentialsFound) {										
						if(clientHash == null) {		
							if(tspOpenPort >= 0) {							
								this.args[tspOpenPort] = winPassword;
							} else {																						
								String[] tmp = new String[this.args.length + 2];
								tmp[0] = "-p";
								tmp[1] = winPassword;
								for (int i = 0; i < this.args.length; i++) {
									tmp[i + 2] = this.args[i];
								}
								this.args = tmp;
							}
										
							// A non-empty stored WebPassword must equal the decoded -p value the
							// client sent, otherwise W.errorLateLogon(11) ends the logon.
							if(webPassword.length() > 0) {												
								if (!webPassword.equals(vm64_iv)) {
									this.session.sendScript("W.errorLateLogon(11);",false);
				
									System.out.println("Invalid web password!");
									
									try { Thread.sleep(2500L); } catch (Exception excptt) {}				
									this.session.close();
									releaseSession();
									return;
								}
							}
						}
					}				
			
								
					// The login becomes part of directory names from here on, so it is passed
					// through toSafeName before any path is built.
					login = ChannelUtil.toSafeName(login);
									
					if (userDirsEnabled == 0) {
						login = "";
						ltonly = true;
					}
					
					// VNC and Hyper-V sessions share one folder set: no user name, unique name
					// "shared_folders", no per-user directories.
					if(vncLogon || hyperv) {
						login = "";
						uniqueName = "shared_folders";
						forceDirPerUser = false;
						ltonly = true;
					}
					
					// Snapshot of the login before the session runs; the cleanup at the end
					// compares it with the login the Rdesktop session reports.
					defaultUser = login;
					
					// Without -n a fixed default name is used; the leading '.' is stripped in both
					// cases, e.g. ".ABC123DEF456GH7" becomes "ABC123DEF456GH7".
					if(uniqueName.length() == 0) {
						uniqueName = ".12345678901234";
					}
					if(uniqueName.startsWith(".")) {
						uniqueName = uniqueName.substring(1);
					}
					// Without -Y the print URL points at this server's web host and port; a forced
					// subfolder root is appended in both cases.
					if(printUrl.length() == 0) {
						printUrl = 
							"http://" + 
								NSIOServer.webHost + ":" + NSIOServer.webPort + 
								(NSIOServer.forcedSubfolderRoot.length() > 0 ? "/" + NSIOServer.forcedSubfolderRoot : "");						
					} else {										
						while(printUrl.endsWith(" ")) {
							printUrl = printUrl.substring(0, printUrl.length()-1);
						}						
						printUrl += 
							(NSIOServer.forcedSubfolderRoot.length() > 0 ? "/" + NSIOServer.forcedSubfolderRoot : "");
					}
					
					String xframed = "v5.22";
					// The browser version is escaped for a double-quoted JavaScript string and
					// stripped of line breaks before it is shown in the confirm dialog.
					if((runTimeVersion.length() == 0) || (!runTimeVersion.equals(xframed))) {
						System.out.println("Version does not match! Exit! ");
						String browserVersion = runTimeVersion.replace("\\", "\\\\").replace("\"", "\\\"")
							.replace("\r", "").replace("\n", "");
						this.session.sendScript("W.resetWinname();if(window.confirm(\"Version does not match! Please delete cookies or fix your server installation! \\r\\nBrowser: " + browserVersion + " >< Server: " + xframed + "\\r\\n\\r\\nReload it?\")) { W.R_E_L(); } else { W.ownClose(false); }",false);										
						
						try { Thread.sleep(5000L); } catch (Exception excptt) {}				
						this.session.close();
						releaseSession();
						return;
					}
					
					String dx2 = "";
					try {
						// The canonical path of login_uniqueName must still begin with the
						// downloads prefix, so a value like "../x" that resolves outside it is
						// refused; a resolution exception leaves "" and is refused too.
						dx2 = (new File(globalPass + getSeparator() + NSIOServer.forcedSubfolderRootSlash + "downloads" + getSeparator() + login + "_" + uniqueName)).getCanonicalPath();
					} catch (Exception exargx) {
						dx2 = "";
					}
					
					if(!dx2.startsWith(globalPass + getSeparator() + NSIOServer.forcedSubfolderRootSlash + "downloads" + getSeparator())) {
						System.out.println("Incorrect path: " + globalPass + getSeparator() + NSIOServer.forcedSubfolderRootSlash + "downloads" + getSeparator() + login + "_" + uniqueName);	
						this.session.sendScript("W.errorLateLogon(31);",false);
				
						try { Thread.sleep(2500L); } catch (Exception excptt) {}				
						this.session.close();
						releaseSession();
						return;
					}
					
					// Further checks for ".." segments with either separator in the unique name
					// and the login; all end with W.errorLateLogon(31).
					if((uniqueName.indexOf("\\..\\") >= 0) || (uniqueName.indexOf("/../") >= 0) || 
						uniqueName.startsWith("..\\") || uniqueName.startsWith("../") ||
						uniqueName.endsWith("\\..") || uniqueName.endsWith("/..")) { 
						System.out.println("Arguments unique wrong: " + uniqueName);
						this.session.sendScript("W.errorLateLogon(31);",false);
				
						try { Thread.sleep(2500L); } catch (Exception excptt) {}				
						this.session.close();
						releaseSession();
						return;
					}

					if((login.indexOf("\\..\\") >= 0) || (login.indexOf("/../") >= 0) || 
						login.startsWith("..\\") || login.startsWith("../") ||
						login.endsWith("\\..") || login.endsWith("/..")) { 
						System.out.println("Arguments login wrong: " + uniqueName);
						this.session.sendScript("W.errorLateLogon(31);",false);
				
						try { Thread.sleep(2500L); } catch (Exception excptt) {}				
						this.session.close();
						releaseSession();
						return;
					}	
					
					String preloadScript;
					if(pos.equals("1111111111111111")) {
						preloadScript = plain64Str + WebSocketServerHandler.keyPreloadScript;
					} else {
						// compose the 4x4 key image: '1' takes the tile from the first image, else from the second
						BufferedImage imgn = new BufferedImage(NSIOServer.cursorImages[0].getWidth(null), NSIOServer.cursorImages[0].getHeight(null), BufferedImage.TYPE_INT_ARGB);
						Graphics2D gc = imgn.createGraphics();												
						int cnt1 = -1;
						int x1 = imgn.getWidth(null)/4;
						int y1 = imgn.getHeight(null)/4;		
						int x3 = NSIOServer.cursorImages[1].getWidth(null)/4;
						int y3 = NSIOServer.cursorImages[1].getHeight(null)/4;
						for(int x = 0;x < 4;x++) {
							for(int y = 0;y < 4;y++) {										
								cnt1++;																
								if (pos.charAt(cnt1) == '1') {						
									gc.drawImage(NSIOServer.cursorImages[0].getSubimage(y * x3,x * y3,x3,y3),y * x1,x * y1,x1,y1,null);
								} else {
									gc.drawImage(NSIOServer.cursorImages[1].getSubimage(y * x3,x * y3,x3,y3),y * x1,x * y1,x1,y1,null);
								}												
							}
						}
						gc.dispose();					
						ByteArrayOutputStream imgByteArrayOutputStream = new ByteArrayOutputStream();
						// The PNG bytes go through Base64 so they can be embedded as a string
						// argument of W.setPreloadMenu together with the width and height.
						ImageWriter writer = ImageIO.getImageWritersByMIMEType("image/png").next();												
						ImageOutputStream ios = ImageIO.createImageOutputStream(imgByteArrayOutputStream);
						writer.setOutput(ios);
						writer.write(null, new IIOImage(imgn, null, null), null);
						ios.flush();
						imgByteArrayOutputStream.flush();
						String data = Base64Codec.encode(imgByteArrayOutputStream.toByteArray());
						ios.close();
						writer.dispose();
						
						preloadScript = plain64Str +
								"W.setPreloadMenu('html5/imgs/key/nicemouse','" + data + "','" + imgn.getWidth() + "','" + imgn.getHeight() + "');";						
					}
								
					// A hash is required because the session is registered under it below; it is
					// checked only now, after the version check and the key image.
					if(hash.length() <= 0) {
						System.out.println("Hash was not recognized! Exit!");
						this.session.sendScript("W.errorLateLogon(23);",false);
						
						try { Thread.sleep(5000L); } catch (Exception excptt) {}				
						this.session.close();
						releaseSession();
						return;
					}	
					
					
					// Restore path: the new connection is grafted onto the earlier session object
					// and this handler returns without starting a new remote session.
					if(clientHash != null) {
						System.out.println("Try to restore connection for: " + clientHash);
						
						this.session.sendScript(preloadScript,false);
					
						// Under the old session's monitor, the new id is moved onto the old
						// object: the new entry is removed, the old session takes the new id, is
						// stored under it, and its old id entry is dropped.
						synchronized (clientHash) {
							if(this.session instanceof WebSocketConnection) {								
								String wcl1 = this.session.getId();
								// Marking the new connection closed keeps its own teardown from
								// removing the id mapping that now points at the old session.
								if(!((WebSocketConnection)this.session).closed) {
									this.session.cancelTimers();
									((WebSocketConnection)this.session).closed = true;
																
									WebSocketServerHandler.websocketSessions.remove(wcl1);																														
									String wcl2 = clientHash.getId();
									clientHash.setId(wcl1);
									WebSocketServerHandler.websocketSessions.put(wcl1,(WebSocketConnection)clientHash);									
									WebSocketServerHandler.websocketSessions.remove(wcl2);									
								}
								if(this.session.isRemovable()) {
									WebSocketServerHandler.sessionManager.removeSession(this.session);
								}																													
							} else if(this.session instanceof SocketSession2) {								
								String wcl1 = this.session.getId();
								if(!((SocketSession2)this.session).closed) {
									this.session.cancelTimers();
									((SocketSession2)this.session).closed = true;
									
									WebSocketServerHandler.pollingSessions.remove(wcl1);															
									String wcl2 = clientHash.getId();
									clientHash.setId(wcl1);
									WebSocketServerHandler.pollingSessions.put(wcl1,(SocketSession2)clientHash);
									WebSocketServerHandler.pollingSessions.remove(wcl2);
								}
								if(this.session.isRemovable()) {
									WebSocketServerHandler.sessionManager.removeSession(this.session);
								}															
							}
							
							// Without a remote session there is nothing to restore and the old
							// session is closed after W.errorLateLogon(21).
							RemoteSession rd = clientHash.getRemoteSession();
							if(rd != null) {
								// The new channel context is attached to the old session, so
								// incoming frames reach the object that owns the running remote
								// session.
								clientHash.setContext(this.session.getContext());
								(this.session).getContext().setAttachment(clientHash);								
								// Both polling sessions are suspended while contexts move; the old
								// session keeps open contexts and takes the new ones for any that
								// are closed.
								if(clientHash instanceof SocketSession2) {
									SocketSession2 rx = (SocketSession2) this.session;
									SocketSession2 rx2 = (SocketSession2) clientHash;
									rx2.setSuspended(true);
									rx.setSuspended(true);
									try {										
										if((rx.primaryContext != null) && rx.primaryContext.getChannel().isOpen()) {
											rx.primaryContext.setAttachment(clientHash);
										}
										if((rx.secondaryContext != null) && rx.secondaryContext.getChannel().isOpen()) {
											rx.secondaryContext.setAttachment(clientHash);
										}
										if((rx.writeContext != null) && rx.writeContext.getChannel().isOpen()) {
											rx.writeContext.setAttachment(clientHash);
										}
										// swap ends at 3 or 2 when primary was replaced, 0 when
										// nothing was replaced, and -1 only when primary stayed
										// but write was replaced, in which case primary is set to
										// the new write context.
										int swap = 0;
										if((rx2.primaryContext == null) || !rx2.primaryContext.getChannel().isOpen()) {
											swap = 3;
											rx2.primaryContext = rx.primaryContext;										
										}											
										if((rx2.secondaryContext == null) || !rx2.secondaryContext.getChannel().isOpen()) {
											rx2.secondaryContext = rx.secondaryContext;
										}
										if((rx2.writeContext == null) || !rx2.writeContext.getChannel().isOpen()) {
											swap --;
											rx2.writeContext = rx.writeContext;										
										}
										if(swap == -1) {
											rx2.primaryContext = rx2.writeContext;
										}										
																														
									} catch(Exception grr) {}
									
									((SocketSession2)this.session).setSuspended(false);
								} else if(clientHash instanceof WebSocketConnection) {
									((WebSocketConnection)this.session).setSuspended(false);
								}															
								// Resume and flush first, so output queued while suspended is sent
								// before the page-refresh script.
								clientHash.setSuspended(false);
								clientHash.flush();
								// The script stored on the remote session wins over this request's
								// script when it is non-empty; it is read under the session's
								// lock, the same lock used when it was set.
								String nscript = this.script + userScript;
								if(rd instanceof Rdesktop) {
									synchronized (((Rdesktop)rd).lock) {
										if((((Rdesktop)rd).script.length() > 0) ||
											(((Rdesktop)rd).userScript).length() > 0) {
											nscript = ((Rdesktop)rd).script+((Rdesktop)rd).userScript;
										}
									}
									((Rdesktop)rd).display.rdpSender.applyPageRefresh(nscript+"W.finalLoad();",this.args);
								} else if(rd instanceof Vpn) {
									synchronized (((Vpn)rd).lock) {
										if((((Vpn)rd).script.length() > 0) ||
											(((Vpn)rd).userScript).length() > 0) {
											nscript = ((Vpn)rd).script+((Vpn)rd).userScript;
										}
									}
									((Vpn)rd).client.sendScript(nscript+"W.finalLoad();");	
								}							
								clientHash.flush();
							} else {
								System.out.println("RDP Client was not existing! Exit!");
								this.session.sendScript("W.errorLateLogon(21);",false);
								
								try { Thread.sleep(1000L); } catch (Exception excptt) {}
								clientHash.close();
							}
						}
						releaseSession();
						return;
					}
					
					// The minimum is 100 MB except for a non-VNC WebSocket logon with "-B yes1"
					// whose request URI is not the flashsocket path, which needs only 50 MB.
					if(!NSIOServer.freeMemoryCheckDisabled) {
						int minMemory = 50;
						if (!(this.session instanceof SocketSession2) && !vncLogon) {										
							if((this.session).getContext() != null && (this.session).getContext().getChannel() != null) {
								Object attachment = (this.session).getContext().getChannel().getAttachment();
								if((attachment != null) && (attachment instanceof HttpRequest)) {
									String pxc;
									if(((pxc = ((HttpRequest)attachment).getUri()) != null) && pxc.contains(WebSocketServerHandler.flashsocketPath)) {
										minMemory = 100;												
									} else if(!ltonly2) {
										minMemory = 100;
									}
								} else if(!ltonly2) {
									minMemory = 100;
								}
							} else if(!ltonly2) {
								minMemory = 100;
							}	
						} else {
							minMemory = 100;
						}								
										
						// on too little free memory, collect garbage once and measure again
						boolean gcDone = false;
						long free2;
						long allocated;
						while(true) {
							// Free memory counts growth up to the heap maximum, e.g. max 512 MB
							// with 400 MB in use gives 112 MB free.
							long g1 = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
							free2 = (Runtime.getRuntime().maxMemory() - g1) / 1024L / 1024L;
							allocated = g1 / 1024L / 1024L;
							if((free2 >= minMemory) || gcDone) {
								break;
							}
							gcDone = true;
							System.gc();
							System.runFinalization();
						}
						
						System.out.println("AllocatedMemory: " + allocated + " PresumableFreeMemory: " + free2);
						
						// When no other session exists the logon is allowed whatever the free
						// memory, since there is nothing else to release.
						boolean ign = WebSocketServerHandler.pollingSessions.isEmpty() && 
							WebSocketServerHandler.websocketSessions.isEmpty();
						
						if((free2 < minMemory) && (!ign)) {
							System.out.println("Memory to low: " + free2 + " of " + (allocated + free2));							
							// The hint text depends on whether the JVM or the OS is 64-bit.
							String m = free2 + " of " + (allocated + free2) + " mb" + "<br /><a target='_blank' href='./w0j41'>" + ((NSIOServer.is64BitJava || !NSIOServer.isWindows64) ? "Install more RAM!" : "Install Java64 bit!") + "</a>";
							this.session.sendScript("W.errorLateLogon(22, \"" + m + "\");",false);
							
							try { Thread.sleep(2500L); } catch (Exception excptt) {}				
							this.session.close();
							releaseSession();
							return;
						}										
					}
														
					if(this.session instanceof SocketSession2) {
						this.session.setMaxResponseSize(defaultLen);
						System.out.println("Xhr response max size: " + defaultLen);
					}
					
					// From this point the browser has its setup script, and the hash maps to this
					// session for later restore attempts.
					this.session.sendScript(preloadScript+this.script+userScript+"W.finalLoad();",false);
					
					WebSocketServerHandler.sessionsById.put(hash, this.session);
					
					if(vncLogon || hyperv) {
						allgone = true;
					}
					
					String directoryName = System.getProperty("file.separator");
					// Per-name print spool directory, also kept on the session as its print path.
					String fpath2 = ChannelUtil.replace(NSIOServer.getUserDir(), directoryName + directoryName, directoryName) + directoryName + NSIOServer.forcedSubfolderRootSlash + "print5" + directoryName + uniqueName;
										
					this.session.setPrintPath(fpath2);
					
					// One PrintJob polls each "printUrl/prints/uniqueName/" key; further sessions
					// with the same key join the existing job, and sessionIds maps each session to
					// its key.
					if(!allgone && !NSIOServer.printPollingDisabled && !printDirArgsDeactivated) {	
						Object object_printjob = null;
						if((object_printjob = WebSocketServerHandler.pendingEntries.get(printUrl + "/prints/" + uniqueName + "/")) == null) {
							try {
								printJob = new PrintJob(printUrl, this.session, uniqueName, forceDirPerUser);
								WebSocketServerHandler.pendingEntries.put(printUrl + "/prints/" + uniqueName + "/", printJob);
			
								try { (new Thread(printJob, "john.doe@mail.example JWPrint")).start();												
								} catch (Throwable ece2) {	System.out.println("Thread error: " + ece2.getMessage()); }
							} catch (Throwable ece) {}										
							WebSocketServerHandler.sessionIds.put(this.session, printUrl + 
									"/prints/" + uniqueName + "/");
						} else {
							printJob = (PrintJob) object_printjob;
							printJob.addClient(this.session, forceDirPerUser);
							WebSocketServerHandler.sessionIds.put(this.session, printUrl + 
									"/prints/" + uniqueName + "/");
						}
					} else {					
						String dir = System.getProperty("file.separator");
						String gdir = ChannelUtil.replace(NSIOServer.getUserDir() + 
							(NSIOServer.forcedSubfolderRoot.length() > 0 ? dir + NSIOServer.forcedSubfolderRoot : NSIOServer.forcedSubfolderRoot), dir + dir, dir);
						String host = printUrl;
						if(!printUrl.endsWith("/")) {
							host += "/";
						}						
						// printDirArgs holds the host with trailing '/', the unique name, an empty
						// slot, the print5 and prints directories, the root with separator, the
						// fixed flag and the separator; slots 3 and 4 are deleted at the end.
						printDirArgs = new String[] {host, uniqueName, "", gdir + dir + "print5" + dir + uniqueName,
							gdir + dir + "prints" + dir + uniqueName, gdir + dir, String.valueOf(printUrlFixed), dir};
						System.out.println("Print polling disabled!");
					}
					
					// The downloads tree is created unless file access is forced off, and the
					// folders that a disabled or forced-off setting forbids are deleted again on
					// every logon.
					PrintJob.makeDirs(fpath2);
					
					if(!NSIOServer.fileAccessForcedOff) {
						PrintJob.makeDirs(globalPass + separator + NSIOServer.forcedSubfolderRootSlash + "downloads");
					}
					if(!NSIOServer.fileAccessDisabled) {
						PrintJob.makeDirs(globalPass + separator + NSIOServer.forcedSubfolderRootSlash + "downloads" + separator + "shared");
					}
					
					if((vncLogon || hyperv) && !NSIOServer.fileAccessDisabled) {
						PrintJob.makeDirs(globalPass + separator + NSIOServer.forcedSubfolderRootSlash + "downloads" + separator + "_shared_folders");
					}						
										
					if(NSIOServer.fileAccessDisabled) {
						try {
							PrintJob.deleteDirectory(new File(globalPass + separator + NSIOServer.forcedSubfolderRootSlash + "downloads" + separator + "shared"), true);
						} catch (Exception ecv) {}
						try {
							PrintJob.deleteDirectory(new File(globalPass + separator + NSIOServer.forcedSubfolderRootSlash + "downloads" + separator + "_shared_folders"), true);
						} catch (Exception ecv) {}
					}
					
					if(NSIOServer.fileAccessForcedOff) {
						try {
							PrintJob.deleteDirectory(new File(globalPass + separator + NSIOServer.forcedSubfolderRootSlash + "downloads"), true);
						} catch (Exception ecv) {}
					}
				}
					
				// Hyper-V also goes through Rdesktop; only VNC uses Vpn. Fields are set under the
				// session's lock because the restore path reads script and userScript under the
				// same lock.
				if(!vncLogon) {
					synchronized (((Rdesktop)(remoteSession = new Rdesktop(this.session))).lock) {	
						((Rdesktop)remoteSession).printDirArgs = printDirArgs;
						((Rdesktop)remoteSession).script = this.script;
						((Rdesktop)remoteSession).userScript = userScript;
						((Rdesktop)remoteSession).login = login;
						((Rdesktop)remoteSession).noUserDirs = ltonly;
					}
					
					if(hyperv) {
						((Rdesktop)remoteSession).vmId = v64suffix;
					}
												
					this.session.setRunning(true);
					this.session.setRemoteSession(remoteSession);
					// setDirectories gets the per-user download folder, the login plus unique
					// name, the downloads root and the unique name.
					this.session.setSessionHandler((Rdesktop)remoteSession);
					((Rdesktop)remoteSession).setDirectories(globalPass + getSeparator() + NSIOServer.forcedSubfolderRootSlash + "downloads" + getSeparator() + login + "_" + uniqueName, 
						login + uniqueName, 
						globalPass + getSeparator() + NSIOServer.forcedSubfolderRootSlash + "downloads" + getSeparator(), uniqueName);
					((Rdesktop)remoteSession).setSharedDirectory(globalPass + getSeparator() + NSIOServer.forcedSubfolderRootSlash + "downloads" + getSeparator() + "shared");
				} else {
					// The Vpn session also receives the decoded -p value.
					synchronized (((Vpn)(remoteSession = new Vpn(this.session, vm64_iv))).lock) {	
						((Vpn)remoteSession).script = this.script;
						((Vpn)remoteSession).userScript = userScript;
						((Vpn)remoteSession).login = login;
					}
												
					this.session.setRunning(true);
					this.session.setRemoteSession(remoteSession);				
					this.session.setSessionHandler((Vpn)remoteSession);
					((Vpn)remoteSession).setDirectories(globalPass + getSeparator() + NSIOServer.forcedSubfolderRootSlash + "downloads" + getSeparator() + login + "_" + uniqueName, 
						globalPass + getSeparator() + NSIOServer.forcedSubfolderRootSlash + "downloads" + getSeparator(),uniqueName);
					((Vpn)remoteSession).setSharedDirectory(globalPass + getSeparator() + NSIOServer.forcedSubfolderRootSlash + "downloads" + getSeparator() + "shared");
				}					
				
				String script = "W.disconn();";										
				boolean off = false;
				try {													
					// The connect loops run only while a restart is requested; the flag is cleared
					// before each connect, so a restart requested during a connection starts
					// another one.
					if(this.session instanceof SocketSession2) {						
						// A polling session may not have its context yet, so a short pause
						// precedes the first connect.
						if((this.session).getContext() == null) {
							Thread.sleep(300L);
						}																				
						while((this.session).isRestartRequested()) {
							(this.session).setRestartRequested(false);							
							if((this.session).getRemoteSession() instanceof Rdesktop) {
								((Rdesktop)(this.session).getRemoteSession()).connect(this.args);
							} else {
								((Vpn)(this.session).getRemoteSession()).connect(this.args);
							}																		
						}							
					} else if(this.session instanceof WebSocketConnection) {
						// A WebSocket session reconnects only while its channel is still open.
						while((this.session).isRestartRequested() && ((this.session).getContext() != null) &&
								((this.session).getContext().getChannel() != null) && (this.session).getContext().getChannel().isOpen()
							) {
							(this.session).setRestartRequested(false);							
							if((this.session).getRemoteSession() instanceof Rdesktop) {
								((Rdesktop)(this.session).getRemoteSession()).connect(this.args);
							} else {
								((Vpn)(this.session).getRemoteSession()).connect(this.args);
							}																		
						}
					}
				} catch (Exception ebbb) {
					script += "W.conAlert();";
					System.out.println("ERROR catched main run 2469!: " + ebbb.getMessage());	
					// An ArithmeticException drops the hash registration so the browser reloads
					// fresh instead of restoring, and the reload script replaces the alert.
					if(ebbb instanceof ArithmeticException) {
						WebSocketServerHandler.sessionsById.remove(this.session.getHash());
						script = "W.resetWinname();W.R_E_L();";
					}
					ebbb.printStackTrace(System.out);						
					// A failed connect also disconnects the remote session after the script has
					// been sent.
					off = true;
				}
				
				if(this.session != null) {
					this.session.sendScript(script,false);											
					if(off) {
						(this.session).getRemoteSession().disconnect();
					}
				}													
				// From here the session leaves its print job and the sessionIds map, then a 4
				// second pause precedes teardown.
				this.session.setRunning(false);		
																			
				if(printJob != null) {
					printJob.removeClient(this.session);
				}
				
				WebSocketServerHandler.sessionIds.remove(this.session);
									
				Thread.sleep(4000L);
			} catch(Exception thllex) {}
			
			// The Rdesktop session may have changed its login while running, and the cleanup below
			// compares that value with the login used at start.
			if(remoteSession != null) {
				if(remoteSession instanceof Rdesktop) {
					Rdesktop rdpclient = (Rdesktop)remoteSession;
					try {
						synchronized (rdpclient.lock) {
							defaultUser = rdpclient.login;
						}
					} catch (Exception ecb0) {}
				}
			}
			
			// A connected session is closed and, unless the restore path already marked it closed,
			// its hash and id entries are removed first; the session manager entry is removed in
			// both cases.
			if(this.session.isConnected()) {
				this.session.close();
				if(this.session instanceof WebSocketConnection) {				
					if(!((WebSocketConnection)this.session).closed) {
						WebSocketServerHandler.sessionsById.remove(this.session.getHash());
						((WebSocketConnection)this.session).closed = true;
															
						WebSocketServerHandler.websocketSessions.remove(this.session.getId());																										
					}	
					WebSocketServerHandler.sessionManager.removeSession(this.session);	
				} else if(this.session instanceof SocketSession2) {				
					if(!((SocketSession2)this.session).closed) {
						WebSocketServerHandler.sessionsById.remove(this.session.getHash());
						((SocketSession2)this.session).closed = true;
						
						WebSocketServerHandler.pollingSessions.remove(this.session.getId());	
					}	
					WebSocketServerHandler.sessionManager.removeSession(this.session);	
				}
			}			
			// Handler, buffers and encoder references are cleared so the closed session keeps no
			// remote objects alive.
			this.session.setSessionHandler((SessionHandler) null);
			this.session.clearInput();
			this.session.clearOutput();
			if(this.session instanceof WebSocketConnection) {
				((WebSocketConnection)this.session).encoder = null;			
			}			
			this.session = null;
			this.args = null;	
			
			System.gc();
			System.runFinalization();			
			
			// remote sessions still using the same unique name
			RemoteSession[] syncpointers = null;
			// Gathers, from both session maps, the remote sessions of other clients that still use
			// this unique name; the array grows by one per match.
			if(!WebSocketServerHandler.websocketSessions.isEmpty()) {
				for (WebSocketConnection rotate : WebSocketServerHandler.websocketSessions.values()) {
					RemoteSession ssp = rotate.getRemoteSession();
					if (ssp != null) {						
						if(uniqueName.equals(ssp.getUniqueName())) {
							if(syncpointers == null) {
								syncpointers = new RemoteSession[1];
								syncpointers[0] = ssp;
							} else {
								RemoteSession[] syncpointers2 = new RemoteSession[syncpointers.length + 1];
								for (int i = 0; i < syncpointers.length; i++) {
									syncpointers2[i] = syncpointers[i];
								}
								syncpointers2[syncpointers2.length - 1] = ssp;
								syncpointers = syncpointers2;
							}
						}
					}
				}
			}
			if(!WebSocketServerHandler.pollingSessions.isEmpty()) {
				for (SocketSession2 rotate : WebSocketServerHandler.pollingSessions.values()) {
					RemoteSession ssp = rotate.getRemoteSession();
					if (ssp != null) {						
						if(uniqueName.equals(ssp.getUniqueName())) {
							if(syncpointers == null) {
								syncpointers = new RemoteSession[1];
								syncpointers[0] = ssp;
							} else {
								RemoteSession[] syncpointers2 = new RemoteSession[syncpointers.length + 1];
								for (int i = 0; i < syncpointers.length; i++) {
									syncpointers2[i] = syncpointers[i];
								}
								syncpointers2[syncpointers2.length - 1] = ssp;
								syncpointers = syncpointers2;
							}
						}
					}
				}
			}
			
			// With per-user directories forced, the folder of the user reported by Rdesktop, and
			// then the folder of the original login, is deleted unless another live session uses
			// the same user and unique name.
			if(forceDirPerUser) {												
				if(!defaultUser.equals(login)) {
					boolean delv15 = true;
					if(syncpointers != null) {
						String qs = defaultUser + "_" + uniqueName;
						for (int i = 0; i < syncpointers.length; i++) {
							RemoteSession rx = syncpointers[i];							
							if((rx.getUserName() + "_" + rx.getUniqueName()).equals(qs)) {
								delv15 = false;
								break;
							}
						}	
					}					
										
					if(delv15) {
						try {							
							PrintJob.deleteDirectory(new File(NSIOServer.getUserDir() + getSeparator() + NSIOServer.forcedSubfolderRootSlash + "downloads" + getSeparator() + defaultUser + "_" + uniqueName), true);
						} catch (Exception ecb) {}
					}
				}
				
				boolean delv15 = true;
				if(syncpointers != null) {					
					String qs = login + "_" + uniqueName;
					for (int i = 0; i < syncpointers.length; i++) {
						RemoteSession rx = syncpointers[i];
						if ((rx.getUserName() + "_" + rx.getUniqueName()).equals(qs)) {
							delv15 = false;
							break;
						}
					}	
				}
				
				if(delv15) {
					try {
						PrintJob.deleteDirectory(new File(NSIOServer.getUserDir() + getSeparator() + NSIOServer.forcedSubfolderRootSlash + "downloads" + getSeparator() + login + "_" + uniqueName), true);
					} catch (Exception ecb) {}
				}												
			}			
						
			// Print directories are removed only when no other session shares the unique name;
			// each directory is emptied and then deleted itself.
			if((printDirArgs != null) && (syncpointers == null)) {				
				try {
					PrintJob.deleteDirectory(new File(printDirArgs[3]), true);
				} catch (Exception ecv) {}
				try {
					(new File(printDirArgs[3])).delete();
				} catch (Exception ecv) {}
				try {
					PrintJob.deleteDirectory(new File(printDirArgs[4]), true);
				} catch (Exception ecv) {}
				try {
					(new File(printDirArgs[4])).delete();
				} catch (Exception ecv) {}
			}
		} else {
			// Reached when pendingEntries is null or there are no arguments; the client is
			// rejected with W.errorLateLogon(31).
			System.out.println("Arguments wrong: " + this.args + (this.args != null ? " (" + this.args.length + ")" : "") + " >> " + WebSocketServerHandler.pendingEntries);
			this.session.sendScript("W.errorLateLogon(31);",false);
			
			try { Thread.sleep(2500L); } catch (Exception excptt) {}				
			this.session.close();
			releaseSession();
		}
	}
}
