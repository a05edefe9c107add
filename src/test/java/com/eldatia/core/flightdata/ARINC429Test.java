/*
 * Feeds single four-byte ARINC 429 words to ARINC429.Decode and checks the fields it fills in a
 * Decoded: label, SDI, the binary value bcn, the BCD forms, and the sign or status flags. The
 * helper builds the byte order Decode expects. The four-argument form with true takes words whose
 * bytes have all been inverted.
 */
package com.eldatia.core.flightdata;

import static org.junit.Assert.*;

import org.junit.Test;

public class ARINC429Test {

	/** The word as Decode reads it: the 24 bits above the label, high byte first, then the label. */
	private static ARINC429.Decoded decode(int bits, int labelByte) {
		ARINC429.Decoded res = new ARINC429.Decoded();
		// Each shift keeps a different byte of the 24 data bits, and the cast to byte drops the
		// rest.
		ARINC429.Decode(res, new byte[] {(byte) (bits >> 16), (byte) (bits >> 8), (byte) bits, (byte) labelByte}, 0);
		return res;
	}

	@Test
	public void bnrWord() {
		// label 0203 (sent bit-reversed), SDI 1, value 0x12345, SSM 11
		ARINC429.Decoded res = decode(0x12345 << 2 | 1 | 3 << 21, 0xC1);
		assertEquals(0203, res.label);
		assertEquals(1, res.sdi);
		assertEquals(0x12345, res.bcn);
		assertEquals(ARINC429.Flag.ARINC_11_BCN, res.bcnFlag);
		// sign bit set: two's complement over 19 bits
		res = decode(0x1FFFFC, 0xC1);
		assertEquals(-1, res.bcn);
		assertEquals(ARINC429.ARINC_MINUS, res.bcnFlag);
		// SSM 01: no computed data
		res = decode(5 << 2 | 1 << 21, 0xC1);
		assertEquals(5, res.bcn);
		assertEquals(ARINC429.ARINC_NODATA, res.bcnFlag);
	}

	@Test
	public void bcdWord() {
		// 71234 in the five BCD digits above the SDI, SSM 11 (minus)
		ARINC429.Decoded res = decode(0x71234 << 2 | 3 << 21, 0x80);
		// The label byte 0x80 is sent bit-reversed, so it reads as label 1.
		assertEquals(1, res.label);
		assertEquals(71234, res.bcd);
		assertEquals(-71234, res.bcdS);
		assertEquals(ARINC429.ARINC_MINUS, res.bcdFlag);
		// the full form reads the SDI bits as the lowest digit
		res = decode(0x012345, 0x80);
		assertEquals(12345, res.bcdFull);
		assertEquals(ARINC429.ARINC_PLUS, res.bcdFlag);
	}

	@Test
	public void discreteWordAsTheLoggerSendsIt() {
		// bits 2 and 10 set, SDI 2; the logger sends every byte inverted
		int bits = 1 << 2 | 1 << 10 | 2;
		// Each byte is inverted with ~, which the true argument of Decode undoes.
		byte[] in = {(byte) ~(bits >> 16), (byte) ~(bits >> 8), (byte) ~bits, (byte) ~0xC1};
		ARINC429.Decoded res = new ARINC429.Decoded();
		ARINC429.Decode(res, in, 0, true);
		assertEquals(0203, res.label);
		assertEquals(2, res.sdi);
		// Word bits 2 and 10 come back as bcn bits 0 and 8, because the data field starts above
		// the two SDI bits.
		assertEquals(1 | 1 << 8, res.bcn);
	}
}
