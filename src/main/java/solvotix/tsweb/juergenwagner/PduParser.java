/*
 * Reads several message sections from a ByteStream. Each section has fixed leading fields followed
 * by optional fields chosen by bits in flags. Each read method consumes exactly the bytes its bits
 * announce, but keeps only a few results in holders built by the constructor; most values are read
 * just to advance the stream. flags must be set before each call, and the same bit selects
 * different fields in each method.
 */
package solvotix.tsweb.juergenwagner;

public final class PduParser {

    /**
     * The leading short counts bytes, not characters: 4 followed by 41 00 42 00 gives "AB". The
     * default charset is used only if decoding throws.
     */
    private static String readUtf16String(ByteStream stream) {
        int count = stream.getShortLe();
        byte[] in = new byte[count];
        for (int i = 0; i < count; i++) {
            in[i] = (byte) stream.getByte();
        }
        String text;
        try {
            text = new String(in, "UTF-16LE");
        } catch (Exception ex) {
            text = new String(in);
        }
        return text;
    }

    /**
     * Reads a short, a flag byte and a kind byte. For kinds 1 to 32 it then reads two shorts, the
     * optional depth, length and size, followed by the data, mask and palette bytes. For example,
     * kind 8 with length 3 and size 2 takes 4+4+4+3+2 = 17 bytes. Any other kind takes only 4
     * bytes, and the block's other fields keep their old values.
     */
    private static void readBlock(ByteStream stream, BlockInfo block) {
        int bytes2 = stream.getShortLe();
        int flags = stream.getByte();
        int baseBpp = stream.getByte();
        block.kind = baseBpp;
        if (baseBpp > 0 && baseBpp <= 32) {
            int tx = stream.getShortLe();
            int ty = stream.getShortLe();
            // only kinds 1, 2 and 4 carry a mask
            if (baseBpp == 1 || baseBpp == 2 || baseBpp == 4) {
                block.depth = stream.getShortLe();
            } else {
                block.depth = 0;
            }
            block.length = stream.getShortLe();
            int len = block.length;
            block.size = stream.getShortLe();
            block.data = new byte[len];
            byte[] dat = block.data;
            for (int i = 0; i < len; i++) {
                dat[i] = (byte) stream.getByte();
            }
            // In effect, mask becomes null when depth is 0, and otherwise a fresh array of depth
            // bytes.
            if (block.mask != null) {
                if (block.depth == 0) {
                    block.mask = null;
                } else {
                    block.mask = new byte[block.depth];
                }
            } else {
                if (block.depth != 0) block.mask = new byte[block.depth];
            }
            byte[] mask = block.mask;
            if (mask != null) {
                for (int i = 0, l = block.depth; i < l; i++) {
                    mask[i] = (byte) stream.getByte();
                }
            }

            block.palette = new byte[block.size];
            byte[] palette = block.palette;
            for (int i = 0, l = block.size; i < l; i++) {
                palette[i] = (byte) stream.getByte();
            }
        }

    }

    /**
     * It is 0 until assigned, which makes readPdu read 4 bytes, readTail 8 and readExtra none.
     */
    protected int flags = 0;

