package dlab.net.gateway.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import dlab.ApplicationTestBase;

/**
 * HTTP inbound through the /gw/** routes (gateway id, org/alias and their async twins) in file mode.
 */
class HttpGatewayRoutesTest extends ApplicationTestBase {

	private static final String JSON = "application/json";
	private static final String OCTET = "application/octet-stream";

	/**
	 * One client is reused by every post in the instance.
	 */
	private final HttpClient client = HttpClient.newHttpClient();

	private HttpResponse<String> post(String path, String contentType, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path))
				.header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	private static String contentType(HttpResponse<?> response) {
		// A missing header gives "", so the assertion reports a plain mismatch.
		return response.headers().firstValue("Content-Type").orElse("");
	}

	@Test
	void jsonAndFixedRequestsAreAnsweredByTheMockBizInTheReplyLayout() throws Exception {
		String reply = "{\"msgId\":\"JSN00001\",\"rspCd\":\"0000\",\"rspMsg\":\"JSON MOCK OK\",\"name\":\"kim\"}";
		// All four route forms must give byte-for-byte the same reply.
		for (String path : new String[] { "/gw/GW_HTTP_JSON.svc", "/gw/SAMPLE/JSON.svc", "/gw/async/GW_HTTP_JSON.svc",
				"/gw/async/SAMPLE/JSON.svc" }) {
			HttpResponse<String> response = post(path, JSON, "{\"msgId\":\"JSN00001\",\"name\":\"kim\"}");
			assertEquals(200, response.statusCode(), path);
			assertEquals(reply, response.body(), path);
			assertEquals(JSON, contentType(response), path);
		}

		String uid = "20261217000000000001";
		String name = String.format("%-20s", "kim");
		// The request is msgId (8) + uid (20) + name padded to 20. The reply inserts rspCd (4) and
		// rspMsg padded to 40 between the uid and the name.
		String fixedReply = "FIX00001" + uid + "0000" + String.format("%-40s", "HTTP FIXED MOCK OK") + name;
		for (String path : new String[] { "/gw/GW_HTTP_FIX.svc", "/gw/async/SAMPLE/FIX.svc" }) {
			HttpResponse<String> response = post(path, OCTET, "FIX00001" + uid + name);
			assertEquals(200, response.statusCode(), path);
			assertEquals(fixedReply, response.body(), path);
			assertEquals(OCTET, contentType(response), path);
		}
	}

	@Test
	void unknownGatewayFailsAndMissingRequiredFieldGetsTheHandlersErrorReply() throws Exception {
		// An unknown gateway id or org/alias gives 500 with an empty body, on both the sync and
		// async routes.
		for (String path : new String[] { "/gw/NO_SUCH_GW.svc", "/gw/SAMPLE/NOPE.svc", "/gw/async/NO_SUCH_GW.svc" }) {
			HttpResponse<String> response = post(path, JSON, "{\"msgId\":\"JSN00001\",\"name\":\"kim\"}");
			assertEquals(500, response.statusCode(), path);
			assertEquals("", response.body(), path);
		}

		// Omitting the required name still gives 200. The body is an error reply with rspCd
		// ERS00003 and name as "".
		HttpResponse<String> response = post("/gw/GW_HTTP_JSON.svc", JSON, "{\"msgId\":\"JSN00001\"}");
		assertEquals(200, response.statusCode());
		assertEquals("{\"msgId\":\"JSN00001\",\"rspCd\":\"ERS00003\",\"rspMsg\":\"name는 Required 필드 입니다.\",\"name\":\"\"}",
				response.body());
	}

	@Test
	void trxWithoutReplyLayoutAnswersAnEmptyBodyNotAnErrorReply() throws Exception {
		// logging the null reply turned a successful process into an ERS99999 reply
		HttpResponse<String> response = post("/gw/GW_HTTP_JSON.svc", JSON, "{\"msgId\":\"HTTP_J1W\",\"name\":\"kim\"}");
		// A successful process with nothing to send back must give 200 and an empty body, not a
		// 500.
		assertEquals(200, response.statusCode());
		assertEquals("", response.body());
	}
}
