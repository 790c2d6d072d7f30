package com.elvodor.mk9;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal reader for Xbox 360 STFS packages (CON / LIVE / PIRS).
 * Implements just what is needed to list and extract the files inside a
 * non-SVOD package; it does not validate hashes and does not attempt to decrypt.
 */
final class StfsPackage {

    static final int BLOCK = 0x1000;                 // STFS block size
    private static final int HASH_ENTRY = 24;        // 0x18 bytes per block hash
    private static final int BLOCKS_PER_TABLE = 0xAA; // data blocks covered by one level-0 hash table
    private static final int L1_SPAN = 28900;         // data blocks covered by one level-1 hash table (170 * 170)

    static final class Entry {
        String name, path;
        boolean isDir, consecutive;
        long size;
        int startBlock, parent;
    }

    final String magic;
    final int contentType, version, titleId;
    final String displayName;
    final List<Entry> entries = new ArrayList<>();
    private final List<Entry> slots = new ArrayList<>(); // by file-table slot, null where unused

    private final FileChannel ch;
    private final long dataStart;        // file offset of data block 0
    private final boolean readOnly;      // bit 0 of the volume descriptor flags
    private final int shift;             // 0 when read-only, 1 otherwise
    private final int rootActiveIndex;   // which top-level hash table is current (when not read-only)
    private final int topLevel;          // 0, 1, or 2

    StfsPackage(FileChannel ch) throws IOException {
        this.ch = ch;
        ByteBuffer h = read(0, BLOCK);
        magic = new String(bytesAt(h, 0x000, 4), StandardCharsets.US_ASCII);
        if (!(magic.equals("CON ") || magic.equals("LIVE") || magic.equals("PIRS")))
            throw new IOException("Not an Xbox 360 STFS package");

        int headerSize = h.getInt(0x340);
        contentType = h.getInt(0x344);
        version = h.getInt(0x358);
        titleId = h.getInt(0x360);
        if (h.getInt(0x3A9) != 0)
            throw new IOException("SVOD packages are not supported");
        displayName = nullTerminated(new String(bytesAt(h, 0x411, 0x80), StandardCharsets.UTF_16BE));

        int flags = h.get(0x37B);
        // The table block count is 16-bit little-endian, unlike the big-endian header fields.
        int tableBlocks = h.get(0x37C) & 0xFF | (h.get(0x37D) & 0xFF) << 8;
        int tableStart = u24le(h, 0x37E);
        int allocated = h.getInt(0x395);
        readOnly = (flags & 1) != 0;
        shift = readOnly ? 0 : 1;
        rootActiveIndex = (flags >> 1) & 1;
        // Block 0 begins at the header size rounded up to a multiple of 0x1000, e.g. 0x971A gives
        // 0xA000.
        dataStart = (headerSize + 0x0FFFL) & ~0x0FFFL;
        // Selects how many hash levels nextBlock walks, based on the allocated block count.
        topLevel = allocated <= BLOCKS_PER_TABLE ? 0 : allocated <= L1_SPAN ? 1 : 2;

        readFileTable(tableStart, tableBlocks);
    }

    // ---- block-chain + hash-table math -------------------------------------

