/*
 * Drives the gateway's Netty listeners from outside and from inside. Plain sockets send framed
 * fixed-layout requests to ports 19001, 19011, 19012 and 19013 and compare the replies byte for
 * byte. Extra sockets test the connection cap on 19011, and the JDK HTTP client posts JSON to
 * 19014. An EmbeddedChannel runs the HTTP inbound handler directly to check that it releases
 * buffers. The request and reply helpers build the bodies, and each exchange helper does one write
 * and one blocking read of a known reply length.
 */
package dlab.net.gateway.netty.listener;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

import dlab.ApplicationTestBase;
import dlab.net.gateway.BaseGateway;
import dlab.net.gateway.service.GatewayLoader;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

/**
 * DefaultNioListener with each framing answers a socket client with the framed mock reply.
 * A DefaultNioListener with ioProtocol H answers an HTTP POST.
 */
class TcpListenerFramingTest extends ApplicationTestBase {

	private static final String UID = "20261217000000000001";

	/** FIXREQ: trxCd(8) uid(20) name(20) */
	private static String request(String trxCd, String name) {
		// With an 8-character trxCd the body is 8 + 20 + 20 = 48 characters, which is why the
		// framed requests below carry the length 48. A name longer than 20 characters is not cut
		// and makes the body longer.
		return trxCd + UID + String.format("%-20s", name);
	}

	/** FIXRES: trxCd(8) uid(20) rspCd(4) rspMsg(40) name(20), 92 bytes */
	private static String reply(String trxCd, String rspMsg, String name) {
		// With an 8-character trxCd, and rspMsg and name within their widths, this gives 8 + 20 +
		// 4 + 40 + 20 = 92 characters, the body each framing below wraps.
		return trxCd + UID + "0000" + String.format("%-40s", rspMsg) + String.format("%-20s", name);
	}

	private static String exchange(Socket socket, String data, int replyLength) throws Exception {
		// The read timeout turns a listener that never answers into a SocketTimeoutException after
		// 10 seconds instead of a hung test.
		socket.setSoTimeout(10000);
		// ISO-8859-1 writes each char below 256 as one byte of the same value, so (char) 48 in a
		// prefix goes out as the single binary byte 48.
		socket.getOutputStream().write(data.getBytes(ISO_8859_1));
		// readNBytes blocks until replyLength bytes arrive or the peer closes. After an early
		// close the shorter string fails the caller's comparison.
		return new String(socket.getInputStream().readNBytes(replyLength), ISO_8859_1);
	}

	private static String exchange(int port, String data, int replyLength) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return exchange(socket, data, replyLength);
		}
	}

	/**
	 * Reply lengths follow from the 92-character body: 4 digits + 92 = 96, a 2-byte length + 92 =
	 * 94, 92 + "\n" = 93, and 92 + "##" = 94. The prefix "\0" + (char) 48 goes out as bytes 0 and
	 * 48, which read big-endian as 48.
	 */
	@Test
	void eachFramingAnswersWithTheFramedReplyComputedFromItsInput() throws Exception {
		// fixed length: 4 ASCII digits of body length
		assertEquals("0092" + reply("TCP00001", "TCP MOCK OK", "lee"),
				exchange(19001, "0048" + request("TCP00001", "lee"), 96));
		// byte length: 2-byte big-endian binary length
		assertEquals("\0" + (char) 92 + reply("TCPXB001", "BYTE LENGTH MOCK OK", "park"),
				exchange(19011, "\0" + (char) 48 + request("TCPXB001", "park"), 94));
		// line delimiter: the reply ends with "\n"
		assertEquals(reply("TCPXL001", "LINE MOCK OK", "choi") + "\n",
				exchange(19012, request("TCPXL001", "choi") + "\n", 93));
		// string delimiter: the configured messageDelimiter "##" ends the reply
		assertEquals(reply("TCPXS001", "STRING DELIM MOCK OK", "jung") + "##",
				exchange(19013, request("TCPXS001", "jung") + "##", 94));
	}

	@Test
	void listenerClosesTheConnectionBeyondMaxConnectionCountingLoopbackOnce() throws Exception {
		// GW_TCP_BL: maxConnControl=true, maxConnection=2
		String data = "\0" + (char) 48 + request("TCPXB001", "park");
		// Both sockets stay open for the whole block, so the listener counts them as live while
		// the third connects.
		try (Socket first = new Socket("127.0.0.1", 19011); Socket second = new Socket("127.0.0.1", 19011)) {
			// Finishing a full exchange on each socket shows both were accepted before the third
			// is opened.
			assertEquals(94, exchange(first, data, 94).length());
			assertEquals(94, exchange(second, data, 94).length());
			try (Socket third = new Socket("127.0.0.1", 19011)) {
				third.setSoTimeout(10000);
				// A read of -1 means the listener closed the connection without sending anything.
				// A listener that kept it open would instead hit the 10-second timeout and fail
				// the test with an exception.
				assertEquals(-1, third.getInputStream().read());
			}
		}
	}

	@Test
	void nettyHttpListenerAnswers200WithTheReplyAnd500OnAProcessingError() throws Exception {
		// HTTP/1.1 is pinned, so the client does not try an HTTP/2 upgrade against the listener.
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		HttpResponse<String> ok = post(client, "{\"msgId\":\"NHTTP001\",\"name\":\"kim\"}");
		assertEquals(200, ok.statusCode());
		assertEquals(List.of("application/json; charset=UTF-8"), ok.headers().allValues("content-type"));
		// The reply echoes msgId and name from the request together with the mock response code
		// and message.
		assertEquals("{\"msgId\":\"NHTTP001\",\"rspCd\":\"0000\",\"rspMsg\":\"NETTY HTTP MOCK OK\",\"name\":\"kim\"}", ok.body());
		// no error layout on GW_NHTTP: an unmapped message id fails the processing
		assertEquals(500, post(client, "{\"msgId\":\"NOPE0001\",\"name\":\"kim\"}").statusCode());
	}

	@Test
	void nettyHttpHandlerReleasesTheRequestBodyItRead() throws Exception {
		BaseGateway gateway = (BaseGateway) GatewayLoader.getInstance().getGatewayInstanceMap().get("GW_NHTTP", "SYS01");
		// Running the inbound handler alone, without sockets, lets the test keep the request body
		// buffer and inspect its reference count afterwards.
		EmbeddedChannel channel = new EmbeddedChannel(gateway.createInitializer().createInHandler());
		ByteBuf body = Unpooled.copiedBuffer("{\"msgId\":\"NHTTP001\",\"name\":\"kim\"}", UTF_8);
		// The request arrives as a header-only message followed by a last-content chunk, so the
		// handler gets the body as a separate content message.
		channel.writeInbound(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/"), new DefaultLastHttpContent(body));
		FullHttpResponse response = channel.readOutbound();
		assertEquals(200, response.status().code());
		// A count of 0 means the handler released the body buffer it read.
		assertEquals(0, body.refCnt());
		response.release();
		// Releases the response and anything still queued in the channel, so the test itself
		// leaves no buffers behind.
		channel.finishAndReleaseAll();
	}

	/**
	 * Every post targets the GW_NHTTP listener on 19014 with a JSON content type and reads the
	 * body as a string.
	 */
	private static HttpResponse<String> post(HttpClient client, String json) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:19014/"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString());
	}
}
