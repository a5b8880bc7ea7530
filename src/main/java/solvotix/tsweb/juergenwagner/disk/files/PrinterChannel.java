/*
 * Runs the RDP device-redirection channel for one session. handle() queues each incoming packet
 * and starts a single worker thread on first use. run() drains the queue and dispatches on the
 * four-byte header to the handshake replies, the device I/O request handler, or the printer cache
 * handlers. Devices registered through addDevice are announced by slot index, and that index is
 * the device id later I/O requests must carry. Printer configuration blobs from the client go into
 * the session properties, into the matching SpoolPrinter and into files under a printer cache
 * directory. close() is called by the worker on exit and by outside callers, and it releases every
 * device and session reference.
 */
package solvotix.tsweb.juergenwagner.disk.files;

import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.codec.Base64Codec;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import solvotix.tsweb.juergenwagner.ByteStream;
import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.RdpSession;
import solvotix.tsweb.juergenwagner.channel.ChannelBase;

public final class PrinterChannel extends ChannelBase implements Runnable {

  /**
   * Set to the construction time in milliseconds; volatile so any thread reads the current value.
   */
  private volatile long lastActivityTime = 0;
  /**
   * Guards the one-time thread start in handle(). It is re-checked inside synchronized(this), so
   * two first packets arriving together start only one worker.
   */
  private volatile boolean threadStarted = false;
  /**
   * Client binary string from the constructor, used as the prefix of every cache file key. While
   * it is empty, writeBlobFile, renameBlobFile and deleteBlobFile do nothing.
   */
  public volatile String uniqueId = "";
  /**
   * Built lazily on the first blob file operation as the application dir plus "printer" and the
   * file separator.
   */
  private String cacheDir = null;
  /**
   * Number of filled slots in devices. Slots are filled in order by addDevice, and each slot index
   * is the device id sent in the announce and checked on every I/O request.
   */
  public int deviceCount = 0;
  public PrintDriver[] devices = new PrintDriver[16];
  /**
   * Set by close(). The worker exits once it finds the queue empty and this flag set.
   */
  private volatile boolean stopping = false;
  /**
   * True while the worker sleeps on lock. handle() and close() test it first so they only take the
   * monitor when there is a sleeper to wake.
   */
  private volatile boolean waiting = false;
  /**
   * Non-blocking FIFO between handle(), which runs on the caller's thread, and run() on the worker
   * thread.
   */
  private ConcurrentLinkedQueue<PacketReader> packetQueue = new ConcurrentLinkedQueue<PacketReader>();
  private Object lock = new Object();
  /**
   * Counts completion packets sent by handleIrp; requests answered with status 259 are not
   * counted.
   */
  private int completedIrps = 0;
  /**
   * Read from the server announce and echoed back in sendCapabilities.
   */
  private int clientVersion = 0;

  public PrinterChannel(RdpSession context, String clientBinaryString) {
    super(context);
    this.context = context;
    lastActivityTime = System.currentTimeMillis();
    uniqueId = clientBinaryString;
  }

  @Override
  public final int getFlags() {
    return -1065353216;
  }

  @Override
  public final String getName() {
    // Static virtual channel name used by RDP for device redirection.
    return "rdpdr";
  }

  /**
   * Drops pending outbound session packets, unprocessed inbound packets and the sink, then resets
   * each registered device. Every device reset is wrapped on its own, so one failing device does
   * not stop the rest.
   */
  @Override
  public final void reset() {
    try {
      if (context != null) {
        context.rdpSender.queue.clear();
      }
    }
    catch (Exception ex) { }

    if (packetQueue != null) {
      packetQueue.clear();
    }

    if (sink != null) {
      sink.clear();
      sink = null;
    }

    for (int devIdx = 0; devIdx < deviceCount; ++devIdx) {
      if (devices[devIdx] != null) {
        try {
          devices[devIdx].reset();
        }
        catch (Exception ex) { }
      }
    }
  }

  /**
   * Order matters here. stopping is set and reset() empties the queue before the worker is woken,
   * so the worker sees an empty queue with stopping set and leaves its loop. Devices are then
   * finished and all references dropped. After this, devices is null and deviceCount is 0.
   */
  @Override
  public final void close() {
    stopping = true;
    reset();

    // Checked again under the lock so that only one party clears waiting and issues the notify.
    if (waiting) {
      synchronized (lock) {
        if (waiting) {
          try {
            lock.notify();
          }
          catch (Exception ex) { }
          waiting = false;
        }
      }
    }

    if (devices != null) {
      for (int devIdx = 0; devIdx < deviceCount; ++devIdx) {
        if (devices[devIdx] != null) {
          try {
            devices[devIdx].finish();
            devices[devIdx] = null;
          }
          catch (Exception ex) { }
        }
      }
    }

    // Drops anything queued on the session sender between reset() and this point.
    try {
      if (context != null) {
        context.rdpSender.queue.clear();
      }
    }
    catch (Exception ex) { }

    // With context null, sendClientName returns at once and the blob methods skip every
    // session-dependent step.
    context = null;
    buffer = null;
    deviceCount = 0;
    devices = null;
  }

