/*
 * Acts as a spool printer for the session it is given. The constructor parses a printer spec
 * string with %option% markers into flags, a name and an alias, and may load cached bytes for that
 * printer. For each document, printPage picks the next numbered temp path. readData sniffs the
 * first chunk to choose a file type and output name, then appends each chunk to the file.
 * queryOption closes the file and hands it to a PrintJob on a new thread, or adds it to the
 * running job while joining is on. reset and finish cancel jobs and drop state, and static helpers
 * build browser-side script text around an escaped file name.
 */
package solvotix.tsweb.juergenwagner.disk.files;

import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.codec.Base64Codec;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import solvotix.tsweb.juergenwagner.RdpSession;

/**
 * Extends PrintDriver, whose label, status and properties fields the constructor fills.
 */
public final class SpoolPrinter
  extends PrintDriver
{
  /**
   * If a derived document name contains any of these, readData drops that name and falls back to
   * the default one.
   */
  private static String[] invalidChars = { "<", ">", "*", "\"", "'", "#", "+", "~", ":", "?", "|", "/", "\\" };
  /**
   * Shared by all instances; nextJobId pre-increments it, so the first id handed out is 112.
   */
  private static int jobCounter = 111;
  public boolean noConvert = false;
  String extraOptions = null;
  public String serverId = "";
  private String outputName = "";
  private String outputPath = "";
  private int jobIndex = 1;
  public String format = "pdf";
  public String printerName;
  /**
   * In milliseconds; above zero, queryOption adds later documents to the running job instead of
   * starting one each, and the constructor sets it to 0 for a negative value or %noconvert%.
   */
  long joinDelay = 1000L;
  /**
   * Chosen by readData from the first chunk: 1 PostScript, 2 PJL, 3 PDF, 4 ZIP, each only when
   * format matches, 0 otherwise, and -1 when raw printing is not allowed; 0 keeps each document in
   * its own job.
   */
  private int fileType = 0;
  public boolean isDefault = false;
  public boolean networkFlag = false;
  public boolean tsFlag = false;
  public boolean xpsFlag = false;
  public String displayName;
  public String key;
  public byte[] data = null;
  public boolean direct = false;
  public boolean extended = false;
  public boolean printMark = false;
  private String prefix = "0";
  private String tempDir = null;
  /**
   * 1 after %printmenu%, 2 after %printhide%; either non-zero value makes queryOption write the
   * pdfmarks file.
   */
  public int printMenuMode = 0;
  private String basePath;
  /**
   * One path in the temp directory, shared by every printer.
   */
  private File pdfMarksFile;
  public String pdfMarksPath;
  volatile long lastActivity = System.currentTimeMillis();
  /**
   * Guards worker and the workers map across queryOption and reset.
   */
  Object lock = new Object();
  /**
   * Open only between the first readData of a document and queryOption or the next printPage; null
   * means the next chunk starts a new file.
   */
  volatile BufferedOutputStream output = null;
  /**
   * The running job that later files join; finishJoin swaps or clears it.
   */
  volatile PrintJob worker = null;
  private volatile boolean isPostScript = false;
  private volatile boolean isZip = false;
  private volatile boolean isPjl = false;
  private volatile boolean isPdf = false;
  boolean forceUnknown = false;
  String forcedProtocol = "";
  /**
   * Used as a set; finish sets it to null, after which queryOption no longer registers jobs.
   */
  public ConcurrentHashMap<PrintJob, PrintJob> workers = new ConcurrentHashMap<>();
  public RdpSession session = null;
  /**
   * Empty unless %direct% was seen; prepended to each output name.
   */
  private String directPrefix = "";
  private String printerDir = null;
  public boolean fileReused = false;
  // the browser print target of a job; none of these is set by the printer spec yet
  boolean customPrint = false;
  String customPrinterName = "";
  String printTarget = "";
  boolean skipDefaultTarget = false;
  
  /**
   * Example: "Report.pdf" gives false, "a:b.pdf" gives true because of the colon.
   */
  private static boolean hasInvalidChars(String name)
  {
    for (int i = 0; i < invalidChars.length; i++) {
      if (name.indexOf(invalidChars[i]) >= 0) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Synchronized on the class, so concurrent callers never get the same number.
   */
  public static synchronized int nextJobId()
  {
    return ++jobCounter;
  }
  
  /** ends the joining of files into the running job; next is the job later files join, none with null */
  final void finishJoin(PrintJob next)
  {
    worker = next;
  }
  
  @Override
  public final Map getProperties()
  {
    return null;
  }
  
  @Override
  public final void reset()
  {
    // Closing errors are swallowed so reset always goes on to the jobs.
    if (output != null)
    {
      try
      {
        output.close();
      }
      catch (Exception e) {}
      output = null;
    }
    ConcurrentHashMap<PrintJob, PrintJob> jobs;
    if ((jobs = workers) != null) {
      synchronized (lock)
      {
        // restart the scan after each removal, stop when no job has a running process
        scan:
        while (!jobs.isEmpty())
        {
          // Each pass calls cancel on every job it reaches, so a job met before the first one with
          // a process can be cancelled again on each restart; jobs without a process stay until
          // the final clear.
          for (PrintJob job : jobs.values())
          {
            job.cancel();
            if (job.process != null)
            {
              try
              {
                job.process.destroy();
              }
              catch (Exception e) {}
              job.process = null;
              try
              {
                jobs.remove(job);
              }
              catch (Exception e) {}
              continue scan;
            }
          }
          break;
        }
        jobs.clear();
      }
    }
  }
  
  @Override
  public final void finish()
  {
    // reset must run first, since it reads output and workers, which the following lines set to
    // null.
    reset();
    session = null;
    output = null;
    data = null;
    workers = null;
  }
  
  /**
   * Delegates to the six-argument constructor with defaultPrinter false, then marks the printer
   * extended.
   */
  public SpoolPrinter(RdpSession rdpSession, String spec, boolean defaultPrinter, String deviceId, String outputFormat, boolean extendedFlag, String cacheName)
  {
    this(rdpSession, spec, false, deviceId, outputFormat, cacheName);
    extended = true;
  }
  
  public SpoolPrinter(RdpSession rdpSession, String spec, boolean defaultPrinter, String deviceId, String outputFormat, String cacheName)
  {
    // A failure while reading the socket id leaves serverId empty and session null.
    if ((rdpSession != null) && (rdpSession.socket != null)) {
      try
      {
        serverId = rdpSession.socket.getId();
        session = rdpSession;
      }
      catch (Exception e) {}
    }
    String uniqueSuffix = com.selranex.socketjw.WebSocketServerHandler.nextId();
    format = outputFormat.toLowerCase();
    label = ("PRN" + deviceId);
    String alias = "";
    status = 4;
    int i = 0;
    // strip the leading %option% markers from the printer spec
    for (;;)
    {
      // An empty spec, including one emptied by a malformed marker below, ends the loop with a
      // fixed fallback name and the ps format.
      if (spec.length() <= 0)
      {
        printerName = "MS Publisher Imagesetter";
        format = "ps";
        break;
      }
      while (spec.endsWith(" ")) {
        spec = spec.substring(0, spec.length() - 1);
      }
      while (spec.startsWith(" ")) {
        spec = spec.substring(1);
      }
      // Markers match case-insensitively because str is lower-cased, while the text is cut from
      // spec.
      String str = spec.toLowerCase();
      // %default% and %direct% are honoured once; the other flag markers may repeat, and each
      // match removes the marker's length, e.g. 9 characters for "%default%".
      if ((!defaultPrinter) && (str.startsWith("%default%")))
      {
        defaultPrinter = true;
        spec = spec.substring(9);
      }
      else if ((!direct) && (str.startsWith("%direct%")))
      {
        direct = true;
        spec = spec.substring(8);
        directPrefix = com.selranex.socketjw.WebSocketServerHandler.nextId();
      }
      else if (str.startsWith("%printmenu%"))
      {
        printMenuMode = 1;
        spec = spec.substring(11);
      }
      else if (str.startsWith("%printhide%"))
      {
        printMenuMode = 2;
        spec = spec.substring(11);
      }
      else if (str.startsWith("%printmark%"))
      {
        printMark = true;
        spec = spec.substring(11);
      }
      else if (str.startsWith("%noconvert%"))
      {
        noConvert = true;
        spec = spec.substring(11);
      }
      else if (str.startsWith("%forceunknown%"))
      {
        forceUnknown = true;
        spec = spec.substring(14);
      }
      else if (str.startsWith("%network_flag%"))
      {
        networkFlag = true;
        spec = spec.substring(14);
      }
      else if (str.startsWith("%ts_flag%"))
      {
        tsFlag = true;
        spec = spec.substring(9);
      }
      else if (str.startsWith("%xps_flag%"))
      {
        xpsFlag = true;
        spec = spec.substring(10);
      }
      else
      {
        String str1;
        int j;
        if (str.startsWith("%forceprotocol("))
        {
          if ((j = (str1 = spec.substring(15)).indexOf("://)%")) < 0)
          {
            spec = "";
          }
          else
          {
            String str2 = str1.substring(0, j + 3);
            spec = str1.substring(j + 5);
            // A bare "://" of length 3 sets no protocol.
            if (str2.length() > 3) {
              try
              {
                forcedProtocol = Base64Codec.encode(str2.getBytes("UTF-8"));
              }
              catch (Exception e)
              {
                System.out.println("Error: " + e.getMessage());
              }
            }
          }
        }
        else if (str.startsWith("%joindelay("))
        {
          if ((j = (str1 = spec.substring(11)).indexOf("ms)%")) < 0)
          {
            spec = "";
          }
          else
          {
            String str3 = str1.substring(0, j);
            spec = str1.substring(j + 4);
            try
            {
              joinDelay = Long.parseLong(str3);
              i = 1;
            }
            catch (Exception e) {}
          }
        }
        else if (str.startsWith("%extra_opts(["))
        {
          if ((j = (str1 = spec.substring(13)).lastIndexOf("])%")) < 0)
          {
            spec = "";
          }
          else
          {
            String str3 = str1.substring(0, j);
            spec = str1.substring(j + 3);
            extraOptions = parseExtraOptions(str3);
          }
        }
        else
        {
          String str4;
          // A trailing "%alias%" names the printer for display: "Laser%Office%" gives alias
          // "Office" and printerName "Laser"; if nothing remains before the alias, as with
          // "%Office%", the loop ends on the fallback name.
          if ((spec.endsWith("%")) && 
            (j = (str4 = spec.substring(0, spec.length() - 1)).lastIndexOf("%")) >= 0)
          {
            alias = str4.substring(j + 1);
            spec = str4.substring(0, j);
          }
          if (spec.length() > 0)
          {
            printerName = spec;
            break;
          }
        }
      }
    }
    // key must be set before the session lookup below and before loadFromCache, which both use
    // this name.
    displayName = (alias.length() > 0 ? alias : printerName);
    key = displayName;
    byte[] cached;
    // Copies the bytes stored under this name in the session into a new array; loadFromCache may
    // replace them.
    if ((rdpSession.properties != null) && ((cached = (byte[])rdpSession.properties.get(key)) != null) && (cached.length > 0))
    {
      data = new byte[cached.length];
      for (int m = 0; m < cached.length; m++) {
        data[m] = cached[m];
      }
    }
    isDefault = defaultPrinter;
    properties.put("PRINTER", this);
    tempDir = new File(System.getProperty("java.io.tmpdir")).getPath() + File.separator;
    pdfMarksPath = (tempDir + "pdfmarks");
    pdfMarksFile = new File(pdfMarksPath);
    // Example: deviceId 3 and suffix abc give basePath tmp + "3abcuprinter", to which printPage
    // appends the job number and extension.
    tempDir = (tempDir + deviceId + uniqueSuffix + "uprinter");
    basePath = tempDir;
    prefix = deviceId;
    fileReused = loadFromCache(cacheName);
    // Joining is switched off for %noconvert% and for negative delays; only a parsed %joindelay%
    // value is logged.
    if ((joinDelay < 0L) || (noConvert)) {
      joinDelay = 0L;
    } else if (i != 0) {
      System.out.println(displayName + " join delay: " + joinDelay);
    }
  }
  
  /**
   * Closes any file left open and moves to the next number: with jobIndex 1, basePath B and format
   * "pcl6" the new path is B + "2.pcl", and an empty format gives ".ps"; the file itself is
   * created in readData.
   */
  @Override
  public final int printPage(int deviceId, int desiredAccess, int sharing, int disposition, int[] result, String path)
  {
    if (output != null)
    {
      try
      {
        output.close();
      }
      catch (Exception e)
      {
        System.out.println("Error closing2: " + e.getMessage());
      }
    }
    output = null;
    jobIndex += 1;
    String ext = format;
    if (ext.equals("pcl6")) {
      ext = "pcl";
    }
    String str = "." + (ext.length() > 0 ? ext : "ps");
    outputPath = (basePath + jobIndex + str);
    return 0;
  }
  
  /**
   * Does nothing and leaves result untouched.
   */
  @Override
  public final int writeData(int deviceId, byte[] buffer, int length, int offset, int[] result)
  {
    return 0;
  }
  
  @Override
  public final int readData(int deviceId, byte[] buffer, int length, int offset, int[] result)
  {
    // Each chunk counts as activity.
    lastActivity = System.currentTimeMillis();
    // A chunk at a non-zero offset ends the current file without writing and is reported as fully
    // consumed.
    if (offset > 0)
    {
      System.out.println("Offset can not be > 0 by prints!");
      if (output != null)
      {
        try
        {
          output.close();
        }
        catch (Exception e)
        {
          System.out.println("Error closing: " + e.getMessage());
        }
      }
      output = null;
      result[0] = length;
      return 0;
    }
    // Detection runs only on the first chunk of a document, which is decoded whole to a string.
    if (output == null)
    {
      String ext = ".pdf";
      String head;
      try
      {
        head = new String(buffer, "UTF-8");
      }
      catch (Exception e)
      {
        head = new String(buffer);
      }
      isPostScript = head.startsWith("%!PS");
      if (!isPostScript)
      {
        // The PJL check starts at the second character.
        isPjl = head.startsWith("%-12345", 1);
        if (!isPjl)
        {
          isPdf = head.startsWith("%PDF");
          if (!isPdf)
          {
            isZip = head.startsWith("PK");
            if (!isZip) {
              fileType = 0;
            } else {
              fileType = (this.format.equals("xps") ? 4 : 0);
            }
          }
          else
          {
            fileType = ((this.format.equals("pdf")) || (this.format.equals("ps")) ? 3 : 0);
          }
        }
        else
        {
          fileType = (this.format.startsWith("pcl") ? 2 : 0);
        }
      }
      else
      {
        fileType = (this.format.equals("ps") ? 1 : 0);
      }
      // -1 keeps the ".pdf" extension below, unlike 0.
      if ((!NSIOServer.allowRawPrint) && (fileType == 0)) {
        fileType = -1;
      }
      // forceUnknown overrides the raw print check and also blocks name extraction.
      if (forceUnknown) {
        fileType = 0;
      }
      if (fileType == 0) {
        ext = ".prn";
      }
      // Example: format "pcl6" with noConvert and PJL data gives ext ".pcl".
      if ((noConvert) && (fileType != 0) && (isPjl))
      {
        String fmt = format;
        if (fmt.equals("pcl6")) {
          fmt = "pcl";
        }
        ext = "." + fmt.toLowerCase();
      }
      outputName = "";
      File file;
      // A file left at this path from an earlier use is deleted first; if opening fails, output
      // stays null, the write below fails into its catch, and the next chunk runs detection again.
      if ((file = new File(outputPath)).exists()) {
        file.delete();
      }
      try
      {
        output = new BufferedOutputStream(new FileOutputStream(file));
      }
      catch (Exception e)
      {
        System.out.println("Error creating file: " + e.getMessage());
      }
      int k;
      // The title must end with a newline inside this first chunk. Example: "%%Title:
      // C:\Docs\Report.doc" gives "Report.doc", and with prefix 3, jobIndex 2 and ext ".pdf"
      // outputName becomes "32Report.doc.pdf"; a name holding an invalid character is dropped.
      if (((k = isPostScript ? head.indexOf("%%Title: ") : -1) >= 0) && (!forceUnknown))
      {
        String str;
        int j;
        if ((j = (str = head.substring(k + 9)).indexOf("\n")) >= 0)
        {
          String title = str.substring(0, j);
          while (title.startsWith("\"")) {
            title = title.substring(1);
          }
          while ((title.endsWith("\r")) || (title.endsWith("\n")) || (title.endsWith("\""))) {
            title = title.substring(0, title.length() - 1);
          }
          int n;
          if ((n = title.lastIndexOf("\\")) >= 0) {
            title = title.substring(n + 1);
          }
          if ((n = title.lastIndexOf("/")) >= 0) {
            title = title.substring(n + 1);
          }
          // Titles are cut to 30 characters before the extension is added.
          if (title.length() > 30) {
            title = title.substring(0, 30);
          }
          String name;
          if (!hasInvalidChars(name = ChannelUtil.replace(title + ext, " ", "_"))) {
            outputName = (prefix + jobIndex + name);
          }
        }
      }
      else if ((isPjl) && (!forceUnknown) && ((k = head.indexOf("PJL JOB NAME=")) >= 0))
      {
        // The PJL name is tried only when the PostScript title branch did not apply, and it must
        // be quoted: JOB NAME="Report.doc" gives Report.doc, while an unquoted name gives none.
        String str = head.substring(k + 13);
        int i = 0;
        if (str.startsWith("\""))
        {
          while (str.startsWith("\"")) {
            str = str.substring(1);
          }
          i = 1;
        }
        int j = str.indexOf("\"");
        if ((i != 0) && (j >= 0))
        {
          String title = str.substring(0, j);
          while ((title.endsWith("\r")) || (title.endsWith("\n")) || (title.endsWith("\""))) {
            title = title.substring(0, title.length() - 1);
          }
          int n;
          if ((n = title.lastIndexOf("\\")) >= 0) {
            title = title.substring(n + 1);
          }
          if ((n = title.lastIndexOf("/")) >= 0) {
            title = title.substring(n + 1);
          }
          if (title.length() > 30) {
            title = title.substring(0, 30);
          }
          String name;
          if (!hasInvalidChars(name = ChannelUtil.replace(title + ext, " ", "_"))) {
            outputName = (prefix + jobIndex + name);
          }
        }
      }
      // A pending session status string overrides any derived name and makes the file type 0; it
      // is read and cleared under session.outputLock so only one document takes it.
      if ((session != null) && (session.status.length() > 0))
      {
        String pending;
        synchronized (session.outputLock)
        {
          pending = session.status;
          session.status = "";
        }
        if (pending.length() > 0)
        {
          outputName = pending;
          fileType = 0;
        }
      }
      // Example: prefix 3, jobIndex 2, label "PRN3" and ext ".pdf" give "document_32prn3.pdf".
      if (outputName.length() <= 0) {
        outputName = ("document_" + prefix + jobIndex + label.toLowerCase() + ext);
      }
      outputName = (directPrefix + outputName);
    }
    try
    {
      output.write(buffer);
    }
    catch (Exception e)
    {
      System.out.println("Error writing: " + e.getMessage());
    }
    // The whole length is reported as taken, even when the write failed.
    result[0] = length;
    return 0;
  }
  
  @Override
  public final int queryOption(int deviceId)
  {
    lastActivity = System.currentTimeMillis();
    // Without an open file nothing is handed on.
    if (output == null)
    {
      System.out.println("Closing before data written: " + outputName);
      return 0;
    }
    try
    {
      String marks = "%AUTOPRINT\r\n[ /_objdef {PrintAction} /type /dict /OBJ pdfmark\r\n[ {PrintAction} << /Type /Action /S /Named /N /Print >> /PUT pdfmark\r\n[ {Catalog} << /OpenAction {PrintAction} >> /PUT pdfmark\r\n";
      // Only an absent or nearly empty pdfmarks file is rewritten, so printers share one copy,
      // which is removed when the JVM exits.
      if ((printMenuMode > 0) || (printMark)) {
        if ((!pdfMarksFile.exists()) || (pdfMarksFile.length() < 2L))
        {
          if (pdfMarksFile.exists()) {
            try
            {
              pdfMarksFile.delete();
            }
            catch (Exception e) {}
          }
          try
          {
            BufferedOutputStream stream;
            (stream = new BufferedOutputStream(new FileOutputStream(pdfMarksFile))).write(marks.getBytes("ISO-8859-1"));
            stream.close();
            pdfMarksFile.deleteOnExit();
          }
          catch (Exception e)
          {
            System.out.println("Error creating file: " + e.getMessage());
          }
        }
      }
      output.close();
    }
    catch (Exception e)
    {
      System.out.println("Error closing2: " + e.getMessage());
    }
    output = null;
    // The name is taken and cleared before the job is built, so the next document starts without
    // one.
    String str = outputName;
    outputName = "";
    Thread thread = null;
    int i = fileType;
    // Files of type 0 never join, while any other type, -1 included, joins when a delay is set;
    // under lock the first file creates the worker and later ones are added to it until finishJoin
    // clears or swaps it.
    if ((joinDelay > 0L) && (i != 0)) {
      synchronized (lock)
      {
        if (worker == null)
        {
          worker = new PrintJob(this, this, outputPath, str, i);
          if (workers != null) {
            workers.put(worker, worker);
          }
          thread = new Thread(worker, "Printer pdf parent worker");
        }
        else
        {
          lastActivity = System.currentTimeMillis();
          worker.addFile(outputPath, this);
        }
      }
    } else {
      PrintJob job = new PrintJob(this, this, outputPath, str, i);
      thread = new Thread(job, "Printer pdf parent worker");
      synchronized (lock)
      {
        if (workers != null) {
          workers.put(job, job);
        }
      }
    }
    // The thread is started outside the lock; a failure to start is ignored and leaves the job in
    // workers.
    if (thread != null)
    {
      lastActivity = System.currentTimeMillis();
      try
      {
        thread.start();
      }
      catch (Throwable t) {}
    }
    return 0;
  }
  
  /**
   * Reads the whole file as UTF-8 and returns null on any IOException.
   */
  public static String readFile(File file)
  {
    StringBuffer buffer = new StringBuffer(1024);
    try
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
      char[] chars = new char[1024];
      int i;
      while ((i = reader.read(chars)) != -1) {
        buffer.append(chars, 0, i);
      }
      reader.close();
    }
    catch (IOException e)
    {
      return null;
    }
    return buffer.toString();
  }
  
  /**
   * Differs from buildPrintScript only in how the file path is built: here it is placed under
   * '/print5/' and W.uniquehash.
   */
  public static String buildDirectPrintScript(String fileName)
  {
    String str1 = "";
    str1 = str1 + "(function() { ";
    str1 = str1 + " \"use strict\"; ";
    str1 = str1 + " try { ";
    // The name passes through escapeScriptString so it cannot end the single-quoted literal.
    str1 = str1 + "   var file = W.fileUnbaseClean('" + escapeScriptString(fileName) + "'); ";
    str1 = str1 + "   var DP = W.getSomeDocument(); ";
    str1 = str1 + "   if(W.runTimeoutTitle) { clearTimeout(W.runTimeoutTitle); } ";
    str1 = str1 + "   file = '/print5/' + W.uniquehash + '/' + file; ";
    str1 = str1 + "   file = W.downloadAfter(file); ";
    str1 = str1 + "   if(!W.directPrintsBefore) { W.directPrintsBefore = { }; } ";
    str1 = str1 + "   var WTI = W.ti(); ";
    // Entries are keyed '1_' plus the W.ti() value; the loop deletes any whose number lies more
    // than 15000 below the current value and joins the remaining ones longer than 7 characters
    // with ';'.
    str1 = str1 + "   W.directPrintsBefore['1_' + WTI] = file; ";
    str1 = str1 + "   file = ''; ";
    str1 = str1 + "   for(var EL in W.directPrintsBefore) { ";
    str1 = str1 + "     var sEL = W.directPrintsBefore[EL]; ";
    str1 = str1 + "     if(W.ti() - EL.substring(2) > 15000) { ";
    str1 = str1 + "       try { sEL = false; delete W.directPrintsBefore[EL]; } catch(a) { W.directPrintsBefore[EL] = false; }  ";
    str1 = str1 + "     }   ";
    str1 = str1 + "     if(sEL && sEL.length > 7) { file += sEL + ';'; } ";
    str1 = str1 + "   } ";
    str1 = str1 + "   var EMPTY = '\\u00A0'; ";
    str1 = str1 + "   for(var i = 0; i < 500; i++) { EMPTY += '\\u00A0'; } EMPTY += 'JWPRINT'; W.EMPTYPRINT = EMPTY; ";
    str1 = str1 + "   var TIT = DP.title; ";
    str1 = str1 + "   if(TIT == '') { TIT = DP.location.href; if(!TIT) { TIT = window.location.href; } } ";
    str1 = str1 + "   var lA = TIT.lastIndexOf(EMPTY); ";
    str1 = str1 + "   if(lA > -1) { TIT = TIT.substring(0, lA); } ";
    str1 = str1 + "   var Texpect = TIT + EMPTY + file;  ";
    str1 = str1 + "   DP.title = Texpect; ";
    // After 15000 ms the title is restored if nothing else changed it, and the list is emptied.
    str1 = str1 + "   W.runTimeoutTitle = setTimeout(function() {  ";
    str1 = str1 + "     W.EMPTYPRINT = false;  ";
    str1 = str1 + "     if(DP.title == Texpect) { DP.title = TIT; }  ";
    str1 = str1 + "     W.directPrintsBefore = { }; ";
    str1 = str1 + " }, 15000); ";
    str1 = str1 + " } catch(es) { } ";
    return str1 + "})(); ";
  }
  
  public static String buildPrintScript(String fileName)
  {
    String str1 = "";
    str1 = str1 + "(function() { ";
    str1 = str1 + " \"use strict\"; ";
    str1 = str1 + " try { ";
    str1 = str1 + "   var file = W.fileUnbaseClean('" + escapeScriptString(fileName) + "'); ";
    str1 = str1 + "   var DP = W.getSomeDocument(); ";
    str1 = str1 + "   if(W.runTimeoutTitle) { clearTimeout(W.runTimeoutTitle); } ";
    // A name without a leading '/' gets one before downloadAfter is called.
    str1 = str1 + "   file = W.downloadAfter(file.substring(0, 1) != '/' ? '/' + file : file); ";
    str1 = str1 + "   if(!W.directPrintsBefore) { W.directPrintsBefore = { }; } ";
    str1 = str1 + "   var WTI = W.ti(); ";
    str1 = str1 + "   W.directPrintsBefore['1_' + WTI] = file; ";
    str1 = str1 + "   file = ''; ";
    str1 = str1 + "   for(var EL in W.directPrintsBefore) { ";
    str1 = str1 + "     var sEL = W.directPrintsBefore[EL]; ";
    str1 = str1 + "     if(W.ti() - EL.substring(2) > 15000) { ";
    str1 = str1 + "       try { sEL = false; delete W.directPrintsBefore[EL]; } catch(a) { W.directPrintsBefore[EL] = false; }  ";
    str1 = str1 + "     }   ";
    str1 = str1 + "     if(sEL && sEL.length > 7) { file += sEL + ';'; } ";
    str1 = str1 + "   } ";
    str1 = str1 + "   var EMPTY = '\\u00A0'; ";
    str1 = str1 + "   for(var i = 0; i < 500; i++) { EMPTY += '\\u00A0'; } EMPTY += 'JWPRINT'; W.EMPTYPRINT = EMPTY; ";
    str1 = str1 + "   var TIT = DP.title; ";
    str1 = str1 + "   if(TIT == '') { TIT = DP.location.href; if(!TIT) { TIT = window.location.href; } } ";
    str1 = str1 + "   var lA = TIT.lastIndexOf(EMPTY); ";
    str1 = str1 + "   if(lA > -1) { TIT = TIT.substring(0, lA); } ";
    str1 = str1 + "   var Texpect = TIT + EMPTY + file;  ";
    str1 = str1 + "   DP.title = Texpect; ";
    str1 = str1 + "   W.runTimeoutTitle = setTimeout(function() {  ";
    str1 = str1 + "     W.EMPTYPRINT = false;  ";
    str1 = str1 + "     if(DP.title == Texpect) { DP.title = TIT; }  ";
    str1 = str1 + "     W.directPrintsBefore = { }; ";
    str1 = str1 + " }, 15000); ";
    str1 = str1 + " } catch(es) { } ";
    return str1 + "})(); ";
  }
  
  private static String escapeScriptString(String value)
  {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if ((c == '\\') || (c == '\'') || (c == '"') || (c == '<') || (c == '>') || (c == '&') || (c < 0x20) || (c == '\u2028') || (c == '\u2029')) {
        sb.append(String.format("\\u%04x", (int)c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
  
  /**
   * Returns true only when the shared cache file is chosen, even if reading it then yields null;
   * the own file or no file gives false.
   */
  private boolean loadFromCache(String cacheName)
  {
    boolean bool = false;
    // printerDir is the "printer" folder under the app directory, set on first use.
    if (printerDir == null) {
      printerDir = (NSIOServer.getAppDir() + "printer" + System.getProperty("file.separator"));
    }
    // An empty cacheName or a disabled cache loads nothing.
    if ((cacheName.length() > 0) && (NSIOServer.printerCacheEnabled))
    {
      // The cache key is cacheName "=>" displayName, plus "*address:port" when clipboard data exists,
      // stored as Base64 with trailing "=" removed.
      String str1 = cacheName + "=>" + displayName;
      if ((session != null) && (session.clipboard != null)) {
        str1 = str1 + "*" + session.clipboard.address + ":" + session.clipboard.port;
      }
      try
      {
        str1 = Base64Codec.encode(PrinterChannel.toUtf8Bytes(str1));
      }
      catch (Exception e)
      {
        System.out.println("Error: " + e.getMessage());
        return false;
      }
      // Padding is stripped so the file name carries no '='.
      while (str1.endsWith("=")) {
        str1 = str1.substring(0, str1.length() - 1);
      }
      if (str1.length() <= 0) {
        return false;
      }
      String str2 = printerDir + str1;
      File file;
      // Shared mode needs the clipboard data's address and port, as the key above does.
      if ((NSIOServer.printerCacheMode > 0) && (session != null) && (session.clipboard != null))
      {
        // Example: with both files present, mode 1 keeps this session's own file and mode 2 or
        // more takes the shared one; without a shared file, or if encoding fails, the own file is
        // used.
        String sharedKey = displayName + "*" + session.clipboard.address + ":" + session.clipboard.port;
        try
        {
          String encoded;
          for (encoded = Base64Codec.encode(PrinterChannel.toUtf8Bytes(sharedKey)); encoded.endsWith("="); encoded = encoded.substring(0, encoded.length() - 1)) {}
          String str3 = printerDir + encoded;
          if (((file = new File(str3)).exists()) && (!file.isDirectory()))
          {
            File ownFile = new File(str2);
            if ((NSIOServer.printerCacheMode == 1) && (ownFile.exists()) && (!ownFile.isDirectory()))
            {
              file = ownFile;
            }
            else
            {
              bool = true;
              str2 = str3;
            }
          }
          else
          {
            file = new File(str2);
          }
        }
        catch (Exception e)
        {
          file = new File(str2);
        }
      } else {
        file = new File(str2);
      }
      if ((!file.exists()) || (file.isDirectory())) {
        return false;
      }
      byte[] bytes;
      // On a successful read the bytes become data and replace the session entry, and the file's
      // time is touched, under NSIOServer.webLock for a shared file.
      if ((bytes = NSIOServer.readFileBytes(str2)) != null)
      {
        data = bytes;
        if ((session != null) && (session.properties != null))
        {
          session.properties.remove(displayName);
          session.properties.put(displayName, bytes);
        }
        if (bool) {
          try
          {
            synchronized (NSIOServer.webLock)
            {
              file.setLastModified(System.currentTimeMillis());
            }
          }
          catch (Exception e) {}
        } else {
          try
          {
            file.setLastModified(System.currentTimeMillis());
          }
          catch (Exception e) {}
        }
      }
    }
    return bool;
  }
  
  /**
   * Returns the input unchanged or null, since the parts serve only the check. Example: -o "a b;c"
   * gives the parts -o and "a b;c" in quotes, which passes, while -o a;b yields the bare part a;b
   * and gives null.
   */
  private static String parseExtraOptions(String options)
  {
    String[] tokens;
    // parts is as long as tokens, so it never overflows.
    String[] parts = new String[(tokens = ChannelUtil.split(options, ' ')).length];
    int i = 0;
    int j = 0;
    String str = "";
    for (int k = 0; k < tokens.length; k++) {
      if (j == 0)
      {
        // A token quoted at both ends is a whole part of its own.
        if ((tokens[k].length() > 1) && ((tokens[k].startsWith("\"") && tokens[k].endsWith("\"")) || (tokens[k].startsWith("'") && tokens[k].endsWith("'"))))
        {
          parts[(i++)] = tokens[k];
        }
        else if (tokens[k].startsWith("\""))
        {
          parts[i] = tokens[k];
          j = 1;
          str = "\"";
        }
        else if (tokens[k].startsWith("'"))
        {
          parts[i] = tokens[k];
          j = 1;
          str = "'";
        }
        else if (tokens[k].length() > 0)
        {
          parts[(i++)] = tokens[k];
        }
      }
      else if (tokens[k].endsWith(str))
      {
        parts[i] = (parts[i] + " " + tokens[k]);
        i++;
        j = 0;
        str = "";
      }
      else if (tokens[k].length() > 0)
      {
        parts[i] = parts[i] + " " + tokens[k];
      }
    }
    // reject unquoted parts that could chain shell commands
    for (int k = 0; k < parts.length; k++)
    {
      // The check stops at the first unfilled slot; a run that never closed still sits in its slot
      // and is checked.
      if ((parts[k] == null) || (parts[k].length() <= 0)) {
        break;
      }
      if ((parts[k].indexOf("&") >= 0) || (parts[k].indexOf(";") >= 0) || (parts[k].indexOf("|") >= 0)) {
        if (((!parts[k].startsWith("\"")) || (!parts[k].endsWith("\""))) && ((!parts[k].startsWith("'")) || (!parts[k].endsWith("'")))) {
          return null;
        }
      }
    }
    return options;
  }
}
