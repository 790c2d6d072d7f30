/*
 * Locates an XDVDFS volume inside a disc image file, lists the files it holds, and copies chosen
 * files out. The constructor does all parsing: it probes candidate partition starts for the magic
 * string, reads the root directory's location from the volume header, and walks directories
 * recursively, filling files with each file's path, absolute byte offset and size. extract() later
 * streams one entry to an output, optionally feeding a digest. Every read is a positional read on
 * the one FileChannel passed in.
 */
package com.elvodor.mk9;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A streaming reader for the XDVDFS filesystem inside Xbox 360 disc images.
 *  On-disc integers are little-endian, the volume header sits 64 KiB past the
 *  start of the game partition, and directory entries form a binary tree whose
 *  child links are offsets (in 4-byte units) within the directory itself. */
final class XdvdfsImage {
    static final int SECTOR = 0x800;

    /**
     * One listed file: path joined with '/' from its directories, offset absolute within the image
     * file with the partition start already added, and size in bytes.
     */
    static final class Entry {
        final String path;
        final long offset;
        final long size;

        Entry(String path, long offset, long size) {
            this.path = path;
            this.offset = offset;
            this.size = size;
        }
    }

    private static final byte[] MAGIC =
            "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
    // Candidate starts of the game partition, tried in order.
    private static final long[] PARTITION_OFFSETS = {
            0x00000000L, 0x0000FB20L, 0x00020600L, 0x02080000L, 0x0FD90000L, 0x18300000L };
    private static final int ATTR_DIRECTORY = 0x10;
    /**
     * Nesting limit for directories; the root is depth 0 and any depth above 32 is rejected.
     */
    private static final int MAX_DEPTH = 32;
    /**
     * Largest directory read into memory, 32 MiB, which also keeps directory sizes within int
     * range.
     */
    private static final int MAX_DIRECTORY_BYTES = 32 * 1024 * 1024;

    final long gameOffset; // absolute start of the game partition; sectors are relative to it
    /**
     * Filled by the constructor in tree in-order, each directory's files appearing where the
     * directory sits.
     */
    final List<Entry> files = new ArrayList<>();
    private final FileChannel channel;

    XdvdfsImage(FileChannel channel) throws IOException {
        this.channel = channel;
        long offset = -1;
        byte[] probe = new byte[MAGIC.length];
        for (long candidate : PARTITION_OFFSETS) {
            // Skips candidates whose header would lie past the end of the file, so small images do
            // not hit end of file while probing; the first match wins.
            if (candidate + 65536 + MAGIC.length > channel.size()) continue;
            readFully(ByteBuffer.wrap(probe), candidate + 65536);
            if (Arrays.equals(probe, MAGIC)) {
                offset = candidate;
                break;
            }
        }
        if (offset < 0) {
            throw new IOException("Not an Xbox 360 disc image (XDVDFS header not found)");
        }
        this.gameOffset = offset;

        ByteBuffer header = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
        // readFully leaves the buffer's position at its end, but the absolute getInt calls below
        // ignore position.
        readFully(header, gameOffset + 65536);
        // Bytes 20 and 24 hold the root sector and size as unsigned 32-bit values, masked into
        // longs.
        long rootSector = header.getInt(20) & 0xFFFFFFFFL;
        long rootSize = header.getInt(24) & 0xFFFFFFFFL;
        // Reject implausibly small or large root directories.
        if (rootSize < 13 || rootSize > MAX_DIRECTORY_BYTES) {
            throw new IOException("Damaged disc image (root directory size " + rootSize + ")");
        }
        // One seen set spans the whole walk, so a directory sector reached twice anywhere throws
        // rather than looping.
        readDirectory(rootSector, rootSize, "", 0, new HashSet<Long>());
    }

    private void readDirectory(long sector, long size, String prefix, int depth, Set<Long> seen)
            throws IOException {
        if (depth > MAX_DEPTH || !seen.add(sector)) {
            throw new IOException("Damaged disc image (directory loop at sector " + sector + ")");
        }
        // Sectors are 2048 bytes counted from the partition start: sector 0x30 lands at gameOffset
        // + 0x18000.
        long position = gameOffset + sector * SECTOR;
        if (position + size > channel.size()) {
            throw new IOException("Damaged disc image (directory outside the file)");
        }
        // Every directory gets the root's size cap, so the int cast below cannot overflow.
        if (size > MAX_DIRECTORY_BYTES) {
            throw new IOException("Damaged disc image (directory size " + size + ")");
        }
        ByteBuffer directory = ByteBuffer.allocate((int) size).order(ByteOrder.LITTLE_ENDIAN);
        readFully(directory, position);
        // Node 0 is the tree's root entry; each directory gets a fresh in-flight set because node
        // numbers are local to it.
        readNode(directory, 0, prefix, depth, seen, new HashSet<Integer>());
    }

