/*
 * Samples JVM heap and non-heap memory on a schedule, keeps the latest reading of each figure as a
 * MonitorHis record in a shared map, and can hand those records to an asynchronous queue for
 * storage. A second schedule deletes stored system monitor history older than a configured number
 * of days. init schedules both tasks, each on its own static single-thread scheduler, and
 * management properties decide which instances skip sampling and which run deletion. Each sampling
 * run writes through updateStatus, which replaces entries keyed by target and sub-target, so the
 * map holds at most one record per figure, and getSystemMonitorHisInfo returns that snapshot as
 * JSON.
 */
package dlab.manage.monitor.system;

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

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * JVM 메모리 사용량 모니터링 및 모니터링 이력 자동 삭제 처리
 */
@Slf4j
public class SystemMonitor {

    private static ScheduledExecutorService scheduler;
    private static ScheduledExecutorService deleteScheduler;
    private static Map<String, Object> systemMap = new ConcurrentHashMap<>();
    /**
     * Keyed "TARGET|SUBTARGET", for example "HEAP|USED"; being concurrent, it can be read by
     * getSystemMonitorHisInfo while the scheduler thread writes it.
     */
    private static Map<String, MonitorHis> monitorMap = new ConcurrentHashMap<>();
    private static SystemMonitor instance;
    private static Object monitor = new Object();

    // service
    MonitorHisService monitorHisService;

    public static SystemMonitor getInstance() {
        if (instance == null) {
            synchronized (monitor) {
                instance = new SystemMonitor();
            }
        }
        return instance;
    }

    static {
        scheduler = Executors.newScheduledThreadPool(1);
        deleteScheduler = Executors.newScheduledThreadPool(1);
        instance = new SystemMonitor();
    }

    private SystemMonitor() {}

    /**
     * The two tasks are set up independently: the exclusion list only stops sampling, and deletion
     * runs only on instances in its own list.
     */
    public void init() {
        log.info("SystemMonitor init...");
        monitorSystem();
        deleteSystemMonitor();
    }

    private void monitorSystem() {
        // Sampling is skipped only when properties come from the database and the exclusion list
        // contains this instance id as a substring; in every other case it is scheduled.
        if (monitorExceptInstance()) {
            return;
        }
        int schedulePeriod = getCheckUpdatePeriod();

        // The first run comes 1 minute after init, then every MONITOR_SYSTEM_PERIOD minutes
        // (default 10).
        scheduler.scheduleAtFixedRate(() -> {
            if (log.isInfoEnabled()) {
                log.info("SystemMonitor start...");
            }

            // Defaults to false, so until the property is set to true no readings are taken and
            // the map stays empty.
            if (PropertyManager.getBooleanProperty("management", "MONITOR_SYSTEM_MODE", "false")) {
                MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
                MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
                MemoryUsage nonHeapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();

                // MemoryUsage reports max as -1 when it is undefined, which is common for non-heap
                // memory; the committed size is the base then. For example, 512,000,000 used of
                // 1,024,000,000 gives 50.0.
                double heapUsedPercent = (double)heapMemoryUsage.getUsed() / heapMemoryUsage.getMax() * 100;
                double nonHeapUsedPercent = (double)nonHeapMemoryUsage.getUsed()
                        / (nonHeapMemoryUsage.getMax() > 0 ? nonHeapMemoryUsage.getMax() : nonHeapMemoryUsage.getCommitted()) * 100;

                // kbytes divides by 1000, not 1024, so a heap max of 1,024,000,000 bytes is
                // reported as "1,024,000".
                String heapInit = kbytes(heapMemoryUsage.getInit());
                String heapMax = kbytes(heapMemoryUsage.getMax());
                String heapUsed = kbytes(heapMemoryUsage.getUsed());
                String heapUsedPer = percent(heapUsedPercent);

                updateStatus("HEAP","INIT",heapInit);
                updateStatus("HEAP","MAX",heapMax);
                updateStatus("HEAP","USED",heapUsed);
                updateStatus("HEAP","PERCENT",heapUsedPer);

                String nheapInit = kbytes(nonHeapMemoryUsage.getInit());
                String nheapMax = kbytes(nonHeapMemoryUsage.getMax());
                String nheapUsed = kbytes(nonHeapMemoryUsage.getUsed());
                String nheapUsedPer = percent(nonHeapUsedPercent);

                updateStatus("NON_HEAP","INIT",nheapInit);
                updateStatus("NON_HEAP","MAX",nheapMax);
                updateStatus("NON_HEAP","USED",nheapUsed);
                updateStatus("NON_HEAP","PERCENT",nheapUsedPer);

                // Every entry in the map is offered each run, including entries left over from
                // earlier runs when their key was not rewritten.
                if (PropertyManager.getBooleanProperty("management", "MONITOR_SYSTEM_DB_MODE", "true")) {
                    for (Map.Entry<String, MonitorHis> entry : monitorMap.entrySet()) {
                        MonitorHis monitorHis = entry.getValue();
                        AsyncQueueManager.getInstance().getMonitorHisLogQueue().offer(monitorHis);
                    }
                }
            }

            if (log.isInfoEnabled()) {
                log.info("SystemMonitor end...");
            }
        }, 1, schedulePeriod, TimeUnit.MINUTES);
    }