  /**
   * Worker loop. It sleeps while the queue is empty, reads a four-byte header from each packet and
   * sends the packet to its handler. It exits when stopping is set and the queue is empty, or when
   * an unhandled exception occurs, and then tears the channel down through close().
   */
  @Override
  public final void run() {
    while (true) {
      // stopping is only honoured once the queue is empty, so packets queued before close() are
      // still processed unless reset() has already cleared them.
      if (packetQueue.isEmpty()) {
        if (stopping) {
          stopping = true;
          break;
        }

        // The queue is tested again under the lock. The timed 10-second wait makes the loop
        // re-check the queue and the stopping flag even when no notify arrives.
        synchronized (lock) {
          if (packetQueue.isEmpty()) {
            waiting = true;

            try {
              lock.wait(10000L);
            }
            catch (Exception ex) { }

            waiting = false;
            // Restarting from the top re-tests both the queue and the stopping flag after every
            // wake.
            continue;
          }
          waiting = false;
        }
      }

      try {
        // The header bytes are compared as ASCII codes. The first two select the component
        // ('r','D' = 114,68 for core packets, 'R','P' = 82,80 for printer cache packets), and the
        // last two select the packet id.
        PacketReader packet = packetQueue.poll();
        int[] packetHeader = new int[4];
        packetHeader[0] = packet.getByte();
        packetHeader[1] = packet.getByte();
        packetHeader[2] = packet.getByte();
        packetHeader[3] = packet.getByte();

        if (packetHeader[0] == 114 && packetHeader[1] == 68) { //RD
          if (packetHeader[2] == 82 && packetHeader[3] == 73) { //Device IO Request
            handleIrp(packet);
            // A packet is released only when the read position equals its length, that is, when
            // the handler consumed it exactly. A packet with unread bytes is left unreleased.
            if (packet.getPositionOr(0) == packet.getLength()) {
              packet.release();
            }
            continue;
          }

          if (packetHeader[2] == 110 && packetHeader[3] == 73) { //Server Announce
            // Two bytes are skipped, then a 16-bit value and a 32-bit value are read. When the
            // 16-bit value is below 12, for example 8, the version read from the packet is
            // replaced by the fixed value below before it is echoed.
            packet.skip(2);
            int packetLength = packet.getShortLe();
            clientVersion = packet.getIntLe();

            if (packetLength < 12) {
              clientVersion = -2124491875;
            }

            // The announce reply is sent before the client name, both on the worker thread.
            sendCapabilities();
            sendClientName();
            if (packet.getPositionOr(0) == packet.getLength()) {
              packet.release();
            }
            continue;
          }

          if (packetHeader[2] == 67 && packetHeader[3] == 67) { //Client Id Confirm
            // The device list is built from the slots filled at this moment, so addDevice must run
            // before the server confirms the client id.
            sendDeviceAnnounce();
            if (packet.getPositionOr(0) == packet.getLength()) {
              packet.release();
            }
            continue;
          }

          if (packetHeader[2] == 114 && packetHeader[3] == 100) { //Remove Device
            // The 4-byte payload is read and discarded; no device slot is changed.
            packet.getIntLe();
            if (packet.getPositionOr(0) == packet.getLength()) {
              packet.release();
            }
            continue;
          }

          if (packetHeader[2] == 80 && packetHeader[3] == 83) { //Server Capabilities
            // The server's capability packet is not parsed; a fixed client capability set is sent
            // instead.
            sendPrinterCapabilities();
            if (packet.getPositionOr(0) == packet.getLength()) {
              packet.release();
            }
            continue;
          }
        }
        else if (packetHeader[0] == 82 && packetHeader[1] == 80) { //RP
          try {
            if (packetHeader[2] == 67 && packetHeader[3] == 80) { //Printer Cache Data
              handlePrinterCacheData(packet, this);
              if (packet.getPositionOr(0) == packet.getLength()) {
                packet.release();
              }
              continue;
            }

            if (packetHeader[2] == 67 && packetHeader[3] == 85) { //Printer Using XPS
              handleSpecificPrinterCacheData(packet, this);
              if (packet.getPositionOr(0) == packet.getLength()) {
                packet.release();
              }
              continue;
            }
          }
          catch (Exception ex) {
            System.out.println("Printer processing error: " + ex.getMessage());
            if (packet.getPositionOr(0) == packet.getLength()) {
              packet.release();
            }
            continue;
          }
        }

        // Unrecognised component or packet ids reach here. They are logged with the four header
        // bytes as decimal numbers and then skipped.
        if (packet.getPositionOr(0) == packet.getLength()) {
          packet.release();
        }

        System.out.print("Unkown protocol\n: RDPDR packet type " + packetHeader[0] + "" + packetHeader[1] + "" + packetHeader[2] + "" + packetHeader[3] + "\n");
        continue;
      }
      catch (Exception ex) {
        // Any other exception, such as a read past the end of a short packet, falls through to the
        // break and shuts the channel down.
        ex.printStackTrace(System.out);
      }
      // any processing error ends the channel thread
      break;
    }

    try {
      close();
    }
    catch (Exception ex) { }
  }

  /**
   * Producer side, called once for each incoming packet. The packet is queued before the wake-up,
   * so a woken worker always finds it. The first call starts the worker. If starting the thread
   * fails, threadStarted stays true, no new start is attempted, and packets remain queued.
   */
  @Override
  public final void handle(PacketReader packet) {
    packetQueue.add(packet);

    if (waiting) {
      synchronized (lock) {
        if (waiting) {
          try {
            lock.notify();
          }
          catch (Exception ex) { }

          waiting = false;
        }
      }
    }
    else if (threadStarted == false) {
      synchronized (this) {
        if (threadStarted == false) {
          threadStarted = true;
          try {
            new Thread(this, "user@mail.example rdpdr channel thread").start();
          }
          catch (Throwable ex) {
            System.out.println("Thread error: " + ex.getMessage());
          }
        }
      }
    }
  }

  /**
   * 12-byte reply: the "rDCC" header, two 16-bit fields (1 and 5) and the 32-bit clientVersion
   * echoed from the server announce.
   */
  private void sendCapabilities() {
    ByteStream byteStream = new ByteStream(12);
    byteStream.putString("rDCC", 4);
    byteStream.putShortLe(1);
    byteStream.putShortLe(5);
    byteStream.putIntLe(clientVersion);
    byteStream.markEnd();
    try {
      sendPacket(byteStream);
    }
    catch (Exception ex) {
      ex.printStackTrace(System.out);
    }

    byteStream.release();
  }

  private void sendClientName() {
    if (context == null) {
      return;
    }

    String clientName = context.clipboard.clientName;
    // UTF-16 byte length including a 2-byte terminator. For "PC1" it is (3+1)<<1 = 8, giving a
    // 24-byte buffer with the 16-byte fixed header.
    int clientNameByteLength = (clientName.length() + 1) << 1;
    ByteStream byteStream = new ByteStream(clientNameByteLength + 16);
    byteStream.putShortLe(17522);
    byteStream.putShortLe(17230);
    byteStream.putIntLe(1);
    byteStream.putIntLe(0);
    byteStream.putIntLe(clientNameByteLength);
    // Only clientNameByteLength - 2 bytes of name are written; the last two counted bytes form the
    // terminator.
    byteStream.outUnicodeString(clientName, clientNameByteLength - 2);
    byteStream.markEnd();
    try {
      sendPacket(byteStream);
    }
    catch (Exception ex) {
      ex.printStackTrace(System.out);
    }
    byteStream.release();
  }

