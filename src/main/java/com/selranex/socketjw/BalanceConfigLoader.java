package com.selranex.socketjw;

import java.net.InetAddress;

/**
 * Rebuilds the balancing map from balance.bin under ioLock; lines with '=' map a host or path to a
 * target, lines without '=' add CONNECT filters.
 */
public final class BalanceConfigLoader implements Runnable {
	private int forwardCount = 0;
	@Override
	public final void run() {
		synchronized (NSIOServer.ioLock) {
			
			// Old entries and flags are cleared before parsing, so an empty or unreadable file
			// leaves balancing off.
			NSIOServer.balancedTargets.clear();
			NSIOServer.balancedDirect = false;
			NSIOServer.balanceEnabled = false;
			String balanceConfig = ChannelUtil
					.readFile(NSIOServer.getAppDir() + "balance.bin");
			// A UTF-8 byte order mark causes the file to be read raw and the three mark characters
			// skipped.
			if (balanceConfig.startsWith("\uFEFF")) {
				balanceConfig = ChannelUtil.readFileRaw(NSIOServer.getAppDir()
						+ "balance.bin").substring(3);
			}
			if (balanceConfig.length() > 0) {
				try {
					// CR and blank lines become single newlines; e.g. "a\r\nb" becomes "a\n\nb"
					// then "a\nb".
					balanceConfig = ChannelUtil.replace(balanceConfig, "\r", "\n");
					balanceConfig = ChannelUtil.replace(balanceConfig, "\n\n",
							"\n");
					String[] balanceLines = ChannelUtil
							.split(balanceConfig, '\n');
					String rules = null;
					String hostName = null;
					for (int k = 0; k < balanceLines.length; k++) {
						// Leading and trailing ';' and spaces are stripped, so they serve as
						// separators and padding.
						while (balanceLines[k].startsWith(";")
								|| balanceLines[k].startsWith(" ")) {
							balanceLines[k] = balanceLines[k].substring(1);
						}
						while (balanceLines[k].endsWith(";")
								|| balanceLines[k].endsWith(" ")) {
							balanceLines[k] = balanceLines[k].substring(0,
									balanceLines[k].length() - 1);
						}
						if (balanceLines[k].length() > 0) {
							int z = 0;
							boolean isRdp = false;
							String keyPrefix = "";
							int pos = balanceLines[k].indexOf("=");
							if (pos >= 0) {

								rules = balanceLines[k].substring(0, pos);
								while (rules.endsWith(" ")) {
									rules = rules.substring(0,
											rules.length() - 1);
								}
								balanceLines[k] = balanceLines[k]
										.substring(pos + 1);
								while (balanceLines[k].startsWith(" ")) {
									balanceLines[k] = balanceLines[k]
											.substring(1);
								}
								String rules_extra = "";
								if (rules.length() > 0
										&& balanceLines[k].length() > 0) {
									while (rules.endsWith("/")
											|| rules.endsWith("\\")) {
										rules = rules.substring(0,
												rules.length() - 1);
									}
									hostName = "";
									if (rules.startsWith("127.0.0.1/~~")) {
										hostName = "localhost";
										rules_extra = rules.substring(9);
									} else if (rules.startsWith("/")) {
										if (rules.startsWith("/~~")) {
											hostName = "localhost";
											rules_extra = rules;
										} else {
											continue;
										}
									} else if (rules.startsWith("localhost/")) {
										if (rules.startsWith("localhost/~~")) {
											hostName = "localhost";
											rules_extra = rules
													.substring(9);
										} else {
											continue;
										}
									} else if (rules.startsWith("~~")) {
										hostName = "localhost";
										rules_extra = "/" + rules;
									} else {
										hostName = rules;
									}

									String iplistTestName = null;
									int[] hostRoute = null;
									Object[] hosts = new Object[2];

									// target host and port, port defaults to 80
									hostRoute = new int[1];
									// Port defaults to 80; a port that fails to parse leaves 80.
									hostRoute[0] = 80;
									hosts[0] = balanceLines[k];
									hosts[1] = hostRoute;
									int posz = balanceLines[k].indexOf(":");
									if (posz >= 0) {

										int rdpPos = balanceLines[k]
												.indexOf("RDPPORT",
														posz + 1);
										// A target such as "host:3389 RDPPORT" becomes an RDP
										// entry keyed with "RDPPORT_" and stored as three slots:
										// host, port array, and a flag array set to 1.
										if (rdpPos >= 0) {
											iplistTestName = balanceLines[k]
													.substring(0, rdpPos);
											while (iplistTestName
													.endsWith(" ")) {
												iplistTestName = iplistTestName
														.substring(
																0,
																iplistTestName
																		.length() - 1);
											}
											isRdp = true;
										} else {
											iplistTestName = balanceLines[k];
										}
										try {
											hostRoute[0] = Integer
													.parseInt(iplistTestName
															.substring(posz + 1));
										} catch (Exception e) {
										}
										balanceLines[k] = iplistTestName.substring(
												0, posz);
										hosts[0] = balanceLines[k];
										if (isRdp) {
											String fw = "RDPPORT";
											Object hToLook = hosts[0];
											Object fPorts = hosts[1];
											Object[] ports = new Object[3];
											ports[0] = hToLook;
											ports[1] = fPorts;
											int[] sPort = new int[1];
											sPort[0] = 1;
											ports[2] = sPort;
											keyPrefix = fw + "_";
											hosts[0] = null;
											hosts[1] = null;
											hosts = ports;
										}
									} else {
										// "RDPPORT" without a port is ignored.
										if (balanceLines[k]
												.endsWith("RDPPORT")) {

											continue;
										}
									}

									// Resolution is only for the log line; on failure the
									// unresolved name is printed and the rule is still stored.
									String resolvedBalanceIP = balanceLines[k];
									try {
										InetAddress balanceIPAddr = InetAddress
												.getByName(balanceLines[k]);
										resolvedBalanceIP = balanceIPAddr
												.getHostAddress();
									} catch (Exception e) {
										e.printStackTrace(System.out);		
									}
		

									// The first rule for a key wins; later duplicates are skipped
									// silently.
									if (NSIOServer.balancedTargets
											.get(keyPrefix + hostName
													+ rules_extra) == null) {
										NSIOServer.balancedTargets.put(keyPrefix
												+ hostName + rules_extra,
												hosts);
										// Only plain host rules, not RDP or path rules, count
										// toward forwardCount, which enables domain balancing.
										if (keyPrefix.length() == 0
												&& rules_extra.length() == 0) {
											if (hostName.length() > 0) {
												forwardCount++;
											}
										}
										// also register the punycode form of the host name
										String iDomain = "";
										// The host is also registered in punycode, label by label;
										// labels that change get "xn--", e.g. a non-ASCII label
										// becomes "xn--" plus its encoding. Errors here are
										// ignored.
										try {
											if (hostName.indexOf(".") >= 0) {
												String[] splitHost = ChannelUtil
														.split(hostName, '.');
												for (int jo = 0; jo < splitHost.length; jo++) {
													String converted = DomainConverter
															.encode(splitHost[jo]);
													if (converted.endsWith("-")) {
														converted = converted
																.substring(
																		0,
																		converted
																				.length() - 1);
													}
													if (!converted
															.equals(splitHost[jo])) {
														converted = "xn--"
																+ converted;
													}
													iDomain += converted + ".";
												}
												if (iDomain.endsWith(".")) {
													iDomain = iDomain
															.substring(
																	0,
																	iDomain.length() - 1);
												}
											} else {
												String converted = DomainConverter
														.encode(hostName);
												if (converted.endsWith("-")) {
													converted = converted
															.substring(
																	0,
																	converted
																			.length() - 1);
												}
												if (!converted
														.equals(hostName)) {
													converted = "xn--"
															+ converted;
												}
												iDomain = converted;
											}
											if (iDomain.length() > 0) {
												if (NSIOServer.balancedTargets
														.get(keyPrefix
																+ iDomain
																+ rules_extra) == null) {
													NSIOServer.balancedTargets.put(keyPrefix
															+ iDomain
															+ rules_extra,
															hosts);
												}
											}
										} catch (Exception e) {
										}
										if (!isRdp) {
											System.out.println("Forward: "
													+ hostName
													+ rules_extra
													+ ((hostName
															.equals(iDomain)) ? ""
															: ("(" + iDomain + ")"))
													+ " to: " + hosts[0]
													+ ":" + hostRoute[0]
													+ " (" + resolvedBalanceIP
													+ ")");
										} else {
											System.out.println("Forward: "
													+ hostName
													+ rules_extra
													+ ((hostName
															.equals(iDomain)) ? ""
															: ("(" + iDomain + ")"))
													+ " to: " + hosts[0]
													+ ":" + hostRoute[0]
													+ " ("
													+ resolvedBalanceIP
													+ ") RDP DIRECT");
										}
									}
								}
							} else {
								hostName = balanceLines[k];
								String userTmp = "";
								String c = "";
								while (hostName.startsWith(" ")) {
									hostName = hostName.substring(1);
								}
								while (hostName.endsWith(" ")) {
									hostName = hostName.substring(0,
											hostName.length() - 1);
								}
								
								z = hostName.indexOf(":");
								// Form "host:port (user:pass)" adds basic auth; the part in
								// parentheses must follow the colon and contain ':' or the line is
								// reported.
								int pw = hostName.indexOf(" (");
								if (z >= 0 && pw >= 0) {
									if (pw > z) {
										String tmp = hostName
												.substring(pw + 2);
										hostName = hostName
												.substring(0, pw);
										while (hostName.endsWith(" ")) {
											hostName = hostName
													.substring(
															0,
															hostName.length() - 1);
										}
										pw = tmp.lastIndexOf(")");
										if (pw >= 0) {
											tmp = tmp.substring(0, pw);
											pw = tmp.indexOf(":");
											if (pw >= 0) {
												userTmp = tmp.substring(0,
														pw);
												c = " (" + tmp + ")";
											} else {
												z = -1;
											}
										} else {
											z = -1;
										}
									} else {
										z = -1;
									}
									if (z == -1) {
										System.out.println("Error parsing forward rules in basic auth, fix it: "
												+ balanceLines[k]);
									}
								}
								if (z >= 0) {
									String iDomain = hostName.substring(0,
											z);
									String t = hostName.substring(z + 1);
									if (iDomain.length() > 0 && t.length() > 0) {
										int port = 0;
										String resolvedBalanceIP = iDomain;
										try {
											int tP = 0;
											InetAddress balanceIPAddr = null;
											// "*" allows any port and is stored as -1; other ports
											// must parse to a positive number or the line is
											// skipped.
											if (!t.equals("*")) {
												try {
													tP = Integer.parseInt(hostName
															.substring(z + 1));
												} catch (Exception e) {
													tP = 0;
												}
												if (tP <= 0) {
													System.out.println("Error parsing forward rules in port evaluation: "
															+ balanceLines[k]);
													continue;
												}
											}
											else {
												tP = -1;
											}
											port = tP;
											balanceIPAddr = InetAddress
													.getByName(iDomain);
											resolvedBalanceIP = balanceIPAddr
													.getHostAddress();
											if (resolvedBalanceIP == null) {
												System.out.println("Error parsing forward rules in domain: "
														+ balanceLines[k]);
												continue;
											}
										} catch (Exception e) {
											e.printStackTrace(System.out);
										}
										synchronized (NSIOServer.balancedTargets) {
											// When the name resolves to a different address, the
											// address is added as a filter too, then the name
											// itself.
											if (!iDomain
													.equals(resolvedBalanceIP)) {
												String extraS = ": ";
												if (c.length() > 0) {
													extraS = " with basic auth: "
															+ userTmp + "@";
												}
												// lastServerList is a ';'-separated list; the
												// substring check avoids duplicates but can also
												// match the tail of a longer entry.
												if (NSIOServer.lastServerList
														.indexOf(resolvedBalanceIP
																+ ":"
																+ ((port == -1) ? "*" : port)
																+ c
																+ ";") == -1) {
													NSIOServer.lastServerList += resolvedBalanceIP
															+ ":"
															+ ((port == -1) ? "*" : port)
															+ c + ";";

													System.out.println("Forward CONNECT filter"
															+ extraS
															+ resolvedBalanceIP
															+ ":"
															+ ((port == -1) ? "*" : port)
															+ ";");
												} else {
													System.out.println("Forward CONNECT filter already in rules: "
															+ resolvedBalanceIP
															+ ":"
															+ ((port == -1) ? "*" : port)
															+ ";");
												}
												resolvedBalanceIP = iDomain;
											}
											String extraS = ": ";
											if (c.length() > 0) {
												extraS = " with basic auth: "
														+ userTmp + "@";
											}
											if (NSIOServer.lastServerList
													.indexOf(iDomain
															+ ":"
															+ ((port == -1) ? "*" : port)
															+ c
															+ ";") == -1) {
												NSIOServer.lastServerList += iDomain
														+ ":"
														+ ((port == -1) ? "*" : port)
														+ c + ";";

												System.out.println("Forward CONNECT filter"
														+ extraS
														+ iDomain
														+ ":"
														+ ((port == -1) ? "*" : port)
														+ ";");
											} else {
												System.out.println("Forward CONNECT filter already in rules: "
														+ iDomain
														+ ":"
														+ ((port == -1) ? "*" : port)
														+ ";");
											}
										}
									} else {
										System.out.println("Error parsing forward rules in length: "
												+ balanceLines[k]);
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
			synchronized (NSIOServer.balancedTargets) {
				// Direct balancing is on with any entry; full balancing also needs at least one
				// plain host rule.
				NSIOServer.balancedDirect = !NSIOServer.balancedTargets
						.isEmpty();
				NSIOServer.balanceEnabled = NSIOServer.balancedDirect
						&& forwardCount > 0;
				if (NSIOServer.balanceEnabled) {
					System.out.println("Balanced domains only: "
							+ forwardCount);
				}
			}

		}
	}
}
