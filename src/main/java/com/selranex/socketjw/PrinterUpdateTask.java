/*
 * Swaps a printer PPD file in a staged way. It first reads settings.bin under
 * NSIOServer.settingsResetLock for an opt-out flag, then tries the x64, W32X86 and IA64 spool
 * driver folders in that order. The stages are: write a backup copy, write the bundled file beside
 * the original, delete the original and rename the staged file into place. A failed stage undoes
 * what it can and stops.
 */
package com.selranex.socketjw;

import java.io.File;

public final class PrinterUpdateTask implements Runnable {
	protected PrinterUpdateTask() {

	}
	
	/**
	 * Replaces the Windows MSGENBW printer driver PPD file with the bundled one, keeping a backup of the original,
	 * unless the update is disabled in settings.bin.
	 */
	@Override
	public final void run() {
		synchronized (NSIOServer.settingsResetLock) {
			File f;
			
			if ((f = new File(NSIOServer.getAppDir() + "settings.bin")).exists()) {
				String contents = "";
			
				// A leading UTF-8 byte order mark, read as three characters, is removed before
				// matching.
				if ((contents = ChannelUtil.readFileRaw(NSIOServer.getAppDir() + "settings.bin")).startsWith("\u00ef\u00bb\u00bf")) {
					contents = (ChannelUtil.readFileRaw(NSIOServer.getAppDir() + "settings.bin").substring(3));
				}
			
				if (contents.length() > 0) {
					contents = contents.toLowerCase();
					
					// contents is lowercased, so the flag matches in any letter case, with either
					// no spaces or one space on each side of the equals sign.
					if (contents.indexOf("disable_virtual_printer_ppd_update=true") >= 0 || contents.indexOf("disable_virtual_printer_ppd_update = true") >= 0) {
						System.out.println("Virtual printer ppd update disabled!");
					
						return;
					}
				}
			}
		}
		
		try {
			String sysFolder = System.getenv("WINDIR") + "\\system32\\spool\\drivers\\x64\\3\\";
			
			File file = null;
			byte[] data = null;
			boolean status = false;
			
			if (!(new File(sysFolder).exists())) {
				sysFolder = System.getenv("WINDIR") + "\\system32\\spool\\drivers\\W32X86\\3\\";
			}
			
			if (!(new File(sysFolder).exists())) {
				sysFolder = System.getenv("WINDIR") + "\\system32\\spool\\drivers\\IA64\\3\\";
			}
			
			// Runs only when the folder and the PPD exist, the PPD has content and no backup
			// exists yet. Once a backup has been written, later runs skip the swap.
			if (new File(sysFolder).exists() && (file = new File(sysFolder+"MSGENBW.PPD")).exists() && 
				!(new File(sysFolder+"MSGENBW.PPD_BACKUP")).exists() && (data = NSIOServer.readFileBytes(sysFolder+"MSGENBW.PPD")) != null && data.length > 0) {
				status = ChannelUtil.writeFile(sysFolder+"MSGENBW.PPD_BACKUP", data);
				
				if (status && new File(sysFolder+"MSGENBW.PPD_BACKUP").exists()) {
					if ((data = ChannelUtil.readResourceBytes("/ppd/MSGENBW.PPD")) != null) {
						status = ChannelUtil.writeFile(sysFolder+"MSGENBW.PPD_RENAME", data);
						
						if (status && new File(sysFolder+"MSGENBW.PPD_RENAME").exists()) {
							try {
								// If the original cannot be deleted, both the staged file and the
								// backup are removed, which leaves the original as it was.
								if (!file.delete()) {
									new File(sysFolder+"MSGENBW.PPD_RENAME").delete();
									new File(sysFolder+"MSGENBW.PPD_BACKUP").delete();
									
									return;
								}
							} catch (Exception ex) {}
							 
							try {
								// If the rename fails, the backup is renamed to the original name
								// to put the old file back.
								if (!new File(sysFolder+"MSGENBW.PPD_RENAME").renameTo(file)) {
									new File(sysFolder+"MSGENBW.PPD_BACKUP").renameTo(file);
									
									return;
								}
								
								// After a successful swap, CUSTPDFW.BPD in the same folder is
								// deleted and the app's printer directory is cleared.
								new File(sysFolder+"CUSTPDFW.BPD").delete();
								
								String path2 = NSIOServer.getAppDir() + "printer" + System.getProperty("file.separator");
								
								if (new File(path2).exists()) {
									PrintJob.clearDirectory(new File(path2), false);
								}
							} catch (Exception ex) { }
						
							return;
						}
					}
				}
			}
		} catch (Throwable ex1) { }
	}
}
