package dlab.net.message.common;

import dlab.core.code.CodeManager;
import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.util.MapUtil;
import dlab.core.util.StringUtil;
import dlab.net.message.MessageStructure;
import dlab.net.message.MessageStructurePool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 메세지 코드매핑 서비스.
 *
 * 메세지구조에서 정보를 읽어 들이기 때문에, 메세지구조내에 코드매핑 정보가 없다면 변환하지 않음.
 *
 */
@Component
public class CodeMapper {

	/** Logger */
	private static final Logger log = LoggerFactory.getLogger(CodeMapper.class);

	/**
	 * 코드변환.
	 * 표준코드명을 제휴사별 코드명으로 변환한다.
	 *
	 * @param messageId
	 * @param orgId
	 * @param msgMap
	 * @return
	 */
	public static Map<Object, Object> mapToOrgCode(String messageId, String orgId, Map<Object, Object> msgMap) {

		// 메세지구조 조회
		String structureId = messageId + "@" + orgId;
		// The structure key is the message ID and org ID joined by "@", so messageId "A01" with
		// orgId "B" gives "A01@B". A missing structure throws instead of leaving the message
		// unconverted.
		MessageStructure messageStructure = MessageStructurePool.getInstance().getMessageStructure(structureId);
		if (messageStructure == null)
			throw new SysException("MessageStructure가 존재하지 않습니다. [" + structureId + "]");

		// 코드변환
		doMapping(messageStructure, orgId, msgMap, false);

		// The same map instance is converted in place and returned. It still holds the
		// "_$$fieldIndex$$__" cursor entry written by doMapping.
		return msgMap;
	}
	
	/**
	 * 메세지필드정보를 순회하면서 코드를 매핑함.
	 *
	 * @param messageStructure
	 * @param orgId
	 * @param msgMap
	 * @param isToSTD
	 */
	private static void doMapping(MessageStructure messageStructure, String orgId, Map<Object, Object> msgMap, boolean isToSTD) {

		// 부모노드에 결과 위임
		if (StringUtil.isNotEmpty(messageStructure.getParentId())) {
			// The parent structure is mapped first, into the same msgMap, so parent fields are
			// converted before this structure's own fields.
			doMapping(messageStructure.getParent(), orgId, msgMap, isToSTD);
		}

		// 필드목록을 순회하며 코드를 매핑
		List<MessageFieldMap> fieldList = messageStructure.getMessageFieldMaps();

		// The field cursor is kept inside msgMap itself because the nested handlers return only a
		// map. Each handler writes under this key the index where its scan stopped.
		msgMap.put("_$$fieldIndex$$__", 0);
		for (int i = 0; i < fieldList.size(); i++) {
			MessageFieldMap messageField = fieldList.get(i);

			if (messageField == null)
				continue;

			String fieldId = messageField.getMessageFieldId();		// 필드ID
			// At this level only "F" fields are converted directly. Other attributes are reached
			// only through the G and M handlers.
			if ("F".equals(messageField.getFieldAttr())) {
				msgMap = doFieldMapping(messageStructure, messageField, msgMap, isToSTD);
			} else if ("G".equals(messageField.getFieldAttr())) {	// Grid 타입인 경우
				msgMap = doFieldMappingGrid(messageStructure, fieldList, fieldId, msgMap, i, isToSTD);
				// The grid handler has already walked the fields that follow it, so i is taken
				// from the cursor (the field after E; the loop's i++ lands on it).
				i = (Integer) msgMap.get("_$$fieldIndex$$__") - 1;
			} else if ("M".equals(messageField.getFieldAttr())) {
				// Message type "M" means the map node's child fields live directly in msgMap
				// rather than in a nested child map.
				if ("M".equals(messageStructure.getMessageType())) {
					msgMap = doFieldMappingFlatMap(messageStructure, fieldList, msgMap, i, isToSTD);
				} else {
					msgMap = doFieldMappingMap(messageStructure, fieldList, msgMap, i, isToSTD);
				}
				i = (Integer) msgMap.get("_$$fieldIndex$$__") - 1;
			}
		}
	}

