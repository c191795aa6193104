/*
 * Reads listener transaction mappings from DF_LISTENER_TRX_MAPPING, filtered by the param entries
 * whose names match model fields and ordered by GW_ID, then REQ_ID_CODE.
 */
package dlab.core.service.db.message;

import dlab.core.model.db.message.ListenerTrxMapping;
import dlab.core.service.db.BaseDbService;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ListenerTrxMappingService extends BaseDbService {

	public List<ListenerTrxMapping> select(Map<String, String> param) {
		return select(ListenerTrxMapping.class, "DF_LISTENER_TRX_MAPPING", param, "GW_ID, REQ_ID_CODE");
	}
}
