/*
 * Starts the application once in file mode and checks that startup loaded properties, codes,
 * message structures and handler settings from the sample config home, that the four gateways of
 * SYS01 came up without error, and that gateway properties keep values containing '=' or empty
 * values.
 */
package dlab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

import dlab.core.code.CodeManager;
import dlab.core.property.PropertyManager;
import dlab.net.core.context.MessageCoreContext;
import dlab.net.core.context.MessageCoreContextDigester;
import dlab.net.gateway.BaseGateway;
import dlab.net.gateway.service.GatewayLoader;
import dlab.net.message.MessageStructurePool;

/**
 * File-mode start loads properties, codes, context and structures and starts every gateway of this instance.
 */
class StartupTest extends ApplicationTestBase {

	@Test
	void fileModeStartLoadsConfigurationAndStartsGateways() throws Exception {
		assertEquals("50001", PropertyManager.getProperty("management", "MANAGEMENT_PORT"));
		assertEquals("GW_HTTP_JSON", CodeManager.getInstance().getCode("GWM10001", "JSON"));
		assertNotNull(MessageStructurePool.getInstance().getMessageStructure("JSONREQ", "SAMPLE"));
		// stopYn N: the handler runs
		assertFalse(MessageCoreContext.getInstance().getHandlerConfig("SAMPLE", "JSON", "I").isStopped());
		// A missing or errored gateway fails with its gateway id as the message.
		for (String gwId : new String[] { "GW_HTTP_JSON", "GW_HTTP_FIX", "GW_TCP_L", "GW_TCP_C" }) {
			BaseGateway gateway = (BaseGateway) GatewayLoader.getInstance().getGatewayInstanceMap().get(gwId, "SYS01");
			assertNotNull(gateway, gwId);
			assertFalse(gateway.isError(), gwId);
		}
		// the TCP listener and the Jolokia agent accept connections
		try (Socket listener = new Socket("127.0.0.1", 19001); Socket agent = new Socket("127.0.0.1", 50001)) {
			// Opening both sockets is itself the check; a refused connection throws before this
			// assert.
			assertNotNull(listener);
		}
	}

	@Test
	void gatewayPropertyValuesKeepTheirEqualsSignsAndMayBeEmpty() throws Exception {
		// Edits the copy under target/test-classes, so the sources stay untouched; the finally
		// block writes the original text back.
		Path file = Paths.get(CONFIG_HOME, "META-INF/config/gateway/dlab-gateway-mapping.xml");
		String xml = Files.readString(file);
		try {
			// Appends a mapping whose semicolon-separated properties include a URL with its own
			// '=' and an empty value; the expected map shows each entry splits at its first '='
			// only.
			Files.writeString(file, xml.replace("</config>", "\t<gatewayMapping><orgId>J1</orgId><trxType>J1</trxType><ioType>O</ioType>"
					+ "<reqResType>Q</reqResType><gwId>GW_J1</gwId><gwProperties>url=http://127.0.0.1/a?b=c;empty=</gwProperties>"
					+ "</gatewayMapping>\n</config>"));
			MessageCoreContextDigester.getInstance().loadGatewayContext();
			assertEquals(Map.of("url", "http://127.0.0.1/a?b=c", "empty", ""),
					MessageCoreContext.getInstance().getGatewayConfigMap().get("GW_J1").getConfigMap());
		} finally {
			Files.writeString(file, xml);
			MessageCoreContextDigester.getInstance().loadGatewayContext();
		}
	}
}
