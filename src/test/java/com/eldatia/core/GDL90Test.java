/*
 * Checks the GDL90 decoder on hex frames from the FAA specification. decode splits a byte buffer
 * into messages and drops frames whose CRC fails, counting them as it goes, and parseReport turns
 * a traffic message into fields. bytes() here also builds the frames the other tests send.
 */
package com.eldatia.core;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.List;

import org.junit.Test;

public class GDL90Test {
	/** The heartbeat example of the FAA GDL90 specification (2.2.4), flags and CRC included. */
	public static final String HEARTBEAT = "7e008141dbd00802b38b7e";
	/** The traffic report example of the specification (3.5.4), framed. */
	public static final String TRAFFIC = "7e1400ab45491fef15a889780f09a907b00120014e383235562020200057d67e";
	/** A traffic report ("BAD1") whose CRC is off by one bit. */
	public static final String BAD = "7e1400a0000221d951a907f70a09a9078000800142414431202020200025247e";

	public static byte[] bytes(String hex) {
		// The "10" prefix keeps leading zero bytes and stops a sign byte being added: "7e00"
		// becomes 0x107e00, toByteArray gives {10, 7e, 00}, and dropping the first byte leaves
		// {7e, 00}. The hex must have an even length.
		byte[] b = new BigInteger("10" + hex, 16).toByteArray();
		return java.util.Arrays.copyOfRange(b, 1, b.length);
	}

	@Test
	public void frameWithBadCrcIsDropped() {
		byte[] d = bytes(HEARTBEAT + BAD + TRAFFIC);
		GDL90 g = new GDL90();
		List<byte[]> m = g.decode(d, d.length);
		assertEquals(2, m.size());
		assertEquals(GDL90.HEARTBEAT, m.get(0)[0]);
		assertEquals(GDL90.TRAFFIC, m.get(1)[0]);
		assertEquals("N825V", GDL90.parseReport(m.get(1)).callsign);
		// received counts only frames that pass the CRC; the bad frame counts once in dropped.
		assertEquals(2, g.received);
		assertEquals(1, g.dropped);
	}

	@Test
	public void trafficReportAsTheSpecificationDecodesIt() {
		byte[] d = bytes(TRAFFIC);
		GDL90.OtherTrafficReport t = GDL90.parseReport(new GDL90().decode(d, d.length).get(0));
		// The leading zero makes this an octal literal.
		assertEquals(052642511, t.address);
		assertEquals(44.90708, t.lat, 1e-4);
		assertEquals(-122.99488, t.lon, 1e-4);
		assertEquals(5000, t.alt);
		assertEquals(123, t.speed);
		assertEquals(45, t.track);
	}
}