  /**
   * Fixed 80-byte capability reply. Each field width matches the buffer size: 4 header, 4 count (5
   * sets), a 40-byte first set of type 1, and four 8-byte sets of types 2 through 5, each carrying
   * value 1. The 8 + 40 + 32 bytes add up to 80.
   */
  private void sendPrinterCapabilities() {
    ByteStream byteStream = new ByteStream(80);
    byteStream.putString("rDPC", 4);
    byteStream.putIntLe(5);
    byteStream.putShortLe(1);
    byteStream.putShortLe(40);
    byteStream.putIntLe(1);
    byteStream.putIntLe(2);
    byteStream.putShortLe(2);
    byteStream.putShortLe(5);
    byteStream.putShortLe(1);
    byteStream.putShortLe(5);
    byteStream.putShortLe(0xFFFF);
    byteStream.putShortLe(0);
    byteStream.putIntLe(0);
    byteStream.putIntLe(3);
    byteStream.putIntLe(0);
    byteStream.putIntLe(0);
    byteStream.putShortLe(2);
    byteStream.putShortLe(8);
    byteStream.putIntLe(1);
    byteStream.putShortLe(3);
    byteStream.putShortLe(8);
    byteStream.putIntLe(1);
    byteStream.putShortLe(4);
    byteStream.putShortLe(8);
    byteStream.putIntLe(1);
    byteStream.putShortLe(5);
    byteStream.putShortLe(8);
    byteStream.putIntLe(1);
    byteStream.markEnd();
    try {
      sendPacket(byteStream);
    }
    catch (Exception ex) {
      ex.printStackTrace(System.out);
    }
    byteStream.release();
  }

  /**
   * Exact size of the device-announce packet: 8 bytes for the header and count, then 20 per device
   * (type, id, 8-byte label, data length). Printers also add 24 fixed bytes plus both UTF-16 names
   * with terminators and the data blob. For example, one printer with key name "P", display name
   * "Printer" and no data gives 8+20+24+4+16 = 72.
   */
  private int computeDeviceListSize(boolean flag5) {
    int deviceListSize = 8 + (deviceCount * 20);
    for (int deviceIdx = 0; deviceIdx < deviceCount; ++deviceIdx) {
      if (devices[deviceIdx].status == 4) {
        SpoolPrinter spoolPrinter = (SpoolPrinter)devices[deviceIdx].properties.get("PRINTER");
        int printerNameByteLength = (spoolPrinter.printerName.length() << 1) + 2;
        int displayNameByteLength = (spoolPrinter.displayName.length() << 1) + 2;
        int printerDataLength = spoolPrinter.data != null ? spoolPrinter.data.length : 0;
        deviceListSize += 24 + printerNameByteLength + displayNameByteLength + printerDataLength;
      }
    }
    return deviceListSize;
  }

  /**
   * The new device's id is the slot index it lands in. The method returns true in every case.
   */
  public final boolean addDevice(PrintDriver device) {
    devices[deviceCount] = device;
    ++deviceCount;
    return true;
  }

  /**
   * Writes the "rDAD" header, the device count, and for each slot its status, its index as device
   * id and an 8-byte label. A printer (status 4) adds its record; every other status adds a zero
   * data length. The layout mirrors computeDeviceListSize byte for byte.
   */
  private void sendDeviceAnnounce() {
    ByteStream byteStream = new ByteStream(computeDeviceListSize(true));

    byteStream.putString("rDAD", 4);
    byteStream.putIntLe(deviceCount);
    for (int deviceIdx = 0; deviceIdx < deviceCount; ++deviceIdx) {
      byteStream.putIntLe(devices[deviceIdx].status);
      byteStream.putIntLe(deviceIdx);
      byteStream.putString(devices[deviceIdx].label, 8);

      switch (devices[deviceIdx].status) {

      case 4: //printer
        SpoolPrinter printerProperties = (SpoolPrinter)devices[deviceIdx].properties.get("PRINTER");

        int printerNameByteLength = (printerProperties.printerName.length() << 1) + 2;
        int displayNameByteLength = (printerProperties.displayName.length() << 1) + 2;
        int printerDataLength = (printerProperties.data != null) ? printerProperties.data.length : 0;
        // Printer flags come from the SpoolPrinter booleans: default 2, network 4, ts 8, xps 16.
        // For example, a default printer using XPS gets 2|16 = 18.
        int flags = 0;

        if (printerProperties.isDefault) {
          flags |= 2;
        }

        if (printerProperties.networkFlag) {
          flags |= 4;
        }

        if (printerProperties.tsFlag) {
          flags |= 8;
        }

        if (printerProperties.xpsFlag) {
          flags |= 16;
        }

        // Same per-printer length as in computeDeviceListSize, so the record exactly fills its
        // reserved space.
        byteStream.putIntLe(24 + printerNameByteLength + displayNameByteLength + printerDataLength);
        byteStream.putIntLe(flags);
        // 8 bytes between the flags and the length fields are skipped without being written.
        byteStream.skip(8);
        byteStream.putIntLe(printerNameByteLength);
        byteStream.putIntLe(displayNameByteLength);
        byteStream.putIntLe(printerDataLength);
        byteStream.outUnicodeString(printerProperties.printerName, printerNameByteLength - 2);
        byteStream.outUnicodeString(printerProperties.displayName, displayNameByteLength - 2);

        if (printerProperties.data != null) {
          if (printerDataLength > 0) {
            byte[] printerData = printerProperties.data;
            // The following skip moves the stream past the copied blob, as it does elsewhere after
            // putBytes.
            byteStream.putBytes(printerData, 0, byteStream.position(), printerData.length);
            byteStream.skip(printerData.length);

            if (context != null) {
              // The log line only appears while the session's busy flag is set, and it states
              // whether the settings came from a reused file.
              if (context.busy) {
                if (printerProperties.fileReused) {
                  System.out.println("Default printer settings: " + printerProperties.key);
                }
                else {
                  System.out.println("Unique printer settings: " + printerProperties.key);
                }
              }
            }
          }
        }
        break; //end PRINTER

      default:
        byteStream.putIntLe(0);
        break;

      }
    }
    byteStream.markEnd();

    try {
      sendPacket(byteStream);
    }
    catch (Exception ex) {
      ex.printStackTrace(System.out);
    }

    byteStream.release();
  }

