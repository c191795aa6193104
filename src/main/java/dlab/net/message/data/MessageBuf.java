/*
 * Abstract serializable buffer holding a message, a log copy and an offset; subclasses define
 * setting, log access and appending.
 */
package dlab.net.message.data;

import java.io.Serializable;

/**
 * 전문 버퍼 (전문 + 로그용 사본 + 읽기/쓰기 위치)
 */
public abstract class MessageBuf implements Serializable {

	private static final long serialVersionUID = 1L;

	protected Object message;

	protected Object logMessage;

	protected int offset;

	public int getOffset() {
		return offset;
	}

	/**
	 * Stored as given, without a range check.
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	public abstract void setMessage(Object message);

	public abstract void setLogMessage(Object message);

	public abstract Object getLogMessage();

	public abstract void addData(Object data);
}
