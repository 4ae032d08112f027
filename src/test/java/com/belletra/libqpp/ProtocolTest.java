package com.belletra.libqpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The unit's protocol rules the jobs rest on: frame CRCs and the fields of a record. */
public class ProtocolTest {

	/** A record as MainActivity collects it: temperature 77, 10000 W, 00:05:30 on 21 June 2016, 12.8 V, flags 80 21, frames 3 and 5. */
	private static final String RECORD = "FE EF 00 4D 10 27 00 21 06 16 30 05 80 00 21 80 03 05 00 00 FD DF ";

	/** CRC16 gives the CRCs, low byte first, that MainActivity's fixed commands carry. */
	@Test
	public void crcOfTheFixedCommands() {
		// Each pair is the CRC16 of the bytes before it, low byte first. The connect frame written
		// in BluetoothLeServiceTest carries 99 50.
		assertEquals("99 50", crc(0xFE, 0xEF, 0x02, 0x01, 0x00)); // connect
		assertEquals("41 A8", crc(0xFE, 0xEF, 0x01, 0x03)); // live record
		assertEquals("C1 AA", crc(0xFE, 0xEF, 0x01, 0x05)); // history
		assertEquals("81 AB", crc(0xFE, 0xEF, 0x01, 0x06)); // disconnect
		assertEquals("00 6F", crc(0xFE, 0xEF, 0x01, 0x08)); // serial
	}

	/** Fields low byte first, "UPS" above 9999, the 16 flags high byte first, the frames, the history line. */
	@Test
	public void recordFields() {
		assertEquals("77", QppBLEOrder.getTemp(RECORD));
		assertEquals("UPS", QppBLEOrder.getPower(RECORD));
		// 0x270F = 9999 is the largest power shown as a number; 10 27, read low byte first as
		// 0x2710 = 10000, turns into UPS.
		assertEquals("9999", QppBLEOrder.getPower(RECORD.replace("10 27", "0F 27")));
		// getHexPower keeps the number even above 9999.
		assertEquals("10000", QppBLEOrder.getHexPower(RECORD));
		assertEquals("12.8", QppBLEOrder.getVol(RECORD));
		StringBuilder flags = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			flags.append(QppBLEOrder.isShow(RECORD, i) ? 1 : 0);
		}
		// The flags are read from the top bit down: 0x80 sets flag 0, and 0x21 sets flags 10 and
		// 15.
		assertEquals("1000000000100001", flags.toString());
		assertEquals(3, QppBLEOrder.getOutputFrame(RECORD));
		assertEquals(5, QppBLEOrder.getBatteryFrame(RECORD));
		// Line order: temperature, power, time, voltage, the 16 flags, output frame, battery
		// frame.
		assertEquals("77,10000,2016-06-21 00:05:30,12.8,1,0,0,0,0,0,0,0,0,0,1,0,0,0,0,1,3,5", QppBLEOrder.tohistory(RECORD));
	}

	/** toTestTime writes the hours 0 and 12 as 12, and Date1BeforeDate2 reads them back. */
	@Test
	public void twelveOClock() {
		// Time bytes run hour, day, month, year, second, minute, so 00 21 06 16 30 05 is 00:05:30
		// on 21 June 2016.
		assertEquals("12:05 AM 06/21/2016", QppBLEOrder.toTestTime(RECORD));
		assertEquals("12:05 PM 06/21/2016", QppBLEOrder.toTestTime(RECORD.replace("00 21 06", "12 21 06")));
		assertEquals("01:05 PM 06/21/2016", QppBLEOrder.toTestTime(RECORD.replace("00 21 06", "13 21 06")));
		// 12 AM must read as hour 0 to come before 01 AM.
		assertTrue(QppBLEOrder.Date1BeforeDate2("12:05 AM 06/21/2016", "01:05 AM 06/21/2016"));
	}

	private static String crc(int... frame) {
		byte[] bytes = new byte[frame.length];
		for (int i = 0; i < frame.length; i++) {
			bytes[i] = (byte) frame[i];
		}
		byte[] crc = CRC16.toByteArray(CRC16.calcCrc16(bytes), 2);
		// %X prints a Byte unsigned, so 0x99 shows as 99, not as a negative number.
		return String.format("%02X %02X", crc[0], crc[1]);
	}
}
