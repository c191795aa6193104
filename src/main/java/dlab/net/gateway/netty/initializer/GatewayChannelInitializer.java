package dlab.net.gateway.netty.initializer;

import dlab.net.gateway.netty.handler.BaseInboundHandler;
import dlab.net.gateway.netty.handler.BaseOutboundHandler;

import io.netty.channel.ChannelPipeline;

public interface GatewayChannelInitializer {

	/**
	 * handler 등록 
	 * separator 의 구분자는 좌세 정보로 등록 해야 한다. 즉, CR 혹은 LF일 수도 있는데,
	 * {@link ChannelPipeline} 이다.
	 * 
	 * @param pipeline
	 */
	public abstract void addHandler(ChannelPipeline pipeline) throws Exception;

	/**
	 * 정보를 받아서 클라이언트에 전송하기 전에 처리할 encoder. datatype에 따라서
	 * 각각 다른 encoder를 등의 하여, 각각의 inKse로 부터 오는 patern에 따라서 
	 * encoding data로 변환하여 클라이언트에 전송한다.<br/>
	 * Sub class에서 반드시 해당 실별 필요에 따라서, {@link ChannelPipeline}에
	 * {@link ChannelHandler}를 등록해야 한다.<br/>
	 * 아무 일도 하지 않으려면, 그대로 두면 된다.
	 * 
	 * @param pipeline	{@link ChannelPipeline} 
	 */
	public abstract void addEncoder(ChannelPipeline pipeline) throws Exception;

	/**
	 * 클라이언트로 부터 메시지를 받으면, message를 해석하기 쉽도록 변환하는 디코더를 추가해야 하낟.<br/>
	 * Sub class에서 반드시 해당 실별 필요에 따라서, {@link ChannelPipeline}에
	 * {@link ChannelHandler}를 등록해야 한다.<br/>
	 * 아무 일도 하지 않으려면, 그대로 두면 된다.
	 * 	
	 * @param pipeline {@link ChannelPipeline}
	 */
	public abstract void addDecoder(ChannelPipeline pipeline) throws Exception;

	public abstract BaseInboundHandler createInHandler() throws Exception;

	/**
	 * 각각의 protocol에 적합한 out bound handler를 생성한다.
	 * 
	 * @return
	 * @throws Exception 
	 */
	public abstract BaseOutboundHandler createOutHandler() throws Exception;

}
