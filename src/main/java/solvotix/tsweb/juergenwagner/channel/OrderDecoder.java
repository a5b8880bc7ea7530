/*
 * Decodes a block of server update PDUs: each update's header, optional bulk decompression and
 * fragment reassembly lead to a switch on the update code. Orders and bitmap updates are either
 * drawn here through inputChannel and drawBitmapUpdate, or, when clipboard.useBitmapCache is set
 * and the owner has a socket, turned into byte payloads paired with script command strings in the
 * payloads, payloadNames and commandNames arrays. Palette and pointer updates go to their own
 * handlers. At the end of decodeOrders the collected payloads are sent by sendOrders through
 * owner.rdpSender, singly or joined, compressed or not. Fragment state, pending chunks and the
 * params slots persist across calls.
 */
package solvotix.tsweb.juergenwagner.channel;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

import solvotix.tsweb.juergenwagner.DecodeException;
import solvotix.tsweb.juergenwagner.InputChannel;
import solvotix.tsweb.juergenwagner.ByteStream;
import solvotix.tsweb.juergenwagner.RdpSession;
import solvotix.tsweb.juergenwagner.ProtocolException;
import solvotix.tsweb.juergenwagner.compression.DecompressionException;
import solvotix.tsweb.juergenwagner.errors.OrderException;

public final class OrderDecoder extends InputChannel {

	public OrderDecoder(ChannelList handler, RdpSession session) {
		super(handler, session);
	}

	/**
	 * Replaces the fragment buffer, so bytes of an update still being collected are lost; the new
	 * size is the limit fitsFragment checks.
	 */
	public final void setFragmentBufferSize(int size) {
		this.fragmentBuffer = new byte[size];
	}

	/**
	 * decodeOrders writes params on every update, so call this only once decoding is over.
	 */
	public final void freeBuffers() {
		this.compressedBuffer = null;
		this.params = null;
		this.payloads = null;
		this.payloadNames = null;
		this.commandNames = null;
	}

