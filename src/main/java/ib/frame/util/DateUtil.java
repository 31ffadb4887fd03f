package ib.frame.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtil {

	/** Now, in a java.time pattern such as yyyyMMddHHmmss. */
	public static String getCurrentDateString(String pattern) {
		// Uses the default time zone. A bad pattern throws IllegalArgumentException.
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
	}
}
