package com.eldatia.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * GDL90 message decoding (public FAA GDL90 interface specification): frames between 0x7E flags,
 * 0x7D escapes, CRC-16-CCITT, and the messages the app uses.
 */
public class GDL90 {
	public static final int HEARTBEAT = 0, UPLINK = 7, OWNSHIP = 10, OWNSHIP_GEO_ALT = 11, TRAFFIC = 20;

	/** A traffic report from the receiver; the ownship report has the same form. */
	public static class OtherTrafficReport {
		public int address;
		public double lat, lon;
		/** Pressure altitude in ft, Integer.MIN_VALUE when unknown. */
		public int alt = Integer.MIN_VALUE;
		/** Degrees true and kt; speed Integer.MIN_VALUE when unknown. */
		public int track, speed = Integer.MIN_VALUE;
		public String callsign;
		/** System.currentTimeMillis() at receipt. */
		public long time;
	}

	private static final int[] crcTable = new int[256];
	static {
		for (int i = 0; i < 256; i++) {
			int crc = i << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc << 1) ^ ((crc & 0x8000) != 0 ? 0x1021 : 0);
			crcTable[i] = crc & 0xffff;
		}
	}

	/** Frames with a good and with a bad CRC since the counts were last taken. */
	public int received, dropped;

	private static int crc(byte[] b, int len) {
		int crc = 0;
		for (int i = 0; i < len; i++)
			crc = crcTable[crc >>> 8] ^ ((crc << 8) & 0xffff) ^ (b[i] & 0xff);
		return crc;
	}

	/**
	 * The messages (ID and payload, unescaped) of the frames in data[0..length). A datagram may hold
	 * several frames; a frame whose CRC (LSB first after the payload) fails is dropped.
	 */
	public List<byte[]> decode(byte[] data, int length) {
		List<byte[]> messages = new ArrayList<byte[]>();
		ByteArrayOutputStream frame = null;
		boolean escape = false;
		for (int i = 0; i < length; i++) {
			int b = data[i] & 0xff;
			if (b == 0x7e) {
				if (frame != null && frame.size() > 2) {
					byte[] f = frame.toByteArray();
					int n = f.length - 2;
					if (crc(f, n) == ((f[n] & 0xff) | (f[n + 1] & 0xff) << 8)) {
						byte[] m = new byte[n];
						System.arraycopy(f, 0, m, 0, n);
						messages.add(m);
						received++;
					} else
						dropped++;
				}
				frame = new ByteArrayOutputStream();
				escape = false;
			} else if (frame != null) {
				if (b == 0x7d)
					escape = true;
				else {
					frame.write(escape ? b ^ 0x20 : b);
					escape = false;
				}
			}
		}
		return messages;
	}

	/** A traffic (20) or ownship (10) report; null when it carries no position. */
	public static OtherTrafficReport parseReport(byte[] m) {
		if (m.length < 28)
			return null;
		OtherTrafficReport t = new OtherTrafficReport();
		t.address = (m[2] & 0xff) << 16 | (m[3] & 0xff) << 8 | (m[4] & 0xff);
		// 24-bit signed fractions of 180 degrees; the signed top byte keeps the sign
		t.lat = ((m[5] << 16) | (m[6] & 0xff) << 8 | (m[7] & 0xff)) * 180.0 / 0x800000;
		t.lon = ((m[8] << 16) | (m[9] & 0xff) << 8 | (m[10] & 0xff)) * 180.0 / 0x800000;
		int alt = (m[11] & 0xff) << 4 | (m[12] & 0xff) >> 4;
		if (alt != 0xfff)
			t.alt = alt * 25 - 1000;
		int hv = (m[14] & 0xff) << 4 | (m[15] & 0xff) >> 4;
		if (hv != 0xfff)
			t.speed = hv;
		t.track = (m[17] & 0xff) * 360 / 256;
		t.callsign = new String(m, 19, 8, StandardCharsets.US_ASCII).trim();
		t.time = System.currentTimeMillis();
		// no position: latitude, longitude and NIC all zero
		return (t.lat == 0 && t.lon == 0 && (m[13] & 0xf0) == 0) ? null : t;
	}

	private static final String DLAC = "\u0003ABCDEFGHIJKLMNOPQRSTUVWXYZ\u001a\t\u001e\n| !\"#$%&'()*+,-./0123456789:;<=>?";

	/**
	 * The reports (e.g. "METAR KSEA 121853Z ...") of the FIS-B generic text products (413) in an
	 * uplink message: 3 bytes of time and an 8-byte UAT header, then information frames.
	 */
	public static List<String> uplinkText(byte[] m) {
		List<String> reports = new ArrayList<String>();
		int p = 12, end = m.length;
		while (p + 2 <= end) {
			int len = (m[p] & 0xff) << 1 | (m[p + 1] & 0xff) >> 7;
			if (len == 0 || p + 2 + len > end)
				break;
			// frame type 0 is a FIS-B APDU; only whole (unsegmented) text products are read
			int a = p + 2, product = (m[a] & 0x1f) << 6 | (m[a + 1] & 0xff) >> 2;
			if ((m[p + 1] & 0x0f) == 0 && product == 413 && (m[a + 1] & 0x02) == 0) {
				int timeOption = (m[a + 1] & 0x01) << 1 | (m[a + 2] & 0xff) >> 7;
				String text = dlac(m, a + (timeOption == 0 ? 4 : timeOption == 3 ? 6 : 5), a + len);
				for (String r : text.split("[\u001e\u0003]")) {
					if (!r.trim().isEmpty())
						reports.add(r.trim().replaceAll("\\s+", " "));
				}
			}
			p += 2 + len;
		}
		return reports;
	}

	/** DLAC text: 6-bit characters; a TAB character is followed by a count of spaces. */
	private static String dlac(byte[] m, int start, int end) {
		StringBuilder sb = new StringBuilder();
		boolean tab = false;
		for (int bit = start * 8; bit + 6 <= end * 8; bit += 6) {
			int i = bit / 8;
			int c = ((m[i] & 0xff) << 8 | (i + 1 < end ? m[i + 1] & 0xff : 0)) >> (10 - bit % 8) & 0x3f;
			if (tab) {
				for (; c > 0; c--)
					sb.append(' ');
				tab = false;
			} else if (c == 28)
				tab = true;
			else
				sb.append(DLAC.charAt(c));
		}
		return sb.toString();
	}
}
