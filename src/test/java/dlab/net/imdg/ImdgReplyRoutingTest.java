/*
 * Checks that an asynchronous reply arriving at the wrong instance still reaches the request's
 * owner, first with Redis and then with Hazelcast as the IMDG. This JVM is WAS01, running from a
 * copied config home. route starts WAS02 as a child process with its own copied home and posts a
 * JSON request to it. A fake TCP peer captures WAS02's outbound request, and the test sends the
 * framed reply to WAS01's listener on 19062 instead. The peer socket stays open across both
 * rounds, and between them WAS01's IMDG is torn down and rebuilt from appended properties.
 */
package dlab.net.imdg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import dlab.ApplicationTestBase;
import dlab.ProgramProcess;
import dlab.core.property.PropertyManager;
import dlab.net.gateway.service.GatewayLoader;
import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;

/**
 * WAS02 (a child JVM) sends an async request (GW_IMDG_C) to a peer, the peer answers on WAS01's reply listener
 * GW_IMDG_L (this JVM), and WAS01 forwards the reply through the IMDG to WAS02, whose waiting HTTP request completes.
 * Uids are registered with the org id (IMDG_UID_WITH_ORGID).
 */
class ImdgReplyRoutingTest extends ApplicationTestBase {

	/**
	 * Initialised before the static block runs, so the copy exists when the Redis settings are
	 * appended to it.
	 */
	private static final Path WAS01_HOME = copyConfigHome("was01");

	static {
		// Points WAS01's configuration at the copy, whose appended lines leave the test-classes
		// config untouched.
		System.setProperty("DLAB_CONFIG_HOME", WAS01_HOME.toString());
		System.setProperty("hazelcast.phone.home.enabled", "false");
		appendImdgProperties(WAS01_HOME, "redis", false);
	}

	@Test
	void replyArrivingAtTheOtherInstanceCompletesTheRequestOnItsOwner() throws Exception {
		try (ServerSocket peer = new ServerSocket(19061)) {
			BlockingQueue<String> requests = startPeer(peer);
			// WAS01 started with Redis
			route(requests, "redis");

			// WAS01 switches to Hazelcast and hosts the member (as DFR_PROPERTY would reload the group)
			ImdgManager.getInstance().destroy();
			// Gives the IMDG shutdown time to stop its threads before the check that no Redis
			// monitor thread remains.
			Thread.sleep(500);
			// Scans every live thread's stack for a RedisMonitorConsumer frame. A frame still
			// present would mean the Redis listener outlived destroy.
			assertFalse(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
					.anyMatch(frame -> frame.getClassName().endsWith("RedisMonitorConsumer")), "Redis monitor ended");
			// Server mode true makes WAS01 host the Hazelcast member on 19063, the address WAS02's
			// server list points at.
			appendImdgProperties(WAS01_HOME, "hazelcast", true);
			// Reloads the gateway property group, so the appended Hazelcast lines are in force
			// when loadImdg rebuilds the IMDG.
			PropertyManager.reloadGroup("gateway");
			GatewayLoader.getInstance().loadImdg();
			route(requests, "hazelcast");
		}
	}

