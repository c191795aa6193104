/*
 * Sends management commands to the Jolokia agent on port 50001 of the program under test and
 * checks that in-process managers see the result. Reload tests change config files under
 * CONFIG_HOME only through write and addRow. These record the bytes that were there first in
 * originals, and restoreFiles writes them back after each test. execute and assertResult are
 * static, and ManageAgentDbToFileTest also uses them against another port. Other tests cover
 * reloads that run while lookups continue, connection checks, and unknown commands.
 */
package dlab.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dlab.ApplicationTestBase;
import dlab.core.code.CodeManager;
import dlab.core.property.PropertyManager;
import dlab.net.core.context.MessageCoreContext;
import dlab.net.message.MessageStructure;
import dlab.net.message.MessageStructurePool;

/**
 * File mode: management commands posted to the Jolokia agent of the running program. The reload commands are
 * checked against config files changed after the start; the files are restored afterwards (target/test-classes is
 * shared by all test classes).
 */
class ManageAgentTest extends ApplicationTestBase {

	/**
	 * Serializes request bodies and parses replies.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * Maps each changed file to its bytes before the test. A null value means the file did not
	 * exist, so restoreFiles deletes it.
	 */
	private final Map<Path, byte[]> originals = new HashMap<>();

	@Test
	void reloadCommandsPutChangedFilesIntoEffect() throws Exception {
		// DFR_PROPERTY reloads only the group named by groupId.
		write("properties/j13.properties", "J13_KEY=one\n");
		assertResult("Y", execute(50001, "C", "DFR_PROPERTY", "groupId", "j13"));
		assertEquals("one", PropertyManager.getProperty("j13", "J13_KEY"));
		// The second value reaches the manager only through DFR_PROPERTY_ALL.
		write("properties/j13.properties", "J13_KEY=two\n");
		assertResult("Y", execute(50001, "C", "DFR_PROPERTY_ALL"));
		assertEquals("two", PropertyManager.getProperty("j13", "J13_KEY"));

		addRow("code/dlab-code.xml", "<code><codeGroupId>J13CODE</codeGroupId><codeId>K1</codeId><codeValue>V1</codeValue>"
				+ "<codeName>J13</codeName><sortSeq>1</sortSeq></code>");
		assertResult("Y", execute(50001, "C", "DFR_CODE_ALL"));
		assertEquals("V1", CodeManager.getInstance().getCode("J13CODE", "K1"));

		// a layout of its own (file mode reads every layout file again), then its field mapping with all messages
		addRow("message/dlab-message.xml", "<message><orgId>J13</orgId><messageId>J13REQ</messageId><messageType>J</messageType>"
				+ "<headerYn>N</headerYn><logLevel>A</logLevel></message>");
		// This file does not exist yet, so it is written whole instead of through addRow.
		write("META-INF/config/message/dlab-message-field-J13.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
				+ "<config desc=\"J13messageField 설정 정보\">\n\t<messageField><orgId>J13</orgId><messageId>J13REQ</messageId>"
				+ "<fieldSeq>1</fieldSeq><messageFieldId>name</messageFieldId><fieldAttr>F</fieldAttr><dataType>C</dataType>"
				+ "<dataLength>20</dataLength><scale>0</scale><align>L</align><filler> </filler><useMode>U</useMode>"
				+ "<requiredYn>N</requiredYn><logYn>Y</logYn><codeMappingYn>N</codeMappingYn></messageField>\n</config>\n");
		addRow("message/dlab-field-mapping.xml", "<fieldMapping><srcOrgId>J13</srcOrgId><srcMessageId>J13REQ</srcMessageId>"
				+ "<targetOrgId>J13</targetOrgId><targetMessageId>J13RES</targetMessageId><targetMessageFieldId>name</targetMessageFieldId>"
				+ "<mappingExpr>{name}={name}</mappingExpr></fieldMapping>");
		// the layouts are reloaded by messageId (orgId not needed)
		assertResult("Y", execute(50001, "C", "DFR_MESSAGE", "messageId", "J13REQ"));
		// The arguments are messageId first, then orgId.
		MessageStructure structure = MessageStructurePool.getInstance().getMessageStructure("J13REQ", "J13");
		assertEquals("name", structure.getMessageFieldMaps().get(0).getMessageFieldId());
		// Reloading one message brings in its layout but not its field mapping. Only
		// DFR_MESSAGE_ALL brings in the mapping.
		assertFalse(MessageStructurePool.getInstance().containsMessageFieldMapping("J13", "J13REQ", "J13", "J13RES", "name"));
		assertResult("Y", execute(50001, "C", "DFR_MESSAGE_ALL"));
		assertTrue(MessageStructurePool.getInstance().containsMessageFieldMapping("J13", "J13REQ", "J13", "J13RES", "name"));

		addRow("trx/dlab-trx.xml", "<trx><trxId>J13T0001</trxId><trxName>J13</trxName><trxType>JSON</trxType><trxStopYn>N</trxStopYn></trx>");
		assertResult("Y", execute(50001, "C", "DFR_TRX_ALL"));
		assertEquals("J13", MessageCoreContext.getInstance().getTrx("J13T0001").getTrxName());

		addRow("gateway/dlab-listener-trxmapping.xml", "<listenerTrxMapping><gwId>GW_HTTP_JSON</gwId><reqIdCode>J13REQ01</reqIdCode>"
				+ "<orgId>SAMPLE</orgId><trxId>J13T0001</trxId><bizAppId>mockMessageBiz</bizAppId><bizType>S</bizType></listenerTrxMapping>");
		// Maps request code J13REQ01 on GW_HTTP_JSON to the transaction added just above.
		assertResult("Y", execute(50001, "C", "DFR_LISTENER_TRX"));
		assertEquals("J13T0001", MessageCoreContext.getInstance().getTrxMapping("GW_HTTP_JSON", "J13REQ01").getTrxId());

		// no service component configuration exists in this program: nothing to do
		assertResult("Y", execute(50001, "C", "DFR_SERVICE_ALL"));
		assertResult("Y", execute(50001, "C", "DFR_SERVICE", "serviceId", "J13SVC"));
	}

