/*
 * Runs a shell command taken from the request map in place of an SFTP transfer. connect and
 * disconnect do nothing, so execute only runs executeFtp, which passes the "_$shellCommand" array
 * to ShellCommander.exec and stores SUCCESS plus the command output under RESULT_CODE and
 * RESULT_MSESSGE. execute then writes them back as the bytes of "code|output". Errors are logged
 * and rethrown.
 */
package dlab.net.gateway.oio.connector.ftp;

import dlab.core.exception.SysException;
import dlab.core.util.ShellCommander;
import dlab.net.core.context.MessageInstance;

import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpShellConnector extends SftpConnector {
	private static final Logger log = LoggerFactory.getLogger(SftpShellConnector.class);


	@Override
	public void connect(Map<Object, Object> map) throws Exception {
		// DO NOTHING
	}

	@Override
	public void execute(MessageInstance instance) throws Exception {
		try {
			Map<Object, Object> map = instance.getRequestMap();

			// Connect
			this.connect(map);

			// Operation
			map = this.executeFtp(map);

			// Disconnect
			this.disconnect();

			// These keys, including the spelling RESULT_MSESSGE, must match what executeFtp puts
			// into the map.
			String resultCode = (String) map.get("RESULT_CODE");
			String resultMessage = (String) map.get("RESULT_MSESSGE");

			instance.setResultBuf(new String(resultCode + "|" + resultMessage).getBytes());
		} catch (Exception e) {
			log.error("Failed to SftpShellConnector process error : " + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * 요청 맵의 "_$shellCommand"(String[])에 담긴 Shell 명령을 실행한다.
	 **/
	@Override
	public Map<Object, Object> executeFtp(Map<Object, Object> map) throws Exception {
		try {
			String[] cmd = (String[]) map.get("_$shellCommand");

			// A missing key and an empty array both fail here with ERS00002, before any command
			// runs.
			if (cmd == null || cmd.length <= 0) {
				throw new SysException("ERS00002", "Shell을 실행할 정보가 존재하지 않습니다.");
			}
			log.info("## commands : {}", Arrays.toString(cmd));

			String result = ShellCommander.exec(cmd, true);

			map.put("RESULT_CODE", "SUCCESS");
			map.put("RESULT_MSESSGE", result);

			return map;
		} catch (Exception e) {
			log.error("Failed to SftpShellConnector executeFtp error : " + e.getMessage(), e);
			throw e;
		}
	}

	@Override
	public void disconnect() {
		// DO NOTHING
	}

}