  /**
   * Handles one device I/O request. It reads the 20-byte header, routes on the device status and
   * the major function, and sends an "rDCI" completion unless the status is 259. outLength[0] is
   * the length field reported to the server. outputLength is the number of bytes copied from
   * outputStream into the reply, and the two can differ.
   */
  private void handleIrp(PacketReader packet) {
    int[] outLength = new int[1];
    int ntStatus = -1073741808; //0xc0000010
    ByteStream outputStream = new ByteStream(1024);
    outLength[0] = 0;

    int deviceId = packet.getIntLe();
    int fileId = packet.getIntLe();
    int completionId = packet.getIntLe();
    int major = packet.getIntLe();
    int minor = packet.getIntLe();
    // Requests for an unknown or empty slot get no completion at all.
    if (deviceId < 0 || deviceId >= deviceCount || devices[deviceId] == null) {
      System.out.print("IRP for bad device " + deviceId + "\n");
      return;
    }
    PrintDriver printDriver = devices[deviceId];

    int outputLength = 0;

    // Only statuses 1, 2, 4 and 8 are served. Any other status is logged and gets no completion.
    switch (printDriver.getStatus()) {

    case 1:
    case 2:
    case 4:
    case 8:
      switch (major) {

      case 0: { //Create
        int desiredAccess = packet.getIntLe();
        packet.skip(8); //allocation size
        packet.getIntLe(); //file attributes
        packet.getIntLe(); //shared access
        int createDisposition = packet.getIntLe();
        int createOptions = packet.getIntLe();
        int pathLength = packet.getIntLe();

        String pathName = "";
        // pathLength is in UTF-16 bytes. Names under 256 chars are read whole. Longer ones read
        // only the first 510 bytes, leaving the rest unread, so the packet is then not released.
        // For example, pathLength 600 is 300 chars, and only 510 bytes are taken.
        if (pathLength > 0 && pathLength / 2 < 256) {
          char[] charBuffer = new char[pathLength / 2];
          byte[] byteBuffer = readUnicodeBytes(packet, charBuffer, pathLength);
          try {
            // The UTF-16LE decode is preferred. The char fallback built by readUnicodeBytes, which
            // takes only the first byte of each pair, is used if decoding throws.
            pathName = new String(byteBuffer, "UTF-16LE").trim();
          }
          catch (Exception ex) {
            pathName = new String(charBuffer).trim();
          }
        }
        else if (pathLength > 0) {
          char[] charBuffer = new char[255];
          byte[] byteBuffer = readUnicodeBytes(packet, charBuffer, 510);
          try {
            pathName = new String(byteBuffer, "UTF-16LE").trim();
          }
          catch (Exception ex) {
            pathName = new String(charBuffer).trim();
          }
        }

        // Create goes to the driver's printPage with the create parameters and path. The driver
        // sets outLength[0], and a single zero byte is copied as reply data.
        ntStatus = this.devices[deviceId].printPage(deviceId, desiredAccess, createDisposition, createOptions, outLength, pathName);
        outputLength = 1;
        outputStream.putByte(0);
        break;
      }

      case 2: //Close
        // Close returns the status from the driver's queryOption for the file id; nothing is
        // copied because outputLength stays 0.
        ntStatus = this.devices[deviceId].queryOption(fileId);
        outputStream.putByte(0);
        break;

      case 3: { //Read
        // Printers are refused before any read parameters are consumed; the queued zero byte is
        // not copied since outputLength is 0.
        if (this.devices[deviceId].status == 4) {
          ntStatus = -1073741637; //0xc00000bb
          outputStream.putByte(0);
          break;
        }

        int readLen = packet.getIntLe();
        int readOffset = packet.getIntLe();
        if (!isValidRequest(deviceId, fileId)) {
          ntStatus = -1073741816; //0xc0000008
          break;
        }

        // Rejecting negative lengths keeps the array allocation below from throwing, which would
        // end the worker.
        if (readLen < 0) {
          ntStatus = -1073741811; //0xc000000d
          break;
        }

        byte[] readBuffer = new byte[readLen];
        // The driver's writeData fills readBuffer and sets outLength[0]. Exactly that many bytes
        // are copied into a fresh stream sized to fit.
        ntStatus = this.devices[deviceId].writeData(fileId, readBuffer, readLen, readOffset, outLength);
        outputLength = outLength[0];
        outputStream = new ByteStream(outputLength);
        outputStream.putBytes(readBuffer, 0, outputStream.position(), outputLength);
        break;
      }

      case 4: { //Write
        outputLength = 1;
        outputStream.putByte(0);

        int writeLen = packet.getIntLe();
        int writeOffset = packet.getIntLe();
        // Reply data is a single zero byte. The 24 bytes after length and offset are padding
        // before the payload.
        packet.skip(24); //padding

        if (!isValidRequest(deviceId, fileId)) {
          ntStatus = -1073741816; //0xc0000008
          break;
        }

        // Bounding writeLen by the bytes left in the packet keeps the copy below inside the
        // packet.
        if (writeLen < 0 || writeLen > remainingBytes(packet)) {
          ntStatus = -1073741811; //0xc000000d
          break;
        }

        byte[] writeBuffer = new byte[writeLen];
        packet.getBytes(writeBuffer, 0, packet.position(), writeLen);
        // The payload goes to the driver's readData, which sets the reported length in
        // outLength[0].
        ntStatus = this.devices[deviceId].readData(fileId, writeBuffer, writeLen, writeOffset, outLength);
        packet.skip(writeLen);
        break;
      }

      case 5: { //Query Information
        // Only status 8 devices have file information, and the same gate applies to set, volume,
        // directory and lock requests.
        if (printDriver.getStatus() != 8) {
          ntStatus = -1073741816; //0xc0000008
          break;
        }

        int outLen = packet.getIntLe();
        int previousPosition = outputStream.position();
        try {
          ntStatus = DiskFileSystem.queryInfo(fileId, outLen, outputStream, this, printDriver);
        }
        catch (Exception ex) { }

        // The bytes DiskFileSystem wrote are measured by the position change and used for both the
        // reported and the copied length. If it throws, the status stays at the initial 0xc0000010
        // value.
        outLength[0] = outputLength = outputStream.position() - previousPosition;
        break;
      }

      case 6: { //Set Information
        if (printDriver.getStatus() != 8) {
          ntStatus = -1073741816; //0xc0000008
          break;
        }

        int packetDataLen = packet.getIntLe();
        int previousPosition = outputStream.position();
        try {
          // setInfo reads its input from the packet and is not given outputStream, so the measured
          // length is 0 unless something else writes to it.
          ntStatus = DiskFileSystem.setInfo(fileId, packetDataLen, packet, this, printDriver);
        }
        catch (Exception ex) { }

        outLength[0] = outputLength = outputStream.position() - previousPosition;
        break;
      }

      case 10: { //Query Volume Information
        if (printDriver.getStatus() != 8) {
          ntStatus = -1073741816; //0xc0000008
          break;
        }

        int infoLen = packet.getIntLe();
        int previousPosition = outputStream.position();
        try {
          ntStatus = DiskFileSystem.queryVolumeInfo(fileId, infoLen, outputStream, this, printDriver);
        }
        catch (Exception ex) { }

        outLength[0] = outputLength = outputStream.position() - previousPosition;
        break;
      }

      case 12: //Directory Control
        if (printDriver.getStatus() != 8) {
          ntStatus = -1073741816; //0xc0000008
          break;
        }

        switch (minor) {

        case 1: { //Query Directory
          // Fields are read in this order: a count, one skipped byte, the path byte length and 23
          // bytes of padding. The path then follows, with the same 255-char limit as Create.
          int charCount = packet.getIntLe();
          packet.skip(1);
          int byteLength = packet.getIntLe();
          packet.skip(23); //padding

          String directoryName = "";
          if (byteLength > 0 && byteLength / 2 < 256) {
            char[] charBuffer = new char[byteLength / 2];
            byte[] byteBuffer = readUnicodeBytes(packet, charBuffer, byteLength);
            // The fallback is built before decoding, so it is ready if the UTF-16LE conversion
            // throws.
            String fallbackName = new String(charBuffer).trim();
            try {
              directoryName = new String(byteBuffer, "UTF-16LE").trim();
            }
            catch (Exception ex) {
              directoryName = fallbackName;
            }
          }
          else if (byteLength > 0) {
            char[] charBuffer = new char[255];
            byte[] byteBuffer = readUnicodeBytes(packet, charBuffer, 510);
            String fallbackName = new String(charBuffer).trim();
            try {
              directoryName = new String(byteBuffer, "UTF-16LE").trim();
            }
            catch (Exception ex) {
              directoryName = fallbackName;
            }
          }

          int previousPosition = outputStream.position();

          try {
            ntStatus = DiskFileSystem.queryDirectory(fileId, charCount, directoryName, outputStream, this, printDriver);
          }
          catch (Exception ex) { }

          outLength[0] = outputLength = outputStream.position() - previousPosition;

          // When the query writes nothing, the reported length stays 0 but one byte is still
          // copied into the reply.
          if (outputLength == 0) {
            outputLength++;
          }
          break;
        }

        case 2: { //Notify Change Directory
          int currLength = packet.getIntLe();

          try {
            // If refreshStats returns 259, no completion is sent for this request.
            ntStatus = DiskFileSystem.refreshStats(fileId, currLength, this, printDriver);
          }
          catch (Exception ex) { }

          outLength[0] = 0;
          break;
        }

        default:
          ntStatus = -1073741811; //0xc000000d
          System.out.println("Invalid Parameter: IRP major=" + major + " minor=" + minor);
          break;

        }
        break;

      // The input and output lengths are read and the padding skipped, then the request is
      // answered with 0xc000000d and no data. The fresh 20-byte stream makes both lengths 0.
      case 14: { //Device Control, answered as invalid parameter
        int requestedLength = packet.getIntLe();
        packet.getIntLe();
        packet.getIntLe();
        packet.skip(20); //padding

        outputStream = new ByteStream(20);
        int previousPosition = outputStream.position();

        ntStatus = -1073741811; //0xc000000d
        outLength[0] = outputLength = outputStream.position() - previousPosition;
        break;
      }

      case 17: //Lock Control
        if (printDriver.getStatus() != 8) {
          ntStatus = -1073741816; //0xc0000008
          break;
        }

        // One 32-bit field is consumed, and the request succeeds with no data.
        packet.getIntLe();
        outputStream.putByte(0);
        ntStatus = 0;
        outputLength = 0;
        outLength[0] = 0;
        break;

      default:
        // An unknown major function still gets a completion, carrying the initial 0xc0000010
        // status.
        System.out.print("Unknown protocol:\n IRP major=" + major + " minor=" + minor);
        break;

      }

      if (ntStatus != 259) { //STATUS_PENDING sends no completion yet
        // Completion layout: the "rDCI" header (4 bytes), then device id, completion id, status
        // and reported length (16 bytes), then outputLength copied bytes. That is why the buffer
        // is outputLength + 20.
        ByteStream streamOut = new ByteStream(outputLength + 20);
        streamOut.putString("rDCI", 4);
        streamOut.putIntLe(deviceId);
        streamOut.putIntLe(completionId);
        streamOut.putIntLe(ntStatus);
        streamOut.putIntLe(outLength[0]);
        streamOut.copyFrom(outputStream, 0, streamOut.position(), outputLength);
        streamOut.skip(outputLength);
        streamOut.markEnd();
        try {
          sendPacket(streamOut);
        }
        catch (Exception ex) {
          ex.printStackTrace(System.out);
        }
        streamOut.release();

        ++completedIrps;
      }
      return;

    default:
      System.out.print("IRP for bad device " + deviceId + "\n");
      return;

    }
  }

