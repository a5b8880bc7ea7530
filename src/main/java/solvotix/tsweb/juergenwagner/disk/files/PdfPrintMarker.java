package solvotix.tsweb.juergenwagner.disk.files;

import java.io.File;
import java.io.RandomAccessFile;

public final class PdfPrintMarker {
    private static byte[] openActionKey = {47, 79, 112, 101, 110, 65, 99, 116, 105, 111, 110, 32};
    private static byte[] refSuffix = {32, 48, 32, 82, 10};
    private static byte[] printMarkObject = {32, 48, 32, 111, 98, 106, 10, 60, 60, 47, 83, 47, 78, 97, 109, 101, 100, 10, 47, 84, 121, 112, 101, 47, 65, 99, 116, 105, 111, 110, 10, 47, 78, 47, 80, 114, 105, 110, 116, 62, 62, 101, 110, 100, 111, 98, 106, 10};

    private static String replaceFirst(String what, String find, String replace, boolean[] ok) {
        String newText;
        String oldText = what;
        if (oldText == null || oldText.length() <= 0 || find.length() <= 0) {
            newText = oldText;
        } else {
            int pos = oldText.indexOf(find, 0);
            if (pos != -1) {
                oldText = oldText.substring(0, pos) + replace + oldText.substring(pos + find.length());
            } else {
                ok[0] = false;
            }
            newText = oldText;
        }
        return newText;
    }

    private static String replaceLast(String what, String find, String replace, boolean[] ok) {
        String newText;
        String oldText = what;
        if (oldText == null || oldText.length() <= 0 || find.length() <= 0) {
            newText = oldText;
        } else {
            int pos = oldText.lastIndexOf(find);
            if (pos != -1) {
                oldText = oldText.substring(0, pos) + replace + oldText.substring(pos + find.length());
            } else {
                ok[0] = false;
            }
            newText = oldText;
        }
        return newText;
    }

    private static void closeQuietly(RandomAccessFile f) {
        if (f != null) {
            try {
                f.close();
            } catch (Exception exception) {
            }
        }
    }

    private static boolean readXrefEntry(String[] cells, int count, long size, int i, long[] offset, long[] end) {
        String cellOffset;
        String cellOffset2 = cells[i].substring(0, cells[i].indexOf(" ", 1));
        while (true) {
            cellOffset = cellOffset2;
            if (!cellOffset.startsWith(" ")) {
                break;
            }
            cellOffset2 = cellOffset.substring(1);
        }
        if (cellOffset.length() <= 0) {
            return false;
        }
        long cellBase = Long.parseLong(cellOffset);
        int cellCount = count + 2;
        long cellEnd = size;
        // Entry lines start at index 3 because cells[0] is the "xref" line, cells[1] the "0 count"
        // subsection header and cells[2] the free entry for object 0.
        for (int ii = 3; ii < cellCount; ii++) {
            if (ii != i) {
                long temp = Long.parseLong(cells[ii].substring(0, cells[ii].indexOf(" ", 1)));
                // Another entry at the same offset also qualifies, which can give a zero-length
                // span.
                if (temp >= cellBase && temp < cellEnd) {
                    cellEnd = temp;
                }
            }
        }
        offset[i - 3] = cellBase;
        end[i - 3] = cellEnd;
        return true;
    }

