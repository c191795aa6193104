package dlab.net.gateway;

import dlab.core.exception.SysException;
import dlab.core.loader.BaseLoader;
import dlab.core.property.PropertyManager;
import dlab.core.util.StringUtil;
import dlab.core.util.encrypt.BaseCrypto;
import dlab.core.util.encrypt.EncryptFactory;
import dlab.manage.monitor.gateway.GatewayMonitor;
import dlab.net.core.context.GatewayConfig;
import dlab.net.core.context.MessageInstance;
import dlab.net.core.context.SystemInfo;
import dlab.net.gateway.netty.connection.pool.PortTools;
import dlab.net.gateway.netty.initializer.BaseChannelInitializer;
import dlab.net.gateway.netty.initializer.InitializerFactory;
import dlab.net.gateway.processor.InboundMessageProcessor;
import dlab.net.gateway.taskpool.InboundMessageFactory;
import dlab.net.log.MessageInstanceLogger;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.ssl.SslContext;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Gateway TASK 생성 및 관리 기본 클래스<br>
 * 모든 Gateway에서 상세 클래스는 이 클래스를 상속받음
 */

@Component
public abstract class BaseGateway implements BaseLoader {
	private static final Logger log = LoggerFactory.getLogger(BaseGateway.class);
	
	/**
	 * Starting at 0 makes the first errorMonitorGateway call check at once unless monitorGateway
	 * has already stamped the time.
	 */
	protected long monitorCheckTime = 0;
	protected long lastTrxTime = System.currentTimeMillis();

	protected ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
	/**
	 * Keys are the local-address strings of channels, or caller-given keys.
	 */
	protected Map<Object, MessageInstance> messageInstanceMap = new ConcurrentHashMap<>();

	protected ThreadPoolTaskExecutor executorPool;
	protected SslContext sslCtx;
	protected BaseGateway gw;

    protected String ip;
	protected int port;
	protected String url;
	protected String address;
	protected String gwId;			// 게이트웨이 ID
	protected String gwName;		// 게이트웨이 이름
	protected String systemId;		// 서브 시스템 ID
	protected GatewayConfig config;
	protected SystemInfo system;
	
	protected MessageInstance messageInstance;
	
    
    public Map<Object, MessageInstance> getMessageInstanceMap() {
		return messageInstanceMap;
	}

	/**
	 * SSL 사용여부를 리턴<br>
	 * GatewayConfg 정보를 이용하여 사용여부를 체크하고 결정
	 * 
	 * @return 사용여부 리턴
	 */
	public boolean isSSL() {
		return config.isUseSSL();
	}

	/**
	 * 에러 발생 여부를 설정
	 * 
	 * @param state 에러 발생 여부
	 */
	public void setError(boolean state) {
		// Logged at error level even when the flag is being cleared.
		log.error("{} - [{}] setError:{}", gwId, systemId, state);
		config.setError(state);
	}

	/**
	 * 에러 발생 여부를 반환
	 * 
	 * @return 에러 발생 여부
	 */
	public boolean isError() {
		return  config.isError();
	}
	
	/**
	 * 게이트웨이 중지 여부를 설정
	 * 
	 * @param state 중지 여부
	 */
	public void setStopped(boolean state) {
		config.setStopped(state);
	}

	/**
	 * 게이트웨이 중지 여부를 반환
	 * 
	 * @return 중지 여부
	 */
	public boolean isStopped() {
		return  config.isStopped();
	}
	
	/**
	 * 설정 항목에 대한 추가 설정된 문자열 설정값을 반환
	 * 
	 * @param key 설정키
	 * @return 설정값
	 */
	public String getConfig(String key) {
		return config.getConfigMap().get(key).toString();
	}

	/**
	 * GatewayConfig를 설정
	 * 
	 * @param config GatewayConfg
	 */
	public void setConfig(GatewayConfig config) {
		this.config = config;
	}

