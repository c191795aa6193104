/*
 * Shares one ObjectMapper for all JSON reading and writing. Parsing wraps Jackson's checked
 * exception in an unchecked SysException, while writing leaves JsonProcessingException to the
 * caller.
 */
package dlab.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dlab.core.exception.SysException;

public class JsonUtil {

	private static final ObjectMapper objectMapper = new ObjectMapper();

	private JsonUtil() {
	}

	public static ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	/** 파싱 실패 시 SysException (unchecked) */
	public static <T> T getObjectFromJsonString(String json, Class<T> cls) {
		try {
			return objectMapper.readValue(json, cls);
		} catch (JsonProcessingException e) {
			throw new SysException("JSON 파싱 오류 : " + e.getOriginalMessage(), e);
		}
	}

	public static String getJsonStringFromObject(Object obj) throws JsonProcessingException {
		return objectMapper.writeValueAsString(obj);
	}

	/** JSON 객체 또는 배열이면 true */
	public static boolean isValidJson(String json) {
		try {
			JsonNode node = objectMapper.readTree(json);
			// Scalars such as 123 or a quoted string parse without error but are not container
			// nodes, so they count as invalid. The null check covers readTree returning no node.
			return node != null && node.isContainerNode();
		} catch (JsonProcessingException e) {
			return false;
		}
	}
}
