/*
 * Starts and stops four monitor singletons as one group. init calls each monitor's init, and
 * destroy calls each monitor's destroy. This class keeps no other state of its own.
 */
package dlab.manage.monitor;

import dlab.manage.monitor.error.ErrorHisMonitor;
import dlab.manage.monitor.gateway.GatewayMonitor;
import dlab.manage.monitor.message.MessageInstanceMonitor;
import dlab.manage.monitor.system.SystemMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorManager {
	
	private static final Logger log = LoggerFactory.getLogger(MonitorManager.class);
	
	private static MonitorManager instance = new MonitorManager();
	
	private static Object _monitor = new Object();
	
	/**
	 * The field is built when the class loads, so callers normally get that same object back.
	 */
	public static MonitorManager getInstance(){
		if(instance == null){
			synchronized(_monitor){
				instance = new MonitorManager();
			}
		}
		
		return instance;
	}
	
	private MonitorManager(){
		
	}
	
	/**
	 * The monitors start in this order. SystemMonitor comes last, after the message, error-history
	 * and gateway monitors.
	 */
	public void init(){
		MessageInstanceMonitor.getInstance().init();
		ErrorHisMonitor.getInstance().init();
		GatewayMonitor.getInstance().init();
		
		SystemMonitor.getInstance().init();
	}
	
	public void destroy(){
		MessageInstanceMonitor.getInstance().destroy();
		ErrorHisMonitor.getInstance().destroy();
		GatewayMonitor.getInstance().destroy();
		SystemMonitor.getInstance().destroy();
	}

}