	private void route(BlockingQueue<String> requests, String type) throws Exception {
		// Each type gets its own WAS02 home, so the Redis and Hazelcast rounds start from separate
		// copies.
		Path home = copyConfigHome("was02-" + type);
		appendImdgProperties(home, type, false);
		// A distinct management port, together with server.port 19068, keeps the child from
		// clashing with WAS01's ports on the same host.
		append(home.resolve("properties/management.properties"), "MANAGEMENT_PORT=19069");
		ProgramProcess was02 = ProgramProcess.start("DLAB_CONFIG_HOME=" + home, "DLAB_INSTANCE_ID=WAS02",
				"DLAB_PROPERTY_TYPE=file", "server.port=19068", "hazelcast.phone.home.enabled=false");
		try {
			was02.waitForPort(19068, 120);
			// Counted once WAS02 is up, so the later count shows whether forwarding the reply left
			// an extra Redis connection open.
			long redisClients = redisClients();

			HttpRequest post = HttpRequest.newBuilder(URI.create("http://127.0.0.1:19068/gw/GW_IMDG_H.svc"))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString("{\"msgId\":\"IMDGJ001\",\"name\":\"kim\"}")).build();
			// Sent asynchronously because WAS02 holds the HTTP request open until the reply is
			// routed back, which only happens after the steps below.
			CompletableFuture<String> reply = HttpClient.newHttpClient()
					.sendAsync(post, HttpResponse.BodyHandlers.ofString()).thenApply(HttpResponse::body);

			// the peer got WAS02's request and answers on WAS01's listener instead
			String request = requests.poll(20, TimeUnit.SECONDS);
			assertNotNull(request, type);
			// The framed request starts with an 8-character trxCd, so characters 8 to 27 are the
			// 20-character uid.
			String uid = request.substring(8, 28);
			try (Socket socket = new Socket("127.0.0.1", 19062)) {
				// The body is 8 + 20 + 4 + 40 + 20 = 92 characters, matching its "0092" prefix.
				// Closing the socket after the write ends the exchange on the peer's side.
				socket.getOutputStream().write(("0092TCP00001" + uid + "0000" + pad("REPLIED ON WAS01", 40) + pad("kim", 20)).getBytes());
			}

			assertEquals("{\"msgId\":\"IMDGJ001\",\"rspCd\":\"0000\",\"rspMsg\":\"REPLIED ON WAS01\",\"name\":\"kim\"}",
					reply.get(20, TimeUnit.SECONDS), type);
			// the owner removed the uid as it was registered (org∞uid), and forwarding kept no connection open
			assertNull(ImdgManager.getInstance().getImdgInstanceId("SAMPLE\u221E" + uid), type);
			assertEquals(redisClients, redisClients(), type);
		} finally {
			// Stops the child even when an assertion fails, so the next round can reuse its ports.
			was02.stop();
		}
	}

	/** A TCP peer: collects the 4-digit-length framed requests of every connection. */
	private static BlockingQueue<String> startPeer(ServerSocket server) {
		// Filled by the connection threads and drained by route with a timed poll.
		BlockingQueue<String> requests = new LinkedBlockingQueue<>();
		// Daemon threads do not keep the JVM alive. The accept loop ends on the IOException raised
		// when try-with-resources closes the server socket.
		daemon(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					daemon(() -> {
						try (InputStream in = socket.getInputStream()) {
							byte[] length;
							// Reads a 4-digit ASCII length, then that many bytes. A short length
							// read means the connection ended.
							while ((length = in.readNBytes(4)).length == 4) {
								requests.add(new String(in.readNBytes(Integer.parseInt(new String(length)))));
							}
						} catch (IOException e) {
							// connection closed
						}
					});
				}
			} catch (IOException e) {
				// server closed
			}
		});
		return requests;
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	private static long redisClients() {
		RedisClient client = RedisClient.create("redis://127.0.0.1:6379");
		try (StatefulRedisConnection<String, String> connection = client.connect()) {
			// CLIENT LIST prints one line per connection, this probe's own included, so two calls
			// give equal counts when nothing else changed.
			return connection.sync().clientList().lines().count();
		} finally {
			client.shutdown();
		}
	}

	private static String pad(String value, int length) {
		return String.format("%-" + length + "s", value);
	}

	/** Later lines win in PropertyManager. */
	private static void appendImdgProperties(Path home, String type, boolean serverMode) {
		// Both types use IMDG_PORT 19063 with a single port. For Redis the server list points at
		// the local Redis on 6379, and for Hazelcast at the member on 19063.
		append(home.resolve("properties/gateway.properties"), "IMDG_MODE=true\nIMDG_TYPE=" + type
				+ "\nIMDG_UID_WITH_ORGID=true\nIMDG_SERVER_MODE=" + serverMode + "\nIMDG_PORT=19063\nIMDG_PORT_COUNT=1"
				+ "\nIMDG_SERVER_LIST=" + ("redis".equals(type) ? "127.0.0.1:6379" : "127.0.0.1:19063"));
	}

	private static void append(Path file, String lines) {
		try {
			// The leading newline keeps the first appended line from joining onto a last line that
			// lacks a line break.
			Files.writeString(file, "\n" + lines + "\n", StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** properties/ and META-INF/ of the sample config home (target/test-classes) under target/imdg-NAME. */
	private static Path copyConfigHome(String name) {
		Path source = Paths.get(CONFIG_HOME);
		Path target = Paths.get("target", "imdg-" + name).toAbsolutePath();
		// Files.walk lists each directory before its contents, so createDirectories runs before
		// any file is copied into it.
		try (Stream<Path> files = Stream.concat(Files.walk(source.resolve("properties")), Files.walk(source.resolve("META-INF")))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = target.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					// REPLACE_EXISTING overwrites copies from earlier runs, which drops any lines
					// appended to them then.
					Files.copy(file, copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return target;
	}
}
