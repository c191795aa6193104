/*
 * Shared Netty inbound handler that turns each received message into a byte array and routes it by
 * the gateway's role. A listener gateway tracks its channels in the gateway's channel group, with
 * an optional cap on open connections. Received bytes are decrypted through the gateway. On a
 * connector they are matched to a waiting request, by channel in sync mode or by a UID cut from
 * the reply in async mode. On a listener they are wrapped in an InboundMessageTask and run on the
 * gateway's executor. gateway, system and config are read by the callbacks, so the setters must
 * run before the handler joins a pipeline.
 */
package dlab.net.gateway.netty.handler;

import dlab.core.exception.SysException;
import dlab.core.util.StringUtil;
import dlab.net.config.NetConfigUtil;
import dlab.net.core.context.GatewayConfig;
import dlab.net.core.context.MessageInstance;
import dlab.net.core.context.SystemInfo;
import dlab.net.gateway.BaseGateway;
import dlab.net.gateway.taskpool.InboundMessageFactory;
import dlab.net.gateway.taskpool.InboundMessageTask;
import dlab.net.message.data.MessagePoolManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ChannelHandler.Sharable
@Component
public class BaseInboundHandler extends ChannelInboundHandlerAdapter {
	private static final Logger log = LoggerFactory.getLogger(BaseInboundHandler.class);
	
	protected BaseGateway gateway;
	protected SystemInfo system;
	protected GatewayConfig config;
	
	public BaseInboundHandler() {
		super();
	}
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		
		int currentConnection;
		
		// Read before this channel is added to the gateway's channel group below.
		currentConnection = gateway.getConnectionCount();
		
		// Connector channels are passed on at once, so later handlers in the pipeline see the
		// activation.
		if(gateway != null && (gateway.isConnector() || gateway.isConnectorListener()) ) {
			
			// Client Connection시 ChannelReset 설정한다.
			ctx.fireChannelActive();
			
		} else if(gateway != null && gateway.isListener()) {
			gateway.getChannels().add( ctx.channel() );
			
			// 서버에서 connection 이 불필요하게 많아진 경우 제한
			if( config.isMaxConnectionControl()) {
				int maxConnectionCount = config.getMaxConnectionCount();
				// A limit of zero or less turns the cap off. For example, with a limit of 10 a
				// count of 11 closes the new channel, while a count of 10 lets it through.
				if( maxConnectionCount > 0 && currentConnection > maxConnectionCount) {
					
					if(log.isInfoEnabled()) {
						log.info("### {} limit connection 초과 : maxConnection:{}, currentConnection:{}"
							, gateway.gatewayInfo()
							, maxConnectionCount, currentConnection
						);
					}
					
			    	// The refused channel is closed without firing channelActive onward.
			    	ctx.close();
				} else {
					ctx.fireChannelActive();		// 서버에서 Connection Limit 설정 시 ChannelReset 설정한다.
				}
			} else {
				ctx.fireChannelActive();
			}
		}
		
		if(log.isInfoEnabled()) {
			log.info("### channelActive {} ChannelGroup pool size() : {}", gateway.gatewayInfo(), currentConnection);
		}
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		if(gateway != null && gateway.isListener()) {
			// Keeps the group in step with the open channels, so later connection counts drop when
			// a client leaves.
			gateway.getChannels().remove( ctx.channel() );
		}
		
