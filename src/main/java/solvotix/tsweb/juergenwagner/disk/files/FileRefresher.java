/*
 * Waits until a file being written by someone else has gone quiet, then tells the connected
 * session about it by sending a script. setSourcePath chooses where the data is written: either
 * the source path itself or, in temp-file mode, a uniquely suffixed name one directory above it.
 * attachSession supplies the session and the ready flag, and wake marks that another write has
 * arrived. run waits on the monitor until a full timeout passes with no wake, then checks the file
 * and the byte counters. It may rename the temp file onto the source path, then Base64-encodes the
 * script and sends either a print script or a refresh call. It ends by deleting any leftover temp
 * file and clearing success and the session.
 */
package solvotix.tsweb.juergenwagner.disk.files;

import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.WebSocketServerHandler;
import com.selranex.socketjw.codec.Base64Codec;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class FileRefresher implements Runnable
{
    String sourcePath;
    String targetPath;
    String label;
    String description;
    /**
     * When true, setSourcePath sends writes to a temporary path, and run renames that file onto
     * sourcePath once the write succeeds.
     */
    public boolean useTempFile;
    boolean verbose;
    TimeStamp info;
    /**
     * In this class the map serves only as the lock and wait/notify object shared by wake and run;
     * its entries are never read.
     */
    Map monitor;
    /**
     * run treats a difference between pendingBytes and writtenBytes as an incomplete write, and
     * zeroes both once it decides to proceed.
     */
    int pendingBytes;
    int writtenBytes;
    long timestamp;
    private boolean success;
    /**
     * Set by setSourcePath while a temp-file refresh is pending and cleared at the end of run;
     * while it is set, later calls update sourcePath but keep the earlier targetPath.
     */
    private boolean processing;
    private volatile boolean ready;
    /**
     * True means a write was signaled since the last wait, so run waits another full timeout
     * before checking.
     */
    private volatile boolean signaled;
    private PrinterChannel session;
    public String script;
    public String basePath;
    public int retryCount;
    
    public FileRefresher() {
        this.useTempFile = false;
        this.verbose = false;
        this.monitor = new HashMap();
        this.pendingBytes = 0;
        this.writtenBytes = 0;
        this.success = false;
        this.processing = false;
        this.ready = false;
        this.signaled = false;
        this.session = null;
        this.script = "";
        this.basePath = "";
    }
    
    public final void setSuccess(final boolean success) {
        synchronized (this) {
            this.success = success;
        }
    }
    
    /**
     * Example with separator "\": "C:/data//docs/report.pdf" normalizes to
     * "C:\data\docs\report.pdf", and the target becomes "C:\data\report.pdf" followed by a fresh
     * id.
     */
    public final void setSourcePath(final String sourcePath) {
        this.sourcePath = sourcePath;
        if (this.useTempFile) {
            if (this.processing) {
                return;
            }
            synchronized (this) {
                this.processing = true;
            }
            final String systemProperty = System.getProperty("file.separator");
            String s = sourcePath;
            // Doubled slashes and backslashes are collapsed first, so that converting both kinds
            // to the platform separator cannot leave empty path segments.
            s = DiskFileSystem.replace(s, "//", "/");
            s = DiskFileSystem.replace(s, "\\\\", "\\");
            s = DiskFileSystem.replace(s, "\\", systemProperty);
            s = DiskFileSystem.replace(s, "/", systemProperty);
            this.targetPath = "";
            final int lastIndex = s.lastIndexOf(systemProperty);
            if (lastIndex >= 0) {
                // temporary name one directory up, renamed to the source path once written
                final String substring = s.substring(lastIndex + 1);
                final String substring2 = s.substring(0, lastIndex);
                final int lastIndex2 = substring2.lastIndexOf(systemProperty);
                if (lastIndex2 >= 0) {
                    final String substring3 = substring2.substring(0, lastIndex2 + 1);
                    this.targetPath = substring3 + substring + WebSocketServerHandler.nextId();
                }
            }
            // With fewer than two separators, for example "dir/file.txt", there is no parent
            // directory to move up to, so writes go to the normalized source path itself.
            if (this.targetPath.length() <= 0) {
                this.targetPath = s;
            }
        }
        else {
            this.targetPath = sourcePath;
        }
    }
    
    final boolean getReady() {
        synchronized (this) {
            return this.ready;
        }
    }
    
    final void attachSession(final boolean ready, final PrinterChannel session) {
        synchronized (this) {
            this.session = session;
            this.ready = ready;
        }
    }
    
    public final void wake() {
        synchronized (this.monitor) {
            this.signaled = true;
            try {
                this.monitor.notify();
            }
            catch (Exception ex) {}
        }
    }
    
    @Override
    public final void run() {
        // Starting signaled forces the first pass to wait a full timeout before looking at the
        // file.
        this.signaled = true;
        int attempts = 0;
        boolean keepTemp = false;
        final File targetFile = new File(this.targetPath);
        final File sourceFile = new File(this.sourcePath);
        while (true) {
            // waits until no further write has been signaled within the timeout
            if (this.signaled) {
                synchronized (this.monitor) {
                    this.signaled = false;
                    try {
                        // A wake during this wait sets signaled again, so the loop waits once
                        // more; only a timeout without a wake falls through to the checks.
                        this.monitor.wait(NSIOServer.fileEventTimeout);
                    }
                    catch (Exception ex) {}
                    continue;
                }
            }
            try {
                // Without a sender there is no one to notify, so the loop exits and only the
                // cleanup runs.
                if (this.session.context != null && this.session.context.rdpSender != null) {
                    if (!targetFile.exists()) {
                        System.out.println("File was not created!");
                        break;
                    }
                    // A size mismatch re-arms the wait; after three rounds attempts reaches 3,
                    // this check is skipped, and the later attempts == 3 test abandons the
                    // refresh.
                    if (this.writtenBytes != this.pendingBytes && attempts < 3) {
                        System.out.println("File size offset and length missmatch! " + this.writtenBytes + " != " + this.pendingBytes);
                        ++attempts;
                        synchronized (this.monitor) {
                            this.signaled = true;
                            continue;
                        }
                    }
                    int pendingBytes = 0;
                    // The counters are read and zeroed under the object lock; if success is not
                    // set, the write counts as nothing written.
                    synchronized (this) {
                        pendingBytes = this.pendingBytes;
                        this.writtenBytes = (this.pendingBytes = 0);
                        if (!this.success) {
                            pendingBytes = 0;
                        }
                    }
                    if (pendingBytes == 0 || attempts == 3) {
                        System.out.println("File was not fully written!");
                        break;
                    }
                    // The direct-store test uses the script as it stood before a job id or base
                    // path is added.
                    final String script = this.script;
                    final int index = script.indexOf("/desktopdirectstore/");
                    final boolean direct = index >= 0;
                    // For a direct store without socketBufferSize, a job id in braces is appended,
                    // and the print-script path is taken further down.
                    if (direct && !this.session.context.socketBufferSize) {
                        this.script = this.script + "{" + SpoolPrinter.nextJobId() + "}";
                    }
                    boolean openOnClient = false;
                    // openOnClient is only honoured outside that direct print case, and only while
                    // the server-wide switch allows it.
                    if (!direct || this.session.context.socketBufferSize) {
                        openOnClient = (script.indexOf("/openonclient/") >= 0);
                    }
                    if (!NSIOServer.openOnClientEnabled) {
                        openOnClient = false;
                    }
                    // Keeps the last directory and file name of basePath and prefixes them to the
                    // script; for example "/a/b/c.txt" gives "b/c.txt". A basePath with fewer than
                    // two slashes leaves both unchanged.
                    final int lastIndex = this.basePath.lastIndexOf("/");
                    if (lastIndex >= 0) {
                        final int lastIndex2 = this.basePath.substring(0, lastIndex).lastIndexOf("/");
                        if (lastIndex2 >= 0) {
                            this.basePath = this.basePath.substring(lastIndex2 + 1);
                            this.script = this.basePath + this.script;
                        }
                    }
                    try {
                        // If encoding fails, the script keeps its previous form.
                        this.script = Base64Codec.encode(this.script.getBytes("UTF-8"));
                    }
                    catch (Exception ex) {
                        System.out.println("Error: " + ex.getMessage());
                    }
                    if (this.useTempFile) {
                        if (!targetFile.exists()) {
                            System.out.println("File was not created!");
                            break;
                        }
                        // An existing source file is deleted unless it is the same path as the
                        // target, so that the rename can take its place.
                        if (sourceFile.exists()) {
                            if (sourceFile.compareTo(targetFile) != 0) {
                                sourceFile.delete();
                            }
                        }
                        // A failed rename sets keepTemp so that the cleanup does not delete the
                        // only copy of the written data.
                        if (!targetFile.renameTo(sourceFile)) {
                            keepTemp = true;
                            System.out.println("File could not be renamed!");
                            break;
                        }
                    }
                    if (direct && !this.session.context.socketBufferSize) {
                        this.session.context.rdpSender.sendScript(SpoolPrinter.buildPrintScript(this.script), false);
                    }
                    else {
                        this.session.context.rdpSender.sendScript("W.NewFileRefresh(\"" + this.script + "\", " + openOnClient + ");", false);
                    }
                }
            }
            catch (Exception ex) {
                System.out.println("Error: " + ex.getMessage());
            }
            // Whichever branch was taken, including a caught exception, the loop is left after one
            // send attempt.
            break;
        }
        synchronized (this) {
            // The temp file is removed only in temp-file mode, only when the rename did not fail,
            // and only when its path differs from the source.
            if (!keepTemp && this.useTempFile && targetFile.exists() && targetFile.compareTo(sourceFile) != 0) {
                targetFile.delete();
            }
            this.processing = false;
        }
        // Clearing success and the session puts the object back into its waiting state for the
        // next write.
        this.setSuccess(false);
        this.attachSession(false, null);
    }
}
