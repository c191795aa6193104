package dlab.net.message.common;

import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.util.StringUtil;
import dlab.net.message.MessageFieldPool;
import dlab.net.message.MessageStructure;
import dlab.net.message.MessageStructurePool;
import dlab.net.message.data.MessageField;
import dlab.net.message.data.MessageLoopField;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 메세지 검증 서비스
 *
 */
@Component
public class MessageValidator {

	/** Logger */
	private static final Logger log = LoggerFactory.getLogger(MessageValidator.class);
	/**
	 * Obtained from SystemKeywordPoolFactory on the first checkMessage call and reused afterwards.
	 * setDefaultValue resolves defaults through it, so a default can only be resolved after
	 * checkMessage has run once.
	 */
	private static SystemKeywordPool systemKeywordPool = null;

	/**
	 * 메세지 데이터 유효성검사.
	 * isSetDefaultValue : true
	 *
	 * @param messageId
	 * @param orgId
	 * @param msgMap
	 * @return
	 */
	public static Map<Object, Object> checkMessage(String messageId, String orgId, Map<Object, Object> msgMap) {
		// Default keyword values are applied unless the caller asks otherwise.
		return checkMessage(messageId, orgId, msgMap, true);
	}

	/**
	 * 메세지 데이터 유효성검사.
	 *
	 * @param messageId
	 * @param orgId
	 * @param msgMap
	 * @param isSetDefaultValue : 기본키워드값 설정여부
	 * @return
	 */
	public static Map<Object, Object> checkMessage(String messageId, String orgId, Map<Object, Object> msgMap, boolean isSetDefaultValue) {

		if (log.isInfoEnabled()) {
			log.info("-------------------------------------------------------------------");
			log.info("### checkMessage start");
			log.info("-------------------------------------------------------------------");
		}

		// 메세지구조 조회
		String structureId = messageId + "@" + orgId;
		MessageStructure messageStructure = MessageStructurePool.getInstance().getMessageStructure(structureId);
		if (messageStructure == null) {
			throw new SysException("MessageStructure가 존재하지 않습니다. [" + structureId + "]");
		}

		// 부모노드에 결과 위임
		if (StringUtil.isNotEmpty(messageStructure.getParentId())) {
			// The parent is checked first under "parentId@orgId". Its defaults and required checks
			// apply to the same map before this structure's fields.
			msgMap = checkMessage(messageStructure.getParentId(), orgId, msgMap, isSetDefaultValue);
		}

		if (systemKeywordPool == null)
			systemKeywordPool = SystemKeywordPoolFactory.getSystemKeywordPool();

		// 메세지정보를 구성함.
		boolean isMsgLog = "A".equals(messageStructure.getLogLevel());
		// Field logging runs only when the structure's log level is "A". Field info is looked up
		// by message ID alone, while the structure was looked up by message ID and org ID.
		MessageField messageField = MessageFieldPool.getInstance().getMessageField(messageStructure.getMessageId());

		// row에 대한 필드정보를 가져옴
		List<MessageFieldMap> fieldList = messageField.getFieldList();

		// 필드 유형(F, G, M)에 따라 기본값 설정 및 필수값 검증을 수행함.
		for (int i = 0; i < fieldList.size(); i++) {
			MessageFieldMap messageFieldMap = fieldList.get(i);
			
			if (messageFieldMap == null) continue;

			if ("F".equals(messageFieldMap.getFieldAttr())) {
				msgMap = setDefaultValue(messageFieldMap, msgMap, isMsgLog, isSetDefaultValue);
			} else if ("G".equals(messageFieldMap.getFieldAttr())) {
				msgMap = setGridDefaultValue(messageField.getLoopField(messageFieldMap.getMessageFieldId()), msgMap, isMsgLog, isSetDefaultValue);
			} else if ("M".equals(messageFieldMap.getFieldAttr())) {
				
				// Message type "M" applies the map node's fields to msgMap directly instead of to
				// a nested map.
				if ("M".equals(messageStructure.getMessageType())) {
					msgMap = setFlatMapDefaultValue(messageField.getLoopField(messageFieldMap.getMessageFieldId()), msgMap, isMsgLog, isSetDefaultValue);
				} else {
					msgMap = setMapDefaultValue(messageField.getLoopField(messageFieldMap.getMessageFieldId()), msgMap, isMsgLog, isSetDefaultValue);
				}
			}
		} // end of for

		if (log.isInfoEnabled()) {
			log.info("-------------------------------------------------------------------");
			log.info("### checkMessage end");
			log.info("-------------------------------------------------------------------");
		}

		return msgMap;
	}
	
