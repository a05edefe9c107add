/*
 * Decodes one ARINC 429 word held in four bytes into its label, SDI, a BNR value (the bcn fields)
 * and BCD values, together with sign and status flags. The public constants are aliases that name
 * the same flag by meaning; for example, north, east and plus are all ARINC_00. Decode fills a
 * caller-supplied Decoded in place, so one Decoded can be reused across words.
 */
package com.eldatia.core.flightdata;

public class ARINC429 {
	enum Flag {
		ARINC_00, ARINC_01, ARINC_10, ARINC_11, ARINC_00_BCN, ARINC_11_BCN,
	};
	
	public static final Flag ARINC_PLUS = Flag.ARINC_00;
	public static final Flag ARINC_NORTH = Flag.ARINC_00;
	public static final Flag ARINC_EAST = Flag.ARINC_00;
	public static final Flag ARINC_RIGHT = Flag.ARINC_00;
	public static final Flag ARINC_TO = Flag.ARINC_00;
	public static final Flag ARINC_ABOVE = Flag.ARINC_00;

	public static final Flag ARINC_MINUS = Flag.ARINC_11;
	public static final Flag ARINC_SOUTH = Flag.ARINC_11;
	public static final Flag ARINC_WEST = Flag.ARINC_11;
	public static final Flag ARINC_LEFT = Flag.ARINC_11;
	public static final Flag ARINC_FROM = Flag.ARINC_11;
	public static final Flag ARINC_BELOW = Flag.ARINC_11;

	public static final Flag ARINC_NODATA = Flag.ARINC_01;
	
	public static final Flag ARINC_FUNCTEST = Flag.ARINC_10;

	public static final Flag ARINC_NORMAL = Flag.ARINC_00_BCN;
	public static final Flag ARINC_FAILWARN = Flag.ARINC_11_BCN;
	
	public final static String flag2str(Flag f) {
		switch (f) {
		case ARINC_00:
			return "Plus";
			
		case ARINC_01:
			return "Not Computed";
			
		case ARINC_10:
			return "Func. Test";
			
		case ARINC_11:
			return "Minus";
	
		case ARINC_11_BCN:
			return "Failure";
			
		// ARINC_00_BCN has no case, so it and its alias ARINC_NORMAL read as "Unknown".
		default:
			return "Unknown";
		
		}
	}
	
	static class Decoded {
		int label;
		
		Flag bcdFlag;
		int bcd;
		int bcdFull;
		int bcdS;
		int bcdFullS;
		int sdi;
		
		Flag bcnFlag;
		int bcn;
		int bcnFull;
	}
	
	public static void Decode(Decoded res, byte[]in, int idx){
		Decode(res, in, idx, false);
	}
	
	public static void Decode(Decoded res, byte[]in, int idx, boolean byteSwap) {
		if (byteSwap) {
			// Every byte from idx to the end of in, not just four, is inverted in place, so the
			// caller's array is changed.
			for (int i=idx; i < in.length; i++)
				in[i] = (byte) (in[i] ^ 0xff);
		}
		
		res.label = in[idx+3] & 0xff;
		// The low 8 bits are mirrored; for example, a label byte 0x13 becomes 0xC8.
		res.label = reverse(res.label);
		
		// Bytes idx to idx+2 form a 24-bit value, most significant byte first.
		int a = ((in[idx] & 0xff) << 16) | ((in[idx+1]&0xff) << 8);
		a = a | (in[idx+2] & 0xff);
		
		res.sdi = a & 0x3;
		
		res.bcnFull = a >> 0 & 0x001fffff;
		// Bit 20 is the BNR sign. When it is set, the 21-bit value is sign-extended; for example,
		// a = 0x1FFFFC gives bcnFull -4, and bcn -1 once the SDI bits are shifted out.
		int hasNeg = a & 0x00100000;
		if (hasNeg != 0) {
			res.bcnFull |= 0xffe00000; 
			res.bcnFlag = Flag.ARINC_11;
		} else {
			res.bcnFlag = Flag.ARINC_00;
		}
		res.bcn = res.bcnFull >> 2; 
		
		// Each nibble is a decimal digit and the sign bit adds 100000; for example, a = 0x012345
		// gives 12345.
		res.bcdFull = 	 ((a & 0x0000000f) >> 0) +
						(((a & 0x000000f0) >> 4) * 10) +
						(((a & 0x00000f00) >> 8) * 100) + 
						(((a & 0x0000f000) >> 12) * 1000) +
						(((a & 0x000f0000) >> 16) * 10000) +
						((hasNeg >> 20) * 100000); 
		res.bcdFullS = res.bcdFull;
		
		a = a >> 2;
		// With the two SDI bits shifted out, five digits remain, and the top digit is only 3 bits
		// wide.
		res.bcd = 		 ((a & 0x0000000f) >> 0) +
						(((a & 0x000000f0) >> 4) * 10) +
						(((a & 0x00000f00) >> 8) * 100) + 
						(((a & 0x0000f000) >> 12) * 1000) +
						(((a & 0x00070000) >> 16) * 10000); 
		res.bcdS = res.bcd;
		
		// SSM, bits 21-22 before the shift above:
		switch ((a & 0x00180000) >> 19){
		// In case 0, bcnFlag keeps the sign chosen above; cases 1 to 3 override it.
		case 0:
			res.bcdFlag = Flag.ARINC_00;
			break;
			
		case 1:
			res.bcdFlag = Flag.ARINC_01;
			res.bcnFlag = Flag.ARINC_01;
			break;
			
		case 2:
			res.bcdFlag = Flag.ARINC_10;
			res.bcnFlag = Flag.ARINC_10;
			break;

		case 3:
			res.bcdFlag = Flag.ARINC_11;
			res.bcnFlag = Flag.ARINC_11_BCN;
			break;
		}
			
		if (res.bcdFlag == Flag.ARINC_11) {
			res.bcdS = -res.bcd;
			res.bcdFullS = -res.bcdFull;
		}
		
	}
	
	private static int reverse(int i) {
		int res = 0;
		for (int j = 0; j < 8; j++)
			if ((i & (1 << j)) != 0)
				res |= (1 << (7-j));
		return res;
	}
}
