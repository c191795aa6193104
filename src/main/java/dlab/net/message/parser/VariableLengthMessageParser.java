/*
 * Splits a variable-length message into field values by reading the bytes of each defined field in
 * order from the shared buffer. Field definitions come from MessageFieldPool by message id. A
 * field's length is its defined length, or a number taken from an already-parsed field named by
 * its tag. Each value is decoded with the map's encoding and stored under the field id, and then
 * the buffer offset is advanced.
 */
package dlab.net.message.parser;

import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.util.StringUtil;
import dlab.net.message.MessageFieldPool;
import dlab.net.message.MessageStructure;
import dlab.net.message.data.ByteMessageBuf;
import dlab.net.message.data.MessageField;
import dlab.net.message.generator.BaseGenParser;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 가변길이 전문 패킷을 분석하여 필드 정보를 저장한다.
 *
 */
@Component
public class VariableLengthMessageParser extends BaseGenParser implements MessageParser {

  private static final Logger log = LoggerFactory.getLogger(VariableLengthMessageParser.class);

  public VariableLengthMessageParser() {
  }

  @Override
  public Map<Object, Object> parse(MessageStructure messageStructure,
      ByteMessageBuf messageBuf,
      Map<Object, Object> procDataMap) {

    // 메시지셋팅
    setLogLevel(messageStructure.getLogLevel());

    // 메시지structure해당하는 필드를 가져온다.
    MessageField messageField = MessageFieldPool
        .getInstance()
        .getMessageField(messageStructure.getMessageId());

    List<MessageFieldMap> messageFieldList = messageField.getFieldList();

    String messageEncoding = (String) procDataMap.get("me$$sage_encoding");
    if (messageEncoding == null) {
      messageEncoding = "UTF-8";
    }

    for (int idx = 0; idx < messageFieldList.size(); idx++) {
      MessageFieldMap messageFieldMap = messageFieldList.get(idx);
      if (messageFieldMap != null) {
        int dataLength = messageFieldMap.getDataLength();
        boolean tagLength = false;

        if (log.isInfoEnabled()) {
          log.info("### dataLength : {}", dataLength);
        }

        // The tag names a field parsed earlier, by this structure or by a parent, whose text is
        // the byte length, so that field must come first. A non-numeric value throws
        // NumberFormatException.
        if (StringUtil.isNotEmpty(messageFieldMap.getFieldTag()) &&
            StringUtil.isNotEmpty(procDataMap.get(messageFieldMap.getFieldTag()))) {
          dataLength = Integer.parseInt((String) procDataMap.get(messageFieldMap.getFieldTag()));
          tagLength = true;
          if (log.isInfoEnabled()) {
            log.info("### dataLength[{}] : {}", messageFieldMap.getFieldTag(), dataLength);
          }
        }
        // Example: a defined length of 10 with scale 2 reads 8 bytes.
        if (messageFieldMap.getScale() > 0) {
          dataLength -= messageFieldMap.getScale();
        }
        //datalength 가 -1 경우 마지막 길이로 처리 (a zero length from the field tag reads an empty value)
        if (dataLength < 0 || (dataLength == 0 && !tagLength) ||
            messageBuf.getOffset() + dataLength > messageBuf.getBytes().length) {
          // The fallback reads the rest of the buffer: with 20 bytes and offset 15, a length of 10
          // becomes 5. A defined length of 0 also reads to the end, but a tag giving 0 reads an
          // empty string.
          dataLength = messageBuf.getBytes().length - messageBuf.getOffset();
        }

        String value = new String(messageBuf.getBytes(), messageBuf.getOffset(),
            dataLength, Charset.forName(messageEncoding));
        String logValue = null;
        // 필드 정보출력
        logFieldValue(messageFieldMap, logValue);

        // 처리한 DataMap전송
        procDataMap.put(messageFieldMap.getMessageFieldId(), value);

        // The length counts bytes, not characters, so the offset moves by the encoded size of the
        // value.
        messageBuf.addOffset(dataLength);
      }
    }

    return procDataMap;
  }
}
