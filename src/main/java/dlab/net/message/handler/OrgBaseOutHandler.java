/*
 * Sends a request to an organisation and reads its reply. If the instance has both a standard id
 * and a message id, pack first converts a standard map into the organisation's layout. It then
 * validates, maps codes, marshals under "me$$sage_send", stores the bytes and map on the instance
 * and logs the request. executeService copies a uid from the map onto the instance and sends
 * through GatewayManager. If a response id is configured, it puts the instance's result buffer
 * under "me$$sage_receive". unpack then logs, parses, validates and converts that reply to the
 * standard layout. pack sets the health flag that unpack reads, so the calls must follow that
 * order.
 */
package dlab.net.message.handler;

import dlab.core.exception.SysException;
import dlab.core.exception.TimeoutException;
import dlab.core.util.MapUtil;
import dlab.core.util.StringUtil;
import dlab.net.core.context.MessageInstance;
import dlab.net.gateway.service.GatewayManager;
import dlab.net.log.MessageInstanceLogger;
import dlab.net.message.common.CodeMapper;
import dlab.net.message.common.MessageValidator;
import dlab.net.message.data.ByteMessageBuf;
import dlab.net.message.generator.Marshaller;
import dlab.net.message.parser.UnMarshaller;
import dlab.net.message.transform.MessageTransform;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OrgBaseOutHandler.
 * <p>
 * Declare parent class for Outbound Message Handler
 * </p>
 *
 */
public class OrgBaseOutHandler extends BaseOutHandler {
	private static final Logger log = LoggerFactory.getLogger(OrgBaseOutHandler.class);
	/**
	 * Set in pack after the request is built; unpack reads it to decide whether to log the reply.
	 */
	protected boolean isHealthMessage;

	@Override
	public Map<Object, Object> pack(MessageInstance instance, Map<Object, Object> msgMap) throws Exception {

		// 표준전문 처리
		msgMap = checkStdMessage(stdMessageId, msgMap);

		if (StringUtil.isNotEmpty(instance.getStdMessageId())) {
			// 실전문 송신
			if (StringUtil.isNotEmpty(instance.getMessageId())) {
				msgMap = MessageTransform.transform("STD", instance.getStdMessageId(), orgId, messageId, msgMap);
			}
		}

		// 전문검증
		msgMap = MessageValidator.checkMessage(messageId, orgId, msgMap);
		msgMap = CodeMapper.mapToOrgCode(messageId, orgId, msgMap);

		// 전문생성
		ByteMessageBuf messageBuf = Marshaller.marshall(messageId, orgId, msgMap);
		byte[] sendData = messageBuf.getBytes();
		msgMap.put("me$$sage_send", sendData);
		
		// 전문헤더세팅
		setHeaderInfo(instance, msgMap, orgId);
		// Re-read after setHeaderInfo so the request buffer, request map and log all carry the
		// header-adjusted bytes.
		sendData = (byte[]) msgMap.get("me$$sage_send");

		// 처리된 구조를 파라미터 전달
		instance.setRequestBuf(new ByteMessageBuf(sendData));
		instance.setRequestMap(msgMap);

		setOrgGuid(instance, msgMap);
		isHealthMessage = checkHealthTrx(instance);
		
		if (!isHealthMessage || config.getBooleanValue("healthLogSkip") == false) {
			MessageInstanceLogger.getInstance().log(instance, msgMap, sendData, "Q", "O", "0000");
		}
		return msgMap;
	}

	@Override
	public Map<Object, Object> executeService(MessageInstance instance, Map<Object, Object> msgMap) throws Exception {
		log.info("###### 전문 송신 ##########");
		setMessageUid(instance, msgMap);
		GatewayManager.getInstance().sendMessage(instance);

		// A TimeoutException from this block may reset the gateway timeout and is rethrown as is;
		// any other throwable is replaced by SysException ERM21002.
		try {
			if (StringUtil.isNotEmpty(resMessageId)) {
				// 응답수신 후 전송전문의 송수신 결과 정보로 응답 전문을
				// 처리할 수 있도록 전송전문객체에 저장해준다.
				msgMap.put("me$$sage_receive", (byte[]) instance.getResultBuf());
			}
		} catch (TimeoutException te) {
			checkResetGateway(instance);
			throw te;
		} catch (Throwable t) {
			throw new SysException("ERM21002", "전문수신오류");
		}
		return msgMap;
	}

	/**
	 * Does nothing when the instance or its gateway is null; the info log runs whenever info is
	 * enabled, but the reset runs only when timeoutReset is true.
	 */
	private void checkResetGateway(MessageInstance instance) {
		if (instance != null) {
			if (instance.getGateway() != null) {

				if (log.isInfoEnabled()) {
					log.info("--------------------------------------------------------------------");
					log.info("-- Timeout Reset check, GW=[{}], SYSTEM=[{}]", instance.getGateway().getGwId(), instance.getGateway().getSystemId());
					log.info("--------------------------------------------------------------------");
				}

				if (config.getBooleanValue("timeoutReset")) {
					instance.getGateway().resetTimeout();
				}
			}
		}
	}

	/**
	 * The uidField setting names the map field holding the uid, e.g. uidField "TRX_NO" with map
	 * value " 123 " sets uid "123"; an empty setting or empty value leaves the instance uid as it
	 * was.
	 */
	public void setMessageUid(MessageInstance instance, Map<Object, Object> msgMap) {
		String uidField = config.getValue("uidField");
		if (StringUtil.isNotEmpty(uidField)) {
			String uid = MapUtil.getStr(msgMap, uidField);
			if (StringUtil.isNotEmpty(uid)) {
				instance.setUid(uid.trim());
				if (log.isInfoEnabled()) {
					log.info("##########################################");
					log.info("## MessageInstance set UID : [{}]", uid);
					log.info("##########################################");
				}
			}
		}
	}

	@Override
	public Map<Object, Object> unpack(MessageInstance instance, Map<Object, Object> msgMap) throws Exception {
		// No response id means a one-way send, so the map comes back unparsed and unlogged.
		if (StringUtil.isEmpty(resMessageId)) {
            return msgMap;
        }

		// 수신전문로깅
		if (!isHealthMessage || config.getBooleanValue("healthLogSkip") == false) {
			MessageInstanceLogger.getInstance().log(instance, msgMap, (byte[]) msgMap.get("me$$sage_receive"), "S", "O", "0000");
		}

		// 응답전문파싱
		msgMap = UnMarshaller.unMarshall(resMessageId, orgId, msgMap);
		msgMap = MessageValidator.checkMessage(resMessageId, orgId, msgMap);
		// transform to STD
		if (StringUtil.isNotEmpty(instance.getStdResMessageId())) {
			if (StringUtil.isNotEmpty(instance.getResMessageId())) {
				msgMap = MessageTransform.transform(orgId, resMessageId, "STD", instance.getStdResMessageId(), msgMap);
			}
		}
		return msgMap;
	}

	public boolean isHealthMessage() {
		return isHealthMessage;
	}

	public void setHealthMessage(final boolean isHealthMessage) {
		this.isHealthMessage = isHealthMessage;
	}
}
