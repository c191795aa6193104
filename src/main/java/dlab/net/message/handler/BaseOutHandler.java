/*
 * Skeleton for outbound handlers. doPreProcess copies the IDs and sets the map encoding, then
 * doProcess runs pack, then setUid and executeService, then unpack. In mode "D" or "T", a
 * transaction flagged for a proxy response skips setUid and executeService. Instead, the
 * decompressed stored response bytes are put under "me$$sage_receive" before unpack. Unlike the
 * inbound side, no step is wrapped in error handling, so exceptions propagate through process.
 */
package dlab.net.message.handler;

import dlab.core.boot.BootStrap;
import dlab.core.exception.SysException;
import dlab.core.model.db.trx.TrxMessage;
import dlab.core.util.CompressUtil;
import dlab.core.util.MapUtil;
import dlab.net.config.NetConfigUtil;
import dlab.net.core.context.MessageInstance;
import dlab.net.message.util.MessageUtil;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseOutHandler extends BaseMsgHandler {

    private static final Logger log = LoggerFactory.getLogger(BaseOutHandler.class);
    
    @Override
    public Map<Object, Object> doPreProcess(MessageInstance instance, Map<Object, Object> msgMap) throws Throwable {
        // 메시지 ID 정보
        orgId  = instance.getOrgId();
        messageId = instance.getMessageId();
        resMessageId  = instance.getResMessageId();
        stdMessageId = instance.getStdMessageId();
        stdResMessageId = instance.getStdResMessageId();
        // The encoding comes from the "encoding" setting, with UTF-8 by default. config must
        // already be set, because it is used without a null check.
        msgMap.put("me$$sage_encoding", config.getValue("encoding", "UTF-8"));
        log.info(" ************* MESSAGE OUT_HANDLER START ********************* ");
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

    public Map<Object, Object> doProcess(MessageInstance instance, Map<Object, Object> msgMap) throws Throwable {
        msgMap = pack(instance, msgMap);
        // The condition is the same as on the inbound side: flag "Y" and active mode "D" or "T".
        // pack still runs first, so the outgoing message is built even when a stored response
        // answers it.
        if ("Y".equals(instance.getTrxMessage().getProxyResYn()) &&
                ("D".equals(BootStrap.getActiveMode()) || "T".equals(BootStrap.getActiveMode()))) {
        	// 테스트, 개발모드에서 수동거래의 경우 가대응답 데이터 적용
        	msgMap = executeProxyService(instance, msgMap);
    	} else {
    		msgMap = setUid(instance, msgMap);
            msgMap = executeService(instance, msgMap);
    	}        
        msgMap = unpack(instance, msgMap);
        return msgMap;
    }
    
    /**
     * Hook that returns the map unchanged. Subclasses may override it to act before
     * executeService, and it is skipped on the proxy path.
     */
    public Map<Object, Object> setUid(MessageInstance instance, Map<Object, Object> msgMap) {
	return msgMap;
    }

    public Map<Object, Object> doPostProcess(MessageInstance instance, Map<Object, Object> msgMap) throws Throwable {
        log.info(" ************* MESSAGE OUT_HANDLER END ********************* ");
        return msgMap;
    }

    public abstract Map<Object, Object> pack(MessageInstance instance, Map<Object, Object> msgMap) throws Exception;

    public abstract Map<Object, Object> executeService(MessageInstance instance, Map<Object, Object> msgMap) throws Exception;

    public abstract Map<Object, Object> unpack(MessageInstance instance, Map<Object, Object> msgMap) throws Exception;

    /**
     * 가대응답 데이터 조회 (= 전문 데이터)
     * @param instance
     * @param msgMap
     * @return byte[] 가대응답 전문 데이터
     * @throws Exception
     */
    protected byte[] getProxyResponseData(MessageInstance instance, Map<Object, Object> msgMap) throws Exception {
    	// 대응답 데이터 조회
    	byte[] resData = instance.getTrxMessage().getProxyResData();
    	// Unlike the inbound proxy lookup, the decompressed bytes are returned raw rather than
    	// parsed as JSON. Null stored data or a decompression IOException becomes a SysException.
    	if (resData == null) {
    		throw new SysException("대응답 데이터 미존재(null)");
    	}

    	// 대응답 데이터 압축 해제
    	byte[] resSendData = null;
    	try {
    		resSendData = CompressUtil.decompress(resData);
    	} catch (IOException e) {
    		throw new SysException("대응답 데이터 압축해제 오류: " + e.toString());
    	}
    	return resSendData;
    }
    
    /**
     * 기동 거래 가대응답 처리
     * @param instance
     * @param msgMap
     * @return Map<Object, Object>
     * @throws Exception
     */
	private Map<Object, Object> executeProxyService(MessageInstance instance, Map<Object, Object> msgMap) throws Exception {
    	TrxMessage trxMessage = instance.getTrxMessage();
    	log.info("# 기동 거래 대응답 처리 시작 (TRX_ID=" + trxMessage.getTrxId() + "|ORG_ID=" + trxMessage.getOrgId() + ")");
        msgMap.put("me$$sage_receive", getProxyResponseData(instance, msgMap));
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
		if (log.isInfoEnabled()) log.info("### setHeaderInfo ----------------------");
		// This makes the same decision as the inbound version. Handlers without health checking,
		// and messages that are not health messages, always get the header length set. A health
		// message gets it only when healthHeaderSetSkip is false, and gets a UID reset only when
		// healthUidReset is true.
		if (isHealthCheckTrx()) {
			if (log.isInfoEnabled()) log.info("### isHealthCheckTrx : true");
    		String key = config.getValue("healthCheckKey");
    		boolean healthHeaderSkip = config.getBooleanValue("healthHeaderSetSkip", true); 
    		if (MessageUtil.isHealthMessage(msgMap, key, "O")) {
    			if (!healthHeaderSkip) setFixedHeaderInfo(msgMap, orgId);					// 1. 헬스헤더 셋팅
    			if (isHealthUidReset()) setHealthUid(instance, msgMap, orgId);		// 2.헬스전문 UID 셋팅
    		} else {
    			setFixedHeaderInfo(msgMap, orgId);					// 헤더 셋팅
    		}
		} else {
			if (log.isInfoEnabled()) log.info("### isHealthCheckTrx : false -> setFixedHeaderInfo ");
			setFixedHeaderInfo(msgMap, orgId);
		}
	}

}