	/**
	 * 코드매핑 대상 필드의 값을 매핑된 코드값으로 변경함.
	 *
	 * @param messageStructure
	 * @param messageField
	 * @param msgMap
	 * @return
	 */
	private static Map<Object, Object> doFieldMapping(MessageStructure messageStructure, MessageFieldMap messageField, Map<Object, Object> msgMap, boolean isToSTD) {

		String value = MapUtil.getStr(msgMap, messageField.getMessageFieldId());

		// 코드변환
		if (("Y".equals(messageField.getCodeMappingYn())) && StringUtil.isNotEmpty(messageField.getCodeGroup()) && !StringUtil.isNull(value)) {
			// 코드변환
			Object codeValue = getMappingCodeValue(messageStructure.getOrgId(), messageField, MapUtil.getStr(msgMap, messageField.getMessageFieldId()));
			if (log.isInfoEnabled()) {
				log.info("CODE 필드 [" + messageField.getMessageFieldId() + "] 값 :" + codeValue);
			}

			// An empty or null lookup result keeps the original value, so unmapped codes pass
			// through unchanged.
			if (StringUtil.isNotEmpty(codeValue))
				msgMap.put(messageField.getMessageFieldId(), codeValue);
		}
		return msgMap;
	}

	/**
	 * Grid구조의 각 row 필드를 코드매핑함.
	 *
	 * @param messageStructure
	 * @param fieldList
	 * @param fieldId
	 * @param msgMap
	 * @return
	 */
	@SuppressWarnings({ "unchecked" })
	private static Map<Object, Object> doFieldMappingGrid(MessageStructure messageStructure, List<MessageFieldMap> fieldList, String fieldId, Map<Object, Object> msgMap, int fieldIndex, boolean isToSTD) {

		// 그리드의 데이터(리스트)가 없으면 새로 생성
		List<Map<Object, Object>> gridList = (List<Map<Object, Object>>) msgMap.get(fieldId);
		// A missing grid is replaced by an empty list stored in msgMap, so the message gains this
		// key even when no rows were sent.
		if (gridList == null) {
			gridList = new ArrayList<>();
			msgMap.put(fieldId, gridList);
		}
		MessageFieldMap messageField = fieldList.get(fieldIndex);
		int childCount;
		int nextIndex = 0;

		if (gridList == null || gridList.size() == 0) {
			childCount = messageStructure.getChildFieldCount(messageField.getMessageFieldId());
			// the columns and E follow the G: the next field is past them
			nextIndex = fieldIndex + childCount + 1;

			// Grid용 데이터가 없는경우에 해당 row의 필드의 갯수를 구해서 next index를 설정
		} else {
			// Each row is scanned from the field after the grid up to its "E" end field. Row maps
			// are changed in place, and the nextIndex left by the last row is the one reported.
			for (int i = 0; i < gridList.size(); i++) {

				Map<Object, Object> childMap = gridList.get(i);

				nextIndex = fieldIndex + 1;

				while (nextIndex < fieldList.size()) {
					MessageFieldMap childFieldInfo = fieldList.get(nextIndex);
					String childFieldId = childFieldInfo.getMessageFieldId(); // 자식필드ID
					String childFieldAttr = childFieldInfo.getFieldAttr();

					// A nested grid reports its own end through the row map's cursor, so the index
					// is not advanced again here.
					if ("G".equals(childFieldAttr)) {
						childMap = doFieldMappingGrid(messageStructure, fieldList, childFieldId, childMap, nextIndex, isToSTD);
						nextIndex = (Integer) childMap.get("_$$fieldIndex$$__");
						continue;
					} else if ("M".equals(childFieldAttr)) {
						childMap = doFieldMappingMap(messageStructure, fieldList, childMap, nextIndex, isToSTD);
						nextIndex = (Integer) childMap.get("_$$fieldIndex$$__");
						continue;
					} else if ("C".equals(childFieldAttr)) {
						// Code fields inside a grid row carry the "C" attribute, not "F".
						doFieldMapping(messageStructure, childFieldInfo, childMap, isToSTD);
					} else if ("E".equals(childFieldAttr)) {
						// row의 필드정보가 모두 끝났음(EndField)
						nextIndex = nextIndex + 1;
						// nextIndex already points just past the "E" field.
						break;
					}
					nextIndex = nextIndex + 1;
				}
			}
		}
		// The caller reads this cursor value right after the call returns.
		msgMap.put("_$$fieldIndex$$__", nextIndex);

		return msgMap;
	}

