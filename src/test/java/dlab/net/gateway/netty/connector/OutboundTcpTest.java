package dlab.net.gateway.netty.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import dlab.ApplicationTestBase;
import dlab.core.model.db.monitor.MonitorHis;
import dlab.manage.monitor.gateway.GatewayMonitor;
import dlab.net.core.context.MessageCoreContext;
import dlab.net.gateway.BaseGateway;
import dlab.net.gateway.service.GatewayLoader;

/**
 * An HTTP request mapped to defaultMessageBiz goes out through DefaultNioConnector to the program's own TCP
 * listener (mockMessageBiz) in each ioProtocol. The connector health check.
 */
@ExtendWith(OutputCaptureExtension.class)
class OutboundTcpTest extends ApplicationTestBase {

	private final HttpClient client = HttpClient.newHttpClient();

	private CompletableFuture<String> post(String msgId, String name) {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/gw/GW_HTTP_JSON.svc"))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"msgId\":\"" + msgId + "\",\"name\":\"" + name + "\"}")).build();
		return client.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).thenApply(HttpResponse::body);
	}

	private static String reply(String msgId, String rspCd, String rspMsg, String name) {
		return "{\"msgId\":\"" + msgId + "\",\"rspCd\":\"" + rspCd + "\",\"rspMsg\":\"" + rspMsg + "\",\"name\":\"" + name + "\"}";
	}

	private static BaseGateway gateway(String gwId) {
		return (BaseGateway) GatewayLoader.getInstance().getGatewayInstanceMap().get(gwId, "SYS01");
	}

	private static void await(long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue(condition.getAsBoolean(), "condition not met in " + millis + " ms");
	}

	@Test
	void eachModeRelaysTheReplyAndSilentOrStoppedPeersGiveTimeoutAndNoSystem(CapturedOutput output) throws Exception {
		// sync pooled (sample GW_TCP_C), sync without pooling, async (UID), two-way (reply on GW_OUT_T_RC):
		// 25 concurrent requests each, more than maxConnection (10); every reply must be the request's own
		for (String msgId : new String[] { "JSN00002", "OUTS0001", "OUTA0001", "OUTT0001" }) {
			List<CompletableFuture<String>> replies = IntStream.range(0, 25).mapToObj(i -> post(msgId, "n" + i))
					.collect(Collectors.toList());
			for (int i = 0; i < replies.size(); i++) {
				assertEquals(reply(msgId, "0000", "TCP MOCK OK", "n" + i), replies.get(i).get(), msgId);
			}
		}

		// no-ack: the peer gets the request, nothing is awaited
		BaseGateway silentPeer = gateway("GW_OUT_N_L");
		long before = silentPeer.getLastTrxTime();
		assertEquals(reply("OUTN0001", "", "", "kim"), post("OUTN0001", "kim").get());
		await(5000, () -> silentPeer.getLastTrxTime() > before);

		// the same peer never answers the sync OUTX0001 (timeoutSec 2)
		assertTrue(post("OUTX0001", "kim").get().contains("\"rspCd\":\"ERM10001\""));

		// the peer stops: the connector's reconnect fails, it goes into error and no system is left
		silentPeer.destroy();
		await(10000, () -> gateway("GW_OUT_X_C").isError());
		assertTrue(post("OUTX0001", "kim").get().contains("\"rspCd\":\"ERM29999\""));

		// the same connector started while its peer is down stays in error and logs why
		DefaultNioConnector restarted = new DefaultNioConnector();
		restarted.setConfig(MessageCoreContext.getInstance().getGatewayConfigMap().get("GW_OUT_X_C"));
		restarted.setSystem(gateway("GW_OUT_X_C").getSystem());
		restarted.init();
		assertTrue(restarted.isError());
		assertTrue(output.getOut().contains("GW_OUT_X_C[SYS01] init error :connection fail"), "init failure cause logged");
	}

	@Test
	void healthCheckRunsOnScheduleAndADeadPeerIsMarkedAndMonitored() throws Exception {
		BaseGateway connector = gateway("GW_OUT_H_C");
		long loaded = connector.getLastTrxTime();
		// the first health message goes out 60 s after loading, then every healthInterval (2 s)
		await(90000, () -> connector.getLastTrxTime() > loaded);
		assertFalse(connector.isError());

		gateway("GW_OUT_H_L").destroy();
		await(10000, () -> {
			MonitorHis his = GatewayMonitor.getMonitorMap().get("GW_OUT_H_C:SYS01");
			return connector.isError() && his != null && "E".equals(his.getMonitorStatus());
		});
	}
}