	/**
	 * Gateway 추가 설정을 한다.<br>
	 * 상세 Gateway 클래스에서 구현하여야 한다.
	 */
	public void setOption() {
	}

	/**
	 * Gateway 설정을 한다.
	 */
	public void setConfig() {
		ip  = system.getSystemIp();
		// Throws NumberFormatException when the system port is null or not numeric. system and
		// config must both be set before this call.
		port = Integer.parseInt(system.getSystemPort());
		url = system.getSystemUri();
		address = ip + ":" + port;
		
		gwId = system.getGwId();
		systemId = system.getSystemId();

		config.setSystemId(systemId);
		config.setIp(ip);
		config.setPort(port);
	}
	
	/**
	 * Gateway 이니셜라이저 생성<br>
	 * 연결 방식에 따라서 이니셜라이저 클래스를 생성
	 */
	public BaseChannelInitializer createInitializer() throws Exception {
		BaseChannelInitializer initializer = null;

		try {
			String type = config.getGwInitializer();
			// Falls back to the gwInitialzer config value when the initializer type field is
			// empty.
			if (StringUtil.isEmpty(type)) {
				type = config.getValue("gwInitialzer");
			}

			initializer = InitializerFactory.getInitializer(type, config.getIoProtocol());

			initializer.setGateway(this);
			initializer.setConfig(config);
			initializer.setSystem(system);

			// The SSL context is handed to the initializer only when the config enables SSL.
			if (isSSL()) {
				initializer.setSslCtx(sslCtx);
			}
			
		} catch (Exception e) {
			// The exception is rethrown after logging, so callers still see the failure.
			log.error("createInitializer 오류:" + e.getMessage(), e);
			throw e;
		}

		return initializer;
	}

	/**
	 * Connection Pool 사용 여부를 반환
	 * 
	 * @return 설정값
	 */
	public boolean usePooling() {
		return config.getBooleanValue("pooling");
	}
	
	/**
	 * Http 프로토콜 사용 여부를 판단하여 반환
	 * 
	 * @return 설정값
	 */
	public boolean isHttpProtocol() {
		return isHttp() || isHttps();
	}

	/**
	 * Http 프로토콜 사용 여부를 반환
	 * 
	 * @return 설정값
	 */
	public boolean isHttp() {
		return "H".equals(config.getIoProtocol());
	}
   
	/**
	 * Https 프로토콜 사용 여부를 반환
	 * 
	 * @return 설정값
	 */
	public boolean isHttps() {
		// Here "L" is an ioProtocol code. In isListener the same letter is a gwType code.
		return "L".equals(config.getIoProtocol());
	}

	/**
	 * Socket 프로토콜 사용 여부를 판단하여 반환
	 * 
	 * @return 설정값
	 */
	public boolean isTcp()	{
		// TCP covers the protocol codes S, A, T, N and E. H and L are the HTTP codes.
		return isSync() || isAsync() || isTwoWayAsync() || isNoAck() || isNoAckRes();
	}
		
	/**
	 * Tcp-Sync 프로토콜 사용 여부를 반환
	 * 
	 * @return 설정값
	 */
	public boolean isSync() {
		return "S".equals(config.getIoProtocol());
	}

	/**
	 * Tcp-Async 프로토콜 사용 여부를 반환
	 * 
	 * @return 설정값
	 */
	public boolean isAsync() {
		return "A".equals(config.getIoProtocol());
	}

	/**
	 * TwoWay-Async 프로토콜 사용 여부를 반환
	 * 
	 * @return 설정값
	 */
	public boolean isTwoWayAsync() {
		return "T".equals(config.getIoProtocol());
	}

	/**
	 * No-Ack 프로토콜 사용 여부를 반환
	 * 
	 * @return 설정값
	 */
	public boolean isNoAck() {
		return "N".equals(config.getIoProtocol());
	}
	
