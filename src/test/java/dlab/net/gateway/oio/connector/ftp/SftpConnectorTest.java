package dlab.net.gateway.oio.connector.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Map;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSchException;

import dlab.ApplicationTestBase;
import dlab.core.exception.SysException;
import dlab.net.message.client.MessageClient;

/**
 * SFTP0001 (GW_OUT_SFTP, SftpFileConnector) against an SFTP server on 127.0.0.1:19041 (user dlab, password as
 * configured), SHELL0001 (GW_OUT_SHELL, SftpShellConnector) runs a local command. The server's host key is made known
 * as a user would: a known_hosts entry under the HOME the connector reads.
 */
class SftpConnectorTest extends ApplicationTestBase {

	private static final String PASSWORD = "dlab1234";
	/**
	 * Volatile because the authenticator reads it on server threads while a test swaps it to force
	 * a login failure.
	 */
	private static volatile String serverPassword = PASSWORD;
	private static SshServer sshd;
	/**
	 * Server-side directory that SFTP clients see as "/", so the remote path /up is root/up.
	 */
	private static Path root;
	/**
	 * Client-side directory; each test makes its own subdirectories under it.
	 */
	private static Path local;
	/**
	 * The user.home in force before setup, which stopSftpServer puts back.
	 */
	private static String userHome;

