package com.belletra.libqpp;

/**
 * CRC-16/MODBUS (reflected polynomial 0xA001, initial value 0xFFFF) of the unit's frames.
 */
public class CRC16 {

	/**
	 * Bytes go in unchanged and the result comes out unchanged, as the reflected MODBUS variant
	 * requires.
	 */
	public static int calcCrc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			// The mask stops sign extension, so a byte above 0x7F adds only its eight bits.
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		// Always fits in 16 bits; an empty array returns the initial 0xFFFF.
		return crc;
	}

	/**
	 * The lowest length bytes of value, low byte first.
	 */
	public static byte[] toByteArray(int value, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			// Takes bits 8*i upward, so 0x1234 with length 2 gives {0x34, 0x12}; bytes past the
			// fourth repeat the shifted value.
			bytes[i] = (byte) (value >>> (8 * i));
		}
		return bytes;
	}
}
