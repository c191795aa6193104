package dlab.core.service.db.message;

import dlab.core.model.db.message.MessageInstanceLog;
import dlab.core.service.db.BaseDbService;
import dlab.core.util.DateUtil;
import dlab.core.util.StringUtil;

import org.springframework.stereotype.Service;

@Service
public class MessageInstanceService extends BaseDbService {

	// MessageInstanceLogger never sets logDtime, so it is stamped here (the purge filters on it)
	public int insert(MessageInstanceLog messageInstanceLog) {
		if (StringUtil.isEmpty(messageInstanceLog.getLogDtime())) {
			messageInstanceLog.setLogDtime(DateUtil.getTodayYyyyMMddHHmmss());
		}
		return insert("DF_MESSAGE_INSTANCE_LOG", messageInstanceLog);
	}

	// deletes rows older than messageInstanceLog.logDtime
	public boolean delete(MessageInstanceLog messageInstanceLog) {
		return delete("DELETE FROM DF_MESSAGE_INSTANCE_LOG WHERE LOG_DTIME < :logDtime", messageInstanceLog);
	}
}
