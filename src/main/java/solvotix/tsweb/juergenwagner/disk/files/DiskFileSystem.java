/*
 * Serves one host directory as a redirected drive for a remote desktop session. Requests are
 * answered with status codes and little-endian fields written through a PacketReader. printPage
 * resolves a client path under the device root, checks it and files a FileRefresher in the entries
 * map under a numeric handle; the static query and set methods, writeData, readData and
 * queryOption later find that same entry by String.valueOf of the handle, so a handle only works
 * after printPage returned it through port[0]. A path that starts with the session's data prefix
 * is not opened; instead it selects the client keyboard layout and sends script text to the
 * client.
 */
package solvotix.tsweb.juergenwagner.disk.files;

import com.selranex.socketjw.codec.Base64Codec;
import com.selranex.socketjw.WebSocketServerHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import solvotix.tsweb.juergenwagner.KeyboardLayout;
import solvotix.tsweb.juergenwagner.LocaleMap;
import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.RdpSession;

public final class DiskFileSystem extends PrintDriver {
    private PrinterChannel channel;
    private File rootDir = null;
    private String dataPrefix = "";
    private boolean readOnly = false;
    /**
     * Open-handle table: the key is the decimal text of the handle given to the client, and the
     * value is its FileRefresher with the paths, device index, access mask and transfer counters
     * of that open.
     */
    private Map entries = new HashMap();

    @Override
    protected final Map getProperties() {
        return this.entries;
    }

    @Override
    public final void reset() {
        this.entries.clear();
    }

    /**
     * Drops every entry and the channel reference, so file lookups through this instance find
     * nothing afterwards.
     */
    @Override
    public final void finish() {
        if (this.entries != null) {
            this.entries.clear();
        }
        this.entries = null;
        this.channel = null;
    }

    /**
     * When readOnly is set the call returns without changing anything; otherwise both the stored
     * root text in version and rootDir are replaced, and a failure only prints a message.
     */
    public final void setRootPath(final String root) {
        if (this.readOnly) {
            return;
        }
        this.version = root;
        try {
            this.rootDir = new File(root);
        }
        catch (Exception e) {
            System.out.println("Error in DISK: " + e.getMessage());
        }
    }

    /**
     * Runs before each printPage: a missing root is created with its parents, and a regular file
     * that sits at the root path is deleted and a directory is made in its place. Any Throwable,
     * including a null rootDir, is swallowed.
     */
    public final void ensureRootDir() {
        try {
            if (!this.rootDir.exists()) {
                this.rootDir.mkdirs();
                this.createEntry(this.rootDir);
            }
            else if (!this.rootDir.isDirectory()) {
                this.rootDir.delete();
                this.rootDir.mkdirs();
                this.createEntry(this.rootDir);
            }
        }
        catch (Throwable t) {}
    }



    /**
     * Builds or finds a FileRefresher for the root directory and fills its label and paths from
     * version, with backslashes turned into slashes in basePath.
     */
    private void createEntry(final File dir) {
        if (dir == null) {
            return;
        }
        // Same key scheme as printPage: the absolute value of the File hash as decimal text, so
        // equal paths map to the same key.
        final String key = String.valueOf(Math.abs(dir.hashCode()));
        FileRefresher f;
        if ((f = (FileRefresher) this.entries.get(key)) == null) {
            f = new FileRefresher();
            try {
                f.useTempFile = this.channel.context.resizable;
            }
            catch (Exception ex) {}
        }
        f.label = this.version;
        f.setSourcePath(this.version);
        f.basePath = replace(this.version, "\\", "/");
        f.info = new TimeStamp();
        f.verbose = false;
        f.script = "";
    }

    /**
     * The readOnly flag takes the value of isWritable as passed. path becomes version (the device
     * root used by printPage through channel.devices) and name becomes label.
     */
    public DiskFileSystem(final PrinterChannel context, final String path, final String name, final boolean isWritable) {
        this.readOnly = isWritable;
        this.channel = context;
        this.version = path;
        this.label = name;
        this.status = 8;
        try {
            // The data prefix includes the clipboard tag of this session. If the tag cannot be
            // read, dataPrefix stays empty; since every path starts with the empty string, every
            // printPage call then takes the keyboard branch.
            this.dataPrefix = "\\send" + this.channel.context.clipboard.tag + "data";
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }
        try {
            this.rootDir = new File(path);
        }
        catch (Exception e2) {
            System.out.println("Error in DISK: " + e2.getMessage());
        }
    }

    @Override
    public final int getStatus() {
        return 8;
    }

