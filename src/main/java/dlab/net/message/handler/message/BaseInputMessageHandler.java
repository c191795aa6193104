/*
 * Entry point for raw bytes arriving from a gateway. setInboundData binds the bytes to the header
 * decoder and works out the message id and uid, using the health fields when the message is a
 * health check. It then looks up the listener transaction mapping and the transaction and copies
 * their ids into fields. doMessageProcess picks an inbound handler for the organisation and
 * transaction type, builds a message instance carrying the raw request and runs that handler.
 * getErrorResponse turns a failure into an error reply built from the same received bytes. The
 * fields hold per-message state, so gateway, config, headerDecoder and recvData must be set before
 * setInboundData, and setInboundData must run before the other two.
 */
package dlab.net.message.handler.message;

import dlab.core.code.CodeManager;
import dlab.core.exception.SysException;
import dlab.core.model.db.code.CodeGroup;
import dlab.core.model.db.message.ListenerTrxMapping;
import dlab.core.model.db.trx.Trx;
import dlab.core.util.ErrorUtil;
import dlab.core.util.MapUtil;
import dlab.core.util.StringUtil;
import dlab.net.core.context.GatewayConfig;
import dlab.net.core.context.MessageCoreContext;
import dlab.net.core.context.MessageInstance;
import dlab.net.core.context.SystemInfo;
import dlab.net.gateway.BaseGateway;
import dlab.net.gateway.util.codec.HeaderDecoder;
import dlab.net.message.data.ByteMessageBuf;
import dlab.net.message.generator.Marshaller;
import dlab.net.message.handler.BaseMsgHandler;
import dlab.net.message.handler.MsgHandlerFactory;
import dlab.net.message.parser.UnMarshaller;
import dlab.net.message.util.MessageUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * BaseInputMessageHandler.
 * <p>
 * Base handler for messages received through a gateway
 */
@Component
public class BaseInputMessageHandler {

	private static final Logger log = LoggerFactory.getLogger(BaseInputMessageHandler.class);

	protected BaseGateway gateway;
	protected SystemInfo system;
	protected GatewayConfig config;
	protected String gwId;
	/**
	 * Stored by setInboundData only after a message id is found; getErrorResponse makes a fresh
	 * map when this is still null.
	 */
	protected Map<Object, Object> dataMap;
	protected ListenerTrxMapping trxMapping;
	/**
	 * Null until doMessageProcess assigns it, so the setConnectorMapping call inside
	 * setInboundData receives this field's earlier value, null on a fresh object.
	 */
	protected MessageInstance messageInstance;
	protected String messageId;
	protected String orgId;
	protected String trxId;
	protected String bizAppId;
	protected String bizType;
	protected String uid;
	protected Trx trx;
	protected String targetTrxId;
	protected String targetOrgId;
	protected boolean isHealthMessage;
	/**
	 * Raw received bytes, set through the one-argument constructor or setRecvData before
	 * setInboundData.
	 */
	protected byte[] recvData;
	protected HeaderDecoder headerDecoder;

	/**
	 * Both constructors call setGatewayConfig, an empty hook here; an override runs before the
	 * subclass's own field initialisers.
	 */
	public BaseInputMessageHandler() {
		setGatewayConfig();
	}

	public BaseInputMessageHandler(Object recvData) {
		this.recvData = (byte[]) recvData;
		setGatewayConfig();
	}

	public void setGatewayConfig(){
	}

	public Map<Object, Object> setInboundData(Map<Object, Object> dataMap) throws Exception {
		try {

			if(log.isInfoEnabled()){
				log.info("setInboundData start.");
			}
			// Must come first because every id and uid lookup below reads the decoder, not the
			// array passed in.
			headerDecoder.setData(recvData); // headerDecoder 에 수신전문 바인딩

			if (gateway != null) {
				gateway.gwlog(recvData, "Q", config.getIoType());
			}

			// 수신전문 원본 저장
			dataMap.put("me$$sage_receive", recvData);

			// health 체크 전문이 있는 경우
			if (gateway.isHealthCheck()) {
				// Health detection runs only when the gateway has health checks on; a match
				// switches the id and uid lookups to the health header fields.
				String key = config.getValue("healthCheckKey");
				if (MessageUtil.isHealthMessage(dataMap, key, "I")) {
					setHealthMessage(true);
					messageId = getHealthMessageId(recvData).trim();
				}
			}

			// A missing regular id becomes "" here, so the empty check below rejects it with
			// ERM00003.
			if (!isHealthMessage()) {
				messageId = StringUtil.nvl(getMessageId(recvData), "").trim();
			}

			if (StringUtil.isEmpty(messageId)) {
                throw new SysException("ERM00003", " 거래종류(messageId) 오류(null)");
            }

			// Assigned only after the id check passes, so an earlier failure leaves the previous
			// dataMap field in place.
			this.dataMap = dataMap;

			dataMap.put("me$$ageId", messageId);

			if (isHealthMessage()){
				uid = StringUtil.nvl(getHealthUid(recvData), "").trim();
			}
			else{
                uid = StringUtil.nvl(getUid(recvData), "").trim();
            }

			// Keyed by gateway id and message id; the org, trx, biz and target ids copied from it
			// drive the rest of the flow.
			trxMapping = MessageCoreContext.getInstance().getTrxMapping(gateway.getGwId(), messageId);
			if (trxMapping == null) {
                throw new SysException("ERM00002", "거래매핑정보 오류. messageId=[" + messageId + "]");
            }

			orgId = trxMapping.getOrgId();
			trxId = trxMapping.getTrxId();
			bizAppId = trxMapping.getBizAppId();
			bizType = trxMapping.getBizType();
			targetTrxId = trxMapping.getTargetTrxId();
			targetOrgId = trxMapping.getTargetOrgId();

			trx = MessageCoreContext.getInstance().getTrx(trxId);
			if (trx == null) {
                throw new SysException("ERM00003", trxId + " 거래정보 오류(null)");
            }

			setConnectorMapping(this.messageInstance, recvData);

		} catch(Exception e){
			throw e;
		}
		return dataMap;
	}

