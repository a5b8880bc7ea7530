package com.selranex.socketjw;

/**
 * Rereads whichever configuration the changed file name refers to, unless lockConfigFile names
 * that file with '_' or '.' spelling.
 */
public final class ConfigReloadTask implements Runnable {
	private String fileName = "";
	private String newKeyPass = "";
	private String newStorePass = "";
	private String oldKeyPass = "";
	private String oldStorePass = "";
	
	public ConfigReloadTask(String fileName, 
			                String newKeyPass, 
			                String newStorePass, 
			                String oldKeyPass, 
			                String oldStorePass) {
		this.fileName = fileName;
		this.newKeyPass = newKeyPass;
		this.newStorePass = newStorePass;
		this.oldKeyPass = oldKeyPass;
		this.oldStorePass = oldStorePass;
	}
	
	@Override
	public final void run() {
		// Matching uses substring search, so one name can trigger several reloads and a path
		// containing the name anywhere matches.
		if ((fileName.indexOf("headers_bin") >= 0) || (fileName.indexOf("headers.bin") >= 0)) {
			if ((NSIOServer.lockConfigFile.indexOf("headers_bin") < 0) && (NSIOServer.lockConfigFile.indexOf("headers.bin") < 0)) {
				System.out.println("Reread headers.bin configuration.");
				NSIOServer.loadHeaders();
			} else {
				System.out.println("Rereading headers.bin configuration locked!");
			}
		}
		if ((fileName.indexOf("rdgp_bin") >= 0) || (fileName.indexOf("rdgp.bin") >= 0)) {
			if ((NSIOServer.lockConfigFile.indexOf("rdgp_bin") < 0) && (NSIOServer.lockConfigFile.indexOf("rdgp.bin") < 0)) {
				System.out.println("Reread rdgp.bin configuration.");
				NSIOServer.loadRdgFile();
			} else {
				System.out.println("Rereading rdgp.bin configuration locked!");
			}
		}
		if ((fileName.indexOf("balance_bin") >= 0) || (fileName.indexOf("balance.bin") >= 0)) {
			if ((NSIOServer.lockConfigFile.indexOf("balance_bin") < 0) && (NSIOServer.lockConfigFile.indexOf("balance.bin") < 0)) {
				System.out.println("Reread balance.bin configuration.");
				NSIOServer.runBalanceNow();
			} else {
				System.out.println("Rereading balance.bin configuration locked!");
			}
		}
		if ((fileName.indexOf("rdplist_bin") >= 0) || (fileName.indexOf("rdplist.bin") >= 0)) {
			if ((NSIOServer.lockConfigFile.indexOf("rdplist_bin") < 0) && (NSIOServer.lockConfigFile.indexOf("rdplist.bin") < 0)) {
				System.out.println("Reread rdplist.bin configuration.");
				NSIOServer.loadRdpList();
			} else {
				System.out.println("Rereading rdplist.bin configuration locked!");
			}
		}
		if ((fileName.indexOf("third_bin") >= 0) || (fileName.indexOf("third.bin") >= 0)) {
			if ((NSIOServer.lockConfigFile.indexOf("third_bin") < 0) && (NSIOServer.lockConfigFile.indexOf("third.bin") < 0)) {
				System.out.println("Reread third.bin configuration.");
				NSIOServer.startBalancer();
			} else {
				System.out.println("Rereading third.bin configuration locked!");
			}
		}
		if ((fileName.indexOf("settings_bin") >= 0) || (fileName.indexOf("settings.bin") >= 0)) {
			if ((NSIOServer.lockConfigFile.indexOf("settings_bin") < 0) && (NSIOServer.lockConfigFile.indexOf("settings.bin") < 0)) {
				System.out.println("Reread settings.bin configuration.");
				NSIOServer.resetAndLoadSettings(true);
			} else {
				System.out.println("Rereading settings.bin configuration locked!");
			}
		}
		if ((fileName.indexOf("printer_bin") >= 0) || (fileName.indexOf("printer.bin") >= 0)) {
			if ((NSIOServer.lockConfigFile.indexOf("printer_bin") < 0) && (NSIOServer.lockConfigFile.indexOf("printer.bin") < 0)) {
				System.out.println("Reread printer.bin configuration.");
				NSIOServer.runPrinterCheckNow();
			} else {
				System.out.println("Rereading printer.bin configuration locked!");
			}
		}
		if ((fileName.indexOf("cert_jks") >= 0) || (fileName.indexOf("cert.jks") >= 0)) {
			// Passwords change only when a new value is given and the old one matches the current
			// one; either change can be blocked separately by lock_key_pass or lock_store_pass.
			if (((newKeyPass != null) && (newKeyPass.length() > 0))
					|| ((newStorePass != null) && (newStorePass.length() > 0))) {
				// Both checks and updates run under certLock so one reload sees and sets a
				// consistent pair.
				synchronized (NSIOServer.certLock) {
					// With a null old password there is neither a change nor a mismatch message; a
					// non-null old password with an empty new one gives no change.
					if (((oldKeyPass != null) && NSIOServer.certKeyPassword.equals(oldKeyPass))
							&& ((newKeyPass.length() > 0)
									&& (NSIOServer.lockConfigFile
											.indexOf("lock_key_pass") < 0))) {
						NSIOServer.certKeyPassword = newKeyPass;
						System.out.println("New cert pass set!");
					} else if ((oldKeyPass != null)
							&& !NSIOServer.certKeyPassword.equals(oldKeyPass)) {
						System.out.println("Cert pass does not match with old!");
					}
					if (((oldStorePass != null) && NSIOServer.certStorePassword
							.equals(oldStorePass))
							&& ((newStorePass.length() > 0)
									&& (NSIOServer.lockConfigFile
											.indexOf("lock_store_pass") < 0))) {
						NSIOServer.certStorePassword = newStorePass;
						System.out.println("New store pass set!");
					} else if ((oldStorePass != null)
							&& !NSIOServer.certStorePassword.equals(oldStorePass)) {
						System.out.println("Store pass does not match with old!");
					}
				}
			}
			// The certificate reload runs even when no passwords were supplied; the lock check
			// looks for cert_jks and cert.bin, not cert.jks.
			if ((NSIOServer.lockConfigFile.indexOf("cert_jks") < 0) && (NSIOServer.lockConfigFile.indexOf("cert.bin") < 0)) {
				org.jboss.netty.example.keystore.KeyStoreData.reload();
			} else {
				System.out.println("Rereading cert.jks locked!");
			}
		}
	}
}