    // the flag bits select which optional fields follow
    protected final void readPdu( ByteStream stream) {

        // The leading int is dropped. Bit 0x40000000 is tested first, so if 0x80000000 is also
        // set, only a block is read, into a new subHeader.
        int param = stream.getIntLe();
        if ((flags & 0x40000000) != 0) {
            subHeader = new BlockInfo();
            readBlock(stream, subHeader);
            return;
        }
        if ((flags & 0x80000000) != 0) {
            int nextBlock = stream.getShortLe();
            int z = stream.getByte();
            return;
        }

        // Fields come in this fixed order, which is not bit order, so a new field must go at its
        // place in the layout. For example, flags 0x12 read the lead int, the int for bit 2 and
        // the byte for 0x10, 9 bytes in all.
        if ((flags & 0x20000000) == 0) {
            SectionTable table = tableInfo;
            if ((flags & 2) != 0) {
                stream.getIntLe();
            }
            if ((flags & 8) != 0) {
                stream.getIntLe();
                stream.getIntLe();
            }
            if ((flags & 0x10) != 0) {
                stream.getByte();
            }
            if ((flags & 4) != 0) {
                readUtf16String(stream);
            }
            if ((flags & 0x4000) != 0) {
                stream.getIntLe();
                stream.getIntLe();
            }
            if ((flags & 0x10000) != 0) {
                stream.getIntLe();
                stream.getIntLe();
            }
            if ((flags & 0x20000) != 0) {
                stream.getByte();
            }
            if ((flags & 0x40000) != 0) {
                stream.getIntLe();
            }
            if ((flags & 0x800) != 0) {
                stream.getIntLe();
                stream.getIntLe();
            }
            if ((flags & 0x8000) != 0) {
                stream.getIntLe();
                stream.getIntLe();
            }
            if ((flags & 0x400) != 0) {
                stream.getIntLe();
                stream.getIntLe();
            }

            // Each entry takes 8 bytes, and its four shorts are dropped; only an empty SizeEntry
            // is kept per entry. The count and list are replaced on every call.
            if ((flags & 0x100) != 0) {
                table.countB = stream.getShortLe();
                SizeEntry[] entries = table.listB = new SizeEntry[table.countB];
                for (int i = 0, l = table.countB; i < l; i++) {
                    entries[i] = new SizeEntry();
                    stream.getShortLe();
                    stream.getShortLe();
                    stream.getShortLe();
                    stream.getShortLe();
                }
            }
            if ((flags & 0x1000) != 0) {
                stream.getIntLe();
                stream.getIntLe();
            }
            if ((flags & 0x200) != 0) {
                table.countC = stream.getShortLe();
                SizeEntry[] entries = table.listC = new SizeEntry[table.countC];
                for (int i = 0, l = table.countC; i < l; i++) {
                    entries[i] = new SizeEntry();
                    stream.getShortLe();
                    stream.getShortLe();
                    stream.getShortLe();
                    stream.getShortLe();
                }
            }
        }
    }

    protected final void readTail( ByteStream stream) {
        // The two leading ints are read before the 0x20000000 test. Bits 1, 2, 4 and 8 select
        // different fields here than in readPdu.
        int x1 = stream.getIntLe();
        int y1 = stream.getIntLe();
        if ((flags & 0x20000000) == 0) {
            PairInfo pair = bitmapInfo;

            if ((flags & 8) != 0) {
                int z = stream.getIntLe();

            }
            if ((flags & 1) != 0) {
                readUtf16String(stream);

            }
            if ((flags & 2) != 0) {

                int z = stream.getIntLe();

                int bpp = stream.getIntLe();

                readUtf16String(stream);

                readUtf16String(stream);
            }
            if ((flags & 4) != 0) {
                int count = stream.getIntLe();
            }

            // Reads into the existing bitmapInfo.first, so any field a short block leaves
            // untouched keeps its value from an earlier call.
            if ((flags & 0x40000000) != 0) {
                readBlock(stream, pair.first);
            }

            if ((flags & 0x80000000) != 0) {
                int nextBlock = stream.getShortLe();
                int z = stream.getByte();
            }
        }
    }

    protected final void readExtra( ByteStream stream) {

        if ((flags & 1) == 0) {

            LongArrayInfo info = metaInfo;
            if ((flags & 0x20) != 0) {

                int code = stream.getIntLe();
            }

            if ((flags & 0x10) != 0) {
                // The count is one unsigned byte, so 0 to 255 values follow, each 4 bytes read as
                // unsigned: FF FF FF FF becomes 4294967295. A count of 0 keeps the old values
                // array.
                info.count = stream.getByte();


                int count = info.count;
                if (count > 0) {
                    long[] values = info.values = new long[count];
                    for (int i = 0; i < count; i++) {
                        values[i] = stream.getIntLe() & 0xFFFFFFFFL;
                    }
                }
            }

        }

    }

    public PduParser() {
        subHeader = new BlockInfo();
        altHeader = new BlockInfo();
        tableInfo = new SectionTable();
        bitmapInfo = new PairInfo();
        metaInfo = new LongArrayInfo();

    }

    private BlockInfo subHeader;
    private BlockInfo altHeader;

    private SectionTable tableInfo;

    private PairInfo bitmapInfo;
    private LongArrayInfo metaInfo;

}
