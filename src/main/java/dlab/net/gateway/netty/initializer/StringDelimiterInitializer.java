/*
 * Frames text messages by a configured delimiter string instead of the line breaks used by the
 * parent class. The decoder and the encoder both read the "messageDelimiter" config value, so
 * inbound frames are split on the same string that ends outbound messages.
 */
package dlab.net.gateway.netty.initializer;

import dlab.net.gateway.netty.codec.string.SimpleStringDecoder;
import dlab.net.gateway.netty.codec.string.SimpleStringEncoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;

public class StringDelimiterInitializer extends LineDelimiterInitializer{
	
	@Override
	public void addEncoder(ChannelPipeline pipeline) throws Exception {
		// 송신 전문 끝에 설정된 구분자(messageDelimiter)를 붙인다
		SimpleStringEncoder encoder = new SimpleStringEncoder(config.getValue("messageDelimiter"));
		encoder.setConfig(config);
		pipeline.addLast(encoder);
	}
	
	@Override
	public void addDecoder(ChannelPipeline pipeline) throws Exception {
		
		String delimiterParam = config.getValue("messageDelimiter");
		// getBytes uses the platform default charset. A missing "messageDelimiter" value fails
		// here with NullPointerException.
		ByteBuf delimiter = Unpooled.copiedBuffer(delimiterParam.getBytes());
		
		// message 종료를 설정된 구분자(messageDelimiter)로 설정, 구분자 없이 maxFrameLength(기본 1MB)를 넘는 입력은 버린다
		pipeline.addLast(new DelimiterBasedFrameDecoder(config.getIntValue("maxFrameLength", 1024 * 1024), delimiter));
		// byte array를 string array로 변환
		SimpleStringDecoder decoder = new SimpleStringDecoder();
		decoder.setConfig(config);
		pipeline.addLast(decoder);
	}

}
