/*
 * Parses a fixed-length byte message into a key/value map, using the field layout that
 * MessageFieldPool holds for the structure's message id. parse walks the top-level entries: F
 * fields go through parseMessageField, and G grids go through parseLoopMessageField, which reads a
 * row count, reads that many rows and recurses for nested grids. Every read starts at the shared
 * ByteMessageBuf offset and advances it by the field's byte length, so the layout order must match
 * the byte order exactly.
 */
package dlab.net.message.parser;

import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.util.StringUtil;
import dlab.net.message.MessageFieldPool;
import dlab.net.message.MessageStructure;
import dlab.net.message.data.ByteMessageBuf;
import dlab.net.message.data.MessageField;
import dlab.net.message.data.MessageLoopField;
import dlab.net.message.generator.BaseGenParser;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <pre>
 * dlab.net.message.parser
 * FixedLengthMessageParser.java
 * 고정길이 뭉치전문을 파싱한다.
 * </pre>
 */
@Component
public class FixedLengthMessageParser extends BaseGenParser implements MessageParser {

	private static final Logger log = LoggerFactory.getLogger(FixedLengthMessageParser.class);
	
	@Override
	public Map<Object, Object> parse(MessageStructure structure, ByteMessageBuf messageBuf, Map<Object, Object> map) {
		
    	setLogLevel(structure.getLogLevel());
    	
    	// GENERATOR 방식으로 전문 위치별 항목을 재조정하여 파싱한다. 
    	MessageField messageField = MessageFieldPool.getInstance().getMessageField(structure.getMessageId());

    	List<MessageFieldMap> messageFieldList = messageField.getFieldList();
    	// The charset name comes from the same map that receives the results; if the name is
    	// unsupported, Charset.forName fails at the first field decoded.
    	String messageEncoding = (String) map.get("me$$sage_encoding");
    	if (messageEncoding == null) {
    		messageEncoding = "UTF-8";
    	}

    	// Null layout entries are skipped. An entry whose attribute is neither G nor F aborts with
    	// a SysException, leaving the offset just after the last field read.
    	for (int idx = 0; idx < messageFieldList.size(); idx++) {
    		
    		MessageFieldMap messageFieldMap = messageFieldList.get(idx);
    		
    		if (messageFieldMap != null) {
        		if ("G".equals(messageFieldMap.getFieldAttr())) {
					parseLoopMessageField(messageBuf, messageField.getLoopField(messageFieldMap.getMessageFieldId()), map, messageEncoding);
        		} else if ("F".equals(messageFieldMap.getFieldAttr())) {
					parseMessageField(messageBuf, map, messageFieldMap, messageEncoding);
        		} else {
        			throw new SysException(messageFieldMap.getMessageFieldId()+"필드의 필드 속성(FIELD_ATTR)을 확인하세요.");
        		}
        	}
    	}
    	
    	// The caller's map is filled in place, so fields parsed before an exception remain in it.
    	return map;
	}
	
	/**
	 * Reads one grid: a count field at the current offset, then that many rows, then a skip over
	 * padding rows up to the grid's maximum. The rows go as a list under the grid id into the
	 * given map, which for a nested grid is the enclosing row.
	 */
	protected void parseLoopMessageField(ByteMessageBuf messageBuf, MessageLoopField loopField, Map<Object, Object> map, String messageEncoding) {

		MessageFieldMap loopFieldMap = loopField.getLoopInfoMap();
		
    	String gridFieldKey = "";
    	int maxCount = 0;
    	int gridCount = 0;

        if (log.isInfoEnabled()) {
            log.info("### parse Grid start : [{}] ------------------- ", loopFieldMap.getMessageFieldId());
        }

        List<Map<Object, Object>> gridDataList = new ArrayList<>();
        gridFieldKey = loopFieldMap.getMessageFieldId();
        // The list is registered before any row is read, so the key holds an empty list when the
        // count is zero.
        map.put(gridFieldKey, gridDataList); // grid가 있을경우 먼저 세팅
        
        maxCount = retrieveMaxCount(loopFieldMap); // Grid 고정길이시 MAX COUNT 값 셋팅
        
        String value = new String(messageBuf.getBytes(), messageBuf.getOffset(), loopFieldMap.getDataLength(), Charset.forName(messageEncoding));
        messageBuf.addOffset(loopFieldMap.getDataLength());
        
        value = parseField(loopFieldMap, value, messageEncoding);
        
        // After parseField, an empty count means no rows, and non-numeric text makes
        // Integer.parseInt throw. A count that comes back as "3" reads three rows.
        if (StringUtil.isNotEmpty(value)) {
            gridCount = Integer.parseInt(value);
        } else {
        	gridCount = 0;
        }

		List<MessageFieldMap> columnFieldList = loopField.getFieldList();
        int columnFieldCount = columnFieldList.size();

        Map<Object, Object> fieldMap; // 컬럼 1row 단위 데이타
        for (int j = 0; j < gridCount; j++) {
        	
            // A fresh LinkedHashMap per row keeps the columns in layout order.
            fieldMap = new LinkedHashMap<>();
            
            if (log.isInfoEnabled()) {
                log.info("### parse Grid : [{}] row : [{}] ---------- ", loopFieldMap.getMessageFieldId(),j + 1);
            }

        	MessageFieldMap columnFieldMap;
        	for (int colCnt = 0; colCnt < columnFieldCount; colCnt++) {
        		columnFieldMap = columnFieldList.get(colCnt);
        		if ("G".equals(columnFieldMap.getFieldAttr())) {
        			// a nested grid: its rows go into the current row, and it is not read again as a plain field
        			parseLoopMessageField(messageBuf, loopField.getLoopField(columnFieldMap.getMessageFieldId()), fieldMap, messageEncoding);
        			continue;
        		} else if ("C".equals(columnFieldMap.getFieldAttr())) {
                    // Grid 하위 항목은 Grid ID 가 없이 항목만 있다.
        		} else {
        			// Only C columns and nested G grids may appear inside a grid; anything else
        			// aborts with error code ERM22001.
        			throw new SysException("ERM22001", "Grid에 허용되지 않는 필드 : " + columnFieldMap.getMessageFieldId());
        		}
        		parseMessageField(messageBuf, fieldMap, columnFieldMap, messageEncoding);
        	} // end of column loop
            gridDataList.add(fieldMap);
        } // end of grid loop

    	// The generator pads rows up to any G default (plain or _$FIXED), so the padding rows are skipped here.
        if (maxCount > gridCount) {
	        // For example, maxCount 5 and gridCount 2, with 30 bytes per row from
	        // getFieldTotalLength, give 3 empty rows and move the offset 90 bytes. A count at or
	        // above maxCount skips nothing.
	        int emptyMessageCount = maxCount - gridCount;
	        // 고정 GRID의 경우 BUFFER 위치를 이동시켜 준다.
	        int skipOffset = emptyMessageCount * loopField.getFieldTotalLength();
	
	        if (log.isInfoEnabled()) {
	            log.info("##### fixedGrid skipOffset : [{}] -------- ", skipOffset);
	        }
	        
	        messageBuf.addOffset(skipOffset);
        }

        if (log.isInfoEnabled()) {
            log.info("### parse Grid end : [{}] ------------------- ", loopFieldMap.getMessageFieldId());
        }
	}
	
