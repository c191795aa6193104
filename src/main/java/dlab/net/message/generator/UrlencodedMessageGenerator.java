package dlab.net.message.generator;

import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.util.StringUtil;
import dlab.net.message.MessageStructure;
import dlab.net.message.data.ByteMessageBuf;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * URL encoding 방식 전문은 FIELD 와 GRID 2개의 field type만 사용한다.
 * 그리고 GET/POST방식 모두 동일한 방법으로 처리한다.
 */
@Component
public class UrlencodedMessageGenerator extends BaseGenParser implements MessageGenerator {

	@Override
	@SuppressWarnings("unchecked")
	public ByteMessageBuf generate(MessageStructure structure, ByteMessageBuf messageBuf, Map<Object, Object> dataMap) {
		byte[] data = messageBuf.getBytes();
		int offset = messageBuf.getOffset();
		
		setLogLevel(structure.getLogLevel());
		
		// These are the same depth and shared-object keys as in the other generators, so
		// parameters from parent structures are merged and only depth 0 writes bytes.
		int processingDepth = (Integer)dataMap.getOrDefault("__$$messageProcessingDepth$$__", 0);
		dataMap.computeIfAbsent("__$$messageProcessingObject$$__", k->new LinkedHashMap<>());
		Map<String, Object> paramProcMap = (Map<String, Object>)dataMap.get("__$$messageProcessingObject$$__");
		
		List<MessageFieldMap> fieldList = structure.getMessageFieldMaps();
		int fieldSize = fieldList.size();
		MessageFieldMap fieldInfo;
		String fieldId;
		String fieldAttr;
		for (int fieldIndex = 0; fieldIndex < fieldSize; fieldIndex++) {
			fieldInfo = fieldList.get(fieldIndex);
			fieldId = fieldInfo.getMessageFieldId();
			fieldAttr = fieldInfo.getFieldAttr();
			
			if ("F".equals(fieldAttr)) {
				// A null value still produces the parameter with an empty value, e.g. name=.
				setFieldValue(paramProcMap, fieldInfo, dataMap.get(fieldId));
				
			} else if ("G".equals(fieldAttr)) {
				int gridFirstIndex = fieldIndex+1;
				// Columns are the consecutive C entries after the grid; with none, this returns
				// the grid's own index.
				int gridLastIndex = getGridLastColumnIndex(fieldList, fieldIndex);
				// 해당 column은 목록역할만 하기 때문에 key와 list만 생성해둔다.
				initializeColumnValues(paramProcMap, fieldList, gridFirstIndex, gridLastIndex);
				
				// Every column already has an empty list from the step above, which addColumnValue
				// depends on. A missing or non-list value leaves those lists empty, so nothing is
				// written for them.
				Object valueObject = dataMap.get(fieldId);
				if (valueObject instanceof List<?>) {
					List<Map<Object, Object>> valueList = (List<Map<Object, Object>>)valueObject;
					for (Map<Object, Object> item : valueList) {
						MessageFieldMap columnFieldInfo;
						String columnFieldId;
						// Values are grouped by column, not by row: rows {a:1,b:x} and {a:2,b:y}
						// give a=1&a=2&b=x&b=y. Nulls become empty strings, so every list has one
						// entry per row.
						for (int i = gridFirstIndex; i <= gridLastIndex; i++) {
							columnFieldInfo = fieldList.get(i);
							columnFieldId = columnFieldInfo.getMessageFieldId();
							addColumnValue(paramProcMap, columnFieldInfo, item.get(columnFieldId));
						}
					}
				}
				// Resume after the last column even when the value was not a list.
				fieldIndex = gridLastIndex;
			}
		}
		
		if(processingDepth == 0) {
			byte[] generatedData = generateToBytes(dataMap, paramProcMap);
			data = messageBuf.checkBuffer(offset, generatedData.length);
			System.arraycopy(generatedData, 0, data, offset, generatedData.length);
			
			messageBuf.setMessage(generatedData);
			messageBuf.setLogMessage(generatedData);
			messageBuf.setOffset(offset+generatedData.length);
		}
		
		return messageBuf;
	}
	
