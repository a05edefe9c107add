/*
 * Checks that FilePack finds a named entry in a pack built by hand. The pack holds an entry count,
 * then for each entry a length prefix and the Entry's own header, then every entry's bytes in
 * entry order.
 */
package org.syvarel.filepack;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilePackTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void entryReadBackByName() throws Exception {
		String[] names = {"plates/A.png", "plates/B-1.png"};
		byte[][] data = {"first".getBytes(StandardCharsets.UTF_8), "second plate".getBytes(StandardCharsets.UTF_8)};
		File f = tmp.newFile("CA.fpk");
		try (FileChannel out = new RandomAccessFile(f, "rw").getChannel()) {
			out.write(ByteBuffer.allocate(4).putInt(0, names.length));
			long offset = 0;
			for (int i = 0; i < names.length; i++) {
				Entry e = new Entry(names[i]);
				e.setSize(data[i].length);
				// Offsets count from the first data byte, not from the start of the file, so
				// "first" is at 0 and "second plate" at 5.
				e.setOffset(offset);
				offset += data[i].length;
				out.write(ByteBuffer.allocate(4).putInt(0, 16 + names[i].getBytes().length));
				e.write(out);
			}
			for (byte[] d : data) out.write(ByteBuffer.wrap(d));
		}
		try (FileChannel in = new FileInputStream(f).getChannel()) {
			FilePack pack = new FilePack(in);
			int size = pack.getFile("plates/B-1.png");
			assertEquals(data[1].length, size);
			ByteBuffer b = ByteBuffer.allocate(size);
			// This read relies on getFile leaving the channel positioned at the found entry's
			// first data byte.
			in.read(b);
			assertEquals("second plate", new String(b.array(), StandardCharsets.UTF_8));
			// A name not in the pack must give a negative size rather than throw.
			assertTrue(pack.getFile("plates/C.png") < 0);
		}
	}
}
