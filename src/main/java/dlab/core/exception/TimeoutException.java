package dlab.core.exception;

/**
 * 응답 대기 시간 초과.
 */
public class TimeoutException extends SysException {

	public TimeoutException(String code, String message) {
		super(code, message);
	}
}