	/**
	 * Reads the id from the decoder and ignores recvData; a null header id is returned as "",
	 * never null.
	 */
	public String getMessageId(final byte[] recvData) throws Exception {
		String mId = StringUtil.nvl(headerDecoder.getMsgId(), "" );

		if(log.isInfoEnabled()){
			log.info("## messageId : {}", mId);
		}
		return mId;
	}

	public String getHealthMessageId(final byte[] recvData) throws Exception {
		String hmId = StringUtil.nvl(headerDecoder.getHealthMessageId(), "");
		if(log.isInfoEnabled()){
			log.info("## health messageId : {}", hmId);
		}
		return hmId;
	}

	public String getUid(final byte[] recvData) throws Exception {
		return headerDecoder.getMessageUID();
	}

	public String getHealthUid(final byte[] recvData) throws Exception {
		return headerDecoder.getHealthMessageUID();
	}

	public void setConnectorMapping(final MessageInstance messageInstance, final byte[] recvData) {
	}

	/**
	 * Needs orgId, trx and trxMapping from setInboundData; without that call trx is null and
	 * trx.getTrxType() throws NullPointerException.
	 */
	public Map<Object, Object> doMessageProcess(Map<Object, Object> dataMap) throws Throwable {
		try {
			// Importing 분기
			BaseMsgHandler messageHandler = MsgHandlerFactory.getInHandler(orgId, trx.getTrxType(), "I");

			messageHandler.setBizAppId(trxMapping.getBizAppId());
			messageHandler.setBizType(trxMapping.getBizType());

			// 중계시 대상 거래정보 전달
			dataMap.put("_$targetOrgId", targetOrgId);
			dataMap.put("_$targetTrxId", targetTrxId);

			messageInstance = MessageCoreContext.getInstance().getMessageInstance(orgId, trxId, "I");

			// Built from the map's stored raw bytes, so a caller that replaced "me$$sage_receive"
			// changes what the handler sees.
			ByteMessageBuf buf = new ByteMessageBuf((byte[]) dataMap.get("me$$sage_receive"));
			messageInstance.setRequestBuf(buf);

			// Health flag, uid and request id are copied only when set, so otherwise the instance
			// keeps its own values.
			if(isHealthMessage()){
				messageInstance.setHealthTrx(true);
			}

			if (StringUtil.isNotEmpty(uid)) {
				messageInstance.setUid(uid);
			}

			if (StringUtil.isNotEmpty(messageId)) {
				messageInstance.setReqIdCode(messageId);
			}

			dataMap = messageHandler.process(messageInstance, dataMap);

		}catch(Throwable e){
			throw e;
		}
		return dataMap;
	}

	public void setHeaderDecoder(final HeaderDecoder headerDecoder) {
		this.headerDecoder = headerDecoder;
	}

