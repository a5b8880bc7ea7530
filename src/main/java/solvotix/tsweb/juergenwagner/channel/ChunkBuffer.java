/*
 * Collects bytes in fixed-size chunks. current fills first, and when it is full and more bytes
 * come, it moves to the chunks list and a fresh chunk takes its place. flushedBytes counts the
 * bytes in listed chunks and position counts the bytes in current. toByteArray and toString join
 * the listed chunks and current into one array; toByteArray and clear also drop the storage and
 * leave current null.
 */
package solvotix.tsweb.juergenwagner.channel;

import java.util.Iterator;
import java.util.LinkedList;

public final class ChunkBuffer {
    private int chunkSize;
    private int position;
    private int flushedBytes;
    private LinkedList chunks;
    private byte[] current;

    /** Returns buffer contents as result and releases the buffers. */
    public final byte[] toByteArray() {

	// Every listed chunk is full, so each one copies chunkSize bytes. For example, with chunkSize
	// 8192 and 20000 bytes appended, two chunks give 16384 bytes and position is 3616.
	byte[] pTmp = new byte[flushedBytes + position];
	int iPos = 0;
	if (chunks != null) {

	    Iterator buffIt = chunks.iterator();
	    while (buffIt.hasNext()) {

		byte[] pBuf = (byte[]) buffIt.next();
		System.arraycopy(pBuf, 0, pTmp, iPos, chunkSize);
		iPos += chunkSize;
	    }
	}

	System.arraycopy(current, 0, pTmp, iPos, position);
	current = null;
	if (chunks != null) {
	    chunks.clear();
	}
	chunks = null;
	return pTmp;
    }

    /**
     * constructor with default chunk size.
     */
    public ChunkBuffer() {
	this(8192);
    }

    /**
     * constructor.
     * @param  iBufferSize  Int chunk size.
     */
    public ChunkBuffer(int iBufferSize) {

	this.chunks = null;
	this.chunkSize = iBufferSize;
	this.current = new byte[this.chunkSize];
    }

    /** clear buffer. */
    public final void clear() {

	this.current = null;
	if (chunks != null) {
	    chunks.clear();
	    chunks = null;
	}
    }

    @Override
    public final String toString() {

	byte[] pTmp = new byte[flushedBytes + position];
	int iPos = 0;
	if (chunks != null) {

	    Iterator buffIt = chunks.iterator();
	    while (buffIt.hasNext()) {

		System.arraycopy((byte[]) buffIt.next(), 0, pTmp, iPos, chunkSize);
		iPos += chunkSize;
	    }
	}

	// Uses the platform default charset, and unlike toByteArray it keeps the buffers.
	System.arraycopy(current, 0, pTmp, iPos, position);
	return new String(pTmp);
    }

    /**
     * append data.
     * @param  pBuffer  the byte[]
     * @param  iStart  Int start offset in pBuffer
     * @param  iCount  Int number of bytes
     */
    public final void append(byte[] pBuffer, int iStart, int iCount) {

	// Fast path for data that fits in the current chunk.
	if (this.position + iCount <= this.chunkSize) {

	    System.arraycopy(pBuffer, iStart, this.current, this.position, iCount);
	    this.position += iCount;
	    return;
	}

	byte[] pTmp;
	while (iCount > 0) {

	    // A chunk moves to the list only when it is full and more bytes remain. With chunkSize 8,
	    // position 6 and 5 new bytes, the first pass writes 2 bytes, then the chunk is listed and
	    // 3 bytes go into a new one.
	    if (this.position == this.chunkSize) {

		if (this.chunks == null) {

		    this.chunks = new LinkedList();
		}

		this.chunks.addLast(this.current);
		pTmp = new byte[this.chunkSize];
		this.current = pTmp;
		flushedBytes += position;
		position = 0;
	    }

	    int iBytesLeft = this.chunkSize - this.position;
	    int iWriteBytes = iCount;
	    if (iWriteBytes > iBytesLeft) {

		iWriteBytes = iBytesLeft;
	    }

	    System.arraycopy(pBuffer, iStart, this.current, this.position, iWriteBytes);
	    iStart += iWriteBytes;
	    this.position += iWriteBytes;
	    iCount -= iWriteBytes;
	}
    }
    
}
