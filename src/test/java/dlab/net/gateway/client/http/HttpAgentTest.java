package dlab.net.gateway.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import dlab.ApplicationTestBase;
import dlab.core.exception.SysException;
import dlab.core.property.PropertyManager;

/**
 * HttpAgent sends a RequestPaper through the adapter named by net.HTTP_ADAPTER_TYPE (switched in the config
 * home and reloaded as DFR_PROPERTY does). Peers: the program's own /gw route (POST) and its Jolokia agent (GET).
 */
class HttpAgentTest extends ApplicationTestBase {

	private static final String GW = "http://127.0.0.1:8080/gw/";

	@Test
	void bothAdaptersSendGetAndPostAndFailWithHttperFrom400() throws Exception {
		forEachAdapter(type -> {
			RequestPaper post = new RequestPaper().setMethod("POST").setUri(GW + "GW_HTTP_JSON.svc")
					.putHeader("Content-Type", "application/json");
			post.setBody("{\"msgId\":\"JSN00001\",\"name\":\"홍길동\"}");
			Map<?, ?> reply = HttpAgent.sendForObject(post, Map.class);
			assertEquals("JSON MOCK OK", reply.get("rspMsg"), type);
			assertEquals("홍길동", reply.get("name"), type);

			Object version = HttpAgent.send(new RequestPaper().setMethod("GET").setUri("http://127.0.0.1:50001/dlabagent/version"));
			assertTrue(version.toString().contains("\"type\":\"version\""), type + ": " + version);

			// unknown gateway -> 500; GET on the POST-only route -> 405
			post.setUri(GW + "NO_SUCH_GW.svc");
			SysException serverError = assertThrows(SysException.class, () -> HttpAgent.send(post), type);
			assertEquals("HTTPER500", serverError.getErrorCode(), type);
			// only SpringWebClient words its error message this way: proves the property picked the adapter
			assertEquals("SPRING".equals(type), String.valueOf(serverError.getMessage()).contains("외부 요청 오류"), type);
			SysException notAllowed = assertThrows(SysException.class,
					() -> HttpAgent.send(new RequestPaper().setMethod("GET").setUri(GW + "GW_HTTP_JSON.svc")), type);
			assertEquals("HTTPER405", notAllowed.getErrorCode(), type);
		});
	}

	@Test
	void bothAdaptersTakeAnyCaseMethodAnEmptyBodyAndALongerResponseTimeout() throws Exception {
		// a peer that answers after 5.5 seconds
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", ex -> {
			try { Thread.sleep(5500); } catch (InterruptedException e) { }
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write("late".getBytes());
			ex.close();
		});
		slow.start();
		try {
			forEachAdapter(type -> {
				RequestPaper post = new RequestPaper().setMethod("post").setUri(GW + "GW_HTTP_JSON.svc")
						.putHeader("Content-Type", "application/json");
				post.setBody("{\"msgId\":\"JSN00001\",\"name\":\"kim\"}");
				assertEquals("JSON MOCK OK", HttpAgent.sendForObject(post, Map.class).get("rspMsg"), type);
				assertThrows(SysException.class, () -> HttpAgent.send(post.setMethod("PATCH")), type);

				// HTTP_J1W has no reply layout: 200 with an empty body (APACHE reads it as "", SPRING as none)
				post.setMethod("POST").setBody("{\"msgId\":\"HTTP_J1W\",\"name\":\"kim\"}");
				Object empty = HttpAgent.sendForObject(post, Object.class);
				assertTrue(empty == null || "".equals(empty), type + ": " + empty);

				RequestPaper late = new RequestPaper().setMethod("GET").setUri("http://127.0.0.1:" + slow.getAddress().getPort() + "/");
				late.setResponseTimeout(8000);
				assertEquals("late", HttpAgent.send(late), type);
			});
		} finally {
			slow.stop(0);
		}
	}

	interface AdapterCase {
		void run(String type) throws Exception;
	}

	/** runs the case with net.HTTP_ADAPTER_TYPE set to each adapter, then puts the property file back */
	static void forEachAdapter(AdapterCase adapterCase) throws Exception {
		Path net = Path.of(CONFIG_HOME, "properties", "net.properties");
		byte[] original = Files.readAllBytes(net);
		try {
			for (String type : new String[] { "APACHE", "SPRING" }) {
				Files.writeString(net, "HTTP_ADAPTER_TYPE=" + type + "\n");
				PropertyManager.reloadGroup("net");
				adapterCase.run(type);
			}
		} finally {
			Files.write(net, original);
			PropertyManager.reloadGroup("net");
		}
	}
}
