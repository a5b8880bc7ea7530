/*
 * Reloads printer and converter settings from the text file printer.bin in the application
 * directory into static fields of NSIOServer. The run method first clears the printer list, the
 * per-host printer map and the cmd.exe flag, then reads the file, splits it into lines and walks
 * them twice. The first pass handles the PCL6, PS and XPS converter lines and their OPT_ command
 * templates. The second pass builds the printer lists from PRINTERS and SERVER_PRINTERS@host lines
 * and reads USE_CMD.EXE, admitting an XPS, PCL6 or PS printer only when the first pass left a
 * converter path for that format. All of this happens while holding NSIOServer.pipelineLock.
 */
package com.selranex.socketjw;

import java.io.File;
import java.net.InetAddress;

/**
 * Has no fields of its own; every result of run is written to static fields of NSIOServer, so any
 * instance does the same work and can be handed to a Thread or an executor.
 */
public final class PrinterConfigLoader implements Runnable{
    
    public PrinterConfigLoader(){
    }
    
    @Override
    public final void run(){
        // The whole reload holds NSIOServer.pipelineLock, so code that synchronizes on the same
        // object never sees the state between the reset below and the end of both passes. Only the
        // printer list, the per-host map and the cmd.exe flag are reset; converter paths, their
        // bytes and the OPT_ templates are kept, so a converter loaded by an earlier run stays in
        // place on later runs.
        synchronized (NSIOServer.pipelineLock){
            File f;
            NSIOServer.settingsOverride = null;
            NSIOServer.httpsRequired = false;
            NSIOServer.rdpTargets.clear();
            // Returning here after the reset means a missing printer.bin leaves no printers, no
            // per-host entries and the cmd.exe flag off.
            if (!(f = new File(NSIOServer.getAppDir() + "printer.bin")).exists()) return;
            String s;
            int i;
            //a UTF-8 byte order mark means the file is read again and the mark is cut off
            if ((s = ChannelUtil.readFileRaw(NSIOServer.getAppDir() + "printer.bin")).startsWith("\u00ef\u00bb\u00bf")){
                s = ChannelUtil.readFileRaw(NSIOServer.getAppDir() + "printer.bin").substring(3);
            }
            // An empty file, or one that held only the mark, ends the same way as a missing one.
            if (s.length() == 0) return;
            // Lines are split on CRLF only, so a file with bare LF endings arrives as one line
            // whose value runs to the end of the file.
            String [] arrParams = s.split("\r\n");
            // First pass: converter paths and option templates. It must finish before the printer
            // pass, because that pass admits XPS, PCL6 and PS printers by checking the converter
            // paths set here.
            for (int t=0; t < arrParams.length; t++){
                while (arrParams[t].startsWith(" ")) arrParams[t] = arrParams[t].substring(1);
                while (arrParams[t].endsWith(" ")) arrParams[t] = arrParams[t].substring(0, arrParams[t].length() - 1);
                // Only spaces are trimmed; a line that is empty after trimming is skipped, and a
                // line needs an = after its first character to count as a setting.
                if (arrParams[t].length() > 0){
                    if ((i = arrParams[t].indexOf("=")) > 0){
                        // Keys are matched by prefix and the text between the name and the = is
                        // dropped, so for PCL6 the value is whatever follows the first =. OPT_
                        // lines fall through to their own branches below because they start with
                        // O.
                        if (arrParams[t].startsWith("PCL6")){
                            arrParams[t] = arrParams[t].substring(4);
                            i = arrParams[t].indexOf("=");
                            arrParams[t] = arrParams[t].substring(i + 1);
                            while (arrParams[t].startsWith(" ")) arrParams[t] = arrParams[t].substring(1);
                            // When the configured path does not exist, one Program Files folder is
                            // swapped for the other, and the result is kept only if that file
                            // exists. Example: C:\Program Files (x86)\Tool\conv.exe has the folder
                            // at index 1, and 22 characters on from there the rest is
                            // Tool\conv.exe, giving C:\Program Files\Tool\conv.exe; the plain
                            // folder name with its colon and backslashes is 16 characters long.
                            if (arrParams[t].length() > 0 && !(new File(arrParams[t]).exists())){
                                String s1="";
                                if ((i = arrParams[t].indexOf(":\\Program Files (x86)\\")) == 1){
                                    s1 = arrParams[t].substring(0, 1) + ":\\Program Files\\" + arrParams[t].substring(i + 22);
                                }else if ((i = arrParams[t].indexOf(":\\Program Files\\")) == 1){
                                    s1 = arrParams[t].substring(0, 1) + ":\\Program Files (x86)\\" + arrParams[t].substring(i + 16);
                                }
                                if (s1.length() > 0 && (new File(s1)).exists()){
                                    arrParams[t] = s1;
                                    System.out.println("Path fixed to: " + s1);
                                }
                            }
                            // bytesReceived below 1 means no PCL6 converter is loaded yet, so only
                            // the first usable PCL6 line takes effect, whether it came in this run
                            // or an earlier one.
                            if (NSIOServer.bytesReceived < 1 && arrParams[t].length() > 0 && (new File(arrParams[t]).exists())){
                                NSIOServer.settingsText = arrParams[t];
                                // bytesReceived takes the length of the configured file. Only a
                                // file of at least 100 * 1024 = 102400 bytes is passed to
                                // ChannelUtil.convertToPdf, and settingsText then holds the path
                                // that call returns. A 50000-byte file short-circuits before the
                                // call and goes to the else branch.
                                if ((NSIOServer.bytesReceived = (new File(arrParams[t])).length()) >= 100 * 1024 && (NSIOServer.settingsText = ChannelUtil.convertToPdf(NSIOServer.settingsText)) != null){
                                    // readFileBytes returns the bytes and writes their count into
                                    // this one-element array, which then becomes bytesSent.
                                    long [] lngBufferSize = new long[1];
                                    byte [] bytesBuffer = ChannelUtil.readFileBytes(NSIOServer.settingsText, lngBufferSize);
                                    // A null read clears the path and the length, so a later PCL6
                                    // line in the same run, or a later run, can try again.
                                    if (bytesBuffer == null){
                                        NSIOServer.settingsText = "";
                                        NSIOServer.bytesReceived = 0;
                                    }else{
                                        NSIOServer.bytesSent = lngBufferSize[0];
                                        NSIOServer.pclTemplateBytes = bytesBuffer;
                                        // bytesQueued keeps the modification time of the returned
                                        // file, not of the configured one.
                                        NSIOServer.bytesQueued = (new File(NSIOServer.settingsText)).lastModified();
                                        System.out.println("PCL6 to PDF converter: " + NSIOServer.settingsText);
                                    }
                                }else{
                                    // A file that is too small, or a null result from
                                    // convertToPdf, leaves no PCL6 converter, which also keeps
                                    // PCL6 printers out of the second pass.
                                    NSIOServer.settingsText = "";
                                    NSIOServer.bytesReceived = 0;
                                }
                            }
                        }else if (arrParams[t].startsWith("PS")){
                            arrParams[t] = arrParams[t].substring(2);
                            i = arrParams[t].indexOf("=");
                            arrParams[t] = arrParams[t].substring(i + 1);
                            while (arrParams[t].startsWith(" ")) arrParams[t] = arrParams[t].substring(1);
                            if (arrParams[t].length() > 0 && !(new File(arrParams[t]).exists())){
                                String s1="";
                                if ((i = arrParams[t].indexOf(":\\Program Files (x86)\\")) == 1){
                                    s1 = arrParams[t].substring(0, 1) + ":\\Program Files\\" + arrParams[t].substring(i + 22);
                                }else if ((i = arrParams[t].indexOf(":\\Program Files\\")) == 1){
                                    s1 = arrParams[t].substring(0, 1) + ":\\Program Files (x86)\\" + arrParams[t].substring(i + 16);
                                }
                                if (s1.length() > 0 && (new File(s1)).exists()){
                                    arrParams[t] = s1;
                                    System.out.println("Path fixed to: " + s1);
                                }
                            }
                            if (NSIOServer.psLastModified < 1 && arrParams[t].length() > 0 && (new File(arrParams[t]).exists())){
                                NSIOServer.psPrinterPath = arrParams[t];
                                if ((NSIOServer.psLastModified = (new File(arrParams[t])).length()) >= 100 * 1024 && (NSIOServer.psPrinterPath = ChannelUtil.convertToPdf(NSIOServer.psPrinterPath)) != null){
                                    long [] lngBufferSize = new long[1];
                                    byte [] bytesBuffer = ChannelUtil.readFileBytes(NSIOServer.psPrinterPath, lngBufferSize);
                                    if (bytesBuffer == null){
                                        NSIOServer.psPrinterPath = "";
                                        NSIOServer.psLastModified = 0;
                                    }else{
                                        NSIOServer.psFileSize = lngBufferSize[0];
                                        NSIOServer.psTemplateBytes = bytesBuffer;
                                        NSIOServer.psCheckTime = (new File(NSIOServer.psPrinterPath)).lastModified();
                                        System.out.println("PS to PDF converter: " + NSIOServer.psPrinterPath);
                                    }
                                }else{
                                    NSIOServer.psPrinterPath = "";
                                    NSIOServer.psLastModified = 0;
                                }
                            }
                        }else if (arrParams[t].startsWith("XPS")){
                            arrParams[t] = arrParams[t].substring(3);
                            i = arrParams[t].indexOf("=");
                            arrParams[t] = arrParams[t].substring(i + 1);
                            while (arrParams[t].startsWith(" ")) arrParams[t] = arrParams[t].substring(1);
                            if (arrParams[t].length() > 0 && !(new File(arrParams[t]).exists())){
                                String s1="";
                                if ((i = arrParams[t].indexOf(":\\Program Files (x86)\\")) == 1){
                                    s1 = arrParams[t].substring(0, 1) + ":\\Program Files\\" + arrParams[t].substring(i + 22);
                                }else if ((i = arrParams[t].indexOf(":\\Program Files\\")) == 1){
                                    s1 = arrParams[t].substring(0, 1) + ":\\Program Files (x86)\\" + arrParams[t].substring(i + 16);
                                }
                                if (s1.length() > 0 && (new File(s1)).exists()){
                                    arrParams[t] = s1;
                                    System.out.println("Path fixed to: " + s1);
                                }
                            }
                            if (NSIOServer.xpsLastModified < 1 && arrParams[t].length() > 0 && (new File(arrParams[t]).exists())){
                                NSIOServer.xpsPrinterPath = arrParams[t];
                                if ((NSIOServer.xpsLastModified = (new File(arrParams[t])).length()) >= 100 * 1024 && (NSIOServer.xpsPrinterPath = ChannelUtil.convertToPdf(NSIOServer.xpsPrinterPath)) != null){
                                    long [] lngBufferSize = new long[1];
                                    byte [] bytesBuffer = ChannelUtil.readFileBytes(NSIOServer.xpsPrinterPath, lngBufferSize);
                                    if (bytesBuffer == null){
                                        NSIOServer.xpsPrinterPath = "";
                                        NSIOServer.xpsLastModified = 0;
                                    }else{
                                        NSIOServer.xpsFileSize = lngBufferSize[0];
                                        NSIOServer.xpsTemplateBytes = bytesBuffer;
                                        NSIOServer.xpsCheckTime = (new File(NSIOServer.xpsPrinterPath)).lastModified();
                                        System.out.println("XPS to PDF converter: " + NSIOServer.xpsPrinterPath);
                                    }
                                }else{
                                    NSIOServer.xpsPrinterPath = "";
                                    NSIOServer.xpsLastModified = 0;
                                }
                            }
                        }else if (arrParams[t].startsWith("OPT_XPS")){
                            arrParams[t] = arrParams[t].substring(7);
                            i = arrParams[t].indexOf("=");
                            arrParams[t] = arrParams[t].substring(i + 1);
                            while (arrParams[t].startsWith(" ")) arrParams[t] = arrParams[t].substring(1);
                            if (arrParams[t].length() > 0){
                                int t1=arrParams[t].toLowerCase().indexOf("%source%");
                                int t2=arrParams[t].toLowerCase().indexOf("%target%");
                                if (t1 == -1 && t2 == -1){
                                    arrParams[t] += " %source% %target%";
                                }else if (t1 == -1){
                                    arrParams[t] += " %source%";
                                }else if (t2 == -1){
                                    arrParams[t] += " %target%";
                                }
                                // The template is taken only while it still equals the default
                                // %source% %target%, so the first OPT_XPS line wins, and later
                                // lines or later runs only print the current value.
                                if (NSIOServer.xpsTemplate.equals("%source% %target%")){
                                    NSIOServer.xpsTemplate = arrParams[t];
                                }
                                System.out.println("XPS params: " + NSIOServer.xpsTemplate);
                            }
                        }else if (arrParams[t].startsWith("OPT_PS")){
                            arrParams[t] = arrParams[t].substring(6);
                            i = arrParams[t].indexOf("=");
                            arrParams[t] = arrParams[t].substring(i + 1);
                            while (arrParams[t].startsWith(" ")) arrParams[t] = arrParams[t].substring(1);
                            if (arrParams[t].length() > 0){
                                int t1=arrParams[t].toLowerCase().indexOf("%source%");
                                int t2=arrParams[t].toLowerCase().indexOf("%target%");
                                if (t1 == -1 && t2 == -1){
                                    arrParams[t] += " %source% %target%";
                                }else if (t1 == -1){
                                    arrParams[t] += " %source%";
                                }else if (t2 == -1){
                                    arrParams[t] += " %target%";
                                }
                                if (NSIOServer.pclTemplate.equals("%source% %target%")){
                                    NSIOServer.pclTemplate = arrParams[t];
                                }
                                System.out.println("PS params: " + NSIOServer.pclTemplate);
                            }
                        }else if (arrParams[t].startsWith("OPT_PCL6")){
                            arrParams[t] = arrParams[t].substring(8);
                            i = arrParams[t].indexOf("=");
                            arrParams[t] = arrParams[t].substring(i + 1);
                            while (arrParams[t].startsWith(" ")) arrParams[t] = arrParams[t].substring(1);
                            if (arrParams[t].length() > 0){
                                int t1=arrParams[t].toLowerCase().indexOf("%source%");
                                int t2=arrParams[t].toLowerCase().indexOf("%target%");
                                if (t1 == -1 && t2 == -1){
                                    arrParams[t] += " %source% %target%";
                                }else if (t1 == -1){
                                    arrParams[t] += " %source%";
                                }else if (t2 == -1){
                                    arrParams[t] += " %target%";
                                }
                                if (NSIOServer.printCommandTemplate.equals("%source% %target%")){
                                    NSIOServer.printCommandTemplate = arrParams[t];
                                }
                                System.out.println("PCL6 params: " + NSIOServer.printCommandTemplate);
                            }
                        }
                    }
                }
            }
            // Second pass over a fresh split of the same text, because the first pass rewrote the
            // entries of arrParams. It fills the printer list, the per-host map and the cmd.exe
            // flag.
            arrParams = s.split("\r\n");
            for (int t=0; t < arrParams.length; t++){
                while (arrParams[t].startsWith(" ")) arrParams[t] = arrParams[t].substring(1);
                while (arrParams[t].endsWith(" ")) arrParams[t] = arrParams[t].substring(0, arrParams[t].length() - 1);
                if (arrParams[t].length() > 0){
                    int t1;
                    if ((i = arrParams[t].indexOf("=")) > 0){
                        // PRINTERS=... lists printers separated by semicolons; each accepted one
                        // is stored as a two-element String array of name and lower-case format. A
                        // later PRINTERS line with at least one accepted entry replaces the list
                        // from an earlier one.
                        if (arrParams[t].startsWith("PRINTERS")){
                            int t2=0;
                            int t3;
                            String s2="";
                            // Accepted entries are gathered here first; the array holds at most
                            // 1000, and a 1001st accepted entry would throw
                            // ArrayIndexOutOfBoundsException.
                            Object [] objPrinters=new Object[1000];
                            arrParams[t] = arrParams[t].substring(8);
                            i = arrParams[t].indexOf("=");
                            arrParams[t] = arrParams[t].substring(i + 1);
                            while (arrParams[t].startsWith(" ")) arrParams[t] = arrParams[t].substring(1);
                            if (arrParams[t].length() > 0){
                                String [] arrPrinters = arrParams[t].split(";");
                                for (t3=0; t3 < arrPrinters.length; t3++){
                                    // Entries are not trimmed, and an entry of four characters or
                                    // fewer is skipped, which also keeps substring(0, 5) below in
                                    // range.
                                    if (arrPrinters[t3].length() > 4){
                                        String s1 = "PDF";
                                        // A colon within the first five characters gives an
                                        // explicit format: XPS:Office Jet yields format XPS and
                                        // name Office Jet. Otherwise the name decides, in this
                                        // order: a space followed by XPS means XPS, a space
                                        // followed by PCL 6 or PCL6 means PCL6, a space followed
                                        // by PS or the text MS Publisher means PS, and anything
                                        // else stays PDF, so HP LaserJet PCL 6 becomes PCL6.
                                        if ((i = arrPrinters[t3].substring(0, 5).indexOf(":")) >= 0){
                                            s1 = arrPrinters[t3].substring(0, i);
                                            arrPrinters[t3] = arrPrinters[t3].substring(i + 1);
                                        }else if (arrPrinters[t3].indexOf(" XPS") >= 0){
                                            s1 = "XPS";
                                        }else if (arrPrinters[t3].indexOf(" PCL 6") >= 0 || arrPrinters[t3].indexOf(" PCL6") >= 0){
                                            s1 = "PCL6";
                                        }else if (arrPrinters[t3].indexOf(" PS") >= 0){
                                            s1 = "PS";
                                        }else if (arrPrinters[t3].indexOf("MS Publisher ") >= 0){
                                            s1 = "PS";
                                        }
                                        // The format is lowercased before the test. PDF entries
                                        // always pass, and XPS, PCL6 and PS entries need the
                                        // matching converter path from the first pass. A name
                                        // containing %noconvert% in any letter case passes
                                        // whatever its format, and the marker stays in the stored
                                        // name.
                                        if (arrPrinters[t3].length() > 0 && ((s1 = s1.toLowerCase()).equals("xps") && NSIOServer.xpsPrinterPath.length() > 0 ||
                                                s1.equals("pcl6") && NSIOServer.settingsText.length() > 0 ||
                                                s1.equals("ps") && NSIOServer.psPrinterPath.length() > 0 ||
                                                s1.equals("pdf") || arrPrinters[t3].toLowerCase().indexOf("%noconvert%") >= 0)){
                                            //PDF is the default format,
                                            //an XPS, PCL6 or PS printer is only taken when its converter is configured
                                            objPrinters[t2++] = new String[]{arrPrinters[t3], s1};
                                            s2 += s1 + ":" + arrPrinters[t3] + "; ";
                                        }
                                    }
                                }
                            }
                            // Only a non-empty result is copied into an array of exact size and
                            // published; if no entry is accepted, settingsOverride stays null from
                            // the reset.
                            if (t2 > 0){
                                Object [] t4 = new Object[t2];
                                for (t1=0; t1 < t2; t1++){
                                    t4[t1] = objPrinters[t1];
                                }
                                NSIOServer.settingsOverride = t4;
                                System.out.println("Printers: " + s2);
                            }
                        }else if (arrParams[t].startsWith("SERVER_PRINTERS@")){
                            int t2=0;
                            int t3;
                            String s2="";
                            Object [] objPrinters=new Object[1000];
                            arrParams[t] = arrParams[t].substring(16);
                            i = arrParams[t].indexOf("=");
                            String s3 = arrParams[t].substring(0, i);
                            while (s3.startsWith(" ")) s3 = s3.substring(1);
                            while (s3.endsWith(" ")) s3 = s3.substring(0, s3.length() - 1);
                            if (s3.length() != 0){
                                if (s3.equals("localhost")){
                                    String s4;
                                    try{
                                        s4 = InetAddress.getByName("localhost").getHostAddress();
                                    }catch(Exception e){
                                        s4 = "";
                                    }
                                    if (s4.equals("127.0.0.1")){
                                        s3 = "127.0.0.1";
                                    }
                                }
                                arrParams[t] = arrParams[t].substring(i + 1);
                                while (arrParams[t].startsWith(" ")) arrParams[t] = arrParams[t].substring(1);
                                if (arrParams[t].length() > 0){
                                    String [] arrPrinters = arrParams[t].split(";");
                                    for (t3=0; t3 < arrPrinters.length; t3++){
                                        if (arrPrinters[t3].length() > 4){
                                            String s1 = "PDF";
                                            if ((i = arrPrinters[t3].substring(0, 5).indexOf(":")) >= 0){
                                                s1 = arrPrinters[t3].substring(0, i);
                                                arrPrinters[t3] = arrPrinters[t3].substring(i + 1);
                                            }else if (arrPrinters[t3].indexOf(" XPS") >= 0){
                                                s1 = "XPS";
                                            }else if (arrPrinters[t3].indexOf(" PCL 6") >= 0 || arrPrinters[t3].indexOf(" PCL6") >= 0){
                                                s1 = "PCL6";
                                            }else if (arrPrinters[t3].indexOf(" PS") >= 0){
                                                s1 = "PS";
                                            }else if (arrPrinters[t3].indexOf("MS Publisher ") >= 0){
                                                s1 = "PS";
                                            }
                                            // Unlike PRINTERS, this test has no %noconvert% case,
                                            // so an entry here is kept only as PDF or when the
                                            // matching converter is configured.
                                            if (arrPrinters[t3].length() > 0 && ((s1 = s1.toLowerCase()).equals("xps") && NSIOServer.xpsPrinterPath.length() > 0 ||
                                                    s1.equals("pcl6") && NSIOServer.settingsText.length() > 0 ||
                                                    s1.equals("ps") && NSIOServer.psPrinterPath.length() > 0 ||
                                                    s1.equals("pdf"))){
                                                //PDF is the default format,
                                                //an XPS, PCL6 or PS printer is only taken when its converter is configured
                                                objPrinters[t2++] = new String[]{arrPrinters[t3], s1};
                                                s2 += s1 + ":" + arrPrinters[t3] + "; ";
                                            }
                                        }
                                    }
                                }
                                if (t2 > 0){
                                    Object [] t4 = new Object[t2];
                                    for (t1=0; t1 < t2; t1++){
                                        t4[t1] = objPrinters[t1];
                                    }
                                    // put replaces the list from an earlier line for the same
                                    // host; a host with no accepted entry gets no key, and the map
                                    // was cleared at the start of run.
                                    NSIOServer.rdpTargets.put(s3, t4);
                                    System.out.println("Printers " + s3 + ": " + s2);
                                }
                            }
                        }else if (arrParams[t].toLowerCase().startsWith("USE_CMD.EXE=yes".toLowerCase()) || arrParams[t].toLowerCase().startsWith("USE_CMD.EXE = yes".toLowerCase())){
                            NSIOServer.httpsRequired = true; //the virtual printer converts through cmd.exe
                            System.out.println("Virtual printer with cmd.exe for conversion.");
                        }
                    }
                }
            }
        }
    }
    
}
