/*
 * Has a second instance, WAS02, export its configuration from the DB into a new directory, then
 * starts WAS02 again in file mode on that directory and checks that it works there. The file-mode
 * run must listen on the exported management port, reload the exported messages and reach the
 * exported systems. A separate test calls DBToFile.writeXml directly. It lists this JVM's open
 * descriptors under /proc/self/fd to show that no written file is left open.
 */
package dlab.manage;

import static dlab.manage.ManageAgentTest.assertResult;
import static dlab.manage.ManageAgentTest.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

import com.fasterxml.jackson.databind.JsonNode;

import dlab.DbApplicationTestBase;
import dlab.ProgramProcess;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.model.db.trx.Trx;
import dlab.manage.common.DBToFile;

/**
 * DFX (db mode): WAS02 (a child JVM started from the DB) writes its configuration as files (DBToFile); WAS02
 * started again in file mode on those files loads them.
 */
class ManageAgentDbToFileTest extends DbApplicationTestBase {

	static {
		// Runs once when the class loads, before any test method.
		addInstanceWas02();
	}

	@Test
	void dbToFileWritesAConfigHomeThatAFileModeStartLoads() throws Exception {
		Path home = Paths.get("target", "dfx-home").toAbsolutePath();
		// Starts from an empty home so that files left by an earlier run cannot satisfy the
		// assertions below.
		FileSystemUtils.deleteRecursively(home);
		ProgramProcess was02 = ProgramProcess.start("DLAB_CONFIG_HOME=" + home, "DLAB_INSTANCE_ID=WAS02",
				"DLAB_PROPERTY_TYPE=db", "server.port=18080");
		try {
			was02.waitForPort(50002, 120);
			assertResult("Y", execute(50002, "C", "DFX_DB_TO_FILE"));
		} finally {
			// Stopping in finally frees port 50002 even when an assertion fails, because the
			// file-mode start below needs that port.
			was02.stop();
		}
		// Read after the child has stopped. This line is what makes the file-mode agent listen on
		// 50002 again.
		assertTrue(Files.readAllLines(home.resolve("properties/management.properties")).contains("MANAGEMENT_PORT=50002"));

		// file mode: the agent listens on the written port, runs the written FRM20001 commands, knows the written systems
		was02 = ProgramProcess.start("DLAB_CONFIG_HOME=" + home, "DLAB_INSTANCE_ID=WAS02", "DLAB_PROPERTY_TYPE=file",
				"server.port=18080");
		try {
			was02.waitForPort(50002, 120);
			assertResult("Y", execute(50002, "C", "DFR_MESSAGE_ALL"));
			JsonNode connection = execute(50002, "C", "DFS_TEST_CONNECTION", "gwId", "GW_TCP_C", "systemId", "SYS01");
			assertEquals("연결 정상 [/127.0.0.1:19001]", connection.path("message").asText(), connection.toString());
		} finally {
			was02.stop();
		}
		// The child writes its output to this log. "type=file" shows the second start really ran
		// in file mode.
		String log = Files.readString(Paths.get("target", "program-WAS02.log"));
		assertTrue(log.contains("type=file"), "file-mode start");
		// Neither of the two error markers may appear in the log, so every file that DBToFile
		// wrote was read without error.
		assertFalse(log.contains("로딩오류") || log.contains("파싱오류"), "every written file loads");
	}

	@Test
	void writtenXmlFilesAreClosed() throws Exception {
		Path root = Paths.get("target", "dfx-closed").toAbsolutePath();
		// writeXml writes into these trx and message subdirectories.
		Files.createDirectories(root.resolve("trx"));
		Files.createDirectories(root.resolve("message"));
		Trx trx = new Trx();
		trx.setTrxId("T1");
		MessageFieldMap a = new MessageFieldMap();
		a.setOrgId("A");
		MessageFieldMap b = new MessageFieldMap();
		b.setOrgId("B");
		// One list holds a single Trx and the other holds two field maps with orgIds A and B. The
		// check below expects one field file per orgId, for example dlab-message-field-B.xml.
		new DBToFile().writeXml(root.toString(), List.of(List.of(trx), List.of(a, b)));
		// On Linux each entry here is a symlink from an open descriptor to its target. Any target
		// under root means a writer was not closed.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			assertFalse(fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).startsWith(root);
				} catch (Exception e) {
					return false; // closed meanwhile
				}
			}));
		}
		// The content check also shows that the B file was written completely.
		assertTrue(Files.readString(root.resolve("message/dlab-message-field-B.xml")).contains("<orgId>B</orgId>"));
	}
}