	@Test
	void transactionsStayFoundWhileTheyReload() throws Exception {
		// The reader thread looks up a transaction message in a loop while this thread reloads all
		// transactions 200 times. Any RuntimeException from the lookup counts as a miss, and the
		// test requires zero.
		AtomicBoolean reloading = new AtomicBoolean(true);
		AtomicInteger misses = new AtomicInteger();
		Thread reader = new Thread(() -> {
			while (reloading.get()) {
				try {
					MessageCoreContext.getInstance().getMessageInstance("SAMPLE", "JSN0001", "I");
				} catch (RuntimeException e) {
					misses.incrementAndGet();
				}
			}
		});
		reader.start();
		for (int i = 0; i < 200; i++) {
			MessageCoreContext.reloadTrxAll();
		}
		// Clears the flag, then joins so that the reader's last increment is done before misses is
		// read.
		reloading.set(false);
		reader.join();
		assertEquals(0, misses.get());
	}

	@Test
	void checkCommandsReportConnectionsAndUnknownCommandsFail() throws Exception {
		JsonNode listening = execute(50001, "C", "DFS_TEST_CONNECTION", "gwId", "GW_TCP_C", "systemId", "SYS01");
		assertResult("Y", listening);
		// GW_TCP_C reaches a peer that is listening on 19001.
		assertEquals("연결 정상 [/127.0.0.1:19001]", listening.path("message").asText());
		// GW_OUT_SOAP points at 19031, where nothing accepts connections, so the result is N and
		// errorMsg starts with the connection-error text.
		JsonNode closed = execute(50001, "C", "DFS_TEST_CONNECTION", "gwId", "GW_OUT_SOAP", "systemId", "SYS01");
		assertResult("N", closed);
		assertTrue(closed.path("errorMsg").asText().startsWith("연결 오류 [/127.0.0.1:19031]"), closed.toString());

		// the count comes back as text (an Integer failed the MXBean reply)
		JsonNode count = execute(50001, "C", "DFS_GATEWAY_CHECK", "gwId", "GW_TCP_C", "systemId", "SYS01");
		assertResult("Y", count);
		// Needs a positive count without a leading zero: "3" passes, while "0" and "" fail.
		assertTrue(count.path("gatewayConnection").asText().matches("[1-9][0-9]*"), count.toString());

		JsonNode unknown = execute(50001, "C", "DFR_UNKNOWN");
		// An unknown DFR command comes back as N with a fixed message instead of an HTTP error.
		assertResult("N", unknown);
		assertEquals("해당 DFR코드는 사용할 수 없습니다.", unknown.path("errorMsg").asText());
		// commandType P looks the command up in the property group management, which has no such key
		assertResult("N", execute(50001, "P", "DFR_CODE_ALL"));
	}

