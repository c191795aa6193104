package dlab.core.util;

public class NumberUtils {

	private NumberUtils() {
	}

	/** Number 또는 숫자 문자열을 int 로. null 이나 변환 불가는 0 */
	public static int getInt(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
