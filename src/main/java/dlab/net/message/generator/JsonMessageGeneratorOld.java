package dlab.net.message.generator;

import com.fasterxml.jackson.core.JsonProcessingException;

import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.util.JsonUtil;
import dlab.core.util.StringUtil;
import dlab.net.message.MessageStructure;
import dlab.net.message.data.ByteMessageBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;

@Component
@Deprecated
public class JsonMessageGeneratorOld extends BaseGenParser implements MessageGenerator {
	
	@Override
	@SuppressWarnings("unchecked")
	public ByteMessageBuf generate(MessageStructure structure, ByteMessageBuf messageBuf, Map<Object, Object> dataMap) {
		byte[] data = messageBuf.getBytes();
		int offset = messageBuf.getOffset();
		
		setLogLevel(structure.getLogLevel());
		
		byte[] generatedData = null;
		
		// Marshaller sets this depth key. Parent structures run first at depth above 0 and only
		// add to the shared object; only the requested structure, at depth 0, turns it into bytes.
		int processingDepth = (Integer)dataMap.getOrDefault("__$$messageProcessingDepth$$__", 0);
		// One object is shared through dataMap by every structure in the parent chain, so parent
		// and child fields end up in a single JSON document.
		dataMap.computeIfAbsent("__$$messageProcessingObject$$__", k->new LinkedHashMap<>());
		Map<String, Object> jsonProcMap = (Map<String, Object>)dataMap.get("__$$messageProcessingObject$$__");
		
		// 각 그리드별 column의 마지막 index 정보 저장.
		Map<Integer, Integer> gridLastColumnIndexMap = new HashMap<>();
		
		List<MessageFieldMap> fieldList = structure.getMessageFieldMaps();
		int fieldSize = fieldList.size();
		MessageFieldMap fieldInfo;
		String fieldId;
		String fieldAttr;
		// Only F and G entries are handled at this level; for a grid the index jumps to its last
		// column, so its C entries are not read again as top-level fields.
		for (int fieldIndex = 0; fieldIndex < fieldSize; fieldIndex++) {
			fieldInfo = fieldList.get(fieldIndex);
			fieldId = fieldInfo.getMessageFieldId();
			fieldAttr = fieldInfo.getFieldAttr();
			
			if ("F".equals(fieldAttr)) {
				setFieldOrColumnValue(jsonProcMap, fieldInfo, dataMap.get(fieldId));
			} else if ("G".equals(fieldAttr)) {
				// 이 GRID의 column들의 마지막 index를 리턴받음.
				fieldIndex = this.setGridValueAndGetLastColumnIndex(jsonProcMap, dataMap, fieldList, fieldIndex, gridLastColumnIndexMap);
			}
		}
		
		if (processingDepth == 0) {
			generatedData = generateToBytes(dataMap, jsonProcMap);
			// The copy goes into the array checkBuffer returns, not the one read before the fields
			// were processed.
			data = messageBuf.checkBuffer(offset, generatedData.length);
			System.arraycopy(generatedData, 0, data, offset, generatedData.length);
			
			messageBuf.setMessage(generatedData);
			messageBuf.setLogMessage(generatedData);
			// The offset moves past the written bytes, e.g. offset 10 plus 25 bytes gives 35.
			messageBuf.setOffset(offset+generatedData.length);
		}
		
		return messageBuf;
	}
	
	/**
	 * vo 객체를 json 문자열로 만들어서 리턴.
	 * 
	 * @param dataMap
	 * @param jsonProcMap
	 * @return 전문부의 byte array
	 */
	private byte[] generateToBytes(Map<Object, Object> dataMap, Map<String, Object> jsonProcMap) {
		try {
			return JsonUtil.getObjectMapper().writeValueAsBytes(jsonProcMap);
		} catch (JsonProcessingException e) {
			// 웬만해선 일어나지 않는다.
			throw new SysException("JsonProcessingException!!");
		}
	}
	
