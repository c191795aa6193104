package dlab.net.message;

import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class MessageStructure {
	private String parentId;
	private String structureId;
	private String messageId;
	private String messageType;
	private String headerYn;
	private String logLevel;
	List<MessageFieldMap> messageFieldMaps;
	
	/** 그리드 정보 (고정길이 전문용)*/
	  Map<String, List<MessageFieldMap>> loopFieldMap = new LinkedHashMap<String, List<MessageFieldMap>>();
	  /**
	   * Column names per grid id, index for index with the field maps in loopFieldMap.
	   */
	  Map<String, List<Object>> loopColumnMap = new LinkedHashMap<String, List<Object>>();
	  
	 public List<MessageFieldMap> getLoopField(String loopFieldId) {
		 return loopFieldMap.get(loopFieldId);
	 }
	 
	 public void setLoopField(String loopFieldId, List<MessageFieldMap> list) {
		 loopFieldMap.put(loopFieldId, list);
	 }
	 
	 public List<Object> getLoopColumn(String loopFieldId){
		 return loopColumnMap.get(loopFieldId);
	 }
	 
	 public void setLoopColumn(String loopFieldId, List<Object> columns) {
		 loopColumnMap.put(loopFieldId, columns);
	 }
	 
	 
	/**
	 * 고정길이 전문 기준 문자열 길이 추출
	 */
	public int getMessageTotalLength(Map<Object, Object> map) {
		
		int totalLength = 0;
		// The parent's length comes first. Its key reuses this id's org part: parentId "HDR" with
		// "ABC@ORG1" looks up "HDR@ORG1", which must exist in the pool.
		if (this.parentId != null && StringUtil.isNotEmpty(this.parentId)) { 
			MessageStructure parent =  MessageStructurePool.getInstance().getMessageStructure(parentId + "@" + this.structureId.substring(this.structureId.indexOf("@") + 1));
			totalLength = parent.getMessageTotalLength(map);
		}
		
		int gridCount = 0;
		boolean inGrid = false;
		
		// A G field counts once and takes its row count from the list under its id in map (none:
		// 0 rows); each following C counts once per row. G of 2 with 3 rows, C of 5 and 4, then E
		// of 0: 2 + 15 + 12 + 0 = 29. Unknown attributes throw SysException.
		for (MessageFieldMap fieldMap : this.messageFieldMaps) {
			
			if ("G".equals(fieldMap.getFieldAttr())) {
				List<?> list = (List<?>)map.get(fieldMap.getMessageFieldId());
				gridCount = 0;
				if (list != null) {
					gridCount = list.size();
				}
				
			} else if ("C".equals(fieldMap.getFieldAttr())) {
				inGrid = true;  // 반복 구조 시작
			} else if ("E".equals(fieldMap.getFieldAttr())) {
				inGrid = false;   // 반복 구조 해제
			} else if ("F".equals(fieldMap.getFieldAttr())) {
				inGrid = false;   // 반복 구조 해제
			} else if ("M".equals(fieldMap.getFieldAttr())) {
				inGrid = false;   // 반복 구조 해제
			} else if ("Q".equals(fieldMap.getFieldAttr())) {
				inGrid = false;   // 반복 구조 해제
			} else {
				throw new SysException(fieldMap.getMessageFieldId() + "필드 속성(FIELD_ATTR)을 확인하세요."
					);
			}
			
			if (inGrid) {
				totalLength += fieldMap.getDataLength() * gridCount;
			} else {
				totalLength += fieldMap.getDataLength();
			}
		}
		
		return totalLength;
	}

	/**
	 * Grid 필드 길이 추출 (고정길이 전문)
	 */
	public int getChildFieldLength(String loopFieldId) {
		int length = 0;
		List<MessageFieldMap> loopField = getLoopField(loopFieldId);
		
		// An unknown grid id throws NullPointerException here; getChildFieldCount returns 0
		// instead.
		for (MessageFieldMap fieldMap : loopField) {
			length += fieldMap.getDataLength();
		}
		
		return length;
	}
	
	/**
	 * Grid 필드수 확인 추출 (고정길이 전문)
	 */
	public int getChildFieldCount(String loopFieldId) {
		int length = 0;
		List<MessageFieldMap> loopField = getLoopField(loopFieldId);
		
		if (loopField != null) {
			length = loopField.size();
		}
		return length;
	}
	
	public boolean isHeaderYn() {
		return "Y".equals(headerYn);
	}
	
	public MessageStructure getParent() {
		MessageStructure parentStructure = null;
		if (this.parentId != null) {
			parentStructure = MessageStructurePool.getInstance().getMessageStructure(
					this.parentId + "@" + this.getOrgId()
					);
		}
		return parentStructure;
	}
	
    /**
     * Text after the first "@": "ABC@ORG1" gives "ORG1"; without "@" the whole id comes back.
     */
    public String getOrgId() {
    	return structureId.substring(structureId.indexOf("@")+1);
    }
	
	/**
	 * Lombok generates no getter when this one exists, so this returns the part before "@"
	 * ("ABC@ORG1" gives "ABC"), not the value from setMessageId. An id without "@" throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getMessageId() {
		return structureId.substring(0, structureId.indexOf("@"));
	}
}