	public final void decodeOrders(ByteStream stream, boolean compressed) throws ProtocolException, DecodeException, DecompressionException {
		int count = 0;
		int totalLength = 0;
		// forward chooses between drawing updates here and collecting them as payloads for the
		// socket.
		boolean forward = this.owner.clipboard.useBitmapCache;
		if(compressed) {
			// Compressed block: 8 bytes are skipped, the rest is copied out, decompressed and
			// written back over the stream from the current position.
			stream.skip(8);
			int length;
			// The copy buffer grows to fit but never shrinks.
			if((length = stream.limit() - stream.position()) > this.compressedBuffer.length) {
				this.compressedBuffer = new byte[length];
			}

			stream.getBytes(this.compressedBuffer, 0, stream.position(), length);
			byte[] decompressedBytes = Decompressor.decompress(this.compressedBuffer, length);
			stream.putBytes(decompressedBytes, 0, stream.position(), decompressedBytes.length);
		}

		while(stream.position() < stream.getLength()) {
			// Clearing slot 0 for each update keeps a history left by an earlier update from being
			// read by the branches that test params[0].
			this.params[0] = null;
			// update header: bits 0-3 update code, bits 4-5 fragmentation, bits 6-7 flags
			byte header = (byte)stream.getByte();
			byte updateCode = (byte)(header & 15);
			byte fragmentation = (byte)(header >> 4 & 3);
			byte flags = (byte)(header >> 6 & 3);
			int compressionFlags;
			// Flag bit 2 means a compression byte follows the header.
			if((flags & 2) != 0) {
				compressionFlags = stream.getByte();
			} else {
				compressionFlags = 0;
			}

			int size = stream.getShortLe();
			int dataLength = size;
			// next is where the following update starts, computed from the on-wire size, so the
			// seek at the bottom lands there however much a handler read.
			int next = stream.position() + size;
			ByteStream data = stream;
			boolean decompressed = false;
			// 0x20 marks bulk-compressed data; the decompressed length is then read from
			// params[2][1] after decompress returns.
			if((compressionFlags & 32) != 0) {
				try {
					data = this.owner.bulkDecompressor.decompress(stream, size, compressionFlags, this.params);
					decompressed = true;
					dataLength = ((int[])this.params[2])[1];
				} catch (Exception e) {
					e.printStackTrace(System.out);

					try {
						stream.seekOrReport(next, this.owner);
						continue;
					} catch (Exception ex) {
						continue;
					}
				}
			}

			ByteStream update = data;
			// reassembled update, or null while fragments are still being collected
			ByteStream assembled;
			// Fragmentation 0 is a whole update; any half-built fragment sequence is abandoned.
			if(fragmentation == 0) {
				if(this.fragmentState != -1) {
					System.out.println("Fragmentation error 1!");
					this.assembledLength = 0;
					this.fragmentLength = 0;
					this.pendingCount = 0;
					this.fragmentState = -1;
				}

				assembled = data;
			} else if(fragmentation == 2) {
				if(this.fragmentState != -1) {
					System.out.println("Fragmentation error 2!");
				}

				// fitsFragment keeps writes inside fragmentBuffer; with the default 16256 bytes, a
				// first part of 10000 followed by a last part of 7000 fails, since only 6256 bytes
				// are left, and the sequence is reset.
				if(!this.fitsFragment(0, dataLength)) {
					System.out.println("Fragmentation error 5!");
					this.assembledLength = 0;
					this.fragmentLength = 0;
					this.pendingCount = 0;
					this.fragmentState = -1;
				} else {
					this.fragmentState = 2;
					data.getBytes(this.fragmentBuffer, 0, data.position(), dataLength);
					this.fragmentLength = dataLength;
					this.pendingCount = 0;
				}
				assembled = null;
			} else if(fragmentation == 3) {
				if(this.fragmentState != 2 && this.fragmentState != 3) {
					System.out.println("Fragmentation error 3!");
					assembled = null;
				} else if(!this.fitsFragment(this.fragmentLength, dataLength)) {
					System.out.println("Fragmentation error 5!");
					this.assembledLength = 0;
					this.fragmentLength = 0;
					this.pendingCount = 0;
					this.fragmentState = -1;
					assembled = null;
				} else {
					this.fragmentState = 3;
					data.getBytes(this.fragmentBuffer, this.fragmentLength, data.position(), dataLength);
					this.fragmentLength += dataLength;
					assembled = null;
				}
			} else if(fragmentation != 1) {
				System.out.println("UNKNOWN FRAGMENT: " + fragmentation);
				assembled = null;
			} else if(this.fragmentState != 2 && this.fragmentState != 3) {
				System.out.println("Fragmentation error 4!");
				assembled = null;
			} else if(!this.fitsFragment(this.fragmentLength, dataLength)) {
				System.out.println("Fragmentation error 5!");
				this.assembledLength = 0;
				this.fragmentLength = 0;
				this.pendingCount = 0;
				this.fragmentState = -1;
				assembled = null;
			} else {
				// Last part: it is appended and the whole update is wrapped as a stream over
				// fragmentBuffer, e.g. 10000 + 6000 gives 16000 bytes, which assembledLength
				// keeps.
				data.getBytes(this.fragmentBuffer, this.fragmentLength, data.position(), dataLength);
				int total = dataLength + this.fragmentLength;
				assembled = new ByteStream(this.fragmentBuffer, 0, total);
				this.assembledLength = total;
				this.fragmentLength = 0;
				this.fragmentState = -1;
			}

			// Unless the update was whole or a sequence has just completed, assembled is null and
			// most cases only keep collecting.
			switch(updateCode) {
				case 0:
					// An empty update is skipped by seeking to next.
					if(size <= 0) {
						try {
							stream.seekOrReport(next, this.owner);
							continue;
						} catch (Exception e) {
							continue;
						}
					}

					// Forwarding path; otherwise the orders are drawn below through inputChannel.
					if(forward && this.owner.socket != null) {
						// Without binaryFlag each completed update becomes one byte payload;
						// payloadNames holds its script with the length, and totalLength adds up
						// the sizes for a joined send in sendOrders.
						if(!this.owner.clipboard.binaryFlag) {
							if(assembled != null) {
								update = assembled;
								// A reassembled update comes from fragmentBuffer, not from the
								// decompressor, so its raw bytes and the reassembled length are
								// used.
								if(data != update) {
									decompressed = false;
									size = this.assembledLength;
								}

								// The first 16-bit value is the order count; the payload is the
								// remaining size - 2 bytes.
								int orderCount = assembled.getShortLe();
								int length = size - 2;
								byte[] payload = null;
								if(decompressed && this.params[0] != null) {
									// Decompressed data is taken from the history buffer instead:
									// with params[1] of 100 bytes and size 60, length is 58 and
									// offset 42, so for params[2][1] of 100 the payload is 58
									// bytes copied from history at params[2][2] + 42.
									byte[] history = (byte[])this.params[0];
									int offset = ((byte[])this.params[1]).length - length;
									int[] info = (int[])this.params[2];
									payload = new byte[info[1] - offset];
									System.arraycopy(history, info[2] + offset, payload, 0, payload.length);
								} else if(length > 0) {
									payload = new byte[length];
									assembled.getBytes(payload, 0, assembled.position(), length);
								}

								if(payload != null) {
									this.payloads[count] = payload;
									this.payloadNames[count] = "W.N_RdpLO(" + payload.length + "," + orderCount + ",J);";
									this.commandNames[count] = "W.N_RdpO(" + orderCount + ");";
									// An empty payload is stored but not counted, so the next
									// entry overwrites it.
									if(payload.length > 0) {
										totalLength += payload.length;
										++count;
									}
								}
							}
							break;
						}

						// binaryFlag path: an update that arrived whole goes straight into
						// payloads.
						if(assembled != null) {
							update = assembled;
							if(data == update) {
								int added;
								// Decompressed data is forwarded as params[1], with the RNCO
								// command built from params[2][0].
								if(decompressed && this.params[0] != null) {
									byte[] payload = (byte[])this.params[1];
									this.commandNames[count] = "W.N_RNCO(" + ((int[])this.params[2])[0] + ");";
									this.payloads[count] = payload;
									added = 1;
								} else {
									int length = size - 2;
									if(length <= 0) {
										added = 0;
									} else {
										byte[] payload = new byte[length];
										int orderCount = data.getShortLe();
										data.getBytes(payload, 0, data.position(), length);
										this.commandNames[count] = "W.N_RdpO(" + orderCount + ");";
										this.payloads[count] = payload;
										added = 1;
									}
								}

								count += added;
								break;
							}

							// Fragments are unpacked into pendingChunks and pendingNames while
							// assembled is null (below); the last part adds its own and flushes
							// them all into one byte[][] payload whose command lists every name,
							// e.g. pending names a, b, c give W.N_RNCOF([a,b,c]);.
							this.pendingCount += RdpSession.unpackRncBlock(decompressed, size, data, this.params, this.pendingChunks, this.pendingNames, this.pendingCount);
							if(this.pendingCount > 0) {
								int pending = this.pendingCount;
								this.pendingCount = 0;
								byte[][] chunks = new byte[pending][];
								String names = "[";
								int index = 0;
								int last = pending - 1;
								for(; index < last; ++index) {
									chunks[index] = this.pendingChunks[index];
									this.pendingChunks[index] = null;
									names = names + this.pendingNames[index] + ",";
								}

								chunks[index] = this.pendingChunks[index];
								this.pendingChunks[index] = null;
								String list = names + this.pendingNames[index] + "]";
								this.payloads[count] = chunks;
								this.commandNames[count] = "W.N_RNCOF(" + list + ");";
								++count;
							}
							break;
						}

						this.pendingCount += RdpSession.unpackRncBlock(decompressed, size, data, this.params, this.pendingChunks, this.pendingNames, this.pendingCount);
						break;
					}

					if(assembled != null) {
						update = assembled;
						// Local drawing: the order count is read first, then the orders are handed
						// to inputChannel.
						int orderCount = assembled.getShortLe();
						this.inputChannel.processOrders(assembled, orderCount);
					}
					break;
				case 1:
					if(size <= 0) {
						try {
							stream.seekOrReport(next, this.owner);
							continue;
						} catch (Exception e) {
							continue;
						}
					}

					// Bitmap updates mirror the orders case, with the 2 leading bytes skipped
					// instead of read as a count.
					if(forward && this.owner.socket != null) {
						if(!this.owner.clipboard.binaryFlag) {
							if(assembled != null) {
								update = assembled;
								if(data != update) {
									decompressed = false;
									size = this.assembledLength;
								}

								assembled.skip(2);
								int length = size - 2;
								byte[] payload = null;
								if(decompressed && this.params[0] != null) {
									byte[] history = (byte[])this.params[0];
									int offset = ((byte[])this.params[1]).length - length;
									int[] info = (int[])this.params[2];
									payload = new byte[info[1] - offset];
									System.arraycopy(history, info[2] + offset, payload, 0, payload.length);
								} else if(length > 0) {
									payload = new byte[length];
									assembled.getBytes(payload, 0, assembled.position(), length);
								}

								if(payload != null) {
									this.payloads[count] = payload;
									this.payloadNames[count] = "W.N_RdpLU(" + payload.length + ",J);";
									this.commandNames[count] = "W.N_RdpU();";
									if(payload.length > 0) {
										totalLength += payload.length;
										++count;
									}
								}
							}
							break;
						}

						if(assembled != null) {
							update = assembled;
							if(data == update) {
								// A whole update is unpacked straight into payloads; the returned
								// number of entries advances count.
								count += RdpSession.unpackRdpBlock(decompressed, size, data, this.params, this.payloads, this.commandNames, count);
								break;
							}

							// Fragmented bitmap data is collected with unpackRleBlock and flushed
							// under the RNCUF command, as for orders.
							this.pendingCount += RdpSession.unpackRleBlock(decompressed, size, data, this.params, this.pendingChunks, this.pendingNames, this.pendingCount);
							if(this.pendingCount > 0) {
								int pending = this.pendingCount;
								this.pendingCount = 0;
								byte[][] chunks = new byte[pending][];
								String names = "[";
								int index = 0;
								int last = pending - 1;
								for(; index < last; ++index) {
									chunks[index] = this.pendingChunks[index];
									this.pendingChunks[index] = null;
									names = names + this.pendingNames[index] + ",";
								}

								chunks[index] = this.pendingChunks[index];
								this.pendingChunks[index] = null;
								String list = names + this.pendingNames[index] + "]";
								this.payloads[count] = chunks;
								this.commandNames[count] = "W.N_RNCUF(" + list + ");";
								++count;
							}
							break;
						}

						this.pendingCount += RdpSession.unpackRleBlock(decompressed, size, data, this.params, this.pendingChunks, this.pendingNames, this.pendingCount);
						break;
					}

					if(assembled != null) {
						update = assembled;
						assembled.skip(2);
						this.drawBitmapUpdate(assembled);
					}
					break;
				case 2:
					// Decompressed updates of other codes are forwarded through readHeader, which
					// adds entries only when binaryFlag, useBitmapCache and a socket all hold.
					if(decompressed) {
						count += this.readHeader(size, data, count);
					}

					if(assembled != null) {
						update = assembled;
						assembled.skip(2);
						// Errors from the palette and pointer handlers are swallowed so one bad
						// update does not stop the loop.
						try {
							this.setPalette(assembled);
						} catch (Exception e) {
						}
					}
					break;
				case 3:
					if(decompressed) {
						count += this.readHeader(size, data, count);
					}
					break;
				case 5:
					if(decompressed) {
						count += this.readHeader(size, data, count);
					}

					if(assembled != null) {
						update = assembled;
						try {
							this.showBlankCursor();
						} catch (Exception e) {
						}
					}
					break;
				case 6:
					if(decompressed) {
						count += this.readHeader(size, data, count);
					}

					if(assembled != null) {
						update = assembled;
						try {
							this.showDefaultCursor();
						} catch (Exception e) {
						}
					}
					break;
				case 8:
					if(decompressed) {
						count += this.readHeader(size, data, count);
					}

					if(assembled != null) {
						update = assembled;
						try {
							// The two 16-bit values are read and dropped.
							assembled.getShortLe();
							assembled.getShortLe();
						} catch (Exception e) {
						}
					}
					break;
				case 9:
					if(decompressed) {
						count += this.readHeader(size, data, count);
					}

					if(assembled != null) {
						update = assembled;
						try {
							this.readCursorShape(assembled, -1);
						} catch (Exception e) {
						}
					}
					break;
				case 10:
					if(decompressed) {
						count += this.readHeader(size, data, count);
					}

					if(assembled != null) {
						update = assembled;
						try {
							this.setCursorIndex(assembled);
						} catch (Exception e) {
						}
					}
					break;
				case 11:
					if(decompressed) {
						count += this.readHeader(size, data, count);
					}

					if(assembled != null) {
						update = assembled;
						try {
							this.handlePointerMessage(assembled);
						} catch (Exception e) {
						}
					}
					break;
				case 13:
					if(decompressed) {
						count += this.readHeader(size, data, count);
					}

					if(assembled != null) {
						update = assembled;
					}
					break;
				default:
					if(decompressed) {
						count += this.readHeader(size, data, count);
					}

					if(assembled != null) {
						update = assembled;
					}

					System.out.println("Unimplemented RDP5 opcode " + updateCode);
					break;
			}

			// Decompressed output is a separate stream and is released here; a reassembled update
			// is released as well, while the input stream is released once after the loop.
			if(decompressed) {
				data.release();
			}

			if(data != update) {
				update.release();
			}

			stream.seekOrReport(next, this.owner);
		}

		// Nothing is sent when no payloads were collected, as on the local drawing path.
		if(count > 0) {
			this.sendOrders(count, totalLength);
		}

		stream.release();
	}

