package dlab.net.gateway.netty.codec.string;

import dlab.net.core.context.GatewayConfig;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * 선두의 binary 길이필드(big-endian)로 전문을 자른다. 채널마다 새로 생성해야 한다.
 */
public class ByteLengthMessageDecoder extends LengthFieldBasedFrameDecoder {

	public ByteLengthMessageDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength,
			int lengthAdjustment, int initialBytesToStrip) {
		super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip);
	}

	// the frame settings come through the constructor; nothing here reads the config
	public void setConfig(GatewayConfig config) {
	}
}