    /**
     * Replaces each occurrence of _old with _new, scanning left to right. Example:
     * replace("a\\b\\c", "\\", "/") gives "a/b/c". A null or empty string, or an empty _old, comes
     * back unchanged.
     */
    public static String replace(final String string, final String _old, final String _new) {
        String s;
        int i;
        int len;
        // i moves past the inserted text, so the new text is never scanned again. This makes
        // replace("a///b", "//", "/") give "a//b" rather than "a/b", because only the first pair
        // is collapsed.
        for (s = string, i = 0, len = _new.length(); s != null && s.length() > 0 && _old.length() > 0 && (i = s.indexOf(_old, i)) != -1; i += len) {
            s = s.substring(0, i) + _new + s.substring(i + _old.length());
        }
        return s;
    }

    /**
     * Opens or creates the file or directory named by linkTarget under the root of device rimId.
     * It returns 0 and writes the new handle to port[0], or returns a nonzero status. share
     * chooses the creation mode, options carries the directory bits 0x1 and 0x40, and direction is
     * the access mask that selects the read or write checks.
     */
    @Override
    public final int printPage(final int rimId, final int direction, final int share, int options, final int[] port, final String linkTarget) {
        String printDriver = linkTarget;
        this.ensureRootDir();
        // The path suffix after the data prefix is a hex locale id selecting the client keyboard layout.
        if (printDriver.startsWith(this.dataPrefix)) {
            // The text after the prefix is read as hex: for example "409" becomes
            // Long.decode("0x409") = 1033, and that number is looked up in LocaleMap.
            final String tlkey = printDriver.substring(this.dataPrefix.length());
            try {
                KeyboardLayout entry = null;

                final String tl = (String) LocaleMap.lcidToLocale.get(Long.decode("0x" + tlkey));
                try {
                    entry = WebSocketServerHandler.keymapLocales.get(tl);
                } catch (Exception e) {
                }
                if (tl != null && tl.length() > 0 && entry != null) {
                    boolean found = false;
                    String provider = "W.actLangList(\"" + tl + "\");";
                    String codes = entry.getScanCodes();
                    // The session title serves both as the lock and as the record of which locales
                    // already had their scan codes sent. Because the check looks for the
                    // actLangList snippet, each locale's codes are appended and sent only once per
                    // session.
                    synchronized (this.channel.context.title) {
                        if (this.channel.context.title.indexOf(provider) == -1 && codes != null && codes.length() > 0) {
                            try {
                                codes = Base64Codec.encode(codes.getBytes("UTF-8"));
                            } catch (Exception e2) {
                            }
                            provider = "W.setScanCodes(\"" + codes + "\", \"" + tl + "\");" + provider;
                            RdpSession session2 = this.channel.context;
                            session2.title = session2.title + provider;
                            found = true;
                        }
                    }
                    // When the scan codes were already sent or are empty, only the actKeySet call
                    // goes to the client, without the setScanCodes prefix.
                    if (!found) {
                        provider = "";
                    }

                    channel.context.clientName = tl;
                    channel.context.socket.send((provider + "W.actKeySet(\"" + tl + "\");"), false);
                }
            } catch (Exception e2) {
            }


            // The keyboard branch returns this fixed nonzero status in every case, including after
            // a successful send or a parse failure, so no handle is ever created for it.
            return -1073741790;
        }
        // When useBitmapCache is off, only an empty path or a one-character path such as "\" gets
        // past this point.
        if (!this.channel.context.useBitmapCache && printDriver.length() > 1) {
            return -1073741790;
        }
        boolean clear = false;
        // Math.abs works on the int before it is widened to long, so the high mask
        // 0xFFFFFFFF80000000L used below can only match when direction is Integer.MIN_VALUE, whose
        // absolute value stays negative.
        final long access = Math.abs(direction);
        if (printDriver.endsWith("/") || printDriver.endsWith("\\")) {
            printDriver = printDriver.substring(0, printDriver.length() - 1);
        }
        final String saveFile = replace(printDriver, "\\", "/");
        // The root comes from the device table at index rimId, not from this instance's rootDir.
        // Doubled separators are collapsed before the client path, already turned into forward
        // slashes, is appended.
        final String rootPath = replace(replace(this.channel.devices[rimId].version, "//", "/"), "\\\\", "\\");
        final String startPoint = replace(rootPath, "\\", "/");
        final String fullPath = rootPath + saveFile;
        final File target = new File(fullPath);
        try {
            // Rejects any path that resolves outside the device root, for example "/../x". A
            // failure to resolve the canonical path is rejected in the same way.
            if (!isInside(new File(rootPath), target)) {
                return -1073741790;
            }
        } catch (Exception e3) {
            return -1073741790;
        }
        int show = 0;
        String editor = "";
        // Maps share to checkAccess flags. 2 gives 0xC0 (create, fail if the file exists) and
        // clears the counters. 3 gives 0x40 (create if missing). 4 gives 0x200 (must exist). 5
        // deletes an existing file first and then creates it. Any other value leaves 0, so the
        // file must already exist.
        switch (share) {
            case 2: {
                clear = true;
                show = 192;
                break;
            }
            case 3: {
                show = 64;
                break;
            }
            case 4: {
                show = 512;
                break;
            }
            case 5: {
                if (target.exists()) {
                    target.delete();
                    clear = true;
                }
                show = 64;
                break;
            }
        }
        // An existing directory is rejected when options has 0x40. Otherwise it is forced down the
        // directory path by setting 0x1.
        if (target.exists() && target.isDirectory()) {
            if ((options & 0x40) != 0x0) {
                return -1073741638;
            }
            options |= 0x1;
        }
        // Directory open: with a create flag the directory is made and the client is told to
        // refresh. editor, later stored as label, keeps the full path so that queryDirectory can
        // list this directory.
        if ((options & 0x1) != 0x0) {
            if ((show & 0x40) != 0x0) {
                try {
                    target.mkdir();
                    try {
                        if (target.exists()) {
                            this.channel.context.rdpSender.sendScript("W.FileDeleteRefresh();", false);
                        }
                    }
                    catch (Exception ex) {}
                } catch (SecurityException se) {
                    se.printStackTrace(System.out);
                    return -1073741790;
                }
                catch (Exception e4) {
                    e4.printStackTrace(System.out);
                    return -1073741790;
                }
            }
            editor = fullPath;
            if (!target.exists()) {
                return -1073741809;
            }
        } else {
            // Example: direction 0x10000000 adds the write check 0x2, and direction 0x40000000
            // adds the read check 0x1. For a directory target either bit makes checkAccess fail.
            if ((access & 0x10000000L) != 0x0L || ((access & 0xFFFFFFFF80000000L) != 0x0L && (access & 0x40000000L) != 0x0L)) {
                show |= 0x2;
            } else if ((access & 0x40000000L) != 0x0L && (access & 0xFFFFFFFF80000000L) == 0x0L) {
                show |= 0x1;
            }
            final int result;
            if ((result = checkAccess(target, show)) != 0) {
                port[0] = 0;
                return result;
            }
        }
        // The handle is derived from the target's hash, so a second open of the same path returns
        // the same handle and overwrites the fields of the existing FileRefresher instead of
        // making a new one.
        final String key = String.valueOf(Math.abs(target.hashCode()));
        FileRefresher f;
        if ((f = (FileRefresher) this.entries.get(key)) == null) {
            f = new FileRefresher();
            try {
                f.useTempFile = this.channel.context.resizable;
            }
            catch (Exception ex2) {}
        }
        f.label = editor;
        f.retryCount = rimId;
        f.timestamp = access;
        f.setSourcePath(fullPath);
        f.basePath = startPoint;
        f.info = new TimeStamp();
        f.verbose = false;
        f.script = saveFile;

        // The entry must be in the map before the handle is returned. Every later call finds it by
        // String.valueOf(handle), which matches key because port[0] is parsed from key.
        this.entries.put(key, f);
        port[0] = Integer.parseInt(key);
        // The counters are reset under the entry's own lock, the same lock readData uses to update
        // them, so a truncating open starts counting from zero.
        if (clear) {
            synchronized (f) {
                f.pendingBytes = 0;
                f.writtenBytes = 0;
            }
        }
        return 0;
    }

