/*
 * Sends one request buffer per call through a pooled Apache HttpClient 5 classic client and stores
 * the response body as the result. init must run first: it resolves the target URL, reads pool,
 * timeout and TLS settings from config, and builds the connection manager, default request config,
 * shared client and idle-connection evictor. For each message, execute picks POST, GET or a GET
 * carrying a body from the request map. It sets the content type, the configured headers and basic
 * auth, and applies a per-transaction response timeout. A status of 400 or more becomes a
 * SysException. destroy stops the evictor and closes the client.
 */
package dlab.net.gateway.oio.connector.http;

import dlab.core.code.CodeManager;
import dlab.core.exception.SysException;
import dlab.core.model.db.code.CodeGroup;
import dlab.core.model.db.trx.TrxMessage;
import dlab.core.util.StringUtil;
import dlab.net.core.context.MessageInstance;
import dlab.net.gateway.BaseGateway;
import dlab.net.gateway.constants.HttpConstants;
import dlab.net.gateway.util.HttpMethodType;
import dlab.net.message.data.ByteMessageBuf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.IdleConnectionEvictor;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;

import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.protocol.BasicHttpContext;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apache  HTTP Library 를 사용하는 어댑터
 */
public class ApacheHttpSyncConnector extends BaseGateway {
	private static final Logger log = LoggerFactory.getLogger(ApacheHttpSyncConnector.class);

	/**
	 * Seconds; used both as the connect timeout and as the timeout for leasing a pooled
	 * connection.
	 */
	public int CONNECT_TIMEOUT = 60;

	/**
	 * 60 * 1000 passed to ofSeconds gives 60000 seconds; this value is only printed in the init
	 * log and no request config reads it.
	 */
	public Timeout SO_TIMEOUT = Timeout.ofSeconds(60 * 1000l); // Socket Timeout

	public int MAX_TOTAL_CONNECTIONS = 20;

	public int MAX_CONNECTIONS_PER_HOST = 20;

	/**
	 * Seconds between evictor sweeps of the pool.
	 */
	public long IDLE_CONNECTIONS_CLOSE_INTERVAL = 600;

	/**
	 * Seconds a pooled connection may sit idle before a sweep closes it.
	 */
	public int IDLE_TIMEOUT = 10;

	public String REQUEST_ENCODING = "UTF-8";

	public String REQUEST_CONTENT_TYPE = "application/json";

	/**
	 * Milliseconds, used as the default keep-alive in the request config.
	 */
	public int KEEP_ALIVE_TIME = 100;

	/**
	 * Seconds; the response timeout for any message whose transaction gives no timeout.
	 */
	public int READ_TIME_OUT = 100;

	/**
	 * Base URL for every request; a request-map "_$$url" value is appended to it.
	 */
	protected String targetUrl;

	protected PoolingHttpClientConnectionManager connectionManager;

	protected IdleConnectionEvictor evictor;

	protected RequestConfig defaultRequestConfig;

	/**
	 * Built once over connectionManager with defaultRequestConfig; execute rebuilds it through
	 * initHttpClient if it is still null.
	 */
	protected CloseableHttpClient httpClient;