	/**
	 * GRID field 처리.
	 * 
	 * @param jsonObject
	 * @param dataMap
	 * @param fieldList
	 * @param fieldIndex
	 * @param gridLastColumnIndexMap 
	 * @return 해당 그리드의 마지막 column index
	 */
	@SuppressWarnings("unchecked")
	private int setGridValueAndGetLastColumnIndex(Map<String, Object> jsonObject, Map<Object, Object> dataMap, List<MessageFieldMap> fieldList, int fieldIndex, Map<Integer, Integer> gridLastColumnIndexMap) {
		MessageFieldMap fieldInfo = fieldList.get(fieldIndex);
		
		String fieldId = fieldInfo.getMessageFieldId();
		
		// 마지막 column field 위치 반환
		int gridLastIndex = getGridLastColumnIndex(fieldList, fieldIndex, gridLastColumnIndexMap);
		
		// A missing or non-list value creates no key, but the grid's last index is still returned
		// so the caller skips its columns; an empty list gives an empty array.
		Object valueObject = dataMap.get(fieldId);
		if (valueObject instanceof List<?>) {
			List<Map<Object, Object>> valueList = (List<Map<Object, Object>>)valueObject;
			
			//---------------------
			// NOTE: 여기서 list의 value가 없는 경우 -> 빈 array를 만들어야 할지, 아니면 skip 할 것인지 생각해봐야겠다.
			// -> 현재는 value가 없는 경우, 빈 array를 생성하지 않음.
			//---------------------
			
			// 배열인 경우 json 객체를 생성하고 그리드의 각 column field의 data를 처리한다.
			List<Map<String, Object>> jsonObjectArray = createJsonObjectArray(jsonObject, fieldInfo, valueList);
			
			if (jsonObjectArray != null) {
				int gridFirstIndex = fieldIndex + 1;
				MessageFieldMap columnFieldInfo;
				String columnFieldAttr;
				for (Map<Object, Object> item : valueList) {
					Map<String, Object> jsonColumnMap = new LinkedHashMap<>();
					// Each row becomes one map: C columns read from the row, a nested G recurses
					// with the row as its data, and E entries inside the range are passed over.
					for (int columnIndex = gridFirstIndex; columnIndex <= gridLastIndex; columnIndex++) {
						columnFieldInfo = fieldList.get(columnIndex);
						columnFieldAttr = columnFieldInfo.getFieldAttr();
						
						if ("C".equals(columnFieldAttr)) {
							String columnFieldId = columnFieldInfo.getMessageFieldId();
							setFieldOrColumnValue(jsonColumnMap, columnFieldInfo, item.get(columnFieldId));
						} else if ("G".equals(columnFieldAttr)) {
							// 이 GRID의 column들의 마지막 index를 리턴받음.
							columnIndex = setGridValueAndGetLastColumnIndex(jsonColumnMap, item, fieldList, columnIndex, gridLastColumnIndexMap);
						}
					}
					// json Array에 row중 하나를 추가한다. (json_array->[{col1}, {col2}, {col3}...]) row = {colN}
					jsonObjectArray.add(jsonColumnMap);
				}
			}
		}
		
		return gridLastIndex;
	}
	
