/*
 * Runs one inbound message through decryption, a handler chosen from the config, and encryption of
 * the reply. init stores the gateway, config and received data and builds the header decoder, so
 * it must run before process. process decrypts the bytes, builds a context map, wires the handler
 * with the gateway, config and decoder, lets it load and process the data, then encrypts the bytes
 * it left under me$$sage_send. The handler and data map stay in fields, so getErrorResponse and
 * getDataMap can use them after process.
 */
package dlab.net.gateway.processor;

import dlab.core.log.ErrorHisLogger;
import dlab.core.util.MapUtil;
import dlab.net.core.context.GatewayConfig;
import dlab.net.core.context.MessageInstance;
import dlab.net.gateway.BaseGateway;
import dlab.net.gateway.taskpool.InboundMessageFactory;
import dlab.net.gateway.util.codec.HeaderDecoder;
import dlab.net.message.handler.message.BaseInputMessageHandler;
import dlab.net.message.util.MessageUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class InboundMessageProcessor {
	
    private static final Logger log = LoggerFactory.getLogger(InboundMessageProcessor.class);

	protected BaseGateway gateway;
	
	protected Object recvData;

	protected GatewayConfig config;

    protected HeaderDecoder headerDecoder;    

    /**
     * Per-message map built in process; it carries the reply bytes under me$$sage_send.
     */
    protected Map<Object,Object> dataMap;
    
    protected BaseInputMessageHandler inputMessageHandler;
    
    /**
     * 초기화 메소드
     * @param gateway
     * @param config
     * @param recvData
     */
    public void init(BaseGateway gateway, GatewayConfig config, Object recvData) {
    	this.gateway = gateway;    	
    	this.config = config;
    	this.recvData = recvData;
    	
    	createHeaderDecoder();

    }

    public void createHeaderDecoder() {
        headerDecoder = MessageUtil.extractHeaderDecode(config);
    }
	
    /**
     * 전문처리를 수행
     * @return
     * @throws Throwable
     */
    public byte[] process() throws Throwable {
        try {
            recvData = decryptMessage(recvData);
            
            dataMap = MapUtil.createMapWithContext(LinkedHashMap.class);
            
            inputMessageHandler = createInputMessageHandler(recvData);
            inputMessageHandler.setGateway(gateway);
            inputMessageHandler.setGwId(gateway.getGwId());
            inputMessageHandler.setConfig(config);
            
            // The decoder reads the decrypted bytes, so this must follow decryptMessage; recvData
            // must be a byte array or the cast fails.
            headerDecoder.setData((byte[]) recvData);
            headerDecoder.setGatewayConfig(config);
            inputMessageHandler.setHeaderDecoder(headerDecoder);
            dataMap = inputMessageHandler.setInboundData(dataMap);
            dataMap = inputMessageHandler.doMessageProcess(dataMap);

            // Whatever the handler stored is cast to byte[]; an absent entry gives null, which is
            // passed on to the gateway's encryption.
            byte[] sendData = (byte[]) dataMap.get("me$$sage_send");

            sendData = encryptMessage(sendData);

            // The encrypted bytes replace the plain ones, so getDataMap shows what was sent.
            dataMap.put("me$$sage_send", sendData);

            return sendData;
        } catch (Throwable e) {
            log.error("전문 처리중 오류발생:" + e.toString(), e);
            
            // If the failure comes before the map is created, dataMap still holds null or the map
            // from an earlier process call on this instance.
            ErrorHisLogger.getInstance().log(e, dataMap);
            
            throw e;
            
        }
    }

    public byte[] encryptMessage(byte[] data) throws Exception {
        
        return gateway.getEncryptMessage(data);
    }
    
    public Object decryptMessage(Object data) throws Exception {
        return gateway.getDecryptMessage((byte[]) recvData);
    }
    
    protected BaseInputMessageHandler createInputMessageHandler(Object recvData) throws Exception {
        BaseInputMessageHandler inputMessagehandler = InboundMessageFactory.getInputMessageHandler(config);
        inputMessagehandler.setRecvData((byte[]) recvData);

        return inputMessagehandler;
    }

    protected void setInboundData() throws Exception {
        
    }

    protected void setConnectorMapping(MessageInstance instance, Object recvData) {
        
    }


    public byte[] getErrorResponse(Throwable t) throws Throwable {
        
        // No handler means process failed before creating one or never ran, so the original error
        // is rethrown instead of building a response.
        if (this.inputMessageHandler == null) {
            throw t;
        }
        
        try {
            return this.inputMessageHandler.getErrorResponse(t);
        } catch (Throwable e) {
            throw e;
        }
    }
    
    public BaseGateway getGateway() {
		return gateway;
	}

	public void setGateway(final BaseGateway gateway) {
		this.gateway = gateway;
	}

	public Object getRecvData() {
		return recvData;
	}

	public void setRecvData(final Object recvData) {
		this.recvData = recvData;
	}

	public GatewayConfig getConfig() {
		return config;
	}

	public void setConfig(final GatewayConfig config) {
		this.config = config;
	}
	
	public Map<Object,Object> getDataMap() {
	    return dataMap;
	}
}
