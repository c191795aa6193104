/*
 * Holds short string codes and reserved key names for message processing: processing-state keys,
 * header length types, field data types, layout attributes, message formats, format names,
 * alignment and use modes. The same letter recurs across groups; for example, "F" is the fixed
 * header type, the field attribute and the fixed message type. A code therefore has meaning only
 * within the group it is compared against.
 */
package dlab.net.constants;

public class MessageConstants {

	/**
	 * These processing-state keys are wrapped in __$$ and $$__, so they cannot equal an ordinary
	 * field name that lacks that wrapping.
	 */
	public static final String KEY_MSGPROC_OFFSET = "__$$messageProcessingOffset$$__";
	public static final String KEY_MSGPROC_DEPTH = "__$$messageProcessingDepth$$__";
	public static final String KEY_MSGPROC_DATAMAP = "__$$messageProcessingDataMap$$__";
	public static final String KEY_MSGPROC_OBJECT = "__$$messageProcessingObject$$__";
	
	public static final String KEY_HEADER_TYPE_FIXED = "F";
	public static final String KEY_HEADER_TYPE_INT = "I";
	public static final String KEY_HEADER_TYPE_SHORT = "S";
	
	public static final String BOOLEAN_TYPE = "T";
	public static final String CHAR_TYPE = "C";
	public static final String NUM_TYPE = "N";
	public static final String BINARY_TYPE = "B";
	public static final String HEXA_TYPE = "H";
	public static final String KOREA_TYPE = "K";
	
	public static final String ATTR_FIELD = "F";
	public static final String ATTR_COLUMN = "C";
	public static final String ATTR_GRID = "G";
	public static final String ATTR_END_GRID = "E";
	public static final String ATTR_MAP = "M";
	public static final String ATTR_END_MAP = "Q";
	
	public static final String MESSAGE_TYPE_DELIMITER = "D";
	public static final String MESSAGE_TYPE_FIXED = "F";
	public static final String MESSAGE_TYPE_JSON = "J";
	public static final String MESSAGE_TYPE_MAPJSON = "M";
	public static final String MESSAGE_TYPE_URL = "U";
	public static final String MESSAGE_TYPE_XML = "X";
	public static final String MESSAGE_TYPE_VARIABLE = "V";
	
	public static final String TEXT_JSON = "json";
	public static final String TEXT_FIXED = "fixed";
	public static final String TEXT_XML = "xml";
	public static final String TEXT_DELIMITER = "delimiter";
	
	public static final String ALIGN_LEFT = "L";
	public static final String ALIGN_RIGHT = "R";

	/**
	 * FIELD_INDEX begins with a single underscore, unlike the double-underscore keys above, so it
	 * does not follow their pattern.
	 */
	public static final String FIELD_INDEX = "_$$fieldIndex$$__";

	public static final String USE_MODE_USER = "U";	
	public static final String USE_MODE_SYSTEM = "S";
	public static final String USE_MODE_DUMMY = "D";	
	
}
