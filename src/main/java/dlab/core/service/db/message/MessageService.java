package dlab.core.service.db.message;

import dlab.core.model.db.message.Message;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.model.db.message.MessageHandler;
import dlab.core.service.db.BaseDbService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Message and field lists are never null. Field rows come grouped per structure in FIELD_SEQ
 * order, as DBToFile and MessageStructurePool.addMessageFields need.
 */
@Service
public class MessageService extends BaseDbService {
	private static final String FIELD_POOL_ORG = "FIELD_POOL_ORG";
	private static final String MESSAGE_ORDER = "ORG_ID, MESSAGE_ID";
	private static final String FIELD_ORDER = "ORG_ID, MESSAGE_ID, FIELD_SEQ";

	public List<Message> select(Map<String, String> param) {
		return select(Message.class, "DF_MESSAGE", param, MESSAGE_ORDER);
	}

	public List<MessageFieldMap> loadMessageFieldList(Map<String, String> param) {
		return select(MessageFieldMap.class, "DF_MESSAGE_FIELD_MAP", param, FIELD_ORDER);
	}

	public List<Message> loadMessagePool(Map<String, String> param) {
		return select(poolParam(param));
	}

	// mutable: MessageStructurePool removes rows from it
	public List<MessageFieldMap> loadMessageFieldPoolList(Map<String, String> param) {
		return loadMessageFieldList(poolParam(param));
	}

	// reload variants: param carries cmd=reload (ignored) and messageId
	public List<Message> reloadMessage(Map<String, String> param) {
		return select(param);
	}

	public List<MessageFieldMap> reloadMessageFieldList(Map<String, String> param) {
		return loadMessageFieldList(param);
	}

	public List<Message> reloadMessagePool(Map<String, String> param) {
		return loadMessagePool(param);
	}

	public List<MessageFieldMap> reloadMessageFieldPoolList(Map<String, String> param) {
		return loadMessageFieldPoolList(param);
	}

	public List<MessageHandler> loadMessageHandlerList(Map<String, String> param) {
		return select(MessageHandler.class, "DF_MESSAGE_HANDLER", param, "ORG_ID, TRX_TYPE, IO_TYPE");
	}

	private static Map<String, String> poolParam(Map<String, String> param) {
		Map<String, String> poolParam = param == null ? new HashMap<String, String>() : new HashMap<String, String>(param);
		poolParam.put("orgId", FIELD_POOL_ORG);
		return poolParam;
	}
}