  /**
   * Reads strByteLen / 2 byte pairs from the packet into byteBuffer in order, and sets each char
   * in charBuffer to the first byte of its pair. For example, 6 bytes give 3 chars. With an odd
   * strByteLen the last byte is neither read nor set. charBuffer must hold at least strByteLen / 2
   * entries.
   */
  public static byte[] readUnicodeBytes(PacketReader packetReader, char[] charBuffer, int strByteLen) {
    int charIdx = 0;
    byte[] byteBuffer = new byte[strByteLen];
    int charCount = strByteLen / 2;
    int byteIdx = 0;
    while (charIdx < charCount) {
      byteBuffer[byteIdx] = (byte)packetReader.getByte();
      charBuffer[charIdx++] = (char)byteBuffer[byteIdx];
      byteBuffer[byteIdx + 1] = (byte)packetReader.getByte();
      byteIdx += 2;
    }
    return byteBuffer;
  }

  /**
   * Bytes not yet consumed; the cache handlers compare lengths from the packet against this before
   * allocating.
   */
  private static int remainingBytes(PacketReader packetReader) {
    return packetReader.getLength() - packetReader.position();
  }

  /**
   * Status 1, 2, 4 and 32 devices accept only file id 0. A status 8 device needs a FileRefresher
   * stored in its properties under the decimal file id, whose retryCount equals the device id. Any
   * other status passes.
   */
  private boolean isValidRequest(int deviceId, int fileId) {
    switch (devices[deviceId].status) {

    case 1:
    case 2:
    case 4:
    case 32:
      return fileId == 0;

    case 8:
      Map deviceProperties = devices[deviceId].getProperties();
      if (deviceProperties == null) {
        return false;
      }

      FileRefresher fileRefresher = (FileRefresher)deviceProperties.get(String.valueOf(fileId));
      if (fileRefresher == null || fileRefresher.retryCount != deviceId) {
        return false;
      }

    }

    return true;
  }

