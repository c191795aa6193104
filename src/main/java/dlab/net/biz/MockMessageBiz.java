/*
 * Answers a message without sending it anywhere. It hands the map to
 * MessageUtil.codeMessageValueSet with a key built from the caller's own org and trx ids, then
 * returns that same map. Errors follow the same rule as the forwarding biz: a SysException is
 * rethrown as is, and anything else is logged and wrapped as ERS99999.
 */
package dlab.net.biz;

import dlab.core.biz.BaseBiz;
import dlab.core.exception.SysException;
import dlab.core.util.MapUtil;
import dlab.net.message.util.MessageUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@Component("mockMessageBiz")
public class MockMessageBiz extends BaseBiz {

	private static final Logger log = LoggerFactory.getLogger(MockMessageBiz.class);

	@Override
	protected Map<Object, Object> execute(Map<Object, Object> msgMap) throws Exception {
		try {
			String orgId = MapUtil.getStr(msgMap, "_$bizOrgId");
			String messageId = MapUtil.getStr(msgMap, "me$$ageId");
			String trxId = MapUtil.getStr(msgMap, "_$bizTrxId");
			if (log.isInfoEnabled()) {
				log.info("### MockMessageBiz execute... ");
				log.info("###orgId:{}, trxId:{}, messageId:{}", orgId, trxId, messageId);
				log.info("### {}",this.getClass().getSimpleName());
			}
			// The key joins the two ids with an underscore, so orgId "ORG1" and trxId "TRX01" give
			// "ORG1_TRX01". A missing id turns into the text "null" in the key.
			MessageUtil.codeMessageValueSet(msgMap, orgId+"_"+trxId);
		} catch (SysException syse) {
			throw syse;
		} catch (Throwable th) {
			log.error("DefaultMessageBiz execcute error : " + th.getClass().getName() + ": " + th.getMessage(), th);
			throw new SysException("ERS99999", th.getMessage(), th);
		}
		return msgMap;
	}

	/**
	 * The proxy path leaves the message untouched.
	 */
	@Override
	protected Map<Object, Object> executeProxy(Map<Object, Object> message) {
		return message;
	}

}
