/*
 * Sends one HTTP request described by a RequestPaper through a Spring WebClient on Reactor Netty
 * and blocks for the reply body as a String. execute builds a new WebClient with the paper's
 * timeouts, then dispatches on the method name to a per-verb helper. Each helper copies the
 * paper's headers, sets the body or form data, maps 4xx and 5xx replies to SysException, and waits
 * with block(). executeForObject then maps JSON text onto the requested class.
 */
package dlab.net.gateway.client.http.spring;

import dlab.core.exception.SysException;
import dlab.core.util.JsonUtil;
import dlab.net.gateway.client.http.HttpAgent;
import dlab.net.gateway.client.http.RequestPaper;

import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

public class SpringWebClient  extends HttpAgent{

	private static final Logger log = LoggerFactory.getLogger(SpringWebClient.class);
	
	private static Object monitor = new Object();
	/**
	 * Created when the class loads; getInstance returns it, and per-call state lives only in the
	 * WebClient built by create.
	 */
	private static SpringWebClient client = new SpringWebClient();
	
	public static SpringWebClient getInstance() {
		if (client == null) {
			synchronized (monitor) {
				client = new SpringWebClient();
			}
		}
		return client;
	}
	
	private SpringWebClient() {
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
		// Unlike the Apache client there is no start or close step; the WebClient is created for
		// this call only.
		WebClient webClient = create(paper);
		Object res = null;
		
		String method = paper.getMethod();
		
		switch(method.toUpperCase()) {
			case "GET":
				res = get(webClient, paper);
				break;
			case "POST":
				res = post(webClient, paper);
				break;
			case "SUBMIT":
				res = submit(webClient, paper);
				break;
			case "PUT":
				res = put(webClient, paper);
				break;
			case "DELETE":
				res = delete(webClient, paper);
				break;
			default:
				throw new SysException("ERM21001", "지원하지 않는 HTTP method : " + method);
		}

		return res;
	}
	
	/**
	 * A reply with an empty body gives null. A non-JSON body is returned as a String whatever T is.
	 */
	public <T> T executeForObject(RequestPaper paper, Class<T> responseClass) throws Exception {

		Object res = null;
		// The untyped reply from execute is a String or null, since every helper ends in a Mono of
		// String.
		res = this.execute(paper);
		if (res == null) return null;

		// For example a body {"a":1} with Map.class becomes a Map; text that is not JSON comes
		// back as the String itself.
		if (JsonUtil.isValidJson(res.toString())) {
			return JsonUtil.getObjectFromJsonString(res.toString(), responseClass);
		}
		else {
			return (T)res.toString();
		}
	}

	
	
	public Object get(WebClient webClient, RequestPaper paper) throws Exception {
		// Built before the request, so a null header map fails here, before anything is sent.
		HttpHeaders headers = getHttpHeaders(paper);
		
		// Nothing is sent until block() subscribes at the end of this method; retrieve() plus the
		// onStatus handlers turn error statuses into exceptions instead of bodies.
		Mono<String> resMono = webClient
                .get()
                .uri(paper.getUri())
                .headers(h -> h.addAll(headers))
                .retrieve()
                .onStatus(HttpStatus::is4xxClientError, response -> {
                	// Throwing here fails the Mono, so block() below throws the SysException,
                	// coded HTTPER plus the raw status, for example HTTPER404.
                	throw new SysException("HTTPER"+response.rawStatusCode(),
                			String.format("4xx 외부 요청 오류. statusCode: %s, response: %s", response.rawStatusCode(),response.bodyToMono(String.class)));
                	
                })
                .onStatus(HttpStatus::is5xxServerError, response -> {
                	
                	throw new SysException("HTTPER"+response.rawStatusCode(),
                			String.format("5xx 외부 요청 오류. statusCode: %s, response: %s", response.rawStatusCode(),response.bodyToMono(String.class)));
                })
                .bodyToMono(String.class);
		
		// block() sets no limit of its own; the Netty response and read timeouts from create bound
		// the wait. An empty reply body makes block() return null.
		return resMono.block();
	}
	
	public Object post(WebClient webClient, RequestPaper paper) throws Exception {
		HttpHeaders headers = getHttpHeaders(paper);
		
		// bodyValue hands paper.getBody() to Spring's message writers, so its encoding depends on
		// its type and on the Content-Type header copied from the paper.
		Mono<String> resMono = webClient
                .post()
                .uri(paper.getUri())
                .headers(h -> h.addAll(headers))
                .bodyValue(paper.getBody())
                .retrieve()
                .onStatus(HttpStatus::is4xxClientError, response -> {
                	throw new SysException("HTTPER"+response.rawStatusCode(),
                			String.format("4xx 외부 요청 오류. statusCode: %s, response: %s", response.rawStatusCode(),response.bodyToMono(String.class)));
                	
                })
                .onStatus(HttpStatus::is5xxServerError, response -> {
                	
                	throw new SysException("HTTPER"+response.rawStatusCode(),
                			String.format("5xx 외부 요청 오류. statusCode: %s, response: %s", response.rawStatusCode(),response.bodyToMono(String.class)));
                	
                })
                .bodyToMono(String.class);
		
		return resMono.block();
	}
	