	private boolean fitsFragment(int offset, int length) {
		// The comparison subtracts rather than adds, so large offsets and lengths cannot wrap
		// around.
		return offset >= 0 && length >= 0 && offset <= this.fragmentBuffer.length && length <= this.fragmentBuffer.length - offset;
	}

	private int readHeader(int size, ByteStream data, int index) {
		// Returns how many payload entries unpackRncSend added at index, or 0 when binary
		// forwarding is off.
		return this.owner.clipboard.binaryFlag && this.owner.clipboard.useBitmapCache && this.owner.socket != null?RdpSession.unpackRncSend(this.params, this.payloads, this.commandNames, index):0;
	}

	private void sendOrders(int count, int totalLength) {
		// binaryFlag entries may be byte[] or byte[][]; the byte[][] ones come from
		// pending-fragment flushes and go through buildBatchBuffer.
		if(this.owner.clipboard.binaryFlag) {
			// Without batchOrders every entry is sent by its own sendBuffer call with a count of
			// 1.
			if(!this.owner.batchOrders) {
				for(int index = 0; index < count; ++index) {
					ChannelBuffer buffer;
					if(this.payloads[index] instanceof byte[][]) {
						buffer = this.owner.rdpSender.buildBatchBuffer((byte[][])this.payloads[index], this.commandNames[index]);
					} else {
						buffer = this.owner.rdpSender.buildBuffer((byte[])this.payloads[index], this.commandNames[index]);
					}

					this.payloads[index] = null;
					this.owner.rdpSender.sendBuffer(buffer, 1);
				}
				return;
			}

			ChannelBuffer buffer;
			// Batched: all entries are chained into one composite ChannelBuffer and sent once with
			// the total count.
			if(this.payloads[0] instanceof byte[][]) {
				buffer = this.owner.rdpSender.buildBatchBuffer((byte[][])this.payloads[0], this.commandNames[0]);
			} else {
				buffer = this.owner.rdpSender.buildBuffer((byte[])this.payloads[0], this.commandNames[0]);
			}

			for(int index = 1; index < count; ++index) {
				if(this.payloads[index] instanceof byte[][]) {
					buffer = ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{buffer, this.owner.rdpSender.buildBatchBuffer((byte[][])this.payloads[index], this.commandNames[index])});
				} else {
					buffer = ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{buffer, this.owner.rdpSender.buildBuffer((byte[])this.payloads[index], this.commandNames[index])});
				}

				this.payloads[index] = null;
			}

