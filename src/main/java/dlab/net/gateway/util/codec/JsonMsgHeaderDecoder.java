/*
 * Decodes a JSON message: message id and UID come from the parsed map, using field paths named in
 * the gateway config. The raw bytes serve as data, header and body alike, and group and health ids
 * are always empty. setData parses at once, while bytes given to the constructor are parsed on the
 * first id lookup. A config must be set before either lookup runs.
 */
package dlab.net.gateway.util.codec;

import dlab.core.exception.SysException;
import dlab.core.util.JsonUtil;
import dlab.core.util.MapUtil;
import dlab.core.util.StringUtil;
import dlab.net.core.context.GatewayConfig;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 프로토콜 타입이 JSON인 경우 거래구분, UID 필드 처리
 * 설정(msgIdField, uidField)에 지정된 필드값을 JSON 맵에서 구함. '+'로 여러 필드를 이어 붙일 수 있음.
 */

@Component
public class JsonMsgHeaderDecoder implements HeaderDecoder {
    private final static Logger log = LoggerFactory.getLogger(JsonMsgHeaderDecoder.class);

    /**
     * transient, so the message bytes are not kept when the decoder is serialized.
     */
    protected transient byte[] data;

    /**
     * The parsed message: setData parses each message it is given; data from the constructor is
     * parsed on first use.
     */
    Map<Object,Object> jsonMap = null;
    GatewayConfig config;
    public JsonMsgHeaderDecoder() {}

    /**
     * Only stores the bytes; parsing waits until getMsgId or getMessageUID needs the map.
     */
    public JsonMsgHeaderDecoder(byte[] data) {
        this.data = data;
    }

    @Override
    public String getMsgGroupId() {
        return "";
    }

    @Override
    public String getMsgId() {
        String reqMessageId = "";
        // This lazy parse covers bytes that came only through the constructor; the bytes are
        // decoded with the platform default charset.
        if(jsonMap == null)
            jsonMap = JsonUtil.getObjectFromJsonString(new String(data),Map.class);
        String msgIdField = config.getValue("msgIdField");
        if(StringUtil.isNotEmpty(msgIdField)) {
            if(msgIdField.contains("+")){
                // split takes a regex, so '+' is escaped as a character class; with "a+b" the
                // values of a then b are appended with no separator, e.g. "PAY" and "01" give
                // "PAY01".
                String[] msgIds = msgIdField.split("[+]");
                for(String mId : msgIds){
                    reqMessageId += MapUtil.getRecursiveStr(jsonMap, mId);
                }
            }else{
                reqMessageId = MapUtil.getRecursiveStr(jsonMap,msgIdField);
            }
            return reqMessageId;
        }else{
            // A missing msgIdField setting is an error here, unlike getMessageUID, which returns
            // null instead.
            throw new SysException("ERM00003", " 거래종류(messageId) 오류(null)");
        }
    }

    @Override
    public void setGatewayConfig(GatewayConfig config){
        this.config = config;
    }

    @Override
    public String getHealthMessageId() {
        return "";
    }

    @Override
    public String getMessageUID() {
        // Stays null when uidField is not configured, so callers must handle a null UID.
        String reqUId = null;
        if(jsonMap == null)
            jsonMap = JsonUtil.getObjectFromJsonString(new String(data),Map.class);
        String uidField = config.getValue("uidField");
        if(StringUtil.isNotEmpty(uidField)) {
            if (uidField.contains("+")) {
                String[] uidFields = uidField.split("[+]");
                // Reset from null to empty so the concatenation below does not start with the text
                // "null".
                reqUId = "";
                for (String uId : uidFields) {
                    reqUId += MapUtil.getRecursiveStr(jsonMap, uId);
                }
            } else {
                reqUId = MapUtil.getRecursiveStr(jsonMap, uidField);
            }
        }
        return reqUId;
    }

    @Override
    public String getHealthMessageUID() {
        return "";
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public byte[] getHeader() {
        // No separate header exists for JSON; the whole message is returned, as getBody also does.
        return data;
    }

    @Override
    public byte[] getBody() {
        return data;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
        // Parsing here replaces any map left from an earlier message, so a reused decoder answers
        // from the new fields.
        jsonMap = JsonUtil.getObjectFromJsonString(new String(data),Map.class);
    }

    // 필드값을 구함.
    public String getFieldValue(byte[] data, int offset, int length) {
        // validate does nothing in this class, so no range check happens before the copy.
        validate(data, offset, length);

        byte[] value = new byte[length];
        // Bytes come from this.data, not the argument; an out-of-range offset or length surfaces
        // as an exception from System.arraycopy.
        System.arraycopy(this.data, offset, value, 0, length);

        return new String(value);
    }

    public void validate( byte[] data, int offset, int length) {

    }
    public GatewayConfig getConfig() { return config; }

    public void setConfig(final GatewayConfig config) { this.config = config; }
}
