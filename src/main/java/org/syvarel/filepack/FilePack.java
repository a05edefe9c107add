/*
 * Gives access to the files of a pack through one FileChannel. The constructor reads the whole
 * index up front, keyed by each entry's path, and notes where the content begins. getFile() then
 * only moves the shared channel position, so a caller must read the returned number of bytes
 * before anything else moves the channel.
 */
package org.syvarel.filepack;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

/**
 * Reads a filepack: an index followed by the content section.
 * Layout: entry count (4), then per entry its size in bytes (4) and the entry as Entry.write lays
 * it out; the content section starts right after the index, and each entry's offset counts from
 * there.
 */
public class FilePack {
    private final FileChannel fileChannel;
    private final HashMap<String, Entry> entries = new HashMap<>();
    private final long contentStart;

    /**
     * Reads the index from the start of the channel.
     * @param fileChannel channel of the pack file
     * @throws IOException
     */
    public FilePack(FileChannel fileChannel) throws IOException {
        this.fileChannel = fileChannel;
        fileChannel.position(0);
        int count = readInt();
        for (int i = 0; i < count; i++) {
            Entry entry = new Entry(fileChannel, readInt());
            // A later entry with the same path replaces the earlier one.
            entries.put(entry.path, entry);
        }
        // This relies on each Entry leaving the channel just past its own bytes, so the position
        // now is the end of the index.
        contentStart = fileChannel.position();
    }

    private int readInt() throws IOException {
        ByteBuffer byteBuf = ByteBuffer.allocate(4);
        // A short read or end of file (-1) fails with an IOException instead of returning a
        // partial value.
        if (fileChannel.read(byteBuf) != 4) {
            throw new IOException("Truncated filepack index");
        }
        ((Buffer) byteBuf).flip();
        // ByteBuffer reads big-endian by default, so the pack stores its counts big-endian.
        return byteBuf.getInt();
    }

    /**
     * Positions the channel at the data of a file.
     * @param path full path of the file in the pack
     * @return size of the file, or -1 when the pack does not hold it
     * @throws IOException
     */
    public int getFile(String path) throws IOException {
        Entry entry = entries.get(path);
        if (entry == null) {
            return -1;
        }
        // For example, contentStart 120 and offset 500 put the channel at 620.
        fileChannel.position(contentStart + entry.offset);
        return entry.size;
    }
}