  /**
   * Handles one printer cache message. Add and update store a named blob, delete drops it, rename
   * moves it. Names arrive as UTF-16LE with a 2-byte terminator that is read past but not decoded.
   * For example, fieldLen 10 yields 8 name bytes, or 4 chars, and skips 10.
   */
  private static void handlePrinterCacheData(PacketReader packetReader, PrinterChannel printChannel) throws Exception {
    int cacheType = packetReader.getIntLe();

    switch (cacheType) {

    case 1: // Add Printer
      int fieldLen, nameLen, blobLen;
      byte[] versionInfo = new byte[8];
      // The 8 bytes are copied without moving the position; the following skip advances past them.
      packetReader.getBytes(versionInfo, 0, packetReader.position(), versionInfo.length);

      packetReader.skip(8);
      int version1 = packetReader.getIntLe();
      int version2 = packetReader.getIntLe();
      fieldLen = packetReader.getIntLe();
      blobLen = packetReader.getIntLe();

      // Two variable-length fields, sized by the values just read, are skipped before the name.
      packetReader.skip(version1);
      packetReader.skip(version2);

      // The name must be 2 to 509 bytes, and the blob must fit in what is left after the name.
      // Otherwise the message is ignored and its bytes stay unread.
      if (fieldLen >= 2 && fieldLen < 510 && blobLen >= 0 && blobLen <= remainingBytes(packetReader) - fieldLen) {
        //name
        byte[] name = new byte[fieldLen - 2];
        packetReader.getBytes(name, 0, packetReader.position(), name.length);
        nameLen = name.length + 2;
        packetReader.skip(nameLen);

        //data blob
        byte[] blob = new byte[blobLen];
        packetReader.getBytes(blob, 0, packetReader.position(), blob.length);
        packetReader.skip(blob.length);

        String name1 = new String(name, "UTF-16LE");
        printChannel.storePrinterBlob(name1, blob);
      }
      break;

    case 2: // Update Cached Printer Configuration
      fieldLen = packetReader.getIntLe();
      blobLen = packetReader.getIntLe();

      if (fieldLen >= 2 && fieldLen < 510 && blobLen >= 0 && blobLen <= remainingBytes(packetReader) - fieldLen) {
        //name
        byte[] name = new byte[fieldLen - 2];
        packetReader.getBytes(name, 0, packetReader.position(), name.length);
        nameLen = name.length + 2;
        packetReader.skip(nameLen);

        //data blob
        byte[] blob = new byte[blobLen];
        packetReader.getBytes(blob, 0, packetReader.position(), blob.length);
        packetReader.skip(blob.length);

        String name1 = new String(name, "UTF-16LE");
        printChannel.storePrinterBlob(name1, blob);
      }
      break;

    // The blob is removed from the session properties, the matching SpoolPrinter loses its data,
    // and the cache file is deleted.
    case 3: // Delete
      nameLen = packetReader.getIntLe();
      if (nameLen < 2 || nameLen > remainingBytes(packetReader)) {
        break;
      }
      byte[] printerName = new byte[nameLen - 2];
      packetReader.getBytes(printerName, 0, packetReader.position(), printerName.length);
      packetReader.skip(nameLen);

      String printerName1 = new String(printerName, "UTF-16LE");

      if (printChannel.context != null) {
        if (printChannel.context.properties != null) {
          printChannel.context.properties.remove(printerName1);
        }
      }

      SpoolPrinter spoolPrinter = printChannel.findPrinterByName(printerName1);
      if (spoolPrinter != null) {
        spoolPrinter.data = null;
      }

      printChannel.deleteBlobFile(printerName1);
      break;

    case 4: // Rename
      fieldLen = packetReader.getIntLe();
      // Both names must be at least 2 bytes, and together they must fit in the remaining packet.
      int newNameLength = packetReader.getIntLe();
      if (fieldLen < 2 || newNameLength < 2 || fieldLen > remainingBytes(packetReader)
          || newNameLength > remainingBytes(packetReader) - fieldLen) {
        break;
      }
      //old name
      byte[] oldPrinterName = new byte[fieldLen - 2];
      packetReader.getBytes(oldPrinterName, 0, packetReader.position(), oldPrinterName.length);
      nameLen = oldPrinterName.length + 2;
      packetReader.skip(nameLen);
      //new name
      byte[] newPrinterName = new byte[newNameLength - 2];
      packetReader.getBytes(newPrinterName, 0, packetReader.position(), newPrinterName.length);
      nameLen = newPrinterName.length + 2;
      packetReader.skip(nameLen);

      String oldPrinterName1 = new String(oldPrinterName, "UTF-16LE");
      String newPrinterName1 = new String(newPrinterName, "UTF-16LE");

      byte[] oldPrinterData = null;
      if (printChannel.context != null && printChannel.context.properties != null) {
        // Any entry already stored under the new name is dropped, and the old blob, if present, is
        // moved under the new name.
        oldPrinterData = (byte[])printChannel.context.properties.remove(oldPrinterName1);
        printChannel.context.properties.remove(newPrinterName1);
        if (oldPrinterData != null) {
          printChannel.context.properties.put(newPrinterName1, oldPrinterData);
        }
      }

      SpoolPrinter oldPrinter = printChannel.findPrinterByName(oldPrinterName1);
      SpoolPrinter newPrinter = printChannel.findPrinterByName(newPrinterName1);

      if (oldPrinter != null) {
        oldPrinter.data = null;
      }

      // The printer found under the new name gets its own copy of the moved blob, or null when
      // there was none.
      if (newPrinter != null && oldPrinterData != null) {
        byte[] copiedPrinterData = new byte[oldPrinterData.length];
        for (int dataIdx = 0; dataIdx < copiedPrinterData.length; ++dataIdx) {
          copiedPrinterData[dataIdx] = oldPrinterData[dataIdx];
        }
        newPrinter.data = copiedPrinterData;
      } else if (newPrinter != null) {
        newPrinter.data = null;
      }

      printChannel.renameBlobFile(oldPrinterName1, newPrinterName1);
      break;

    default:
      System.out.println("Unknown rinter cache type: " + cacheType);
      break;

    }
  }

