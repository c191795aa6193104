package dlab.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import dlab.DbApplicationTestBase;
import dlab.ProgramProcess;
import dlab.manage.common.CommandManagement;

/**
 * In db mode, CommandManagement runs a command on this instance (WAS01) in process and on WAS02 (a child JVM)
 * through its Jolokia agent.
 */
class CommandBroadcastTest extends DbApplicationTestBase {

	static {
		addInstanceWas02();
	}

	@Test
	void commandRunsOnThisAndTheOtherInstance() throws Exception {
		ProgramProcess was02 = ProgramProcess.start("DLAB_INSTANCE_ID=WAS02", "DLAB_PROPERTY_TYPE=db", "server.port=18080");
		try {
			was02.waitForPort(50002, 120);
			// a command added to the DB after both started is unknown until the code reload has reached each instance
			DB.update("INSERT INTO DF_CODE (CODE_GROUP_ID, CODE_ID, CODE_VALUE, CODE_NAME) VALUES ('FRM20001', 'DFR_J14', 'reloadServiceAll', 'J14')");
			Map<Object, Object> before = broadcast("DFR_J14", "WAS01", "WAS02");
			assertEquals(Map.of("WAS01", "N", "WAS02", "N"), before.get("resultMap"));
			assertEquals(Set.of("WAS01", "WAS02"), ((Map<?, ?>) before.get("errorMap")).keySet());

			// WAS01 knows it first: WAS02's error is not carried over to WAS01
			assertEquals(Map.of("WAS01", "Y"), broadcast("DFR_CODE_ALL", "WAS01").get("resultMap"));
			Map<Object, Object> mixed = broadcast("DFR_J14", "WAS02", "WAS01");
			assertEquals(Map.of("WAS01", "Y", "WAS02", "N"), mixed.get("resultMap"));
			assertEquals(Set.of("WAS02"), ((Map<?, ?>) mixed.get("errorMap")).keySet());

			Map<Object, Object> reload = broadcast("DFR_CODE_ALL", "WAS01", "WAS02");
			assertEquals(Map.of("WAS01", "Y", "WAS02", "Y"), reload.get("resultMap"));
			assertNull(reload.get("errorMap"));
			assertEquals(Map.of("WAS01", "Y", "WAS02", "Y"), broadcast("DFR_J14", "WAS01", "WAS02").get("resultMap"));

			// the remote count is handed back (WAS02 runs no gateway)
			Map<Object, Object> check = broadcast("DFS_GATEWAY_CHECK", "WAS02");
			assertEquals(Map.of("WAS02", "Y", "gatewayConnection", "0"), check.get("resultMap"));
		} finally {
			was02.stop();
		}
	}

	private static Map<Object, Object> broadcast(String command, String... instanceIds) {
		List<Map<String, Object>> instanceList = new ArrayList<>();
		for (String instanceId : instanceIds) {
			instanceList.add(Map.of("instanceId", instanceId));
		}
		Map<Object, Object> map = new HashMap<>();
		map.put("paramMap", Map.of("COMMAND_TYPE", "C"));
		map.put("instanceList", instanceList);
		map.put("command", command);
		map.put("gwId", "GW_TCP_C");
		map.put("systemId", "SYS01");
		return new CommandManagement().doProcess(map);
	}
}
