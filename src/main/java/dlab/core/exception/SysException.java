/*
 * Unchecked exception that carries an optional error code next to its message; the constructors
 * without a code leave errorCode null.
 */
package dlab.core.exception;

/**
 * 시스템 공통 예외 (unchecked). 코드와 메시지를 가진다.
 */
public class SysException extends RuntimeException {

	private final String errorCode;

	public SysException(String message) {
		this(null, message);
	}

	public SysException(String code, String message) {
		super(message);
		this.errorCode = code;
	}

	public SysException(String message, Throwable cause) {
		this(null, message, cause);
	}

	public SysException(String code, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = code;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
