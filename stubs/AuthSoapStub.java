/*
 * STAND-IN, not part of the program: plays the two outside hosts for local runs and tests,
 * an OAuth2 token endpoint (client credentials) with a protected API, and a SOAP 1.1 service.
 * JDK only (com.sun.net.httpserver), no dependencies.
 *
 *   java stubs/AuthSoapStub.java <port> <clientId> <clientSecret>
 *
 * POST /oauth/token  Authorization: Basic base64(clientId:clientSecret), form grant_type=client_credentials
 *                    -> 200 {"access_token":"tok-<n>","token_type":"Bearer","expires_in":3600} (n counts the issued tokens);
 *                       401 for other credentials, 400 for another grant type
 * POST /api/...      Authorization: Bearer <a token issued here, not expired>, body a JSON object
 *                    -> 200 that object plus "rspCd":"0000","rspMsg":"Bearer <token>"; 401 without a valid token
 * POST /soap         SOAPAction header and a <name> element in the body
 *                    -> 200 envelope <echoResponse><action>SOAPAction</action><name>trimmed name</name></echoResponse>;
 *                       500 SOAP Fault envelope when either is missing
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthSoapStub {

	static final int EXPIRES_IN = 3600;
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	static final AtomicInteger issued = new AtomicInteger();
	static final Map<String, Long> tokens = new ConcurrentHashMap<>();
	static String basic;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		basic = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/oauth/token", AuthSoapStub::token);
		server.createContext("/api/", AuthSoapStub::api);
		server.createContext("/soap", AuthSoapStub::soap);
		server.start();
		System.out.println("AuthSoapStub listening on " + port);
	}

	static void token(HttpExchange ex) throws IOException {
		String form = body(ex);
		if (!basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			send(ex, 401, "application/json", "{\"error\":\"invalid_client\"}");
			return;
		}
		if (!"client_credentials".equals(formValue(form, "grant_type"))) {
			send(ex, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
			return;
		}
		String token = "tok-" + issued.incrementAndGet();
		tokens.put(token, System.currentTimeMillis() + EXPIRES_IN * 1000L);
		send(ex, 200, "application/json",
				"{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":" + EXPIRES_IN + "}");
	}

	static void api(HttpExchange ex) throws IOException {
		String json = body(ex).trim();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
		Long expiry = tokens.get(token);
		if (expiry == null || expiry < System.currentTimeMillis()) {
			send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
			return;
		}
		if (!json.startsWith("{") || !json.endsWith("}")) {
			send(ex, 400, "application/json", "{\"error\":\"invalid_request\"}");
			return;
		}
		String head = json.substring(0, json.length() - 1).trim();
		send(ex, 200, "application/json",
				head + (head.equals("{") ? "" : ",") + "\"rspCd\":\"0000\",\"rspMsg\":\"Bearer " + token + "\"}");
	}

	static void soap(HttpExchange ex) throws IOException {
		String xml = body(ex);
		String action = ex.getRequestHeaders().getFirst("SOAPAction");
		Matcher m = Pattern.compile("<name>(.*?)</name>", Pattern.DOTALL).matcher(xml);
		boolean hasName = m.find();
		if (action == null || action.isBlank() || !hasName) {
			send(ex, 500, "text/xml", envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>"
					+ (hasName ? "no SOAPAction" : "no name element") + "</faultstring></soapenv:Fault>"));
			return;
		}
		send(ex, 200, "text/xml", envelope("<echoResponse><action>" + action.replace("\"", "") + "</action><name>"
				+ m.group(1).trim() + "</name></echoResponse>"));
	}

	static String envelope(String body) {
		return "<soapenv:Envelope xmlns:soapenv=\"" + ENV + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
	}

	static String formValue(String form, String key) {
		for (String pair : form.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0 && key.equals(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8))) {
				return URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void send(HttpExchange ex, int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
