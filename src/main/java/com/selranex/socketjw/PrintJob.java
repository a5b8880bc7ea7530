/*
 * Runs a background polling job that watches a remote "printjob.bin" bundle, which lists files,
 * downloads each newly listed file into a per-job folder under the user directory, and tells a
 * client session to fetch it by sending a command carrying the Base64-encoded file name. The
 * constructor builds and checks the folder paths, registers the first client and derives the
 * bundle URL; run then waits for the host, polls the bundle's length with HEAD requests, and on
 * each change downloads the bundle, strips the text seen before and processes the remaining
 * semicolon-separated entries. Clients are kept in a concurrent map and counted per job id in
 * WebSocketServerHandler.connectionCounts, which addClient and removeClient keep in step with the
 * current client. When polling ends, run removes the job's pending entry and deletes both folders
 * if no connection count remains for the job id.
 */
package com.selranex.socketjw;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public final class PrintJob implements Runnable {

	/**
	 * Guards the started check so that run's body executes at most once per instance, even when
	 * several threads call run.
	 */
	private Object lock = new Object();
	private volatile boolean started = false;

	private String url = "";
	/**
	 * Set when the host stays unreachable for the whole retry budget; run then skips polling but
	 * still does its cleanup.
	 */
	private boolean timedOut = false;
	/**
	 * Session that receives download commands; replaced by addClient, by removeClient and by the
	 * selection in run.
	 */
	private ClientSession client = null;
	private String jobId = "";
	/**
	 * Used as a set, with each session as both key and value; null means no clients, which makes
	 * run's wait loop end the job.
	 */
	private ConcurrentHashMap <ClientSession, ClientSession> clients = null;
	private String baseUrl = "";
	private String separator = System.getProperty("file.separator");

	/**
	 * userDir/print5/jobId, where downloaded files are written.
	 */
	private String printDir = "";

	public final String getSeparator() {
		return separator;
	}

	public final String getPrintDir() {
		return printDir;
	}
	
	/**
	 * userDir/prints/jobId; never written here, only deleted when the job ends.
	 */
	private String printsDir = "";
	
	/**
	 * Null or blank input returns true. A separator is appended and then cut off again, so mkdirs
	 * receives the path without a trailing separator. The result is false only when an exception
	 * is thrown.
	 */
	public static boolean makeDirs(String dir) {

		if (dir == null || dir.trim().length() == 0)
			return true;

		boolean erg = true;
		if (dir != null && !dir.endsWith(File.separator))
			dir += File.separator;
		try {

			File dir_ = new File(dir.substring(0, dir.length() - 1));
			if (!dir_.exists()) {
				try {
					dir_.mkdirs();
				} catch (Throwable e) {
					erg = false;
				}
			}

		} catch (Throwable e) {
			erg = false;
		}
		return erg;
	}

	/**
	 * Creates the map lazily, makes the new session current and increments the shared count for
	 * this job id, starting it at 1 when absent.
	 */
	public final synchronized void addClient(ClientSession client,
			boolean onPrintDownloadRunning) {

		if (this.clients == null)
			this.clients = new ConcurrentHashMap<ClientSession, ClientSession>();

		this.clients.put(client, client);

		this.client = client;
		if(WebSocketServerHandler.connectionCounts != null)
		{
		Integer cC = WebSocketServerHandler.connectionCounts.get(jobId);
		if(cC==null)
		{
			WebSocketServerHandler.connectionCounts.put(jobId, new Integer(1));
		}else {
			WebSocketServerHandler.connectionCounts.replace(jobId, new Integer(cC + 1));
		}
		}
	}

	/**
	 * An empty map after removal is set to null, so run's wait loop ends the job about ten seconds
	 * later; otherwise the first remaining key becomes current. The shared count is decremented
	 * and its entry removed at zero (1 becomes absent, 2 becomes 1), which is what run's cleanup
	 * checks.
	 */
	public final synchronized void removeClient(ClientSession client) {

		
		int listSize = -1;
		if (this.clients != null) {
			try {
				this.clients.remove(client);
				
				if((listSize = this.clients.size()) <=0)
				{
					
					System.out.println("Printjob updated for unique: " + jobId + " = " + listSize);
					this.clients = null;
					this.client = null;
				}else {
					
					Enumeration <ClientSession> klien = this.clients.keys();
					if(klien.hasMoreElements()) {
						this.client = klien.nextElement();
						System.out.println("Printjob updated for unique: " + jobId + " = " + listSize);
					}
				}

			} catch (Exception e) {
			}
		}
		
		if(WebSocketServerHandler.connectionCounts != null)
		{
		Integer cC = WebSocketServerHandler.connectionCounts.get(jobId);
		if(cC!=null)
		{
			Integer nC = Integer.valueOf(cC.intValue()-1);
			if(nC.intValue()==0)
			{
				WebSocketServerHandler.connectionCounts.remove(jobId);
			}else {
				WebSocketServerHandler.connectionCounts.replace(jobId, new Integer(nC));
			}
		}
		}

	}

	/**
	 * Example: user dir "/srv" with forced root "data" gives "/srv/data", printDir
	 * "/srv/data/print5/abc" and url "<baseUrl>/prints/abc/printjob.bin".
	 */
	public PrintJob(String baseUrl, ClientSession client, String jobId,
			boolean onPrintDownloadRunning) {
		super();

		this.baseUrl = baseUrl;
		this.jobId = jobId;

		String userDir = NSIOServer.getUserDir();

		String forcedSubfolderRoot1 = "";
		if (NSIOServer.forcedSubfolderRoot.length() > 0)
			forcedSubfolderRoot1 = separator + NSIOServer.forcedSubfolderRoot;
		else
			forcedSubfolderRoot1 = NSIOServer.forcedSubfolderRoot;

		userDir = userDir + forcedSubfolderRoot1;
		// Collapses doubled separators, such as when the user dir already ends with one before the
		// forced root is appended.
		userDir = replaceAll(userDir, separator + separator, separator);

		printDir = userDir + separator + "print5" + separator + jobId;
		printsDir = userDir + separator + "prints" + separator + jobId;

		// A job id such as "../x" resolves outside these roots, so the job is rejected before any
		// client is counted or folder created.
		if (!isWithin(userDir + separator + "print5", printDir)
				|| !isWithin(userDir + separator + "prints", printsDir)) {
			throw new IllegalArgumentException("Invalid job id: " + jobId);
		}

		addClient(client, onPrintDownloadRunning);

		makeDirs(userDir + separator + "print5");
		makeDirs(printDir);

		// Only the parameter gains the slash; the field keeps its original form, which run uses to
		// build the pending-entry key.
		if (!baseUrl.endsWith("/")) {
			baseUrl = baseUrl + "/";
		}

		url = baseUrl + "prints/" + jobId + "/" + "printjob.bin";

		this.client = client;

		System.out.println("Wished print weblink: " + url);

	}

	@Override
	public final void run() {

		synchronized (lock) {
			if (started)
				return;
			started = true;
		}

		String url2 = url;

		// Prüfen, ob Host erreichbar ist

		int tries = 0;
		final int maxtries = 150;
		// Up to 150 attempts two seconds apart, about five minutes in total.
		while (!(isHostReachable(url2)) && tries < maxtries) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			tries++;

		}

		if (tries == maxtries || tries > maxtries) {

			timedOut = true;
		}
		if(!timedOut) {

		String pB = "";
		boolean firstConnect = false;
		int limit = maxtries;
		int fails = 0;
		// A positive initial length makes the first bundle the baseline, so its entries are never
		// downloaded.
		int fP = fetchContentLength(url2);
		if (fP > 0) {
			firstConnect = true;
			ByteArrayOutputStream baos = fetchBytes(url2, false, false);
			String firstPrintBundle = baos != null ? baos.toString() : "";
			pB = firstPrintBundle;
			pB = replaceAll(pB, "\\", "/");
			if (pB.length() > 0)
				splitPath(pB, ';');

		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {

		}

		String oldPrintBundle = pB;

		int aktLength = 0;

		String[] pBs = new String[1];
		pBs[0] = "";

		// Each pass sends one HEAD request. Once a length has been seen, -1 results lower the
		// limit to 45 consecutive failures, while -2 (connect failure) keeps 150.
		while (fails < limit) {
			aktLength = probeContentLength(url2);

			if (aktLength >= 0)
				firstConnect = true;

			if (aktLength < 0) {

				fails++;

				if (aktLength == -1 && firstConnect) {
					limit = 45;
				} else
					limit = maxtries;

			} else {

				// The bundle is fetched again only when its length differs from the last one seen.
				if (aktLength != fP) {

					ByteArrayOutputStream baos = fetchBytes(url2, false, false);

					if (baos == null) {

						fails++;
						// retried at once, without the wait below
						continue;

					}

					fails = 0;

					String printBundle = baos.toString();

					printBundle = replaceAll(printBundle, "\\", "/");

					if (aktLength > 0) {

						String path1 = oldPrintBundle;

						String path2 = printBundle;

						if (path2 != null) {

							if (path2.length() > 0 && path1.length() > 0)
							{

								// drop the part already handled by the previous bundle
								boolean firstoccurence = true;

								int fromIndex = 0;

								int index1a;

								// Removes the first occurrence of the previous bundle text,
								// leaving only the appended entries: old "a;b" and new "a;b;c"
								// leave ";c", which splitPath turns into ["c"].
								while ((index1a = path2.indexOf(path1, fromIndex)) != -1 && firstoccurence) {
									path2 = path2.substring(0, index1a) + "" + path2.substring(index1a + path1.length());
									firstoccurence = false;

									fromIndex = index1a + "".length();
								}

							}

						}

						pBs = splitPath(path2, ';');

						if (pBs.length > 0) {

							for (int i1 = 0; i1 < pBs.length; i1++) {
								if (pBs[i1].length() > 0) {

									String[] pSa = splitPath(pBs[i1], '/');

									// Entries of the form prints/x/y/z are cut down to "y/z".
									if (pSa.length > 3) {
										if (pSa[0].compareTo("prints") == 0) {
											pBs[i1] = pSa[2] + "/" + pSa[3];
										}
									}

									String podcastFichierUrl = "";

									// The file URL replaces the trailing "printjob.bin" with the
									// entry, so it sits next to the bundle.
									if (url2.endsWith("printjob.bin")) {
										podcastFichierUrl = url2.substring(0, url2.length() - "printjob.bin".length())
												+ pBs[i1];
									} else {
										podcastFichierUrl = replaceAll(url2,"printjob.bin", pBs[i1]);
									}

									System.out.println("DOWNLOADING: " + pBs[i1]);

									// Entries are expected as folder/name; element 1 is the local
									// file name.
									String[] pB1 = splitPath(pBs[i1], '/');
									ByteArrayOutputStream podcastFichierBytes = null;

									podcastFichierBytes = fetchBytes(podcastFichierUrl, false, false);

									if (podcastFichierBytes != null) {

										if (!new File(printDir + separator).exists()) {
											makeDirs(printDir + separator);
										}

										// prefix the name with a number while the file already exists
										int i2 = 10;

										while (new File(printDir + separator + pB1[1]).exists()) {
											pB1[1] = i2 + pB1[1];
											i2++;

										}

										writeFile(printDir + separator + pB1[1], podcastFichierBytes, true);

										if (clients != null) {

											Enumeration<ClientSession> klien = clients.keys();

											if (this.client != null) {

												final ClientSession old_client = this.client;

												// prefer an active polling client, else the active one with the latest activity
												boolean weiter = false;
												// Keeps the current client if it is active and
												// polling; else picks the first active polling
												// client; else the active client with the latest
												// activity; else restores the old client.
												if (!(this.client.isActive() && this.client.isPolling())) {

													while (klien.hasMoreElements()) {

														this.client = klien.nextElement();

														if (this.client.isActive() && this.client.isPolling()) {
															weiter = true;
															break;
														}

													}

													if (!weiter) {

														klien = clients.keys();

														long lastAc = -1;

														ClientSession newClient = null;

														while (klien.hasMoreElements()) {

															this.client = klien.nextElement();

															if (this.client.isActive()) {
																weiter = true;

																if (newClient == null) {
																	newClient = this.client;
																	lastAc = this.client.getLastActivity();
																} else {
																	long lastAC = this.client.getLastActivity();
																	if (lastAC > lastAc) {
																		lastAc = lastAC;
																		newClient = this.client;

																	}
																}
															}

														}

														if (weiter) {
															this.client = newClient;
														}
													}
												}

												if (!weiter) {
													this.client = old_client;
												}
											}

											// After a command is sent, continue moves on to the
											// next entry. With no active client, the map is
											// cleared and the loop stops, so the wait loop below
											// ends the job.
											if (this.client != null && this.client.isActive()) {

												final String b65 = pB1[1];

												try {

													final String b64 = com.selranex.socketjw.codec.Base64Codec
															.encode(b65.getBytes("UTF-8"));

													if(this.client.getRemoteSession()!=null) {
														this.client
																.getRemoteSession().sendCommand("W.downloadprintB64(\"" + b64 + "\");");
													}

												} catch (final Exception e) {

													System.out.println("Error: " + e.getMessage());
												}

												continue;

											}

											this.client = null;

											if (clients != null) {
												clients.clear();
												clients = null;
											}
										}

										// Reached only when there is no map or no active client; a
										// failed download instead falls through to the next entry.
										break;

									} // if(podcastFichierBytes!=null)
								}
							}

						}

					}

					// The new length and bundle become the baseline for the next comparison.
					fP = aktLength;

					oldPrintBundle = printBundle;

				} else {

					fails = 0;

				} // != fp

			} // if fp <0

			// without clients wait up to ten seconds, then stop the job
			int i3 = 0;
			boolean noClients = false;

			// Ten one-second waits; a client added meanwhile through addClient recreates the map
			// and keeps the job alive.
			while (clients == null) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				i3++;

				if (i3 > 9) {
					noClients = true;
					break;

				}

			}

			if (noClients) {
				break;
			}

			// Pause between polls.
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
			}

		} /* while tries */ 

		}

		WebSocketServerHandler.pendingEntries.remove(baseUrl + "/prints/" + jobId + "/");

		// Folders are removed only if no other connection is still counted for this job id.
		if(WebSocketServerHandler.connectionCounts.get(jobId) == null) {
		deleteDirectory(new File(printDir), true);
		new File(printDir).delete();
		deleteDirectory(new File(printsDir), true);
		new File(printsDir).delete();
		}

		client = null;

		if (clients != null) {
			clients.clear();
			clients = null;
		}

		System.out.println("Stop print job for: " + url);
		System.gc();
		System.runFinalization();

	}

	/**
	 * Spaces and '#' are percent-encoded before connecting. Returns null when the input stream
	 * cannot be obtained or reading fails, and the full body otherwise, read in 512-byte chunks.
	 * For HTTP error statuses getInputStream throws, so those also give null.
	 */
	public static ByteArrayOutputStream fetchBytes(String resourceUrl,
			boolean noFreewarePath, boolean saveAsString) {

		URLConnection urlcon = null;
		String url = resourceUrl;
		url = replaceAll(url, " ", "%20");
		url = replaceAll(url, "#", "%23");
		replaceAll(url, "://", "#?&%");

		boolean urlcon_failed = false;

		try {
			urlcon = new URL(url).openConnection();
			urlcon.setUseCaches(false);
			urlcon.setDefaultUseCaches(false);

			urlcon.connect();

		} catch (final Exception e) {
			urlcon_failed = true;
		}

		InputStream in = null;

		if (!urlcon_failed) {

			try {
				in = urlcon.getInputStream();
			} catch (final Exception e) {
				return null;
			}
		}

		int tries = 0;
		boolean connected = false;

		while (!(urlcon_failed) && !(connected) && tries < 5) {

			if (in != null) {
				connected = true;
			} else {
				try {
					urlcon.connect();
					in = urlcon.getInputStream();
				} catch (final Exception e) {
				}
			}
			tries++;
			if (tries == 5) {
				return null;
			}
		}

		ByteArrayOutputStream baos = null;

		if (in != null) {

			final DecimalFormat df0 = new DecimalFormat("0.00");
			final DecimalFormat df00 = new DecimalFormat("0");

			baos = new ByteArrayOutputStream();
			try {

				byte[] bufTemp = new byte[512];
				int n = 0;
				while ((n = in.read(bufTemp)) >= 0) {

					baos.write(bufTemp, 0, n);
				}
				baos.close();

			} catch (final Exception e) {
				baos = null;
			}

			try {
				in.close();
			} catch (final Exception e) {
			}

		}

		return baos;
	}

	
	private static boolean isHostReachable(String url) {

		String host = "localhost";
		int port = 80;

		int index = url.indexOf("://");

		final String protocol = url.substring(0, index);

		int pathIndex = url.indexOf("/", index + 3);

		if (pathIndex >= 0) {

			host = url.substring(index + 3, pathIndex);

			if (protocol.equalsIgnoreCase("https"))
				port = 443;

			int port_index = host.indexOf(":");

			if (port_index >= 0) {
				port = Integer.parseInt(host.substring(port_index + 1));
				host = host.substring(0, port_index);
			}

		}

		Socket soc = null;
		boolean ok = true;
		try {
			soc = new Socket(host, port);
		} catch (final UnknownHostException e) {
			ok = false;

		} catch (final IOException e) {
			ok = false;

		}

		if (ok == true) {
			if (soc != null) {
				try {
					soc.close();
				} catch (final IOException e) {
				}
			}
		}

		return ok;
	}

	

	/**
	 * Returns the HEAD content length, -1 when it is unknown or the URL or response fails, and -2
	 * when connecting fails; run uses -2 to keep the longer failure limit.
	 */
	private static int probeContentLength(String url) {

		HttpURLConnection urlcon = null;

		try {
			urlcon = (HttpURLConnection) new URL(url).openConnection();
			urlcon.setUseCaches(false);
			urlcon.setDefaultUseCaches(false);
		} catch (final IOException e) {
			return -1;
		}

		try {
			urlcon.setRequestMethod("HEAD");
		} catch (final Exception e) {
			System.out.println(e.getMessage());
		}

		try {
			urlcon.connect();
		} catch (final IOException e) {
			return -2;
		}

		try {

			int rcl = urlcon.getContentLength();

			if (rcl < 0)
				rcl = -1;

			urlcon.getInputStream().close();

			return rcl;
		} catch (final IOException e) {
			return -1;
		}
	}

	/**
	 * Like probeContentLength, but every failure gives -1.
	 */
	private static int fetchContentLength(String url) {

		HttpURLConnection urlcon = null;

		try {
			urlcon = (HttpURLConnection) new URL(url).openConnection();
			urlcon.setUseCaches(false);
			urlcon.setDefaultUseCaches(false);
		} catch (final Exception e) {
			return -1;

		}

		try {
			urlcon.setRequestMethod("HEAD");
		} catch (final Exception e) {}

		try {

			urlcon.connect();

			int rcl = urlcon.getContentLength();

			if (rcl < 0)
				rcl = -1;

			urlcon.getInputStream().close();

			return rcl;
		} catch (final Exception e) {
			return -1;
		}
	}

	

	/**
	 * Leading separators are dropped and runs of separators count as one, but a trailing separator
	 * leaves one empty last element: "a;;b;" gives ["a","b",""]. The input must contain a
	 * non-separator character, or charAt fails.
	 */
	private static String[] splitPath(String s, char separator) {

		while (s.charAt(0) == separator) {
			s = s.substring(1);
		}

		int count = 0;
		int len = s.length();

		for (int i = 0; i < len; i++) {
			if (s.charAt(i) == separator)
				if (i != 0) {
					if (s.charAt(i - 1) != separator)
						count++;
				}
		}

		final String[] result = new String[count + 1];

		for (int i = 0; i < result.length; i++) {
			if (result[i] == null)
				result[i] = "";
		}

		len = result.length;

		int resind = 0;

		for (int i = 0; i < s.length(); i++) {

			if (s.charAt(i) != separator) {
				result[resind] = result[resind] + s.charAt(i);
			} else
				if (i + 1 != s.length()) {
					if (s.charAt(i + 1) == separator) {

					} else {
						resind++;

						if (resind == len) {
							return result;
						}
					}

				}
		}

		return result;
	}

	/**
	 * Literal, non-regex replacement. The search resumes after the inserted text, so a replacement
	 * containing the old text cannot loop: "a\\b" with "\\" to "/" gives "a/b". Null input returns
	 * null, and an empty pathOld returns the input unchanged.
	 */
	public static String replaceAll(String path1, String pathOld, String pathNew) {

		String path2 = path1;

		if (path2 != null) {

			if (path2.length() > 0 && pathOld.length() > 0) {

				int fromIndex = 0;

				int index1a;

				while ((index1a = path2.indexOf(pathOld, fromIndex)) != -1) {

					path2 = path2.substring(0, index1a) + pathNew + path2.substring(index1a + pathOld.length());

					fromIndex = index1a + pathNew.length();

				}
			}
		}

		return path2;

	}

	/**
	 * Canonical paths resolve ".." and links; the trailing separator on the prefix keeps
	 * "/x/print5abc" from counting as inside "/x/print5".
	 */
	private static boolean isWithin(String baseDir, String dir) {
		try {
			final String base = new File(baseDir).getCanonicalPath();
			final String target = new File(dir).getCanonicalPath();
			final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (final IOException e) {
			return false;
		}
	}

	/**
	 * Overwrites any existing file. Errors while writing are swallowed and still return true;
	 * false means opening or closing failed.
	 */
	public static boolean writeFile(String dName1, ByteArrayOutputStream fichier, boolean binary) {

		try {
			final OutputStream out_ = new FileOutputStream(dName1);

			try {

				fichier.writeTo(out_);
				out_.flush();
			} catch (final Exception e) {

			}

			out_.close();
			return true;

		} catch (final IOException e) {
			return false;
		}

	}

	/**
	 * Removes everything inside f1 but keeps f1 itself.
	 */
	public static void clearDirectory(File f1, boolean rec) {
		if (f1.exists()) {
			final String[] fl = f1.list();
			for (int i1 = 0; i1 < fl.length; i1++) {
				final File child1 = new File(f1, fl[i1]);
				if (child1.isDirectory()) {
					deleteDirectory(child1, true);
				}

				child1.delete();
			}

		}

	}
	
	/**
	 * Children are always removed, nested folders included; rec decides only whether f1 itself is
	 * deleted. An existing f1 must be a directory, since list() returns null for a plain file.
	 */
	public static void deleteDirectory(File f1, boolean rec) {
		if (f1.exists()) {
			final String[] fl = f1.list();
			for (int i1 = 0; i1 < fl.length; i1++) {
				final File child1 = new File(f1, fl[i1]);
				if (child1.isDirectory()) {
					deleteDirectory(child1, rec);
				}

				child1.delete();
			}

			if (rec)
				f1.delete();
		}

	}
	
	
}
