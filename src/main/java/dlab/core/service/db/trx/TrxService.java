/*
 * Reads transactions from DF_TRX and their per-organisation messages from DF_TRX_MESSAGE, with
 * matching param entries as equality filters and fixed sort orders.
 */
package dlab.core.service.db.trx;

import dlab.core.model.db.trx.Trx;
import dlab.core.model.db.trx.TrxMessage;
import dlab.core.service.db.BaseDbService;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class TrxService extends BaseDbService {

	public List<Trx> select(Map<String, String> param) {
		return select(Trx.class, "DF_TRX", param, "TRX_ID");
	}

	public List<TrxMessage> loadTrxMessageList(Map<String, String> param) {
		return select(TrxMessage.class, "DF_TRX_MESSAGE", param, "ORG_ID, TRX_ID, IO_TYPE");
	}
}
