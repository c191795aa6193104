package dlab.net.gateway.netty.initializer;

import dlab.net.gateway.netty.codec.string.SimpleStringDecoder;
import dlab.net.gateway.netty.codec.string.SimpleStringEncoder;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;

public class LineDelimiterInitializer extends BaseChannelInitializer{
	
	/*
	 * message 구분자가 linefeed로 설정된 문자 메시지를 수신하는 Handler은 다음과 같이 등록할 수 있다.
	 */
	@Override
	public void addEncoder(ChannelPipeline pipeline) throws Exception {
		SimpleStringEncoder encoder = new SimpleStringEncoder(); 
		encoder.setConfig(config);
		pipeline.addLast(encoder);
	}
	
	/*
	 * message 구분자가 linefeed로 설정된 문자 메시지를 수신하는 Handler은 다음과 같이 등록할 수 있다.
	 */
	@Override
	public void addDecoder(ChannelPipeline pipeline) throws Exception {
		// message 종료를 개행문자로 설정, 구분자 없이 maxFrameLength(기본 1MB)를 넘는 입력은 버린다
		pipeline.addLast(new DelimiterBasedFrameDecoder(config.getIntValue("maxFrameLength", 1024 * 1024), Delimiters.lineDelimiter()));
		// byte array를 string array로 변환
		SimpleStringDecoder decoder = new SimpleStringDecoder();
		decoder.setConfig(config);
		pipeline.addLast(decoder);

	}

}
