/*
 * Triggers reloads of runtime caches for properties, codes, services, message structures,
 * transactions, listener-transaction mappings and the batch application, each delegating to a
 * manager. Ids such as groupId, serviceId, messageId and orgId are read from params as given, so a
 * missing key passes null on.
 */
package dlab.manage.common;

import dlab.core.code.CodeManager;
import dlab.core.config.ApplicationConfig;
import dlab.core.property.PropertyManager;
import dlab.core.service.SvcComponentManager;
import dlab.net.core.context.MessageCoreContext;
import dlab.net.message.MessageStructurePool;

import java.lang.reflect.Method;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@Component
public class Reloader {
	private static final Logger log = LoggerFactory.getLogger(Reloader.class);

	public void reloadPropertyAll(Map<String, String> params) throws Exception {
		PropertyManager.reload();
	}

	public void reloadProperty(Map<String, String> params) throws Exception {
		String groupId = params.get("groupId");
		PropertyManager.reloadGroup(groupId);
	}

	public void reloadCodeAll(Map<String, String> params) throws Exception {
		CodeManager.reload();
	}

	public void reloadServiceAll(Map<String, String> params) throws Exception {
		SvcComponentManager.reload();
	}

	public void reloadService(Map<String, String> params) throws Exception {
		String serviceId = params.get("serviceId");
		SvcComponentManager.reloadService(serviceId);
	}

	public void reloadMessageAll(Map<String, String> params) throws Exception {
		// The instance is obtained first and its result discarded before the static reload;
		// reloadTrxAll follows the same pattern.
		MessageStructurePool.getInstance();
		MessageStructurePool.reloadMessageAll();
	}

	public void reloadMessage(Map<String, String> params) throws Exception {
		String messageId = params.get("messageId");
		String orgId = params.get("orgId");
		MessageStructurePool.reloadMessage(orgId, messageId);
	}

	public void reloadTrxAll(Map<String, String> params) throws Exception {
		MessageCoreContext.getInstance();
		MessageCoreContext.reloadTrxAll();
	}

	public void reloadListenerTrx(Map<String, String> params) throws Exception {
		MessageCoreContext.getInstance().reloadListenerTrx();
	}

	public void reloadBatchApp(Map<String, String> params) throws Exception {
		// The batch manager is looked up by bean name, and its public no-argument reloadBatch is
		// invoked by reflection. Any failure, including a missing method or an exception inside
		// reloadBatch wrapped in InvocationTargetException, is logged at info level and rethrown
		// unchanged.
		Object obj = ApplicationConfig.getBean("batchManager");
		try {
			Class<?> clazz = obj.getClass();
			Method method = clazz.getMethod("reloadBatch");
			method.invoke(obj);
		}
		catch (Exception e) {
			log.info("Batch APP 리로드 수행 중 오류발생");
			throw e;
		}
	}
}
