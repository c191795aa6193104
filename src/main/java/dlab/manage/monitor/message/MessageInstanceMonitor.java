/*
 * Deletes message instance log records older than a configured number of days, on a schedule, and
 * only on instances named in the management property MONITOR_DB_MSG_INSTANCE when properties come
 * from the database. One static single-thread scheduler, created when the class loads, runs the
 * task that init schedules, and destroy shuts that scheduler down. Each run rereads the mode and
 * retention properties, builds a cutoff timestamp and hands it in a MessageInstanceLog to the
 * service bean, which is fetched from ApplicationConfig on first use.
 */
package dlab.manage.monitor.message;

import dlab.core.boot.BootStrap;
import dlab.core.config.ApplicationConfig;
import dlab.core.model.db.message.MessageInstanceLog;
import dlab.core.property.PropertyManager;
import dlab.core.service.db.message.MessageInstanceService;
import dlab.core.util.DateUtil;
import dlab.core.util.StringUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Message DB 자동 삭제 처리
 */
@Slf4j
public class MessageInstanceMonitor {

    private static ScheduledExecutorService scheduler;
    private static MessageInstanceMonitor instance;
    private static Object monitor = new Object();
    // service
    MessageInstanceService messageInstanceService;

    public static MessageInstanceMonitor getInstance() {
        if (instance == null) {
            synchronized (monitor) {
                instance = new MessageInstanceMonitor();
            }
        }
        return instance;
    }

    static {
        // Created at class load, so the scheduler exists before init or destroy is called; after
        // destroy it is not recreated, and a later init would be rejected by the shut-down
        // executor.
        scheduler = Executors.newScheduledThreadPool(1);
        instance = new MessageInstanceMonitor();
    }

    private MessageInstanceMonitor() {}

    public void init() {
        log.info("MessageInstanceMonitor init...");
        if (!monitorInstance()) {
            return;
        }
        int schedulePeriod = getPeriod();
        // The first run comes 10 minutes after init, then every schedulePeriod minutes (default
        // 1440, once a day); a zero or negative period makes scheduleAtFixedRate throw
        // IllegalArgumentException here.
        scheduler.scheduleAtFixedRate(() -> {
            if (log.isInfoEnabled()) {
                log.info("MessageInstanceMonitor start...");
            }

            // Checked on every run, so deletion can be switched off through the property without
            // rescheduling the task.
            if (PropertyManager.getBooleanProperty("management", "MONITOR_DB_MSG_MODE", "true")) {
                // 삭제 간격 일자에서 날짜 변환
                int deletePeriod = getDeletePeriod();
                log.info("deletePeriod : {}", deletePeriod);
                String today = DateUtil.getToday();
                // With the default retention "30", getDeletePeriod returns -30, so the cutoff date
                // is 30 days back with "000000" appended as the time part.
                String deleteYmd = DateUtil.getDateAdd(today, deletePeriod) +"000000";
                if (log.isInfoEnabled()) {
                    log.info("deleteYmd : {}", deleteYmd);
                }

                MessageInstanceLog messageInstanceLog = new MessageInstanceLog();
                messageInstanceLog.setLogDtime(deleteYmd);
                // Looked up lazily on the scheduler thread and then cached in the field for later
                // runs.
                if (messageInstanceService == null) {
                    messageInstanceService = (MessageInstanceService) ApplicationConfig.getBean("messageInstanceService");
                }
                boolean result = messageInstanceService.delete(messageInstanceLog);
                if (result) {
                    log.info("success delete message instance data");
                }
            }

            if (log.isInfoEnabled()) {
                log.info("MessageInstanceMonitor end...");
            }
        }, 10, schedulePeriod, TimeUnit.MINUTES);
    }

    // 삭제 대상 인스턴스 목록에 현재 인스턴스가 포함되어 있는지 확인
    private boolean monitorInstance() {
        boolean isInstance = false;
        if ("db".equalsIgnoreCase(BootStrap.getPropertyType())) {
            String monitorInstance = PropertyManager.getProperty("management", "MONITOR_DB_MSG_INSTANCE", "");
            if (StringUtil.isNotEmpty(monitorInstance)) {
                // Matching is by substring, so the list "AP10,AP20" also matches instance id
                // "AP1".
                if (monitorInstance.indexOf(BootStrap.getInstanceId()) > -1) {
                    return true;
                }
            }
        }

        return isInstance;
    }

    private int getDeletePeriod() {
        // 삭제 시점 ex) 0(현재 날짜), 5 (5일전)...
        String deletePeriod = "-" + PropertyManager.getProperty("management", "MONITOR_DB_MSG_PERIOD", "30");
        // A non-numeric property throws NumberFormatException inside the task, and under
        // scheduleAtFixedRate that exception stops all later runs.
        return Integer.parseInt(deletePeriod);
    }

    private int getPeriod() {
        // 실행 주기 (1440은 24시간에 한 번 실행)
        return PropertyManager.getIntProperty("management", "MONITOR_DB_MSG_AGENT_PERIOD", 1440);
    }


    public void destroy() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }
}
