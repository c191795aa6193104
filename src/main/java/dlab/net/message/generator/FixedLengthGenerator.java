/*
 * Writes a fixed-length message into a ByteMessageBuf by walking the template's flat field list in
 * order, copying each field's encoded bytes at a running index that starts at the buffer's offset.
 * Fields with attribute "C" are skipped, "F" and "E" write one field, and a missing data value
 * writes a field built from an empty string. A "G" field writes its row count and then each row's
 * columns, which are the entries directly after it in the list, and can space-fill missing rows.
 * The encoding comes from the "me$$sage_encoding" entry and defaults to UTF-8. At the end, the
 * buffer's message, log message and offset are set from the written array.
 */
package dlab.net.message.generator;

import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.util.StringUtil;
import dlab.net.message.MessageStructure;
import dlab.net.message.data.ByteMessageBuf;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 고정 길이를 생성해주는 클래스
 * 
 */
@Deprecated
@Component
public class FixedLengthGenerator extends BaseGenParser implements MessageGenerator {
	
	private static final Logger log = LoggerFactory.getLogger(FixedLengthGenerator.class);
	
	/**
	 * Always true here, so makeField cuts or pads every field to its data length.
	 */
	boolean isPadding = true;
	
	public FixedLengthGenerator() {
		
	}
	
