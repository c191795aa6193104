/*
 * Periodically deletes old error-history rows, but only on instances named in configuration. init
 * checks whether this instance is named. If it is, init schedules a task on a one-thread
 * scheduler. On each run, if the DB error mode flag is on, the task computes a cutoff some days
 * back and asks the error-history service to delete using that cutoff. The service bean is looked
 * up on the first run and kept in a field. destroy shuts the shared scheduler down.
 */
package dlab.manage.monitor.error;

import dlab.core.boot.BootStrap;
import dlab.core.config.ApplicationConfig;
import dlab.core.model.db.error.ErrorHis;
import dlab.core.property.PropertyManager;
import dlab.core.service.db.error.ErrorHisService;
import dlab.core.util.DateUtil;
import dlab.core.util.StringUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorHisMonitor {
	
	private static final Logger log = LoggerFactory.getLogger(ErrorHisMonitor.class);
	
	/**
	 * Static and used by the single instance. After destroy shuts it down, it rejects any new
	 * schedule.
	 */
	private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	
	private static ErrorHisMonitor instance = new ErrorHisMonitor();
	
	private static Object _monitor = new Object();
	
	ErrorHisService errorHisService;
	
	public static ErrorHisMonitor getInstance(){
		if(instance == null){
			synchronized(_monitor){
				instance = new ErrorHisMonitor();
			}
		}
		
		return instance;
	}
	
	private ErrorHisMonitor(){
		
	}
	
	public void init(){
		log.info("ErrorHisMonitor init...");
		
		if (!monitorInstance()) {
			return;
		}
		
		// Period is in minutes and defaults to 1440, so the task runs once a day. The first run
		// starts 10 minutes after init.
		int schedulePeriod = getPeriod();
		
		scheduler.scheduleAtFixedRate(() -> {
			if (log.isInfoEnabled()) {
				log.info("ErrorHisMonitor start...");
			}
			// The flag is read on every run, so changing it takes effect without rescheduling.
			boolean MONITOR_DB_ERR_MODE = PropertyManager.getBooleanProperty("management", "MONITOR_DB_ERR_MODE", "true");
			
			if (MONITOR_DB_ERR_MODE) {
				int deletePeriod = getDeletePeriod();
				log.info("deletePeriod : {}", deletePeriod);
				
				String today = DateUtil.getToday();
				// With the default of 30, getDeletePeriod returns -30, so the cutoff is today
				// minus 30 days.
				String deleteDate = DateUtil.getDateAdd(today, deletePeriod);
				// Appending 000000 adds a zero time of day to the cutoff date.
				String deleteYmd = deleteDate + "000000";
				
				if (log.isInfoEnabled()) {
					log.info("deleteYmd : {}", deleteYmd);
				}
				
				ErrorHis errorHis = new ErrorHis();
				errorHis.setErrorOccurDtime(deleteYmd);
				
				// The service is fetched from the application context on the first run and reused
				// on later runs.
				if(errorHisService == null){
					errorHisService = (ErrorHisService) ApplicationConfig.getBean("errorHisService");
				}
				
				boolean result = errorHisService.delete(errorHis);
				if (result) {
					log.info("success delete ErrorHis data");
				}
			}
			if (log.isInfoEnabled()) {
				log.info("ErrorHisMonitor end...");
			}
		}, 10, schedulePeriod, TimeUnit.MINUTES);
	}
	
	private boolean monitorInstance(){
		boolean isInstance = false;
		String type = BootStrap.getPropertyType();
		
		// Only a db property type can enable the purge. Any other type returns false.
		if("db".equalsIgnoreCase(type)){
			String monitorInstance = PropertyManager.getProperty("management", "MONITOR_DB_ERR_INSTANCE", "");
			
			if(StringUtil.isNotEmpty(monitorInstance)){
				String instanceId = BootStrap.getInstanceId();
				// This is a substring match: the id only has to appear somewhere in the configured
				// value, so an id contained inside a longer id also matches.
				int index = monitorInstance.indexOf(instanceId);
				
				if(index > -1){
					isInstance = true;
				}
			}
		}
		return isInstance;
	}
	
	private int getDeletePeriod(){
		String deletePeriod = PropertyManager.getProperty("management", "MONITOR_DB_ERR_PERIOD", "30");
		// The minus sign turns the configured day count into a negative offset, for example 30
		// becomes -30. A value that is not a plain number makes parseInt throw inside the
		// scheduled task, and that stops later runs.
		deletePeriod = "-" + deletePeriod;
		return Integer.parseInt(deletePeriod);
	}
	
	private int getPeriod(){
		return PropertyManager.getIntProperty("management", "MONITOR_DB_ERR_AGENT_PERIOD", (60 * 24));
	}
	
	public void destroy(){
		
		if(scheduler != null){
			scheduler.shutdown();
		}
	}

}
