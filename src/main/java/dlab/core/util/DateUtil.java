/*
 * Formats the current time or an epoch value with a SimpleDateFormat-style pattern through
 * commons-lang DateFormatUtils, using the default time zone. It also shifts a yyyyMMdd date by a
 * number of days.
 */
package dlab.core.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.time.DateFormatUtils;

public class DateUtil {

	private DateUtil() {
	}

	/** 오늘 (yyyyMMdd) */
	public static String getToday() {
		return getToday("yyyyMMdd");
	}

	public static String getToday(String pattern) {
		return getDateFormat(System.currentTimeMillis(), pattern);
	}

	public static String getTodayYyyyMMddHHmmss() {
		return getToday("yyyyMMddHHmmss");
	}

	/** epoch millis 를 SimpleDateFormat 패턴으로 변환 */
	public static String getDateFormat(long millis, String pattern) {
		return DateFormatUtils.format(millis, pattern);
	}

	/** yyyyMMdd 에 days(음수 가능)를 더한 yyyyMMdd */
	public static String getDateAdd(String yyyyMMdd, int days) {
		// BASIC_ISO_DATE reads and writes yyyyMMdd, and month and year roll over, so the last day
		// of a month plus 1 gives the first day of the next. Input in any other form throws
		// DateTimeParseException.
		return LocalDate.parse(yyyyMMdd, DateTimeFormatter.BASIC_ISO_DATE).plusDays(days)
				.format(DateTimeFormatter.BASIC_ISO_DATE);
	}
}