	@BeforeAll
	static void startSftpServer(@TempDir Path tmp) throws Exception {
		root = Files.createDirectories(tmp.resolve("root"));
		local = Files.createDirectories(tmp.resolve("local"));
		// A new 256-bit EC key is made on each run, so the connector can only recognise the server
		// through the known_hosts entry written below.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair hostKey = generator.generateKeyPair();

		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(19041);
		sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
		sshd.setPasswordAuthenticator((user, password, session) -> "dlab".equals(user) && serverPassword.equals(password));
		SftpSubsystemFactory sftp = new SftpSubsystemFactory();
		// a read of cut.bin past its first block fails, as a disk error would
		sftp.addSftpEventListener(new SftpEventListener() {
			@Override
			public void reading(ServerSession session, String handle, FileHandle file, long offset, byte[] data, int from, int len) throws IOException {
				// offset > 0 lets the first read of the file through and fails every later one, so
				// a file larger than one read block fails partway. Other files read normally.
				if (offset > 0 && file.getFile().endsWith("cut.bin")) throw new IOException("read error");
			}
		});
		sshd.setSubsystemFactories(List.of(sftp));
		// The virtual file system confines sessions to root, so absolute remote paths resolve
		// inside it.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.start();

		Path ssh = Files.createDirectories(tmp.resolve("home/.ssh"));
		// A non-default port is written as [host]:port in known_hosts. The rest of the line is the
		// server's public key in OpenSSH text form.
		Files.writeString(ssh.resolve("known_hosts"), "[127.0.0.1]:19041 " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n");
		userHome = System.getProperty("user.home");
		// ssh.getParent() is tmp/home, so a connector reading ~/.ssh/known_hosts finds the file
		// just written.
		System.setProperty("user.home", ssh.getParent().toString());
	}

	@AfterAll
	static void stopSftpServer() throws Exception {
		// Restores user.home before stopping the server, so the rest of the JVM sees the original
		// home again.
		System.setProperty("user.home", userHome);
		sshd.stop(true);
	}

	@Test
	void uploadsAndDownloadsFilesOverSftpAndRunsALocalShellCommand() throws Throwable {
		Path out = Files.createDirectories(local.resolve("out"));
		Path in = Files.createDirectories(local.resolve("in"));
		Files.createDirectories(root.resolve("up"));
		Files.createDirectories(root.resolve("down"));
		Files.writeString(out.resolve("a.txt"), "upload me");
		Files.writeString(root.resolve("down/b.txt"), "bee");
		Files.writeString(root.resolve("down/c.txt"), "sea");

		// A single FILE_NAME with UPLOAD_ paths uploads just that file from out to /up.
		Map<Object, Object> reply = MessageClient.process("SFTP0001", "SAMPLE",
				Map.of("UPLOAD_LOCAL_PATH", out.toString(), "UPLOAD_REMOTE_PATH", "/up", "FILE_NAME", "a.txt"));
		// The reply gives a status and the number of files moved, here the one upload.
		assertEquals("SUCCESS|1", reply.get("result"));
		assertEquals("upload me", Files.readString(root.resolve("up/a.txt")));

		// BULK_MODE Y with no FILE_NAME downloads every file in /down, so the count is 2.
		reply = MessageClient.process("SFTP0001", "SAMPLE",
				Map.of("DOWN_LOCAL_PATH", in.toString(), "DOWN_REMOTE_PATH", "/down", "BULK_MODE", "Y"));
		assertEquals("SUCCESS|2", reply.get("result"));
		assertEquals("bee", Files.readString(in.resolve("b.txt")));
		assertEquals("sea", Files.readString(in.resolve("c.txt")));

		// The command is passed as an argument array, and the captured output keeps echo's
		// trailing newline.
		reply = MessageClient.process("SHELL0001", "SAMPLE", Map.of("_$shellCommand", new String[] { "echo", "hello" }));
		assertEquals("SUCCESS|hello\n", reply.get("result"));
	}

	@Test
	void connectionFailsForAWrongPasswordOrAnUnknownHostKey() throws Exception {
		Map<Object, Object> request = Map.of("UPLOAD_LOCAL_PATH", local.toString(), "UPLOAD_REMOTE_PATH", "/", "FILE_NAME", "none.txt");
		// The next login sends the configured password, which the server no longer accepts.
		serverPassword = "changed";
		try {
			JSchException e = assertThrows(JSchException.class, () -> MessageClient.process("SFTP0001", "SAMPLE", request));
			assertTrue(e.getMessage().startsWith("Auth fail"), e.getMessage());
		} finally {
			// Reset in finally, so a failed assertion does not lock the other tests out.
			serverPassword = PASSWORD;
		}
		String home = System.getProperty("user.home");
		// local has no .ssh/known_hosts, so the server's key is unknown and the host key check
		// rejects the server before any file is touched.
		System.setProperty("user.home", local.toString());
		try {
			JSchException e = assertThrows(JSchException.class, () -> MessageClient.process("SFTP0001", "SAMPLE", request));
			assertTrue(e.getMessage().contains("HostKey"), e.getMessage());
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	void failedDownloadsAreNotCountedAndAFailedRequestStillDisconnects() throws Throwable {
		Path in = Files.createDirectories(local.resolve("failed"));
		Files.createDirectories(root.resolve("fail"));
		// 100,000 zero bytes need more than one read, so the listener's read error strikes partway
		// through the download.
		Files.write(root.resolve("fail/cut.bin"), new byte[100_000]);

		// a missing remote file and a read error partway are no downloads
		for (String name : new String[] { "missing.txt", "cut.bin" }) {
			Map<Object, Object> reply = MessageClient.process("SFTP0001", "SAMPLE",
					Map.of("DOWN_LOCAL_PATH", in.toString(), "DOWN_REMOTE_PATH", "/fail", "FILE_NAME", name));
			// Neither a missing file nor a broken transfer counts as a download. The result is
			// SUCCESS|0, not an exception.
			assertEquals("SUCCESS|0", reply.get("result"), name);
		}
		assertFalse(Files.exists(in.resolve("missing.txt")));

		// an upload of a missing local file fails after the login; the session is closed all the same
		assertThrows(SysException.class, () -> MessageClient.process("SFTP0001", "SAMPLE",
				Map.of("UPLOAD_LOCAL_PATH", in.toString(), "UPLOAD_REMOTE_PATH", "/", "FILE_NAME", "none.txt")));
		// Session teardown on the server is asynchronous, so this polls up to 50 times at 100 ms,
		// about 5 seconds, before requiring that no session remains.
		for (int i = 0; i < 50 && !sshd.getActiveSessions().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(0, sshd.getActiveSessions().size());
	}
}
