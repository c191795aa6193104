/*
 * Decodes fixed-layout messages: each header field is a slice of the stored bytes at an offset and
 * length set through the constructor or setters, and the body is everything from msgBodyOffset on.
 * setData must supply the bytes before any getter runs, and every getter re-slices that same
 * array, so one instance holds one message at a time. Text fields pass through validate, which
 * rejects null data and slices running past the end, while getHeader and getBody copy raw bytes
 * without that check. UIDs are trimmed, and the group id may be left unconfigured.
 */
package dlab.net.gateway.util.codec;

import dlab.core.exception.SysException;
import dlab.core.util.StringUtil;
import dlab.net.core.context.GatewayConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 전문 헤더 정보를 처리하는 코덱
 * 각 필드값은 설정된 위치(offset)와 길이로 전문에서 추출
 *
 */
@Component
public class MsgHeaderDecoder implements HeaderDecoder {
    private final static Logger log = LoggerFactory.getLogger(MsgHeaderDecoder.class);

    /**
     * transient, so the message bytes are not kept when the decoder is serialized.
     */
    protected transient byte[] data;
    protected GatewayConfig config;
    /**
     * Offsets count bytes from the start of the whole message, not of the header; each pairs with
     * the length field that follows it.
     */
    protected int msgIdOffset;
    protected int msgIdLength;
    protected int healthMsgIdOffset;
    protected int healthMsgIdLength;
    protected int msgUIDOffset;
    protected int msgUIDLength;
    protected int healthMsgUIDOffset;
    protected int healthMsgUIDLength;
    protected int msgGroupIdOffset;
    protected int msgGroupIdLength;
    /**
     * Also the header length: bytes before this offset are the header, the rest the body.
     */
    protected int msgBodyOffset;

    public MsgHeaderDecoder() {}

    /**
     * Argument order differs from field order: the group id pair comes before the body offset, and
     * the health pairs come last.
     */
    public MsgHeaderDecoder(int msgIdOffset, int msgIdLength,
                            int msgUIDOffset, int msgUIDLength , int msgGroupIdOffset, int msgGroupIdLength,
                            int msgBodyOffset, int healthMsgIdOffset, int healthMsgIdLength, int healthMsgUIDOffset,
                            int healthMsgUIDLength) {
        this.msgIdOffset = msgIdOffset;
        this.msgIdLength = msgIdLength;
        this.msgUIDOffset = msgUIDOffset;
        this.msgUIDLength = msgUIDLength;
        this.msgGroupIdOffset = msgGroupIdOffset;
        this.msgGroupIdLength = msgGroupIdLength;
        this.msgBodyOffset = msgBodyOffset;
        this.healthMsgIdOffset = healthMsgIdOffset;
        this.healthMsgIdLength = healthMsgIdLength;
        this.healthMsgUIDOffset = healthMsgUIDOffset;
        this.healthMsgUIDLength = healthMsgUIDLength;
    }

    @Override
    public String getMsgGroupId() {
        // A zero length, or an offset of zero or less, marks the group id as not configured, so
        // null is returned instead of a slice; offset 0 therefore cannot be used for this field.
        if(getMsgGroupIdLength() == 0 || getMsgGroupIdOffset() <= 0) {
            return null;
        }
        return getFieldValue(data, getMsgGroupIdOffset(), getMsgGroupIdLength());
    }

    @Override
    public String getMsgId() {
        // Unlike the group id, there is no unset check: the offset and length go straight to
        // validate and the slice.
        return getFieldValue(data, getMsgIdOffset(), getMsgIdLength());
    }

    @Override
    public String getHealthMessageId() {
        return getFieldValue(data, getHealthMsgIdOffset(), getHealthMsgIdLength());
    }

    @Override
    public String getMessageUID() {

        String uid = getFieldValue(data, getMsgUIDOffset(), getMsgUIDLength());
        // Padding in the fixed-width field is trimmed; e.g. a 10-byte field holding "AB12" plus
        // six spaces gives "AB12".
        if(StringUtil.isNotEmpty(uid)) {
            return uid.trim();
        }else{
            return uid;
        }
    }

