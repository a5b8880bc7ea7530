package com.selranex.socketjw;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class PacketDispatcher
 * Packet dispatcher parses incoming packets, completes split packets from the queue
 * while waiting for the remaining pieces to come, and dispatches each message
 * to the socket worker it belongs to or runs the requested command.
 */

public final class PacketDispatcher implements Runnable {

    private SocketSession owner;
    public ConcurrentLinkedQueue<byte[]> queue;
    public volatile boolean stopped = false;
    public volatile boolean waiting = false;
    public Object lock = new Object();
    public Object monitor = new Object();

    private byte pipeByte = (byte) '|';
    private byte closeBracketByte = (byte) ']';
    private byte openBracketByte = (byte) '[';
    private static byte backslashByte = (byte) '\\';
    private static byte caretByte = (byte) '^';
    private static byte slashByte = (byte) '/';
    private AtomicInteger pendingBytes = new AtomicInteger(0);

    /**
     * Constructor PacketDispatcher
     * @param owner the owning SocketSession instance
     */
    public PacketDispatcher(SocketSession owner){
        this.owner = owner;
        this.queue = new ConcurrentLinkedQueue<byte[]>();
    }

    /**
     * Skip already dispatched packet bytes.
     * @param bytes the byte count that has been used for a packet.
     * @return the value after skip packet bytes.
     */
    private int consumeBytes(int bytes){
        int current;
        int next;
        do {
            current = pendingBytes.get();
            next = current - bytes;
        } while (!pendingBytes.compareAndSet(current, next));
        return next;//new number after subtraction
    }

    /**
     * Enqueue incoming packet bytes
     * @param packet the bytes structure
     * @param length the number of bytes
     */
    public final void enqueue(byte[] packet, int length){
        try{
            this.queue.add(packet);
            this.pendingBytes.addAndGet(length);
        }catch (Exception e){
        }
        if (this.waiting){
            synchronized (this.monitor){
                if (waiting){
                    try{
                        this.monitor.notify();
                    }catch (Exception e){
                    }

                    this.waiting = false;
                }
            }
        }
    }

