/*
 * Handles one organisation's inbound request and its reply. unpack parses the received bytes,
 * calls setOrgGuid and checkHealthTrx, logs the request and validates it. When the instance has
 * both a standard id and a message id, unpack also converts the map to the standard layout.
 * executeService passes a copy of the map to BizClient under the handler's biz type and app id.
 * pack turns the reply back into the organisation's format, validates it, maps codes, marshals it
 * under "me$$sage_send" and logs it. pack reads the isHealthMessage flag that unpack sets, so both
 * must run on the same object in that order.
 */
package dlab.net.message.handler;

import dlab.core.biz.BizClient;
import dlab.core.util.MapUtil;
import dlab.core.util.StringUtil;
import dlab.net.core.context.MessageInstance;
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
import org.springframework.stereotype.Component;

/**
 * OrgBaseInHandler. (Default Base)
 * 
 */
@Component
public class OrgBaseInHandler extends BaseInHandler {
	private static final Logger log = LoggerFactory.getLogger(OrgBaseInHandler.class);

	protected boolean isHealthMessage;

	@Override
	public Map<Object, Object> unpack(MessageInstance instance, Map<Object, Object> msgMap) throws Exception {

		// 전문파싱
		UnMarshaller.unMarshall(messageId, orgId, msgMap);

		setOrgGuid(instance, msgMap);

		// 전문수신로그
		isHealthMessage = checkHealthTrx(instance);
		// The log is skipped only for a health message when healthLogSkip is true; a health
		// message with healthLogSkip false is still logged.
		if (!isHealthMessage || config.getBooleanValue("healthLogSkip") == false) {
			MessageInstanceLogger.getInstance().log(instance, msgMap, (byte[]) msgMap.get("me$$sage_receive"), "Q", "I", "0000");
		}

		// 수신전문체크
		// ignore non-using field set
		MessageValidator.checkMessage(messageId, orgId, msgMap, false);

		// 수신전문을 표준전문으로 변환처리
		if (StringUtil.isNotEmpty(instance.getStdMessageId())) {
			if (StringUtil.isNotEmpty(instance.getMessageId())) {
				msgMap = MessageTransform.transform(orgId, messageId, "STD", instance.getStdMessageId(), msgMap);
			}
		}

		return msgMap;
	}

	@Override
	public Map<Object, Object> executeService(MessageInstance instance, Map<Object, Object> msgMap) throws Exception {

		// 업무연동 및 처리 - Biz Logic 연동
		Map<Object, Object> requestMap = MapUtil.cloneMap(msgMap);
		// BizClient receives a copy made by MapUtil.cloneMap, not msgMap itself, and its result
		// becomes the map that pack later gets.
		return BizClient.process(this.getBizType(), this.getBizAppId(), requestMap);
	}

	@Override
	public Map<Object, Object> pack(MessageInstance instance, Map<Object, Object> msgMap) throws Exception {

		msgMap = checkStdMessage(stdResMessageId, msgMap);

		// With no response message id, pack returns the map after the standard check only, so
		// nothing is marshalled, headed or logged.
		if (StringUtil.isEmpty(resMessageId)) {
            return msgMap;
        }

		// transform
		if (StringUtil.isNotEmpty(instance.getStdResMessageId())) {
			if (StringUtil.isNotEmpty(instance.getResMessageId())) {
				msgMap = MessageTransform.transform("STD", instance.getStdResMessageId(), orgId, resMessageId, msgMap);
			}
		}

		// 응답전문검증
		msgMap = MessageValidator.checkMessage(resMessageId, orgId, msgMap);
		msgMap = CodeMapper.mapToOrgCode(resMessageId, orgId, msgMap);

		// 전문생성
		ByteMessageBuf messageBuf = Marshaller.marshall(resMessageId, orgId, msgMap);

		byte[] sendData = messageBuf.getBytes();
		msgMap.put("me$$sage_send", sendData);
		// 응답전문헤더세팅
		setHeaderInfo(instance, msgMap, orgId);

		// Re-read after setHeaderInfo so the log records whatever bytes that call left under this
		// key, not the bare marshalled ones.
		sendData = (byte[]) msgMap.get("me$$sage_send");

		// 송신전문로깅
		if (!isHealthMessage || config.getBooleanValue("healthLogSkip") == false) {
			MessageInstanceLogger.getInstance().log(instance, msgMap, sendData, "S", "I", "0000");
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
