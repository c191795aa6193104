package dlab.core.biz;

import dlab.core.config.ApplicationConfig;

import java.util.Map;

/**
 * Runs the biz bean named bizAppId (e.g. defaultMessageBiz, mockMessageBiz) on the request map.
 * bizType is not used for the choice: no rule for it is visible in the code.
 */
public class BizClient {

	private BizClient() {
	}

	public static Map<Object, Object> process(String bizType, String bizAppId, Map<Object, Object> map) throws Exception {
		BaseBiz biz = (BaseBiz) ApplicationConfig.getBean(bizAppId);
		return biz.execute(map);
	}
}