	public Object submit(WebClient webClient, RequestPaper paper) throws Exception {
		HttpHeaders headers = getHttpHeaders(paper);
		
		//set form data
		MultiValueMap<String, String> formData = getFormData(paper);
		// Only the query params become the form body; paper.getBody() is logged but not sent.
		log.info("paper body:{}", paper.getBody());
		
		// Unlike the Apache client, SUBMIT here sends its params as a urlencoded request body, not
		// in the query string.
		Mono<String> resMono = webClient
                .post()
                .uri(paper.getUri())
                .headers(h -> h.addAll(headers))
                .body(BodyInserters.fromFormData(formData))
                .retrieve()
                .onStatus(HttpStatus::is4xxClientError, response -> {
                	throw new SysException("HTTPER"+response.rawStatusCode(),
                			String.format("4xx 외부 요청 오류. statusCode: %s, response: %s", response.rawStatusCode(),response.bodyToMono(String.class)));
                	
                })
                .onStatus(HttpStatus::is5xxServerError, response -> {
                	
                	throw new SysException("HTTPER"+response.rawStatusCode(),
                			String.format("5xx 외부 요청 오류. statusCode: %s, response: %s", response.rawStatusCode(),response.bodyToMono(String.class)));
                	
                })
                .bodyToMono(String.class);
		
		return resMono.block();
	}
	
	public Object put(WebClient webClient, RequestPaper paper) throws Exception {
		HttpHeaders headers = getHttpHeaders(paper);
		
		// PUT sends its body the same way as POST; 4xx and 5xx replies throw as in get.
		Mono<String> resMono = webClient
                .put()
                .uri(paper.getUri())
                .headers(h -> h.addAll(headers))
                .bodyValue(paper.getBody())
                .retrieve()
                .onStatus(HttpStatus::is4xxClientError, response -> {
                	throw new SysException("HTTPER"+response.rawStatusCode(),
                			String.format("4xx 외부 요청 오류. statusCode: %s, response: %s", response.rawStatusCode(),response.bodyToMono(String.class)));
                })
                .onStatus(HttpStatus::is5xxServerError, response -> {
                	
                	throw new SysException("HTTPER"+response.rawStatusCode(),
                			String.format("5xx 외부 요청 오류. statusCode: %s, response: %s", response.rawStatusCode(),response.bodyToMono(String.class)));
                	
                })
                .bodyToMono(String.class);
		
		return resMono.block();
	}
	
	public Object delete(WebClient webClient, RequestPaper paper) throws Exception {
		HttpHeaders headers = getHttpHeaders(paper);
		
		// DELETE sends no body; only the URI and headers are used.
		Mono<String> resMono = webClient
                .delete()
                .uri(paper.getUri())
                .headers(h -> h.addAll(headers))
                .retrieve()
                .onStatus(HttpStatus::is4xxClientError, response -> {
                	throw new SysException("HTTPER"+response.rawStatusCode(),
                			String.format("4xx 외부 요청 오류. statusCode: %s, response: %s", response.rawStatusCode(),response.bodyToMono(String.class)));

                })
                .onStatus(HttpStatus::is5xxServerError, response -> {
                	
                	throw new SysException("HTTPER"+response.rawStatusCode(),
                			String.format("5xx 외부 요청 오류. statusCode: %s, response: %s", response.rawStatusCode(),response.bodyToMono(String.class)));
                })
                .bodyToMono(String.class);
		
		return resMono.block();
	}
	
	public MultiValueMap<String, String> getFormData(RequestPaper paper) {

		// LinkedMultiValueMap keeps the entry order of the paper's query params in the encoded
		// form.
		MultiValueMap<String, String> map = new LinkedMultiValueMap<>();

		// Requires a non-null query param map; an empty one gives an empty form.
		for (Map.Entry<String, String> entry : paper.getQueryParam().entrySet()) {
			map.add(entry.getKey(), entry.getValue());
		}

		return map;

	}
	
	public HttpHeaders getHttpHeaders(RequestPaper paper) {
		HttpHeaders headers = new HttpHeaders();
		// Requires a non-null header map; add appends, so each paper entry becomes one header
		// value.
		for(Map.Entry<String, String> entry : paper.getHeader().entrySet()) {
			headers.add(entry.getKey(), entry.getValue());
		}
		
		return headers;
	}
	
	
	public WebClient create(RequestPaper paper) {
		
		//default ms.
		long timeout = 5000;
		// A zero or negative response timeout keeps the 5000 ms default; the read timeout is the
		// response timeout. Connect and write timeouts are always 5000 ms.
		if(paper.getResponseTimeout() > 0) {
			timeout = paper.getResponseTimeout();
		}
		// The copy is needed because timeout is reassigned above, and the connect lambda below can
		// only capture an effectively final variable.
		long readTimeout = timeout;
		
		// built per request, so concurrent calls on the shared instance do not swap clients
		HttpClient httpClient = HttpClient.create()
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
				.responseTimeout(Duration.ofMillis(timeout))
				.doOnConnected(conn ->
				conn.addHandlerLast(new ReadTimeoutHandler(readTimeout, TimeUnit.MILLISECONDS))
				.addHandlerLast(new WriteTimeoutHandler(5000, TimeUnit.MILLISECONDS)));
		
		// mutate() on a default WebClient keeps its other defaults and swaps in the Netty
		// connector that carries the timeouts, so every request from this client uses them.
		return WebClient.create().mutate()
										.clientConnector(new ReactorClientHttpConnector(httpClient))
										.build();
	}
	
	/**
	 * Sample run: a GET with a JSON Content-Type header, whose reply text is logged as a String.
	 */
	public static void main(String[] args) throws Exception {

		RequestPaper paper = new RequestPaper();
		
		paper.setMethod("GET").setUri("http://apis.data.go.kr/1543061/abandonmentPublicSrvc/sido")
		.putHeader("Content-Type", "application/json");
		
		Object obj = getInstance().executeForObject(paper, String.class);
		
		log.info(obj.toString());
	}
}