    private void deleteSystemMonitor() {
        if (!deleteInstance()) {
            return;
        }
        int schedulePeriod = getCheckDeletePeriod();

        // Prints the same start and end log lines as the sampling task, so the two runs look alike
        // in the log.
        deleteScheduler.scheduleAtFixedRate(() -> {
            if (log.isInfoEnabled()) {
                log.info("SystemMonitor start...");
            }

            if (PropertyManager.getBooleanProperty("management", "MONITOR_SYSTEM_DELETE", "true")) {
                // 삭제 간격 일자에서 날짜 변환
                int deletePeriod = getDeletePeriod();
                log.info("deletePeriod : {}", deletePeriod);
                String today = DateUtil.getToday();
                String deleteYmd = DateUtil.getDateAdd(today, deletePeriod) +"000000";
                if (log.isInfoEnabled()) {
                    log.info("deleteYmd : {}", deleteYmd);
                }

                // service
                MonitorHis monitorHis = new MonitorHis();
                // Deletion is limited to this monitor type, which by default is the same "SYS"
                // that updateStatus writes.
                String monitorType = PropertyManager.getProperty("management", "MONITOR_SYSTEM_ID", "SYS");
                monitorHis.setLogDtime(deleteYmd);
                monitorHis.setMonitorType(monitorType);

                if (monitorHisService == null) {
                    monitorHisService = (MonitorHisService) ApplicationConfig.getBean("monitorHisService");
                }
                // A false result is only left unlogged; the task goes on to its end log line
                // either way.
                boolean result = monitorHisService.deleteMonitorData(monitorHis);
                if (result) {
                    log.info("success delete MonitorHis System data");
                }
            }

            if (log.isInfoEnabled()) {
                log.info("SystemMonitor end...");
            }
        }, 1, schedulePeriod, TimeUnit.MINUTES);
    }

    /**
     * Each call builds a fresh record stamped with the current time and status "N", and it
     * replaces any earlier record for the same target and sub-target.
     */
    public void updateStatus(String target, String subTarget, String targetValue) {
        String monitorId = PropertyManager.getProperty("management", "MONITOR_SYSTEM_ID", "SYS_MON");
        // Both values read MONITOR_SYSTEM_ID, so they are equal whenever the property is set; they
        // differ only in their defaults, "SYS_MON" and "SYS".
        String monitorType = PropertyManager.getProperty("management", "MONITOR_SYSTEM_ID", "SYS");
        // N : NORMAL
        MonitorHis monitorHis = new MonitorHis();
        monitorHis.setMonitorId(monitorId);
        monitorHis.setMonitorName(monitorId);
        monitorHis.setMonitorType(monitorType);
        monitorHis.setMonitorStatus("N");
        monitorHis.setTargetId(target);
        monitorHis.setTargetName(target);
        monitorHis.setSubTargetId(subTarget);
        monitorHis.setTargetCount(0);
        monitorHis.setTargetValue(targetValue);
        monitorHis.setInstanceId(BootStrap.getInstanceId());
        monitorHis.setConditionDesc("Normal");
        monitorHis.setLogDtime(DateUtil.getToday("yyyyMMddHHmmss"));
        monitorMap.put(target+"|"+subTarget , monitorHis);
    }

