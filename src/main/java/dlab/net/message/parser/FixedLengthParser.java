/*
 * Parses a fixed-length byte message by walking the MessageStructure's flat field list with a
 * local byte cursor. An F entry is read as one value. A G entry reads a row count, or takes its
 * maximum when it has no bytes, and then reads that many rows from the consecutive C entries after
 * it. An E entry only skips its bytes. Grid rows are stored as lists under the grid id, and the
 * cursor is written back to the ByteMessageBuf only after every entry is read.
 */
package dlab.net.message.parser;

import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.util.StringUtil;
import dlab.net.message.MessageStructure;
import dlab.net.message.data.ByteMessageBuf;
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
 * FixedLengthParser.java
 * 고정길이 뭉치전문을 파싱한다.
 * </pre>
 */
@Component
@Deprecated
public class FixedLengthParser extends BaseGenParser implements MessageParser {

	private static final Logger log = LoggerFactory.getLogger(FixedLengthParser.class);
	
	@Override
	public Map<Object, Object> parse(MessageStructure structure, ByteMessageBuf messageBuf, Map<Object, Object> map) {
		
		byte[] data = messageBuf.getBytes();
		// startIndex is a local cursor and the buffer offset is set only at the end, so an
		// exception mid-parse leaves the buffer offset unchanged.
		int offset = messageBuf.getOffset();
		
    	setLogLevel(structure.getLogLevel());
		
    	int startIndex = offset;
    	List<MessageFieldMap> messageFieldList = structure.getMessageFieldMaps();
    	String messageEncoding = (String) map.get("me$$sage_encoding");
    	if (messageEncoding == null) {
    		messageEncoding = "UTF-8";
    	}
    	
    	int gridCount = 0;
    	int gridStartIndex = 0;
    	String gridFieldKey = "";
    	// One list is shared by every grid: each grid's rows are copied into a new list for the
    	// map, and then the shared list is cleared.
    	List<Map<String, Object>> gridFieldList = new ArrayList<>();
    	
    	for (int idx = 0; idx < messageFieldList.size(); idx++) {
    		
    		MessageFieldMap messageFieldMap = messageFieldList.get(idx);
        	String fieldAttr = messageFieldMap.getFieldAttr();
        	
        	if ("G".equals(fieldAttr)) {
        	
            	boolean fixedLengthGrid = false;
            	int maxCount = 0;
            	gridFieldKey = messageFieldMap.getMessageFieldId();
	
	            if (log.isInfoEnabled()) {
	                log.info("### parse Grid start : [{}] ------------------- ", gridFieldKey);
	            }
	            
	            // A plain number is the maximum row count. "_$FIXED" plus one separator character
	            // and a number also gives the maximum, and marks the grid as fixed so that its
	            // padding rows are skipped later.
	            if (StringUtil.isNotEmpty(messageFieldMap.getDefaultValue())) {
	                String defaultValue = messageFieldMap.getDefaultValue();
	                if (!defaultValue.startsWith("_$FIXED")) {
	                    maxCount = Integer.parseInt(messageFieldMap.getDefaultValue());
	                } else {
	                    maxCount = Integer.parseInt(defaultValue.substring("_$FIXED".length() + 1, defaultValue.length()).trim());
	                    fixedLengthGrid = true;
	                }
	            }
	            
	            // A G entry of length zero has no count in the bytes, so its row count is the
	            // maximum; a default of "_$FIXED:3" reads exactly three rows.
	            if (messageFieldMap.getDataLength() == 0) {
	                gridCount = maxCount;
	            } else {
	                String value = new String(data, startIndex, messageFieldMap.getDataLength(), Charset.forName(messageEncoding));
	                
	                value = parseField(messageFieldMap, value, messageEncoding);
	                
	                if (StringUtil.isNotEmpty(value)) {
	                    gridCount = Integer.parseInt(value);
	                } else {
	                    gridCount = 0;
	                }
	                startIndex += messageFieldMap.getDataLength();
	            }
	            
	            gridStartIndex = idx + 1;
	            // Used below to move idx past the grid's children. With the for loop's own
	            // increment, a G at index 4 with a child count of 3 resumes at index 8.
	            final int gridFieldCount = structure.getChildFieldCount(messageFieldMap.getMessageFieldId());
	
	            Map<String, Object> fieldMap; // 컬럼 1row 단위 데이타
	            for (int j = 0; j < gridCount; j++) {
	            	
	                fieldMap = new LinkedHashMap<>();
	                
	                if (log.isInfoEnabled()) {
	                    log.info("### parse Grid : [{}] row : [{}] ---------- ", gridFieldKey, j + 1);
	                }
	
	            	MessageFieldMap fieldMapInfo;
	            	// The columns are the consecutive C entries after the G, and the first non-C
	            	// entry ends the row. With a zero count no column is read, but idx still jumps
	            	// past them.
	            	for (int k = gridStartIndex; k < messageFieldList.size(); k++) {
	            		fieldMapInfo = messageFieldList.get(k);
	            		if ("C".equals(fieldMapInfo.getFieldAttr())) {
	                        String value = new String(data, startIndex, fieldMapInfo.getDataLength(), Charset.forName(messageEncoding));
	            			
	            			value = parseField(fieldMapInfo, value, messageEncoding); // utf-8 으로 string 을 읽어서 바이트 길이만큼 문자열을 파싱하면 깨짐
	            			
	            			String messageFieldId = fieldMapInfo.getMessageFieldId();
	            			fieldMap.put(messageFieldId, value);
	            			startIndex += fieldMapInfo.getDataLength();
	            			
	            		} else {
	            			break;
	            		}
	            	} // end of column loop
	            	
	            	gridFieldList.add(fieldMap);
	            	
	            } // end of grid loop
	
	            List<Map<String, Object>> tempList = new ArrayList<>(gridFieldList);
	
	            map.put(gridFieldKey, tempList);
	            gridFieldList.clear();
	
	            idx += gridFieldCount;
	            
	        	// Padding is skipped only for _$FIXED grids; a maximum of 5, a count of 2 and a
	        	// child length of 20 bytes move the cursor 60 bytes.
	        	if (fixedLengthGrid && maxCount > gridCount) {
			        int emptyMessageCount = maxCount - gridCount;
			        startIndex += (structure.getChildFieldLength(messageFieldMap.getMessageFieldId()) * emptyMessageCount);
			    }
	        	
	        	gridCount = 0;
	        	gridStartIndex = 0;
        	
        	} else if ("E".equals(fieldAttr)) {

                // An E entry stores nothing: its bytes are skipped, and the log names the grid
                // opened most recently.
                startIndex += messageFieldMap.getDataLength();

                if (log.isInfoEnabled()) {
                    log.info("### parse Grid end : [{}] ------------------- ", gridFieldKey);
                }
            
        	} else if ("F".equals(fieldAttr)) {
                String value = new String(data, startIndex, messageFieldMap.getDataLength(), Charset.forName(messageEncoding));
        		value = parseField(messageFieldMap, value, messageEncoding);
        		startIndex += messageFieldMap.getDataLength();
        		
        		String key = messageFieldMap.getMessageFieldId();
        		map.put(key, value);
        		
        	} else {
        		// Any attribute other than G, E or F aborts the parse, including a C entry reached
        		// outside a grid's skipped range.
        		throw new SysException(messageFieldMap.getMessageFieldId()+"필드의 필드 속성(FIELD_ATTR)을 확인하세요.");
        	}
    	}
    	
    	messageBuf.setOffset(startIndex);
    	
    	return map;
	}
	
	/**
	 * Stand-alone check of parseField on an 18-byte numeric sample, printing the result and its
	 * length.
	 */
	public static void main(String[] args) {

		MessageFieldMap mf = new MessageFieldMap();
		mf.setAlign("R");
		mf.setDataLength(18);
		mf.setFieldAttr("N");
		mf.setScale(3);
		mf.setFiller("0");

		String value = "000000000019662100";

		FixedLengthParser parser = new FixedLengthParser();

		String result = parser.parseField(mf, value, "euc-kr");

		System.out.println("#### result : "+result);
		System.out.println("#### result length : "+result.length());

	}
}