    private ByteBuffer read(long off, int len) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(len).order(ByteOrder.BIG_ENDIAN);
        // Repeats reads until the buffer fills or end of file is reached; bytes past the end stay
        // zero.
        while (b.hasRemaining() && ch.read(b, off + b.position()) >= 0) { }
        ((Buffer) b).flip();
        ((Buffer) b).limit(len);   // flip() derives the limit from the position; force full length
        return b;
    }

    private static byte[] bytesAt(ByteBuffer b, int off, int len) {
        byte[] out = new byte[len];
        System.arraycopy(b.array(), b.arrayOffset() + off, out, 0, len);
        return out;
    }

    private static int u24le(ByteBuffer b, int p) {
        return (b.get(p) & 0xFF) | (b.get(p + 1) & 0xFF) << 8 | (b.get(p + 2) & 0xFF) << 16;
    }

    private static int u24be(ByteBuffer b, int p) {
        return (b.get(p) & 0xFF) << 16 | (b.get(p + 1) & 0xFF) << 8 | (b.get(p + 2) & 0xFF);
    }

    /** Data-block number → index into the backing block stream (accounts for hash-table blocks). */
    private long backingBlock(long block) {
        // Each level-0 table sits before the 170 blocks it covers, so blocks 0..169 already have
        // one table ahead; a non-read-only package stores two copies, hence the shift. Example:
        // block 170, not read-only, gives (340/170)<<1 = 4 table blocks ahead.
        long b = (block + BLOCKS_PER_TABLE) / BLOCKS_PER_TABLE << shift; // L0 hash tables before block
        b += block;
        if (block < BLOCKS_PER_TABLE) return b;
        // Past the first 170 blocks the level-1 tables ahead are counted the same way, one per
        // 28900 blocks, doubled unless read-only.
        b += (block + L1_SPAN) / L1_SPAN << shift;                       // L1 hash tables before block
        if (block < L1_SPAN) return b;
        // Blocks past 28900 also sit behind the top-level table, two blocks unless read-only.
        b += 1L << shift;                                                // the single top-level table
        return b;
    }

    private long blockOffset(long block) {
        return dataStart + backingBlock(block) * BLOCK;
    }

    /** Backing index of the hash table (level 0/1/2) whose entry covers data block {@code block}. */
    private long hashTableBlock(long block, int level) {
        // A level-0 group is its 170 data blocks plus one table, or two copies when not read-only.
        long stride0 = readOnly ? BLOCKS_PER_TABLE + 1 : BLOCKS_PER_TABLE + 2;
        long stride1 = readOnly ? 29071L : 29242L;
        if (level == 0) {
            if (block < BLOCKS_PER_TABLE) return 0;                                       // level-0 table 0 is first
            // Skips whole level-0 groups, then the level-1 tables ahead of this one.
            long n = block / BLOCKS_PER_TABLE * stride0 + (block / L1_SPAN + 1 << shift);
            if (block / L1_SPAN == 0) return n;
            return n + (1L << shift);
        } else if (level == 1) {
            if (block < L1_SPAN) return stride0;                                          // level-1 table 0
            return block / L1_SPAN * stride1 + (1L << shift);
        }
        return stride1; // the single top level-2 table
    }

    /** Follow the hash-entry chain to the block number that comes after {@code block}. */
    private int nextBlock(long block) throws IOException {
        int activeIndex = rootActiveIndex;
        ByteBuffer entry = null;
        for (int level = topLevel; level >= 0; level--) {
            long tableOff = dataStart + hashTableBlock(block, level) * BLOCK;
            // The flag from the level above selects which of the two copies is current; the root's
            // comes from the header flags.
            if (!readOnly && activeIndex != 0) tableOff += BLOCK; // second copy of the hash table
            long entryNum = block;
            // Entry index at this level is the block number divided by 170 once per level, then
            // taken modulo 170.
            for (int p = 0; p < level; p++) entryNum /= BLOCKS_PER_TABLE;
            entryNum %= BLOCKS_PER_TABLE;
            entry = read(tableOff + entryNum * HASH_ENTRY, HASH_ENTRY);
            int status = entry.get(0x14) & 0xFF;
            // Bit 6 of the status byte chooses the copy to read at the next level down.
            activeIndex = (status & 0x40) >> 6;
        }
        // The next-block field is a 24-bit big-endian value at offset 21 of the level-0 entry.
        return u24be(entry, 21); // next block from the level-0 entry
    }

    // ---- file table --------------------------------------------------------

    private void readFileTable(int block, int blocks) throws IOException {
        long b = block;
        for (int blk = 0; blk < blocks; blk++) {
            ByteBuffer t = read(blockOffset(b), BLOCK);
            for (int i = 0; i < 64; i++) {
                int off = i * 0x40;
                // The low 6 bits hold the name length; 0 marks an unused slot, which is skipped but
                // keeps its place, since parent links are slot numbers.
                int nameLen = t.get(off + 0x28) & 0x3F;
                if (nameLen == 0) { slots.add(null); continue; }
                Entry e = new Entry();
                e.name = new String(bytesAt(t, off, nameLen), StandardCharsets.ISO_8859_1);
                e.isDir = (t.get(off + 0x28) & 0x80) != 0;
                e.consecutive = (t.get(off + 0x28) & 0x40) != 0;
                e.startBlock = u24le(t, off + 0x2F);
                // A negative parent, read as a signed short, stops the path walk and leaves the
                // entry at the root.
                e.parent = t.getShort(off + 0x32);
                e.size = t.getInt(off + 0x34) & 0xFFFFFFFFL;
                entries.add(e);
                slots.add(e);
            }
            if (blk + 1 < blocks) {
                // Read-only packages keep the table in consecutive blocks, so the hash chain is
                // only followed otherwise.
                if (readOnly) b = b + 1;
                else b = nextBlock(b);
            }
        }
        for (Entry e : entries) e.path = fullPath(e);
    }

    private String fullPath(Entry e) {
        StringBuilder sb = new StringBuilder(e.name);
        int p = e.parent;
        // The depth cap ends the walk after 64 steps when parent links form a cycle.
        for (int depth = 0; p >= 0 && p < slots.size() && slots.get(p) != null && depth++ < 64; ) {
            Entry parent = slots.get(p);
            sb.insert(0, parent.name + "/");
            p = parent.parent;
        }
        return sb.toString();
    }

    // ---- extraction --------------------------------------------------------

    void extract(Entry e, OutputStream out) throws IOException {
        long remaining = e.size;
        long b = e.startBlock;
        while (remaining > 0) {
            ByteBuffer blk = read(blockOffset(b), BLOCK);
            // Only the final block is cut short; every earlier block is written in full.
            int n = (int) Math.min(BLOCK, remaining);
            out.write(blk.array(), 0, n);
            remaining -= n;
            // The chain is followed only while bytes remain, so a file of one block or less never
            // reads a hash entry.
            if (remaining > 0) b = e.consecutive ? b + 1 : nextBlock(b);
        }
    }

    private static String nullTerminated(String s) {
        int i = s.indexOf('\0');
        return (i >= 0 ? s.substring(0, i) : s).trim();
    }
}
