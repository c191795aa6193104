package dlab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.Socket;

import org.junit.jupiter.api.Test;

import dlab.core.code.CodeManager;
import dlab.core.property.PropertyManager;
import dlab.net.gateway.BaseGateway;
import dlab.net.gateway.service.GatewayLoader;
import dlab.net.message.MessageStructurePool;

/**
 * J1: file-mode start loads properties, codes, context and structures and starts every gateway of this instance.
 */
class StartupTest extends ApplicationTestBase {

	@Test
	void fileModeStartLoadsConfigurationAndStartsGateways() throws Exception {
		assertEquals("50001", PropertyManager.getProperty("management", "MANAGEMENT_PORT"));
		assertEquals("GW_HTTP_JSON", CodeManager.getInstance().getCode("GWM10001", "JSON"));
		assertNotNull(MessageStructurePool.getInstance().getMessageStructure("JSONREQ", "SAMPLE"));
		for (String gwId : new String[] { "GW_HTTP_JSON", "GW_HTTP_FIX", "GW_TCP_L", "GW_TCP_C" }) {
			BaseGateway gateway = (BaseGateway) GatewayLoader.getInstance().getGatewayInstanceMap().get(gwId, "SYS01");
			assertNotNull(gateway, gwId);
			assertFalse(gateway.isError(), gwId);
		}
		// the TCP listener and the Jolokia agent accept connections
		try (Socket listener = new Socket("127.0.0.1", 19001); Socket agent = new Socket("127.0.0.1", 50001)) {
			assertNotNull(listener);
		}
	}
}
