/*
 * Reads code groups from DF_CODE_GROUP and codes from DF_CODE through the inherited select. Within
 * each group, codes come ordered by SORT_SEQ and then CODE_ID.
 */
package dlab.core.service.db.code;

import dlab.core.model.db.code.Code;
import dlab.core.model.db.code.CodeGroup;
import dlab.core.service.db.BaseDbService;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class CodeService extends BaseDbService {

	public List<CodeGroup> loadCodeGroup() {
		// A null param adds no WHERE clause, so every code group is returned.
		return select(CodeGroup.class, "DF_CODE_GROUP", null, "CODE_GROUP_ID");
	}

	public List<Code> select(Map<String, String> param) {
		return select(Code.class, "DF_CODE", param, "CODE_GROUP_ID, SORT_SEQ, CODE_ID");
	}
}
