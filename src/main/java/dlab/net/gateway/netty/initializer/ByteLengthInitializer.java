package dlab.net.gateway.netty.initializer;

import dlab.net.gateway.netty.codec.string.ByteLengthMessageDecoder;
import dlab.net.gateway.netty.codec.string.ByteLengthMessageEncoder;

import io.netty.channel.ChannelPipeline;

/**
 * TCP 전문의 선두가 전문길이이며, 이 전문길이는 byte array 로 표현되어 있다, 
 * 해당 전문길이가 어떻게 표현되어 있는지(offset, length) 에 따라서
 * 해당 byte정보를 이용하여 하나의 전문을 만들어 내다.
 * 이 때 TCP 서버로 부터 전문이 오는데로, 그때 그때 byte array를 하나의 전문으로 만들어 낸다.
 */
public class ByteLengthInitializer extends BaseChannelInitializer{
	
	@Override
	public void addEncoder(ChannelPipeline pipeline) throws Exception {
		// 해당 byte array의 길이를 표현하였어 할어야 한다.
		// 즐, byte array 길이의 길이임. byte의 길인는 1, 2, 4가 될 것임.
		int lengthFieldLength = config.getLengthFieldLength();
		ByteLengthMessageEncoder encoder = new ByteLengthMessageEncoder(lengthFieldLength);
		encoder.setConfig(config);
		
		pipeline.addLast(encoder);
	}

	@Override
	public void addDecoder(ChannelPipeline pipeline) throws Exception {
		int lengthFieldOffset = config.getLengthFieldOffset();
		int lengthFieldLength = config.getLengthFieldLength();
		int lengthAdjustment = config.getAdjustment();
		int initialBytesToStrip = config.getInitialBytesToStrip();
		ByteLengthMessageDecoder decoder = new ByteLengthMessageDecoder(Integer.MAX_VALUE,
														lengthFieldOffset,
														lengthFieldLength,
														lengthAdjustment,
														initialBytesToStrip);
		decoder.setConfig(config);
		pipeline.addLast(decoder);
	}
}