    /**
     * Writes the attributes or times of the file behind fileId into reader. An unknown infoClass
     * returns a fixed error code and writes nothing.
     */
    public static int queryInfo(final int fileId, final int infoClass, final PacketReader reader, final PrinterChannel context, final PrintDriver env) {
        final File filesend = getFile(fileId, env);
        int attr = 0;
        int[] oLow = new int[1];
        int[] oHigh = new int[1];
        if (filesend.isDirectory()) {
            attr |= 0x10;
        }
        if (filesend.isHidden()) {
            attr |= 0x2;
        }
        // 0x80 is used only when no directory or hidden bit is set, but the read-only bit is added
        // afterwards. For example, a plain read-only file yields 0x81 and a read-only directory
        // 0x11.
        if (attr == 0) {
            attr = 128;
        }
        if (filesend.canRead() && !filesend.canWrite()) {
            attr |= 0x1;
        }
        // Class 4 writes the last-modified time four times, one FILETIME pair for each time slot,
        // followed by the attributes.
        switch (infoClass) {
            case 4: {
                final long lastTsun = filesend.lastModified();
                toFileTime(lastTsun, oHigh, oLow);
                reader.putIntLe(oLow[0]);
                reader.putIntLe(oHigh[0]);
                reader.putIntLe(oLow[0]);
                reader.putIntLe(oHigh[0]);
                reader.putIntLe(oLow[0]);
                reader.putIntLe(oHigh[0]);
                reader.putIntLe(oLow[0]);
                reader.putIntLe(oHigh[0]);
                reader.putIntLe(attr);
                break;
            }
            case 5: {
                // Both sizes are cast to int and each is followed by a zero high word.
                reader.putIntLe((int) filesend.length());
                reader.putIntLe(0);
                reader.putIntLe((int) filesend.length());
                reader.putIntLe(0);
                reader.putIntLe(1);
                reader.putByte(0);
                reader.putByte(filesend.isDirectory() ? 1 : 0);
                break;
            }
            case 35: {
                reader.putIntLe(attr);
                reader.putIntLe(0);
                break;
            }
            default: {
                return -1073741811;
            }
        }
        return 0;
    }