    @Override
    public String getHealthMessageUID() {
        String uid = getFieldValue(data, getHealthMsgUIDOffset(), getHealthMsgUIDLength());
        if(StringUtil.isNotEmpty(uid)) {
            return uid.trim();
        }else{
            return uid;
        }
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public byte[] getHeader() {
        // Example: with msgBodyOffset 50 and a 120-byte message, the header is bytes 0 to 49 and
        // getBody returns the last 70 bytes.
        return getFieldData(data, 0, getMsgBodyOffset());
    }

    @Override
    public byte[] getBody() {
        // Length is derived from the stored array, so data must be set; a body offset past the end
        // gives a negative length and an exception from the array allocation.
        return getFieldData(data, getMsgBodyOffset(), data.length - getMsgBodyOffset());
    }

    @Override
    public void setData(byte[] data) {
        // Stored as given, without copying; later changes to the caller's array change what the
        // getters return.
        this.data = data;
    }

    @Override
    public void setGatewayConfig(GatewayConfig config){
        this.config = config;
    }

    // 필드값을 구함.
    public String getFieldValue(byte[] data, int offset, int length) {
        // The check runs on the argument, but the slice is taken from this.data; every caller in
        // this class passes the stored data, so the two agree.
        validate(data, offset, length);
        return StringUtil.arrayToString(this.data, offset, length);
    }

    public byte[] getFieldData(byte[] data, int offset, int length) {
        // No validate call here: an out-of-range offset or length ends in an exception from the
        // allocation or System.arraycopy rather than a SysException.
        byte[] value = new byte[length];
        System.arraycopy(this.data, offset, value, 0, length);
        return value;
    }

    public void validate( byte[] data, int offset, int length) {
        // Logs, then throws, so a missing message stops the caller with a SysException.
        if (data == null) {
            log.error(String.format("[%s] Header Data null", this.getClass().getName()));
            throw new SysException("data is null");
        }

        // offset + length must fit in the array; e.g. a 100-byte message accepts offset 90 with
        // length 10 but rejects offset 95 with length 10.
        if (data.length < offset + length) {
            log.error(String.format("[%s] Header Data error", this.getClass().getName()));
            throw new SysException(
                String.format("[%s] Header Data error: dataLength[%d], Offset[%d], length[%d]",
                this.getClass().getName(), data.length, offset, length));
        }
    }

    public GatewayConfig getConfig() { return config; }

    public void setConfig(final GatewayConfig config) { this.config = config; }

    public int getMsgIdOffset() { return msgIdOffset; }

    public void setMsgIdOffset(final int msgIdOffset) { this.msgIdOffset = msgIdOffset; }

    public int getMsgIdLength() { return msgIdLength; }

    public void setMsgIdLength(final int msgIdLength) { this.msgIdLength = msgIdLength; }

    public int getHealthMsgIdOffset() { return healthMsgIdOffset; }

    public void setHealthMsgIdOffset(final int healthMsgIdOffset) { this.healthMsgIdOffset = healthMsgIdOffset; }

    public int getHealthMsgIdLength() { return healthMsgIdLength; }

    public void setHealthMsgIdLength(final int healthMsgIdLength) { this.healthMsgIdLength = healthMsgIdLength; }

    public int getMsgUIDOffset() { return msgUIDOffset; }

    public void setMsgUIDOffset(final int msgUIDOffset) { this.msgUIDOffset = msgUIDOffset; }

    public int getMsgUIDLength() { return msgUIDLength; }

    public void setMsgUIDLength(final int msgUIDLength) { this.msgUIDLength = msgUIDLength; }

    public int getHealthMsgUIDOffset() { return healthMsgUIDOffset; }

    public void setHealthMsgUIDOffset(final int healthMsgUIDOffset) { this.healthMsgUIDOffset = healthMsgUIDOffset; }

    public int getHealthMsgUIDLength() { return healthMsgUIDLength; }

    public void setHealthMsgUIDLength(final int healthMsgUIDLength) { this.healthMsgUIDLength = healthMsgUIDLength; }

    public int getMsgGroupIdOffset() { return msgGroupIdOffset; }

    public void setMsgGroupIdOffset(final int msgGroupIdOffset) { this.msgGroupIdOffset = msgGroupIdOffset; }

    public int getMsgGroupIdLength() { return msgGroupIdLength; }

    public void setMsgGroupIdLength(final int msgGroupIdLength) { this.msgGroupIdLength = msgGroupIdLength; }

    public int getMsgBodyOffset() { return msgBodyOffset; }

    public void setMsgBodyOffset(final int msgBodyOffset) { this.msgBodyOffset = msgBodyOffset; }


}