		if(log.isInfoEnabled()) log.info("### channelInactive {} ChannelGroup pool size() : {}", gateway.gatewayInfo(), gateway.getConnectionCount());
	}
	
    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
    	byte[] recvData = null;
    	ByteBuf in = null;
    	
    	if (msg instanceof String) {
    		recvData = ((String) msg).getBytes();
    	} else {
	        in = (ByteBuf) msg;
	        
	        if(log.isInfoEnabled()) log.info("in.readableBytes() " + in.readableBytes());
	        
	        // The readable bytes are copied out so the buffer can be released straight away.
	        recvData = new byte[ in.readableBytes()];
	        in.readBytes(recvData);
	        in.release();	// the message ends here, nothing passes it on
    	}
    	
		if( NetConfigUtil.messageConsoleMode() ) {
			if(log.isInfoEnabled()) log.info("RECEIVE_MESSAGE:" + new String(recvData, Charset.forName( config.getValue("encoding", "UTF-8") )) + "|");
		}
		
		try {
			// Decryption runs before routing. Any exception from it or from the handlers below is
			// only logged, and the message is dropped.
			recvData = decryptMessage(recvData);
			
			// Only gateways that report isConnector take the reply path; every other gateway is
			// handled as a listener here.
			if(gateway.isConnector()) { // 클라이언트 수신 처리
				executeConnector(recvData, ctx);
			} else { // 서버(리스너) 수신 처리
				executeListener(recvData, ctx);
			}
		} catch(Exception e) {
			log.error("receive data process error : " + e.getMessage(), e);
		}
    }
    
	/**
	 * Override point; by default it delegates to the gateway.
	 */
	public byte[] decryptMessage(byte[] data) throws Exception {
		return gateway.getDecryptMessage(data);
	}
	
	/**
	 * Checks the process type in order and stops at the first match. An unknown type is logged and
	 * its message discarded.
	 */
	public void executeConnector(byte[] recvData, ChannelHandlerContext ctx) {
		try {
			
			if(gateway.isSync()) {
				doSyncProcess(recvData, ctx);
			} else if(gateway.isAsync()) {
				doAsyncProcess(recvData, ctx);
			} else if(gateway.isNoAck()) {
				doNoAckProcess(recvData, ctx);
			} else if(gateway.isTwoWayAsync()) {
				doTwowayAsyncProcess(recvData, ctx);
			} else {
				log.error("프로세스 타입 설정 오류 : 설정값=[" + config.getIoProtocol() + "]");
			}
			
		} catch (Exception e) {
			log.error("executeConnector error : " + e.getMessage(), e);
		}
	}
	
	/**
	 * Sync mode keeps one waiting MessageInstance per channel. The reply is stored into that
	 * instance and the channel mapping is removed. checkPooling runs in finally whether or not an
	 * instance was found.
	 */
	public void doSyncProcess(byte[] recvData, ChannelHandlerContext ctx) throws Exception {
		if(log.isInfoEnabled()) log.info("## " + gateway.getGwId() + "[" + gateway.getSystemId() + "] doSyncProcess");
		
		try {
			if(gateway != null) {
				gateway.gwlog(recvData, "S", "O");
			}
			
			MessageInstance messageInstance = gateway.getMessageInstance( ctx.channel() );
	    	if(messageInstance == null) {
	    		throw new SysException("ERM10002", "SYNC 방식의 응답을 수신 할 messageContext 정보가 없습니다.");
	    	}
	    	
	    	messageInstance.setResultBuf(recvData);
	    	
	    	gateway.removeInstance( ctx.channel() );
		} finally {
	    	// End
	    	gateway.checkPooling( ctx.channel(), false );
		}
	}
	
	/**
	 * Async replies carry their own UID at a fixed offset. The UID finds the waiting
	 * MessageInstance in the local pool. Failing that, in IMDG mode it finds the id of the
	 * instance that holds the request, and the reply is queued for that instance.
	 */
	public void doAsyncProcess(byte[] recvData, ChannelHandlerContext ctx) throws Exception {
		try {
	    	String uid = getResponseUid(recvData);
	    	if(log.isInfoEnabled()) log.info("### UID=[" + uid + "]");
	    	
	    	MessageInstance messageInstance = null;
	    	
	    	if(StringUtil.isEmpty(uid)) {
	    		log.error("NO_UID:[" + uid + "],Data[" + new String(recvData) + "]");
	    		throw new SysException("ERM10003", "응답전문에 UID 미존재:offset=" + config.getUidOffset()+",length=" + config.getUidLength());
	    	}
	    	
	    	// pooling 조회
	    	messageInstance = MessagePoolManager.getInstance().get(uid);
	    	
	    	if(messageInstance == null) {
	    		if(NetConfigUtil.isImdgMode()) {
			    	// Noti 메시치 처리
	    			// imdg 조회
			    	if(NetConfigUtil.isImdgUidWithOrgId()) {
			    		String orgId = this.config.getValue("imdgOrg");
			    		if(StringUtil.isNotEmpty(orgId)) {
			    			// With org-prefixed keys, UID ABC under org X is looked up as X∞ABC.
			    			uid = orgId+"∞"+uid;
			    		}
			    	}
			    	String instanceId = MessagePoolManager.getInstance().getImdgInstanceId(uid);
			    	
			    	// broadcasting
			    	if(StringUtil.isNotEmpty(instanceId)) {
			    		MessagePoolManager.getInstance().putImdgQueue(instanceId, uid, recvData);
			    	} else {
			    		log.error("UID:[" + uid + "],Data[" + new String(recvData) + "]");
			    		throw new SysException("ERM23001", "UID[" + uid + "]에 해당하는 MessageContext 미존재");
			    	}
	    		} else {
		    		log.error("UID:[" + uid + "],Data[" + new String(recvData) + "]");
		    		throw new SysException("ERM10003", "UID[" + uid + "]에 해당하는 MessageContext 미존재");
	    		}
	    	} else {
	    		
	    		if(gateway != null) {
	    			gateway.gwlog(recvData, "S", "O");
	    		}
	    		
	    		messageInstance.setResultBuf(recvData);
	    	}
		} finally {
	    	// End
	    	gateway.checkPooling( ctx.channel(), false );
		}
	}
	
	/**
	 * Decodes uidLength bytes starting at uidOffset with the platform charset, then trims them.
	 * For example, offset 10 and length 20 read bytes 10 to 29. A reply shorter than offset plus
	 * length throws IndexOutOfBoundsException.
	 */
	public String getResponseUid(byte[] recvData) {
		if(recvData == null) return null;
		
		return new String( recvData, config.getUidOffset(), config.getUidLength() ).trim();
	}
	
	/**
	 * Replies in this mode are only logged, but checkPooling still runs, as it does in the other
	 * modes.
	 */
	public void doNoAckProcess(byte[] recvData, ChannelHandlerContext ctx) throws Exception {
		try {
			if(log.isInfoEnabled()) {
				log.info("#######################################");
				log.info("### doNoAckProcess : No process");
				log.info("#######################################");
			}
		} finally {
	    	// End
	    	gateway.checkPooling( ctx.channel(), false );
		}
	}
	
	/**
	 * Handled like no-ack: logged only, then checkPooling.
	 */
	public void doTwowayAsyncProcess(byte[] recvData, ChannelHandlerContext ctx) throws Exception {
		try {
			if(log.isInfoEnabled()) {
				log.info("#######################################");
				log.info("### doTwowayAsyncProcess : No process");
				log.info("#######################################");
			}
		} finally {
	    	// End
	    	gateway.checkPooling( ctx.channel(), false );
		}
	}
	
	public void executeListener(byte[] recvData, ChannelHandlerContext ctx) {
		try {
			handleInputMessage(recvData, ctx);
		} catch (Exception e) {
			log.error( e.toString(), e);
		}
	}
	
	/**
	 * The task type comes from the inboundTask setting, or from the I/O protocol code when that
	 * setting is empty. The task gets the channel and the bytes and runs on the gateway executor,
	 * so the processing leaves the event loop.
	 */
	public void handleInputMessage(byte[] recvData, ChannelHandlerContext ctx) throws Exception {
		
		String type = config.getValue("inboundTask");
		
		if( StringUtil.isEmpty(type) ) {
			type = config.getIoProtocol();
		}
		
		InboundMessageTask task;
		task = InboundMessageFactory.getMessageTask(type);
		task.init(gateway, config, ctx, recvData);
		task.setSystem(system);
		
		gateway.getExecutor().execute( task );
	}
	
	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) {
	}
	
	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
		cause.printStackTrace();
		
		log.error("BaseInboundHandler error:"+ cause.getMessage(), cause);
		ctx.close();
	}
	
	public BaseGateway getGateway() {
		return gateway;
	}

	public void setGateway(final BaseGateway gateway) {
		this.gateway = gateway;
	}

	public SystemInfo getSystem() {
		return system;
	}

	public void setSystem(final SystemInfo system) {
		this.system = system;
	}

	public GatewayConfig getConfig() {
		return config;
	}

	public void setConfig(final GatewayConfig config) {
		this.config = config;
	}
}
