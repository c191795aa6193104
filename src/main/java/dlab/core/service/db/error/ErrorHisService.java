/*
 * Inserts error history rows into DF_ERROR_HIS, which is what the errorHisLog queue does with each
 * element. It also purges old rows; a failed purge is logged and returns false rather than
 * throwing.
 */
package dlab.core.service.db.error;

import dlab.core.model.db.error.ErrorHis;
import dlab.core.service.db.BaseDbService;

import org.springframework.stereotype.Service;

@Service
public class ErrorHisService extends BaseDbService {

	public int insert(ErrorHis errorHis) {
		return insert("DF_ERROR_HIS", errorHis);
	}

	// deletes rows older than errorHis.errorOccurDtime
	public boolean delete(ErrorHis errorHis) {
		return delete("DELETE FROM DF_ERROR_HIS WHERE ERROR_OCCUR_DTIME < :errorOccurDtime", errorHis);
	}
}
