/*
 * Delivers a print job named by a remote path to the browser. When commandLineArgs[6] is "1", it
 * moves the file from the directory in commandLineArgs[5] into the output directory in
 * commandLineArgs[3]. If that is not possible, it downloads commandLineArgs[0] plus the path
 * instead. Each stored file gets a name that is not yet taken, and the name relative to the output
 * directory is sent Base64-encoded to W.downloadprintB64. run is meant to execute once, and it
 * drops its references at the end.
 */
package solvotix.tsweb.juergenwagner.channel;

import com.selranex.socketjw.PrintJob;
import com.selranex.socketjw.codec.Base64Codec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import solvotix.tsweb.juergenwagner.RdpSession;

public final class PrintTask implements Runnable
{
	private String path;
	private RdpSession channel;
	
	PrintTask(final String remotePath, final RdpSession rdpUser)
	{
		this.path = remotePath;
		this.channel = rdpUser;
	}
	
	/**
	 * Inherited method Runnable.run.
	 * @return - void
	 */
	@Override
	public final void run()
	{
		String printFile = "";
		boolean useDownload = false;
		
		String fileSeparator = System.getProperty("file.separator");
		
		/** try to fetch print job directly from the file system */
		if (this.channel.commandLineArgs[6].equals("1"))
		{
			String p = this.path;
			
			// Slashes become the local separator before the path is joined to the source
			// directory.
			p = PrintJob.replaceAll(p, "/", fileSeparator);
			try {
				File f = new File(this.channel.commandLineArgs[5] + p);
				// A missing file, or a path that resolves outside the source directory, falls back
				// to download.
				if (! f.exists() || ! isInside(new File(this.channel.commandLineArgs[5]), f)) {
					useDownload = true;
				}
				else {
					
					// Only the file name is kept, with a leading separator, so "/jobs/a.pdf"
					// becomes "/a.pdf".
					int pos = p.lastIndexOf(fileSeparator);
					if (pos >= 0 ) {
						p = fileSeparator + p.substring(pos + 1);
					}
					
					File dir = new File(this.channel.commandLineArgs[3]);
					if (! dir.exists()) {
						PrintJob.makeDirs(this.channel.commandLineArgs[3]);
					}
					
					// Counters are prepended and pile up: if "/a.pdf" exists, the name becomes
					// "/10a.pdf", and if that exists too it becomes "/1110a.pdf".
					int counter = 10;
					File check = new File(this.channel.commandLineArgs[3] + p);
					while (check.exists()) {
						p = p.startsWith(fileSeparator) ? fileSeparator + counter + p.substring(fileSeparator.length()) : counter + p;
						check = new File(this.channel.commandLineArgs[3] + p);
						counter++;
					}
					
					// The result of renameTo is ignored; whether the target exists is checked
					// below instead.
					f.renameTo(new File(this.channel.commandLineArgs[3] + p));
					System.out.println("Fetch print: " + p);
					
					check = new File(this.channel.commandLineArgs[3] + p);
					if (! check.exists()) {
						printFile = "";
					}
					else {
						// printFile is relative to the output directory, without its leading
						// separator.
						if (p.startsWith("\\") || p.startsWith("/")) {
							printFile = p.substring(1);
						}
						else {
							printFile = p;
						}
					}
				}
			}
			catch (final Exception e)
			{
				// Any failure while moving the file falls back to download.
				e.printStackTrace(System.out);
				useDownload = true;
			}
		}
		else {
			useDownload = true;
		}
		
		if (useDownload)
		{
			/** fallback to direct download */
			String p = this.path;
			// Backslashes become slashes so the path can be appended to the download base.
			p = PrintJob.replaceAll(p, "\\", "/");
			String downloadUrl = this.channel.commandLineArgs[0] + p;
			String fileName = "";
			
			int pos = p.lastIndexOf("/");
			if (pos >= 0 ) {
				fileName = fileSeparator + p.substring(pos + 1);
			}

			// A null result means nothing is written and printFile stays empty, so no script is
			// sent.
			ByteArrayOutputStream baos = PrintJob.fetchBytes(downloadUrl, false, false);
			if (baos != null ) {

				System.out.println("Download print: " + p);
				File dir = new File(this.channel.commandLineArgs[3]);
				if (! dir.exists()) {
					PrintJob.makeDirs(this.channel.commandLineArgs[3]);
				}
				
				int counter = 10;
				File check = new File(this.channel.commandLineArgs[3] + fileName);
				while (check.exists()) {
					fileName = fileName.startsWith(fileSeparator) ? fileSeparator + counter + fileName.substring(fileSeparator.length()) : counter + fileName;
					check = new File(this.channel.commandLineArgs[3] + fileName);
					counter++;
				}
				
				PrintJob.writeFile(this.channel.commandLineArgs[3] + fileName, baos, true);
				
				check = new File(this.channel.commandLineArgs[3] + fileName);
				if (! check.exists()) {
					printFile = "";
				}
				else {
					if (fileName.startsWith("\\") || fileName.startsWith("/")) {
						printFile = fileName.substring(1);
					}
					else {
						printFile = fileName;
					}
				}
			}
		}
		
		// Empty names and names that are only a separator are skipped, and a socket must be
		// present.
		if (printFile.length() > 0 && ! printFile.equals("\\") && ! printFile.equals("/") &&  this.channel.socket != null)
		{
			try {
				printFile = Base64Codec.encode(printFile.getBytes("UTF-8"));
				if (this.channel.rdpSender != null)
				{
					this.channel.rdpSender.sendScript("W.downloadprintB64(\"" + printFile + "\");", false);
				}
			}
			catch(final Exception e ) {
				System.out.println("Error: " + e.getMessage());
			}
		}
		
		// The references are dropped so the finished task no longer holds the session.
		this.channel = null;
		this.path = null;
	}
	
	/**
	 * The separator is appended so that a base "/spool" does not match "/spool2/x". Canonical
	 * paths resolve ".." segments before the prefix test.
	 */
	private static boolean isInside(final File base, final File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		if (! basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
}
