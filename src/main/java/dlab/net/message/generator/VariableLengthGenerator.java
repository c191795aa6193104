/*
 * Turns a message map into bytes for one message ID by walking the field definitions that
 * MessageFieldPool holds for that ID, in list order. Each field goes to the inherited
 * makeFieldMessage together with the map and a text encoding. The buffer returned by each call is
 * the input to the next, so the order of the field list is the order of the output.
 */
package dlab.net.message.generator;

import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.net.message.MessageFieldPool;
import dlab.net.message.MessageStructure;
import dlab.net.message.data.ByteMessageBuf;
import dlab.net.message.data.MessageField;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * message 생성자 : 가변 길이용 생성자
 * 기본 구조 : MESSAGE MAP ==> BYTE[]
 * 
 */
@Component
public class VariableLengthGenerator extends FixedLengthMessageGenerator implements MessageGenerator {
	
    private static final Logger log = LoggerFactory.getLogger(VariableLengthGenerator.class);
    // 생성된 메시지를 바이트배열 형태로 끝에 추가한다.(MessageFieldPool에서 메시지필드 설정값 조회)
	
	@Override
	public ByteMessageBuf generate(MessageStructure structure, 
			ByteMessageBuf messageBuf, Map<Object, Object> msgMap) {
		
		// log level setting
		setLogLevel(structure.getLogLevel());
		String messageId = structure.getMessageId();
		MessageField msgField = MessageFieldPool.getInstance().getMessageField(messageId);        
        List<MessageFieldMap> messageFieldList = msgField.getFieldList();
        
        // The encoding comes from the map key that the handlers' doPreProcess fills from the
        // "encoding" setting. When that key is absent, UTF-8 is used.
        String encoding = (String) msgMap.get("me$$sage_encoding");
        if (encoding == null) encoding = "UTF-8";

        for (int i=0; i<messageFieldList.size(); i++) {
        	MessageFieldMap messageFieldMap = messageFieldList.get(i);
        	// Null entries in the field list are skipped. Every other entry must have field
        	// attribute "F"; any other value throws a SysException naming the field and stops
        	// generation midway.
        	if (messageFieldMap != null) {
        		// 필드 속성이 F가 아니면 오류 처리
        		String fieldAttr = messageFieldMap.getFieldAttr();
        		if (!"F".equals(fieldAttr)) {
        			throw new SysException(messageFieldMap.getMessageFieldId() + "필드의 필드 속성(FIELD_ATTR)을 확인하세요.");
        		}
        		
        		// 필드 생성
        		messageBuf = makeFieldMessage(messageBuf, messageFieldMap, msgMap, encoding);
        	}
        }
		return messageBuf;
	}
}
