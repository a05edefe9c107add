import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the Avionica data logger, which cannot be had: on TCP port 2100 it sends the ARINC
 * 429 words of the supplied list as the logger frames them (the marker 0x95, then the word with
 * its label byte first, every bit inverted), then closes as the logger does when the bus goes off.
 * Supplied file: avionica.txt, one BNR word a line: octal label, value, range (the full scale,
 * e.g. "310 37.62 180" for a latitude); each is sent with SSM normal, SDI 0 and odd parity.
 * Supplied file avionica-stall.txt: a byte count after which the stream stalls a moment, as a
 * network may hand it over in pieces (e.g. "3" splits the first frame).
 */
class AvionicaLogger {
	static void start() throws Exception {
		ServerSocket server = new ServerSocket(2100, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
					byte[] f = frames();
					String stall = StandIns.suppliedText("avionica-stall.txt");
					int cut = stall == null ? 0 : Math.min(Integer.parseInt(stall.trim()), f.length);
					out.write(f, 0, cut);
					out.flush();
					Thread.sleep(cut > 0 ? 300 : 0);
					out.write(f, cut, f.length - cut);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "Avionica logger");
		t.setDaemon(true);
		t.start();
	}

	static byte[] frames() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		String list = StandIns.suppliedText("avionica.txt");
		if (list == null) return b.toByteArray();
		for (String line : list.split("\n")) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 3) continue;
			// BNR: 19 bits two's complement from bit 11, the sign at bit 29 and half the range at bit 28
			long data = Math.round(Double.parseDouble(f[1]) / Double.parseDouble(f[2]) * (1 << 18)) & 0x7FFFF;
			int label = Integer.reverse(Integer.parseInt(f[0], 8)) >>> 24;
			int word = label | (int) data << 10 | 3 << 29;
			if (Integer.bitCount(word) % 2 == 0) word |= 1 << 31;
			b.write(0x95);
			for (int i = 0; i < 4; i++) b.write(~(word >> 8 * i) & 0xff);
		}
		return b.toByteArray();
	}
}
