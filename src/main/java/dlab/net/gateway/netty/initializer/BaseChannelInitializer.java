/*
 * Builds the Netty pipeline for each new socket channel of a gateway. initChannel appends, in
 * order, an optional TLS handler, the decoder, the inbound and outbound handlers created from
 * configured class names, and the encoder. For connector gateways that use pooling it then adds an
 * idle-state handler and a reset handler. Subclasses supply framing by overriding addDecoder and
 * addEncoder, which add nothing here. The gateway, config and system must be set through the
 * setters before the first channel is initialized, because initChannel and both create methods
 * read them.
 */
package dlab.net.gateway.netty.initializer;

import dlab.core.exception.SysException;
import dlab.core.util.StringUtil;
import dlab.net.core.context.GatewayConfig;
import dlab.net.core.context.SystemInfo;
import dlab.net.gateway.BaseGateway;
import dlab.net.gateway.netty.handler.BaseInboundHandler;
import dlab.net.gateway.netty.handler.BaseOutboundHandler;
import dlab.net.gateway.netty.handler.ClientChannelResetHandler;
import dlab.net.gateway.netty.handler.HandlerFactory;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BaseChannelInitializer extends ChannelInitializer<SocketChannel>  implements GatewayChannelInitializer{

	private static final Logger log = LoggerFactory.getLogger(BaseChannelInitializer.class);

	protected BaseGateway gateway;
	protected SystemInfo system;
	protected GatewayConfig config;
	protected ClientChannelResetHandler resetHandler;
	
	/**
	 * Starts at 300 seconds. A pooled connector channel overwrites it from config, and because it
	 * is an instance field, the new value stays for later channels and for any subclass that reads
	 * it.
	 */
	protected int ALL_IDLETIME_SECONDS = (60*5); // 5분간 유입이 없을 경우 Idle 상태로 변경
	/**
	 * Reassigned by setSslListener on every listener channel, or set from outside through
	 * setSslCtx.
	 */
	protected SslContext sslCtx;
	
	public BaseChannelInitializer() {}
	
	@Override
	public void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();
		
		// ssl 처리.
		if (gateway.isSSL()) {
			// Gateways on the connector side take the setSslConnector branch. All other SSL
			// gateways get a server-mode TLS handler built from the configured key store.
			if (gateway.isConnector() || gateway.isConnectorListener()) {
				setSslConnector(ch, pipeline);
			} else {
				setSslListener(ch, pipeline);
			}
		}
				
		// Each step uses addLast, so this order fixes the inbound path: the TLS handler decrypts
		// first, the decoder frames the bytes, and only then does the inbound handler see a
		// message.
		addDecoder(pipeline);	// 이게 항상 맨 위에와야 함.
		
		addHandler(pipeline);
		
		addEncoder(pipeline);
		
		// connector system 일때만 Idle Channel 제거하는 핸들러 등록
		if (gateway.isConnector() || gateway.isConnectorListener()) {
			// The idle timeout and reset handler below are added only on the connector side, and
			// only when pooling is on.
			log.info("#### GW ID : {}, SYSTEM_ID : {}", gateway.getGwId(), gateway.getSystemId());
			if (gateway.usePooling()) 
			{
				// Pooling을 사용할 때만 등록 한다.
				resetHandler = new ClientChannelResetHandler();
				
				// If "allIdleTimeSeconds" is not configured, this yields 1800, so the channel
				// counts as idle after 30 minutes with neither a read nor a write.
				ALL_IDLETIME_SECONDS = config.getIntValue("allIdleTimeSeconds", 1800); // 기본 30분간 변화가 있지 않을 경우 disconnect
				
				resetHandler.setConfig(config);
				resetHandler.setGateway(gateway);
				resetHandler.setReaderIdleTimeSeconds(0);		// <<< 읽기 유휴시간
				resetHandler.setWriterIdleTimeSeconds(0);		// <<< 쓰기 유휴시간
				resetHandler.setAllIdleTimeSeconds(ALL_IDLETIME_SECONDS);		// <<< 전체(읽기 + 쓰기) 유휴시간
	
				// A value of 0 turns off reader and writer idle checks, so only the all-idle timer
				// runs. The IdleStateHandler sits just ahead of resetHandler so that its idle
				// event reaches it. A fresh resetHandler is created for each channel.
				pipeline.addLast(new IdleStateHandler(0,0,ALL_IDLETIME_SECONDS), resetHandler);
			}
		}

	}


	/**
	 * Loads the key store named by the "keyStore" config value. Its type defaults to JKS and its
	 * password to "changeit", and the same password unlocks the keys in the KeyManagerFactory. The
	 * method then builds a server SslContext and appends its handler. Any failure is logged and
	 * rethrown as SysException, which stops initChannel for that channel.
	 */
	private void setSslListener(SocketChannel ch, ChannelPipeline pipeline) {
		// SSL 설정.
		try {
			String keyStoreFilePath = config.getValue("keyStore");
			String keyStorePassword = config.getValue("keyStorePwd", "changeit");
			String keyType = config.getValue("keyType", "JKS");
			String sslProtocol = config.getValue("sslProtocol", "TLSv1.2");
		
			
			// 설정된 경로의 key store 파일을 사용
			File keyStoreFile = new File(keyStoreFilePath);

			// 로드할 key store 인스턴스 생성
			KeyStore keyStore = KeyStore.getInstance(keyType);
			// Try-with-resources closes the file even when load throws, for example on a wrong
			// password or store type.
			try (FileInputStream keyStoreStream = new FileInputStream(keyStoreFile)) {
				keyStore.load(keyStoreStream, keyStorePassword.toCharArray());
			}

			// 인증서 관리자 초기화
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// 인증서 관리자에 key store 초기화
			kmf.init(keyStore, keyStorePassword.toCharArray());
			
			// The key store file is read again and a new context built for every accepted channel.
			sslCtx = SslContextBuilder.forServer(kmf).build();
			pipeline.addLast(sslCtx.newHandler(ch.alloc()));
		} catch (Throwable e) {
			log.error("setSslConnector 생성 실패! error: " + e.getClass().getName() + ": " + e.getMessage(), e);
			throw new SysException("setSslConnector 생성 실패!", e);
		}
	}

	private void setSslConnector(SocketChannel ch, ChannelPipeline pipeline) {
		
	}

	/* (non-Javadoc)
	 * @see dlab.net.gateway.netty.initializer.GatewayChannelInitializer#addHandler(io.netty.channel.ChannelPipeline)
	 */
	@Override
	public void addHandler(ChannelPipeline pipeline) throws Exception {
		pipeline.addLast("inboundHandler", createInHandler());
		pipeline.addLast("outboundHandler", createOutHandler());
	}

	/* (non-Javadoc)
	 * @see dlab.net.gateway.netty.initializer.GatewayChannelInitializer#addEncoder(io.netty.channel.ChannelPipeline)
	 */
	@Override
	public void addEncoder(ChannelPipeline pipeline) throws Exception {
		
	}

	/* (non-Javadoc)
	 * @see dlab.net.gateway.netty.initializer.GatewayChannelInitializer#addDecoder(io.netty.channel.ChannelPipeline)
	 */
	@Override
	public void addDecoder(ChannelPipeline pipeline) throws Exception {
		
	}

	/* (non-Javadoc)
	 * @see dlab.net.gateway.netty.initializer.GatewayChannelInitializer#createInHandler()
	 */
	@Override
	public BaseInboundHandler createInHandler() throws Exception {
		BaseInboundHandler inboundHandler = null;
		
		// A class name from the gateway settings takes priority. If it is empty, the generic
		// "inboundHandler" config key is used. HandlerFactory resolves the name together with the
		// IO protocol.
		String clazz = config.getGwInHandler();
		
		if (StringUtil.isEmpty(clazz)) {
			clazz = config.getValue("inboundHandler");
		}
		
		inboundHandler = HandlerFactory.getInboundHandler(clazz, config.getIoProtocol());
		
		// Dependencies are injected after the factory returns the handler. The inbound handler
		// also receives the system info, which the outbound handler does not.
		inboundHandler.setConfig(config);
		inboundHandler.setGateway(gateway);
		inboundHandler.setSystem(system);
		
		return inboundHandler;
	}

	/* (non-Javadoc)
	 * @see dlab.net.gateway.netty.initializer.GatewayChannelInitializer#createOutHandler()
	 */
	@Override
	public BaseOutboundHandler createOutHandler() throws Exception {
		BaseOutboundHandler outboundHandler = null;
		// Resolved the same way as the inbound handler: the gateway setting first, then the
		// "outboundHandler" config key.
		String clazz = config.getGwOutHandler();
		
		if (StringUtil.isEmpty(clazz)) {
			clazz = config.getValue("outboundHandler");
		}
		
		outboundHandler = HandlerFactory.getOutboundHandler(clazz, config.getIoProtocol());
		
		outboundHandler.setConfig(config);
		outboundHandler.setGateway(gateway);
		
		return outboundHandler;
	}

	/**
	 * @param sslCtx the sslCtx to set
	 */
	public void setSslCtx(SslContext sslCtx) {
		this.sslCtx = sslCtx;
	}

	/**
	 * @return the gateway
	 */
	public BaseGateway getGateway() {
		return gateway;
	}

	/**
	 * @param gateway the gateway to set
	 */
	public void setGateway(final BaseGateway gateway) {
		this.gateway = gateway;
	}

	/**
	 * @return the system
	 */
	public SystemInfo getSystem() {
		return system;
	}

	/**
	 * @param system the system to set
	 */
	public void setSystem(final SystemInfo system) {
		this.system = system;
	}

	/**
	 * @return the config
	 */
	public GatewayConfig getConfig() {
		return config;
	}

	/**
	 * @param config the config to set
	 */
	public void setConfig(final GatewayConfig config) {
		this.config = config;
	}
	
	

}
