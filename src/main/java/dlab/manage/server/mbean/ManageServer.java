/*
 * Registers a management MXBean, whose name and class come from the "management" property group,
 * with the platform MBean server, and serves it through a Jolokia HTTP agent. The single instance
 * is built when the class loads, and its constructor runs init(), so registration and server
 * creation happen once, before any caller gets the instance. service() must follow init() to start
 * the agent, and destroy() stops it. When init() skipped or failed, jolokiaServer stays null,
 * service() only logs, and destroy() does nothing.
 */
package dlab.manage.server.mbean;

import dlab.core.loader.BaseLoader;
import dlab.core.property.PropertyManager;
import dlab.core.util.LogUtil;
import dlab.core.util.StringUtil;
import dlab.manage.agent.mbean.ManagementMXBean;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jolokia.jvmagent.JolokiaServer;
import org.jolokia.jvmagent.JvmAgentConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jolokia Server Management
 */
public class ManageServer implements BaseLoader {

	private static final Logger log = LoggerFactory.getLogger(ManageServer.class);

	private static Object monitor = new Object();

	private static ManageServer instance = new ManageServer();

	private JolokiaServer jolokiaServer;

	private final String propertyKey = "management";

	/**
	 * Returns the instance created when the class loaded; init() has already run inside its
	 * constructor.
	 */
	public static ManageServer getInstance() {
		if (instance == null) {
			synchronized (monitor) {
				instance = new ManageServer();
			}
		}
		return instance;
	}

	private ManageServer() {
		try {
			// A failure here is only printed, which leaves a usable instance without a Jolokia
			// server.
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Initialize Jolokia Agent and Register MBean
	 * @see dlab.core.loader.BaseLoader#init()
	 */
	@Override
	public void init() {

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		String mbeanName = PropertyManager.getProperty(propertyKey, "agent_name");
		LogUtil.sys("### mbeanName : " + mbeanName);
		// Without agent_name nothing is registered and no server is created. A malformed name
		// makes ObjectName throw, and the catch below logs it.
		if (!StringUtil.isEmpty(mbeanName)) {
			String mbeanClazz = null;
			try {
				ObjectName name = new ObjectName(mbeanName);

				mbeanClazz = PropertyManager.getProperty(propertyKey, "agent_class");

				LogUtil.sys("### mbeanClass : " + mbeanClazz);
				// Registering MBean
				if (!StringUtil.isEmpty(mbeanClazz)) {
					// The class needs a public no-arg constructor and must implement
					// ManagementMXBean. If it does not, the instantiation or the cast throws into
					// the catch, and no server is created.
					ManagementMXBean mBean = (ManagementMXBean) Class.forName(mbeanClazz).newInstance();

					mbs.registerMBean(mBean, name);

					String agentPort = PropertyManager.getProperty(propertyKey, "MANAGEMENT_PORT", "50001");
					String contextPath = PropertyManager.getProperty(propertyKey, "MANAGEMENT_CONTEXT", "/dlabagent");
					// Bound to this instance's own MANAGEMENT_IP (the address other instances call), loopback by default.
					String agentHost = PropertyManager.getProperty(propertyKey, "MANAGEMENT_IP", "127.0.0.1");

					jolokiaServer = new JolokiaServer(
							new JvmAgentConfig("host=" + agentHost + ",port=" + agentPort + ",agentContext=" + contextPath), false);

				}
			} catch (Exception e) {
				log.error("Class loading error : " + mbeanClazz, e);
			}
		}
	}

	/*
	 * Jolokia Server Start
	 * @see dlab.core.loader.BaseLoader#service()
	 */
	public void service() {
		if (jolokiaServer != null) {
			jolokiaServer.start();
			LogUtil.sys("### MANAGEMENT SERVER INFO ### ");
			// The port is read back from the server after start rather than taken from the
			// property.
			LogUtil.sys("### PORT : " + jolokiaServer.getAddress().getPort());
			LogUtil.sys("### COTEXT : " + jolokiaServer.getServerConfig().getContextPath());
			LogUtil.sys("##############################");
		} else {
			LogUtil.sys("### MANAGEMENT SERVER NOT STARTED ### ");
		}
	}

	public void destroy() {
		if (jolokiaServer != null) {
			jolokiaServer.stop();
		}
	}

}
