/*
 * Processes one inbound socket message on a task-pool worker and writes any reply back on the same
 * Netty channel. A caller fills the task through init and setSystem. runProcess then builds an
 * input handler from the gateway config, which decodes the raw bytes into a shared data map. The
 * message is then either delivered as the answer to an earlier request, or passed to the business
 * processing and its reply sent. Failures are logged, answered with the handler's error response
 * when one exists, and rethrown, and subclasses change this path by overriding sendResponse,
 * sendHealthResponse or runProcess.
 */
package dlab.net.gateway.taskpool;

import dlab.core.exception.SysException;
import dlab.core.log.ErrorHisLogger;
import dlab.core.pool.taskpool.TaskWorker;
import dlab.core.property.PropertyManager;
import dlab.core.util.MapUtil;
import dlab.core.util.StringUtil;
import dlab.net.config.NetConfigUtil;
import dlab.net.core.context.GatewayConfig;
import dlab.net.core.context.MessageInstance;
import dlab.net.core.context.SystemInfo;
import dlab.net.gateway.BaseGateway;
import dlab.net.gateway.util.codec.HeaderDecoder;
import dlab.net.log.MessageInstanceLogger;
import dlab.net.message.data.MessagePoolManager;
import dlab.net.message.handler.message.BaseInputMessageHandler;
import dlab.net.message.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class InboundMessageTask extends TaskWorker {
    private static final Logger log = LoggerFactory.getLogger(InboundMessageTask.class);

    /**
     * Gateway that received the message; it encrypts outgoing bytes and writes the send and
     * receive log entries.
     */
    protected BaseGateway gateway;

    /**
     * Not set by init; only setSystem fills it, and runProcess passes it to the handler whatever
     * its value.
     */
    protected SystemInfo system;

    protected GatewayConfig config;

    /** netty inbound channel context */
    protected ChannelHandlerContext ctx;

    /**
     * Raw received message; every path casts it to byte[], so it must hold a byte array.
     */
    protected Object recvData;
    
    /**
     * Last encrypted reply written by sendResponse, read back by the write listener for the send
     * log.
     */
    protected Object resultData;

    protected HeaderDecoder headerDecoder;

    protected String messageId;

    /**
     * Message fields filled by the input handler; the map is also passed to the error history when
     * processing fails.
     */
    protected Map<Object, Object> dataMap;

    protected BaseInputMessageHandler inputMessageHandler;
    
    /**
     * Must run before runProcess, because it sets the channel and data and builds the header
     * decoder that runProcess and NoAckResMessageTask read without a null check.
     */
    public void init(final BaseGateway gateway, final GatewayConfig config, final ChannelHandlerContext ctx, Object recvData)
    {
        this.gateway = gateway;        
        this.config = config;
        this.ctx = ctx;
        this.recvData = recvData;

        createHeaderDecoder();
    }

    public void createHeaderDecoder()
    {
        // The decoder type comes from the config; its data is set only later, when the message is
        // processed.
        this.headerDecoder = MessageUtil.extractHeaderDecode(config);
    }

    @Override
    public void runProcess() throws Throwable
    {
        try
        {
            // Created before any handler work so that, if handler setup fails, the error history
            // in the catch below gets this map rather than null.
            dataMap = MapUtil.createMapWithContext(LinkedHashMap.class);
            
            inputMessageHandler = createInputMessageHandler(recvData);
            inputMessageHandler.setGateway(gateway);
            inputMessageHandler.setSystem(system);
            inputMessageHandler.setConfig(config);
            // The decoder is given the raw bytes and the same config as the handler before it is
            // attached, so setInboundData can read header fields from it.
            headerDecoder.setData((byte[])recvData);
            headerDecoder.setGatewayConfig(config);
            inputMessageHandler.setHeaderDecoder(headerDecoder);
            
            // setInboundData may return a different map, so the field is replaced with its result.
            dataMap = inputMessageHandler.setInboundData(dataMap);

            // A message the handler marks as a response is matched to its waiting request and gets
            // no reply; any other message is processed and its reply sent.
            if (isResponseMessage())
            {
                doNoAckResMessage();
            }
            else {
            	dataMap = inputMessageHandler.doMessageProcess(dataMap);
            	// The reply bytes are read from the map under this key and must be a byte array; a
            	// null value there means no reply is written.
            	sendResponseMessage((byte[])dataMap.get("me$$sage_send"));
            }
        }
        catch (Throwable e)
        {
        	// A failure is logged twice, here and in the error history, and then rethrown by
        	// doErrorProcess, so runProcess never ends normally after an error.
        	log.error("전문 처리중 오류발생:"+e.toString(), e);
        	ErrorHisLogger.getInstance().log(e, dataMap);

            doErrorProcess(e);
        }
    }

    public boolean isResponseMessage()
    {
        // True only for a biz type of exactly "R"; null, empty or a lowercase "r" count as
        // requests.
        if (StringUtil.isNotEmpty(inputMessageHandler.getBizType())) 
        {
        	if ("R".equals(inputMessageHandler.getBizType())) 
        		return true;
        	else 
        		return false;
        }
        else 
        	return false;
    }

    public void doErrorProcess(Throwable th) throws Throwable
    {
        // The handler is null when the failure happened before or while it was created, and then
        // no error reply can be built.
        if (inputMessageHandler != null) 
        {
            try
            {
                byte[] byteData = inputMessageHandler.getErrorResponse(th);
                
                if (byteData != null) 
                {
                    sendResponseMessage(byteData);
                }

                // After the error reply is sent, the original failure is rethrown; if building or
                // sending the reply throws instead, that exception is the one that propagates.
                throw th;
            }
            catch (Throwable e)
            {
                throw e;
            }
        }
        else {
            throw th;
        }
    }

    protected BaseInputMessageHandler createInputMessageHandler(Object recvData) throws Exception
    {
    	// The handler type follows InboundMessageFactory's config rules, which check the
    	// inputMessageHandler value first and then msgType.
    	BaseInputMessageHandler inputMessagehandler = InboundMessageFactory.getInputMessageHandler(config);        
    	inputMessagehandler.setRecvData((byte[])recvData);

        return inputMessagehandler;
    }

    /**
     * Empty hook that runProcess does not call; NoAckResMessageTask overrides it with its own
     * response handling.
     */
    protected void setInboundData() throws Exception
    {
    }

    protected void setConnectorMapping(MessageInstance instance, Object recvData)
    {
    }

    public void sendResponseMessage(byte[] result) throws Exception
    {
        // Health messages go through sendHealthResponse so a subclass can answer them differently;
        // in this class both routes end in sendResponse.
        if (inputMessageHandler != null && inputMessageHandler.isHealthMessage()){
            sendHealthResponse(result);
        }
        else{
            sendResponse(result);
        }
    }    
    
    
    public void sendHealthResponse(byte[] result) throws Exception
    {   
        sendResponse(result);
    }    
    
    public void sendResponse(byte[] result) throws Exception
    {
        if (log.isInfoEnabled()) log.info("## sendResponse start ---------------------------------");

        // The context check comes first, so a task without a channel fails even when there is
        // nothing to send.
        if (ctx == null)
            throw new SysException(this + " ChannelHandlerContext is null");

        if (result != null) {
        	
        	// Encryption happens before the buffer is sized, so the buffer length matches the
        	// encrypted bytes actually written.
        	result = gateway.getEncryptMessage(result);
            ByteBuf buf = ctx.channel().alloc().buffer(result.length);
            
            
            resultData = result;
           
            buf.writeBytes(result);
            
            
            // The write is asynchronous, so this method returns before it completes and the
            // outcome is seen only in the listener below.
            ChannelFuture f = ctx.channel().writeAndFlush(buf);
            
            // The property defaults to true, so the hex dump of the encrypted reply is logged
            // unless it is switched off.
            if (PropertyManager.getBooleanProperty("gateway", "HEX_LOG_MODE", "true")) {
                log.info("send message-buf hex:[{}]", ByteBufUtil.hexDump(result));
            }
            
            f.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception
                {
                    try
                    {
                        if (channelFuture.isSuccess())
                        {
                            if (log.isInfoEnabled()) 
                                log.info("socket write success...");
                            
                            try
                            {
                            	// Send logging runs only after a successful write, and a logging
                            	// failure is caught so it cannot affect the completed send.
                            	gateway.gwlog((byte[])resultData, "S", "I");
                            }
                            catch (Exception e)
                            {
                                log.error("Message send logging error:{}", e.getMessage(), e);
                            }
                        }
                        else
                        {
                            channelFuture.cause().printStackTrace();
                            log.error("socket write fail : " + channelFuture.cause().getMessage(), channelFuture.cause());
                        }
                    }
                    finally
                    {
                        if (log.isInfoEnabled()) log.info("## sendResponse ChannelFuture end ---------------------------------");
                    }
                }
            });
        }
        else
        {
            if (log.isInfoEnabled()) log.info("## sendResponse no data ---------------------------------");
        }
    }

    public void doNoAckResMessage() throws Exception
    {
        // Tracks whether the receive log was already written, so the finally block writes it only
        // on paths that did not.
        boolean isLogged = false;
        
        try
        {
            if (log.isInfoEnabled()) log.info("## doNoAckResMessage start ---------------------------------");
            
            String messageId = inputMessageHandler.getMessageId();
            
            String uid = inputMessageHandler.getUid();
            
            if (log.isInfoEnabled()) {
            	log.info("##########################################");
            	log.info("## NoAckResMessageTask messageId : [{}], UID : [{}]", messageId, uid);
            	log.info("##########################################");
            }
            
            // The waiting request is first looked up in local memory by UID; if it is found, the
            // received bytes become its result.
            MessageInstance instance = MessagePoolManager.getInstance().get(uid);
            
            //메모리에 없다면 Shared에서 가져와본다.
            if (instance != null) {
            	
            	//정상 인스턴스가 있다면 데이터 버퍼 설정
                instance.setResultBuf(recvData);
                
                if (log.isInfoEnabled()) {
                	log.info("##########################################");
                	log.info("## NoAckResMessageTask setResultData sucess: [{}]", uid);
                	log.info("##########################################");
                }
                
                if (gateway != null) {
                	gateway.gwlog((byte[])recvData, "S", "O");
                    isLogged = true;
                }
            }
            else {
            	
            	// Without IMDG mode a missing local entry is an error, since there is nowhere else
            	// to look.
            	if (!NetConfigUtil.isImdgMode()) {
            		throw new SysException("ERM10003", "응답전문 UID["+uid+"]에 해당되는 Message 미존재");
            	}
            	
            	//ImdgUidWithOrgId 모드일 경우에는 orgID를 붙여서 다시 조회해본다.
            	if (NetConfigUtil.isImdgUidWithOrgId()) {
            		String orgId = config.getValue("imdgOrg");
            		if (StringUtil.isNotEmpty(orgId)) {
                		// For example, org "A1" and UID "123" give the key "A1∞123"; an empty org
                		// leaves the UID unchanged.
                		uid = orgId + "∞" + uid;
            		}
            	}
            	
            	// The IMDG maps the UID to the instance that holds the request; an empty id means
            	// no instance is waiting, and the message is rejected below.
            	String instanceId = MessagePoolManager.getInstance().getImdgInstanceId(uid);
            	
            	if (log.isInfoEnabled()) {
                	log.info("##########################################");
                	log.info("## IMDG search UID : [{}]", uid);
                	log.info("## IMDG search instanceId : {}", instanceId);
                	log.info("##########################################");
            	}
            	
            	// Any failure while queueing or logging becomes ERM23001, with the original
            	// exception as its cause.
            	if (StringUtil.isNotEmpty(instanceId)) {
            		
                    try {
                    	//결과정보를 IMDG Queue에 등록한다.
                    	boolean result = MessagePoolManager.getInstance().putImdgQueue(instanceId, uid, recvData);
                    	
        	            //IMDG로그 출력
        	            if (gateway != null)
        	            	MessageInstanceLogger.getInstance().imdglog((byte[])recvData, "Q", "I", gateway.getGwId(), system.getSystemId(), uid, result, config.getValue("encoding", "UTF-8"));
                    }
                    catch (Exception e1) {
                        throw new SysException("ERM23001", "IMDG Queue 등록오류 : UID["+uid+"]", e1);
                    }
            	}
            	else
            		throw new SysException("ERM10003", "UID["+uid+"]에 해당하는 MessageContext 미존재");
            }   
            
        }
        finally
        {
        	// Runs on success and on failure alike, so the message is logged as received even when
        	// no request matched, as long as a gateway is set.
        	if (!isLogged) {
                if (gateway != null)
                	gateway.gwlog((byte[])recvData, "S", "O");
        	}
        	
            if (log.isInfoEnabled()) log.info("## doNoAckResMessage end ---------------------------------");
        }
    }

    /**
     * sendResponse in this class and in the two-way subclass throws if this context is not set.
     */
    public ChannelHandlerContext getCtx() {
        return ctx;
    }

    public void setCtx(ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    public Object getRecvData() {
        return recvData;
    }

    public void setRecvData(Object recvData) {
        this.recvData = recvData;
    }

    public Map<Object, Object> getDataMap() {
        return dataMap;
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

    /**
     * The IMDG logging in doNoAckResMessage and the two-way reply routing read this value, so it
     * must be set before runProcess for those paths.
     */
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
