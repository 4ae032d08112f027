/*
 * Decodes a fixed-layout text frame of hex bytes, each followed by one separator character, so
 * byte k sits at characters 3k to 3k+1. The getters read temperature, power, clock fields,
 * voltage, sixteen status flags and two frame counts from it. tohistory combines these getters
 * into one comma-separated record, and toTestTime reformats the clock fields into a 12-hour text
 * that Date1BeforeDate2 compares. GetBiosId turns a list of hex bytes into ASCII, and all methods
 * are static with no shared state.
 */
package com.belletra.libqpp;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QppBLEOrder {

	public static String getTemp(String data) {
		// Byte 3, read as an unsigned hex value.
		return "" + Integer.valueOf(data.substring(9, 11), 16);

	}

	public static String getPower(String data) {
		// Bytes 4 and 5 form a little-endian 16-bit value: bytes "10 27" give 0x2710 = 10000,
		// which exceeds 9999 and yields "UPS".
		int power = Integer.parseInt(data.substring(15, 17)
				+ data.substring(12, 14), 16);
		return power > 9999 ? "UPS" : String.valueOf(power);
	}

	public static String getHexPower(String data) {
		int power = Integer.parseInt(data.substring(15, 17)
				+ data.substring(12, 14), 16);
		return String.valueOf(power);
	}

	public static String getHH(String data) {
		// The clock getters return the two hex characters of their byte unchanged, without numeric
		// conversion.
		return data.substring(18, 20);
	}

	public static String getDD(String data) {
		return data.substring(21, 23);
	}

	public static String getMM(String data) {
		return data.substring(24, 26);
	}

	public static String getYY(String data) {
		return data.substring(27, 29);
	}

	public static String getSS(String data) {
		return data.substring(30, 32);
	}

	public static String getmm(String data) {
		return data.substring(33, 35);
	}

	public static String getVol(String data) {
		// Bytes 12 and 13, little-endian, in tenths: "E6 08" gives 0x08E6 = 2278, so 227.8.
		double voltage = Integer.parseInt(data.substring(39, 41)
				+ data.substring(36, 38), 16) / 10.0;
		return String.valueOf(voltage);
	}

	public static int getOutputFrame(String data) {
		// Byte 16 is parsed as decimal digits, not hex.
		return Integer.valueOf(data.substring(48, 50));
	}

	public static int getBatteryFrame(String data) {
		return Integer.valueOf(data.substring(51, 53));
	}

	/**
	 * 返回是否的单个状态
	 * 
	 * @param len
	 *            范围为 0-15
	 */
	public static boolean isShow(String data, int len) {
		// Bytes 15 then 14 give four hex digits, each expanded to four bits, so len 0 is the high
		// bit of byte 15 and len 15 the low bit of byte 14.
		String allshow = data.substring(45, 47)
				+ data.substring(42, 44);
		DecimalFormat df = new DecimalFormat("0000");
		StringBuffer show = new StringBuffer();
		for (int i = 0; i < allshow.length(); i++) {
			String test = Integer.toBinaryString(Integer.valueOf(
					allshow.substring(i, i + 1), 16));
			// The binary string is read as a decimal number so the 0000 pattern can left-pad it:
			// "101" becomes "0101".
			show.append(df.format(Integer.valueOf(test)));
		}
		String myshow;
		if (len == show.length() - 1)
			myshow = show.substring(len);
		else
			myshow = show.substring(len, len + 1);
		return "1".equals(myshow);

	}

	public static String tohistory(String data) {
		StringBuffer sb = new StringBuffer();
		sb.append(getTemp(data)).append(",")
				.append(getHexPower(data)).append(",")
				.append("20" + getYY(data) + "-" + getMM(data) + "-" + getDD(data) + " " + 
		    	         	getHH(data) + ":" + getmm(data) + ":" + getSS(data)).append(",")
				.append(getVol(data)).append(",");
		String allshow = data.substring(45, 47)
				+ data.substring(42, 44);
		DecimalFormat df = new DecimalFormat("0000");
		StringBuffer show = new StringBuffer();
		for (int i = 0; i < allshow.length(); i++) {
			String test = Integer.toBinaryString(Integer.valueOf(
					allshow.substring(i, i + 1), 16));
			show.append(df.format(Integer.valueOf(test)));
		}
		// Each of the 16 flag bits becomes its own field, so a record has 22 fields: temperature,
		// power, timestamp, voltage, 16 flags and two frame counts.
		for (int x = 0; x < (show.length() - 1); x++) {
			sb.append(show.substring(x, x + 1)).append(",");
		}
		sb.append(show.substring(show.length() - 1)).append(",");
		sb.append(getOutputFrame(data)).append(",")
				.append(getBatteryFrame(data));
		return sb.toString();
	}

	public static String toTestTime(String timeStr)
	{
		String ctime = null;
				
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			Date date = df.parse("20" + getYY(timeStr) + "-" + getMM(timeStr) + "-" + getDD(timeStr) + " " + 
	    	         getHH(timeStr) + ":" + getmm(timeStr));
			
			// The KK hour runs 0-11, so 13:05 becomes "01:05 PM", and noon or midnight starts with
			// "00", which is rewritten to "12".
			SimpleDateFormat sdf = new SimpleDateFormat("KK:mm a MM/dd/yyyy", Locale.ENGLISH);
			ctime = sdf.format(date);
			if (ctime.substring(0,2).equals("00"))
			{
				ctime = ctime.replaceFirst("00", "12");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Stays null when the clock fields fail to parse.
		return ctime; 
	}
	
		
	public static String GetBiosId(String biosdata){
		String[] tobyte = biosdata.split(" ");
		// Holds at most ten bytes; fewer tokens leave the trailing slots zero.
		byte[] bioshexbyte = new byte[10];
		// 切分字符串 从16进制转换为byte型
		for (int i = 0; i < tobyte.length; i++) {
			bioshexbyte[i] = (byte) (Integer.parseInt(tobyte[i], 16) & 0xff);
		}
		try {
			// byte转换为String型
			biosdata = new String(bioshexbyte, "ASCII");

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		
		// If decoding throws, the input string is returned unchanged.
		return biosdata;
	}
	
    public static boolean Date1BeforeDate2(String date1, String date2){
    	boolean bBefor = false;
    	
        // Restores the "00" hour form that the KK pattern produces, undoing the substitution made
        // by toTestTime before parsing.
        if (date1.substring(0, 2).equals("12")) {
			date1 = date1.replaceFirst("12", "00");
		}
        if (date2.substring(0, 2).equals("12")) {
        	date2 = date2.replaceFirst("12", "00");
		}
    	
        SimpleDateFormat fmt =
              new SimpleDateFormat("KK:mm a MM/dd/yyyy", Locale.ENGLISH);
        try{
           Date dt1 = fmt.parse(date1);
           Date dt2 = fmt.parse(date2);
           bBefor = dt1.before(dt2);
          }catch (ParseException e) {
             e.printStackTrace();
          }
        // False when either text fails to parse or the two times are equal.
        return bBefor;
   }

}