	/**
	 * Turns the grid's default value into its maximum row count. A plain number is used as is;
	 * after "_$FIXED", one separator character is skipped before the number, so "_$FIXED:10" gives
	 * 10. An empty default gives 0, and non-numeric text throws NumberFormatException.
	 */
	protected static int retrieveMaxCount(MessageFieldMap loopFieldMap) {
        
        int maxCount = 0;
		String defaultValue;
		
        if (StringUtil.isNotEmpty(loopFieldMap.getDefaultValue())) {
            defaultValue = loopFieldMap.getDefaultValue();
            if (!defaultValue.startsWith("_$FIXED")) {
                maxCount = Integer.parseInt(loopFieldMap.getDefaultValue());
            } else {
                maxCount = Integer.parseInt(defaultValue.substring("_$FIXED".length() + 1, defaultValue.length()).trim());
            }
        }
        
        return maxCount;
	}
	
	/**
	 * True only when the grid's default value starts with "_$FIXED"; a plain numeric default or an
	 * empty one gives false.
	 */
	protected boolean isFixedGrid(MessageFieldMap loopFieldMap) {
		
		boolean fixedLengthGrid = false;
		String defaultValue;
		
        if (StringUtil.isNotEmpty(loopFieldMap.getDefaultValue())) {
            defaultValue = loopFieldMap.getDefaultValue();
            if (defaultValue.startsWith("_$FIXED")) {
            	fixedLengthGrid = true;
            }
        }
        
        return fixedLengthGrid;
	}

	/**
	 * Decodes getDataLength bytes at the current offset and passes them through parseField. The
	 * result is stored under the field id, and only then is the offset advanced, so a decode that
	 * throws leaves the offset where it was.
	 */
	public void parseMessageField(ByteMessageBuf messageBuf, Map<Object, Object> map, MessageFieldMap messageFieldMap, String messageEncoding) {
		
        String value;
        
        value = new String(messageBuf.getBytes(), messageBuf.getOffset(), messageFieldMap.getDataLength(), Charset.forName(messageEncoding));
        value = parseField(messageFieldMap, value, messageEncoding);
        
        map.put(messageFieldMap.getMessageFieldId(), value);
        messageBuf.addOffset(messageFieldMap.getDataLength());
	}
	
	/**
	 * Stand-alone check of parseField on an 18-byte right-aligned numeric sample with scale 3 and
	 * filler "0" in euc-kr, printing the result and its length.
	 */
	public static void main(String[] args) {

		MessageFieldMap mf = new MessageFieldMap();
		mf.setAlign("R");
		mf.setDataLength(18);
		mf.setFieldAttr("N");
		mf.setScale(3);
		mf.setFiller("0");

		String value = "000000000019662100";

		FixedLengthMessageParser parser = new FixedLengthMessageParser();

		String result = parser.parseField(mf, value, "euc-kr");

		System.out.println("#### result : "+result);
		System.out.println("#### result length : "+result.length());

	}
}