	/**
	 * Config gives default values for the error message id and field names. If the code group
	 * named by errMsgCodeGroup exists, codes keyed by prefix plus message id replace all three:
	 * for message id "A100" they are read from "MSG_ID_A100", "ERR_CODE_A100" and "ERR_MSG_A100".
	 * When bytes, an error id and an org id are all present, the bytes are parsed in the error
	 * layout. The error code and text are then written into the named fields and the remarshalled
	 * bytes are returned.
	 */
	public byte[] getErrorResponse(Throwable t) throws Throwable {
		String errMsgId = config.getValue("errMsgId");
		String errCodeField = config.getValue("errCodeField");
		String errMessageField = config.getValue("errMsgField");
		String errMsgCodeGroup = config.getValue("errMsgCodeGroup");
		String srcOrgId = orgId;

		// 전문ID별 에러매핑 코드 접두어
		String MSG_ID_PREFIX = "MSG_ID_";
		String ERR_CODE_PREFIX = "ERR_CODE_";
		String ERR_MSG_PREFIX = "ERR_MSG_";

		if (dataMap == null) {
			dataMap = MapUtil.createMapWithContext(LinkedHashMap.class);
		}

		// orgId 가 없으면 설정값 사용
		if(StringUtil.isEmpty(srcOrgId)){
			srcOrgId = config.getValue("srcOrgId");
		}

		// Uses the bytes bound to the decoder; a null or empty result goes straight to rethrowing
		// t.
		byte[] recv = headerDecoder.getData();

		if (recv != null && recv.length > 0) {

			if (StringUtil.isNotEmpty(errMsgCodeGroup) && StringUtil.isNotEmpty(srcOrgId)) {
				// Error Message Id 별로 분리하여, 매핑처리한다.
				CodeGroup codeGroup = CodeManager.getInstance().getCodeGroup(errMsgCodeGroup);
				if (codeGroup != null) {
					// Message Id 별로 매핑처리
					errMsgId = codeGroup.getCode(MSG_ID_PREFIX + StringUtil.nvl(messageId, ""));
					errCodeField = codeGroup.getCode(ERR_CODE_PREFIX + StringUtil.nvl(messageId, ""));
					errMessageField = codeGroup.getCode(ERR_MSG_PREFIX + StringUtil.nvl(messageId, ""));
				}
			}

			if (log.isInfoEnabled()) {
				log.info("========================= Error Process Start ============================");

				log.info("== ERROR_MESSAGE_ID : {}", errMsgId);
				log.info("== ERROR_CODE_FIELD : {}", errCodeField);
				log.info("== ERROR_MESSAGE_FIELD : {}", errMessageField);
				log.info("== SRC_ORG_ID : {}", srcOrgId);
			}
			if (StringUtil.isNotEmpty(errMsgId) && StringUtil.isNotEmpty(srcOrgId)) {

				dataMap.put("me$$sage_receive", recv); // -- 전문바인딩
				// Parsed into dataMap, so fields of the received message fill the error reply
				// before the code and text fields are written over.
				dataMap = UnMarshaller.unMarshall(errMsgId, srcOrgId, dataMap, true); // -- ORG 전문 파싱

				if (StringUtil.isNotEmpty(errCodeField)) {
					dataMap.put(errCodeField, ErrorUtil.getErrorCode(t));
				}

				if (StringUtil.isNotEmpty(errMessageField)) {
					dataMap.put(errMessageField, ErrorUtil.getErrorMessage(t));
				}

				ByteMessageBuf byteMessageBuf = Marshaller.marshall(errMsgId, srcOrgId, dataMap); // -- 에러 응답전문 생성
				return byteMessageBuf.getBytes();

			}
		}

		if (log.isInfoEnabled()) {
			log.info("========================= Error Process End ============================");
		}
		// Reached when there are no bytes, no error message id or no org id; the caller gets the
		// original throwable back.
		throw t;
	}

	public BaseGateway getGateway() {
		return gateway;
	}

	public void setGateway(final BaseGateway gateway) {
		this.gateway = gateway;
	}

	public SystemInfo getSystem() {
		return system;
	}

	public void setSystem(final SystemInfo system) {
		this.system = system;
	}

	public GatewayConfig getConfig() {
		return config;
	}

	public void setConfig(final GatewayConfig config) {
		this.config = config;
	}

	public String getGwId() {
		return gwId;
	}

	public void setGwId(final String gwId) {
		this.gwId = gwId;
	}

	public MessageInstance getMessageInstance() {
		return messageInstance;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(final String messageId) {
		this.messageId = messageId;
	}

	public String getOrgId() {
		return orgId;
	}

	public String getTrxId() {
		return trxId;
	}

	public void setTrxId(final String trxId) {
		this.trxId = trxId;
	}

	public String getBizAppId() {
		return bizAppId;
	}

	public void setBizAppId(final String bizAppId) {
		this.bizAppId = bizAppId;
	}

	public String getBizType() {
		return bizType;
	}

	public void setBizType(final String bizType) {
		this.bizType = bizType;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(final String uid) {
		this.uid = uid;
	}

	public Trx getTrx() {
		return trx;
	}

	public void setTrx(final Trx trx) {
		this.trx = trx;
	}

	public String getTargetTrxId() {
		return targetTrxId;
	}

	public void setTargetTrxId(final String targetTrxId) {
		this.targetTrxId = targetTrxId;
	}

	public String getTargetOrgId() {
		return targetOrgId;
	}

	public void setTargetOrgId(final String targetOrgId) {
		this.targetOrgId = targetOrgId;
	}

	public boolean isHealthMessage() {
		return isHealthMessage;
	}

	public void setHealthMessage(final boolean isHealthMessage) {
		this.isHealthMessage = isHealthMessage;
	}

	public byte[] getRecvData() {
		return recvData;
	}

	public void setRecvData(final byte[] recvData) {
		this.recvData = recvData;
	}
}