    // Adds an /OpenAction print action to the root object of the PDF, rewriting the file through a temporary copy.
    public static void addPrintMark(String path) {
        File file = new File(path);
        String tempPathPart = ".temp";
        // Picks the first free temp name, e.g. "x.pdf.temp", then "x.pdf1.temp", then
        // "x.pdf21.temp", since each retry prepends the next counter to the previous suffix.
        String tempPath = path;
        int timestamp = 0;
        File tempFile = new File(tempPath + tempPathPart);
        while (tempFile.exists()) {
            timestamp++;
            tempPathPart = Integer.toString(timestamp) + tempPathPart;
            tempFile = new File(tempPath + tempPathPart);
        }
        RandomAccessFile fTemp = null;
        RandomAccessFile f;
        try {
            f = new RandomAccessFile(file, "r");
        } catch (Exception e) {
            return;
        }
        long size;
        try {
            size = f.length();
        } catch (Exception e) {
            return;
        }
        // Only the last 50 bytes are read to find startxref. A shorter file is read whole.
        long start = 0;
        if (size > 50) {
            start = size - 50;
        }
        boolean[] result = {true};
        byte[] lastBytes = new byte[(int) (size - start)];
        int rootIndex = 0;
        try {
            f.seek(start);
            f.readFully(lastBytes);
            String last = "";
            try {
                last = new String(lastBytes, "Cp1252");
            } catch (Exception e) {
            }
            long xref = last.lastIndexOf("startxref");
            if (xref < 0) {
                closeQuietly(f);
                return;
            }
            // The offset sits after "startxref" plus one separator (10 chars) and before the last
            // 7 characters, which are taken to be "\n%%EOF" and one trailing newline.
            long xrefOffset = Long.parseLong(last.substring((int) xref + 10, last.length() - 7));
            long endLen = size - xrefOffset;
            // If the bytes just before the xref already match the print-mark object, the file was
            // marked earlier and is left unchanged.
            if (xrefOffset - printMarkObject.length > 0) {
                byte[] endBytes = new byte[printMarkObject.length];
                f.seek(xrefOffset - printMarkObject.length);
                f.readFully(endBytes);
                if (new String(endBytes, "Cp1252").equals(new String(printMarkObject, "Cp1252"))) {
                    System.out.println("File already contains print mark!");
                    closeQuietly(f);
                    return;
                }
            }
            byte[] endLenCopied = new byte[(int) endLen];
            f.seek(xrefOffset);
            f.readFully(endLenCopied);
            String endString3 = "";
            try {
                endString3 = new String(endLenCopied, "Cp1252");
            } catch (Exception e2) {
            }
            String[] cells = endString3.split("\n");
            // Only a single xref subsection starting at object 0 is handled. A CR before the
            // newline is remembered in clearedCursor so rewritten lines keep the same line ending.
            if (cells.length < 4 || !cells[1].startsWith("0 ")) {
                closeQuietly(f);
                return;
            }
            String size2Header = cells[1].substring(2);
            while (size2Header.endsWith(" ")) {
                size2Header = size2Header.substring(0, size2Header.length() - 1);
            }
            String clearedCursor = "";
            if (size2Header.endsWith("\r")) {
                clearedCursor = "\r";
                size2Header = size2Header.substring(0, size2Header.length() - 1);
            }
            int count = Integer.parseInt(size2Header);
            String startxref2 = "\n0 " + count + clearedCursor + "\n";
            // The new object takes number count, so the subsection header and /Size both grow by
            // one.
            String endString4 = replaceFirst(endString3, startxref2, "\n0 " + (count + 1) + clearedCursor + "\n", result);
            if (!result[0]) {
                System.out.println("No cells found!");
                closeQuietly(f);
                return;
            }
            String endString6 = replaceLast(endString4, " /Size " + count, " /Size " + (count + 1), result);
            if (!result[0]) {
                result[0] = true;
                endString6 = replaceLast(endString6, "\n/Size " + count, "\n/Size " + (count + 1), result);
                if (!result[0]) {
                    result[0] = true;
                    System.out.println("No size found, process anyway!");
                }
            }
            // The root object number N gives rootIndex N-1, which indexes the xref entry lines
            // from object 1 onward.
            int rootPos = endString6.lastIndexOf(" /Root ");
            if (rootPos < 0) {
                rootPos = endString6.lastIndexOf("\n/Root ");
            }
            if (rootPos >= 0) {
                String size2Header2 = endString6.substring(rootPos + 7);
                while (size2Header2.startsWith(" ")) {
                    size2Header2 = size2Header2.substring(1);
                }
                int rootNumCellPos = size2Header2.indexOf(" ");
                if (rootNumCellPos >= 0) {
                    try {
                        int childRef = Integer.parseInt(size2Header2.substring(0, rootNumCellPos));
                        if (childRef > 0) {
                            rootIndex = childRef - 1;
                        }
                    } catch (Exception e3) {
                    }
                }
            }
            String countString = Integer.toString(count);
            int countLen = countString.length();
            String openAction = new String(openActionKey, "Cp1252") + countString + new String(refSuffix, "Cp1252");
            // offset is the byte length of the appended "count 0 obj..." text, and moved is the
            // length of "/OpenAction count 0 R\n" inserted into the root object. Both shift the
            // xref position.
            int offset = printMarkObject.length + countLen;
            int moved = openActionKey.length + countLen + refSuffix.length;
            long newXrefOffset = xrefOffset + moved;
            String newXref = Long.toString(newXrefOffset);
            while (newXref.length() < 10) {
                newXref = "0" + newXref;
            }
            String endString7 = replaceFirst(endString6, "\nstartxref\n" + xrefOffset + "\n%%EOF", "\nstartxref\n" + ((xrefOffset + offset) + moved) + "\n%%EOF", result);
            if (!result[0]) {
                System.out.println("No startxref found!");
                closeQuietly(f);
                return;
            }
            String trailerCell = "\ntrailer\n<<";
            String trailerCellSuffix = " n";
            // Keeps a space before the line ending in the new entry when the existing entries use
            // one.
            if (endString7.indexOf(trailerCellSuffix + " " + clearedCursor + trailerCell) >= 0) {
                trailerCellSuffix = trailerCellSuffix + " ";
            }
            // Adds an xref entry for the new object just before the trailer. It points at the old
            // xref position plus moved, which is where the new object will start.
            String endString8 = replaceFirst(endString7, trailerCellSuffix + clearedCursor + trailerCell, trailerCellSuffix + clearedCursor + "\n" + newXref + " 00000" + trailerCellSuffix + clearedCursor + trailerCell, result);
            if (!result[0]) {
                System.out.println("No entry found!");
                closeQuietly(f);
                return;
            }
            String printMarkString = count + new String(printMarkObject, "Cp1252");
            long[] cellOffset = new long[count];
            long[] cellEnd = new long[count];
            int i = 3;
            while (true) {
                int i2 = i;
                if (i2 >= count + 2) {
                    // The slot after the last existing entry holds the new object's span.
                    cellOffset[i2 - 3] = xrefOffset + moved;
                    cellEnd[i2 - 3] = cellOffset[i2 - 3] + offset;
                    long[] newCellOffset = new long[cellOffset.length];
                    long[] newCellEnd = new long[cellEnd.length];
                    for (int ii = 0; ii < cellOffset.length; ii++) {
                        newCellOffset[ii] = cellOffset[ii];
                    }
                    for (int ii2 = 0; ii2 < cellEnd.length; ii2++) {
                        newCellEnd[ii2] = cellEnd[ii2];
                    }
                    // The root object grows by the inserted reference. Objects placed after the
                    // root object's offset are shifted by moved.
                    newCellEnd[rootIndex] = newCellEnd[rootIndex] + moved;
                    for (int ii3 = 0; ii3 < newCellOffset.length - 1; ii3++) {
                        if (ii3 != rootIndex && newCellOffset[ii3] > newCellOffset[rootIndex]) {
                            newCellOffset[ii3] = newCellOffset[ii3] + moved;
                            newCellEnd[ii3] = newCellEnd[ii3] + moved;
                        }
                    }
                    String oldCells = "";
                    // Only entries up to count-1 are rewritten, and each offset is re-padded to 10
                    // digits. The root entry line is kept as it was.
                    for (int ii4 = 0; ii4 < cellOffset.length - 1; ii4++) {
                        oldCells = oldCells + cells[ii4 + 3] + "\n";
                    }
                    String newCells = "";
                    for (int ii5 = 0; ii5 < newCellOffset.length - 1; ii5++) {
                        if (ii5 != rootIndex) {
                            String t = cells[ii5 + 3];
                            String tPre = "";
                            while (t.startsWith(" ")) {
                                tPre = tPre + " ";
                                t = t.substring(1);
                            }
                            int tLenCellPos = t.indexOf(" ", 1);
                            String str2CurrentPos = Long.toString(newCellOffset[ii5]);
                            while (str2CurrentPos.length() < 10) {
                                str2CurrentPos = "0" + str2CurrentPos;
                            }
                            newCells = newCells + (tPre + str2CurrentPos + t.substring(tLenCellPos)) + "\n";
                        } else {
                            newCells = newCells + cells[ii5 + 3] + "\n";
                        }
                    }
                    String newBody = replaceFirst(endString8, oldCells, newCells, result);
                    if (!result[0]) {
                        System.out.println("No replacement found");
                        closeQuietly(f);
                        return;
                    }
                    // The action reference is inserted before the first '>' in the last 10 bytes of the root object
                    long lengthCopied = cellEnd[rootIndex] - 10;
                    byte[] endRead = new byte[10];
                    f.seek(lengthCopied);
                    f.readFully(endRead);
                    String endString9 = new String(endRead, "Cp1252");
                    int greaterThanPos = endString9.indexOf(">");
                    if (greaterThanPos > 0) {
                        lengthCopied += greaterThanPos;
                    }
                    try {
                        fTemp = new RandomAccessFile(tempFile, "rw");
                    } catch (Exception e4) {
                    }
                    if (fTemp == null) {
                        closeQuietly(f);
                        if (tempFile.exists()) {
                            try {
                                tempFile.delete();
                                return;
                            } catch (Exception e5) {
                                return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        // Copies in 512-byte blocks. The shift by 9 multiplies the block count by
                        // 512.
                        byte[] block = new byte[512];
                        long nBlocks = lengthCopied / 512;
                        f.seek(0);
                        for (long i3 = 0; i3 < nBlocks; i3++) {
                            f.readFully(block);
                            fTemp.write(block, 0, block.length);
                        }
                        long rest = lengthCopied - (nBlocks << 9);
                        if (rest > 0) {
                            byte[] rem = new byte[(int) rest];
                            f.readFully(rem);
                            fTemp.write(rem, 0, rem.length);
                        }
                        byte[] openActionBytes = openAction.getBytes("Cp1252");
                        fTemp.write(openActionBytes, 0, openActionBytes.length);
                        // Copies the rest of the body up to the old xref. The print-mark object
                        // and the rewritten xref and trailer are written after it.
                        long rest2 = xrefOffset - lengthCopied;
                        long nBlocks2 = rest2 / 512;
                        for (long i4 = 0; i4 < nBlocks2; i4++) {
                            f.readFully(block);
                            fTemp.write(block, 0, block.length);
                        }
                        long rest4 = rest2 - (nBlocks2 << 9);
                        if (rest4 > 0) {
                            byte[] rem2 = new byte[(int) rest4];
                            f.readFully(rem2);
                            fTemp.write(rem2, 0, rem2.length);
                        }
                        byte[] end = (printMarkString + newBody).getBytes("Cp1252");
                        fTemp.write(end, 0, end.length);
                        closeQuietly(f);
                        closeQuietly(fTemp);
                        // The original is deleted before the rename, so a failed rename leaves
                        // only the temp file.
                        file.delete();
                        tempFile.renameTo(file);
                        return;
                    }
                } else if (!readXrefEntry(cells, count, xrefOffset, i2, cellOffset, cellEnd)) {
                    closeQuietly(f);
                    return;
                } else {
                    i = i2 + 1;
                }
            }
        } catch (Exception e7) {
            closeQuietly(f);
            closeQuietly(fTemp);
            if (tempFile.exists()) {
                try {
                    tempFile.delete();
                } catch (Exception e8) {
                }
            }
        }
    }
}
