/*
 * Chooses a MessageParser for a message type code and returns a new instance on every call. F, V,
 * J and M map to built-in parsers created through their no-arg constructors, and any other code is
 * resolved through configuration by getCustomParser.
 */
package dlab.net.message.parser;

import dlab.core.exception.SysException;
import dlab.core.property.PropertyManager;
import dlab.core.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

/**
 * 전문 구조 타입별로 분석기를 생성하는 Factory;
 *
 */
@Component
public class MessageParserFactory {

  private static final Logger log = LoggerFactory.getLogger(MessageParserFactory.class);

  public static MessageParser getMessageParser(String messageType) throws Exception {

    MessageParser parser = null;

    // A null messageType makes the switch on a String throw NullPointerException before any case
    // is tried.
    switch (messageType) {
      case "F":
        parser = BeanUtils.instantiateClass(FixedLengthMessageParser.class);
        break;
      case "V":
        parser = BeanUtils.instantiateClass(VariableLengthMessageParser.class);
        break;
      case "J":
        parser = BeanUtils.instantiateClass(JsonMessageParser.class);
        break;
      case "M":
        parser = BeanUtils.instantiateClass(JsonFlatMessageParser.class);
        break;
      default:
        parser = getCustomParser(messageType);
        break;
    }

    return parser;
  }

  private static MessageParser getCustomParser(String messageType) throws Exception {
    // The class name is read from the gateway property MESSAGE_PARSER.<type>, for example
    // MESSAGE_PARSER.X for type X; if that property is empty, a SysException is thrown.
    String parserClassName = PropertyManager.getProperty("gateway",
        "MESSAGE_PARSER" + "." + messageType);
    if (StringUtil.isNull(parserClassName)) {
      log.error("Custom MessageParser 생성 오류! MESSAGE_TYPE=[{}]", messageType);
      throw new SysException("정의되지 않은 메시지 타입입니다. MESSAGE_TYPE=[" + messageType + "]");
    }

    try {
      // Any failure to load, instantiate or cast the class is logged and wrapped in a SysException
      // that keeps the cause.
      return (MessageParser) Class.forName(parserClassName).newInstance();
    } catch (Exception e) {
      log.error("Custom MessageParser 생성 오류! MESSAGE_TYPE=[{}] error: {}: {}",
          messageType, e.getClass().getName(), e.getMessage());
      throw new SysException("Custom MessageParser create error!", e);
    }


  }

}
