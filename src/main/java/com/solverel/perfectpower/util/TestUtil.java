/*
 * Builds the clock-setting command from the phone's current time.
 */
package com.solverel.perfectpower.util;

import java.util.Calendar;

/**
 * 设备对时指令
 */
public class TestUtil {

	/**
	 * 手机当前时间：FE EF 07 02 + BCD 时 日 月 年 秒 分（设备记录中的顺序）
	 */
	public static byte[] getSystemTime() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1; the year keeps two digits, so 2016 becomes
		// 16 and encodes as 0x16.
		return new byte[] { (byte) 0xFE, (byte) 0xEF, 0x07, 0x02,
				bcd(c.get(Calendar.HOUR_OF_DAY)), bcd(c.get(Calendar.DAY_OF_MONTH)),
				bcd(c.get(Calendar.MONTH) + 1), bcd(c.get(Calendar.YEAR) % 100),
				bcd(c.get(Calendar.SECOND)), bcd(c.get(Calendar.MINUTE)) };
	}

	private static byte bcd(int value) {
		// Tens go to the high nibble and units to the low one, so 45 becomes 0x45; only values
		// from 0 to 99 fit.
		return (byte) ((value / 10) << 4 | value % 10);
	}
}