	/**
	 * No-Ack-Res 프로토콜 사용 여부를 반환
	 * 
	 * @return 설정값
	 */
	public boolean isNoAckRes() {
		return "E".equals(config.getIoProtocol());
	}
	
	
	/**
	 * Connector 타입 여부를 반환
	 * 
	 * @return 설정값
	 */
	public boolean isConnector() {
		return "C".equals(config.getGwType());
	}

	/**
	 * Listener 타입 여부를 반환
	 * 
	 * @return 설정값
	 */
	public boolean isListener() {
		// Here "L" is a gwType code. In isHttps the same letter is an ioProtocol code.
		return "L".equals(config.getGwType());
	}
	
	/**
	 * Connector/Listener 타입 여부를 반환
	 * 
	 * @return 설정값
	 */
	public boolean isConnectorListener() {
		return "B".equals(config.getGwType());
	}

	/**
	 * Channel Group을 반환
	 * 
	 * @return Connection 정보를 가지고 잇는 Channel 그룹 객체
	 */
	public ChannelGroup getChannels() {
		return channels;
	}

	/**
	 * 상세 Gateway 클래스에서 구현하여야 한다.
	 * 
	 * @param instance MessageInstance 객체
	 */
	public void execute(MessageInstance instance) throws Exception {
		// The base version always throws, so gateways that receive execute calls must override it.
		throw new SysException("Not Implemented Exception ");
	}
    
	/**
	 * 상세 Gateway 클래스에서 구현하여야 한다.<br>
	 * 전문을 외부로 송신하는 메소드
	 * 
	 * @param message 전문 byte[]
	 * @param timeoutMillis 타임아웃 대기시간 밀리초
	 * @param instance MessageInstance 객체
	 */
	public boolean writeData(byte[] message, int timeoutMillis, MessageInstance instance) throws Exception {
		// The base version sends nothing and reports false.
		return false;
	}
    
	/**
	 * Gateway의 Task Pool을 반환
	 * 
	 * @return ThreadPoolTaskExecutor
	 */
	public ThreadPoolTaskExecutor getExecutor() {
		// Throws instead of returning null. Subclasses must call makeExecutorPool before anything
		// uses the pool.
		if (executorPool == null) {
			throw new SysException("ERM10005", "Pool 이 존재하지 않습니다.");
		}
		return executorPool;
	}
	
	/**
	 * Gateway의 Task Pool을 생성<br>
	 * 상세 Gateway 클래스에서 구현하여야 한다.
	 */
	public abstract void makeExecutorPool();
	
	/**
	 * Gateway를 재설정(리셋) 하기 위한 메소드<br>
	 * 상세 Gateway 클래스에서 구현하여야 한다.
	 * 
	 */
    public void reset() throws Exception {
    }
    
    /**
	 * Gateway를 중지하기 위한 메소드<br>
	 * 상세 Gateway 클래스에서 구현하여야 한다.
	 * 
	 */
    public void destroy() {
		try {
			if (executorPool != null) {
				// Shutdown errors are logged and not rethrown.
				executorPool.shutdown();
			}
		} catch (Exception e) {
			log.error("# Gateway [" + gwId + "] destroy error" + e.getMessage(), e);
		}
	}
    
	/**
	 * Gateway로 부터 수신된 전문 데이터를 업무처리 클래스로 전송하고 결과 데이터를 처리<br>
	 * 프로세스 처리가 업무모듈로 처리되는 경우에만 사용<br>
	 * 내부에서 InboundMessageProcessor 클래스를 이용하여 업무 처리를 위임
	 * 
	 * @param recvData 수신 데이터
	 * @return byte[] 업무처리 결과 데이터
	 */
    public byte[] handleInboundData(byte[] recvData) throws Throwable {
		
		String type = null;
		// When config is null the processor type stays null, and the factory decides what that
		// means.
		if (config != null) {
			type = config.getValue("inboundProcessor");
		}
		
		InboundMessageProcessor processor = InboundMessageFactory.getMessageProcessor(type);
		processor.init(this, config, recvData);
		
		byte[] resData = null;
		try {
			resData = processor.process();
			// new String here uses the platform default charset, not the configured encoding.
			log.info("### handleInboundData:{}", resData == null ? null : new String(resData));
		}
		catch (Throwable t) {
			resData = processor.getErrorResponse(t);
			log.info("### handleInboundData(ERROR):{}", resData == null ? null : new String(resData));
		}

		return resData;
	}

