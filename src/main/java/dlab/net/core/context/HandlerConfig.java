/*
 * Holds one message handler's settings as string key/value pairs, plus its orgId, trxType and
 * ioType, and turns the stored strings into booleans and ints on request.
 * MessageCoreContext.putMessageHandler sets the identity fields and fills configMap from the
 * handler's property string. The named getters such as getHeaderLength read fixed keys and fall
 * back to 0 or false when a key is missing.
 */
package dlab.net.core.context;

import dlab.core.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import org.springframework.stereotype.Component;

@Component
@Data
public class HandlerConfig {

    protected Map<Object, Object> configMap;
    /**
     * Starts true until putMessageHandler sets it from the handler's stop flag.
     */
    protected boolean stopped = true;
    protected boolean isError = false;
    protected String trxType;
    protected String orgId;
    protected String ioType;

    public HandlerConfig() {
        configMap = new LinkedHashMap<Object, Object>();
    }

    public boolean getBooleanValue(final String key) {
        return this.getBooleanValue(key, false);
    }

    /**
     * Values are cast to String, which is how the loaders store them. Only "true", "on", "y" and
     * "yes", in any case, give true. A missing or empty value gives defaultValue, and any other
     * text such as "1" or "no" gives false.
     */
    public boolean getBooleanValue(final String key, final boolean defaultValue) {
        final String value = (String) this.configMap.get(key);
        if (StringUtil.isEmpty(value)) {
            return defaultValue;
        }
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("y") || value.equalsIgnoreCase("yes")) {
            return true;
        }
        return false;
    }

    public String getValue(final String key) {
        return this.getValue(key, "");
    }

    public String getValue(final String key, final String defaultValue) {
        return StringUtil.nvl(this.configMap.get(key), defaultValue);
    }

    /**
     * A missing or empty value gives defaultValue, but a non-numeric value such as "10a" makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getIntValue(final String key, final int defaultValue) {
        final String value = this.getValue(key);
        if (StringUtil.isNotEmpty(value)) {
            return Integer.parseInt(value);
        }
        return defaultValue;
    }

    // 전문 헤더 길이
    public int getHeaderLength() {
        return getIntValue("headerLength", 0);
    }

    // 길이 있는 위치 표시
    public int getLengthFieldOffset() {
        return getIntValue("lengthFieldOffset", 0);
    }

    // 길이 표시 자리수
    public int getLengthFieldLength() {
        return getIntValue("lengthFieldLength", 0);
    }

    // 길이 보정값
    public int getAdjustment() {
        return getIntValue("adjustment", 0);
    }

    // 전문(길이필드 포함)에서 제거할 길이
    public int getInitialBytesToStrip() {
        return getIntValue("initialBytesToStrip", 0);
    }

    // 길이 필드 포함 여부
    public boolean isLengthInclude() {
        return getBooleanValue("lengthFieldInclude");
    }

    // 생성된 전문 길이 포함 여부
    public boolean isLengthFieldAdd() {
        return getBooleanValue("lengthFieldAdd");
    }

    public int getUidOffset() {
        return getIntValue("uidOffset", 0);
    }

    public int getUidLength() {
        return getIntValue("uidLength", 0);
    }
}
