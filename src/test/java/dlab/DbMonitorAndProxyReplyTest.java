package dlab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * One db-mode start in active mode D: monitor rows and purges with one-minute periods set
 * through DF_INSTANCE_PROPERTY, and proxy replies from the stored proxyResData.
 */
class DbMonitorAndProxyReplyTest extends DbApplicationTestBase {

	private static final String OLD = "20000101000000";

	static {
		System.setProperty("DLAB_ACTIVE_MODE", "D");
		setProperty("management", "MONITOR_GATEWAY_MODE", "true");
		setProperty("management", "MONITOR_SYSTEM_MODE", "true");
		for (String key : new String[] { "MONITOR_GATEWAY_PERIOD", "MONITOR_SYSTEM_PERIOD", "MONITOR_DB_GW_AGENT_PERIOD",
				"MONITOR_DB_SYS_AGENT_PERIOD" }) {
			setProperty("management", key, "1");
		}
		setProperty("management", "MONITOR_DB_GW_INSTANCE", "WAS01");
		setProperty("management", "MONITOR_DB_SYS_INSTANCE", "WAS01");
		// one row older and one younger than the default retention of 10 days, per monitor type
		String recent = LocalDateTime.now().minusDays(2).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
		for (String type : new String[] { "GW", "SYS" }) {
			DB.update("INSERT INTO DF_MONITOR_HIS (LOG_DTIME, MONITOR_TYPE, MONITOR_ID) VALUES (?, ?, 'OLD'), (?, ?, 'RECENT')",
					OLD, type, recent, type);
		}
	}

	@Test
	void monitorsWriteGatewayAndHeapRowsAndPurgeRowsOlderThanTheRetention() throws Exception {
		String gatewayRows = "SELECT DISTINCT TARGET_ID FROM DF_MONITOR_HIS WHERE MONITOR_TYPE = 'GW' AND INSTANCE_ID = 'WAS01'";
		String percentRows = "SELECT TARGET_ID, TARGET_VALUE FROM DF_MONITOR_HIS WHERE MONITOR_TYPE = 'SYS' AND SUB_TARGET_ID = 'PERCENT'";
		String oldRows = "SELECT COUNT(*) FROM DF_MONITOR_HIS WHERE LOG_DTIME = '" + OLD + "'";
		List<String> gateways = List.of("GW_HTTP_JSON", "GW_HTTP_FIX", "GW_TCP_L", "GW_TCP_C");
		assertTrue(waitFor(() -> DB.queryForList(gatewayRows, String.class).containsAll(gateways)
				&& DB.queryForList(percentRows).size() >= 2 && DB.queryForObject(oldRows, Integer.class) == 0, 110));

		assertEquals(2, DB.queryForObject("SELECT COUNT(*) FROM DF_MONITOR_HIS WHERE MONITOR_ID = 'RECENT'", Integer.class));
		for (Map<String, Object> row : DB.queryForList(percentRows)) {
			// non-heap max is undefined (-1) on this JVM
			assertFalse(String.valueOf(row.get("TARGET_VALUE")).startsWith("-"), row.toString());
		}
	}

	@Test
	void activeModeDAnswersProxyTransactionsFromTheStoredReply() throws Exception {
		// inbound: the stored JSON fills the reply instead of the biz
		assertEquals("{\"msgId\":\"PRX00001\",\"rspCd\":\"0000\",\"rspMsg\":\"JSON PROXY OK\",\"name\":\"lee\"}",
				postJson("{\"msgId\":\"PRX00001\",\"name\":\"lee\"}").body());
		// outbound: the stored fixed reply is parsed instead of a TCP exchange (its name field is "proxy")
		assertEquals("{\"msgId\":\"PRX00002\",\"rspCd\":\"0000\",\"rspMsg\":\"TCP PROXY OK\",\"name\":\"proxy\"}",
				postJson("{\"msgId\":\"PRX00002\",\"name\":\"park\"}").body());
		// proxyResYn=N runs for real in mode D
		assertEquals("{\"msgId\":\"JSN00001\",\"rspCd\":\"0000\",\"rspMsg\":\"JSON MOCK OK\",\"name\":\"kim\"}",
				postJson("{\"msgId\":\"JSN00001\",\"name\":\"kim\"}").body());
	}
}
