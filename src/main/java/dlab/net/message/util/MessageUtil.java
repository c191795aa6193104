/*
 * Static helpers for a message gateway that frames, inspects and checks messages. setHeaderLength
 * frames a byte message by writing its length as zero-padded ASCII decimal, either over the
 * message's own bytes or into space added in front. The health-check helpers read the raw bytes a
 * message map holds under "me$$sage_send" or "me$$sage_receive". Other helpers build a header
 * decoder from gateway settings, queue a gateway error notice, copy a code group into a message
 * map, and check field ids against a message structure and its parents. The only shared state is
 * the logger.
 */
package dlab.net.message.util;

import dlab.core.code.CodeManager;
import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.model.db.monitor.MonitorHis;
import dlab.core.queue.AsyncQueue;
import dlab.core.queue.AsyncQueueManager;
import dlab.core.util.MapUtil;
import dlab.core.util.StringUtil;
import dlab.net.config.NetConfigUtil;
import dlab.net.core.context.GatewayConfig;
import dlab.net.core.context.HandlerConfig;
import dlab.net.core.context.MessageInstance;
import dlab.net.gateway.BaseGateway;
import dlab.net.gateway.util.codec.HeaderDecoder;
import dlab.net.gateway.util.codec.JsonMsgHeaderDecoder;
import dlab.net.gateway.util.codec.MsgHeaderDecoder;
import dlab.net.message.MessageFieldPool;
import dlab.net.message.MessageStructure;
import dlab.net.message.MessageStructurePool;
import dlab.net.message.data.MessageField;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP Framming Message Util
 */
public class MessageUtil {
    private final static Logger	log	= LoggerFactory.getLogger(MessageUtil.class);

    /**
     * TCP Framming Header에서 길이값을 설정하는 Method
     * 
     * @param message
     *            (전송데이터)
     * @param lengthFieldLength
     *            (길이영역 사이즈)
     * @return
     */
    public static byte[] setHeaderLength(final byte[] message, final int lengthFieldLength) {
        // Uses offset 0, length excluded, nothing prepended, so the first lengthFieldLength bytes
        // are overwritten. Example: a 20-byte message with a 4-byte field gets "0016" in bytes 0
        // to 3.
        return setHeaderLength(message, 0, lengthFieldLength, false, false);
    }

    /**
     * TCP Framming Header에서 길이값을 설정하는 Method
     * 
     * @param message
     *            (전송데이터)
     * @param lengthFieldOffset
     *            (길이 위치 offset)
     * @param lengthFieldLength
     *            (길이영역 사이즈)
     * @param isLengthFieldInclude
     *            (길이값포함 여부)
     * @param isLengthFieldAdd
     *            (길이영역을 메시지 앞에 추가할지 여부)
     * @return
     */
    public static byte[] setHeaderLength(final byte[] message, final int lengthFieldOffset,
            final int lengthFieldLength, final boolean isLengthFieldInclude, final boolean isLengthFieldAdd) {
        // length becomes the output array size, while headerLen is the number written into the
        // length field.
        int length = message.length;
        int headerLen = message.length;

        // Example with a 10-byte message and a 4-byte field: add and include gives a 14-byte array
        // holding "0014"; add only gives "0010"; neither gives a 10-byte array holding "0006".
        if (isLengthFieldAdd) {
            length += lengthFieldLength;
            if (isLengthFieldInclude) {
                headerLen = length;
            }
        } else {
            if (isLengthFieldInclude == false) {
                headerLen -= lengthFieldLength;
            }
        }

        // 전송 데이터 Byte 배열 선언
        byte[] sendData = new byte[length];
        // 데이터 길이 인덱스 설정
        String totalLengthValue = StringUtil.lPadding(Integer.toString(headerLen), lengthFieldLength, '0');

        // Console mode logs the framing inputs before any copying.
        if (NetConfigUtil.messageConsoleMode()) {
            if (log.isInfoEnabled()) {
                log.info("## message length : {}", length);
                log.info("## lengthFieldOffset : {}", lengthFieldOffset);
                log.info("## lengthFieldLength : {}", lengthFieldLength);
                log.info("## isLengthFieldInclude : {}", isLengthFieldInclude);
                log.info("## isLengthFieldInclude : {}", isLengthFieldInclude);
                log.info("## totalLength : {}", totalLengthValue);
            }
        }

        // When adding, the body is shifted right by lengthFieldLength so the free bytes sit at
        // index 0; the length digits are then copied to lengthFieldOffset.
        if (isLengthFieldAdd) {
            // Body 데이터 복사
            System.arraycopy(message, 0, sendData, lengthFieldLength, message.length);
        } else {
            // Without adding, the whole message is copied and the length digits overwrite whatever
            // bytes lie at lengthFieldOffset.
            System.arraycopy(message, 0, sendData, 0, length);
        }

        // 길이데이터 추가
        System.arraycopy(totalLengthValue.getBytes(), 0, sendData, lengthFieldOffset, lengthFieldLength);

        if (NetConfigUtil.messageConsoleMode()) {
            // Logs the finished frame decoded with the platform charset; the trailing bar marks
            // where the frame ends.
            if (log.isInfoEnabled()) log.info("## Set Header Message : {}|", new String(sendData));
        }

        return sendData;
    }