    /**
     * Answers volume queries with fixed values: the label "RDPDRIVE", the file-system name
     * "RDPFS", and constant capacity and sector numbers, whatever disk the handle is on.
     */
    public static int queryVolumeInfo(final int fileId, final int infoLevel, final PacketReader reader, final PrinterChannel context, final PrintDriver env) {
        final KeyValue volume = new KeyValue();
        final String key = String.valueOf(fileId);
        FileRefresher f = null;
        if (env instanceof DiskFileSystem) {
            f = (FileRefresher) ((DiskFileSystem) env).entries.get(key);
        }
        if (f == null) {
            f = new FileRefresher();
            try {
                f.useTempFile = context.context.resizable;
            }
            catch (Exception ex) {}
        }
        final String source = f.sourcePath;
        final File file = new File(source);
        volume.key = "RDPDRIVE";
        volume.value = "RDPFS";
        switch (infoLevel) {
            case 1: {
                reader.putIntLe(0);
                reader.putIntLe(0);
                reader.putIntLe(123456);
                // The label length is written in bytes, two per character: 16 for the
                // eight-character "RDPDRIVE". The length passed to outUnicodeString is two less,
                // 14.
                reader.putIntLe(2 * volume.key.length());
                reader.putByte(0);
                reader.outUnicodeString(volume.key, 2 * volume.key.length() - 2);
                break;
            }
            // Levels 2, 4, 6 and 7 share one eight-word layout. Level 3 below is the same layout
            // without the third pair.
            case 2:
            case 4:
            case 6:
            case 7: {
                reader.putIntLe(4277312);
                reader.putIntLe(0);
                reader.putIntLe(846342);
                reader.putIntLe(0);
                reader.putIntLe(846342);
                reader.putIntLe(0);
                reader.putIntLe(8);
                reader.putIntLe(512);
                break;
            }
            case 3: {
                reader.putIntLe(4277312);
                reader.putIntLe(0);
                reader.putIntLe(846342);
                reader.putIntLe(0);
                reader.putIntLe(8);
                reader.putIntLe(512);
                break;
            }
            // Writes 3 and 255, then the name length in bytes (10 for "RDPFS"), then the name.
            case 5: {
                reader.putIntLe(3);
                reader.putIntLe(255);
                reader.putIntLe(2 * volume.value.length());
                reader.outUnicodeString(volume.value, 2 * volume.value.length() - 2);
                break;
            }
            default: {
                return -1073741811;
            }
        }
        return 0;
    }

    // Converts Java milliseconds to a Windows FILETIME (100 ns ticks since 1601), split into two 32-bit halves.
    private static void toFileTime(final long javaTime, final int[] RDP_High, final int[] RDP_Low) {
        final long COB = 11644473600L;
        final long unix_time = javaTime / 1000L;
        final long java_rdptime = unix_time + COB;
        // Example: javaTime 0 gives 11644473600 s, times 10^7 = 116444736000000000 =
        // 0x019DB1DED53E8000. The high half is 0x019DB1DE = 27111902 and the low half 0xD53E8000,
        // which is -717324288 as an int. The milliseconds are dropped by the division, so 1999 ms
        // counts as 1 s.
        final long result = java_rdptime * 10000000L;
        RDP_Low[0] = (int) result;
        RDP_High[0] = (int) (result >> 32);
    }

    // Converts a Windows FILETIME given as two 32-bit halves back to Java milliseconds.
    private static long fromFileTime(final int[] RDP_High, final int[] RDP_Low) {
        final long COB = 11644473600L;
        // The low half is masked to unsigned before the shifted high half is added, so a negative
        // int low half such as 0xD53E8000 still adds its full value.
        final long tsun = (RDP_Low[0] & 0xFFFFFFFFL) + ((long) RDP_High[0] << 32);
        final long rdp_time = tsun / 10000000L;
        final long unix_time = rdp_time - COB;
        final long java_time = unix_time * 1000L;
        return java_time;
    }