	@SuppressWarnings({ "unchecked" })
	/**
	 * Map구조의 하위 필드를 코드매핑하고, Q(quit) 필드 다음의 인덱스를 설정함.
	 *
	 * @param messageStructure
	 * @param fieldList
	 * @param msgMap
	 * @param fieldIndex : 현재 자식필드 인덱스
	 * @return
	 */
	private static Map<Object, Object> doFieldMappingMap(MessageStructure messageStructure, List<MessageFieldMap> fieldList, Map<Object, Object> msgMap, int fieldIndex, boolean isToSTD) {

		MessageFieldMap messageField = fieldList.get(fieldIndex);
		String messageFieldId = messageField.getMessageFieldId(); // 자식필드ID

		Map<Object, Object> childMap = (Map<Object, Object>) msgMap.get(messageFieldId);
		// A missing map node is created as an empty LinkedHashMap and attached, so converted child
		// values keep insertion order.
		if (childMap == null) { // 데이터가 없는경우 새로 생성
			childMap = new LinkedHashMap<>();
			msgMap.put(messageFieldId, childMap);
		}

		// The fields after the map node belong to it until a "Q" field. Nested maps and grids
		// resume from the index they report.
		int nextIndex = fieldIndex + 1;
		while (nextIndex < fieldList.size()) {
			MessageFieldMap fieldInfo = fieldList.get(nextIndex);
			String fieldId = fieldInfo.getMessageFieldId();
			String fieldAttr = fieldInfo.getFieldAttr();
			
			if ("F".equals(fieldAttr)) {
				doFieldMapping(messageStructure, fieldInfo, childMap, isToSTD);
			} else if ("M".equals(fieldAttr)) {
				childMap = doFieldMappingMap(messageStructure, fieldList, childMap, nextIndex, isToSTD);
				nextIndex = (Integer) childMap.get("_$$fieldIndex$$__");
				continue;
			} else if ("G".equals(fieldAttr)) {
				childMap = doFieldMappingGrid(messageStructure, fieldList, fieldId, childMap, nextIndex, isToSTD);
				nextIndex = (Integer) childMap.get("_$$fieldIndex$$__");
				continue;
			} else if ("Q".equals(fieldAttr)) {
				// Quit 요청이 온경우는 quit의 다음 필드부터
				nextIndex = nextIndex + 1;
				// nextIndex already points just past the "Q" field.
				break;
			}
			
			nextIndex++;
		}
		
		msgMap.put("_$$fieldIndex$$__", nextIndex);

		return msgMap;
	}

	/**
	 * FlatMap구조의 필드를 코드매핑함.
	 *
	 * @param messageStructure
	 * @param fieldList
	 * @param msgMap
	 * @param fieldIndex
	 * @param isToSTD
	 * @return
	 */
	@SuppressWarnings({ "unchecked" })
	private static Map<Object, Object> doFieldMappingFlatMap(MessageStructure messageStructure, List<MessageFieldMap> fieldList, Map<Object, Object> msgMap, int fieldIndex, boolean isToSTD) {

		MessageFieldMap messageField = fieldList.get(fieldIndex);
		String messageFieldId = messageField.getMessageFieldId(); // M노드 ID

		// Unlike doFieldMappingMap, the fields under a flat map node are read from and written to
		// msgMap itself.
		int nextIndex = fieldIndex + 1;
		while (nextIndex < fieldList.size()) {
			MessageFieldMap fieldInfo = fieldList.get(nextIndex);
			String fieldId = fieldInfo.getMessageFieldId();
			String fieldAttr = fieldInfo.getFieldAttr();
			
			if ("F".equals(fieldAttr)) {
				doFieldMapping(messageStructure, fieldInfo, msgMap, isToSTD);
			} else if ("M".equals(fieldAttr)) {
				// a nested map's fields live in the same flat map
				msgMap = doFieldMappingFlatMap(messageStructure, fieldList, msgMap, nextIndex, isToSTD);
				nextIndex = (Integer) msgMap.get("_$$fieldIndex$$__");
				continue;
			} else if ("G".equals(fieldAttr)) {
				msgMap = doFieldMappingGrid(messageStructure, fieldList, fieldId, msgMap, nextIndex, isToSTD);
				nextIndex = (Integer) msgMap.get("_$$fieldIndex$$__");
				continue;
			} else if ("Q".equals(fieldAttr)) {
				nextIndex = nextIndex + 1;
				break;
			}
			
			nextIndex++;
		}

		msgMap.put("_$$fieldIndex$$__", nextIndex);

		return msgMap;
	}

	/**
	 * 코드값을 가져옴.
	 *
	 * @param orgId
	 * @param messageField
	 * @param value
	 * @return
	 */
	private static Object getMappingCodeValue(String orgId, MessageFieldMap messageField, String value) {
		// Without a code group null is returned, which doFieldMapping treats as no mapping.
		if (StringUtil.isNotEmpty(messageField.getCodeGroup())) {
			return CodeManager.getInstance().getCode(messageField.getCodeGroup(), value);
		}

		return null;
	}

}
