/*
 * Input handler whose id and uid lookups return the decoder's values directly, without the base
 * class's null-to-empty conversion or id logging.
 */
package dlab.net.message.handler.message;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class JsonInputMessageHandler extends BaseInputMessageHandler {
	Map<Object, Object> jsonMap = null;
	public JsonInputMessageHandler() {
		super();
	}


	@Override
	public String getMessageId(final byte[] recvData) throws Exception {
		return headerDecoder.getMsgId();
	}

	@Override
	public String getUid(final byte[] recvData) throws Exception {
		return headerDecoder.getMessageUID();
	}
}
