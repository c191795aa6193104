/*
 * Builds a target message map from a source message map, driven by mapping expressions that
 * MessageStructurePool holds for each source and target organisation, message id and target field
 * id. transform starts from a copy of the input and then walks the target field list. Plain fields
 * are copied or computed, grid fields are rebuilt row by row into new lists, and map fields
 * recurse into their children. An expression such as {t}={s} copies a value. One ending in ")" has
 * its {name} placeholders replaced by literal values and is evaluated by a JavaScript engine.
 * Dotted names address nested maps through MapUtil.
 */
package dlab.net.message.transform;

import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.model.db.message.MessageFieldMapper;
import dlab.core.util.MapUtil;
import dlab.core.util.StringUtil;
import dlab.net.message.MessageFieldPool;
import dlab.net.message.MessageStructure;
import dlab.net.message.MessageStructurePool;
import dlab.net.message.data.MessageField;
import dlab.net.message.data.MessageLoopField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 메시지 필드 matching을 통해 Target Message로 변환해야 함
 * 
 */
public class MessageTransform {

	private static final Logger log = LoggerFactory.getLogger(MessageTransform.class);
	
	/**
	 * One manager is shared by all calls, and exec asks it for a JavaScript engine on each
	 * evaluation.
	 */
	private static ScriptEngineManager manager = new ScriptEngineManager();
	
	public static Map<Object,Object> transform(
			String srcOrgId
			, String srcMessageId
			, String targetOrgId
			, String targetMessageId
			, Map<Object,Object> dataMap
	) throws Exception {

		// Only the destination structure is checked; a missing target structure raises
		// SysException before any copying.
		MessageStructure srcStructure = MessageStructurePool.getInstance().getMessageStructure(srcMessageId, srcOrgId);
		MessageStructure destStructure = MessageStructurePool.getInstance().getMessageStructure(targetMessageId, targetOrgId);
			
		///////////////////////// 1. 대상이 정상적인지 판단
		if (destStructure == null) throw new SysException("ERM00003", targetMessageId + ", " + targetOrgId
				+"에 해당되는 메시지 Structure 미존재");
			
		// The result begins as a copy of the input, so a top-level plain field with no mapping
		// keeps its input value.
		Map<Object,Object> newDataMap = buildTargetMap(dataMap, destStructure);	
		
		///////////////////////// 2. transform	
		transformTargetMessageMap(
			srcStructure
			, srcOrgId
			, srcMessageId
			, destStructure
			, targetOrgId
			, targetMessageId
			, dataMap
			, newDataMap
		);
		
		return newDataMap;
	}

	/**
	 * mapping 정보 정렬없이 fieldlist를 구성할 것을 감안하여 
	 *   target메시지에 대해 필드 타입별로 맵핑 유무를 판단한다.
	 *   
	 */
	public static void transformTargetMessageMap(
		MessageStructure srcStructure
		, String srcOrgId
		, String srcMessageId
		, MessageStructure destStructure
		, String targetOrgId
		, String targetMessageId
		, Map<Object,Object> dataMap
		, Map<Object,Object> newDataMap
	) throws Exception {
		// The target field list is keyed by the destination message id alone, not by organisation.
		MessageField messageField = MessageFieldPool.getInstance().getMessageField(destStructure.getMessageId());
		List<MessageFieldMap> targetFieldList =  messageField.getFieldList();
		
		// Message type "J" marks a JSON target, the only case where dotted target names write into
		// nested maps.
		boolean isJson = "J".equals(destStructure.getMessageType());
		
		// Values are read from this copy, never from dataMap itself.
		Map<Object,Object> srcMap = MapUtil.cloneMap(dataMap);
		for (int i =0; i<targetFieldList.size();i++) {
			MessageFieldMap messageFieldMap = targetFieldList.get(i);
			if (messageFieldMap != null) {
				// Attributes are F (plain), G (grid) and M (map); any other attribute, such as the
				// grid column attribute C, is skipped at this level.
				if ("F".equals(messageFieldMap.getFieldAttr())) {/*일반*/
					transferField(srcOrgId, srcMessageId, targetOrgId, targetMessageId, srcMap, newDataMap, messageFieldMap, false, isJson);
				} else if ("G".equals(messageFieldMap.getFieldAttr())) {/*그리드*/
					transferGridFields(
						messageField.getLoopField(messageFieldMap.getMessageFieldId())
						, srcOrgId
						, srcMessageId
						, targetOrgId
						, targetMessageId
						, srcMap
						, newDataMap
						, isJson
					);
				} else if ("M".equals(messageFieldMap.getFieldAttr())) {/*맵*/
					transferMapFields(messageField.getLoopField(messageFieldMap.getMessageFieldId())
						, srcOrgId
						, srcMessageId
						, targetOrgId
						, targetMessageId
						, srcMap
						, newDataMap
						, isJson
					);
				}
			}
		}
		
	}
	
