package dlab.core.biz;

import java.util.Map;

/**
 * Business logic called by BizClient; subclasses are Spring beans named by bizAppId.
 */
public abstract class BaseBiz {

	protected abstract Map<Object, Object> execute(Map<Object, Object> msgMap) throws Exception;

	protected abstract Map<Object, Object> executeProxy(Map<Object, Object> msgMap) throws Exception;
}
