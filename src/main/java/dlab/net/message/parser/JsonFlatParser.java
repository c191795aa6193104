package dlab.net.message.parser;

import dlab.core.model.db.message.MessageFieldMap;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Deprecated
public class JsonFlatParser extends JsonParser implements MessageParser {

	private static final Logger log = LoggerFactory.getLogger(JsonFlatParser.class);
	
	@Override
	protected void setFieldValue(Map<Object, Object> procDataMap, Map<Object, Object> jsonProcMap, String fieldId) {
		Object obj = jsonProcMap.get(fieldId);
		if (obj != null) {
			procDataMap.put(fieldId, obj);
		}
	}
	
	/**
	 * Walks the entries after the loop field at fieldIndex and returns the index where the caller
	 * should continue.
	 */
	@Override
	protected int setFieldMap(Map<Object, Object> procDataMap, Map<Object, Object> jsonProcMap, List<MessageFieldMap> messageFieldList, int fieldIndex) {

		MessageFieldMap fieldInfo = messageFieldList.get(fieldIndex);
		String fieldId = fieldInfo.getMessageFieldId();
		
		@SuppressWarnings("unchecked")
		Map<Object, Object> jsonMap = (Map<Object, Object>) jsonProcMap.get(fieldId);

		int nextIndex = fieldIndex + 1;
		
		if (jsonMap != null) {

			while (nextIndex < messageFieldList.size()) {
				
				fieldInfo = messageFieldList.get(nextIndex);
				
				String fieldAttr = fieldInfo.getFieldAttr();

				fieldId = fieldInfo.getMessageFieldId();
				
				// Q or E closes this group. The index moves past it so the caller resumes with the
				// sibling.
				if ("Q".equals(fieldAttr) || "E".equals(fieldAttr)) {
					nextIndex++; 
		            break; // set nextIndex for sibling field
		        } else if ("M".equals(fieldAttr)) { // 가변길이 참조 GRID 이지만 메시지 길이가 아니므로 재귀호출한다.
					// Nested calls return their own next index, so continue skips the increment
					// below.
					nextIndex = setFieldMap(procDataMap, jsonMap, messageFieldList, nextIndex);
					continue;
				} else if ("G".equals(fieldAttr)) {
					nextIndex = setGridMap(procDataMap, jsonMap, messageFieldList, nextIndex);
					continue;
		        } else if ("F".equals(fieldAttr)) {
					setFieldValue(procDataMap, jsonMap, fieldId);
	                // Logs an empty string when the key is absent.
	                logFieldValue(fieldInfo, jsonMap.getOrDefault(fieldId, ""));
		        }

		        nextIndex++;
			}
		} else {
			// json data mapping miss, do skip-out loop field
			int depth = 0;
			while (nextIndex < messageFieldList.size()) {
				
				// When the JSON object is missing, entries are skipped up to and including the Q
				// or E that closes this group (inner M/G blocks are skipped whole), and nothing is set.
				MessageFieldMap field = messageFieldList.get(nextIndex);
		        nextIndex++;
				
				if ("M".equals(field.getFieldAttr()) || "G".equals(field.getFieldAttr())) {
					depth++;
				} else if (("Q".equals(field.getFieldAttr()) || "E".equals(field.getFieldAttr())) && depth-- == 0) {
		            break; // set nextIndex for sibling field
		        }
			}
		}
		
		return nextIndex;
	}

}