	/**
	 * 현재는 사용되지 않음(필요시 구현필요)
	 * 
	 * @param ch 채널 객체
	 * @param isReset 리셋여부
	 */
	public void checkPooling(Channel ch, boolean isReset) {
	}

	/**
	 * 외부와의 요청/응답 메시지를 로깅
	 * 
	 * @param log 로깅메시지 byte[]
	 * @param reqResType 요청(Request)-응답(Response) 구분
	 * @param ioType 내부(Internal)-외부(External) 구분
	 */
	public void gwlog(byte[] log, String reqResType, String ioType) {
		// Each logged message also refreshes lastTrxTime, so lastTrxTime tracks the last logged
		// exchange.
		MessageInstanceLogger.getInstance().gatewaylog(log, reqResType, ioType, gwId, system.getSystemId(), config.getValue("encoding","UTF-8"));
		setLastTrxTime(System.currentTimeMillis());
	}
	
	/**
	 * Health Check 모니터링 여부를 판단하여 반환
	 * 
	 * @return 설정값
	 */
	public boolean isHealthCheck() {
		return config.getBooleanValue("healthCheck");
	}
	
	/**
	 * 고정 전문을 사용하여 Health Check 체크를 하는지 여부를 판단하여 반환
	 * 
	 * @return 설정값
	 */
	public boolean isFixedHealthCheck() {
		// Only "F" counts. A missing healthType defaults to "" and yields false.
		return "F".equals(config.getValue("healthType",""));
	}
	
	/**
	 * Non Template 모드에서 사용되는 메소드<br>
	 * Health Check 처리
	 */
	public void initHealthCheck() {
		// do nothing
	}
	
	/**
	 * Health Check 전문 전송 주기(Sync) -> 모니터링 주기
	 * 
	 * @return 설정값
	 */
	public int getHealthInterval() {
		// Defaults to 300 when healthInterval is not set.
		return config.getIntValue("healthInterval", 300);			// 전송주기(Sync)
	}
	
	/**
	 * Health Check 전문 메시지 ID를 반환
	 * 
	 * @return 설정값
	 */
	public String getHealthMessageId() {
		return config.getValue("healthMessage", "healthCheck");
	}

	/**
	 * 현재의 Gateway의 Active 접속수를 반환
	 * 
	 * @return 설정값
	 */
	public int getConnectionCount() throws IOException {
		// The key has the form "ip:port", built from the values set in setConfig.
		return PortTools.getConnectionCount(getIp() + ":" + getPort());
	}

	/**
	 * 현재의 Gateway의 Listen 수를 반환
	 * 
	 * @return 설정값
	 */
	public int getListenCount() throws IOException {
		// Listener mode counts sockets listening on ipType + port. With the default ":::" and port
		// 9000, the key is ":::9000". Any other type counts connections to MANAGEMENT_IP:port
		// instead.
		if ("L".equals(PropertyManager.getProperty("management", "MONITOR_LISTENER_TYPE", "L"))) {
			String ipType = PropertyManager.getProperty("management", "MONITOR_LISTENER_IP_TYPE", ":::");
			return PortTools.getListenCount(ipType + getPort() + "");
		}
		else {
			String serverIp = PropertyManager.getProperty("management", "MANAGEMENT_IP", "127.0.0.1");
			return PortTools.getConnectionCount(serverIp + ":" + getPort());
		}
		
	}