    // 모니터링 제외 인스턴스 목록에 현재 인스턴스가 포함되어 있는지 확인
    private boolean monitorExceptInstance() {
        boolean isInstance = false;
        if ("db".equalsIgnoreCase(BootStrap.getPropertyType())) {
            String monitorInstance = PropertyManager.getProperty("management", "MONITOR_SYSTEM_EXCEPT_INSTANCE", "");
            if (StringUtil.isNotEmpty(monitorInstance)) {
                if (monitorInstance.indexOf(BootStrap.getInstanceId()) > -1) {
                    return true;
                }
            }
        }

        return isInstance;
    }

    // 삭제 대상 인스턴스 목록에 현재 인스턴스가 포함되어 있는지 확인
    private boolean deleteInstance() {
        // Same substring test as the exclusion check, but a match here turns deletion on rather
        // than sampling off.
        boolean isInstance = false;
        if ("db".equalsIgnoreCase(BootStrap.getPropertyType())) {
            String monitorInstance = PropertyManager.getProperty("management", "MONITOR_DB_SYS_INSTANCE", "");
            if (StringUtil.isNotEmpty(monitorInstance)) {
                if (monitorInstance.indexOf(BootStrap.getInstanceId()) > -1) {
                    return true;
                }
            }
        }

        return isInstance;
    }

    private int getCheckUpdatePeriod() {
        // 모니터링 실행 주기 (분)
        return PropertyManager.getIntProperty("management", "MONITOR_SYSTEM_PERIOD", 10);
    }

    private int getCheckDeletePeriod() {
        // 실행 주기 (1440은 24시간에 한 번 실행)
        return PropertyManager.getIntProperty("management", "MONITOR_DB_SYS_AGENT_PERIOD", 1440);
    }

    private int getDeletePeriod() {
        // 삭제 시점 ex) 0(현재 날짜), 5 (5일전)...
        String deletePeriod = "-" + PropertyManager.getProperty("management", "MONITOR_DB_SYS_PERIOD", "10");
        // The default "10" becomes -10, ten days back; a value that already carries a minus sign
        // becomes "--10" and fails to parse, which stops the delete task.
        return Integer.parseInt(deletePeriod);
    }

    /**
     * Both schedulers are static, so this stops monitoring for every user of the class in the JVM.
     */
    public void destroy() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
        if (deleteScheduler != null) {
            deleteScheduler.shutdown();
        }
    }

    public String getSystemMonitorHisInfo() throws JsonProcessingException {
        return JsonUtil.getJsonStringFromObject(monitorMap);
    }

    private static String kbytes(long l) {
        NumberFormat nf = new DecimalFormat("#,###");
        // Integer division drops the remainder, so 1,536,999 bytes shows as "1,536", and an
        // undefined max of -1 shows as "0".
        return nf.format(l/1000);
    }

    private static String percent(double l) {
        // At most one decimal and no trailing zero: 37.56 gives "37.6" and 50.04 gives "50".
        NumberFormat nf = new DecimalFormat("#.#");
        return nf.format(l);
    }

    private static List<ThreadInfo> loadThreadInfo(){
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

        // Integer.MAX_VALUE asks for each thread's full stack; threads that end between the two
        // calls come back as null entries.
        ThreadInfo[] threadInfoArray = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), Integer.MAX_VALUE);
        List<ThreadInfo> threadInfos = new ArrayList<>(threadInfoArray.length);

        for (ThreadInfo threadInfo : threadInfoArray){
            threadInfos.add(threadInfo);
        }

        Collections.sort(threadInfos, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // Null entries compare as equal to anything, so they stay where they are instead
                // of causing a NullPointerException; the rest are ordered by thread name.
                if (o1 == null || o2 == null) {
                    return 0;
                } else {
                    ThreadInfo t1 = (ThreadInfo) o1;
                    ThreadInfo t2 = (ThreadInfo) o2;
                    return t1.getThreadName().compareTo(t2.getThreadName());
                }
            }
        });

        return threadInfos;
    }
}
