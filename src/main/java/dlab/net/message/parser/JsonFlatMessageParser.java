/*
 * Flattening variant of JsonMessageParser: for a loop field, it looks up the nested JSON object by
 * the loop id and copies the child values into the same data map rather than a nested one. It
 * recurses into M entries and hands G entries to setGridMap.
 */
package dlab.net.message.parser;

import dlab.core.model.db.message.MessageFieldMap;
import dlab.net.message.data.MessageLoopField;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JsonFlatMessageParser extends JsonMessageParser implements MessageParser {

    private static final Logger log = LoggerFactory.getLogger(JsonFlatMessageParser.class);

	/**
	 * Copies only non-null values, so absent or null JSON entries leave no key behind.
	 */
	protected void setFieldValue(Map<Object, Object> procDataMap, Map<Object, Object> jsonProcMap, String fieldId) {
		Object obj = jsonProcMap.get(fieldId);
		if (obj != null) {
			procDataMap.put(fieldId, obj);
		}
	}
	
	@Override
	protected void setFieldMap(MessageLoopField loopField, Map<Object, Object> dataMap, Map<Object, Object> jsonProcMap) {
		
		MessageFieldMap loopFieldInfo = loopField.getLoopInfoMap();
		MessageFieldMap childMap;

		String fieldId = loopFieldInfo.getMessageFieldId();
		
		@SuppressWarnings("unchecked")
		Map<Object, Object> jsonMap = (Map<Object, Object>) jsonProcMap.get(fieldId);
		
		// A missing object for the loop id sets nothing; child entries other than M, G or F are
		// ignored.
		if (jsonMap != null) {
			List<MessageFieldMap> childFieldList = loopField.getFieldList();
			for (int rowCnt = 0; rowCnt < childFieldList.size(); rowCnt++) {
				childMap = childFieldList.get(rowCnt);
				if ("M".equals(childMap.getFieldAttr())) {
					// M는 가변길이 Grid중 전문의 형태가 동일한 참조 Grid (같은 Grid를 재참조 하므로 주의해야함)
					setFieldMap(loopField.getLoopField(childMap.getMessageFieldId()), dataMap, jsonMap);
				} else if ("G".equals(childMap.getFieldAttr())) {
					setGridMap(loopField.getLoopField(childMap.getMessageFieldId()), dataMap, jsonMap);
				} else if ("F".equals(childMap.getFieldAttr())) {
					// childMap is a MessageFieldMap, so this calls the inherited overload that
					// takes the field definition, not the String version above.
					setFieldValue(dataMap, jsonMap, childMap);
				}
			} // for 
			
		}
	}

}