	/**
	 * field list에서 해당 GRID에 포함된 column field들 중 가장 큰 index를 구한다.
	 * 
	 * @param fieldList
	 * @param gridIndex
	 * @return 해당 그리드의 column field들 중 가장 큰 index (recursive의 경우)
	 */
	private int getGridLastColumnIndex(List<MessageFieldMap> fieldList, int gridIndex, Map<Integer, Integer> gridLastColumnIndexMap) {
		// Results are cached per grid index for this generate call, so a nested grid reached again
		// from every row is scanned only once.
		if (gridLastColumnIndexMap.containsKey(gridIndex)) {
			return gridLastColumnIndexMap.get(gridIndex);
		}
		
		// The range is the run of C entries after the grid. A nested G is jumped over together
		// with one E right after it, e.g. G0 C1 G2 C3 E4 C5 F6 gives 3 for grid 2 and 5 for grid
		// 0. With no columns the grid's own index comes back.
		int nextIndex = gridIndex + 1;
		int fieldSize = fieldList.size();
		for (; nextIndex < fieldSize; nextIndex++) {
			MessageFieldMap nextFieldInfo = fieldList.get(nextIndex);
			String nextFieldAttr = nextFieldInfo.getFieldAttr();
			
			if ("C".equals(nextFieldAttr)) {
				continue;
			} else if ("G".equals(nextFieldAttr)) {
				nextIndex = getGridLastColumnIndex(fieldList, nextIndex, gridLastColumnIndexMap);
				if (nextIndex + 1 < fieldSize && "E".equals(fieldList.get(nextIndex+1).getFieldAttr())) {
					nextIndex++;
				}
			} else {
				break;
			}
		}
		
		int lastIndex = (nextIndex-1);
		gridLastColumnIndexMap.put(gridIndex, lastIndex);
		return lastIndex;
	}
	
	/**
	 * object map에 key/value 형태로 필드 value를 설정.
	 * fieldTag 값이 slash 표시('/') 가 붙은 경우는 sub object가 존재하는 것이라고 간주한다. <br>  
	 * 
	 * [예]msg_header/msg_header2/msg_type
	 * 
	 * @param jsonObject map
	 * @param fieldInfo 필드 정보
	 * @param value
	 */
	private void setFieldOrColumnValue(Map<String, Object> jsonObject, MessageFieldMap fieldInfo, Object value) {
		// A null value adds no key at all.
		if (value != null) {
			// A tag such as a/b[]/c puts c in the first element of array b inside map a.
			String[] keys = getJsonKeys(fieldInfo);
			Map<String, Object> parentJsonObject = getParentJsonObject(jsonObject, keys);
			int pos = keys.length -1;
			String lastKey = keys[pos];
			
			logFieldValue(fieldInfo, value);
			
			setJsonObjectValue(parentJsonObject, lastKey, fieldInfo.getDataType(), value);
		}
	}
	
	/**
	 * jsonObject와 그 하위 키는 모두 Map 타입. 그리고 지정된 key에 map으로 구성된 array가 완성된다.(Collection) 
	 * 
	 * @param jsonObject
	 * @param fieldInfo
	 * @param value
	 * @return 생성된 array, value가 null이면 null
	 */
	private List<Map<String, Object>> createJsonObjectArray(Map<String, Object> jsonObject, MessageFieldMap fieldInfo, List<Map<Object, Object>> value) {
		List<Map<String, Object>> jsonObjectArray = null; 
		if (value != null) {
			String[] keys = getJsonKeys(fieldInfo);
			Map<String, Object> parentJsonObject = getParentJsonObject(jsonObject, keys);
			int pos = keys.length-1;
			String lastKey = keys[pos];
			// A trailing [] is optional here; rows and rows[] both give the key rows, and any
			// earlier value under that key is replaced.
			if (lastKey.endsWith("[]")) {
				// []를 제거함.
				lastKey = lastKey.substring(0, lastKey.length()-2);
			}
			jsonObjectArray = new ArrayList<>();
			parentJsonObject.put(lastKey, jsonObjectArray);
		}
		
		return jsonObjectArray;
	}
	
