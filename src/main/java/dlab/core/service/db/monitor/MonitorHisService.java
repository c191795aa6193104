/*
 * Inserts monitor history rows into DF_MONITOR_HIS, which is what the monitorHisLog queue does
 * with each element. It also purges old rows of one monitor type only; a failed purge is logged
 * and returns false.
 */
package dlab.core.service.db.monitor;

import dlab.core.model.db.monitor.MonitorHis;
import dlab.core.service.db.BaseDbService;

import org.springframework.stereotype.Service;

@Service
public class MonitorHisService extends BaseDbService {

	public int insert(MonitorHis monitorHis) {
		return insert("DF_MONITOR_HIS", monitorHis);
	}

	// deletes rows of monitorHis.monitorType older than monitorHis.logDtime
	public boolean deleteMonitorData(MonitorHis monitorHis) {
		return delete("DELETE FROM DF_MONITOR_HIS WHERE MONITOR_TYPE = :monitorType AND LOG_DTIME < :logDtime", monitorHis);
	}
}
