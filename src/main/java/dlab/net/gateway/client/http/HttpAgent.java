/*
 * Routes each outgoing HTTP call to one of two backends, chosen per call. The net property
 * HTTP_ADAPTER_TYPE equal to SPRING selects the SpringWebClient singleton, and any other value, or
 * a failed lookup, selects the HttpClient5 singleton. The static send and sendForObject pass the
 * RequestPaper to that instance's execute methods, which both subclasses override.
 */
package dlab.net.gateway.client.http;

import dlab.core.property.PropertyManager;
import dlab.net.gateway.client.http.apache.HttpClient5;
import dlab.net.gateway.client.http.spring.SpringWebClient;

/**
 * RequestPaper요청서를 입력하면 http로 request를 보내는 class
 */
public class HttpAgent {
	
	/**
	 * HttpClient5> HttpAgent Adapter 초기화
	 * @return HttpAgent HttpAgent
	 */
	private static HttpAgent getHttpAdapter() throws Exception {
		String adapterType = getAdapterType();
		if ("SPRING".equals(adapterType)) {
			return SpringWebClient.getInstance();
		}
		else {
			return HttpClient5.getInstance();
		}
	}
	
	/**
	 * HttpClient5> HttpAgent Adapter 종류를 읽어온다.
	 * @return String 어댑터 종류
	 */
	private static String getAdapterType() {
		String type = "APACHE";
		try {
			type = PropertyManager.getProperty("net", "HTTP_ADAPTER_TYPE", "APACHE");
		}
		catch (Exception e) {
			type = "APACHE";
		}
		return type;
	}
	
	public static Object send(RequestPaper paper) throws Exception {
		return getHttpAdapter().execute(paper);
	}
	
	public static <T> T sendForObject(RequestPaper paper, Class<T> responseClass) throws Exception {
		return getHttpAdapter().executeForObject(paper, responseClass);
	}
	
	/**
	 * Runs only on a plain HttpAgent instance, since both subclasses override it; this base
	 * version forwards to HttpClient5.
	 */
	public Object execute(RequestPaper paper) throws Exception {
		return HttpClient5.getInstance().execute(paper);
	}
	
	public <T> T executeForObject(RequestPaper paper, Class<T> responseClass) throws Exception {
		return HttpClient5.getInstance().executeForObject(paper, responseClass);
	}
}