	/**
	 * 현재의 채널에서 MessageInstance 객체를 반환
	 * 
	 * @param channel 채널객체
	 * @return MessageInstance 객체
	 */
	public MessageInstance getMessageInstance(Channel channel) {
		if (log.isInfoEnabled()) {
			log.info("## getMessageInstance: channel.localAddress=[{}]", channel.localAddress().toString());
		}
		// Entries are keyed by the local address string, so channels that share a local address
		// also share one map entry. The last put wins.
		return getMessageInstance(channel.localAddress().toString());
	}

	/**
	 * 채널의 로컬 Address를 이용하여 MessageInstance 객체를 반환
	 * 
	 * @param key 채널의 로컬 Address
	 * @return MessageInstance 객체
	 */
	public MessageInstance getMessageInstance(String key) {
		return getMessageInstanceMap().get(key);
	}

	/**
	 * 채널에 MessageInstance 객체를 설정
	 * 
	 * @param channel 채널객체
	 * @param messageInstance MessageInstance 객체
	 */
	public void setMessageInstance(Channel channel, MessageInstance messageInstance) {
		if (log.isInfoEnabled()) {
			log.info("## setMessageInstance: channel.localAddress=[{}]", channel.localAddress().toString());
		}
		setMessageInstance(channel.localAddress().toString(), messageInstance);
	}
	
	/**
	 * 채널의 로컬어드레스를 이용하여 MessageInstance 객체를 저장
	 * 
	 * @param key 채널의 로컬 Address
	 * @param messageInstance MessageInstance 객체
	 */
	public void setMessageInstance(String key, MessageInstance messageInstance) {
		getMessageInstanceMap().put(key, messageInstance);
	}

	/**
	 * 채널에서 MessageInstance 객체를 삭제
	 * 
	 * @param channel 채널객체
	 */
	public void removeInstance(Channel channel) {
		// A null channel or key is ignored.
		if (channel != null) {
			removeInstance(channel.localAddress().toString());
		}
	}
	
	/**
	 * 채널의 로컬어드레스를 이용하여 저장된 MessageInstance 객체를 삭제
	 * 
	 * @param key 채널의 로컬 Address
	 */
	public void removeInstance(String key) {
		if (key != null) {
			getMessageInstanceMap().remove(key);
		}
	}

	/**
     * 발신 메시지를 Encrypt 처리<br>
     * Gateway 설정시 암호화가 설정되면 아래의 Encrypt 처리 수행 
     * 
     * @param  sendData	발신 전문 byte[]
     * @return byte[]  암호화된 발신 전문 byte[]
     */
    public byte[] getEncryptMessage(byte[] sendData) throws Exception {

        // Null or empty input is returned unchanged before any config is read.
        if (sendData == null || sendData.length == 0) return sendData;
        
        boolean isEnc = config.getBooleanValue("enc");
        if (isEnc == false) return sendData;
    	
    	byte[] plainData = null;
    	byte[] orgData = null;
    	
    	if (log.isInfoEnabled()) {
			log.info("### MESSAGE_ENC_MODE");
    		// The whole outgoing message is logged in the configured encoding, defaulting to
    		// UTF-8, before encryption.
    		log.info("### MESSAGE_SEND : [{}]{}", sendData.length, new String(sendData, Charset.forName(config.getValue("encoding","UTF-8"))));
    	}
    	
    	boolean isEncAll = config.getBooleanValue("encAll");
    	boolean isEncBody =  config.getBooleanValue("encBody");

    	// encAll takes precedence over encBody, and encBody over the offset/length mode. The
    	// decrypt side checks the same keys in the same order, so both directions split alike.
    	if (isEncAll) {
    		plainData = sendData;
        	return encryptMessage(orgData, plainData);
    	}
    	else if (isEncBody) {
    		// Body mode example: a 100-byte message with headerLength 20 keeps bytes 0-19 as
    		// orgData and encrypts bytes 20-99. A headerLength of 0 encrypts the whole message.
    		// headerLength must not exceed the message length, or the array allocation fails.
    		int headerLength = config.getIntValue("headerLength", 0);
    		if (headerLength == 0) {
        		plainData = sendData;
            	return encryptMessage(orgData, plainData);
    		}
    		
    		// 전문 내용을 분리
    		orgData = new byte[headerLength];
    		System.arraycopy(sendData, 0, orgData, 0, headerLength);
    		
    		// 암호화 대상 데이터 설정
    		plainData = new byte[sendData.length - headerLength];
    		System.arraycopy(sendData, headerLength , plainData, 0, sendData.length - headerLength);
    		
        	return encryptMessage(orgData, plainData);
    	}
    	else {
    		// 암호화 대상 데이터 설정
    		int offset = config.getIntValue("encOffset", 0);
    		int length = config.getIntValue("encLength", 0);
    		if (length == 0) {
    			length = sendData.length - offset;
    		}
    		
    		// 전문 내용을 분리
    		orgData = new byte[offset];
    		System.arraycopy(sendData, 0, orgData, 0, offset);
    		
    		// 암호화 대상 데이터 설정
    		plainData = new byte[length];
    		System.arraycopy(sendData, offset, plainData, 0, length);
    		
        	return ArrayUtils.addAll(encryptMessage(orgData, plainData), ArrayUtils.subarray(sendData, offset + length, sendData.length));
    	}
    }
    