	/**
	 * FlatMap 구조의 기본값 설정.
	 *
	 * @param loopField
	 * @param msgMap
	 * @param isMsgLog
	 * @param isSetDefaultValue : 기본키워드값 설정여부
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map<Object, Object> setFlatMapDefaultValue(MessageLoopField loopField, Map<Object, Object> msgMap, boolean isMsgLog, boolean isSetDefaultValue) {

		// Fields are defaulted directly in msgMap, nested maps included. The node ID is used only
		// for logging.
		MessageFieldMap loopFieldInfoMap = loopField.getLoopInfoMap();
		String messageFieldId = loopFieldInfoMap.getMessageFieldId();

		if (isMsgLog) {
			if ("Y".equals(loopFieldInfoMap.getLogYn())) {
				log.info(String.format("### [%s] 필드타입[%s] : %s", messageFieldId, loopFieldInfoMap.getUseMode(), "FlatMap"));
				log.info("{");
			}
		}

		List<MessageFieldMap> columnFields = loopField.getFieldList();
		MessageFieldMap fieldInfo;

		// 기본값 처리
		for (int rowCnt = 0; rowCnt < columnFields.size(); rowCnt++) {
			fieldInfo = columnFields.get(rowCnt);
			if ("F".equals(fieldInfo.getFieldAttr())) {
				setDefaultValue(fieldInfo, msgMap, isMsgLog, isSetDefaultValue);
			} else if ("M".equals(fieldInfo.getFieldAttr())) {
				// a nested map's fields live in the same flat map
				msgMap = setFlatMapDefaultValue(loopField.getLoopField(fieldInfo.getMessageFieldId()), msgMap, isMsgLog, isSetDefaultValue);
			} else if ("G".equals(fieldInfo.getFieldAttr())) {
				msgMap = setGridDefaultValue(loopField.getLoopField(fieldInfo.getMessageFieldId()), msgMap, isMsgLog, isSetDefaultValue);
			}
		} // end of rowCnt for

		if (isMsgLog) {
			if ("Y".equals(loopFieldInfoMap.getLogYn())) {
				log.info("}");
			}
		}
		return msgMap;
	}

	/**
	 * Map 구조의 기본값 설정.
	 *
	 * @param loopField
	 * @param msgMap
	 * @param isMsgLog
	 * @param isSetDefaultValue : 기본키워드값 설정여부
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map<Object, Object> setMapDefaultValue(MessageLoopField loopField, Map<Object, Object> msgMap, boolean isMsgLog, boolean isSetDefaultValue) {

		MessageFieldMap loopFieldInfoMap = loopField.getLoopInfoMap();
		String messageFieldId = loopFieldInfoMap.getMessageFieldId();
		Map<Object, Object> childMap;
		MessageFieldMap fieldInfo;

		if (isMsgLog) {
			if ("Y".equals(loopFieldInfoMap.getLogYn())) {
				log.info(String.format("### [%s] 필드타입[%s] : %s", messageFieldId, loopFieldInfoMap.getUseMode(), "Map"));
				log.info("{");
			}
		}

		// A missing map node is created and attached, so its fields are still defaulted and
		// required-checked when the caller sent nothing for it.
		childMap = (Map<Object, Object>) msgMap.get(messageFieldId);
		if (childMap == null) { // 데이터가 없는경우 새로 생성
			childMap = new LinkedHashMap<>();
			msgMap.put(messageFieldId, childMap);
		}

		List<MessageFieldMap> fieldList = loopField.getFieldList();

		// 기본값 처리
		for (int rowCnt = 0; rowCnt < fieldList.size(); rowCnt++) {
			fieldInfo = fieldList.get(rowCnt);

			if ("F".equals(fieldInfo.getFieldAttr())) {
				setDefaultValue(fieldInfo, childMap, isMsgLog, isSetDefaultValue);
			} else if ("M".equals(fieldInfo.getFieldAttr())) {
				childMap = setMapDefaultValue(loopField.getLoopField(fieldInfo.getMessageFieldId()), childMap, isMsgLog, isSetDefaultValue);
			} else if ("G".equals(fieldInfo.getFieldAttr())) {
				childMap = setGridDefaultValue(loopField.getLoopField(fieldInfo.getMessageFieldId()), childMap, isMsgLog, isSetDefaultValue);
			}
		} // end of rowCnt for

		if (isMsgLog) {
			if ("Y".equals(loopFieldInfoMap.getLogYn())) {
				log.info("}");
			}
		}
		// The parent map is returned. The defaults were written into the child map stored under
		// the node ID.
		return msgMap;
	}

	/**
	 * Grid 구조의 유효성 검증
	 *
	 * @param loopField
	 * @param msgMap : 메세지값
	 * @param isMsgLog
	 * @param isSetDefaultValue : default값 설정여부
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map<Object, Object> setGridDefaultValue(MessageLoopField loopField, Map<Object, Object> msgMap, boolean isMsgLog, boolean isSetDefaultValue) {

		MessageFieldMap loopFieldInfoMap = loopField.getLoopInfoMap();

		// 그리드 구조의 메세지 필드ID에 해당 그리드 데이터를 반환한다. 따라서, 데이터가 없는 경우 null
		List<Map<Object, Object>> gridList = (List<Map<Object, Object>>) msgMap.get(loopFieldInfoMap.getMessageFieldId());

		if (isMsgLog) {
			if ("Y".equals(loopFieldInfoMap.getLogYn())) {
				log.info(String.format("### [%s] 필드타입[%s] : %s", loopFieldInfoMap.getMessageFieldId(), loopFieldInfoMap.getUseMode(), "Grid"));
				log.info("{");
			}
		}

		// When there is no list under the grid ID, no rows are created and the required checks for
		// its columns do not run.
		if (gridList != null) {

			Map<Object, Object> rowMap;
			List<MessageFieldMap> columnFields = loopField.getFieldList();

			// gridList->GridData리스트, colume->Grid의 컬럼정보, rowMap->Grid의 row데이터

			for (int rowCnt = 0; rowCnt < gridList.size(); rowCnt++) {
				rowMap = gridList.get(rowCnt);

				for (int colCnt = 0; colCnt < columnFields.size(); colCnt++) {
					MessageFieldMap columnField = columnFields.get(colCnt);

					if ("G".equals(columnField.getFieldAttr())) {
						setGridDefaultValue(loopField.getLoopField(columnField.getMessageFieldId()), rowMap, isMsgLog, isSetDefaultValue);
					} else if ("M".equals(columnField.getFieldAttr())) {
						setMapDefaultValue(loopField.getLoopField(columnField.getMessageFieldId()), rowMap, isMsgLog, isSetDefaultValue);
					} else if ("C".equals(columnField.getFieldAttr())) {
						// Grid columns carry the "C" attribute, not "F".
						setDefaultValue(columnField, rowMap, isMsgLog, isSetDefaultValue);
					}
				} // end of colCnt for
			} // end of rowCnt
		}

		if (isMsgLog) {
			if ("Y".equals(loopFieldInfoMap.getLogYn())) {
				log.info("}");
			}
		}

		return msgMap;
	}

	/**
	 * 메세지필드내에 기본키워드 설정에 의거하여 메세지 데이터를 셋한다.
	 *
	 * @param messageField : 메세지필드정보
	 * @param msgMap : 메세지데이터
	 * @param isMsgLog
	 * @param isSetDefaultValue : Default값을 설정할지에 대한 여부
	 * @return
	 */
	public static Map<Object, Object> setDefaultValue(MessageFieldMap messageField, Map<Object, Object> msgMap, boolean isMsgLog, boolean isSetDefaultValue) {

		String value;
		Object object = msgMap.get(messageField.getMessageFieldId());
		value = "";

		// A missing field starts as the empty string. Any other value is converted to its string
		// form.
		if (object != null) {
			value = StringUtil.getString(object);
		}

		// A default is resolved only when the field defines one and isSetDefaultValue is true. The
		// current value is passed so the keyword pool can take it into account.
		if (StringUtil.isNotEmpty(messageField.getDefaultValue()) && isSetDefaultValue)
			value = systemKeywordPool.getDefaultValue(messageField, value, msgMap, isMsgLog);

		if (isMsgLog) {
			if ("Y".equals(messageField.getLogYn())) {
				log.info(String.format("### [%s][%s] setDefaultValue : %s", messageField.getMessageFieldId(), messageField.getUseMode(), value));
			}
		}

		// 필수값 검증
		if ((StringUtil.isEmpty(value)) && "U".equals(messageField.getUseMode()) && "Y".equals(messageField.getRequiredYn())) {
			// A field fails only when it is still empty after defaulting, its use mode is "U", and
			// it is marked required.
			throw new SysException("ERS00003", messageField.getMessageFieldId() + "는 Required 필드 입니다.");
		}

		// The value is always written back as a String, so missing fields become "" and non-string
		// values are replaced by their string form.
		msgMap.put(messageField.getMessageFieldId(), value);

		return msgMap;
	}
}