	@Override
	public ByteMessageBuf generate(MessageStructure template, ByteMessageBuf mb, Map<Object, Object> dataMap) {
		byte[] data = mb.getBytes();
		int offset = mb.getOffset();
		
		// The level is stored on this instance and read by makeField's logging through
		// isAllLogging.
		this.setLogLevel(template.getLogLevel());
		
		List<MessageFieldMap> messageFieldList = template.getMessageFieldMaps();

		String messageEncoding = (String) dataMap.get("me$$sage_encoding");
		if (messageEncoding == null) { // 기본 메시지 엔코딩
			messageEncoding = "UTF-8";
			

		}
		
		// startIndex is the write position in data. Every written field advances it by its length,
		// and it becomes the buffer's new offset at the end.
		int startIndex = offset;
		for(int idx  =0; idx < messageFieldList.size(); idx++) {
			MessageFieldMap messageFieldMap = messageFieldList.get(idx);
			
			if("C".equals(messageFieldMap.getFieldAttr())) {
				
				// 처리하지 않음
				
			} else {
				
				String value = "";
				Object object = dataMap.get(messageFieldMap.getMessageFieldId());
				
				List<Map<String, Object>> gridList = null;
				int rowCount = 1;
				int gridStartIndex = 0; //그리드가 시작하는 위치
				boolean fixedLengthGrid = false; //길이가 고정된 그리드 구간  ( _$FIXED 로 시작 )
				int maxCount = 0; //그리드가 몇번 나타나기를 원하는 횟수
				
				// 필드데이터값이 없는 거
				if(object == null) {
					// A missing value is built from "", so only padding fills the field, whatever
					// its attribute.
					value = makeField(messageFieldMap, value, messageEncoding, isPadding);
				} else if("F".equals(messageFieldMap.getFieldAttr())) {
					value = StringUtil.getString(object);
					value = makeField(messageFieldMap, value, messageEncoding, isPadding);
				} else if("G".equals(messageFieldMap.getFieldAttr()))	{
					if(log.isInfoEnabled()) {
						log.info("### generate Grid start : [{}] ------------------- ", messageFieldMap.getMessageFieldId());
					}
					if(object instanceof List) {
						gridList = (List<Map<String, Object>>) object;
						int gridCount = gridList.size();
						if(StringUtil.isNotEmpty(messageFieldMap.getDefaultValue()) ) {
							String defaultValue = messageFieldMap.getDefaultValue();
							if(defaultValue.startsWith("_$FIXED")) {
								fixedLengthGrid = true;
								// The prefix plus one separator character is skipped. For example,
								// "_$FIXED:5" leaves "5", so maxCount is 5.
								maxCount = Integer.parseInt(defaultValue.substring("_$FIXED".length() + 1));
							} else {
								maxCount = Integer.parseInt(messageFieldMap.getDefaultValue());
							}
						}
						
						// The row count is left-padded with '0' to the field length. For example,
						// 3 rows in a 4-byte field give "0003".
						value = makeField(messageFieldMap, StringUtil.lPadding(gridCount+"", messageFieldMap.getDataLength(), '0'), messageEncoding, isPadding);
						
						data = mb.checkBuffer(startIndex, messageFieldMap.getDataLength());
						System.arraycopy(value.getBytes(Charset.forName(messageEncoding)), 0, data, startIndex, messageFieldMap.getDataLength());
						
						startIndex += messageFieldMap.getDataLength();
						
						StringBuilder buffer = new StringBuilder();
						// The child count tells how many list entries after the grid field are its
						// columns.
						int gridFieldCount = template.getChildFieldCount(messageFieldMap.getMessageFieldId());
						
						
						
						for(int j =0; j < gridList.size(); j++) {
							if(log.isInfoEnabled()) {
								log.info("### generate Grid : [{}] row : [{}] ---------- ", messageFieldMap.getMessageFieldId(), rowCount);
							}
							// Each row restarts at the field right after the grid, so every row
							// uses the same column definitions.
							gridStartIndex = idx +1;
							Map<String, Object> childMap = gridList.get(j);
							
							for(int k =0; k < gridFieldCount; k++) {
								MessageFieldMap field = messageFieldList.get(gridStartIndex);
								// Column values of any type are written as their text.
								String columnValue = StringUtil.getString(childMap.get(field.getMessageFieldId()));
								
								if(columnValue == null) {
									columnValue = "";
								}
								
								columnValue = makeField(field, columnValue, messageEncoding, isPadding);
								
								buffer.append(columnValue);
								
								gridStartIndex++;
							}
							
							rowCount++;
						}
						// This skips the child fields, which are the gridFieldCount entries right
						// after the grid field. Together with the loop's idx++, the next field
						// handled is the one after the last child.
						idx = idx + gridFieldCount;
						
						value = buffer.toString();
						// The grid length is counted in encoded bytes. It is 0 when there are no
						// rows or no columns, and then nothing is copied.
						int gridLength = value.getBytes(Charset.forName(messageEncoding)).length;

						
						if(gridLength != 0) {
							data = mb.checkBuffer(startIndex, gridLength);
							
							System.arraycopy(value.getBytes(Charset.forName(messageEncoding)), 0, data, startIndex, gridLength);
						}
						startIndex += gridLength;
						
						
						// Filling applies only to "_$FIXED" grids with fewer rows than maxCount.
						// For example, maxCount 5, 3 rows and a child length of 20 give 2 × 20 =
						// 40 spaces.
						if(fixedLengthGrid && maxCount > gridCount) {
							if(log.isInfoEnabled()) {
								log.info("### GridCount : [{}] FixedCount : [{}] ---------- ", gridCount, maxCount);
							}
							
							int emptyMessageCount = maxCount -gridCount;
							
							gridLength = emptyMessageCount * template.getChildFieldLength(messageFieldMap.getMessageFieldId());
							
							
							StringBuilder buf = new StringBuilder();
							for(int k =0; k < gridLength; k++) {
								buf.append(' ');
							}
							
							data = mb.checkBuffer(startIndex, gridLength);
							value = buf.toString();
							System.arraycopy(value.getBytes(Charset.forName(messageEncoding)), 0, data, startIndex, gridLength);
							startIndex += gridLength;
						}
						if(log.isInfoEnabled()) {
							log.info("### generate Grid end : [{}] ------------------- ", messageFieldMap.getMessageFieldId());
						}
						// The count and rows are already written, so this skips the single-field
						// copy at the loop's end.
						continue;
						
					} else {
						// A "G" field whose data is not a List stops generation.
						throw new SysException( "필드 속성과 데이터가 다릅니다.");
					}
					
				} else if("E".equals(messageFieldMap.getFieldAttr())) {
					value = makeField(messageFieldMap, "", messageEncoding, isPadding);
				} else {
					throw new SysException( "필드 속성을 확인해주세요.");
				}
				
				// The array returned by checkBuffer is the one written into and later stored in
				// the buffer, so data is reassigned here.
				data = mb.checkBuffer(startIndex, messageFieldMap.getDataLength());

				System.arraycopy(value.getBytes(Charset.forName(messageEncoding)), 0, data, startIndex, messageFieldMap.getDataLength());

				startIndex += messageFieldMap.getDataLength();
	
			} 
		}
	
		// The same array serves as both message and log message. The offset is left after the last
		// field written.
		mb.setMessage(data);
		mb.setLogMessage(data);
		mb.setOffset(startIndex);
		
		return mb;
	}
    
    
    
    /**
     * Runs makeField on a sample right-aligned numeric field (length 18, scale 3, filler '0') and
     * prints the result and its character length.
     */
    public static void main(String[] args) {
		MessageFieldMap mf = new MessageFieldMap();
		mf.setAlign("R");
		mf.setDataType("N");
		mf.setDataLength(18);
		mf.setFieldAttr("N");
		mf.setScale(3);
		mf.setFiller("0");
		String value = "1966.21";
		
		FixedLengthGenerator gen = new FixedLengthGenerator();
		
		String result = gen.makeField(mf, value, "euc-kr", true);
		
		System.out.println("#### result : " + result);
		System.out.println("#### result length : " + result.length());
		
    }
}