	/**
	 * 
	 * @param jsonObject
	 * @param keys
	 * @return the sub-json object that holds the last key.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getParentJsonObject(Map<String, Object> jsonObject, String[] keys) {
		int parentKeySize = keys.length-1;
		String key;
		Map<String, Object> parentJsonObject = jsonObject;
		
		for (int i = 0; i < parentKeySize; i++) {
			key = keys[i];

			// Every path through the same [] segment shares element 0, so fields a[]/x and a[]/y
			// land in one object.
			if (key.endsWith("[]")) {
				// [] 제거.
				String keyForArray = key.substring(0, key.length()-2);
				parentJsonObject.computeIfAbsent(keyForArray, k->new ArrayList<Map<String, Object>>());
				List<Map<String, Object>> jsonObjectArray = (List<Map<String, Object>>)parentJsonObject.get(keyForArray);
				if (jsonObjectArray.size() == 0) {
					jsonObjectArray.add(new LinkedHashMap<String, Object>());
				} else if (jsonObjectArray.get(0) == null) {
					jsonObjectArray.set(0, new LinkedHashMap<String, Object>());
				}
				parentJsonObject = jsonObjectArray.get(0);
			} else {
				parentJsonObject.computeIfAbsent(key, k->new LinkedHashMap<String, Object>());
				parentJsonObject = (Map<String, Object>)parentJsonObject.get(key);
			}
		}
		
		return parentJsonObject;
	}
	
	/**
	 * 마지막 key값을 가진 object에 value 설정. key가 '[]'로 끝나는 경우 array형태 처리   
	 * 
	 * @param jsonObject
	 * @param key
	 * @param dataType
	 * @param value
	 */
	private void setJsonObjectValue(Map<String, Object> jsonObject, String key, String dataType, Object value) {
		Object jsonValue;
		
		// A [] key always yields an array: a single non-list value becomes a one-element array,
		// and null elements stay null.
		if (key.endsWith("[]")) {
			String keyForArray = key.substring(0, key.length()-2);
			List<?> values = null;
			// json array 생성
			if (value instanceof List) {
				values = (List<?>)value;
			} else {
				values = Arrays.asList(value);
			}
			if ("N".equals(dataType)) {
				List<Number> numList = new ArrayList<>(values.size());
				for (Object listValue : values) {
					if (listValue == null) {
						numList.add((Number)listValue);
						continue;
					}
					if (listValue instanceof Number) {
						numList.add((Number)listValue);
					} else {
						// NumberUtils picks the type from the text, e.g. "12" gives an Integer;
						// text that is not a number throws NumberFormatException.
						numList.add(NumberUtils.createNumber(listValue.toString()));
					}
				}
				jsonObject.put(keyForArray, numList);
			} else if ("T".equals(dataType)) {
				List<Boolean> boolList = new ArrayList<>(values.size());
				for (Object listValue : values) {
					if (listValue == null) {
						boolList.add((Boolean)listValue);
						continue;
					}
					if (listValue instanceof Boolean) {
						boolList.add((Boolean)listValue);
					} else {
						// Only "true", in any case, gives true; any other text gives false.
						boolList.add(Boolean.valueOf(listValue.toString()));
					}
				}
				jsonObject.put(keyForArray, boolList);
			} else {
				List<String> strList = new ArrayList<>(values.size());
				for (Object listValue : values) {
					if (listValue == null) {
						strList.add((String)listValue);
						continue;
					}
					strList.add(listValue.toString());
				}
				jsonObject.put(keyForArray, strList);
			}
		} else {
			if ("N".equals(dataType)) {
				if (value instanceof Number) {
					jsonObject.put(key, value);
				} else {
					jsonValue = NumberUtils.createNumber(value.toString());
					jsonObject.put(key, jsonValue);
				}
			} else if ("T".equals(dataType)) {
				if (value instanceof Boolean) {
					jsonObject.put(key, value);
				} else {
					jsonValue = Boolean.valueOf(value.toString());
					jsonObject.put(key, jsonValue);
				}
			} else {
				jsonValue = value.toString();
				jsonObject.put(key, jsonValue);
			}
		}
	}
	
	/**
	 * return keys of json element for split by '/'.

	 * @param fieldInfo
	 * @return
	 */
	private String[] getJsonKeys(MessageFieldMap fieldInfo) {
		// Without a tag the field id is the single key, so there is no nesting.
		String fieldTag = fieldInfo.getFieldTag();
		if (!StringUtil.isNull(fieldTag)) {
			return fieldTag.split("/");
		}
		
		return new String[] {fieldInfo.getMessageFieldId()};
	}
}
