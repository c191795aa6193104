/*
 * Reads organisations from DF_ORG sorted by ORG_ID, with matching param entries as equality
 * filters.
 */
package dlab.core.service.db.org;

import dlab.core.model.db.org.Org;
import dlab.core.service.db.BaseDbService;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class OrgService extends BaseDbService {

	public List<Org> select(Map<String, String> param) {
		return select(Org.class, "DF_ORG", param, "ORG_ID");
	}
}
