/*
 * Turns a failure into an ErrorHis record and hands it to the error-history async queue, so the
 * calling thread does no storage work. The record gets the current time, this instance's id, the
 * error code and message from ErrorUtil and, when a message map is given, its id fields. Any
 * failure while building or queueing the record is caught and logged at warn level.
 */
package dlab.core.log;

import dlab.core.boot.BootStrap;
import dlab.core.model.db.error.ErrorHis;
import dlab.core.queue.AsyncQueueManager;
import dlab.core.util.DateUtil;
import dlab.core.util.ErrorUtil;
import dlab.core.util.MapUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues an error-history row (DF_ERROR_HIS) for a failed message. Never throws.
 */
public class ErrorHisLogger {

	private static final Logger log = LoggerFactory.getLogger(ErrorHisLogger.class);

	private static final ErrorHisLogger instance = new ErrorHisLogger();

	public static ErrorHisLogger getInstance() {
		return instance;
	}

	private ErrorHisLogger() {
	}

	/**
	 * @param dataMap message map, may be null (error before the map was built)
	 */
	public void log(Throwable t, Map<Object, Object> dataMap) {
		try {
			ErrorHis errorHis = new ErrorHis();
			errorHis.setErrorOccurDtime(DateUtil.getTodayYyyyMMddHHmmss());
			errorHis.setInstanceId(BootStrap.getInstanceId());
			// Without a map, the four id fields stay null, so an error raised before the map was
			// built is still recorded.
			if (dataMap != null) {
				errorHis.setGuid(MapUtil.getStr(dataMap, "_$UID"));
				errorHis.setOrgId(MapUtil.getStr(dataMap, "_$bizOrgId"));
				errorHis.setTrxId(MapUtil.getStr(dataMap, "_$bizTrxId"));
				errorHis.setMessageId(MapUtil.getStr(dataMap, "me$$ageId"));
			}
			errorHis.setErrorCode(ErrorUtil.getErrorCode(t));
			errorHis.setErrorMessage(ErrorUtil.getErrorMessage(t));

			AsyncQueueManager.getInstance().getQueue(AsyncQueueManager.ERROR_HIS_QUEUE).offer(errorHis);
		} catch (Throwable th) {
			log.warn("ErrorHis 로그 등록 실패 : {}", th.toString());
		}
	}
}
