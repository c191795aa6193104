/*
 * Forwards an incoming message map to another transaction. It reads the target org and trx ids
 * from the map, rejects the call when either is empty, and returns whatever MessageClient.process
 * gives back for that target. A SysException passes through as thrown; any other Throwable is
 * logged and wrapped as ERS99999 with the original as its cause.
 */
package dlab.net.biz;

import dlab.core.biz.BaseBiz;
import dlab.core.exception.SysException;
import dlab.core.util.MapUtil;
import dlab.core.util.StringUtil;
import dlab.net.message.client.MessageClient;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@Component("defaultMessageBiz")
public class DefaultMessageBiz extends BaseBiz {

	private static final Logger log = LoggerFactory.getLogger(DefaultMessageBiz.class);

	@Override
	protected Map<Object, Object> execute(Map<Object, Object> msgMap) throws Exception {
		try {
			String orgId = MapUtil.getStr(msgMap, "_$bizOrgId");
			String messageId = MapUtil.getStr(msgMap, "me$$ageId");
			String trxId = MapUtil.getStr(msgMap, "_$bizTrxId");
			if (log.isInfoEnabled()) {
				log.info("orgId:{}, trxId:{}, messageId:{}", orgId, trxId, messageId);
				log.info(this.getClass().getSimpleName());
			}
			
			String targetOrgId = MapUtil.getStr(msgMap, "_$targetOrgId");
			String targetTrxId = MapUtil.getStr(msgMap, "_$targetTrxId");

			// If either id is missing or empty, the call fails with ERB10001 before anything is
			// sent, and the catch below rethrows it unchanged.
			if (!StringUtil.isNotEmpty(targetOrgId) || !StringUtil.isNotEmpty(targetTrxId)) {
				throw new SysException("ERB10001", "Target info error ::: orgId=[" + targetOrgId + "], trxId = [" + targetTrxId+"]");
			}
			
			// The map returned by the client replaces the incoming one, so the caller gets the
			// target's reply rather than its own input.
			msgMap = MessageClient.process(targetTrxId, targetOrgId, msgMap);
		} catch (SysException syse) {
			throw syse;
		} catch (Throwable th) {
			log.error("DefaultMessageBiz execcute error : " + th.getClass().getName() + ": " + th.getMessage(), th);
			throw new SysException("ERS99999", th.getMessage(), th);
		}
		return msgMap;
	}

	/**
	 * No proxy handling is done; the message is returned as given.
	 */
	@Override
	protected Map<Object, Object> executeProxy(Map<Object, Object> message) {
		return message;
	}

}
