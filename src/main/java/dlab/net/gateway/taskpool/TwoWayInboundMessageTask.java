/*
 * Sends the reply for a message to a different gateway from the one it arrived on, as configured
 * in the system info. sendResponse finds the reply gateway by system id, or by a system group when
 * no system id is set. It then encrypts the reply with that gateway and writes it through that
 * gateway. Health replies may instead go back on the inbound channel.
 */
package dlab.net.gateway.taskpool;

import dlab.core.exception.SysException;
import dlab.core.util.StringUtil;
import dlab.net.core.context.MessageCoreContext;
import dlab.net.core.context.SystemGroup;
import dlab.net.gateway.BaseGateway;
import dlab.net.gateway.netty.listener.DefaultNioListener;
import dlab.net.gateway.service.GatewayManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwoWayInboundMessageTask extends InboundMessageTask {
    private static final Logger log = LoggerFactory.getLogger(TwoWayInboundMessageTask.class);

    //양방향 데이터를 전송한다. 
    //즉 수신되었던 gateway가 아닌 반대쪽 gateway로...
    @Override
    public void sendResponse(byte[] result) throws Exception
    {
        // Checked first, as in the base class, even though the reply is not written on this
        // context.
        if (ctx == null)
            throw new SysException(this + " ChannelHandlerContext is null");

        if (result != null) {

            //응답전문 전송 Gateway 추출
            if (system == null)
            	throw new SysException("ERM20001", gateway.getGwId()+"에 해당되는 system 정보 오류");
        	
            String resGwId = system.getResGwId();
            String resSystemId = system.getResSystemId(); 

            //resSystemId가 있는 경우 위의 값으로 gateway를 조회하고 없다면 SystemGroup을 이용해서 gateway를 찾음
            BaseGateway resGateway = null;

            // Without a reply system id, the gateway is looked up through the SystemGroup
            // registered for the reply gateway id; otherwise it is looked up by the exact id pair.
            if (StringUtil.isEmpty(resSystemId)) {
                SystemGroup systemGroup = MessageCoreContext.getInstance().getGatewaySystemMap().get(resGwId);
                resGateway = GatewayManager.getInstance().getGateway(systemGroup); 	
            }
            else {
                resGateway = GatewayManager.getInstance().getGateway(resGwId, resSystemId);
            }

            if (resGateway == null)
                throw new SysException("ERM20001", gateway.getGwId()+"에 해당되는 응답 gateway 정보 오류");

            // Encrypted like InboundMessageTask.sendResponse. A listener sends on its accepted
            // channel through its own writeData(byte[]).
            result = resGateway.getEncryptMessage(result);
            boolean sent = (resGateway instanceof DefaultNioListener)
                    ? ((DefaultNioListener) resGateway).writeData(result)
                    : resGateway.writeData(result, 0, null);
            // A false return from writeData becomes ERM21001, which reaches runProcess's error
            // handling.
            if (!sent)
                throw new SysException("ERM21001", resGateway.getGwId()+" 응답 송신오류");
            
            try
            {
            	// A send-logging failure is only written to the error log and does not fail the
            	// reply.
            	resGateway.gwlog(result, "S", "I");
            }
            catch (Exception e)
            {
                log.error("Message send logging error:{}", e.getMessage(), e);
            }
        }	
    }

    //health data 처리
    @Override
    public void sendHealthResponse(byte[] result) throws Exception
    {
        //healthAckMode가 설정되어 있다면 해당 응답처리를 진행한다.
    	if (config != null && config.getBooleanValue("healthAckMode")){
            // With healthAckMode set, the health reply goes back on the inbound channel through
            // the base sendResponse. Without it, or with no config, it is forwarded to the reply
            // gateway like any other reply.
            super.sendResponse(result);
    	}
        else{
            sendResponse(result);
    	}
    }   

}