	private static void transferMapFields(MessageLoopField loopField
			, String srcOrgId
			, String srcMessageId
			, String targetOrgId
			, String targetMessageId
			, Map<Object,Object> srcDataMap
			, Map<Object,Object> targetDataMap 
			, boolean isJson 
		) throws Exception {
			String srcMapFieldId;
			MessageFieldMapper mapper;
			String expression;
			// The loop info entry describes the map field itself, and its id is the key for the
			// mapping lookup.
			MessageFieldMap loopFieldInfoMap = loopField.getLoopInfoMap();
			String targetMapFieldId = loopFieldInfoMap.getMessageFieldId();
			List<MessageFieldMap> fieldList = loopField.getFieldList();
			/*맵이 대칭되는 경우의 처리는 이렇다*/
			if (MessageStructurePool.getInstance().containsMessageFieldMapping(srcOrgId
					, srcMessageId
					, targetOrgId
					, targetMessageId
					, targetMapFieldId)
			) {
				mapper = MessageStructurePool.getInstance().getMessageFieldMapping(srcOrgId
						, srcMessageId
						, targetOrgId
						, targetMessageId
						, targetMapFieldId);
				
				expression = mapper.getMappingExpr();
				srcMapFieldId = getMappingFieldName(expression);
				
				 //그 Map Row반복
				MessageFieldMap fieldMap;
				//보통은 MapField의 경우 1키에, 여러 필드가 오지만 관례상 모든 필드에 착안할 수 있도록 for 구조로 한다.
				for (int rowCnt = 0; rowCnt < fieldList.size(); rowCnt++) {
					fieldMap = fieldList.get(rowCnt);
					
					if ("F".equals(fieldMap.getFieldAttr())) {/*일반*/
						// 일반필드 전이
						transferField(srcOrgId, srcMessageId, targetOrgId, targetMessageId, srcDataMap, targetDataMap, fieldMap, false, isJson);
					} else if ("G".equals(fieldMap.getFieldAttr())) {/*그리드*/
						// 그리드전이
						transferGridFields(loopField.getLoopField(fieldMap.getMessageFieldId())
								, srcOrgId
								, srcMessageId
								, targetOrgId
								, targetMessageId
								, srcDataMap
								, targetDataMap
								, isJson
							);
					} else if ("M".equals(fieldMap.getFieldAttr())) {/*맵*/
						// 맵필드 전이
						transferMapFields(loopField.getLoopField(fieldMap.getMessageFieldId())
								, srcOrgId
								, srcMessageId
								, targetOrgId
								, targetMessageId
								, srcDataMap
								, targetDataMap
								, isJson
							);
					}
				}
			}
		}
	