    /**
     * Removes the handle only when setInfo marked it for deletion through the verbose flag, and
     * clears the flag first. Any other handle stays open. The result is 0 in every case.
     */
    @Override
    public final int queryOption(final int fileId) {
        final FileRefresher e;
        if ((e = getEntry(fileId, this)) != null && e.verbose) {
            e.verbose = false;
            this.entries.remove(String.valueOf(fileId));
        }
        return 0;
    }

    /**
     * Applies one change to the open file: times (class 4), rename (10), delete (13), or a size
     * call (19 and 20) that only reads its length field. An unknown class returns a fixed error
     * code.
     */
    public static int setInfo(final int fileId, final int infoClass, final PacketReader reader, final PrinterChannel context, final PrintDriver env) {
        int[] oLow = new int[1];
        int[] oHigh = new int[1];
        final String key = String.valueOf(fileId);
        FileRefresher f = null;
        if (env instanceof DiskFileSystem) {
            f = (FileRefresher) ((DiskFileSystem) env).entries.get(key);
        }
        switch (infoClass) {
            case 4: {
                long set = 0L;
                long read = 0L;
                // The 28 skipped bytes and the first two time pairs are read only to move past
                // them. The third pair becomes set and the fourth becomes read.
                reader.skip(4);
                reader.skip(24);
                oLow[0] = reader.getIntLe();
                oHigh[0] = reader.getIntLe();
                oLow[0] = reader.getIntLe();
                oHigh[0] = reader.getIntLe();
                oLow[0] = reader.getIntLe();
                oHigh[0] = reader.getIntLe();
                // These tests are on signed ints, so a half that has bit 31 set counts as unset
                // unless the other half is positive.
                if (oLow[0] > 0 || oHigh[0] > 0) {
                    set = fromFileTime(oHigh, oLow);
                }
                oLow[0] = reader.getIntLe();
                oHigh[0] = reader.getIntLe();
                if (oLow[0] > 0 || oHigh[0] > 0) {
                    read = fromFileTime(oHigh, oLow);
                }

                final long modified;
                // When both times are unset, modified becomes 0 and the time is left as it is.
                // Otherwise the set one is taken, or the smaller one when both are set.
                if (set <= 0L || read <= 0L) {
                    modified = (set > 0L) ? set : read;
                } else {
                    modified = (set < read) ? set : read;
                }

                // setLastModified is only tried on an existing file with a positive time.
                final File sendaction = getFile(fileId, env);
                if (modified > 0L && sendaction.exists()) {

                    try {
                        sendaction.setLastModified(modified);
                    } catch (SecurityException se) {
                        return -1073741790;
                    }
                }
                break;
            }
            case 10: {
                reader.skip(4);
                reader.skip(26);
                final int namelen;
                // The name length is in bytes and must be 1 to 511, that is at most 255
                // characters. For example, 20 bytes gives a 10-character array. Any other length
                // returns the error code below.
                if ((namelen = reader.getIntLe()) > 0 && namelen / 2 < 256) {
                    final char[] filend = new char[namelen / 2];
                    PrinterChannel.readUnicodeBytes(reader, filend, namelen);
                    final String receive = new String(filend).trim();
                    // retryCount holds the device index that printPage stored when it opened the
                    // handle, so the new name is resolved under the same device root and must stay
                    // inside it.
                    final String receiveBase = context.devices[f.retryCount].version;
                    final File receiver = new File(receiveBase + replace(receive, "\\", "/"));
                    try {
                        if (!isInside(new File(receiveBase), receiver)) {
                            return -1073741790;
                        }
                    } catch (IOException ioe) {
                        return -1073741790;
                    }
                    try {
                        final File rename = getFile(fileId, env);
                        rename.renameTo(receiver);
                        try {
                            context.context.rdpSender.sendScript("W.FileDeleteRefresh();", false);
                        }
                        catch (Exception ex) {}
                    } catch (SecurityException se) {
                        return -1073741790;
                    }
                    break;
                }
                return -1073741811;
            }
            case 13: {
                boolean delete = false;
                final int rsize;
                // Delete happens when the client sets the delete flag or when the open access mask
                // had the delete access bit 0x10000. The delete is immediate, and neverended lets
                // queryOption drop the handle later.
                if ((rsize = reader.getIntLe()) > 0 || (f.timestamp & 0x10000L) > 0L) {
                    delete = true;
                }
                if (delete) {
                    f.verbose = true;
                    final File filesend = getFile(fileId, env);
                    if (filesend.exists()) {
                        deleteRecursive(filesend);
                    }
                    try {
                        context.context.rdpSender.sendScript("W.FileDeleteRefresh();", false);
                    }
                    catch (Exception ex2) {}
                    break;
                }
                break;
            }
            // The length is read and nothing is changed, and the call still returns 0.
            case 19:
            case 20: {
                reader.skip(28);
                final int sfnlen = reader.getIntLe();
                break;
            }
            default: {
                return -1073741811;
            }
        }
        return 0;
    }