    /**
     * 송신/수신 메시지에 헬스체크 Key가 포함되어 있는지 여부를 반환하는 Method
     * 
     * @param msgMap
     * @param key
     *            (헬스체크 Key)
     * @param ioType
     *            ("O"이면 송신 메시지, 그 외는 수신 메시지)
     * @return
     */
    public static boolean isHealthMessage(final Map<Object, Object> msgMap, final String key, final String ioType)
            throws Exception {
        // An empty key returns false without reading the map at all.
        if (StringUtil.isNotEmpty(key)) {
            byte[] msg = null;

            // Only "O" selects the sent bytes; any other ioType, including null, selects the
            // received bytes.
            if ("O".equals(ioType)) {
                msg = (byte[]) msgMap.get("me$$sage_send");
            } else {
                msg = (byte[]) msgMap.get("me$$sage_receive");
            }

            String msgStr = new String(msg);

            // This is a plain substring search over the decoded message, so the key matches
            // anywhere in header or body.
            if (msgStr.contains(key)) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * 헬스체크 전용 UID를 설정하는 Method
     * 
     * @param config
     * @param instance
     * @param msgMap
     * @param orgId
     * @return
     */
    public static MessageInstance setHealthUid(final HandlerConfig config, final MessageInstance instance,
            final Map<Object, Object> msgMap, final String orgId) {
        // A null config returns the instance unchanged.
        if (config == null) return instance;

        String beforeUid = instance.getUid();
        String uid = null;
        // A configured field name takes precedence; the offset and length settings are read only
        // when it is empty.
        String uidField = config.getValue("healthUidField", "");

        if (StringUtil.isNotEmpty(uidField)) {
            uid = MapUtil.getStr(msgMap, uidField);
        } else {
            int uidOffset = config.getIntValue("healthUidOffset", 0);
            int uidLength = config.getIntValue("healthUidLength", 0);

            // Both values must be non-zero, so a zero offset or a zero length means no UID is cut
            // from the bytes.
            if (uidOffset != 0 && uidLength != 0) {
                // The UID is always taken from the sent bytes, whatever the message direction.
                // Example: offset 10 and length 8 take bytes 10 to 17.
                byte[] message = (byte[]) msgMap.get("me$$sage_send");
                uid = new String(message, uidOffset, uidLength);
            }
        }

        // If no UID is found, the instance keeps its UID and the health flag is not set.
        if (StringUtil.isNotEmpty(uid)) {
            instance.setUid(uid);
            instance.setHealthTrx(true);

            if (log.isInfoEnabled()) {
                log.info("### HEALTH MESSAGE UID : [{}] -> [{}]", beforeUid, uid);
            }
        }

        return instance;
    }

    /**
     * Gateway 별 Header에 정의된 전문Id/전문 UID/전문 그룹ID 추출을 위한 위치/길이 값을 가져와서 반환하는 메소드
     * 
     * @param config
     * @return
     */
    public static HeaderDecoder extractHeaderDecode(final GatewayConfig config) {
        // A "json" message type returns a decoder without reading any offsets.
        String msgType = config.getValue("msgType");

        if ("json".equals(msgType)) {
            return new JsonMsgHeaderDecoder();
        }

        int msgIdOffset = config.getIntValue("msgIdOffset", 0);
        int msgIdLength = config.getIntValue("msgIdLength", 0);
        int msgUIDOffset = config.getIntValue("uidOffset", 0);
        int msgUIDLength = config.getIntValue("uidLength", 0);
        int msgGroupIdOffset = config.getIntValue("gidOffset", 0);
        int msgGroupIdLength = config.getIntValue("gidLength", 0);
        // The body offset falls back to headerLength, then to 0.
        int msgBodyOffset = config.getIntValue("bodyOffset", config.getIntValue("headerLength", 0));

        // These keys are the same ones setHealthUid reads for cutting the health UID.
        int healthMsgIdOffset = config.getIntValue("healthMsgIdOffset", 0);
        int healthMsgIdLength = config.getIntValue("healthMsgIdLength", 0);
        int healthMsgUIDOffset = config.getIntValue("healthUidOffset", 0);
        int healthMsgUIDLength = config.getIntValue("healthUidLength", 0);

        return new MsgHeaderDecoder(msgIdOffset, msgIdLength, msgUIDOffset, msgUIDLength, msgGroupIdOffset,
                msgGroupIdLength, msgBodyOffset, healthMsgIdOffset, healthMsgIdLength, healthMsgUIDOffset,
                healthMsgUIDLength);
    }

    /**
     * Error Http 전송요청 Queue등록
     *
     * @param gateway
     * @param ex
     */
    public static void registGwErrorHttpSendQueue(final BaseGateway gateway, final Exception ex) {
        try {
            // Nothing is queued unless connection-error notification is enabled.
            if (NetConfigUtil.gwConnectionErrorNotifyMode()) {
                MonitorHis monitorHis = new MonitorHis();
                monitorHis.setMonitorType("GW");
                monitorHis.setMonitorId(gateway.getGwId());
                monitorHis.setMonitorName(gateway.getSystemId());
                monitorHis.setTargetName("ERM29999");
                monitorHis.setConditionDesc(String.format("Gateway[%s], System[%s]의 접속가능한 시스템이 없습니다.",
                        gateway.getGwId(), gateway.getSystemId()));

                // If no queue named "errorHttp" is registered, the notice is dropped without a log
                // line.
                AsyncQueue queue = AsyncQueueManager.getInstance().getQueue("errorHttp");

                if (queue != null) {
                    boolean offer = queue.offer(monitorHis);

                    if (log.isInfoEnabled()) {
                        if (offer) {
                            log.info("Error Http Send Queue 등록 성공");
                        } else {
                            log.info("Error Http Send Queue 등록 실패");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and not rethrown, so the caller's own error path continues.
            log.error("registGwErrorHttpSendQueue error : {}", e.getMessage(), e);
        }
    }

    /**
     * Code 관리 Data 메시지 Field 설정
     * 
     * @param msgMap
     * @param codeGroupId
     * @return
     */
    public static Map<?, ?> codeMessageValueSet(final Map<Object, Object> msgMap, final String codeGroupId) {
        // Each code entry is put into the caller's map, replacing any value already under that
        // key, and the same map is returned.
        Map<String, String> codeMap = CodeManager.getInstance().getCodeMap(codeGroupId);
        if (codeMap != null) {
            for (Map.Entry<String, String> entry : codeMap.entrySet()) {
                if (log.isInfoEnabled()) {
                    log.info("code data message set : {}=[{}]", entry.getKey(), entry.getValue());
                }

                msgMap.put(entry.getKey(), entry.getValue());
            }
        }

        return msgMap;
    }

    /**
     * 메시지 필드 중복여부 체크(부모 전문 필드와 중복체크까지 한다.)
     * 
     * @param messageId
     *            전문 아이디
     * @param orgId
     *            고객사아이디
     * @param checkParent
     *            부모 전문 필드 체크 여부
     * @param fieldMap
     * @throws SysException
     */
    public static void checkDuplicateMessageField(final String messageId, final String orgId,
            final boolean checkParent, final Map<Object, Object> fieldMap) {
        // An empty messageId ends the check, which is also where the recursion through parents
        // stops.
        if (StringUtil.isNotEmpty(messageId)) {
            MessageStructure structure = MessageStructurePool.getInstance().getMessageStructure(messageId, orgId);

            if (structure != null) {
                // Parents are checked first, so a clash with an ancestor's field is reported
                // before the message's own fields are examined.
                if (structure.getParent() != null && checkParent) {
                    checkDuplicateMessageField(structure.getParentId(), orgId, checkParent, fieldMap);
                }

                // Fields are looked up by messageId alone, while the structure lookup also uses
                // orgId.
                MessageField messageField = MessageFieldPool.getInstance().getMessageField(messageId);

                if (messageField != null) {
                    for (MessageFieldMap mf : messageField.getFieldList()) {
                        if (mf != null) {
                            // fieldMap is only read here; the first field id already present as a
                            // key throws ERS10003 and stops the check.
                            if (fieldMap.containsKey(mf.getMessageFieldId())) {
                                throw new SysException("ERS10003", "필드 Key [" + mf.getMessageFieldId() + "] 중복오류");
                            }
                        }
                    }
                }
            }
        }
    }
}
