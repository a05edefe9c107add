package org.syvarel.filepack;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * This class contains meta information about a entry in the filepack.
 */
class Entry {
    String path;
    int size;
    long offset;

    /**
     * Constructor that sets the path; size and offset stay unset (used when creating a new filepack)
     * @param path full path to file
     */
    public Entry(String path) {
        this.path = path;
        // -1 means unset until setSize and setOffset are called.
        this.size = -1;
        this.offset = -1;
    }

    /**
     * Read entry from file channel
     * @param fileChannel channel to read from
     * @param sizeOfEntry size of the entry (optimization)
     * @throws IOException
     */
    public Entry(FileChannel fileChannel, int sizeOfEntry) throws IOException {
        // sizeOfEntry must equal the 16-byte header plus the path bytes, as laid out by write.
        ByteBuffer byteBuf = ByteBuffer.allocate(sizeOfEntry);
        fileChannel.read(byteBuf);
        ((Buffer) byteBuf).flip();

        int pathLen = byteBuf.getInt();
        this.size = byteBuf.getInt();
        this.offset = byteBuf.getLong();

        byte[] pathBuf = new byte[pathLen];
        byteBuf.get(pathBuf);
        // Decoded with the default charset to match getBytes in write; pathLen counts bytes, not
        // characters.
        this.path = new String(pathBuf);
    }

    /**
     * Write to a file channel instead of a lot of "b.writeX()" calls.
     * @param fileChannel channel to write to
     * @throws IOException
     */
    public void write(FileChannel fileChannel) throws IOException {
        byte[] pathBytes = this.path.getBytes();
        // Layout: path length (4), size (4), offset (8), path bytes; a 10-byte path gives 26
        // bytes.
        ByteBuffer byteBuf = ByteBuffer.allocate(4 + 4 + 8 + pathBytes.length);

        byteBuf.putInt(pathBytes.length);
        byteBuf.putInt(this.size);
        byteBuf.putLong(this.offset);

        /* Write path segment */
        byteBuf.put(pathBytes);
        ((Buffer) byteBuf).flip();
        fileChannel.write(byteBuf);
    }

    /**
     * Sets the offset in the content section.
     * @param offset
     */
    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
