package dlab.core.util;

public class StringUtil {

	private StringUtil() {
	}

	/** null 또는 "" 이면 true (trim 하지 않음). */
	public static boolean isEmpty(Object value) {
		return value == null || value.toString().isEmpty();
	}

	public static boolean isNotEmpty(Object value) {
		return !isEmpty(value);
	}

	public static boolean isNull(String value) {
		return isEmpty(value);
	}

	public static String nvl(String value) {
		return value == null ? "" : value;
	}

	/** null 또는 "" 이면 기본값. */
	public static String nvl(Object value, String defaultValue) {
		return isEmpty(value) ? defaultValue : value.toString();
	}

	public static String getString(Object value) {
		return value == null ? "" : value.toString();
	}

	/** 바이트 길이 기준으로 len 까지 왼쪽을 fill 로 채운다. 이미 길면 그대로. */
	public static String lPadding(String value, int len, char fill) {
		int gap = len - value.getBytes().length;
		return gap <= 0 ? value : String.valueOf(fill).repeat(gap) + value;
	}

	/** 바이트 길이 기준으로 len 까지 오른쪽을 fill 로 채운다. 이미 길면 그대로. */
	public static String rPadding(String value, int len, char fill) {
		int gap = len - value.getBytes().length;
		return gap <= 0 ? value : value + String.valueOf(fill).repeat(gap);
	}

	/** "1966.21" -> ["1966","21"], "1966" -> ["1966",""]. */
	public static String[] splitDouble(String value) {
		int idx = value.indexOf('.');
		if (idx < 0) {
			return new String[] { value, "" };
		}
		return new String[] { value.substring(0, idx), value.substring(idx + 1) };
	}

	/** 숫자 문자열 정리: 공백과 앞자리 0 제거, 부호 유지. " -001366.99" -> "-1366.99", "000" -> "0". */
	public static String parseNumberType(String value) {
		if (value == null) {
			return null;
		}
		String v = value.trim();
		boolean minus = v.startsWith("-");
		if (minus) {
			v = v.substring(1).trim();
		}
		int i = 0;
		while (i < v.length() - 1 && v.charAt(i) == '0' && v.charAt(i + 1) != '.') {
			i++;
		}
		v = v.substring(i);
		return minus ? "-" + v : v;
	}

	public static String arrayToString(byte[] data, int offset, int length) {
		return new String(data, offset, length);
	}
}