	private static void transferField(String srcOrgId, String srcMessageId, String targetOrgId, String targetMessageId,
			Map<Object,Object> srcDataMap, Map<Object,Object> newDataMap, MessageFieldMap messageField, boolean isGrid, boolean isJson) throws Exception {
		MessageFieldMapper mapper;
		String expression;
		String srcFieldId;
		String targetFieldId;
		// By default the value is stored under the target field's own id; a dotted JSON mapping
		// replaces this key with the leaf name.
		String targetKey = messageField.getMessageFieldId();
		Object resultObj;
		
		if (MessageStructurePool.getInstance().containsMessageFieldMapping(srcOrgId
				, srcMessageId
				, targetOrgId
				, targetMessageId
				, messageField.getMessageFieldId()
				)
		) {
			mapper = MessageStructurePool.getInstance().getMessageFieldMapping(srcOrgId
					, srcMessageId
					, targetOrgId
					, targetMessageId
					, messageField.getMessageFieldId()
					);
			expression = mapper.getMappingExpr();
			
			// Every mapping must contain '='; the text after the first '=' names the source.
			if (expression.contains("=")) {
				// For {t}={s} this yields "{s}"; it is used only when the expression is not a
				// function.
				srcFieldId = expression.split("=")[1];
				if (isJson) {					
					// For JSON targets a dotted name like a.b.c passes a.b to
					// MapUtil.setRecursiveMap. Its result replaces newDataMap for the put below,
					// which stores the value under the leaf c.
					targetFieldId = getMappingFieldName(expression.split("=")[0]);		
					
					if (targetFieldId.indexOf(".") > -1) {
						newDataMap = MapUtil.setRecursiveMap(newDataMap, 
								targetFieldId.substring(0, targetFieldId.lastIndexOf(".")));
						targetKey = targetFieldId.substring(targetFieldId.lastIndexOf(".") + 1);
					}
				}
			} else {
				throw new SysException("mapping expression 오류 ('='미존재)");
			}
			
			// A function such as {t}=fmt({a}) is evaluated using the target field's data type, and
			// the script's result is stored as returned.
			if (isFunction(expression)) {
				resultObj = getExpressionData(expression, srcDataMap, messageField.getDataType());
										
				newDataMap.put(targetKey, resultObj);
			} else {
				// A dotted source such as {h.id} reads key "id" from the nested map at "h"; a
				// missing key stores null.
				srcFieldId = getMappingFieldName(srcFieldId);
				if (srcFieldId.indexOf(".") > -1) {
					srcDataMap = MapUtil.getRecursiveMap(srcDataMap, srcFieldId.substring(0, srcFieldId.lastIndexOf(".")));
					srcFieldId = srcFieldId.substring(srcFieldId.lastIndexOf(".") + 1);
				}
				newDataMap.put(targetKey, srcDataMap.get(srcFieldId));
			}
		} else {
			// With no mapping, only grid columns copy the same-named value from the row, because a
			// grid row's target map starts empty.
			if (isGrid) {
				newDataMap.put(messageField.getMessageFieldId(), srcDataMap.get(messageField.getMessageFieldId()));
			} 
		}
	}
	
	
	/**
	 * grid 필드에 맵핑이 있는 경우 원본 grid의 각 row를 target 컬럼 구조로 변환한다.
	 * 
	 * @param loopField
	 * @param srcOrgId
	 * @param srcMessageId
	 * @param targetOrgId
	 * @param targetMessageId
	 * @param srcDataMap
	 * @param targetDataMap
	 * @param isJson
	 * @throws Exception
	 */
	private static void transferGridFields(MessageLoopField loopField
			, String srcOrgId
			, String srcMessageId
			, String targetOrgId
			, String targetMessageId
			, Map<Object,Object> srcDataMap
			, Map<Object,Object> targetDataMap 
			, boolean isJson 
		) throws Exception {
		String srcGridFieldId;
		String targetGridFieldId;
		MessageFieldMapper mapper;
		String expression;
		List<Map<Object,Object>> srcGridList;
		Map<Object,Object> srcMap;
		MessageFieldMap fieldMap; 
		Map<Object,Object> targetMap;
		
		// The loop info entry is the grid field itself; the lookup uses its id, and a grid with no
		// mapping is left as it was copied.
		MessageFieldMap loopFieldInfoMap = loopField.getLoopInfoMap();
		targetGridFieldId = loopFieldInfoMap.getMessageFieldId();
		List<MessageFieldMap> columnFields = loopField.getFieldList();
		
		if (MessageStructurePool.getInstance().containsMessageFieldMapping(srcOrgId
				, srcMessageId
				, targetOrgId
				, targetMessageId
				, targetGridFieldId)
		) {
			mapper = MessageStructurePool.getInstance().getMessageFieldMapping(srcOrgId
					, srcMessageId
					, targetOrgId
					, targetMessageId
					, targetGridFieldId
					);
			expression = mapper.getMappingExpr();
			// The first brace-enclosed name in the grid's expression is taken as the key of the
			// source row list.
			srcGridFieldId = getMappingFieldName(expression);
			
			srcGridList = (List<Map<Object,Object>>) srcDataMap.get(srcGridFieldId);
			// A null or empty source list leaves the target grid key holding whatever the copied
			// input had.
			if (srcGridList != null && srcGridList.size() > 0) {
				List<Map<Object,Object>> targetList = new ArrayList<Map<Object,Object>>();
				
				for(Iterator<Map<Object,Object>> iter = srcGridList.iterator(); iter.hasNext();) {
					srcMap = iter.next();
					
					// Each row gets a fresh map holding only C columns and nested G grids; nested
					// grids read from this row and write into this row map.
					targetMap = new HashMap<Object, Object>();
					
					for (int colCnt=0; colCnt < columnFields.size(); colCnt++) {
						fieldMap = columnFields.get(colCnt);
						if ("G".equals(fieldMap.getFieldAttr())) {/**그리드*/
							// 그리드 필드 전이
							transferGridFields(loopField.getLoopField(fieldMap.getMessageFieldId())
									, srcOrgId
									, srcMessageId
									, targetOrgId
									, targetMessageId
									, srcMap
									, targetMap
									, isJson
								);
						} else if ("C".equals(fieldMap.getFieldAttr())) {

							// isGrid is true, so an unmapped column still copies its same-named
							// value from the row.
							transferField(srcOrgId, srcMessageId, targetOrgId, targetMessageId, srcMap, targetMap, fieldMap, true, isJson);
						}
					}
					targetList.add(targetMap);
				}
				// Replaces any value the copied input held under the grid id.
				targetDataMap.put(targetGridFieldId, targetList);
			}
		}
	}
		
