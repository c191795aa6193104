package dlab.net.gateway.client.http;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * HttpAgent 요청서
 */
@Data
@Accessors(chain = true)
public class RequestPaper {

	/** GET, POST, SUBMIT, PUT, DELETE (any case) */
	private String method;

	private String uri;

	private Map<String, String> header = new LinkedHashMap<>();

	private Map<String, String> queryParam = new LinkedHashMap<>();

	private Object body;

	/** ms; 0 or less keeps the adapter's 5000 ms default */
	private long responseTimeout;

	public RequestPaper putHeader(String name, String value) {
		header.put(name, value);
		return this;
	}
}
