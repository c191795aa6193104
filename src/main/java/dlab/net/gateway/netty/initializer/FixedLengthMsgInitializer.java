/*
 * Frames messages of fixed length by appending a decoder and an encoder, each built from the
 * configured header length and given the gateway config. BaseChannelInitializer calls addDecoder
 * before the inbound and outbound handlers and addEncoder after them, so these two sit on either
 * side of the business handlers.
 */
package dlab.net.gateway.netty.initializer;

import dlab.net.gateway.netty.codec.string.FixedLengthMessageDecoder;
import dlab.net.gateway.netty.codec.string.FixedLengthMessageEncoder;

import io.netty.channel.ChannelPipeline;

import org.springframework.stereotype.Component;

/**
 * 고정길이 byte[] 에서 header랑 전편을 추출하여 실제 비지니으 전문과 header를 가진 전문을 하나의 전문을
 * 생성하는 핸들러.
 */
@Component
public class FixedLengthMsgInitializer extends BaseChannelInitializer {

	@Override
	public void addDecoder(ChannelPipeline pipeline) throws Exception {
		// Both directions use the same header length, so inbound and outbound messages share one
		// header layout.
		int headerLength = config.getHeaderLength();

		FixedLengthMessageDecoder decoder = new FixedLengthMessageDecoder(headerLength);
		decoder.setConfig(config);
		
		pipeline.addLast(decoder);
	}

	/* (non-Javadoc)
	 * @see dlab.net.gateway.netty.initializer.BaseChannelInitializer#addEncoder(io.netty.channel.ChannelPipeline)
	 */
	@Override
	public void addEncoder(ChannelPipeline pipeline) throws Exception {
		int headerLength = config.getHeaderLength();

		FixedLengthMessageEncoder encoder = new FixedLengthMessageEncoder(headerLength);
		encoder.setConfig(config);
		pipeline.addLast(encoder);
	}

}
