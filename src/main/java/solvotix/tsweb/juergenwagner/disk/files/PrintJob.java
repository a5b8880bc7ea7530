/*
 * Converts one spooled print file and tells the client to download the result. The constructor
 * fixes the target path inside the session's print directory; addFile may add extra input files
 * while run waits, and cancel ends that wait and deletes those files. run first optionally waits
 * for more files of the same job. It then either runs an external converter chosen by the request
 * format (pcl6, ps or xps), building its command from a template, or simply renames the source to
 * the target. After that it may add print marks and sends a download script chosen by the
 * request's flags. Finally it removes itself from the request's worker list.
 */
package solvotix.tsweb.juergenwagner.disk.files;

import com.selranex.socketjw.ChannelUtil;

import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.codec.Base64Codec;

import java.io.File;

public final class PrintJob implements Runnable
{
    /**
     * Set by cancel and at the end of run; the join wait loop stops as soon as it sees it.
     */
    private volatile boolean cancelled;
    /**
     * Cleared as soon as run takes it, and also by cancel.
     */
    private SpoolPrinter request;
    private String sourceFile;
    private String targetFile;
    private String fileName;
    private volatile boolean running;
    public Process process;
    /**
     * Extra input files from addFile; each is also quoted into fileArgs, which the command places
     * directly after the source. They are deleted after conversion, on cancel or on a failed
     * converter check.
     */
    private String[] extraFiles;
    private String fileArgs;
    /**
     * A nonzero value enables joining, conversion and print marks. It is reset to 0 when the
     * conversion output is missing or unrecognized, and the file then goes out through the
     * default-target download.
     */
    private int printFlag;
    /**
     * True only while run is inside lock.wait, so addFile and cancel notify only at that time.
     */
    private volatile boolean waiting;
    private Object lock;
    
    /**
     * Creates the session's print directory if it does not exist; targetFile becomes that
     * directory plus fileName.
     */
    PrintJob(final SpoolPrinter owner, final SpoolPrinter spoolPrinter, final String sourceFile, final String fileName, final int printFlag) {
        this.cancelled = false;
        this.request = null;
        this.fileName = "";
        this.running = false;
        this.process = null;
        this.extraFiles = null;
        this.fileArgs = "";
        this.waiting = false;
        this.lock = new Object();
        this.printFlag = 0;
        this.request = spoolPrinter;
        this.sourceFile = sourceFile;
        this.fileName = fileName;
        this.printFlag = printFlag;
        if (!new File(spoolPrinter.session.socket.getPrintPath()).exists()) {
            com.selranex.socketjw.PrintJob.makeDirs(spoolPrinter.session.socket.getPrintPath());
        }
        this.targetFile = spoolPrinter.session.socket.getPrintPath() + System.getProperty("file.separator") + fileName;
    }
    
    /**
     * A missing file is only logged. Each existing file grows extraFiles by copying into a larger
     * array and is quoted into fileArgs. If run is waiting, lastActivity is refreshed and run is
     * woken, so the join wait measures from this file.
     */
    public final void addFile(final String s, final SpoolPrinter spoolPrinter) {
        if (this.extraFiles == null) {
            if (!new File(s).exists()) {
                System.out.println("Print add file was not existing: " + s);
            }
            else {
                this.extraFiles = new String[1];
                this.extraFiles[0] = s;
                this.fileArgs = this.fileArgs + " \"" + s + "\"";
                synchronized (this.lock) {
                    if (this.waiting) {
                        spoolPrinter.lastActivity = System.currentTimeMillis();
                        this.lock.notify();
                    }
                }
            }
        }
        else if (new File(s).exists()) {
            final String[] extraFiles = new String[this.extraFiles.length + 1];
            for (int i = 0; i < this.extraFiles.length; ++i) {
                extraFiles[i] = this.extraFiles[i];
            }
            extraFiles[this.extraFiles.length] = s;
            this.extraFiles = extraFiles;
            this.fileArgs = this.fileArgs + " \"" + s + "\"";
            synchronized (this.lock) {
                if (this.waiting) {
                    spoolPrinter.lastActivity = System.currentTimeMillis();
                    this.lock.notify();
                }
            }
        }
        else {
            System.out.println("Print add file was not existing: " + s);
        }
    }
    