    @Override
    public final void run(){
        byte[] packet = null;
        boolean waitNext = false;
        int packetPrefixIdx;//prefix bytes before |[ sign
        int pipeIdx;//position of | sign, the message type is the byte before it
        int packetLength;
        int packetTotalLength;
        String sockKey = "";
        String packetSizeString;
        mainLoop:
        while (true){
            //fetch packet from queue, include fetch single packet in fact 2 pieces
            if (!waitNext){
                while (this.queue.isEmpty()){
                    if (this.stopped){
                        this.queue = null;
                        this.owner = null;
                        return;
                    }
                    synchronized (this.monitor){
                        if (this.queue.isEmpty()){
                            this.waiting = true;
                            try {
                                this.monitor.wait(10000);
                            } catch (Exception e) {
                            }
                            this.waiting = false;
                        }
                        else this.waiting = false;
                    }
                }
                //fetch a packet from queue
                packet = this.queue.poll();
                consumeBytes(packet.length);
                if (packet.length == 1){
                    while (this.queue.isEmpty()){
                        if (this.stopped){
                            this.queue = null;
                            this.owner = null;
                            return;
                        }
                        synchronized (this.monitor){
                            if (this.queue.isEmpty()){
                                this.waiting = true;
                                try {
                                    this.monitor.wait(10000);
                                } catch (Exception e) {
                                }
                                this.waiting = false;
                            }
                            else this.waiting = false;
                        }
                    }
                    byte[] nextpacket = this.queue.poll();//a single byte is joined with the next piece
                    consumeBytes(nextpacket.length);
                    byte[] fixPacket = new byte[1 + nextpacket.length];
                    System.arraycopy(packet, 0, fixPacket, 0, 1);
                    System.arraycopy(nextpacket, 0, fixPacket, 1, nextpacket.length);
                    packet = fixPacket;
                }
            }
            waitNext = false;//get outer
            packetPrefixIdx = 3;//after the \^/ initializer
            sockKey = "";//clear each outer loop
            packetSizeString = "";

            //packet format: \^/ + socket id digits + message type + |] + total length digits + [ + data
            final int minLength = 25;
            if ((packetLength = packet.length) > minLength) packetLength = minLength;
            for (; packetPrefixIdx < packetLength; packetPrefixIdx++){
                char tempChar;
                if (Character.isDigit((tempChar = (char)packet[packetPrefixIdx]))){
                    sockKey += tempChar;//safe
                }else break;
            }
            if (packetPrefixIdx < packetLength){
                packetPrefixIdx++;//on |
                pipeIdx = packetPrefixIdx;

                byte pipeByteChk;
                if (packetPrefixIdx < packetLength && (pipeByteChk = packet[packetPrefixIdx]) == this.pipeByte){
                    if (packet[0] == backslashByte && packet[1] == caretByte && packet[2] == slashByte){
                        packetPrefixIdx++;//on ]
                        packetLength = packetPrefixIdx + 8;
                        packetSizeString = "";
                        if (packet.length < packetLength) packetLength = packet.length;
                        if (packetPrefixIdx < packetLength && packet[packetPrefixIdx] == this.closeBracketByte){
                            packetPrefixIdx++;//go ahead once
                            //length digits until [
                            for (; packetPrefixIdx < packetLength; packetPrefixIdx++){
                                char tempChar2;
                                if (Character.isDigit(tempChar2 = (char)packet[packetPrefixIdx])) packetSizeString += tempChar2;
                                else break;
                            }
                            if (packetPrefixIdx < packetLength && packet[packetPrefixIdx] == this.openBracketByte){
                                //detect whole length
                                packetTotalLength = Integer.parseInt(packetSizeString);
                                //bytes still missing for the whole packet
                                int remain = packetTotalLength - packet.length;

                                while (pendingBytes.get() < remain){
                                    if (this.stopped) break mainLoop;
                                    synchronized (this.monitor){
                                        if (pendingBytes.get() < remain){
                                            this.waiting = true;
                                            try {
                                                this.monitor.wait(2500);
                                            } catch (Exception e) {
                                            }
                                            this.waiting = false;
                                        }
                                        else this.waiting = false;
                                    }
                                }

                                byte[] remainQueue = null;
                                if (remain > 0){
                                    //count the queued pieces needed, then take them at once
                                    int piecesSize = packet.length;
                                    int piecesQueueSize = 0;
                                    Iterator<byte[]> iter = this.queue.iterator();
                                    while (piecesSize < packetTotalLength){
                                        try {
                                            if (iter.hasNext()){
                                                piecesSize += iter.next().length;
                                                piecesQueueSize++;
                                            } else if (this.stopped) break mainLoop; else {
                                                Thread.sleep(50);
                                                iter = this.queue.iterator();//restart iteration after the pieces already counted
                                                for (int iterk = 0; iterk<piecesQueueSize; iterk++){
                                                    iter.next();
                                                }
                                            }
                                        } catch (Exception e) {
                                            System.out.println("Error by getting data, out of bound, iterate next!");
                                            try {
                                                Thread.sleep(50);
                                            } catch (Exception eso4) {
                                            }
                                        }
                                    }
                                    byte[] tempPack = new byte[packetTotalLength];
                                    System.arraycopy(packet, 0, tempPack, 0, packet.length);
                                    piecesSize = packet.length;
                                    for (int f1 = 0; f1<piecesQueueSize; f1++){
                                        byte[] tempInsert = this.queue.poll();
                                        consumeBytes(tempInsert.length);
                                        int linlen = tempInsert.length;
                                        if ((piecesSize + linlen > packetTotalLength)){
                                            int sise = (piecesSize + linlen - packetTotalLength);
                                            linlen = packetTotalLength - piecesSize;
                                            if (sise > 0){
                                                remainQueue = new byte[sise];//bytes of the next packet
                                                System.arraycopy(tempInsert, linlen, remainQueue, 0, sise);
                                            }
                                        }
                                        System.arraycopy(tempInsert, 0, tempPack, piecesSize, linlen);
                                        piecesSize += linlen;
                                    }
                                    packet = tempPack;
                                }else{
                                    if (packet.length > packetTotalLength){
                                        //cut it out and keep the remained data for the next loop
                                        remainQueue = new byte[packet.length - packetTotalLength];
                                        System.arraycopy(packet, packetTotalLength, remainQueue, 0, remainQueue.length);
                                        byte[] newPr = new byte[packetTotalLength];
                                        System.arraycopy(packet, 0, newPr, 0, packetTotalLength);
                                        packet = newPr;
                                    }
                                }

                                final RemoteHandler objectWorker;
                                byte messageType;
                                switch ((messageType = packet[pipeIdx-1])){
                                    case 64://@
                                        objectWorker = new RemoteHandler(this.owner, sockKey, packet, packetPrefixIdx+1);
                                        objectWorker.handleCommand();
                                        break;
                                    case 33://!
                                        objectWorker = this.owner.sessions.get(sockKey);
                                        if (objectWorker != null) objectWorker.handleData(packet, packetPrefixIdx+1);
                                        break;
                                    case 99://command
                                        NSIOServer.workerExecutor.execute(new CommandTask(this.owner, sockKey));
                                        break;
                                    default:
                                        System.out.println("Unknown message "+messageType);
                                        break;
                                }
                                if (remainQueue != null){
                                    packet = remainQueue;//parse the remained bytes next
                                    waitNext = true;
                                }
                                continue mainLoop;
                            }
                        }
                    }
                }
            }
            //wrong mode, do try looping till found initializer
            byte[] newPacket = new byte[packetLength];
            System.arraycopy(packet, 0, newPacket, 0, newPacket.length);//move remain packet
            int iterCount = 0;
            int iterMax = newPacket.length;
            Iterator<byte[]> two = this.queue.iterator();
            while (true){
                if (newPacket.length + this.pendingBytes.get() > iterMax){
                    if (!two.hasNext()){
                        //wait for more pieces and continue iterating after the used ones
                        if (this.stopped) break mainLoop;
                        try {
                            Thread.sleep(50);
                        } catch (Exception eo) {
                        }

                        while (true){
                            try {
                                two = this.queue.iterator();
                                for (int i = 0; i<iterCount; i++) two.next();//reset two
                                break;
                            } catch (Exception eso) {
                                if (this.stopped) break mainLoop;
                                else{
                                    try {
                                        Thread.sleep(50);
                                    } catch (Exception eo) {
                                    }
                                }
                            }
                        }
                        continue;
                    }
                    iterCount++;
                    byte[] nqso = two.next();
                    byte[] fixs = new byte[newPacket.length+nqso.length];
                    System.arraycopy(newPacket, 0, fixs, 0, newPacket.length);
                    System.arraycopy(nqso, 0, fixs, newPacket.length, nqso.length);
                    //if fixs found a valid packet header now, do loop again!
                    if (hasValidHeader(fixs)){
                        consumeBytes(fixs.length);
                        pendingBytes.addAndGet(packet.length);
                        packet = fixs;
                        waitNext = true;
                        //clear
                        for (int i = 0; i<iterCount; i++) this.queue.poll();
                        continue mainLoop;
                    }
                    iterMax = fixs.length;
                    newPacket = new byte[fixs.length];
                    System.arraycopy(fixs, 0, newPacket, 0, fixs.length);
                }

                if (this.stopped) break mainLoop;
                //handle packet loss now, if packet longer than 150 bytes still not verified, force to search packet prefix!
                if (newPacket.length > 150){
                    System.out.println("Packet is over <= 150 bytes, but still not recognized! Try forward tracking!");
                    LinkedList<Integer> ints = new LinkedList<Integer>();
                    byte[] packCopy = null;
                    try {
                        for (int i = 2, j=newPacket.length; i<j; i++){
                            if (newPacket[i] == slashByte && newPacket[i-1] == caretByte && newPacket[i-2] == backslashByte){
                                ints.add(i-2);
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("Packet was dropped after array error!");
                        continue mainLoop;
                    }
                    //all initializers found
                    if (ints.size() > 0){
                        for (int i = 0, j = ints.size(); i<j; i++){
                            int idx = ints.get(i);
                            packCopy = new byte[newPacket.length-idx];
                            System.arraycopy(newPacket, idx, packCopy, 0, packCopy.length);
                            if (hasValidHeader(packCopy)){
                                //get restored packet now, updated numbers
                                packet = packCopy;
                                System.out.println("Packet may be restored by "+(i+1)+"th occurrence with next "+iterCount+" packet(s)!");
                                ints.clear();
                                waitNext = true;
                                consumeBytes(newPacket.length);
                                pendingBytes.addAndGet(packet.length);
                                //clear
                                for (int g1 = 0; g1<iterCount; g1++) this.queue.poll();
                                continue mainLoop;
                            }
                        }
                        //clear ints array
                        ints.clear();
                    }
                    //drop packet, if packet still not matched
                    System.out.println("Packet was dropped after failed try to restore!"+new String(newPacket));
                    continue mainLoop;
                }
                //under 151 bytes, wait 100ms or until more data has come
                if (pendingBytes.get() + newPacket.length < 151){
                    if (this.stopped) break mainLoop;

                    synchronized (this.monitor){
                        this.waiting = true;
                        try {
                            this.monitor.wait(100);
                        } catch (Exception em) {}
                        this.waiting = false;
                    }
                }
            }
        }

        //stopped
        this.queue = null;
        this.owner = null;
    }

    /**
     * Check packet valid or not, used for foward packet tracking.
     * @param packet data bytes in structure
     * @return true if valid, false if not
     */
    private boolean hasValidHeader(byte[] packet){
        int packetPrefixIdx = 3;
        int packetTotalLength;
        String packetSizeString = "";
        char tempChar;
        byte pipeByteChk;
        int packetLength = packet.length;
        if (packetLength > 25) packetLength = 25;
        for (; packetPrefixIdx < packetLength; packetPrefixIdx++){
            if (Character.isDigit((tempChar = (char)packet[packetPrefixIdx]))) packetSizeString += tempChar;
            else{
                packetPrefixIdx++;//on |
                break;
            }
        }
        if (packetPrefixIdx < packetLength && (pipeByteChk = packet[packetPrefixIdx]) == this.pipeByte){
            if (packet[0] == backslashByte && packet[1] == caretByte && packet[2] == slashByte){
                packetPrefixIdx++;//on ]
                packetTotalLength = packetPrefixIdx + 8;
                packetSizeString = "";
                if (packet.length < packetTotalLength) packetTotalLength = packet.length;
                if (packetPrefixIdx < packetTotalLength && packet[packetPrefixIdx] == this.closeBracketByte){
                    packetPrefixIdx++;//go ahead once
                    //length digits until [
                    for (; packetPrefixIdx < packetTotalLength; packetPrefixIdx++){
                        char tempChar2;
                        if (Character.isDigit(tempChar2 = (char)packet[packetPrefixIdx])) packetSizeString += tempChar2;
                        else break;
                    }
                    if (packetPrefixIdx < packetTotalLength && packet[packetPrefixIdx] == this.openBracketByte){
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
