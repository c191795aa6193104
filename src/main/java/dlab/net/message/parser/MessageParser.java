package dlab.net.message.parser;

import dlab.net.message.MessageStructure;
import dlab.net.message.data.ByteMessageBuf;

import java.util.Map;

/**
 * 전문을 분석하여 필드 정보를 저장한다.
 *
 */
public interface MessageParser {

  /**
   * Message field 분석
   *
   * @param messageStructure Message 구조
   * @param receiveBuf 전문정보
   * @param procDataMap Marshalling 정보
   * @return 분석후 만들어지는 정보
   */
  public Map<Object, Object> parse(MessageStructure messageStructure,
      ByteMessageBuf receiveBuf,
      Map<Object, Object> procDataMap);
}