    /**
     * Returns one directory entry per call for the handle, with the same handle reused across
     * calls. A non-empty filter starts a new search. When no unlisted match is left, the method
     * returns -2147483642, which marks the end of the listing.
     */
    public static int queryDirectory(final int dirId, final int infoLevel, final String filter, final PacketReader reader, final PrinterChannel context, final PrintDriver env) {
        int[] oLow = new int[1];
        int[] oHigh = new int[1];
        File file = null;
        File filesend = null;
        String getLabel = "";
        String ST = "";
        final String key = String.valueOf(dirId);
        FileRefresher f = null;
        if (env instanceof DiskFileSystem) {
            f = (FileRefresher) ((DiskFileSystem) env).entries.get(key);
        }
        // label is the full path only for handles opened as directories. For a file handle it is
        // empty, and File("").list() gives null.
        getLabel = f.label;
        final String getEntryPath = f.sourcePath;
        int attr = 0;
        switch (infoLevel) {
            case 3: {
                if (!context.context.useBitmapCache) {
                    return -2147483642;
                }
                // The filter is reduced to its last path segment, and the set of names already
                // returned is reset. For example, "\dir\*" becomes "*", which matches every name;
                // anything else matches one name, ignoring case.
                if (filter != "" && filter != null) {
                    f.description = filter;
                    f.description = replace(f.description, "\\", "/");
                    f.description = f.description.substring(f.description.lastIndexOf('/') + 1);
                    f.monitor = new HashMap();
                }
                file = new File(getLabel);
                final String[] fileList = file.list();
                boolean ok = false;
                // Return the next matching entry that was not yet listed for this search.
                for (int i = 0; i < fileList.length; ++i) {
                    if (fileList[i].equalsIgnoreCase(f.description) || f.description.equalsIgnoreCase("*")) {
                        ST = fileList[i];
                        final Object check = f.monitor.get(ST);
                        // A name counts as listed only when the monitor already holds it. Example:
                        // with the entries [a, b] and the filter "*", the first call returns a,
                        // the second returns b, and the third returns the end status.
                        final boolean notlisted = (check != null) ? ((String) check).equalsIgnoreCase(ST) : false;
                        if (!notlisted) {
                            filesend = new File(getEntryPath + File.separator + ST);
                            ok = true;
                            f.monitor.put(ST, ST);
                            break;
                        }
                    }
                }
                if (!ok) {
                    return -2147483642;
                }
                if (!filesend.exists()) {
                    reader.putByte(0);
                    return -1073741809;
                }
                if (filesend.isDirectory()) {
                    attr |= 0x10;
                }
                if (filesend.isHidden()) {
                    attr |= 0x2;
                }
                if (filesend.canRead() && !filesend.canWrite()) {
                    attr |= 0x1;
                }
                if (attr == 0) {
                    attr |= 0x80;
                }
                // The two zero words are written where the next-entry offset and the file index
                // go. Only one entry is returned per call.
                reader.putIntLe(0);
                reader.putIntLe(0);
                toFileTime(filesend.lastModified(), oHigh, oLow);
                reader.putIntLe(oLow[0]);
                reader.putIntLe(oHigh[0]);
                toFileTime(filesend.lastModified(), oHigh, oLow);
                reader.putIntLe(oLow[0]);
                reader.putIntLe(oHigh[0]);
                toFileTime(filesend.lastModified(), oHigh, oLow);
                reader.putIntLe(oLow[0]);
                reader.putIntLe(oHigh[0]);
                toFileTime(filesend.lastModified(), oHigh, oLow);
                reader.putIntLe(oLow[0]);
                reader.putIntLe(oHigh[0]);
                reader.putIntLe((int) filesend.length());
                reader.putIntLe(0);
                reader.putIntLe((int) filesend.length());
                reader.putIntLe(0);
                reader.putIntLe(attr);
                // The name length is given as two bytes per character plus two. It is followed by
                // a zero word and a zero short-name length byte.
                final int longnamelen = 2 * ST.length() + 2;
                reader.putIntLe(longnamelen);
                reader.putIntLe(0);
                reader.putByte(0);
                reader.skip(25); // Reserved, ShortName
                reader.outUnicodeString(ST, 2 * ST.length());
                break;
            }
            default: {
                return -1073741811;
            }
        }
        return 0;
    }

