/*
 * Skeleton for inbound handlers. The inherited process runs doPreProcess, doProcess and
 * doPostProcess in turn. doPreProcess copies the IDs from the MessageInstance into the inherited
 * fields and seeds the map with context keys. doProcess runs the subclass's unpack, then either
 * executeService or a stored proxy response, then pack, and sends each step's failure to the error
 * handler tagged "1", "2" or "3". Proxy responses are stored as compressed JSON and are
 * decompressed and merged into the map.
 */
package dlab.net.message.handler;

import dlab.core.boot.BootStrap;
import dlab.core.exception.SysException;
import dlab.core.model.db.trx.TrxMessage;
import dlab.core.util.CompressUtil;
import dlab.core.util.JsonUtil;
import dlab.core.util.MapUtil;
import dlab.net.config.NetConfigUtil;
import dlab.net.core.context.MessageInstance;
import dlab.net.message.handler.exception.BaseMsgErrorHandler;
import dlab.net.message.handler.exception.MsgErrorHandlerFactory;
import dlab.net.message.util.MessageUtil;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseInHandler extends BaseMsgHandler {
	
    private static final Logger log = LoggerFactory.getLogger(BaseInHandler.class);
    public static final String HEADER = "_$HEADER";

    /**
     * Must run before doProcess, because it sets the inherited ID fields and the map keys that
     * later steps read. "me$$sage_encoding" is taken from the handler's "encoding" setting, with
     * UTF-8 as the fallback. config is dereferenced without a null check.
     */
    public Map<Object, Object> doPreProcess(MessageInstance instance, Map<Object, Object> msgMap) throws Throwable {
        // 메시지 주요 콘텍스트 정보
        startTime = System.currentTimeMillis();
    	msgMap.put("_$UID", instance.getUid());
        msgMap.put("_$MSG_RECV_TIME", instance.getTrxTimeMillis());
    	msgMap.put("ACTIVE_MODE", BootStrap.getActiveMode());
        // 메시지 ID 정보
        messageId  = instance.getMessageId();
        orgId 	   = instance.getOrgId();
        resMessageId  = instance.getResMessageId();
        stdMessageId = instance.getStdMessageId();
        stdResMessageId = instance.getStdResMessageId();
		msgMap.put("_$bizTrxId", instance.getTrxId());
		msgMap.put("_$bizOrgId", instance.getOrgId());
		msgMap.put("_$guid", instance.getGuid());
        msgMap.put("me$$sage_receive", instance.getRequestBuf().getBytes());
        msgMap.put("me$$sage_encoding", config.getValue("encoding", "UTF-8"));
        log.info(" ************* MESSAGE IN_HANDLER PROCESS START ************** ");
        log.info(" *** 기관 ID : " + orgId);
        log.info(" *** 요청전문 ID : " + messageId);
        log.info(" *** 응답전문 ID : " + resMessageId);
        log.info(" *** 표준요청전문 ID : " + stdMessageId);
        log.info(" *** 표준응답전문 ID : " + stdResMessageId);
        log.info(" *** MESSAGE UID : " + instance.getUid());
        log.info(" *** MESSAGE ENCODING : " + msgMap.get("me$$sage_encoding"));
        log.info(" ************************************************************* ");
        // Handler Config Console Mode일 때 configMap 확인
    	if (NetConfigUtil.handlerConfigConsoleMode()) {
    		MapUtil.consolePrint(config.getConfigMap());
    	}
        return msgMap;
    }

    /**
     * Each step is wrapped on its own and passes its step code to doErrorProcess. Whether the next
     * step still runs after a failure depends on whether the error handler rethrows.
     */
    public Map<Object, Object> doProcess(MessageInstance instance, Map<Object, Object> msgMap) throws Throwable {
        try {
            msgMap = unpack(instance, msgMap);
        }
        catch (Throwable th) {
        	doErrorProcess(instance, msgMap, th, "1");
        }
        // 수동 거래의 경우 대응답 전문처리로 분기한다.
    	try {
	    	// The stored proxy response replaces executeService only when the transaction's flag
	    	// is "Y" and the boot active mode is "D" or "T". In any other mode the real service
	    	// runs even if the flag is set.
	    	if ("Y".equals(instance.getTrxMessage().getProxyResYn()) &&
	    			("D".equals(BootStrap.getActiveMode()) || "T".equals(BootStrap.getActiveMode()))) {
	        	msgMap = executeProxyService(instance, msgMap);
	    	} else {
	            msgMap = executeService(instance, msgMap);
	    	}
    	} catch (Throwable th) {
        	doErrorProcess(instance, msgMap, th, "2");
        }
    	try {
        	msgMap = pack(instance, msgMap);
        } catch (Throwable th) {
        	doErrorProcess(instance, msgMap, th, "3");
        }
    	return msgMap;
    }

    protected void doErrorProcess(MessageInstance instance, Map<Object, Object> msgMap, Throwable th, String step) 
    	throws Throwable {
    	// The error handler is looked up with both arguments null. The step code passed along
    	// tells it which phase failed.
    	BaseMsgErrorHandler errorHandler = MsgErrorHandlerFactory.getMsgErrorHandler(null, null);
    	errorHandler.handleException(instance, msgMap, th, step);
    }

    public Map<Object, Object> doPostProcess(MessageInstance instance, Map<Object, Object> msgMap) throws Exception {
        log.info(" ************* MESSAGE IN_HANDLER PROCESS END ************** ");
        return msgMap;
    }

    public abstract Map<Object, Object> unpack(MessageInstance instance, Map<Object, Object> msgMap) throws Exception;

    public abstract Map<Object, Object> executeService(MessageInstance instance, Map<Object, Object> msgMap) throws Exception;

    public abstract Map<Object, Object> pack(MessageInstance instance, Map<Object, Object> msgMap) throws Exception;

    /**
     * 대응답 데이터 조회 (= 전문 데이터)
     */
    protected Map<?, ?> getProxyResponseMap(MessageInstance instance, Map<Object, Object> msgMap) {
    	// 대응답 데이터 조회
    	byte[] proxyResData = instance.getTrxMessage().getProxyResData();
    	// Order matters here: the stored bytes are decompressed first, and the result is then
    	// parsed as JSON into a Map. Missing data, a decompression IOException and a parse
    	// IOException each become a SysException with its own message.
    	if (proxyResData == null) {
    		throw new SysException("대응답 데이터 미존재(null)");
    	}
    	// 대응답 데이터 압축 해제
    	byte[] decompressedData = null;
    	try {
    		decompressedData = CompressUtil.decompress(proxyResData);
    	} catch (IOException e) {
    		throw new SysException("대응답 데이터 압축해제 오류: " + e.toString());
    	}
    	// 대응답 JSON 데이터 Map 변환
    	Map<?, ?> proxyResMap = null;
    	try {
    		proxyResMap = JsonUtil.getObjectMapper().readValue(decompressedData, Map.class);
    	} catch (IOException e) {
    		throw new SysException("대응답 데이터 JSON 파싱 오류: " + e.toString());
    	}
    	return proxyResMap;
    }
    
    /**
     * 수동 거래 대응답 처리
     * @param instance
     * @param msgMap
     * @return Map<Object, Object>
     * @throws Exception
     */
    private Map<Object, Object> executeProxyService(MessageInstance instance, Map<Object, Object> msgMap) throws Exception {
    	TrxMessage trxMessage = instance.getTrxMessage();
    	log.info("# 수동 거래 대응답 처리 시작 (TRX_ID=" + trxMessage.getTrxId() + "|ORG_ID=" + trxMessage.getOrgId() + ")");
        // Every key of the proxy map is copied into msgMap, overwriting entries with the same key,
        // and pack then runs on the merged map.
        msgMap.putAll(getProxyResponseMap(instance, msgMap));
    	return msgMap;
    }

    /**
     * Health Check시 헤더 길이 및 UID 세팅
     * @param instance
     * @param msgMap
     * @param orgId
     * @throws Exception
     */
    public void setHeaderInfo(MessageInstance instance, Map<Object, Object> msgMap, String orgId) throws Exception {
		// Header length is set for every handler without health checking, and for health-check
		// handlers whose message is not a health message under the "healthCheckKey" setting. For a
		// health message the header is set only when "healthHeaderSetSkip" is false (default
		// true), and the UID is reset only when "healthUidReset" is true.
		if (isHealthCheckTrx()) {
    		String key = config.getValue("healthCheckKey");
    		boolean healthHeaderSkip = config.getBooleanValue("healthHeaderSetSkip", true); 
    		if (MessageUtil.isHealthMessage(msgMap, key, "O")) {
    			if (!healthHeaderSkip) setFixedHeaderInfo(msgMap, orgId);					// 1. 헬스헤더 셋팅
    			if (isHealthUidReset()) setHealthUid(instance, msgMap, orgId);		// 2.헬스전문 UID 셋팅
    		} else {
    			setFixedHeaderInfo(msgMap, orgId);					// 헤더 셋팅
    		}
		} else {
    		setFixedHeaderInfo(msgMap, orgId);					// 헤더 셋팅
		}
    }

}
