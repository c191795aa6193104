package dlab.core.boot;

import dlab.core.code.CodeManager;
import dlab.core.pool.threadpool.ThreadPoolManager;
import dlab.core.property.PropertyManager;
import dlab.core.queue.AsyncQueueManager;
import dlab.manage.monitor.MonitorManager;
import dlab.manage.server.mbean.ManageServer;
import dlab.net.gateway.service.GatewayLoader;
import dlab.net.message.MessageStructurePool;
import dlab.net.message.loader.MessageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * Instance settings (system property, else environment variable of the same name) and the start/stop
 * of the runtime. As a SmartLifecycle below the web server's phase (Integer.MAX_VALUE - 1) it starts
 * after all singletons exist and before Tomcat answers, and stops after Tomcat.
 */
@Component
public class BootStrap implements SmartLifecycle {

	private static final Logger log = LoggerFactory.getLogger(BootStrap.class);

	private static final int PHASE = Integer.MAX_VALUE - 100;

	/** Config home: properties/ and META-INF/config/** (default: working directory). */
	public static String DLAB_CONFIG_HOME = value("DLAB_CONFIG_HOME", System.getProperty("user.dir"));

	private volatile boolean running;

	public static String getInstanceId() {
		return value("DLAB_INSTANCE_ID", "");
	}

	/** file | yml | db */
	public static String getPropertyType() {
		return value("DLAB_PROPERTY_TYPE", "file");
	}

	/** D (dev) or T (test) turn on proxy replies; anything else is real processing. */
	public static String getActiveMode() {
		return value("DLAB_ACTIVE_MODE", "");
	}

	private static String value(String name, String def) {
		String value = System.getProperty(name);
		if (value == null || value.isEmpty()) {
			value = System.getenv(name);
		}
		return (value == null || value.isEmpty()) ? def : value;
	}

	@Override
	public void start() {
		if (getInstanceId().isEmpty()) {
			throw new IllegalStateException("DLAB_INSTANCE_ID IS NOT SET");
		}
		log.info("### BootStrap start : instanceId={}, propertyType={}, activeMode={}, configHome={}",
				getInstanceId(), getPropertyType(), getActiveMode(), DLAB_CONFIG_HOME);
		try {
			PropertyManager.load();
			CodeManager.getInstance().load();
			AsyncQueueManager.getInstance().start();
			MessageLoader.getInstance().init();
			MessageStructurePool.getInstance().init();
			GatewayLoader.getInstance().init();
			MonitorManager.getInstance().init();
			ManageServer.getInstance().service();
		} catch (RuntimeException e) {
			// Spring does not call stop() after a failed start: release what already runs
			log.error("### BootStrap start error : " + e.getMessage(), e);
			stop();
			throw e;
		}
		running = true;
		log.info("### BootStrap start 완료");
	}

	@Override
	public void stop() {
		log.info("### BootStrap stop");
		step("ManageServer", () -> ManageServer.getInstance().destroy());
		step("MonitorManager", () -> MonitorManager.getInstance().destroy());
		step("GatewayLoader", () -> GatewayLoader.getInstance().destroy());
		step("MessageLoader", () -> MessageLoader.getInstance().destroy());
		step("AsyncQueueManager", () -> AsyncQueueManager.getInstance().stop());
		step("ThreadPoolManager", () -> ThreadPoolManager.getInstance().shutdownAll());
		running = false;
	}

	private void step(String name, Runnable action) {
		try {
			action.run();
		} catch (Throwable t) {
			log.error("### " + name + " stop error : " + t.getMessage(), t);
		}
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public int getPhase() {
		return PHASE;
	}
}
