/*
 * Sends one HTTP request described by a RequestPaper through a fresh Apache async client and
 * returns the reply body as text. execute builds and starts the client with the paper's response
 * timeout, dispatches on the method name to a per-verb helper, and closes the client when done.
 * Each helper copies headers, adds the query params or body, and waits on the future. checkStatus
 * turns 4xx and 5xx replies into SysException. executeForObject then maps JSON text onto the
 * requested class.
 */
package dlab.net.gateway.client.http.apache;

import dlab.core.exception.SysException;
import dlab.core.util.JsonUtil;
import dlab.net.gateway.client.http.HttpAgent;
import dlab.net.gateway.client.http.RequestPaper;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient5  extends HttpAgent{

	private static final Logger log = LoggerFactory.getLogger(HttpClient5.class);
	
	private static Object monitor = new Object();
	/**
	 * Created when the class loads, so getInstance normally returns this one instance; the object
	 * keeps no per-request state.
	 */
	private static HttpClient5 client = new HttpClient5();
	
	public static HttpClient5 getInstance() {
		if (client == null) {
			synchronized (monitor) {
				client = new HttpClient5();
			}
		}
		return client;
	}
	
	private HttpClient5() {
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	private void init() {
	}
	
	/**
	 * Method names are matched in any case. An unmatched method sends nothing and throws
	 * ERM21001. A null method throws NullPointerException at the switch.
	 */
	public Object execute(RequestPaper paper) throws Exception {
		// A new client is built for each call with this paper's timeouts, and the finally block
		// closes it even when a helper throws, so no client is shared between calls.
		CloseableHttpAsyncClient client = create(paper);
		Object res = null;
		try {
			// The async client must be started before it can execute requests.
			client.start();
			
			String method = paper.getMethod();
			
			switch(method.toUpperCase()) {
				case "GET":
					res = get(client, paper);
					break;
				case "POST":
					res = post(client, paper);
					break;
				case "SUBMIT":
					res = submit(client, paper);
					break;
				case "PUT":
					res = put(client, paper);
					break;
				case "DELETE":
					res = delete(client, paper);
					break;
				default:
					throw new SysException("ERM21001", "지원하지 않는 HTTP method : " + method);
			}
		}
		finally {
			client.close();
		}

		return res;
	}
	
	/**
	 * A reply with an empty body gives null. A non-JSON body is returned as a String whatever
	 * T is, so callers asking for another type get a ClassCastException.
	 */
	public <T> T executeForObject(RequestPaper paper, Class<T> responseClass) throws Exception {

		Object res = null;
		res = this.execute(paper);
		if (res == null) return null;

		// The JSON test runs on the text form; for example a body {"a":1} with Map.class becomes a
		// Map, while the plain text OK comes back as the String OK.
		if (JsonUtil.isValidJson(res.toString())) {
			return JsonUtil.getObjectFromJsonString(res.toString(), responseClass);
		}
		else {
			return (T)res.toString();
		}
	}

	
	public Object get(CloseableHttpAsyncClient client, RequestPaper paper) throws Exception {
		SimpleHttpRequest request = SimpleRequestBuilder.get(paper.getUri()).build();
		setHttpHeader(request, paper);
		// Headers go first, then setRequestParam replaces the request URI with paper.getUri() plus
		// the query params.
		setRequestParam(paper, request);

		if(log.isInfoEnabled())
			log.info("## URI : {}", request.getUri().toString());

		Future<SimpleHttpResponse> future = client.execute(request, null);
		// Blocks until the reply arrives or the response timeout set in create expires, in which
		// case get throws ExecutionException.
		SimpleHttpResponse response = future.get();
		// The status is checked before the body is read, so any status of 400 or above throws
		// instead of returning an error page.
		checkStatus(response);
		return response.getBodyText();
	}
	
	public Object post(CloseableHttpAsyncClient client, RequestPaper paper) throws Exception {
		SimpleHttpRequest request = SimpleRequestBuilder.post(paper.getUri()).build();
		setHttpHeader(request, paper);
		
		// Only POST carries a body. It is sent as its toString() as UTF-8 text,
		// and query params are not applied.
		if(paper.getBody() != null) {
			request.setBody(paper.getBody().toString(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
		}
		
		if(log.isInfoEnabled())
			log.info("## URI : {}", request.getUri().toString());

		Future<SimpleHttpResponse> future = client.execute(request, null);
		SimpleHttpResponse response = future.get();
		checkStatus(response);
		// A reply without a charset (application/json) is read as UTF-8, as it was sent.
		ContentType type = response.getContentType();
		return response.getBodyBytes() == null ? null : new String(response.getBodyBytes(), type != null && type.getCharset() != null ? type.getCharset() : StandardCharsets.UTF_8);
	}
	
	public Object submit(CloseableHttpAsyncClient client, RequestPaper paper) throws Exception {
		// SUBMIT is sent as a POST with no body; its params travel in the query string, as in GET.
		SimpleHttpRequest request = SimpleRequestBuilder.post(paper.getUri()).build();
		setHttpHeader(request, paper);
		setRequestParam(paper, request);

		if(log.isInfoEnabled())
			log.info("## URI : {}", request.getUri().toString());

		Future<SimpleHttpResponse> future = client.execute(request, null);
		SimpleHttpResponse response = future.get();
		checkStatus(response);
		return response.getBodyText();
	}
	
	public Object put(CloseableHttpAsyncClient client, RequestPaper paper) throws Exception {
		SimpleHttpRequest request = SimpleRequestBuilder.put(paper.getUri()).build();
		setHttpHeader(request, paper);
		setRequestParam(paper, request);

		if(log.isInfoEnabled())
			log.info("## URI : {}", request.getUri().toString());

		Future<SimpleHttpResponse> future = client.execute(request, null);
		SimpleHttpResponse response = future.get();
		checkStatus(response);
		return response.getBodyText();
	}
	
	public Object delete(CloseableHttpAsyncClient client, RequestPaper paper) throws Exception {
		SimpleHttpRequest request = SimpleRequestBuilder.delete(paper.getUri()).build();
		setHttpHeader(request, paper);
		setRequestParam(paper, request);

		if(log.isInfoEnabled())
			log.info("## URI : {}", request.getUri().toString());

		Future<SimpleHttpResponse> future = client.execute(request, null);
		SimpleHttpResponse response = future.get();
		checkStatus(response);
		return response.getBodyText();
	}
		
	
	public CloseableHttpAsyncClient create(RequestPaper paper) {
		
		//default ms.
		long timeout = 5000;
		// A zero or negative response timeout keeps the 5000 ms default; for example 12000 gives a
		// 12 s response timeout while the connect and connection-request timeouts stay at 5 s.
		if(paper.getResponseTimeout() > 0) {
			timeout = paper.getResponseTimeout();
		}
		
		RequestConfig config = RequestConfig.custom()
				  .setConnectTimeout(Timeout.ofMilliseconds(5000))
				  .setConnectionRequestTimeout(Timeout.ofMilliseconds(5000))
				  .setResponseTimeout(Timeout.ofMilliseconds(timeout))
				  .build();
		
		return HttpAsyncClients.custom()
				  .setDefaultRequestConfig(config)
				  .build();
	}
	
	// Request param 설정
	private void setRequestParam(RequestPaper paper, SimpleHttpRequest request) {
		
		// A null or empty param map leaves the URI built from paper.getUri() untouched.
		if(paper.getQueryParam() != null && paper.getQueryParam().size() > 0) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();		
					
			for(Map.Entry<String, String> entry : paper.getQueryParam().entrySet()) {
				nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
					
			try {
				// URIBuilder keeps any query already in paper.getUri() and appends the params,
				// encoded; an existing query x=1 plus param y=2 becomes x=1&y=2. A malformed URI
				// is rethrown unchecked.
				URI uri = new URIBuilder(new URI(paper.getUri()))
			    .addParameters(nvps)
			    .build();
				
				request.setUri(uri);
				
			}
			catch(URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	// http 헤더 요청 설정
	private void setHttpHeader(SimpleHttpRequest request, RequestPaper paper) {
		
		if(paper.getHeader() != null && paper.getHeader().size() > 0) {		
			for(Map.Entry<String, String> entry : paper.getHeader().entrySet()) {
				// setHeader replaces any earlier header of the same name on this request.
				request.setHeader(entry.getKey(), entry.getValue());
			}
		}
	}
	
	private void checkStatus(SimpleHttpResponse response) throws Exception{
		
		if(log.isInfoEnabled()) {
			log.info("## response version : {}", response.getVersion());
			log.info("## response code : {}", response.getCode());
			log.info("## response reasonPhrese : {}", response.getReasonPhrase());
		}
		
		int statusCode = response.getCode();
		
		// SC_CLIENT_ERROR is 400, so 2xx and 3xx pass, while a 404, for example, throws
		// SysException with code HTTPER404 and the reply body as its message.
		if(statusCode >= HttpStatus.SC_CLIENT_ERROR) {
			String responseBody = response.getBodyText();
			throw new SysException("HTTPER"+statusCode, responseBody);
		}
	}
	
	/**
	 * Sample run: a GET with a JSON Content-Type header, whose reply is parsed into a Map and
	 * logged.
	 */
	public static void main(String[] args) throws Exception {

		RequestPaper paper = new RequestPaper();
		
		paper.setMethod("GET").setUri("http://apis.data.go.kr/1543061/abandonmentPublicSrvc/sido")
		.putHeader("Content-Type", "application/json");
		
		Object obj = getInstance().executeForObject(paper, Map.class);
		
		log.info(obj.toString());
	}
}
