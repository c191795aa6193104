/*
 * Runs an external command with stderr merged into stdout and returns all of its output as text,
 * decoded with the platform default charset.
 */
package dlab.core.util;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellCommander {

	private static final Logger log = LoggerFactory.getLogger(ShellCommander.class);

	private ShellCommander() {
	}

	/** 명령 실행 후 stdout+stderr 텍스트를 돌려준다. wait 이면 종료까지 기다린다. */
	public static String exec(String[] cmd, boolean wait) throws Exception {
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String output;
		try (InputStream in = process.getInputStream()) {
			// readAllBytes blocks until the process closes its output, so the method returns only
			// after the output ends even when wait is false. wait adds the exit code to the log.
			output = new String(in.readAllBytes(), Charset.defaultCharset());
		}
		if (wait) {
			int exitCode = process.waitFor();
			log.info("## shell exit code : {} {}", exitCode, Arrays.toString(cmd));
		}
		return output;
	}
}
