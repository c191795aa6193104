/*
 * Holds a message as a byte array written in sequence at the offset kept by MessageBuf, with a log
 * array of the same length alongside. checkBuffer grows both arrays before a write that would run
 * past the end. addData then copies the bytes in and advances the offset.
 */
package dlab.net.message.data;

import dlab.core.util.StringUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteMessageBuf extends MessageBuf {

    private static final Logger log = LoggerFactory.getLogger(ByteMessageBuf.class);

    private static final long serialVersionUID = 5063412349041213364L;

    public ByteMessageBuf(int totalLength) {
        byte[] data = new byte[totalLength];
        setMessage(data);
        byte[] logData = new byte[totalLength];
        setLogMessage(logData);
    }

    /**
     * Sets no log array, unlike the length constructor.
     */
    public ByteMessageBuf(byte[] message) {
        this.message = message;
    }

    @Override
    public void setMessage(Object message) {
        this.message = (byte[]) message;
    }

    public byte[] getBytes() {
        return (byte[]) message;
    }

    @Override
    public void setLogMessage(Object message) {
        this.logMessage = (byte[]) message;
    }

    @Override
    public byte[] getLogMessage() {
        return (byte[]) logMessage;
    }

    /**
     * Grows only when the write passes the end. With length 10, offset 8 and 5 bytes, both arrays
     * grow by 3 to 13. When the offset sits exactly at the end, they grow by the full length. A
     * null array is returned as it is.
     */
    public byte[] checkBuffer(int offset, int length) {
        if (getBytes() != null && getBytes().length < (offset + length)) {
            if (getBytes().length == offset) {
                extendBuffer(length);
            } else {
                extendBuffer((offset + length) - getBytes().length);
            }
        }
        return getBytes();
    }

    public void extendBuffer(int length) {
        byte[] msgBytes = getBytes();
        byte[] logBytes = getLogMessage();
        setMessage(ArrayUtils.addAll(msgBytes, new byte[length]));
        setLogMessage(ArrayUtils.addAll(logBytes, new byte[length]));
    }

    public boolean isRemainData() {
        if (getBytes().length > getOffset()) {
            // Decodes the bytes after the offset with the platform charset. Trailing spaces alone
            // count as no remaining data.
            return StringUtil.isNotEmpty(new String(getBytes(), getOffset(), getBytes().length - getOffset()).trim());
        }
        return false;
    }

    @Override
    public void addData(Object data) {
        byte[] msgBytes = (byte[]) data;
        // Never grows the array. Call checkBuffer first, or an overrun throws
        // IndexOutOfBoundsException.
        System.arraycopy(msgBytes, 0, getBytes(), getOffset(), msgBytes.length);
        setOffset(getOffset() + msgBytes.length);
    }

    public void addOffset(int length) {
        setOffset(getOffset() + length);
    }
}
