/*
 * Reads field mapping rules from DF_MESSAGE_FIELD_MAPPER, filtered by matching param entries. Rows
 * are sorted so each source and target message pair comes together in TARGET_MESSAGE_FIELD_ID
 * order.
 */
package dlab.core.service.db.message;

import dlab.core.model.db.message.MessageFieldMapper;
import dlab.core.service.db.BaseDbService;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class MessageFieldMapperService extends BaseDbService {

	public List<MessageFieldMapper> select(Map<String, String> param) {
		return select(MessageFieldMapper.class, "DF_MESSAGE_FIELD_MAPPER", param,
				"SRC_ORG_ID, SRC_MESSAGE_ID, TARGET_ORG_ID, TARGET_MESSAGE_ID, TARGET_MESSAGE_FIELD_ID");
	}
}