	@Override
	public void init() {
		if (log.isInfoEnabled())
			log.info("ApacheHttpSyncConnector init.....");

		setConfig();

		//********************************************************************************************
		// url 속성이 있으면 url을 사용하고,
		// 없으면 ip, port 를 속성으로 사용한다.
		if (!StringUtil.isNull(url)) {
			try {
				URL serverUrl = new URL(url);
				port = (serverUrl.getPort() > 0) ? serverUrl.getPort() : serverUrl.getDefaultPort();

				address = serverUrl.getHost() + ":" + port;
				targetUrl = url;
			} catch (Exception e) {
				// targetUrl stays null here, so the ip/port fallback below fills it in.
				log.error("잘못된 url 정보: url=[" + url + "] => ip, port로 targetUrl 세팅");
			}
		}

		// ip ,port를 사용한다면
		if (StringUtil.isNull(targetUrl)) {
			String urlPattern = config.getValue("urlPattern", "http://{0}:{1}");
			targetUrl = MessageFormat.format(urlPattern,
					this.getIp(),
					Integer.toString(this.getPort()));
		}
		//********************************************************************************************

		// get resource properties
		CONNECT_TIMEOUT = config.getIntValue("connectionTimeout", HttpConstants.DEFAULT_CONNECTION_TIMEOUT); // 1minute
		IDLE_TIMEOUT = config.getIntValue("idleTimeout", HttpConstants.DEFAULT_IDLE_TIMEOUT); // 10sec
		// The value is read as an int and then widened to long through its string form.
		IDLE_CONNECTIONS_CLOSE_INTERVAL = Long.parseLong((config.getIntValue("idleCloseInterval", HttpConstants.DEFAULT_IDLE_CONNECTIONS_CLOSE_INTERVAL) + "")); // 10 min
		MAX_CONNECTIONS_PER_HOST = config.getIntValue("defaultMaxConnectionsPerHost", HttpConstants.DEFAULT_MAX_CONNECTIONS_PER_HOST);
		MAX_TOTAL_CONNECTIONS = config.getIntValue("maxConnection", HttpConstants.DEFAULT_MAX_TOTAL_CONNECTIONS);

		REQUEST_ENCODING = config.getValue("encoding", "UTF-8");
		REQUEST_CONTENT_TYPE = config.getValue("contentType", "application/json");

		boolean tcpNoDelay = config.getBooleanValue("tcpNoDelay", false);
		boolean soKeepAlive = config.getBooleanValue("soKeepAlive", true);
		KEEP_ALIVE_TIME = config.getIntValue("keepAliveTime", HttpConstants.DEFAULT_KEEP_ALIVE_TIMES);
		READ_TIME_OUT = config.getIntValue("readTimeout", HttpConstants.DEFAULT_READ_TIME_OUT);


		//ssl 설정이 있을 경우 ssl 처리로 동적으로 변환한다
		SSLConnectionSocketFactory sslSocketFactory = getSSLSocketFactory();
		// A configured keyStore switches the pool to the TLS socket factory; the pool size and
		// socket settings below apply in both branches.
		if (sslSocketFactory != null) {

			connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
					.setSSLSocketFactory(sslSocketFactory)
					.build();

		} else {
			connectionManager = new PoolingHttpClientConnectionManager();
		}


		connectionManager.setMaxTotal(MAX_TOTAL_CONNECTIONS);
		connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_HOST);
		connectionManager.setDefaultSocketConfig(SocketConfig.custom().setTcpNoDelay(tcpNoDelay).setSoKeepAlive(soKeepAlive).build());