	private static Object getExpressionData(String expression
			, Map<Object,Object> srcDataMap
			, String dataType
	)  throws Exception {
		
		// Keeping the '=' drops the target placeholder from substitution; exec later strips the
		// leading '='.
		expression = expression.substring(expression.indexOf("="));
		String[] mappingFieldNames = getMappingFieldNames(expression);
		String tempString = "";
		String srcFieldId = null;
		Object transformedValue = null;
		// Null entries come from tokens without a '{' and are skipped.
		for (int j=0; j < mappingFieldNames.length; j++) {
			if (mappingFieldNames[j] != null) {	
				srcFieldId = mappingFieldNames[j];
				
				if (srcFieldId.indexOf(".") > -1) {
					Map<Object,Object> nestedMap = MapUtil.getRecursiveMap(srcDataMap, srcFieldId.substring(0, srcFieldId.lastIndexOf(".")));
					transformedValue = nestedMap.get(srcFieldId.substring(srcFieldId.lastIndexOf(".") + 1)); 
				} else {
					transformedValue = srcDataMap.get(srcFieldId);
				}
				
				// A missing value becomes an empty string, so a non-numeric field receives "" in
				// the script.
				tempString = transformedValue == null ? "" : transformedValue.toString();
				
				 // The value is inserted bare only for data type "N" when it is blank or parses as
				 // a number; otherwise it is quoted. Example: {t}=add({a},{b}) with type N, a=1
				 // and b=2 becomes =add(1,2).
				 if (!"N".equals(dataType)
						 || !(tempString.trim().isEmpty() || isNumberLiteral(tempString))) {
					 // 값이 스크립트 문자열 리터럴을 벗어나지 않도록 escape
					 tempString = tempString.replace("\\", "\\\\").replace("\"", "\\\"")
							 .replace("\n", "\\n").replace("\r", "\\r");
					 tempString = "\"" + tempString + "\"";
					}
				// Replaces every occurrence of the placeholder, so a name used twice is
				// substituted on the first pass and the later pass finds nothing.
				expression = StringUtils.replace(expression, "{"+ mappingFieldNames[j] +"}", tempString);
			}
		}
		return exec(expression);
	}
	
	
	/**
	 * Accepts anything BigDecimal parses after trimming, such as "-2.5" or "1e3", but not "0x1F".
	 */
	private static boolean isNumberLiteral(String value) {
		try {
			new java.math.BigDecimal(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Expects input beginning with '='; everything after the first '=' is evaluated.
	 * ScriptException is logged and rethrown to the caller.
	 */
	private static Object exec(String expression) throws Exception {
		ScriptEngine engine = manager.getEngineByName("JavaScript");
		try {
			expression = StringUtils.substringAfter(expression, "=");
			return engine.eval(expression);

		} catch(ScriptException e) {
			log.error("ScriptException : {}", e.getMessage());
			throw e;
		}
	}
	
	/**
	 * 전송되는 메시지의 기본 구조를 작성한다.
	 * 
	 */
	public static Map<Object,Object> buildTargetMap(Map<Object,Object> dataMap, MessageStructure messageStructure) {
		// Returns a copy of the input as the starting target map.
		return MapUtil.cloneMap(dataMap);// 주어진 데이타 복사
	}
	
	/**
	 * 전송되는 메시지의 기본 구조를 작성한다.
	 * 
	 */
	public static Map<Object,Object> makeTargetStructureMap(Map<Object,Object> srcMap, Map<Object,Object> targetMap, MessageStructure messageStructure) {
		// 상위 메시지 구조를 확인
		if (StringUtil.isNotEmpty(messageStructure.getParentId())) {
			// Parent structures are filled first, up the parent chain, and then this structure's
			// own fields are added to the same map.
			MessageStructure parentStructure = MessageStructurePool.getInstance().getMessageStructure(messageStructure.getParentId());
			// 상위 구조를 보내야 한다.
			targetMap = makeTargetStructureMap(srcMap, targetMap, parentStructure);
		}
		
		MessageFieldMap messageField;
		
		List<MessageFieldMap> fieldList = messageStructure.getMessageFieldMaps();
		
		for (int i =0; i<fieldList.size();i++) {
			messageField = fieldList.get(i);
			// Each listed field is put even when the source lacks it, so the key maps to null.
			targetMap.put(messageField.getMessageFieldId(), srcMap.get(messageField.getMessageFieldId()));
		}// end of for
		
		return targetMap;
	}//end of makeTargetStructureMap
	
	/**
	 * mapping Script Source 이 function(함수) 표현식인지 검사
	 * 
	 * @param mappingExpr
	 * @return
	 */
	public static boolean isFunction(String mappingExpr) {
		// True for {t}=trim({s}), false for {t}={s}; the trim lets trailing spaces after ")" still
		// count.
		if (mappingExpr == null) return false;
		mappingExpr = mappingExpr.trim();
		if (mappingExpr.contains("=") && mappingExpr.endsWith(")")) return true; 
		return false;
	}
	

	/**
	 * mapping script source의 필드명 추출 (첫 번째 {} 사이의 값)
	 *  
	 * @param mappingExpr
	 * @return
	 */
	public static String getMappingFieldName(String mappingExpr) {

		// Returns the text between the first '{' and the next '}', so "{a.b}={c}" gives "a.b"; it
		// gives null when there are no braces.
		if (StringUtil.isEmpty(mappingExpr)) throw new SysException("mapping expression 미존재.");
		mappingExpr = mappingExpr.trim();
		return StringUtils.substringBetween(mappingExpr, "{", "}");
			
	}
	
	/**
	 * mapping script source의 필드명 추출 (모든 {} 사이의 값)
	 * 
	 * @param mappingExpr
	 * @return
	 */
  public static String[] getMappingFieldNames(String mappingExpr) {
  	// For =f({a},{b}), cutting at the last '}' gives =f({a},{b; splitting on '}' gives "=f({a" and
  	// ",{b", which yield "a" and "b". Empty tokens are dropped by the split.
  	mappingExpr = StringUtils.substringBeforeLast(mappingExpr, "}");
  	String[] tokens = StringUtils.split(mappingExpr, "}");
    String[] fieldNames = new String[tokens.length];
    
  	for (int i=0;i<tokens.length;i++) {
  		fieldNames[i] = MessageTransform.getMappingFieldName(tokens[i] + "}");
  	}
    return fieldNames;
  }
}
