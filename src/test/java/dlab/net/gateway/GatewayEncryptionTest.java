/*
 * Checks that gateways with enc=Y put only cipher text on the wire. One test adds a Tap at the
 * head of each channel of the GW_ENC_L listener and captures the raw request and reply bytes of
 * one MessageClient round trip. The other builds a DefaultListener from a config map through run
 * and calls getEncryptMessage or getDecryptMessage directly. It covers whole-message, after-header
 * and offset-span modes, with and without an encrypter.
 */
package dlab.net.gateway;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import dlab.ApplicationTestBase;
import dlab.net.core.context.GatewayConfig;
import dlab.net.gateway.netty.listener.DefaultListener;
import dlab.net.gateway.service.GatewayLoader;
import dlab.net.message.client.MessageClient;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

/**
 * Gateways with enc=Y encrypt what they send and decrypt what they receive, keeping the clear part.
 */
class GatewayEncryptionTest extends ApplicationTestBase {

	/**
	 * The class name is passed as the encrypter property.
	 */
	private static final String AES = "dlab.core.util.encrypt.AesCrypto";

	/** Records the raw socket bytes of one listener channel (head of the pipeline, outside the codec). */
	static class Tap extends ChannelDuplexHandler {
		/**
		 * in collects bytes the listener reads, which are requests. out collects bytes it writes,
		 * which are replies.
		 */
		final ByteArrayOutputStream in, out;

		Tap(ByteArrayOutputStream in, ByteArrayOutputStream out) {
			this.in = in;
			this.out = out;
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) {
			// ByteBufUtil.getBytes copies the readable bytes without moving the reader index, so
			// the message is passed on intact.
			synchronized (in) { in.writeBytes(ByteBufUtil.getBytes((ByteBuf) msg)); }
			// Without forwarding, the codec behind the tap would never see the request.
			ctx.fireChannelRead(msg);
		}

		@Override
		public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
			synchronized (out) { out.writeBytes(ByteBufUtil.getBytes((ByteBuf) msg)); }
			ctx.write(msg, promise);
		}
	}

	@Test
	void encryptedConnectorAndListenerExchangeCipherTextOnTheWire() throws Throwable {
		BaseGateway listener = (BaseGateway) GatewayLoader.getInstance().getGatewayInstanceMap().get("GW_ENC_L", "SYS01");
		ByteArrayOutputStream req = new ByteArrayOutputStream(), res = new ByteArrayOutputStream();
		for (Channel ch : listener.getChannels()) {
			// addFirst places the tap before the codec, so it sees the framed, encrypted bytes.
			ch.pipeline().addFirst(new Tap(req, res));
		}

		Map<Object, Object> msg = new HashMap<>();
		msg.put("name", "kim");
		// ENC0001 to SAMPLE goes out through an encrypting connector to this listener and returns
		// the mock reply.
		Map<Object, Object> reply = MessageClient.process("ENC0001", "SAMPLE", msg);

		assertEquals("0000", reply.get("rspCd"));
		assertEquals("ENC MOCK OK", String.valueOf(reply.get("rspMsg")).trim());
		assertEquals("kim", String.valueOf(reply.get("name")).trim());
		String uid = String.valueOf(reply.get("uid")).trim();

		// ISO-8859-1 maps each byte to one char, so string lengths and substrings match byte
		// offsets.
		String reqWire = new String(req.toByteArray(), StandardCharsets.ISO_8859_1);
		String resWire = new String(res.toByteArray(), StandardCharsets.ISO_8859_1);
		// frame = 4-digit length of the bytes actually sent + clear msgId (encOffset=8) + cipher text
		for (String wire : new String[] { reqWire, resWire }) {
			// The first 4 chars give the length of the rest. A 120-byte frame would start with
			// "0116".
			assertEquals(wire.length() - 4, Integer.parseInt(wire.substring(0, 4)), wire);
			assertEquals("TCP00001", wire.substring(4, 12));
			// The uid, the name and the reply text must not appear in clear in either direction.
			assertFalse(wire.contains(uid) || wire.contains("kim") || wire.contains("ENC MOCK OK"), wire);
		}
	}

	private static byte[] run(boolean encrypt, String props, byte[] data) throws Exception {
		GatewayConfig config = new GatewayConfig();
		// enc=Y is always prepended. Each pair is split on "=", and the value is the second piece.
		for (String kv : ("enc=Y;" + props).split(";")) {
			config.getConfigMap().put(kv.split("=")[0], kv.split("=")[1]);
		}
		DefaultListener gateway = new DefaultListener();
		gateway.setConfig(config);
		return encrypt ? gateway.getEncryptMessage(data) : gateway.getDecryptMessage(data);
	}

	@Test
	void everyModeKeepsTheClearPart() throws Exception {
		// 27 bytes: HEAD (4), body-of-the-message (19), TAIL (4). So encOffset=4 with encLength=19
		// covers exactly the middle part.
		byte[] plain = "HEADbody-of-the-messageTAIL".getBytes(StandardCharsets.US_ASCII);

		// whole message
		byte[] all = run(true, "encAll=Y;encrypter=" + AES, plain);
		assertFalse(Arrays.equals(plain, all));
		assertArrayEquals(plain, run(false, "encAll=Y;encrypter=" + AES, all));

		// header-only: the first headerLength bytes stay clear
		byte[] body = run(true, "encBody=Y;headerLength=4;encrypter=" + AES, plain);
		assertArrayEquals("HEAD".getBytes(), Arrays.copyOf(body, 4));
		assertArrayEquals(plain, run(false, "encBody=Y;headerLength=4;encrypter=" + AES, body));

		// offset: bytes before encOffset and after encOffset+encLength stay clear; the receiver's
		// encLength is the span of cipher text it receives (AES: 16-byte IV + padded blocks)
		byte[] off = run(true, "encOffset=4;encLength=19;encrypter=" + AES, plain);
		assertArrayEquals("HEAD".getBytes(), Arrays.copyOf(off, 4));
		assertTrue(new String(off, StandardCharsets.ISO_8859_1).endsWith("TAIL"));
		// The cipher span is longer than the 19 clear bytes, so the decrypt side gets its
		// encLength measured from this slice.
		byte[] offCipher = Arrays.copyOfRange(off, 4, off.length - 4);
		assertArrayEquals(plain, run(false, "encOffset=4;encLength=" + offCipher.length + ";encrypter=" + AES, off));

		// without an encrypter every mode passes the message unchanged
		for (String mode : new String[] { "encAll=Y", "encBody=Y;headerLength=4", "encOffset=4;encLength=5" }) {
			assertArrayEquals(plain, run(true, mode, plain), mode);
			assertArrayEquals(plain, run(false, mode, plain), mode);
		}
	}
}