    /**
     * Counts the entries of the handle's directory into info and adds up their modification times,
     * each one added twice. It returns 259 when the listing was attempted and a fixed error code
     * when it is refused or there is no entry.
     */
    private static int computeDirStats(final int handle, final TimeStamp info, final PrinterChannel context, final PrintDriver env) {
        if (!context.context.useBitmapCache) {
            return -1073741790;
        }
        final File fd = getFile(handle, env);
        FileRefresher f = null;
        if (env instanceof DiskFileSystem) {
            f = (FileRefresher) ((DiskFileSystem) env).entries.get(String.valueOf(handle));
        }
        if (f == null) {
            return -1073741790;
        }
        try {
            fd.lastModified();
        } catch (SecurityException se) {
            return -1073741790;
        }
        // The totals are reset on each call, so info holds only the latest listing and is not a
        // running sum.
        info.count = 0;
        info.time = 0L;
        final File mcFile = new File(f.sourcePath);
        String[] mcFiles;
        if ((mcFiles = mcFile.list()) != null) {
            for (int i = 0; i < mcFiles.length; ++i) {
                final String name = mcFiles[i];
                if (!name.equals(".") && !name.equals("..")) {
                    final String path = f.sourcePath + File.separator + name;
                    try {
                        final File item = new File(path);
                        info.time += item.lastModified() + item.lastModified();
                        ++info.count;
                    } catch (SecurityException se2) {
                    }
                }
            }
        }
        // A null listing, such as for a file handle, still returns 259 with count 0.
        return 259;
    }

    /**
     * Looks up the handle's entry and recomputes its directory totals. If bit 0x1000 is set in
     * maxStatusTime, a 259 result is turned into 0; all other results pass through unchanged.
     */
    public static int refreshStats(final int dirId, final int maxStatusTime, final PrinterChannel context, final PrintDriver env) {
        FileRefresher f = null;
        if (env instanceof DiskFileSystem) {
            f = (FileRefresher) ((DiskFileSystem) env).entries.get(String.valueOf(dirId));
        }
        final int state = computeDirStats(dirId, f.info, context, env);
        if ((maxStatusTime & 0x1000) > 0 && state == 259) {
            return 0;
        }
        return state;
    }

