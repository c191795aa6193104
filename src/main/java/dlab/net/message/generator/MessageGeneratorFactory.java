package dlab.net.message.generator;

import dlab.core.exception.SysException;
import dlab.core.property.PropertyManager;
import dlab.core.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Component
public class MessageGeneratorFactory {
	
	private static final Logger log = LoggerFactory.getLogger(MessageGeneratorFactory.class);

	/**
	 * 전문 형태에 따라 InstanceGenerator 생성
	 * 
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public static MessageGenerator getMessageGenerator (String type) throws Exception {
		MessageGenerator generator = null;
		
		// A null type makes the switch throw NullPointerException. Every call builds a new
		// instance rather than taking a Spring bean.
		switch (type) {
			case "V":
				generator = BeanUtils.instantiateClass(VariableLengthGenerator.class);
				break;
			case "F":
				generator = BeanUtils.instantiateClass(FixedLengthMessageGenerator.class);
				break;
			case "U":
				generator = BeanUtils.instantiateClass(UrlencodedMessageGenerator.class);
				break;
			case "J":
				generator = BeanUtils.instantiateClass(JsonMessageGenerator.class);
				break;
			case "M":
				generator = BeanUtils.instantiateClass(JsonFlatMessageGenerator.class);
				break;
			default:
				// 정의된 타입이 아닌 사용자정의 전문 타입은 일단 여기에 포함시킨다.
				generator = getCustomGenerator(type);
		}
		
		return generator;
	}
	
	/**
	 * 전문 타입이 정의된 타입이 아닐 경우는 사용자가 정의한 타입으로 간주한다.
	 *  
	 * @param type
	 * @return 사용자가 구현한 MessageGenerator
	 * @throws Exception 해당 타입에 대해 정의된 generate class없을 경우
	 */
	@SuppressWarnings("deprecation")
	private static MessageGenerator getCustomGenerator (String type) throws Exception {
		// Any other type is looked up in the gateway properties as MESSAGE_GENERATOR.<type>, e.g.
		// type X reads MESSAGE_GENERATOR.X.
		String generatorClassName = PropertyManager.getProperty("gateway", "MESSAGE_GENERATOR."+type);
		if (StringUtil.isNull(generatorClassName)) {
			log.error("Custom MessageGenerator \uc0dd\uc131 \uc624\ub958! MESSAGE_TYPE=["+type+"]");
			throw new SysException("\uc815\uc758\ub418\uc9c0 \uc54a\uc740 \uba54\uc2dc\uc9c0 \ud0c0\uc785\uc785\ub2c8\ub2e4. MESSAGE_TYPE=["+type+"]");
		}
		
		try {
			// The class needs a public no-argument constructor and must implement
			// MessageGenerator; a failing load or cast is wrapped in SysException.
			return (MessageGenerator)Class.forName(generatorClassName).newInstance();
		} catch (Exception e) {
			log.error("Custom MessageGenerator \uc0dd\uc131 \uc624\ub958! MESSAGE_TYPE=[{}] error: {}: {}", type, e.getClass().getName(), e.getMessage());
			throw new SysException("Custom MessageGenerator create error!", e);
		}
	}
}
