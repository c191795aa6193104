/*
 * Writes a fixed-length message by appending each field to a ByteMessageBuf at its current offset.
 * Field definitions come from MessageFieldPool, keyed by the template's message id. Top-level "F"
 * fields go through makeFieldMessage. "G" fields go to makeLoopFieldMessage, which writes the row
 * count and then each row's columns, and recurses for nested grids using the row's map as the data
 * source. Null entries in the list are skipped and any other attribute throws SysException. The
 * encoding comes from "me$$sage_encoding" and defaults to UTF-8.
 */
package dlab.net.message.generator;

import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.util.StringUtil;
import dlab.net.message.MessageFieldPool;
import dlab.net.message.MessageStructure;
import dlab.net.message.data.ByteMessageBuf;
import dlab.net.message.data.MessageField;
import dlab.net.message.data.MessageLoopField;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 고정 길이를 생성해주는 클래스
 * 
 */
@Component
public class FixedLengthMessageGenerator extends BaseGenParser implements MessageGenerator {

	private static final Logger log = LoggerFactory.getLogger(FixedLengthMessageGenerator.class);
	
	/**
	 * When true, makeField cuts or pads every field to its data length. Subclasses can read and
	 * change it.
	 */
	protected boolean isPadding = true;

	public FixedLengthMessageGenerator() {

	}

	@Override
	public ByteMessageBuf generate(MessageStructure template, ByteMessageBuf mb, Map<Object, Object> dataMap) {
		
		this.setLogLevel(template.getLogLevel());
		
		MessageField messageField = MessageFieldPool.getInstance().getMessageField(template.getMessageId());
		List<MessageFieldMap> messageFieldList = messageField.getFieldList();

		String messageEncoding = (String) dataMap.get("me$$sage_encoding");
		if (messageEncoding == null) { // 기본 메시지 엔코딩
			messageEncoding = "UTF-8";
		}

		for (int idx = 0; idx < messageFieldList.size(); idx++) {
			MessageFieldMap messageFieldMap = messageFieldList.get(idx);
			if (messageFieldMap != null) {
				if ("F".equals(messageFieldMap.getFieldAttr())) {
					mb = makeFieldMessage(mb, messageFieldMap, dataMap, messageEncoding);
				} else if ("G".equals(messageFieldMap.getFieldAttr())) {
					mb = makeLoopFieldMessage(mb, messageField.getLoopField(messageFieldMap.getMessageFieldId()), dataMap, messageEncoding);
				} else {
					throw new SysException("ERM22001", "지원되지 않는 필드 속성");
				}
			}
		}

		return mb;
	}

	/**
	 * 그리드 정보 전문 변환
	 * 
	 * @param messageBuf
	 * @param loopField
	 * @param dataMap
	 * @param messageEncoding
	 * @return
	 */
	protected ByteMessageBuf makeLoopFieldMessage(ByteMessageBuf messageBuf, MessageLoopField loopField, Map<Object, Object> dataMap, String messageEncoding) {	
		MessageFieldMap loopFieldMap = loopField.getLoopInfoMap();
		Object object = dataMap.get(loopFieldMap.getMessageFieldId());
		// When the data is missing or not a List, nothing is written for this grid, not even its
		// count field.
		if(object != null && object instanceof List) {
			List<Map<Object,Object>> gridList = (List<Map<Object,Object>>) object;
			
			int gridCount = gridList.size();
			// Any default value overrides the row count. Shorter data gets rows built from empty
			// maps, and longer data is cut off.
			int maxCount = gridCount;
			
			boolean fixedLengthGrid = false;
			if(StringUtil.isNotEmpty(loopFieldMap.getDefaultValue()) ) {
				String defaultValue = loopFieldMap.getDefaultValue();
				if(defaultValue.startsWith("_$FIXED")) {
					fixedLengthGrid = true;
					// For example, "_$FIXED:3" skips the prefix and one separator character, so
					// maxCount is 3.
					maxCount = Integer.parseInt(defaultValue.substring("_$FIXED".length() + 1));
				} else {
					maxCount = Integer.parseInt(loopFieldMap.getDefaultValue());
				}
			}
			// The count field holds the rows written from the list (padding rows not counted).
			String value = makeField(loopFieldMap, StringUtil.lPadding(Math.min(gridCount, maxCount)+"", loopFieldMap.getDataLength(), '0'), messageEncoding, isPadding);
			
			// Room for the count field is checked at the current offset before addData writes it.
			messageBuf.checkBuffer(messageBuf.getOffset(), loopFieldMap.getDataLength());
			messageBuf.addData(value.getBytes(Charset.forName(messageEncoding)));
			
			List<MessageFieldMap> columnFields = loopField.getFieldList();
			for(int rowCnt = 0; rowCnt < maxCount; rowCnt++) {
				if(log.isInfoEnabled()) {
					log.info("### generate Grid : [{}] row : [{}] ---------- ", loopFieldMap.getMessageFieldId(), rowCnt);
				}
				
				Map<Object,Object> rowMap = null;
				// Rows beyond the list use an empty map, so each column is built from the missing
				// value. For example, 2 rows with "_$FIXED:4" write a count of 2, then 2 real rows
				// and 2 rows from empty maps. A default of "1" with 3 rows writes a count of 1 and
				// one row.
				if(rowCnt >= gridCount) {
					rowMap = new HashMap<Object,Object>();
				} else {
					rowMap = gridList.get(rowCnt);
				}
				
				for(int colCnt = 0; colCnt < columnFields.size(); colCnt++) {
					MessageFieldMap columnField = columnFields.get(colCnt);
					if("G".equals(columnField.getFieldAttr())) {
						// A nested grid takes its list from the current row's map and its
						// definition from this loop field, so nesting can repeat to any depth.
						messageBuf = makeLoopFieldMessage(messageBuf, loopField.getLoopField(columnField.getMessageFieldId()), rowMap, messageEncoding);					
					} else {
						messageBuf = makeFieldMessage(messageBuf, columnField, rowMap, messageEncoding);
					}
				}
			}
		}
		return messageBuf;
	}
	
	/**
	 * 일반 필드 정보 전문 변환
	 * 
	 * @param messageBuf
	 * @param field
	 * @param map
	 * @param messageEncoding
	 * @return
	 */
	protected ByteMessageBuf makeFieldMessage(ByteMessageBuf messageBuf, MessageFieldMap field, Map<Object, Object> map, String messageEncoding) {
		Object objectValue = map.get(field.getMessageFieldId());
		String value = StringUtil.getString(objectValue);
		
		value = makeField(field, value, messageEncoding, isPadding);
		
		// Room for the field is checked at the current offset, and the encoded value is then
		// appended after the previous field.
		messageBuf.checkBuffer(messageBuf.getOffset(), field.getDataLength());
		
		messageBuf.addData(value.getBytes(Charset.forName(messageEncoding)));
	
		return messageBuf;
	}
}
