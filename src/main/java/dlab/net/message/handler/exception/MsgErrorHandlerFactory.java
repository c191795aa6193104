package dlab.net.message.handler.exception;

import dlab.core.util.StringUtil;

import org.springframework.beans.BeanUtils;

/**
 * MessageErrorHandlerFactory. 세팅된 설정정보에 의해 전문 오류처리 Handler 생성 
 *   - 처리되지 않은 exception 을 처리하기 위한 기본 class를 세팅하도록 한다.
 *
 */
public class MsgErrorHandlerFactory {
	
	/**
	 * An empty clazz gives the default BaseMsgErrorHandler. Otherwise orgId "F", "L" or "S"
	 * returns null, and any other orgId loads clazz by name; it must extend BaseMsgErrorHandler
	 * and have a no-argument constructor. A null orgId with a non-empty clazz throws
	 * NullPointerException in the switch.
	 */
	public static BaseMsgErrorHandler getMsgErrorHandler(String clazz, String orgId)throws Exception {

		BaseMsgErrorHandler handler = null;

		if (StringUtil.isEmpty(clazz)) {
			// 설정값이 없는 경우 default Class 생성
			handler = BeanUtils.instantiateClass(BaseMsgErrorHandler.class);
		} else {
			switch (orgId) {
			case "F":
			case "L":
			case "S":
				break;
			default:
				handler = (BaseMsgErrorHandler) Class.forName(clazz).newInstance();
				break;
			}
		}
		return handler;
	}

	public static BaseMsgErrorHandler getMsgErrorHandlerClass(Class<? extends BaseMsgErrorHandler> clazz){
		return BeanUtils.instantiateClass(clazz);
	}
}