    /**
     * 발신 메시지를 Encrypt 처리<br>
     * Gateway 설정시 Encryptor가 설정되면 아래의 Encrypt 처리 수행<br>
     * 
     * @param  orgData		원본 전문 데이터
     * @param  plainData	Encrypt 대상 전문 데이터
     * @return byte[]  Encrypt 처리된 전문 byte[]
     */
    public byte[] encryptMessage(byte[] orgData, byte[] plainData) throws Exception {
    	
    	String cryptoClazz = config.getValue("encrypter");
    	if (log.isInfoEnabled()) {
    		log.info("### MESSAGE_ENC_CLASS : {}", cryptoClazz);
    	}			

		byte[] encData = plainData;	// without an encrypter the data passes unchanged
    	// An empty encrypter value skips the crypto class lookup entirely.
    	if (StringUtil.isNotEmpty(cryptoClazz)) {

        	BaseCrypto crypto = EncryptFactory.getInstance().getCryptoClass(cryptoClazz);
        	if (crypto != null) {
        		// Plain data is logged only when info logging and GW_ENC_LOG_MODE are both on.
        		if (log.isInfoEnabled() && encLogMode()) {
        			log.info("### ENC_MESSAGE:[{}]{}|", plainData.length, new String(plainData));
	    		}
				encData = crypto.encryptBytes(plainData);
				if (log.isInfoEnabled() && encLogMode()) {
					log.info("### DEC_MESSAGE:[{}]{}|, byte:{}", encData.length, new String(encData,  Charset.forName(config.getValue("encoding","UTF-8"))));
				}
				return ArrayUtils.addAll(orgData, encData);
        	}
        	else {
        		// Throws when the factory returns no instance for the configured class name.
        		throw new SysException("ERS40002", "암호화 클래스 생성 오류 : " + cryptoClazz);
        	}
    	}
    	else {
    		if (orgData != null) {
    			return ArrayUtils.addAll(orgData, encData);
    		}
    		else {
    			if (log.isInfoEnabled()) {
    				log.info("### MESSAGE_ENC_DATA LENGTH : {}", encData.length);
    			}			
    		}
    	}
    	return encData;
    }
    
