package com.quameto.ctid.security.sdt;

/**
 * Byte conversions and diagnostics shared by api and HsmClient. Lengths and offsets on the wire
 * are big-endian.
 */
public class Assist {

	/**
	 * Unsigned byte value. For example, (byte)0xC1 gives 193.
	 */
	public static int byteToInt(byte val) {
		return val & 0xff;
	}

	/**
	 * The unsigned 2-byte big-endian value at buf[off].
	 */
	public static int twoByteToInt(byte[] buf, int off) {
		return byteToInt(buf[off]) * 256 + byteToInt(buf[off + 1]);
	}

	/**
	 * Writes value into buf[off..off+4) big-endian.
	 */
	public static void intConvCopy(int value, byte[] buf, int off) {
		buf[off] = (byte) (value >>> 24);
		buf[off + 1] = (byte) (value >>> 16);
		buf[off + 2] = (byte) (value >>> 8);
		buf[off + 3] = (byte) value;
	}

	/**
	 * The name of a request's command byte, for log lines and exception messages.
	 */
	public static String fc2N(byte cmd) {
		switch (cmd) {
		case 0: return "verifyPasswd";
		case 1: return "rawSign";
		case 2: return "rawVerify";
		case 3: return "p7Sign";
		case 4: return "detachedVerify";
		case 6: return "existCert";
		case 7: return "getCertList";
		case 8: return "uploadCert";
		case 9: return "downloadCert";
		case 10: return "deleteCert";
		case 11: return "importP12";
		case 12: return "uploadFile";
		case 13: return "ActFile";
		case 32: return "rawSignById";
		case 33: return "detachedVerifySimple";
		case 34: return "rawSignSimple";
		case 35: return "rawVerifyById";
		case 36: return "rawVerifySimple";
		case 37: return "rawVerifySimpleById";
		case 38: return "p7SignById";
		case 39: return "getDnListByBankCode";
		case 40: return "checkCert";
		case 41: return "queryPK";
		case 42: return "signHash";
		case 43: return "verifyHash";
		case (byte) 0x80: return "encEnvelope";
		case (byte) 0x81: return "decEnvelope";
		case (byte) 0xF0: return "loopback";
		default: return "cmd0x" + Integer.toHexString(byteToInt(cmd));
		}
	}

	/**
	 * Prints the first len bytes of buf in hex, 16 to a line, under title.
	 */
	public static void dump_char(String title, byte[] buf, int len) {
		StringBuilder sb = new StringBuilder(title).append(" (").append(len).append(" bytes):");
		for (int i = 0; i < len; i++) {
			if (i % 16 == 0)
				sb.append(System.getProperty("line.separator"));
			sb.append(String.format("%02X ", byteToInt(buf[i])));
		}
		System.out.println(sb);
	}
}