    /**
     * Wakes a waiting run so that it sees cancelled, drops the request and deletes the extra
     * files; the source and target files are left alone.
     */
    public final void cancel() {
        this.cancelled = true;
        synchronized (this.lock) {
            if (this.waiting) {
                this.lock.notify();
            }
        }
        this.request = null;
        final String[] extraFiles;
        if ((extraFiles = this.extraFiles) != null) {
            this.extraFiles = null;
            for (int i = 0; i < extraFiles.length; ++i) {
                try {
                    new File(extraFiles[i]).delete();
                }
                catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Logs the converter path that failed its checks and deletes any extra files.
     */
    private void reportFailure(final String str) {
        System.out.println("Failed to get runtime to executable: " + str);
        final String[] extraFiles;
        if ((extraFiles = this.extraFiles) != null) {
            this.extraFiles = null;
            for (int i = 0; i < extraFiles.length; ++i) {
                try {
                    new File(extraFiles[i]).delete();
                }
                catch (Exception ex) {}
            }
        }
    }
    
    @Override
    public final void run() {
        // run takes ownership of the request here; the field is cleared so cancel finds nothing to
        // drop.
        final SpoolPrinter request = this.request;
        this.request = null;
        final int printMenuMode = request.printMenuMode;
        // Joining happens only when joinDelay is positive and printFlag is nonzero.
        if (request.joinDelay > 0L) {
            if (this.printFlag != 0) {
                // waits for further files of the same job before converting
                long elapsed = System.currentTimeMillis() - request.lastActivity;
                boolean first = true;
                try {
                    // The wait is capped at 60 s after the last activity. After the first wait, it
                    // stops once joinDelay has passed with no output pending. Example: joinDelay
                    // 2000 with no new file gives one 2 s wait, then elapsed ≥ 2000 ends the loop.
                    while (!this.cancelled && elapsed < 60000L) {
                        if (request.output == null && elapsed >= request.joinDelay && !first) {
                            break;
                        }
                        first = false;
                        synchronized (this.lock) {
                            this.waiting = true;
                            this.lock.wait(request.joinDelay);
                            this.waiting = false;
                        }
                        elapsed = System.currentTimeMillis() - request.lastActivity;
                    }
                }
                catch (Exception ex) {}
                try {
                    // finishJoin runs under the request lock whether the wait ended normally or by
                    // cancel.
                    synchronized (request.lock) {
                        request.finishJoin(null);
                    }
                }
                catch (Exception ex) {}
            }
        }
        // A cancelled job only removes itself from the request's workers and stops.
        if (this.cancelled) {
            try {
                synchronized (request.lock) {
                    if (request.workers != null) {
                        request.workers.remove(this);
                    }
                }
            }
            catch (Exception ex) {}
            this.process = null;
            return;
        }
        final File source = new File(this.sourceFile);
        final File target = new File(this.targetFile);
        // An old target is removed so that its existence after conversion reflects this run only.
        if (target.exists()) {
            target.delete();
        }
        if (source.exists()) {
            boolean convert = false;
            String settingsText = "";
            final String format = request.format;
            String template = "";
            boolean addMarks = false;
            // Conversion needs the request to allow it and a nonzero printFlag; a format other
            // than these three skips conversion.
            if (!request.noConvert && this.printFlag != 0) {
                if (format.equals("pcl6")) {
                    convert = true;
                    settingsText = NSIOServer.settingsText;
                    final File converter;
                    // The converter file must exist and match the recorded size, modification time
                    // and template bytes; otherwise the source is deleted and the job ends here.
                    if (!(converter = new File(NSIOServer.settingsText)).exists() || converter.length() != NSIOServer.bytesReceived || converter.lastModified() != NSIOServer.bytesQueued || !ChannelUtil.verifyTemplate(NSIOServer.settingsText, NSIOServer.pclTemplateBytes, NSIOServer.bytesSent)) {
                        source.delete();
                        this.reportFailure(settingsText);
                        return;
                    }
                    template = NSIOServer.printCommandTemplate;
                }
                else if (format.equals("ps")) {
                    convert = true;
                    settingsText = NSIOServer.psPrinterPath;
                    final File converter;
                    if (!(converter = new File(NSIOServer.psPrinterPath)).exists() || converter.length() != NSIOServer.psLastModified || converter.lastModified() != NSIOServer.psCheckTime || !ChannelUtil.verifyTemplate(NSIOServer.psPrinterPath, NSIOServer.psTemplateBytes, NSIOServer.psFileSize)) {
                        source.delete();
                        this.reportFailure(settingsText);
                        return;
                    }
                    template = NSIOServer.pclTemplate;
                }
                else if (format.equals("xps")) {
                    convert = true;
                    settingsText = NSIOServer.xpsPrinterPath;
                    final File converter;
                    if (!(converter = new File(NSIOServer.xpsPrinterPath)).exists() || converter.length() != NSIOServer.xpsLastModified || converter.lastModified() != NSIOServer.xpsCheckTime || !ChannelUtil.verifyTemplate(NSIOServer.xpsPrinterPath, NSIOServer.xpsTemplateBytes, NSIOServer.xpsFileSize)) {
                        source.delete();
                        this.reportFailure(settingsText);
                        return;
                    }
                    template = NSIOServer.xpsTemplate;
                }
            }
            // extraOptions is put in front of the template, with a space between them when neither
            // side has one; for example "-q" and "%source% %target%" give "-q %source% %target%".
            if (request.extraOptions != null && request.extraOptions.length() > 0) {
                if (template.length() > 0) {
                    if (!request.extraOptions.endsWith(" ") && !template.startsWith(" ")) {
                        template = request.extraOptions + " " + template;
                    }
                    else if (!request.extraOptions.endsWith(" ")) {
                        template = " " + request.extraOptions + template;
                    }
                    else {
                        template = request.extraOptions + template.substring(1);
                    }
                }
                else {
                    template = request.extraOptions;
                }
            }
            boolean marksApplied = false;
            if (convert) {
                String command;
                // Placeholders are filled with quoted paths, keeping fileArgs directly after the
                // source. An adjacent pair is replaced as a unit; otherwise each placeholder is
                // replaced separately.
                if (template.indexOf("%target% %source%") >= 0) {
                    command = ChannelUtil.replace(template, "%target% %source%", "\"" + this.targetFile + "\" " + "\"" + this.sourceFile + "\"" + this.fileArgs);
                }
                else if (template.indexOf("%source% %target%") >= 0) {
                    command = ChannelUtil.replace(template, "%source% %target%", "\"" + this.sourceFile + "\"" + this.fileArgs + " \"" + this.targetFile + "\"");
                }
                else {
                    command = ChannelUtil.replace(ChannelUtil.replace(template, "%source%", "\"" + this.sourceFile + "\"" + this.fileArgs), "%target%", "\"" + this.targetFile + "\"");
                }
                boolean noMarks = false;
                // %nopdfmarks% disables marks for this job and also clears request.printMark.
                if (command.indexOf("%nopdfmarks%") >= 0) {
                    noMarks = true;
                    request.printMark = false;
                    command = ChannelUtil.replace(command, "%nopdfmarks%", "");
                }
                final boolean hasMarks = command.indexOf("%pdfmarks%") >= 0;
                // When marks are wanted, ps passes the marks file to the converter and sets
                // marksApplied if that path ends up in the command. Other formats drop the
                // placeholder and mark the output afterwards through addMarks.
                if (!noMarks && (printMenuMode > 0 || request.printMark)) {
                    if (format.equals("ps")) {
                        if (hasMarks) {
                            command = ChannelUtil.replace(command, "%pdfmarks%", "\"" + request.pdfMarksPath + "\"");
                        }
                        else {
                            command = command + " \"" + request.pdfMarksPath + "\"";
                        }
                        if (request.pdfMarksPath.length() > 0 && command.indexOf(request.pdfMarksPath) >= 0) {
                            marksApplied = true;
                        }
                    }
                    else {
                        addMarks = true;
                        if (hasMarks) {
                            command = ChannelUtil.replace(command, "%pdfmarks%", "");
                        }
                    }
                }
                else if (hasMarks) {
                    command = ChannelUtil.replace(command, "%pdfmarks%", "");
                }
                // The converter path is wrapped in double quotes unless it already starts or ends
                // with either kind of quote.
                if (settingsText.length() > 0) {
                    if (!settingsText.startsWith("\"") && !settingsText.startsWith("'")) {
                        settingsText = "\"" + settingsText;
                    }
                    if (!settingsText.endsWith("\"") && !settingsText.endsWith("'")) {
                        settingsText += "\"";
                    }
                }
                // The converter path and command are split at spaces; length counts only the
                // non-empty parts, and it is decremented as quoted pieces are merged below.
                final String[] parts = ChannelUtil.split(settingsText + " " + command, ' ');
                int length = parts.length;
                for (int i = 0; i < parts.length; ++i) {
                    if (parts[i].length() <= 0) {
                        --length;
                    }
                }
                // rejoins quoted arguments that were split at spaces
                for (int j = 0; j < parts.length; ++j) {
                    // A part that opens a quote absorbs the following non-empty parts up to the
                    // one that closes it, blanking them. For example, ["/my] and [docs/a.ps"]
                    // become ["/my docs/a.ps"], and length drops by one.
                    if (parts[j].startsWith("\"") && !parts[j].endsWith("\"")) {
                        for (int k = j + 1; k < parts.length; ++k) {
                            if (parts[k].length() <= 0) {
                                continue;
                            }
                            parts[j] = parts[j] + " " + parts[k];
                            if (parts[k].endsWith("\"")) {
                                j = k;
                                parts[k] = "";
                                --length;
                                break;
                            }
                            parts[k] = "";
                            --length;
                        }
                    }
                    else if (parts[j].endsWith("\"")) {
                        int prev = j - 1;
                        int start = -2;
                        while (prev < parts.length) {
                            if (prev < 0) {
                                break;
                            }
                            if (parts[prev].length() <= 0) {
                                --prev;
                            }
                            else if (parts[prev].indexOf("\"") < 0) {
                                --prev;
                            }
                            else {
                                if (!parts[prev].startsWith("\"") && !parts[prev].endsWith("\"")) {
                                    start = prev;
                                }
                                break;
                            }
                        }
                        if (start >= 0) {
                            for (int next = start + 1; next < parts.length; ++next) {
                                if (parts[next].length() <= 0) {
                                    continue;
                                }
                                parts[start] = parts[start] + " " + parts[next];
                                if (parts[next].endsWith("\"")) {
                                    parts[next] = "";
                                    --length;
                                    break;
                                }
                                parts[next] = "";
                                --length;
                            }
                            final int index;
                            if ((index = parts[start].indexOf("\"")) >= 0) {
                                parts[start] = parts[start].substring(0, parts[start].length() - 1);
                                parts[start] = "\"" + parts[start].substring(0, index) + parts[start].substring(index + 1) + "\"";
                            }
                        }
                    }
                }
                // Non-empty parts are copied with all quotes removed, because exec passes each
                // array element as a single argument.
                String[] args = new String[length];
                for (int count = 0, p = 0; p < parts.length; ++p) {
                    if (parts[p].length() > 0) {
                        args[count++] = parts[p].replace("\"", "");
                    }
                }
                while (true) {
                    // In this mode the whole quoted command line runs through cmd.exe /C instead
                    // of as separate arguments.
                    if (NSIOServer.httpsRequired) {
                        args = new String[3];
                        args[0] = "cmd.exe";
                        args[1] = "/C";
                        args[2] = "\"" + settingsText + " " + command + "\"";
                    }
                    try {
                        // The drainer thread consumes the converter's output; the job waits up to
                        // ten minutes for it and destroys the process if the drainer is still
                        // alive.
                        final Process process = Runtime.getRuntime().exec(args);
                        final Thread thread = new Thread(new ProcessDrainer(process), "Printer pdf child worker");
                        this.process = process;
                        this.running = true;
                        boolean failed = false;
                        try {
                            thread.start();
                            thread.join(600000L);
                        }
                        catch (Throwable t) {
                            failed = true;
                        }
                        try {
                            if (thread.isAlive()) {
                                process.destroy();
                            }
                        }
                        catch (Exception ex) {
                            failed = true;
                        }
                        this.running = false;
                        this.process = null;
                        // If the converter ran without error but produced no target, the
                        // NSIOServer flag is set for later jobs too and this job retries once
                        // through cmd.exe; once the flag is set, no further retry happens.
                        if (!failed && !target.exists() && !NSIOServer.httpsRequired) {
                            NSIOServer.httpsRequired = true;
                            System.out.println("Failed to create file, try now second way.");
                            continue;
                        }
                    }
                    catch (Throwable t) {
                        System.out.println("Print exec error: " + t.getMessage());
                    }
                    // A non-empty target replaces the source. A marked ps result under 3000 bytes
                    // is read back, and if it lacks "/N/Print", the unconverted source is sent
                    // instead with printFlag cleared.
                    if (target.exists() && target.length() >= 1L) {
                        if (target.length() < 3000L && marksApplied) {
                            final String content;
                            if ((content = SpoolPrinter.readFile(target)) != null && content.length() > 0 && content.lastIndexOf("/N/Print") < 0) {
                                this.printFlag = 0;
                                addMarks = false;
                                if (target.exists()) {
                                    try {
                                        target.delete();
                                    }
                                    catch (Exception ex) {}
                                }
                                try {
                                    source.renameTo(target);
                                }
                                catch (Exception ex) {}
                                System.out.println("Printmarked pdf not recognized!");
                            }
                            else {
                                try {
                                    source.delete();
                                }
                                catch (Exception ex) {}
                            }
                        }
                        else {
                            try {
                                source.delete();
                            }
                            catch (Exception ex) {}
                        }
                    }
                    else {
                        // With no usable output, the unconverted source becomes the target, sent
                        // without marks and with printFlag 0.
                        this.printFlag = 0;
                        addMarks = false;
                        if (target.exists()) {
                            try {
                                target.delete();
                            }
                            catch (Exception ex) {}
                        }
                        try {
                            source.renameTo(target);
                        }
                        catch (Exception ex) {}
                    }
                    final String[] extraFiles;
                    if ((extraFiles = this.extraFiles) != null) {
                        this.extraFiles = null;
                        for (int i = 0; i < extraFiles.length; ++i) {
                            try {
                                new File(extraFiles[i]).delete();
                            }
                            catch (Exception ex) {}
                        }
                    }
                    break;
                }
            }
            else {
                // Without conversion, marks are still added when printFlag is set and either a
                // menu mode or printMark asks for them.
                if (this.printFlag != 0 && (printMenuMode > 0 || request.printMark)) {
                    addMarks = true;
                }
                try {
                    source.renameTo(target);
                }
                catch (Exception ex) {}
            }
            if (target.exists()) {
                if (addMarks) {
                    PdfPrintMarker.addPrintMark(this.targetFile);
                }
                try {
                    // The file name is sent to the client Base64-encoded as UTF-8; if encoding
                    // fails, the plain name is sent.
                    String encodedName = this.fileName;
                    try {
                        encodedName = Base64Codec.encode(encodedName.getBytes("UTF-8"));
                    }
                    catch (Exception ex) {
                        System.out.println("Error: " + ex.getMessage());
                    }
                    // Custom printing always uses downloadprintCUSTOM. Otherwise printFlag 0 goes
                    // to the default target unless that is skipped. With printFlag set, an
                    // explicit printTarget wins, then a menu mode above 0, then a direct or Base64
                    // download.
                    if (!request.customPrint) {
                        if (this.printFlag != 0) {
                            if (request.printTarget.length() > 0) {
                                request.session.rdpSender.sendScript("W.downloadprintUNKNOWN(\"" + request.printTarget + "\", \"" + encodedName + "\");", false);
                            }
                            else if (printMenuMode <= 0) {
                                if (request.direct && !request.session.socketBufferSize) {
                                    request.session.rdpSender.sendScript(SpoolPrinter.buildDirectPrintScript(encodedName), false);
                                }
                                else {
                                    request.session.rdpSender.sendScript("W.downloadprintB64(\"" + encodedName + "\");", false);
                                }
                            }
                            else {
                                request.session.rdpSender.sendScript("W.downloadprintPSPDF(\"" + printMenuMode + "\", \"" + encodedName + "\");", false);
                            }
                        }
                        else {
                            String defaultTarget = "";
                            if (!request.skipDefaultTarget && NSIOServer.defaultPrintTarget.length() > 0) {
                                try {
                                    defaultTarget = Base64Codec.encode(NSIOServer.defaultPrintTarget.getBytes("UTF-8"));
                                }
                                catch (Exception ex) {
                                    System.out.println("Error: " + ex.getMessage());
                                }
                            }
                            request.session.rdpSender.sendScript("W.downloadprintUNKNOWN(\"" + defaultTarget + "\", \"" + encodedName + "\");", false);
                        }
                    }
                    else {
                        request.session.rdpSender.sendScript("W.downloadprintCUSTOM(\"" + printMenuMode + "\", \"" + request.customPrinterName + "\", \"" + encodedName + "\", \"" + this.printFlag + "\");", false);
                    }
                }
                catch (Exception ex) {}
            }
            else {
                System.out.println("Failed to store to file: " + this.targetFile);
            }
        }
        else {
            System.out.println("Print file was not existing: " + this.sourceFile);
        }
        try {
            // Every run that gets this far leaves the request's worker list here and is marked
            // cancelled.
            synchronized (request.lock) {
                if (request.workers != null) {
                    request.workers.remove(this);
                }
            }
        }
        catch (Exception ex) {}
        this.cancelled = true;
        this.process = null;
    }
}
