package dlab.core.util;

import dlab.core.exception.SysException;

public class ErrorUtil {

	private static final String DEFAULT_ERROR_CODE = "ERS99999";

	private ErrorUtil() {
	}

	/** SysException 의 코드, 없으면 ERS99999 */
	public static String getErrorCode(Throwable t) {
		if (t instanceof SysException && ((SysException) t).getErrorCode() != null) {
			return ((SysException) t).getErrorCode();
		}
		return DEFAULT_ERROR_CODE;
	}

	/** SysException 은 메시지 그대로, 그 밖에는 메시지가 없으면 toString() */
	public static String getErrorMessage(Throwable t) {
		return t instanceof SysException || t.getMessage() != null ? t.getMessage() : t.toString();
	}
}