    /** Visit one node of the directory's tree, in-order (left, self, right). */
    private void readNode(ByteBuffer directory, int node, String prefix, int depth,
            Set<Long> visited, Set<Integer> inFlight) throws IOException {
        // Child links count 4-byte units, so node 5 starts at byte 20. An entry holds 2-byte left
        // and right links, a 4-byte sector, a 4-byte size, an attribute byte, a name-length byte,
        // then the name.
        int record = node * 4;
        // Nodes are never removed from inFlight, so any node reached twice in one directory,
        // cyclic or not, is rejected.
        if (record + 14 > directory.capacity() || !inFlight.add(node)) {
            throw new IOException("Damaged disc image (bad directory entry)");
        }
        int left = directory.getShort(record) & 0xFFFF;
        int right = directory.getShort(record + 2) & 0xFFFF;
        long fileSector = directory.getInt(record + 4) & 0xFFFFFFFFL;
        long fileSize = directory.getInt(record + 8) & 0xFFFFFFFFL;
        int attrs = directory.get(record + 12) & 0xFF;
        int nameLength = directory.get(record + 13) & 0xFF;
        if (record + 14 + nameLength > directory.capacity()) {
            throw new IOException("Damaged disc image (bad name length)");
        }
        byte[] nameBytes = new byte[nameLength];
        for (int i = 0; i < nameLength; i++) nameBytes[i] = directory.get(record + 14 + i);
        // ISO-8859-1 maps each byte to one char, so any byte sequence decodes without loss.
        String name = new String(nameBytes, StandardCharsets.ISO_8859_1);

        // A link of 0 means no child, since node 0 is the root entry itself.
        if (left != 0) readNode(directory, left, prefix, depth, visited, inFlight);
        if ((attrs & ATTR_DIRECTORY) != 0) {
            // A directory entry with size 0 is treated as empty and nothing is read for it.
            if (fileSize != 0) {
                readDirectory(fileSector, fileSize, prefix + name + "/", depth + 1, visited);
            }
        } else {
            // The bounds check here lets extract() read a listed entry without passing the end of
            // the file.
            long offset = gameOffset + fileSector * SECTOR;
            if (offset + fileSize > channel.size()) {
                throw new IOException("Damaged disc image (" + prefix + name + " is truncated)");
            }
            files.add(new Entry(prefix + name, offset, fileSize));
        }
        if (right != 0) readNode(directory, right, prefix, depth, visited, inFlight);
    }

    /**
     * Copies entry.size bytes to output in chunks no larger than scratch, hashing the same bytes
     * just before writing them when hash is non-null; scratch must be non-empty, since a zero
     * limit makes each read return 0 and the call throws.
     */
    void extract(Entry entry, OutputStream output, byte[] scratch, MessageDigest hash)
            throws IOException {
        long position = entry.offset;
        long remaining = entry.size;
        ByteBuffer buffer = ByteBuffer.wrap(scratch);
        while (remaining > 0) {
            ((Buffer) buffer).clear();
            ((Buffer) buffer).limit((int) Math.min(scratch.length, remaining));
            int read = channel.read(buffer, position);
            if (read <= 0) {
                throw new IOException("Unexpected end of disc image in " + entry.path);
            }
            if (hash != null) hash.update(scratch, 0, read);
            output.write(scratch, 0, read);
            position += read;
            remaining -= read;
        }
    }

    /**
     * Positional reads leave the channel's own position untouched; the loop runs until the buffer
     * is full because one read may return fewer bytes, and throws at end of file, where read
     * returns -1.
     */
    private void readFully(ByteBuffer buffer, long position) throws IOException {
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer, position);
            if (read <= 0) {
                throw new IOException("Unexpected end of disc image");
            }
            position += read;
        }
    }
}
