/*
 * Default error hook: handleException does no recovery and rethrows the given throwable unchanged,
 * so the caller's failure propagates as it was.
 */
package dlab.net.message.handler.exception;

import dlab.net.core.context.MessageInstance;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * BaseMessageErrorHandler. 오류발생 후처리를 위한 기본 클래스
 *  
 */
@Component
public class BaseMsgErrorHandler {
	public void handleException(MessageInstance messageInstance,
		Map<Object, Object> msgMap, Throwable th, String processStep) throws Throwable {
		throw th;
	}
}
