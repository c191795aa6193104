/*
 * Tracks the connection state of registered gateways and records it as monitor history. register
 * fills a shared gateway map. A periodic task counts connections or listeners for each gateway and
 * turns each result into a record through updateStatus. It stores each record by gateway key and
 * offers all stored records to an asynchronous log queue. This task is skipped on instances named
 * in an exclusion setting. A second scheduler, enabled only on instances named in configuration,
 * deletes gateway history older than a cutoff. checkStatus and checkConnection refresh and queue a
 * single gateway on demand.
 */
package dlab.manage.monitor.gateway;

import com.fasterxml.jackson.core.JsonProcessingException;

import dlab.core.boot.BootStrap;
import dlab.core.config.ApplicationConfig;
import dlab.core.model.db.monitor.MonitorHis;
import dlab.core.property.PropertyManager;
import dlab.core.queue.AsyncQueueManager;
import dlab.core.service.db.monitor.MonitorHisService;
import dlab.core.util.DateUtil;
import dlab.core.util.JsonUtil;
import dlab.core.util.StringUtil;
import dlab.net.gateway.BaseGateway;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayMonitor {
	
	private static final Logger log = LoggerFactory.getLogger(GatewayMonitor.class);
	
	/**
	 * The check and the delete each have their own one-thread scheduler, so a slow delete does not
	 * delay the checks.
	 */
	private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	
	private static ScheduledExecutorService deleteScheduler = Executors.newScheduledThreadPool(1);
	
	/**
	 * Keyed by gateway key. Registering a gateway with the same key again replaces the earlier
	 * one.
	 */
	private static Map<String, BaseGateway> gatewayMap = new ConcurrentHashMap<String, BaseGateway>();
	/**
	 * Holds the latest record for each gateway key. This class only puts into it, so every run
	 * re-queues the last record of each gateway seen so far.
	 */
	private static Map<String, MonitorHis> monitorMap = new ConcurrentHashMap<String, MonitorHis>();
	
	private static GatewayMonitor instance = new GatewayMonitor();
	
	private static Object _monitor = new Object();
	
	MonitorHisService monitorHisService;
	
	public static GatewayMonitor getInstance(){
		if(instance == null){
			synchronized(_monitor){
				instance = new GatewayMonitor();
			}
		}
		
		return instance;
	}
	
	private GatewayMonitor(){
		
	}
	
	public void init(){
		log.info("GatewayMonitor init...");
		
		monitorGateway();
		
		deleteGatewayMonitor();
	}
	
	private void monitorGateway(){
		// This check runs everywhere except on instances listed in
		// MONITOR_GATEWAY_EXCEPT_INSTANCE. With a non-db property type, the list is not read and
		// the check runs.
		if(monitorExceptInstance()){
			return;
		}
		
		// Defaults to 10 minutes between runs. The first run starts one minute after init.
		int schedulePeriod = getCheckUpdatePeriod();
		
		scheduler.scheduleAtFixedRate(() -> {
			if (log.isInfoEnabled()) {
				log.info("GatewayMonitor start...");
			}
			boolean MONITOR_GATEWAY_MODE = PropertyManager.getBooleanProperty("management", "MONITOR_GATEWAY_MODE", "false");
			
			if (MONITOR_GATEWAY_MODE) {
				if (log.isInfoEnabled()) {
					log.info("GatewayMonitor gateway count : {}", gatewayMap.size());
				}
				// Every exception is caught per gateway, so one failing gateway neither skips the rest
				// nor ends the scheduled runs.
				for(Map.Entry<String, BaseGateway> entry : gatewayMap.entrySet()){
					try{
						BaseGateway gateway = entry.getValue();
						
						int count = 0;
						
						if(gateway != null){
									
							// Connectors report open connections and listeners report listen
							// count. A gateway that is neither keeps a count of 0.
							if(gateway.isConnector() || gateway.isConnectorListener()){
								count = gateway.getConnectionCount();
							}else if(gateway.isListener()){
								count = gateway.getListenCount();
							}
							updateStatus(gateway, count);
						}
					}catch(Exception e){
						log.error("GatewayMonitor count check error : {}", e.getMessage(), e);
					}
				}
				
				// Queues records from all gateways in monitorMap, including those whose records
				// were not updated in this run.
				boolean MONITOR_GATEWAY_DB_MODE = PropertyManager.getBooleanProperty("management", "MONITOR_GATEWAY_DB_MODE", "true");
				
				if(MONITOR_GATEWAY_DB_MODE){
					for(Map.Entry<String, MonitorHis> entry : monitorMap.entrySet()){
						MonitorHis monitorHis = entry.getValue();
						
						// The result of offer is ignored, so a record the queue refuses is
						// dropped.
						AsyncQueueManager.getInstance().getMonitorHisLogQueue().offer(monitorHis);
					}
				}
			}
			if (log.isInfoEnabled()) {
				log.info("GatewayMonitor end...");
			}
		}, 1, schedulePeriod, TimeUnit.MINUTES);
	}
	
	private void deleteGatewayMonitor(){
		// Unlike the check, the delete runs only on instances listed in MONITOR_DB_GW_INSTANCE,
		// and only with a db property type.
		if(!deleteInstance()){
			return;
		}
		
		int schedulePeriod = getCheckDeletePeriod();
		
		deleteScheduler.scheduleAtFixedRate(() -> {
			if (log.isInfoEnabled()) {
				log.info("GatewayMonitor start...");
			}
			boolean MONITOR_DB_GW_MODE = PropertyManager.getBooleanProperty("management", "MONITOR_DB_GW_MODE", "true");
			
			if (MONITOR_DB_GW_MODE) {
				// With the default of 10, the cutoff is today minus 10 days, with 000000 appended
				// as the time of day.
				int deletePeriod = getDeletePeriod();
				log.info("deletePeriod : {}", deletePeriod);
				
				String today = DateUtil.getToday();
				String deleteDate = DateUtil.getDateAdd(today, deletePeriod);
				String deleteYmd = deleteDate + "000000";
				
				if (log.isInfoEnabled()) {
					log.info("deleteYmd : {}", deleteYmd);
				}
				
				MonitorHis monitorHis = new MonitorHis();
				
				// Uses the same key and default as the type set in updateStatus, so the delete is
				// limited to records of that type.
				String monitorType = PropertyManager.getProperty("management", "MONITOR_GATEWAY_ID", "GW");
				
				monitorHis.setLogDtime(deleteYmd);
				monitorHis.setMonitorType(monitorType);
				
				if(monitorHisService == null){
					monitorHisService = (MonitorHisService) ApplicationConfig.getBean("monitorHisService");
				}
				
				boolean result = monitorHisService.deleteMonitorData(monitorHis);
				if (result) {
					log.info("success delete MonitorHis Gateway data");
				}
			}
			if (log.isInfoEnabled()) {
				log.info("GatewayMonitor end...");
			}
		}, 1, schedulePeriod, TimeUnit.MINUTES);
	}
	
	public void updateStatus(BaseGateway gateway, int count){
		boolean isError = false;
		// The id and the type below both read MONITOR_GATEWAY_ID. When it is set they hold the
		// same value. When it is unset they fall back to GW_MON and GW.
		String monitorId = PropertyManager.getProperty("management", "MONITOR_GATEWAY_ID", "GW_MON");
		
		
		String monitorType = PropertyManager.getProperty("management", "MONITOR_GATEWAY_ID", "GW");
		
		if(gateway.isConnector() || gateway.isConnectorListener()){
			if(gateway.isTcp() && gateway.usePooling()){
				// a pooled TCP connector without connections counts as an error
				if(count == 0 || gateway.isError()){
					isError = true;
				}
			}else{
				// Connectors other than pooled TCP are judged by the gateway's error flag alone.
				if(gateway.isError()){
					isError = true;
				}	
			}
		}else if(gateway.isListener()){
			if(gateway.isError() == true){
				isError = true;
			}
		}
		
		MonitorHis monitorHis = new MonitorHis();
		monitorHis.setMonitorId(monitorId);
		monitorHis.setMonitorName(monitorId);
		monitorHis.setMonitorType(monitorType);
		// E marks an error and N marks normal. The condition text below follows the same choice.
		monitorHis.setMonitorStatus((isError)?"E":"N");
		monitorHis.setTargetId(gateway.getGwId());
		monitorHis.setTargetName(gateway.getGwName());
		monitorHis.setSubTargetId(gateway.getSystemId());
		monitorHis.setTargetCount(count);
		monitorHis.setInstanceId(BootStrap.getInstanceId());
		monitorHis.setConditionDesc((isError)?"Error":"Normal");
		// The timestamp is the gateway's last transaction time, not the time of this check.
		monitorHis.setLogDtime(DateUtil.getDateFormat(gateway.getLastTrxTime(), "yyyyMMddHHmmss"));

		// Replaces any earlier record for this gateway, so only the newest state is kept.
		monitorMap.put(gateway.getGatewayKey(), monitorHis);
	}
	
	private boolean monitorExceptInstance(){
		boolean isInstance = false;
		String type = BootStrap.getPropertyType();
		
		if("db".equalsIgnoreCase(type)){
			String monitorInstance = PropertyManager.getProperty("management", "MONITOR_GATEWAY_EXCEPT_INSTANCE", "");
			
			if(StringUtil.isNotEmpty(monitorInstance)){
				String instanceId = BootStrap.getInstanceId();
				// Substring match: any configured value that contains this instance id excludes
				// the instance.
				int index = monitorInstance.indexOf(instanceId);
				
				if(index > -1){
					isInstance = true;
				}
			}
		}
		return isInstance;
	}
	
	private boolean deleteInstance(){
		boolean isInstance = false;
		String type = BootStrap.getPropertyType();
		if("db".equalsIgnoreCase(type)){
			String monitorInstance = PropertyManager.getProperty("management", "MONITOR_DB_GW_INSTANCE", "");
			
			if(StringUtil.isNotEmpty(monitorInstance)){
				String instanceId = BootStrap.getInstanceId();
				int index = monitorInstance.indexOf(instanceId);
				
				if(index > -1){
					isInstance = true;
				}
			}
		}
		return isInstance;
	}
	
	private int getCheckUpdatePeriod(){
		return PropertyManager.getIntProperty("management", "MONITOR_GATEWAY_PERIOD", 10);
	}
	
	private int getCheckDeletePeriod(){
		// 1440 minutes, so the delete runs once a day by default.
		return PropertyManager.getIntProperty("management", "MONITOR_DB_GW_AGENT_PERIOD", 1440);
	}
	
	private int getDeletePeriod(){
		String deletePeriod = PropertyManager.getProperty("management", "MONITOR_DB_GW_PERIOD", "10");
		// Turns the retention in days into a negative offset, for example 10 becomes -10. A
		// non-numeric value throws inside the delete task.
		deletePeriod = "-" + deletePeriod;
		return Integer.parseInt(deletePeriod);
	}
	
	public void destroy(){
		
		// Both schedulers are static, so after shutdown a later init cannot schedule on them
		// again.
		if(scheduler != null){
			scheduler.shutdown();
		}
		
		if(deleteScheduler != null){
			deleteScheduler.shutdown();
		}
	}
	
	public void register(BaseGateway gateway){
		// Also used to replace a gateway: a second call with the same key overwrites the entry.
		gatewayMap.put(gateway.getGatewayKey(), gateway);
	}
	
	public String getGatewayMonitorHisInfo() throws JsonProcessingException{
		
		// Serializes the whole record map, keyed by gateway key, to JSON.
		return JsonUtil.getJsonStringFromObject(monitorMap);
	}
	
	/**
	 * Refreshes one gateway's record and, when DB mode is on, queues it right away instead of
	 * waiting for the periodic run. Any exception is logged and not rethrown.
	 */
	public void checkStatus(BaseGateway gateway, boolean isError){
		
		String monitorId = PropertyManager.getProperty("management", "MONITOR_GATEWAY_ID", "GW_MON");
		
		String monitorType = PropertyManager.getProperty("management", "MONITOR_GATEWAY_ID", "GW");
		
		int count = 0;
		try{
			if(gateway != null){
				if(gateway.isConnector() || gateway.isConnectorListener()){
					count = gateway.getConnectionCount();
				}else if(gateway.isListener()){
					count = gateway.getListenCount();
				}
				updateStatus(gateway, count);
			}
			
			boolean MONITOR_GATEWAY_DB_MODE = PropertyManager.getBooleanProperty("management", "MONITOR_GATEWAY_DB_MODE", "true");
			
			if(MONITOR_GATEWAY_DB_MODE){
				
				// Takes the record that updateStatus has just stored under this key.
				MonitorHis monitorHis = monitorMap.get(gateway.getGatewayKey());
				
				AsyncQueueManager.getInstance().getMonitorHisLogQueue().offer(monitorHis);
			}
		}catch(Exception e){
			log.error("GatewayMonitor.checkStatus error : {}", e.getMessage(), e);
		}
	}
	
	/**
	 * Does the same as checkStatus but also returns the count. The count is 0 for a null gateway,
	 * for a gateway that is neither connector nor listener, or if reading it throws.
	 */
	public int checkConnection(BaseGateway gateway, boolean isError){
		
		int count = 0;
		try{
			if(gateway != null){
				if(gateway.isConnector() || gateway.isConnectorListener()){
					count = gateway.getConnectionCount();
				}else if(gateway.isListener()){
					count = gateway.getListenCount();
				}
				updateStatus(gateway, count);
			}
			
			boolean MONITOR_GATEWAY_DB_MODE = PropertyManager.getBooleanProperty("management", "MONITOR_GATEWAY_DB_MODE", "true");
			
			if(MONITOR_GATEWAY_DB_MODE){
				
				MonitorHis monitorHis = monitorMap.get(gateway.getGatewayKey());
				
				AsyncQueueManager.getInstance().getMonitorHisLogQueue().offer(monitorHis);
			}
		}catch(Exception e){
			log.error("GatewayMonitor.checkStatus error : {}", e.getMessage(), e);
		}
		return count;
	}
	
	/**
	 * Returns the live shared map, so changes made by callers affect the periodic check.
	 */
	public static Map<String, BaseGateway> getGatewayMap() {
		return gatewayMap;
	}

	/**
	 * Returns the live record map that the periodic task and getGatewayMonitorHisInfo read.
	 */
	public static Map<String, MonitorHis> getMonitorMap() {
		return monitorMap;
	}

}
