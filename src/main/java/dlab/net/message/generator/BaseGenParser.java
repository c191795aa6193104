package dlab.net.message.generator;

import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.property.PropertyManager;
import dlab.core.util.StringUtil;

import java.nio.charset.Charset;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class BaseGenParser {

	private static final Logger log = LoggerFactory.getLogger(BaseGenParser.class);
	
	/** 로그레벨 (A : ALL) */
	protected String logLevel;
	
	
	/**
	 * 전체 로깅 여부
	 * 
	 * @return
	 */
	public boolean isAllLogging() {
		// Only the exact value "A" turns on field logging; a null log level means no field
		// logging.
		if("A".equals(getLogLevel())) {
			return true;
		}
		return false;
	}
	

	/**
	 * 전문필드 로그 기록
	 * 
	 * @param messageFieldMap
	 * @param value
	 */
	public void logFieldValue(MessageFieldMap messageFieldMap, Object value) {
		
		String logValue = null;
		try {
			// Field logging needs INFO enabled, log level "A" and the field's log flag. Any
			// exception while formatting is swallowed so logging never interrupts message
			// handling.
			if(!log.isInfoEnabled() || !isAllLogging() || !messageFieldMap.isLogY() ) return;
			
			// A remark of "Y" masks the value as "*****".
			if("Y".equals(messageFieldMap.getRemark())) {
				logValue = "*****";	
			} else if(value instanceof Integer || value instanceof Long || value instanceof Double 
					|| value instanceof Float || value instanceof Boolean || value instanceof String) {
				logValue = value.toString();
			} else if (value instanceof String[]) {
				logValue = ToStringBuilder.reflectionToString(value, ToStringStyle.SIMPLE_STYLE);
			} else {
				logValue = ToStringBuilder.reflectionToString(value, ToStringStyle.SHORT_PREFIX_STYLE);
			}

			log.info("## [{}] [{},{},{}]\t\t\t\t= [{}]", messageFieldMap.getMessageFieldId(), messageFieldMap.getDataType(), messageFieldMap.getDataLength(),messageFieldMap.getScale(), logValue);

		} catch (Exception e) {
		}
	}

	/**
	 * 전문필드 로그 기록
	 * 
	 * @param messageFieldMap
	 * @param beforeValue
	 * @param value
	 */
	public void logFieldValue(MessageFieldMap messageFieldMap, Object beforeValue, Object value) {
		
		String logValue = null;
		try {
			if(!log.isInfoEnabled() || !isAllLogging() || !messageFieldMap.isLogY() ) return;
			
			if("Y".equals(messageFieldMap.getRemark())) {
				logValue = "*****";	
			} else if(value instanceof Integer || value instanceof Long || value instanceof Double 
					|| value instanceof Float || value instanceof Boolean || value instanceof String) {
				logValue = value.toString();
			} else if (value instanceof String[]) {
				logValue = ToStringBuilder.reflectionToString(value, ToStringStyle.SIMPLE_STYLE);
			} else {
				logValue = ToStringBuilder.reflectionToString(value, ToStringStyle.SHORT_PREFIX_STYLE);
			}

			log.info("## [{}] [{},{},{}]\t\t\t\t= [{}] -> [{}]", messageFieldMap.getMessageFieldId(), messageFieldMap.getDataType(), messageFieldMap.getDataLength(),messageFieldMap.getScale(), (beforeValue==null)?"":beforeValue.toString(), logValue);

		} catch (Exception e) {
		}
	}
	
	
	
	/**
	 * 전문 출력 엔진처리
	 * 
	 * @param messageFieldMap
	 * @param value
	 * @param messageEncoding
	 * @param isPadding		(true : 길의길이에 맞춰서 fill값으로 padding 처리 , false : padding 처리 없음)
	 * @return
	 */
	public String makeField(MessageFieldMap messageFieldMap, String value, String messageEncoding, boolean isPadding) {
	    
		String beforeValue = null;
		if(!StringUtil.isNull(value)) {
			beforeValue = value;
		}
		
		// The byte length of the value as written (taken again after numeric reformatting) is what
		// the truncation test below compares. The value must not be null.
		byte[] data  = value.getBytes(Charset.forName(messageEncoding));
		boolean minus = false;
		int dataLength = data.length;
		
		
		// 숫자만 "-" 사인처리 진행

		// 숫자구간만 처리 해야하는부분 ( Scale처리 )
		if ("N".equals(messageFieldMap.getDataType())) {
			if (value.contains("-")) {
				minus = true;
				value = value.replaceAll("-", "");
			}
			
			String[] splitValue = StringUtil.splitDouble(value);
	 
			// The fraction is right-padded with '0' to the scale and the decimal point is dropped.
			// For example, if the parts are "1966" and "21", scale 3 gives "1966210" before
			// padding.
			splitValue[1] = StringUtil.rPadding(splitValue[1], messageFieldMap.getScale(), '0');

			// An integer part of exactly "0" is dropped, so "0.5" with scale 2 becomes "50".
			if(splitValue[0].equals("0")){	// 정수부가 0인 경우 소수부만 사용한다
				value =  "" + splitValue[1];	
			}else if(splitValue[0].trim().startsWith("0") && splitValue[0].length() > 1){
				value =  Long.parseLong(splitValue[0].trim()) + splitValue[1];
			}else{
				value = splitValue[0] + splitValue[1];	
			}
			
			// 음수 부호 붙임
			if (minus) {
				// The value is padded to one less than the field length and then the sign is put
				// first. For example, "123" in a right-aligned length-6 field with filler "0"
				// gives "-00123".
				if (value.getBytes().length < messageFieldMap.getDataLength()) {
					if ("L".equals(messageFieldMap.getAlign())) {
						value = StringUtil.rPadding(value, messageFieldMap.getDataLength() - 1, messageFieldMap.getFiller().charAt(0));
					} else {
						value = StringUtil.lPadding(value, messageFieldMap.getDataLength() - 1, messageFieldMap.getFiller().charAt(0));
					}
					value = "-" + value;
				} else {
					value = "-" + value;
					if ("L".equals(messageFieldMap.getAlign())) {
						value = StringUtil.rPadding(value, messageFieldMap.getDataLength(), messageFieldMap.getFiller().charAt(0));
					} else {
						value = StringUtil.lPadding(value, messageFieldMap.getDataLength(), messageFieldMap.getFiller().charAt(0));
					}
				}

			} else {
				if ("L".equals(messageFieldMap.getAlign())) {
					value = StringUtil.rPadding(value, messageFieldMap.getDataLength(), messageFieldMap.getFiller().charAt(0));
				} else {
					value = StringUtil.lPadding(value, messageFieldMap.getDataLength(), messageFieldMap.getFiller().charAt(0));
				}
			}
			data = value.getBytes(Charset.forName(messageEncoding));
		}
		

		// padding 처리 시 필드 길이에 맞춰 자르거나 채움
		if(isPadding) {
			// 전문필드 데이터 > 설정필드 데이터 일때 처리
			if (data.length > messageFieldMap.getDataLength() ) {
				value = new String(data, 0, messageFieldMap.getDataLength(), Charset.forName(messageEncoding));
			}
			
			
			// 데이터 패딩처리 
			else {
				if ("L".equals(messageFieldMap.getAlign())) {
					value = StringUtil.rPadding(value, messageFieldMap.getDataLength(), messageFieldMap.getFiller().charAt(0));
				} else {
					value = StringUtil.lPadding(value, messageFieldMap.getDataLength(), messageFieldMap.getFiller().charAt(0));
				}
			}
		}
		
		
		// 로그
		logFieldValue(messageFieldMap, beforeValue, value);
		
		return value;
	}

	
	
	
	
	/**
	 * 전문파싱 엔진 처리
	 * 
	 * @param field
	 * @param value
	 * @param messageEncoding
	 * @return
	 */
	public String parseField(MessageFieldMap field, String value, String messageEncoding ) {

		String beforeValue = null;
		if(!StringUtil.isNull(value)) {
			beforeValue = value;
		}
		
		String dataType = field.getDataType();
		String align = field.getAlign();
		int scale = field.getScale();
		String filler = field.getFiller();
		int length = field.getDataLength();

		boolean minus = false;
		
		if ("N".equals(dataType)) {
			if(value.startsWith("-")){
				minus = true;
				value = value.substring(1); // the sign is put back once, after the scale point
			}
		}

		// STRING 구간 
		if ("C".equals(dataType)) { // String 처리
			value = checkAlign(value, align, filler, minus);

		// 숫자 구간 
		} else if ("N".equals(dataType)) {
			
			if (StringUtil.isNotEmpty(value)) {
				value = value.trim(); // 다시 triming
			}

			// A point is inserted scale characters from the right, so "0012345" with scale 2
			// becomes "00123.45". The value needs at least scale characters or the insert throws.
			if (scale > 0) {
				StringBuffer str = new StringBuffer(value);
				str.insert((str.length() - scale), ".");
				value = str.toString();
			}

			if (minus) {
				value = "-" + value;
			} 

			// Zero fillers are not stripped here. They are removed by parseNumberType when
			// NUMERIC_UNPADDING_YN is true, which is the default.
			if (filler.charAt(0) != "0".charAt(0)) {
				value = checkAlign(value, align, filler, minus);
			}

			// 숫자타입에 대한 유효 데이터 치환
			if (PropertyManager.getBooleanProperty("default", "NUMERIC_UNPADDING_YN", "true")) {
				value = StringUtil.parseNumberType(value);
			}

		}



		// 로그
		logFieldValue(field, beforeValue, value);

		return value;
	}

	
	
	/**
	 * 파람값 정제하는 로직
	 * 
	 * @param value
	 * @param align
	 * @param filler
	 * @param minus
	 * @return
	 */
	public String checkAlign(String value, String align, String filler, boolean minus){

		if ("L".equals(align)) {

			boolean flag = false; // 유효데이터가 있는지없는지
			// For left alignment, trailing filler is removed. A value made only of filler becomes
			// "". The filler must be non-empty.
			for (int i = value.length(); i >= 1; i--) {
				if (value.charAt(i - 1) != filler.charAt(0)) { //조합문자값이 아니면 치환
					value = value.substring(0, i);
					flag = true;
					break; //break를 하는 이유는 유효데이터 찾기 위하여
				}
			}

			if(!flag){ //모두 조합문자때문에 빈값으로 치환
				value = "";
			}

		} else { // ralign
			boolean flag = false; // 유효데이터가 있는지없는지
			int indexPosition = 0;
			// For a negative value the scan starts at index 1 so the sign is not treated as
			// filler. The returned substring starts after it, so the sign is not kept.
			if (minus) { // 음수짤라서 우측할때는 음수 빼고사용하려고
				indexPosition = 1;
			}

			for (int i = indexPosition; i < value.length(); i++) {
				if (value.charAt(i) != filler.charAt(0)) {
					// 유효데이터 찾으면 그부분 부터 데이터 갖는다
					value = value.substring(i, value.length());
					flag = true;
					break;
				}
			}

			if(!flag){
				value = "";
			}
		}

		return value;
	}
	

	
	/**
	 * @return the logLevel
	 */
	public String getLogLevel() {
		return logLevel;
	}

	/**
	 * @param logLevel the logLevel to set
	 */
	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}
	
}