    /**
     * 수신 메시지를 Decrypt 처리<br>
     * Gateway 설정시 암호화가 설정되면 아래의 Decrypt 처리 수행
     * 
     * @param  recvData	수신 전문 byte[]
     * @return byte[]  Decrypt 처리된 수신 전문 byte[]
     */
    public byte[] getDecryptMessage(byte[] recvData) throws Exception {
    	
    	if (recvData == null || recvData.length == 0) return recvData;

        boolean isDec = config.getBooleanValue("enc");
        if (isDec == false) return recvData;

    	byte[] plainData = null;
    	byte[] orgData = null;
    	
    	if (log.isInfoEnabled()) {
    		log.info("### MESSAGE_ENC_MODE");
    	}
    	
    	boolean isEncAll = config.getBooleanValue("encAll");
    	boolean isEncBody =  config.getBooleanValue("encBody");
    	
    	// Same split as getEncryptMessage, applied to received data.
    	if (isEncAll) {
    		plainData = recvData;
        	return decryptMessage(orgData, plainData);
    	}
    	else if (isEncBody) {
    		int headerLength = config.getIntValue("headerLength",0);
    		if (headerLength == 0) {
        		plainData  = recvData;
            	return decryptMessage(orgData, plainData);
    		}
    		
    		// 전문 내용을 분리
    		orgData = new byte[headerLength];
    		System.arraycopy(recvData, 0, orgData, 0, headerLength);
    		
    		// 암호화 대상 데이터 설정
    		plainData = new byte[recvData.length - headerLength];
    		System.arraycopy(recvData, headerLength, plainData, 0, recvData.length - headerLength);
    		
        	return decryptMessage(orgData, plainData);
    	}
    	else {
    		// 암호화 대상 데이터 설정
    		int offset = config.getIntValue("encOffset", 0);
    		int length = config.getIntValue("encLength", 0);
    		if (length == 0) {
    			length = recvData.length - offset;
    		}
    		
    		// 전문 내용을 분리
    		orgData = new byte[offset];
    		System.arraycopy(recvData, 0, orgData, 0, offset);
    		
    		// 암호화 대상 데이터 설정
    		plainData = new byte[length];
    		System.arraycopy(recvData, offset, plainData, 0, length);
    		
        	return ArrayUtils.addAll(decryptMessage(orgData, plainData), ArrayUtils.subarray(recvData, offset + length, recvData.length));
    	}
    }	
    
	/**
	 * Health Check 실행 메소드<br>
	 * Template - Connector 에서의 실행 메소드(구현 필요)
	 */
	public void executeHealthCheck() {
	}

    /**
     * 수신 메시지를 Decrypt 처리<br>
     * Gateway 설정시 Decryptor가 설정되면 아래의 Decrypt 처리 수행 
     * 
     * @param  orgData		원본 전문 데이터
     * @param  plainData	Decrypt 대상 전문 데이터
     * @return byte[]  Decrypt 처리된 수신 전문 byte[]
     */
	public byte[] decryptMessage(byte[] orgData, byte[] plainData) throws Exception {
		
    	String cryptoClazz = config.getValue("encrypter");
    	if (log.isInfoEnabled()) {
    		log.info("### MESSAGE_ENC_CLASS : {}", cryptoClazz);
    	}			
    	
    	byte[] decData = plainData;	// without an encrypter the data passes unchanged
     	if (StringUtil.isNotEmpty(cryptoClazz)) {
        	BaseCrypto crypto = EncryptFactory.getInstance().getCryptoClass(cryptoClazz);
        	if (crypto != null) {
        		if (log.isInfoEnabled() && encLogMode()) {
    				log.info("### ENC_MESSAGE:[{}]{}|", plainData.length, new String(plainData));
	    		}
				decData = crypto.decryptBytes(plainData);
				if (log.isInfoEnabled() && encLogMode()) {
					log.info("### DEC_MESSAGE:[{}]{}|, byte:{}", decData.length, 
							new String(decData, Charset.forName(config.getValue("encoding","UTF-8"))));
	    		}
				return ArrayUtils.addAll(orgData, decData);
        	}
        	else {
        		throw new SysException("ERS40002", "암호화 클래스 생성 오류 : " + cryptoClazz);
        	}
    	}
    	else {
    		if (orgData != null) {
    			return ArrayUtils.addAll(orgData, decData);
    		}
    	}
    	return decData;
	}
    