	/**
	 * vo 객체를 문자열로 만들어서 리턴.
	 * 
	 * @param dataMap
	 * @param paramProcMap
	 * @return 전문부의 byte array
	 */
	@SuppressWarnings("unchecked")
	private byte[] generateToBytes(Map<Object, Object> dataMap, Map<String, Object> paramProcMap) {
		try {
			// The caller may choose the percent-encoding charset under this key, with UTF-8
			// otherwise; an unknown name ends in SysException.
			String enc = (String)dataMap.get("me$$sage_encoding");
			if (StringUtil.isEmpty(enc)) {
				enc = "UTF-8";
			}

			String paramName;
			Object valueObject;
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Object> paramEntry : paramProcMap.entrySet()) {
				paramName = URLEncoder.encode(paramEntry.getKey(), enc);
				valueObject = paramEntry.getValue();
				if (valueObject instanceof List<?>) {
					// name=v1&name=v2&name=v3& ...
					List<String> paramValues = (List<String>)valueObject;
					for (String value : paramValues) {
						// & is written only between pairs, never leading or trailing.
						if (sb.length() > 0) {
							sb.append("&");
						}
						sb.append(paramName).append("=").append(URLEncoder.encode(value, enc));
					}
				} else {
					// name=value&...
					if (sb.length() > 0) {
						sb.append("&");
					}
					// Non-list values are the strings setFieldValue stored; spaces encode as +.
					sb.append(paramName).append("=").append(URLEncoder.encode((String)valueObject, enc));
				}
			}
			// The encoded text holds only ASCII characters, so the charset chosen above takes
			// effect through the percent escapes.
			return sb.toString().getBytes();
		} catch (UnsupportedEncodingException e) {
			// 웬만해선 일어나지 않는다.
			throw new SysException("UnsupportedEncodingException!!");
		}
	}

	/**
	 * field list에서 해당 GRID에 포함된 column field들 중 가장 큰 index를 구한다.
	 * 
	 * @param fieldList
	 * @param gridIndex
	 * @return 해당 그리드의 column field들 중 가장 큰 index
	 */
	private int getGridLastColumnIndex(List<MessageFieldMap> fieldList, int gridIndex) {
		int nextIndex = gridIndex + 1;
		int fieldSize = fieldList.size();
		for (; nextIndex < fieldSize; nextIndex++) {
			MessageFieldMap nextFieldInfo = fieldList.get(nextIndex);
			String nextFieldAttr = nextFieldInfo.getFieldAttr();
			
			if ("C".equals(nextFieldAttr)) {
				continue;
			}
			
			break;
		}
		
		return nextIndex-1;
	}
	
	/**
	 * object map에 key/value 형태로 필드 값 설정.
	 * 
	 * @param paramProcMap
	 * @param fieldInfo
	 * @param value
	 */
	private void setFieldValue(Map<String, Object> paramProcMap, MessageFieldMap fieldInfo, Object value) {
		String paramName = getParamName(fieldInfo);
		String paramValue = getParamValue(fieldInfo, value);
		logFieldValue(fieldInfo, value);
		paramProcMap.put(paramName, paramValue);
	}
	
	/**
	 * object map의 해당 column list에 값 추가.
	 * 
	 * @param paramProcMap
	 * @param fieldInfo
	 * @param value
	 */
	@SuppressWarnings("unchecked")
	private void addColumnValue(Map<String, Object> paramProcMap, MessageFieldMap fieldInfo, Object value) {
		String paramName = getParamName(fieldInfo);
		String paramValue = getParamValue(fieldInfo, value);
		
		// The list was created by initializeColumnValues for this grid.
		List<String> urlParamValues = (List<String>)paramProcMap.get(paramName);
		logFieldValue(fieldInfo, urlParamValues);
		urlParamValues.add(paramValue);
	}
	
	/**
	 * 해당 GRID의 column들의 field id를 key로 한 여러개의 value를 받을 수 있는 list를 생성한다.
	 * 
	 * @param paramProcMap
	 * @param fieldList
	 * @param firstIndex
	 * @param lastIndex
	 */
	private void initializeColumnValues(Map<String, Object> paramProcMap, List<MessageFieldMap> fieldList, int firstIndex, int lastIndex) {
		String paramName;
		for (int i = firstIndex; i <= lastIndex; i++) {
			paramName = getParamName(fieldList.get(i));
			paramProcMap.put(paramName, new ArrayList<String>());
		}
	}
	
	/**
	 * GET방식의 전달 필드명을 return 한다.
	 *  
	 * @param fieldInfo
	 * @return
	 */
	private String getParamName(MessageFieldMap fieldInfo) {
		String paramName = fieldInfo.getFieldTag();
		if (StringUtil.isNull(paramName)) {
			paramName = fieldInfo.getMessageFieldId();
		}
		
		return paramName;
	}
	
	/**
	 * GET방식의 파라미터값을 return 한다.
	 * 
	 * @param fieldInfo
	 * @param value
	 * @return
	 */
	private String getParamValue(MessageFieldMap fieldInfo, Object value) {
		if (value == null) {
			return "";
		}
		
		return value.toString();
	}
}
