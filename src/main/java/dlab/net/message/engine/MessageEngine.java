/*
 * Runs an outgoing ("O") message for an institution and transaction. It first looks the
 * transaction up in the shared MessageCoreContext map and rejects it if it is unknown or stopped.
 * It then asks MsgHandlerFactory for an out handler chosen by the transaction's type, fetches the
 * message instance and makes sure it has a UID before handing the instance and the data map to the
 * handler. Validation runs before any logging or instance lookup, so a bad transaction id fails
 * with a SysException before any handler work.
 */
package dlab.net.message.engine;

import dlab.core.boot.BootStrap;
import dlab.core.exception.SysException;
import dlab.core.model.db.trx.Trx;
import dlab.core.util.DateUtil;
import dlab.core.util.StringUtil;
import dlab.core.util.UidGenerator;
import dlab.net.core.context.MessageCoreContext;
import dlab.net.core.context.MessageInstance;
import dlab.net.message.handler.BaseMsgHandler;
import dlab.net.message.handler.BaseOutHandler;
import dlab.net.message.handler.MsgHandlerFactory;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageEngine {
   
	private static final Logger log = LoggerFactory.getLogger(MessageEngine.class);
	
	/**
	 * 송신(O) 전문 처리
	 * 
	 * @param orgId
	 * @param trxId
	 * @param msgMap
	 * @return
	 * @throws Throwable
	 */
	public static Map<Object, Object> processOut (String orgId, String trxId, Map<Object, Object> msgMap) throws Throwable {

		String ioType = "O";
		
		// createMsgHandler calls getValidTrxInfo first, so an unknown or stopped transaction
		// throws here. The cast assumes the factory returns a BaseOutHandler.
		BaseOutHandler outHandler = (BaseOutHandler) createMsgHandler(orgId, trxId, ioType);
		
		log.info(" ************* MESSAGE ENGINE START ************** ");
		log.info(" *** 기관 ID : " + orgId);
		log.info(" *** 거래 ID : " + trxId);
		log.info(" *** 핸들러크래스 : " + outHandler.toString());
		log.info(" ************************************************************* ");
		
		MessageInstance messageInstance = MessageCoreContext.getInstance().getMessageInstance(orgId, trxId, ioType);	

		// An instance that already has a UID keeps it. Otherwise a non-empty "_$UID" entry in the
		// map is used. Failing that, a UID is built from the current yyyyMMddHHmmss timestamp, the
		// boot instance id and UidGenerator.nextUID10().
		if(StringUtil.isEmpty(messageInstance.getUid())){
			if (StringUtil.isEmpty(msgMap.get("_$UID"))) {
				messageInstance.setUid(DateUtil.getTodayYyyyMMddHHmmss() + BootStrap.getInstanceId() + UidGenerator.nextUID10());
			} else { // UID가 정의되지 않았으면 메시지 전달받은 UID를 설정한다.
				messageInstance.setUid((String) msgMap.get("_$UID"));
			}
		}

		return outHandler.process(messageInstance, msgMap);
	}


	/**
	 * 메시지 핸들러 클래스 생성
	 * 
	 * @param orgId
	 * @param trxId
	 * @param ioType
	 * @return
	 * @throws Exception
	 */
	private static BaseMsgHandler createMsgHandler(String orgId, String trxId, String ioType) throws Exception
	{
		Trx trx = getValidTrxInfo(trxId);
		return MsgHandlerFactory.getOutHandler(orgId, trx.getTrxType(), ioType);
	}

	/**
	 * 사용할 수 있는 거래인지 체크
	 * 
	 * @param trxId
	 * @return
	 */
	private static Trx getValidTrxInfo(String trxId)
	{
		Trx trx = MessageCoreContext.getInstance().getTrxMap().get(trxId);
		if (trx == null)
		{
			throw new SysException("ERM00003", "거래 정보를 찾을 수 없습니다.(TRX_ID=" + trxId + ")");
		}
		
		// Only the exact value "Y" marks a stopped transaction; null or any other value lets it
		// through.
		if("Y".equals(trx.getTrxStopYn()))
		{
			throw new SysException("ERM00004", "거래가 사용중지 상태입니다.(TRX_ID=" + trxId + "|TRX_NAME=" + trx.getTrxName() + ")");
		}
		
		return trx;
	}

}