	/**
	 * ENC_LOG_MODE를 이용하여 암호화 로깅 여부를 체크하여 반환
	 * 
	 * @return 암호화 로깅 여부
	 */
	public boolean encLogMode() {
		// Defaults to false when GW_ENC_LOG_MODE is not set.
		return PropertyManager.getBooleanProperty("gateway", "GW_ENC_LOG_MODE", "false");
	}
    
	public String gatewayInfo() {
		return String.format("%s [%s] %s:%s", gwId, systemId, ip, port);
	}
	
	/**
	 * /actuator/health 에서 사용될 Gateway 의 상태 정보 Map
	 * 
	 * @return 상태정보 저장된 Map
	 */
	public Map<String, Object> getActuatorHealthInfoMap() throws IOException {
		Map<String, Object> gwMap = new LinkedHashMap<>();
		gwMap.put("gwId", gwId);
		gwMap.put("systemId", systemId);
		gwMap.put("ip", ip);
		gwMap.put("port", port);
		gwMap.put("url", url);
		gwMap.put("error", isError());
		
		// Connector and connector/listener types report outgoing connections. Listener types
		// report listening sockets.
		if (isConnector() || isConnectorListener()) {
			gwMap.put("connectionCount", getConnectionCount());
		}
		else {
			gwMap.put("listeningCount", getListenCount());
		}
		
		return gwMap;
	}
	
	/**
	 * Gateway 의 유일 키를 반환
	 * 
	 * @return Gateway ID + ":" + systemID
	 */
	public String getGatewayKey() {
		// For example, gwId "GW01" and systemId "SYS01" give "GW01:SYS01".
		return gwId + ":" + systemId;
	}


	/**
	 * 게이트웨이 상태를 모니터링
	 */
	public void monitorGateway() {
		// Failures are only logged, so monitoring never aborts the caller.
		try {
			if (PropertyManager.getBooleanProperty("gateway", "MONITOR_GATEWAY", "true")) {
				GatewayMonitor.getInstance().register(this);
				// Registration stamps the time, so the first status check waits more than 60 s.
				monitorCheckTime = System.currentTimeMillis();
			}
		}
		catch (Exception e) {
			log.error("## Gateway Monitoring error:{}", e.getMessage(), e);
		}
	}

	/**
	 * 게이트웨이 상태를 모니터링을 체크(출력)
	 */
	public void errorMonitorGateway() {
		try {
			long now, timeGap;
			if (PropertyManager.getBooleanProperty("gateway", "ERROR_MONITOR_GATEWAY", "true")) {
				now = System.currentTimeMillis();
				timeGap = (now - monitorCheckTime) / 1000;
				
				// timeGap is whole seconds, so a gap of 60.9 s counts as 60 and is skipped. A
				// check runs only once more than 60 s have passed, and only a completed check
				// moves monitorCheckTime forward.
				if (timeGap > 60) {
					GatewayMonitor.getInstance().checkStatus(this, isError());
					monitorCheckTime = now;
				}
				else {
					if (log.isInfoEnabled()) {
						log.info("### errorMonitorGateway skip checkTime(sec) : {}", timeGap);
					}
					
				}
			}
		}
		catch (Exception e) {
			log.error("## Gateway Monitoring error:{}", e.getMessage(), e);
		}
	}

	/**
	 * Gateway Timeout Reset<br>
	 * 
	 */
	public void resetTimeout() {
	}

	public long getLastTrxTime() {
		return lastTrxTime;
	}

	public void setLastTrxTime(final long lastTrxTime) {
		this.lastTrxTime = lastTrxTime;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(final String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(final int port) {
		this.port = port;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(final String address) {
		this.address = address;
	}

	public String getGwId() {
		return gwId;
	}

	public void setGwId(final String gwId) {
		this.gwId = gwId;
	}

	public String getGwName() {
		return gwName;
	}

	public void setGwName(final String gwName) {
		this.gwName = gwName;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(final String systemId) {
		this.systemId = systemId;
	}

	public SystemInfo getSystem() {
		return system;
	}

	public void setSystem(final SystemInfo system) {
		this.system = system;
	}

}
