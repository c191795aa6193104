package dlab.core.exception;

/**
 * 시스템 공통 예외 (unchecked). 코드와 메시지를 가진다. getMessage()는 메시지 텍스트만 돌려준다.
 */
public class SysException extends RuntimeException {

	private final String errorCode;
	private final String errorMessage;

	public SysException(String message) {
		this(null, message);
	}

	public SysException(String code, String message) {
		super(message);
		this.errorCode = code;
		this.errorMessage = message;
	}

	public SysException(String message, Throwable cause) {
		this(null, message, cause);
	}

	public SysException(String code, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = code;
		this.errorMessage = message;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