    /**
     * Despite its name, this copies from the file into buffer: up to len bytes starting at offset,
     * with wlen[0] set to the number actually read. A directory returns 1, and a missing file, an
     * offset at end of file or any I/O error returns a fixed error code.
     */
    @Override
    public final int writeData(final int rimId, final byte[] buffer, final int len, final int offset, final int[] wlen) {
        final File file = getFile(rimId, this);
        if (!file.exists()) {
            return -1073741811;
        }
        if (file.isDirectory()) {
            return 1;
        }
        RandomAccessFile raf = null;
        int bytesRead = 0;
        try {
            // Each call opens the file, seeks and closes it, so no file handle is held between
            // requests.
            raf = new RandomAccessFile(file, "r");
            raf.seek(offset);
            if ((bytesRead = raf.read(buffer, 0, len)) == -1) {
                raf.close();
                raf = null;
                return -1073741811;
            }
            raf.close();
            raf = null;
        } catch (Exception te) {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                }
            }
            return -1073741811;
        }
        wlen[0] = bytesRead;
        return 0;
    }

    /**
     * Despite its name, this writes buffer into the entry's targetPath at offset and starts or
     * wakes the FileRefresher that passes the file on to the user. On success wlen[0] is set to
     * len.
     */
    @Override
    public final int readData(final int rimId, final byte[] buffer, final int len, final int offset, final int[] wlen) {
        if (!this.channel.context.useBitmapCache) {
            return -1073741790;
        }
        FileRefresher f;
        if ((f = getEntry(rimId, this)) != null && f.getReady()) {
            f.wake();
        }
        final File target = new File(f.targetPath);
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(target, "rw");
            raf.seek(offset);
            raf.write(buffer, 0, len);
            // pendingBytes adds up every write, while writtenBytes keeps the highest end offset.
            // Example: 100 bytes at 0 and then 100 at 100 give 200 and 200; writing another 50 at
            // 0 raises pendingBytes to 250 while writtenBytes stays 200.
            synchronized (f) {
                f.pendingBytes += len;
                if (offset + len > f.writtenBytes) {
                    f.writtenBytes = offset + len;
                }
            }
            raf.close();
            // A write at offset 0 starts the refresher thread once, when it is not yet ready.
            // Later writes only wake it once it reports ready. The first branch also marks
            // success, but only for a visible, readable target.
            if (len > 0L && !target.isHidden() && target.canRead() && target.exists()) {
                if (offset == 0L) {
                    f.setSuccess(true);
                    if (!f.getReady()) {
                        f.attachSession(true, this.channel);
                        try {
                            new Thread(f, "File finished - send to user").start();
                        }
                        catch (Throwable th) {
                            System.out.println("Thread error: " + th.getMessage());
                        }
                    }
                    else {
                        f.wake();
                    }
                }
                else if (f.getReady()) {
                    f.wake();
                }
            }
            else if (len > 0L && target.exists()) {
                if (offset == 0L) {
                    if (!f.getReady()) {
                        f.attachSession(true, this.channel);
                        try {
                            new Thread(f, "File finished - send to user2").start();
                        }
                        catch (Throwable th2) {
                            System.out.println("Thread error: " + th2.getMessage());
                        }
                    }
                    else {
                        f.wake();
                    }
                }
                else if (f.getReady()) {
                    f.wake();
                }
            }
            else {
                // Reached when len is 0 or the target is gone; the data written is still reported
                // back as len bytes.
                System.out.println("File not available or dropped: " + f.script);
            }
        } catch (SecurityException se) {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                }
            }
            se.printStackTrace(System.out);
            return -1073741790;
        } catch (FileNotFoundException te) {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e2) {
                }
            }
            te.printStackTrace(System.out);
            return -1073741790;
        } catch (IOException te2) {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e3) {
                }
            }
            te2.printStackTrace(System.out);
            return -1073741790;
        }
        raf = null;

        wlen[0] = len;
        return 0;
    }

    /**
     * Resolves a handle to the File at its entry's sourcePath; the handle must be one that
     * printPage filed in this instance's map.
     */
    private static File getFile(final int rimId, final PrintDriver env) {
        FileRefresher f = null;
        if (env instanceof DiskFileSystem) {
            f = (FileRefresher) ((DiskFileSystem) env).entries.get(String.valueOf(rimId));
        }
        return new File(f.sourcePath);
    }

    /**
     * Compares canonical paths, so "." and ".." segments are resolved before the check.
     */
    private static boolean isInside(final File base, final File file) throws IOException {
        final String basePath = base.getCanonicalPath();
        final String path = file.getCanonicalPath();
        // The trailing separator makes the check stop at a path boundary: with the base
        // /data/root, /data/root/a passes but /data/root2 does not.
        final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    /**
     * Same lookup as getFile, but gives null for a handle that is not in the map instead of
     * building a File.
     */
    private static FileRefresher getEntry(final int rimId, final PrintDriver env) {
        FileRefresher f = null;
        if (env instanceof DiskFileSystem) {
            f = (FileRefresher) ((DiskFileSystem) env).entries.get(String.valueOf(rimId));
        }
        return f;
    }

    /**
     * Applies the creation flags from printPage and then requires the file to exist.
     */
    private static int checkAccess(final File file, final int flags) {
        // 0x40 together with 0x80 is exclusive create and fails when the file exists. 0x40 alone
        // creates the file only if needed, because createNewFile leaves an existing file as it is.
        if ((flags & 0x40) != 0x0 && (flags & 0x80) != 0x0) {
            try {
                if (file.exists()) {
                    return -1073741771;
                }
                file.createNewFile();
            } catch (Exception e) {
                return -1073741790;
            }
        } else if ((flags & 0x40) != 0x0) {
            try {
                file.createNewFile();
            } catch (Exception e2) {
                return -1073741790;
            }
        }
        // 0x200 requires the file to exist already. A directory cannot pass the read check 0x1 or
        // the write check 0x2.
        if ((flags & 0x200) != 0x0 && !file.exists()) {
            return -1073741809;
        }
        if (file.isDirectory() && ((flags & 0x1) != 0x0 || (flags & 0x2) != 0x0)) {
            return -1073741638;
        }
        if ((flags & 0x40) == 0x0 && !file.exists()) {
            return -1073741809;
        }
        if (!file.exists()) {
            return -1073741809;
        }
        return 0;
    }

    /**
     * Deletes depth-first, children before their parent, because a directory can only be deleted
     * once it is empty. Any exception, including one from a null listing, ends this level
     * silently.
     */
    public static void deleteRecursive(final File dir) {
        try {
            if (dir.isDirectory()) {
                final File[] entries = dir.listFiles();
                File[] array;
                for (int length = (array = entries).length, i = 0; i < length; ++i) {
                    final File item = array[i];
                    deleteRecursive(item);
                }
            }
            dir.delete();
        } catch (Exception ex) {
        }
    }
}
