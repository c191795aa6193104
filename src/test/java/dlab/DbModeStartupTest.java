/*
 * Starts the application once in db mode and checks it over HTTP, in DF_MESSAGE_INSTANCE_LOG and
 * DF_ERROR_HIS rows, and in captured standard output. The tests share one context and database, so
 * each picks its rows by a distinct name or error code, and a test that changes properties
 * restores them in finally.
 */
package dlab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import dlab.core.property.PropertyManager;

/**
 * One db-mode start: configuration read from MariaDB, message log lines and
 * DF_MESSAGE_INSTANCE_LOG rows, DF_ERROR_HIS rows.
 */
@ExtendWith(OutputCaptureExtension.class)
class DbModeStartupTest extends DbApplicationTestBase {

	static {
		// Runs after the base class has loaded the schema and sample rows and before the context
		// starts, so these rows are read at startup.
		setProperty("default", "MESSAGE_DB_MODE", "true");
		setProperty("default", "MESSAGE_RAWLOG_MODE", "true");
	}

	@Test
	void dbModeAnswersTheJsonRequestsLikeFileMode() throws Exception {
		// set only in DF_INSTANCE_PROPERTY
		assertEquals("true", PropertyManager.getProperty("default", "MESSAGE_DB_MODE"));
		// JSN00001 is answered by the JSON mock and JSN00002 by the TCP mock, the same replies as
		// file mode.
		assertEquals("{\"msgId\":\"JSN00001\",\"rspCd\":\"0000\",\"rspMsg\":\"JSON MOCK OK\",\"name\":\"kim\"}",
				postJson("{\"msgId\":\"JSN00001\",\"name\":\"kim\"}").body());
		assertEquals("{\"msgId\":\"JSN00002\",\"rspCd\":\"0000\",\"rspMsg\":\"TCP MOCK OK\",\"name\":\"kim\"}",
				postJson("{\"msgId\":\"JSN00002\",\"name\":\"kim\"}").body());
	}

	@Test
	void relayedMessageIsLoggedToTheMessageLoggersAndTheMessageInstanceTable(CapturedOutput output) throws Exception {
		assertEquals(200, postJson("{\"msgId\":\"JSN00002\",\"name\":\"j11\"}").statusCode());

		String rows = "SELECT * FROM DF_MESSAGE_INSTANCE_LOG WHERE LOG_DATA LIKE '%j11%'";
		// Rows appear after the reply, so the query is polled for up to 10 seconds until six rows
		// hold j11.
		assertTrue(waitFor(() -> DB.queryForList(rows).size() >= 6, 10));
		Set<String> legs = new TreeSet<>();
		for (Map<String, Object> row : DB.queryForList(rows)) {
			// The TreeSet drops duplicate rows, so the assertion below compares which legs exist,
			// not row counts.
			legs.add(row.get("TRX_ID") + "|" + row.get("IO_TYPE") + "|" + row.get("REQ_RES_TYPE"));
			assertEquals("WAS01", row.get("INSTANCE_ID"));
			assertEquals("0000", row.get("LAST_RT_CODE"));
			assertTrue(String.valueOf(row.get("LOG_DTIME")).matches("\\d{14}"));
		}
		assertEquals(Set.of("JSN0002|I|Q", "JSN0002|I|S", "TCP0001|O|Q", "TCP0001|I|Q", "TCP0001|I|S", "TCP0001|O|S"), legs);

		List<String> lines = output.getOut().lines().toList();
		// One MESSAGE line for the JSONRES reply of JSN0002 and one GW_MESSAGE line for the
		// outbound request over GW_TCP_C of SYS01.
		assertTrue(lines.stream().anyMatch(l -> l.contains("] MESSAGE ") && l.contains("|SAMPLE|JSN0002|JSONRES|")
				&& l.contains("\"rspMsg\":\"TCP MOCK OK\",\"name\":\"j11\"")));
		assertTrue(lines.stream().anyMatch(l -> l.contains("] GW_MESSAGE ") && l.contains("|O|Q|WAS01||true|GW_TCP_C|SYS01|TCP00001")
				&& l.contains("j11")));
	}

	@Test
	void messageThatCannotBeEncryptedStaysOutOfTheMessageLog(CapturedOutput output) throws Exception {
		// log encryption on, but no key to encrypt with
		setProperty("default", "MESSAGE_LOG_ENC_MODE", "true");
		// Encryption on with an empty ENC_KEY forces the failure; reloadGroup applies both rows to
		// the running instance.
		setProperty("default", "ENC_KEY", "");
		PropertyManager.reloadGroup("default");
		try {
			assertEquals(200, postJson("{\"msgId\":\"JSN00001\",\"name\":\"j11enc\"}").statusCode());
		} finally {
			setProperty("default", "MESSAGE_LOG_ENC_MODE", "false");
			setProperty("default", "ENC_KEY", "DlabSampleKey16B");
			PropertyManager.reloadGroup("default");
		}
		List<String> lines = output.getOut().lines().filter(l -> l.contains("] MESSAGE ")).toList();
		assertTrue(lines.stream().anyMatch(l -> l.contains("|JSONREQ|") && l.contains("|ENC_ERROR")), lines.toString());
		// The request still gets a MESSAGE line tagged ENC_ERROR, but no line carries the plain
		// name.
		assertFalse(lines.stream().anyMatch(l -> l.contains("j11enc")), lines.toString());
	}

	@Test
	void failingInboundMessageLeavesAnErrorRowAndStillGetsTheErrorReply() throws Exception {
		// Without a name field, validation fails with ERS00003, yet the reply is still built, with
		// an empty name.
		assertEquals("{\"msgId\":\"JSN00001\",\"rspCd\":\"ERS00003\",\"rspMsg\":\"name는 Required 필드 입니다.\",\"name\":\"\"}",
				postJson("{\"msgId\":\"JSN00001\"}").body());

		String rows = "SELECT * FROM DF_ERROR_HIS WHERE ERROR_CODE = 'ERS00003'";
		// The table is emptied before the context starts and only this test omits name, so exactly
		// one row is awaited.
		assertTrue(waitFor(() -> DB.queryForList(rows).size() == 1, 10));
		Map<String, Object> row = DB.queryForMap(rows);
		assertEquals("WAS01", row.get("INSTANCE_ID"));
		assertEquals("SAMPLE", row.get("ORG_ID"));
		assertEquals("JSN0001", row.get("TRX_ID"));
		assertEquals("JSN00001", row.get("MESSAGE_ID"));
		assertEquals("name는 Required 필드 입니다.", row.get("ERROR_MESSAGE"));
		assertTrue(String.valueOf(row.get("ERROR_OCCUR_DTIME")).matches("\\d{14}"));
	}
}