		// Connect and response timeouts are in seconds here, while the keep-alive is in
		// milliseconds.
		defaultRequestConfig = RequestConfig.custom()
				.setConnectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)     //연결 타임아웃
				.setDefaultKeepAlive(KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS)

				.setResponseTimeout(READ_TIME_OUT, TimeUnit.SECONDS)
				.build();

		// Must follow the creation of connectionManager and defaultRequestConfig, because the
		// client captures both when it is built.
		initHttpClient();

		// checks every idleCloseInterval seconds, closes connections idle longer than idleTimeout seconds
		evictor = new IdleConnectionEvictor(connectionManager,
				TimeValue.ofSeconds(IDLE_CONNECTIONS_CLOSE_INTERVAL),
				TimeValue.ofSeconds(IDLE_TIMEOUT));

		// Starts a background thread that keeps sweeping until destroy calls shutdown.
		evictor.start();


		// 초기화 결과 마지막 출력
		if (log.isInfoEnabled()) {
			log.info("================================================================");
			log.info("  " + this.getClass().getSimpleName() + " 초기화 완료");
			log.info("================================================================");
			log.info("  Gateway : " + this.getGwId() + ", IP:" + this.getIp() + ", PORT:" + this.getPort());
			log.info("  URL : " + targetUrl);
			log.info("  HTTP Connection Time-out : " + CONNECT_TIMEOUT);
			log.info("  HTTP Socket Time-out : " + SO_TIMEOUT);
			log.info("  HTTP TCP No Delay : " + tcpNoDelay);
			log.info("  HTP Default Max Connections Per Host : " + MAX_CONNECTIONS_PER_HOST);
			log.info("  HTP Max Total Connections : " + MAX_TOTAL_CONNECTIONS);
			log.info("================================================================");
		}


		// 모니터링 쓰레드 활성화
		this.monitorGateway();
	}

	public void initHttpClient() {
		// The client is built only once; later calls keep the existing instance.
		if (this.httpClient == null) {
			httpClient = HttpClients.custom()
					.setConnectionManager(connectionManager)
					.setDefaultRequestConfig(defaultRequestConfig)            //default 설정
					.setConnectionManagerShared(true)
					.build();

		}
	}

	/**
	 * SSL 설정
	 * @return
	 */
	protected SSLConnectionSocketFactory getSSLSocketFactory() {

		// Without a keyStore entry this returns null and init uses a plain pool. Otherwise the
		// keystore is loaded as client key material, with defaults of password "changeit", type
		// JKS and protocol TLSv1.2.
		if (config != null && StringUtil.isNotEmpty(config.getValue("keyStore"))) {
			try {


				// 1. 키스토어 설정(tls의 경우는 트러스트스토어에 인증서 등록이 필요 : 클라이언트인증서 없을수도)
				String keyStoreFilePath = config.getValue("keyStore");
				String keyStorePassword = config.getValue("keyStorePwd", "changeit");
				String keyType = config.getValue("keyType", "JKS");
				String sslProtocol = config.getValue("sslProtocol", "TLSv1.2");

				File truststore = null;
				truststore = new File(keyStoreFilePath);

				KeyStore keyStore = KeyStore.getInstance(keyType);
				try (FileInputStream keyStoreStream = new FileInputStream(truststore)) {
					keyStore.load(keyStoreStream, keyStorePassword.toCharArray());
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, keyStorePassword.toCharArray());

				// 2. 트러스트(tls의 경우는 트러스트스토어에 인증서 등록이 필요 : 클라이언트인증서 없을수도)
				SSLContext sslContext = null;
				sslContext = javax.net.ssl.SSLContext.getInstance(sslProtocol);
				// Null trust managers and a null random source make SSLContext fall back to the
				// JVM defaults for server trust and randomness.
				sslContext.init(kmf.getKeyManagers(), null, null);

				// 3. sslContext 설정
				return SSLConnectionSocketFactoryBuilder.create()
						.setSslContext(sslContext)
						.build();

			} catch (Throwable e) {
				log.error("SSLSocketFactory 생성 실패! error: " + e.getClass().getName() + ": " + e.getMessage(), e);
				// Any failure while loading the keystore or building the context is wrapped, so
				// init fails instead of continuing without TLS.
				throw new SysException("SSLSocketFactory 생성 실패!", e);
			}
		} else {
			return null;
		}
	}

	@Override
	public void execute(MessageInstance ctx) throws Exception {
		CloseableHttpResponse response = null;
		HttpUriRequestBase requestBase = null;

		try {

			TrxMessage txMsg = ctx.getTrxMessage();
			String txId = null;
			if (txMsg != null) {
				txId = txMsg.getTrxId();
			}

			// 송신 처리
			ByteMessageBuf buf = ctx.getRequestBuf(); //최종메시지
			//Socket Timeout per Request
			int timeoutPerMessage = (txMsg != null) ? txMsg.getTimeoutSec() * 1 : 0;
			// No transaction, or a transaction timeout of 0, falls back to READ_TIME_OUT. A
			// 30-second transaction gets a 30-second response timeout.
			if (timeoutPerMessage == 0) {
				timeoutPerMessage = READ_TIME_OUT;
			}

			byte[] reqData = buf.getBytes();
			// request URL
			String requestUrl = getTargetUrl(ctx, txId);
			HttpContext httpContext = new BasicHttpContext();
			requestBase = this.getRequestBase(ctx, requestUrl, reqData);


			//set request
			//connect time out은 필요하다, 매번 새로 생성하지 않고 default값을 복사해서 사용한다.
			RequestConfig requestConfig = RequestConfig.copy(defaultRequestConfig)
					.setConnectionRequestTimeout(Timeout.ofSeconds(CONNECT_TIMEOUT))
					.setConnectTimeout(Timeout.ofSeconds(CONNECT_TIMEOUT))
					.setResponseTimeout(timeoutPerMessage, TimeUnit.SECONDS)
					.build();

			// The copied config overrides the client default for this request only.
			requestBase.setConfig(requestConfig);

			byte[] resData = null;

			if (httpClient == null) {
				initHttpClient();
			}

			// The request is logged before sending, so it appears even if the call fails.
			this.gwlog(reqData, "Q", "O");

			response = httpClient.execute(requestBase, httpContext);
			HttpEntity responseEntity = response.getEntity();

			int statusCode = response.getCode();

			// Runs before the body is read. For a status of 400 or more, it consumes the body
			// itself and throws, and the finally block still closes the response.
			this.checkHttpStatus(ctx, statusCode, responseEntity);
			resData = EntityUtils.toByteArray(responseEntity);

			this.gwlog(resData, "S", "O");

			// 수신 메시지
			ctx.setResultBuf(resData);

		} catch (SocketTimeoutException e) {

			// This is caught before IOException because it is a subclass. Both handlers put the
			// exception into the result buffer and then rethrow it.
			log.error(ctx + "Timeout 에러 " + e.toString(), e);
			ctx.setResultBuf(e);

			throw e;
		} catch (IOException e) {
			log.error(ctx + "전문 송신 에러 " + e.toString(), e);
			ctx.setResultBuf(e);

			throw e;
		} finally {
			//Connection close, reuse
			if (response != null) {
				// Closing the response returns its connection to the pool for reuse.
				response.close();
			}
		}
	}


	/**
	 * 요청 수행 후 에러가 발생한 경우 예외처리
	 *
	 * @param ctx
	 * @param statusCode
	 * @param responseEntity
	 **/
	protected void checkHttpStatus(MessageInstance ctx, int statusCode, HttpEntity responseEntity) {
		String responseBody = null;
		// 400 and above count as errors, so a 404 throws SysException with code "HTTPER404". If
		// the body cannot be read, the message is null.
		if (statusCode >= HttpStatus.SC_CLIENT_ERROR) {
			try {
				responseBody = EntityUtils.toString(responseEntity);

				log.error("오류 응답 수신 HttpStatus=[" + statusCode + "] Body=[" + responseBody + "]");
			} catch (Throwable err) {
				log.error("오류 응답 수신 HttpStatus=[" + statusCode + "]");
			}

			throw new SysException("HTTPER" + statusCode, responseBody);
		}
	}

	public HttpUriRequestBase getRequestBase(MessageInstance ctx, String requestUrl, byte[] reqData) throws Exception {
		Map map = ctx.getRequestMap();
		HttpUriRequestBase requestBase = null;

		// Without a request map, and without a "_$$methodType" entry, the request is sent as a
		// POST.
		if (map == null) {
			requestBase = getHttpPost(requestUrl, reqData);
		} else {
			HttpMethodType type = (HttpMethodType) map.get("_$$methodType");
			if (type == null) type = HttpMethodType.POST;

			if (log.isInfoEnabled()) {
				log.info("================================================================");
				log.info("  HttpGatewayAdapter 요청");
				log.info("================================================================");
				log.info("  URL : " + requestUrl);
				log.info("  METHOD_TYPE : " + type.toString());
				log.info("  Content-Type : " + REQUEST_CONTENT_TYPE);
				log.info("================================================================");
			}

			switch (type) {
				case POST:
					requestBase = getHttpPost(requestUrl, reqData);
					break;

				case GET:
					requestBase = getHttpGet(requestUrl, reqData);
					break;

				case GETWITHENTITY:
					requestBase = getHttpSp5GetWithEntity(requestUrl, reqData);
					break;

				default:
					requestBase = getHttpPost(requestUrl, reqData);
			}
		}

		// Headers are set after the method is chosen, so every request type gets the same content
		// type, configured headers and auth.
		setHttpHeader(requestBase, ctx);

		return requestBase;
	}


	/**
	 * HTTP Header의 속성을 설정하는 메소드
	 *
	 * @param requestBase
	 * @param ctx
	 **/
	public void setHttpHeader(HttpUriRequestBase requestBase, MessageInstance ctx) throws Exception {
		// For example, the defaults give "application/json; charset=UTF-8".
		String contentType = REQUEST_CONTENT_TYPE + "; charset=" + REQUEST_ENCODING;
		requestBase.setHeader("Content-Type", contentType);

		// Only one header source is used: the code group named by headerCodeGroup if set,
		// otherwise the static httpHeader string.
		String headerCodeGroup = config.getValue("headerCodeGroup", "");
		if (StringUtil.isNotEmpty(headerCodeGroup)) {
			// 헤더 코드 그룹이 존재하면 헤더 처리를 동적으로 처리
			// -- 이럴 경우는 전문에서 헤더를 맵핑해서 사용하는 경우이다
			CodeGroup codeGroup = CodeManager.getInstance().getCodeGroup(headerCodeGroup);
			// A group name that is not registered adds no headers and raises no error.
			if (codeGroup != null) {

				Map<String, String> map = CodeManager.getInstance().getCodeMap(headerCodeGroup);
				if (map != null) {
					for (Map.Entry<String, String> entry : map.entrySet()) {
						if (log.isInfoEnabled()) log.info("header set : {}=[{}]", entry.getKey(), entry.getValue());
						requestBase.setHeader(entry.getKey(), entry.getValue());
					}
				}
			}

		} else {
			// 헤더 코드 그룹이 없으면 정적 헤더 처리
			String headerValue = config.getValue("httpHeader", "");
			if (StringUtil.isNotEmpty(headerValue)) {
				// httpHeader 의 정보가 존재할 경우 헤더를 설정한다.
				// -- 동적으로 설정할 수 없는 정적인 헤더를 설정하는 경우 사용
				// 형식 : name1:value1|name2:value2
				String[] paramList = headerValue.split("[|]");
				for (String param : paramList) {
					// Each entry is split at its first colon, so "X-Time:12:30" sets header X-Time
					// to "12:30". An entry without a colon makes substring(0, -1) throw
					// StringIndexOutOfBoundsException.
					requestBase.setHeader(param.substring(0, param.indexOf(":")), param.substring(param.indexOf(":") + 1));
				}
			}
		}

		// BasicAuthentication 정보가 있을 경우 설정
		setBasicAuthentication(requestBase);
	}

	public void setHttpTokenHeader(HttpUriRequestBase requestBase, MessageInstance ctx, String basicToken) throws Exception {
		// These values replace the content type and any Authorization header set earlier, using a
		// token the caller has already encoded.
		requestBase.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		requestBase.setHeader("Authorization", "Basic " + basicToken);
	}


	/**
	 * Basic Authentication 정보를 설정하는 메소드
	 *
	 * @param requestBase
	 **/
	public void setBasicAuthentication(HttpUriRequestBase requestBase) throws UnsupportedEncodingException {
		// basicAuth 정보가 있을 경우 설정
		if (config != null && "Y".equals(config.getValue("basicAuth", ""))) {

			// Runs only when basicAuth is exactly "Y". A user name and password together take
			// priority over basicKey.
			String userName = config.getValue("userName", "");
			String password = config.getValue("password", "");

			// username:password로 인코딩 후 설정
			if (StringUtil.isNotEmpty(userName) && StringUtil.isNotEmpty(password)) {
				String auth = config.getValue("userName", "") + ":" + password;
				// For example, user "u" and password "p" give "u:p", which encodes to "dTpw", so
				// the header becomes "Basic dTpw".
				byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(REQUEST_ENCODING));
				String authHeader = "Basic " + new String(encodedAuth);
				// Authorization - basic xxxxx
				requestBase.setHeader("Authorization", authHeader);
			} else {
				// basicKey is sent as given, with no encoding applied.
				String fixedAuthVal = config.getValue("basicKey", "");
				if (StringUtil.isNotEmpty(fixedAuthVal)) {
					requestBase.setHeader("Authorization", "Basic " + fixedAuthVal);
				}
			}
		}
	}

	public HttpUriRequestBase getHttpPost(String requestUrl, byte[] reqData) {
		HttpPost post = new HttpPost(requestUrl);
		if (reqData != null) {
			// The entity has no content type of its own, so the Content-Type header from
			// setHttpHeader is the only one sent.
			post.setEntity(new ByteArrayEntity(reqData, null));
		}

		return post;
	}

	public HttpUriRequestBase getHttpGet(String requestUrl, byte[] reqData) {
		// reqData is not sent; a GET carries only the URL.
		return new HttpGet(requestUrl);
	}

	public HttpUriRequestBase getHttpSp5GetWithEntity(String requestUrl, byte[] reqData) {
		HttpSp5GetWithEntity entity = new HttpSp5GetWithEntity(requestUrl);
		entity.setEntity(new ByteArrayEntity(reqData, null));

		return entity;
	}


	/**
	 * 설정된 Request URL를 구성한다.
	 *
	 * @param ctx
	 * @param txId
	 * @return
	 */
	public String getTargetUrl(MessageInstance ctx, String txId) {

		String reqUrl = null;

		Map map = ctx.getRequestMap();
		if (map != null) {
			reqUrl = (String) map.get("_$$url");
		}

		String url = null;
		if (StringUtil.isNull(reqUrl)) {
			url = targetUrl;
		} else {
			url = targetUrl + reqUrl;
		}

		return url;
	}


	/**
	 * Empty: execute sends on the calling thread and uses no executor.
	 */
	@Override
	public void makeExecutorPool() {
	}

	public void service() {
	}

	/**
	 * The base destroy runs first, then the evictor thread stops, then the client is closed.
	 * Because the client was built with a shared manager, closing it leaves the pool itself open.
	 */
	@Override
	public void destroy() {
		try {
			super.destroy();

			if (evictor != null) {
				evictor.shutdown();
			}

			if (httpClient != null) {
				try {
					httpClient.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Errors are only logged at info level, and the finish message is always logged
			// afterwards.
			log.info("# Gateway [" + gwId + "] destroy error" + e.getMessage(), e);
		}
		log.info("# Gateway [" + gwId + "] destroy finish");
	}

}