	@AfterEach
	void restoreFiles() throws IOException {
		// Runs after every test, including failed ones. It restores only paths that write touched
		// in that test.
		for (Map.Entry<Path, byte[]> entry : originals.entrySet()) {
			if (entry.getValue() == null) {
				Files.deleteIfExists(entry.getKey());
			} else {
				Files.write(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * POSTs the execute operation with {commandType, command, key, value, ...} to the agent on the port; returns the
	 * reply's value (the command map).
	 */
	static JsonNode execute(int port, String commandType, String command, String... keyValues) throws Exception {
		// Insertion order puts commandType and command first, followed by the pairs in the order
		// given.
		Map<String, String> args = new LinkedHashMap<>();
		args.put("commandType", commandType);
		args.put("command", command);
		// keyValues must hold an even number of elements. An odd count makes keyValues[i + 1]
		// throw. For example, "gwId", "GW_TCP_C", "systemId", "SYS01" adds two entries.
		for (int i = 0; i < keyValues.length; i += 2) {
			args.put(keyValues[i], keyValues[i + 1]);
		}
		// A Jolokia exec request. arguments holds one element, the map, which becomes the single
		// parameter of execute.
		Map<String, Object> body = Map.of("type", "exec", "mbean", "dlab.manage.agent.mbean:name=ManageAgentMXBean",
				"operation", "execute", "arguments", new Object[] { args });
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/dlabagent/"))
				.POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))).build();
		String reply = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
		JsonNode node = JSON.readTree(reply);
		// Checks the status inside the Jolokia JSON, not the HTTP status. The raw reply becomes
		// the failure message.
		assertEquals(200, node.path("status").asInt(), reply);
		// The value node is what the MXBean operation returned, the command map that holds result,
		// message and errorMsg.
		return node.path("value");
	}

	static void assertResult(String expected, JsonNode value) {
		// A reply with no result field reads as "" and fails.
		assertEquals(expected, value.path("result").asText(), value.toString());
	}

	/** Writes a file under the config home, keeping what was there for restoreFiles. */
	private void write(String path, String content) throws IOException {
		// The path is relative to CONFIG_HOME, so both properties files and META-INF/config files
		// go through here.
		Path file = Paths.get(CONFIG_HOME, path);
		// Only the first write to a path is recorded, so a second write to j13.properties still
		// restores the content from before the test.
		if (!originals.containsKey(file)) {
			originals.put(file, Files.exists(file) ? Files.readAllBytes(file) : null);
		}
		Files.writeString(file, content);
	}

	/** Adds one row to META-INF/config/PATH just before </config>. */
	private void addRow(String path, String row) throws IOException {
		// Reads the current file, which may already contain rows added earlier in the same test,
		// so the rows add up.
		String xml = Files.readString(Paths.get(CONFIG_HOME, "META-INF/config", path));
		// String.replace replaces every "</config>". With the single closing tag the row lands
		// tab-indented just before it.
		write("META-INF/config/" + path, xml.replace("</config>", "\t" + row + "\n</config>"));
	}
}
