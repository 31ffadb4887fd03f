package ib.frame.util;

import ib.frame.crypto.MDUtil;

public class StringUtil {

	/** The string without its trailing white space. */
	public static String rtrim(String str) {
		// A null str throws NullPointerException.
		return str.stripTrailing();
	}

	/** "" for null. */
	public static String nvl(String str) {
		return (str == null) ? "" : str;
	}

	/** Lower-case hex of the MD5 digest. */
	public static String getMD5HexString(byte[] data) {
		return MDUtil.digestHex("MD5", data);
	}

	/**
	 * An empty date gives now, in an Oracle-style pattern such as YYYYMMDDhhmiss (hh is the 24-hour
	 * hour, mi the minutes); any other date is returned as it is.
	 */
	public static String getToDate(String date, String pattern) {
		// Only null or "" counts as empty. Blank text is returned unchanged.
		if (date != null && !date.isEmpty()) {
			return date;
		}
		// Example: YYYYMMDDhhmiss becomes yyyyMMddHHmmss.
		return DateUtil.getCurrentDateString(pattern.replace("YYYY", "yyyy").replace("DD", "dd")
				.replace("hh", "HH").replace("mi", "mm"));
	}
}