  /**
   * Only checks and logs: the device id must be in range and the slot a printer with properties.
   * No state changes, and the 4 bytes after the id are skipped.
   */
  private static void handleSpecificPrinterCacheData(PacketReader packetReader, PrinterChannel printChannel) {
    int deviceId = packetReader.getIntLe();
    packetReader.skip(4);
    int type;
    if (deviceId >= 0 && deviceId < printChannel.deviceCount) {
      if (printChannel.devices[deviceId].properties != null) {
        type = printChannel.devices[deviceId].status;
        if (type != 4) {
          System.out.print("Device not of printer type: " + printChannel.devices[deviceId].status);
        }
        else {
          SpoolPrinter printer = (SpoolPrinter)printChannel.devices[deviceId].properties.get("PRINTER");
          if (printer != null) {
            System.out.println("Printer accepted as XPS device: " + printer.displayName);
          }
        }
      }
    }
  }

  /**
   * Matches on the SpoolPrinter's key, not its printer name. It returns the first status-4 slot
   * whose non-empty key equals the name; empty keys never match.
   */
  private SpoolPrinter findPrinterByName(String printerName) {
    for (int deviceIdx = 0; deviceIdx < deviceCount; ++deviceIdx) {
      if (devices[deviceIdx].status == 4) {
        SpoolPrinter spoolPrinter = (SpoolPrinter)devices[deviceIdx].properties.get("PRINTER");
        if (spoolPrinter != null) {
          if (spoolPrinter.key.length() > 0) {
            if (spoolPrinter.key.equals(printerName)) {
              return spoolPrinter;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * The blob counts as changed when no previous entry exists, the lengths differ, or any byte
   * differs. A changed blob is stored in the session properties and announced to the page script
   * by its Base64 UTF-8 name. The file write runs whether or not anything changed. The
   * SpoolPrinter gets a separate copy when the blob changed or it had no data.
   */
  private void storePrinterBlob(String printerName, byte[] printerData) {
    if (context != null) {
      if (context.properties != null) {
        byte[] oldPrinterData = (byte[])context.properties.get(printerName);
        boolean flag2 = false;
        if (oldPrinterData != null) {
          if (oldPrinterData.length == printerData.length) {
            int dataIdx = 0;

            checkPrinterDataChanges:
            while (dataIdx < printerData.length) {
              if (oldPrinterData[dataIdx] != printerData[dataIdx]) {
                flag2 = true;
                break checkPrinterDataChanges;
              }
              ++dataIdx;
            }
          }
          else {
            flag2 = true;
          }
        }
        else {
          flag2 = true;
        }

        if (flag2) {
          context.properties.put(printerName, printerData);
          if (context != null) {
            String printerNameToEncode = printerName;
            try {
              printerNameToEncode = Base64Codec.encode(printerNameToEncode.getBytes("UTF-8"));
              context.rdpSender.sendScript("W.printerBlob(\"" + printerNameToEncode + "\");", false);
            }
            catch (Exception ex) {
              System.out.println("Error: " + ex.getMessage());
            }
          }
        }

        writeBlobFile(printerName, printerData, flag2);

        SpoolPrinter spoolPrinter = findPrinterByName(printerName);
        if (spoolPrinter != null) {
          if (flag2 || spoolPrinter.data == null) {
            byte[] copiedPrinterData = new byte[printerData.length];
            for (int dataIdx = 0; dataIdx < copiedPrinterData.length; ++dataIdx) {
              copiedPrinterData[dataIdx] = printerData[dataIdx];
            }
            spoolPrinter.data = copiedPrinterData;
          }
        }
      }
    }
  }

  /**
   * Falls back to the platform default charset if the UTF-8 lookup throws.
   */
  public static byte[] toUtf8Bytes(String s) {
    try {
      return s.getBytes("UTF-8");
    }
    catch (Exception ex) { }
    return s.getBytes();
  }

  // cache files are named by the Base64 of the printer key, without trailing padding
  private void writeBlobFile(String printerName, byte[] printerData, boolean flag3) {
    // The file key is uniqueId + "=>" + printer name, plus "*address:port" when the clipboard is
    // set.
    if (cacheDir == null) {
      cacheDir = NSIOServer.getAppDir() + "printer" + System.getProperty("file.separator");
    }

    if (NSIOServer.printerBlobStore) {
      if (uniqueId.length() > 0) {
        String printerBlob = uniqueId + "=>" + printerName;
        File cacheDirectory = new File(cacheDir);
        try {
          // If a plain file occupies the cache directory path, it is deleted and replaced by a
          // directory.
          if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs();
          }
          else if (!cacheDirectory.isDirectory()) {
            cacheDirectory.delete();
            cacheDirectory.mkdirs();
          }
        }
        catch (Throwable ex) { }

        if (context != null) {
          if (context.clipboard != null) {
            printerBlob += "*" + context.clipboard.address + ":" + context.clipboard.port;
          }
        }

        try {
          printerBlob = Base64Codec.encode(toUtf8Bytes(printerBlob));
        }
        catch (Exception ex) {
          System.out.println("Error: " + ex.getMessage());
          return;
        }

        String cacheFile = cacheDir + printerBlob;
        // Base64 padding is stripped from the file name, for example "QUI=" becomes "QUI".
        while (cacheFile.endsWith("=")) {
          cacheFile = cacheFile.substring(0, cacheFile.length() - 1);
        }

        if (cacheFile.length() <= 0) {
          return;
        }

        File cacheFileObj = new File(cacheFile);

        // The file is rewritten when the blob changed or no file exists. An unchanged file is only
        // rewritten once it is older than 864000 seconds, that is 864000 / 86400 = 10 days.
        if (flag3 || !cacheFileObj.exists()) {
          if (cacheFileObj.exists() || cacheFileObj.isDirectory()) {
            cacheFileObj.delete();
          }

          if (ChannelUtil.writeFile(cacheFile, printerData)) {
            try {
              cacheFileObj.setLastModified(System.currentTimeMillis());
            }
            catch (Exception ex) { }
            System.out.println("Printer blob updated: " + printerName);
          }
        }
        else {
          long fileAgeInSeconds = (System.currentTimeMillis() - cacheFileObj.lastModified()) / 1000L;
          if (fileAgeInSeconds > 864000L) {
            if (cacheFileObj.exists() || cacheFileObj.isDirectory()) {
              cacheFileObj.delete();
            }

            if (ChannelUtil.writeFile(cacheFile, printerData)) {
              try {
                cacheFileObj.setLastModified(System.currentTimeMillis());
              }
              catch (Exception ex) { }
              System.out.println("Printer blob updated, to old: " + printerName);
            }
          }
        }

        // Admin mode also keeps a second file per printer, written by writeAdminBlobFile.
        if (context != null && context.adminMode == true) {
          writeAdminBlobFile(printerName, printerData, flag3);
        }
      }
    }
  }

  /**
   * Key is the printer name plus the clipboard host and port, without uniqueId. It relies on
   * cacheDir already set by writeBlobFile, its only caller. The rewrite and 10-day refresh rules
   * match writeBlobFile.
   */
  private void writeAdminBlobFile(String printerName, byte[] printerData, boolean flag3) {
    String cacheFile = printerName;

    if (context.clipboard != null) {
      cacheFile += "*" + context.clipboard.address + ":" + context.clipboard.port;
    }

    try {
      cacheFile = Base64Codec.encode(toUtf8Bytes(cacheFile));
    }
    catch (Exception ex) {
      System.out.println("Error: " + ex.getMessage());
      return;
    }

    cacheFile = cacheDir + cacheFile;
    while (cacheFile.endsWith("=")) {
      cacheFile = cacheFile.substring(0, cacheFile.length() - 1);
    }

    if (cacheFile.length() > 0) {
      File cacheFileObj = new File(cacheFile);

      if (flag3 || !cacheFileObj.exists()) {
        if (cacheFileObj.exists() || cacheFileObj.isDirectory()) {
          cacheFileObj.delete();
        }

        if (ChannelUtil.writeFile(cacheFile, printerData)) {
          try {
            cacheFileObj.setLastModified(System.currentTimeMillis());
          }
          catch (Exception ex) { }
          System.out.println("Admin mode printer settings updated: " + printerName);
        }
      }
      else {
        long fileAgeInSeconds = (System.currentTimeMillis() - cacheFileObj.lastModified()) / 1000L;
        if (fileAgeInSeconds > 864000L) {
          if (cacheFileObj.exists() || cacheFileObj.isDirectory()) {
            cacheFileObj.delete();
          }

          if (ChannelUtil.writeFile(cacheFile, printerData)) {
            try {
              cacheFileObj.setLastModified(System.currentTimeMillis());
            }
            catch (Exception ex) { }
            System.out.println("Admin mode printer settings updated, to old: " + printerName);
          }
        }
      }
    }
  }

  /**
   * Keys are built the same way as in writeBlobFile. Any file or directory at the new name is
   * deleted first, a directory at the old name is removed, and an existing old file is then
   * renamed. The admin-mode file is not renamed.
   */
  private void renameBlobFile(String oldPrinterName, String newPrinterName) {
    if (cacheDir == null) {
      cacheDir = NSIOServer.getAppDir() + "printer" + System.getProperty("file.separator");
    }

    if (NSIOServer.printerBlobStore) {
      if (uniqueId.length() > 0) {
        String oldPrinterBlob = uniqueId + "=>" + oldPrinterName;
        String newPrinterBlob = uniqueId + "=>" + newPrinterName;
        if (context != null) {
          if (context.clipboard != null) {
            oldPrinterBlob += "*" + context.clipboard.address + ":" + context.clipboard.port;
            newPrinterBlob += "*" + context.clipboard.address + ":" + context.clipboard.port;
          }
        }

        try {
          oldPrinterBlob = Base64Codec.encode(toUtf8Bytes(oldPrinterBlob));
          newPrinterBlob = Base64Codec.encode(toUtf8Bytes(newPrinterBlob));
        }
        catch (Exception ex) {
          System.out.println("Error: " + ex.getMessage());
          return;
        }

        String oldCacheFile = cacheDir + oldPrinterBlob;
        String newCacheFile = cacheDir + newPrinterBlob;
        for (; oldCacheFile.endsWith("="); oldCacheFile = oldCacheFile.substring(0, oldCacheFile.length() - 1)) { }
        for (; newCacheFile.endsWith("="); newCacheFile = newCacheFile.substring(0, newCacheFile.length() - 1)) { }

        if (oldCacheFile.length() > 0 && newCacheFile.length() > 0) {
          File oldCacheFileObj = new File(oldCacheFile);
          File newCacheFileObj = new File(newCacheFile);

          if (newCacheFileObj.exists() || newCacheFileObj.isDirectory()) {
            newCacheFileObj.delete();
          }

          if (oldCacheFileObj.isDirectory()) {
            oldCacheFileObj.delete();
          }

          if (oldCacheFileObj.exists()) {
            oldCacheFileObj.renameTo(newCacheFileObj);
          }
        }
      }
    }
  }

  /**
   * Deletes the session-keyed cache file for the printer, using the same key and padding rules as
   * writeBlobFile; the admin-mode file is left in place.
   */
  private void deleteBlobFile(String printerName) {
    if (cacheDir == null) {
      cacheDir = NSIOServer.getAppDir() + "printer" + System.getProperty("file.separator");
    }

    if (NSIOServer.printerBlobStore) {
      if (uniqueId.length() > 0) {
        String printerBlob = uniqueId + "=>" + printerName;
        if (context != null) {
          if (context.clipboard != null) {
            printerBlob += "*" + context.clipboard.address + ":" + context.clipboard.port;
          }
        }

        try {
          printerBlob = Base64Codec.encode(toUtf8Bytes(printerBlob));
        }
        catch (Exception ex) {
          System.out.println("Error: " + ex.getMessage());
          return;
        }

        String cacheFile = cacheDir + printerBlob;
        for (; cacheFile.endsWith("="); cacheFile = cacheFile.substring(0, cacheFile.length() - 1)) { }

        if (cacheFile.length() > 0) {
          File cacheFileObj = new File(cacheFile);

          if (cacheFileObj.exists() || cacheFileObj.isDirectory()) {
            cacheFileObj.delete();
          }
        }
      }
    }
  }
}
