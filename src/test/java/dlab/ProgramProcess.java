package dlab;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The program as a child JVM: start("KEY=value", ...) passes each as -DKEY=value. A DLAB_CONFIG_HOME goes first on
 * the classpath (as -Dloader.path does), ahead of this JVM's classpath. Output goes to target/program-INSTANCE.log.
 */
public class ProgramProcess {

	private final Process process;

	private ProgramProcess(Process process) {
		this.process = process;
	}

	public static ProgramProcess start(String... sysProps) throws IOException {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		String classPath = System.getProperty("java.class.path");
		String instanceId = "child";
		for (String prop : sysProps) {
			command.add("-D" + prop);
			if (prop.startsWith("DLAB_CONFIG_HOME=")) {
				classPath = prop.substring(prop.indexOf('=') + 1) + File.pathSeparator + classPath;
			} else if (prop.startsWith("DLAB_INSTANCE_ID=")) {
				instanceId = prop.substring(prop.indexOf('=') + 1);
			}
		}
		command.add("-cp");
		command.add(classPath);
		command.add(DlabNetApplication.class.getName());
		File log = new File("target", "program-" + instanceId + ".log");
		return new ProgramProcess(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start());
	}

	/** Waits until the port accepts a connection; fails when the process ends or the time runs out. */
	public void waitForPort(int port, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end && process.isAlive()) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(500);
			}
		}
		stop();
		throw new IllegalStateException("port " + port + " not open (see target/program-*.log)");
	}

	/** Normal shutdown (SIGTERM, so the program's stop runs), forced after 30 s. */
	public void stop() throws InterruptedException {
		process.destroy();
		if (!process.waitFor(30, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
		}
	}
}
