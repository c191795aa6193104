/*
 * Handles a message that is itself the answer to an earlier request, matching it by UID without
 * building an input handler. runProcess only calls setInboundData, which hands the bytes to the
 * waiting request in local memory or to its IMDG instance's queue. Any failure is logged and
 * swallowed, so no error reply is sent and the task ends normally.
 */
package dlab.net.gateway.taskpool;

import dlab.core.exception.SysException;
import dlab.core.util.StringUtil;
import dlab.net.config.NetConfigUtil;
import dlab.net.core.context.MessageInstance;
import dlab.net.log.MessageInstanceLogger;
import dlab.net.message.data.MessagePoolManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoAckResMessageTask extends InboundMessageTask {
    private static final Logger log = LoggerFactory.getLogger(NoAckResMessageTask.class);

    @Override
    public void runProcess()
    {
        try
        {
            setInboundData();
        }
        catch (Throwable e)
        {
            log.error("전문 처리중 오류발생:"+e.toString(), e);
        }
    }

    @Override
    public void setInboundData() throws Exception
    {
        //응답수신 처리
        boolean isLogged = false;
        
        try
        {
            // The decoder built by init reads the message id and UID directly from the raw bytes;
            // unlike doNoAckResMessage, no input handler takes part.
            headerDecoder.setData((byte[])recvData);
            messageId = headerDecoder.getMsgId();
            
            // Surrounding spaces are trimmed before lookup, so a padded field " 123 " matches the
            // key "123".
            String uid = headerDecoder.getMessageUID().trim();
            
            if (log.isInfoEnabled()) {
            	log.info("##########################################");
            	log.info("## NoAckResMessageTask UID : [{}]", uid);
            	log.info("##########################################");
            }
            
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
                
                // Logging here and setting isLogged stops the finally block from writing the same
                // receive log a second time.
                if (gateway != null) {
                	gateway.gwlog((byte[])recvData, "S", "O");
                    isLogged = true;
                }
            }
            else {
            	
            	if (!NetConfigUtil.isImdgMode()) {
            		throw new SysException("ERM10003", "응답전문 UID["+uid+"]에 해당되는 Message 미존재");
            	}
            	
            	//ImdgUidWithOrgId 모드일 경우에는 orgID를 붙여서 다시 조회해본다.
            	if (NetConfigUtil.isImdgUidWithOrgId()) {
            		String orgId = config.getValue("imdgOrg");
            		if (StringUtil.isNotEmpty(orgId)) {
                		// The org-prefixed key is also the one that gets queued and logged below.
                		uid = orgId + "∞" + uid;
            		}
            	}
            	
            	String instanceId = MessagePoolManager.getInstance().getImdgInstanceId(uid);
            	
            	if (log.isInfoEnabled()) {
                	log.info("##########################################");
                	log.info("## IMDG search UID : [{}]", uid);
                	log.info("## IMDG search instanceId : {}", instanceId);
                	log.info("##########################################");
            	}
            	
            	if (StringUtil.isNotEmpty(instanceId)) {
            		
                    try {
                    	//결과정보를 IMDG Queue에 등록한다.
                    	boolean result = MessagePoolManager.getInstance().putImdgQueue(instanceId, uid, recvData);
                    	
        	            //IMDG로그 출력
        	            if (gateway != null)
        	            	MessageInstanceLogger.getInstance().imdglog((byte[])recvData, "Q", "I", gateway.getGwId(), system.getSystemId(), uid, result, config.getValue("encoding", "UTF-8"));
                    }
                    catch (Exception e1) {
                        // The original failure is kept as the cause, and runProcess only logs the
                        // wrapper.
                        throw new SysException("ERM23001", "IMDG Queue 등록오류 : UID["+uid+"]", e1);
                    }
            	}
            	else
            		throw new SysException("ERM10003", "UID["+uid+"]에 해당하는 MessageContext 미존재");
            }
            
        }
        finally
        {
        	// Logs the received message whenever the in-memory path did not, including when a
        	// lookup failed.
        	if (!isLogged) {
                if (gateway != null)
                	gateway.gwlog((byte[])recvData, "S", "O");
        	}
        }
    }
}