			this.owner.rdpSender.sendBuffer(buffer, count);
		} else if(count == 1) {
			// Here every payload is a byte[]; a single one goes out as one frame, compressed first
			// when compressionLevel is non-zero.
			byte[] payload = (byte[])this.payloads[0];
			if(this.owner.compressionLevel != 0) {
				payload = RdpSession.compressWithSession(payload, this.owner);
			}

			this.owner.rdpSender.sendFrame(payload, this.commandNames[0], 1);
		} else {
			ChannelBuffer buffer;
			if(!this.owner.batchOrders) {
				if(this.owner.compressionLevel != 0) {
					for(int index = 0; index < count; ++index) {
						buffer = this.owner.rdpSender.buildBuffer(RdpSession.compressWithSession((byte[])this.payloads[index], this.owner), this.commandNames[index]);
						this.payloads[index] = null;
						this.owner.rdpSender.sendBuffer(buffer, 1);
					}
				} else {
					for(int index = 0; index < count; ++index) {
						buffer = this.owner.rdpSender.buildBuffer((byte[])this.payloads[index], this.commandNames[index]);
						this.payloads[index] = null;
						this.owner.rdpSender.sendBuffer(buffer, 1);
					}
				}
			} else if(this.owner.compressionLevel != 0) {
				// join all payloads into one compressed block with a combined script
				String script = this.payloadNames[0];
				// totalLength was summed from these same payloads, so e.g. 300 and 200 bytes fill
				// a 500-byte array exactly.
				byte[] combined = new byte[totalLength];
				byte[] first = (byte[])this.payloads[0];
				System.arraycopy(first, 0, combined, 0, first.length);
				int offset = first.length;

				for(int index = 1; index < count; ++index) {
					script = script + this.payloadNames[index];
					byte[] part = (byte[])this.payloads[index];
					System.arraycopy(part, 0, combined, offset, part.length);
					offset += part.length;
					this.payloads[index] = null;
				}

				// If compression throws, the joined bytes are sent uncompressed.
				try {
					combined = RdpSession.compressWithSession(combined, this.owner);
				} catch (Exception e) {
				}

				// The command wraps the concatenated payloadNames in a function F(J) passed to
				// W.N_RdpZL together with the count.
				this.owner.rdpSender.sendFrame(combined, "W.N_RdpZL(" + count + ", function F(J) { " + script + " });", count);
			} else {
				// Uncompressed batch: payloads are chained into one composite buffer, each with
				// its own command.
				buffer = this.owner.rdpSender.buildBuffer((byte[])this.payloads[0], this.commandNames[0]);

				for(int index = 1; index < count; ++index) {
					buffer = ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{buffer, this.owner.rdpSender.buildBuffer((byte[])this.payloads[index], this.commandNames[index])});
					this.payloads[index] = null;
				}

				this.owner.rdpSender.sendBuffer(buffer, count);
			}
		}

	}

	public final Object[] getParams() {
		return this.params;
	}

	public final Object[] getPayloads() {
		return this.payloads;
	}

	public final String[] getCommandNames() {
		return this.commandNames;
	}

	/**
	 * Decompresses one update outside decodeOrders; when forwarding in binary mode with slot 0
	 * filled, every update code except 2 sends that slot at once.
	 */
	public final ByteStream decompressUpdate(ByteStream stream, int size, int compressionFlags, int updateCode) throws OrderException {
		ByteStream data = this.owner.bulkDecompressor.decompress(stream, size, compressionFlags, this.params);
		if(this.owner.clipboard.useBitmapCache && this.owner.socket != null && this.owner.clipboard.binaryFlag && this.payloads[0] != null) {
			switch(updateCode) {
				case 2:
					break;
				default:
					RdpSession.unpackRncSend(this.params, this.payloads, this.commandNames, 0);
					this.sendFirstPayload();
					break;
			}
		}

		return data;
	}

	public final void flushPending(ByteStream stream) {
		if(this.owner.clipboard.useBitmapCache && this.owner.socket != null && this.owner.clipboard.binaryFlag && this.payloads[0] != null) {
			// Same forwarding as decompressUpdate, without decompressing anything.
			RdpSession.unpackRncSend(this.params, this.payloads, this.commandNames, 0);
			this.sendFirstPayload();
		}
	}

	public final void sendFirstPayload() {
		// Slot 0 must hold a byte[] here, as the cast requires.
		byte[] payload = (byte[])this.payloads[0];
		ChannelBuffer buffer = this.owner.rdpSender.buildBuffer(payload, this.commandNames[0]);
		this.owner.rdpSender.sendBuffer(buffer, 1);
	}

	@Override
	protected final void processExtraPdu(ByteStream stream, int length) {
		// The first 32-bit value is skipped; when the PDU is longer than 8 bytes the next one sets
		// owner.maxPacketSize.
		stream.getIntLe();
		if(length > 8) {
			this.owner.maxPacketSize = stream.getIntLe();
		}
	}

	/**
	 * -1 means no fragment sequence is open, 2 follows a first part and 3 a middle part.
	 */
	private int fragmentState = -1;
	private byte[] fragmentBuffer = new byte[16256];
	private int fragmentLength = 0;
	private int assembledLength = 0;
	private byte[] compressedBuffer = new byte[20000];
	/**
	 * Shared with the bulk decompressor and the RdpSession unpack helpers: slot 0 is read as
	 * history bytes, slot 1 as a byte array, and slot 2 is an int[3] whose element 1 is the
	 * decompressed length.
	 */
	private Object[] params = {null, null, new int[3]};
	/**
	 * Payload entries for one decodeOrders call, indexed by count, up to 2000; payloadNames and
	 * commandNames run in parallel.
	 */
	private Object[] payloads = new Object[2000];
	private String[] payloadNames = new String[2000];
	private String[] commandNames = new String[2000];
	/**
	 * Fragment data gathered across updates and calls until a last part flushes it; pendingCount
	 * says how many slots are filled.
	 */
	private byte[][] pendingChunks = new byte[2000][];
	private String[] pendingNames = new String[2000];
	private int pendingCount = 0;
}
