/*
 * Runs outbound transactions end to end through MessageClient.process. An HTTP call is answered by
 * the program's own JSON route, and an OAuth2 call and a SOAP call are answered by a separate stub
 * process. The stub is started before all tests and destroyed after them. The send helper turns
 * key-value pairs into the request map, and the tests read fields of the returned reply map or the
 * error code of a thrown SysException.
 */
package dlab.net.gateway.oio.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dlab.ApplicationTestBase;
import dlab.core.exception.SysException;
import dlab.net.message.client.MessageClient;

/**
 * Outbound trx through ApacheHttpSyncConnector (peer: the program's own GW_HTTP_JSON route), OAuth2Connector
 * and HttpClientSoapConnector (peer: the stand-in stubs/AuthSoapStub.java on 19031), reached through
 * MessageClient.process as defaultMessageBiz calls it.
 */
class HttpConnectorTest extends ApplicationTestBase {

	private static Process stub;

	@BeforeAll
	static void startStub() throws Exception {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// The stub runs as a single-file Java source program in a child JVM and is given its port
		// plus the client id and secret it expects. inheritIO puts its output on the test's
		// console.
		stub = new ProcessBuilder(java, "stubs/AuthSoapStub.java", "19031", "dlab-client", "dlab-secret").inheritIO().start();
		// Polls the stub's port every 100 ms until a connect succeeds. After 152 failed attempts,
		// about 15 seconds, the last IOException fails the whole class.
		for (int i = 0;; i++) {
			try (Socket s = new Socket("127.0.0.1", 19031)) {
				break;
			} catch (IOException e) {
				if (i > 150)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopStub() {
		stub.destroy();
	}

	/**
	 * keyValues is read as alternating keys and values, so an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Map<Object, Object> send(String trxId, String... keyValues) throws Throwable {
		Map<Object, Object> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2)
			map.put(keyValues[i], keyValues[i + 1]);
		return MessageClient.process(trxId, "SAMPLE", map);
	}

	@Test
	void outboundTrxExchangesWithEachConnectorsPeer() throws Throwable {
		Map<Object, Object> http = send("HTTPO0001", "msgId", "JSN00001", "name", "kim");
		assertEquals("JSON MOCK OK", http.get("rspMsg"));
		assertEquals("kim", http.get("name"));

		// the stub numbers the tokens it issues: both calls carrying tok-1 means one fetch, then reuse
		assertEquals("Bearer tok-1", send("OAUTHO0001", "msgId", "JSN00001", "name", "lee").get("rspMsg"));
		Map<Object, Object> oauth = send("OAUTHO0001", "msgId", "JSN00001", "name", "park");
		assertEquals("Bearer tok-1", oauth.get("rspMsg"));
		assertEquals("park", oauth.get("name"));

		// The _$$soapAction entry sets the action that the stub echoes back inside echoResponse.
		String envelope = (String) send("SOAPO0001", "name", "choi", "_$$soapAction", "urn:echo").get("envelope");
		assertTrue(envelope.contains("<echoResponse><action>urn:echo</action><name>choi</name>"), envelope);
	}

	@Test
	void errorStatusGivesHttperButSoapFaultComesBackAsReply() throws Throwable {
		// With _$$url set to /none, the call ends in a thrown SysException instead of a reply map.
		SysException notFound = assertThrows(SysException.class,
				() -> send("HTTPO0001", "msgId", "JSN00001", "name", "kim", "_$$url", "/none"));
		assertEquals("HTTPER404", notFound.getErrorCode());

		// the stub answers 500 with a SOAP Fault when SOAPAction is empty
		String fault = (String) send("SOAPO0001", "name", "choi", "_$$soapAction", "").get("envelope");
		assertTrue(fault.contains("<faultstring>no SOAPAction</faultstring>"), fault);
	}
}
