package dlab.core.service.db.message;

import dlab.core.model.db.message.Message;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.model.db.message.MessageHandler;
import dlab.core.service.db.BaseDbService;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Message and field lists are never null. Field rows come grouped per structure in FIELD_SEQ
 * order, as DBToFile and MessageStructurePool.addMessageFields need.
 */
@Service
public class MessageService extends BaseDbService {

	public List<Message> select(Map<String, String> param) {
		return select(Message.class, "DF_MESSAGE", param, "ORG_ID, MESSAGE_ID");
	}

	public List<MessageFieldMap> loadMessageFieldList(Map<String, String> param) {
		return select(MessageFieldMap.class, "DF_MESSAGE_FIELD_MAP", param, "ORG_ID, MESSAGE_ID, FIELD_SEQ");
	}

	// pool and reload variants: MessageStructurePool has put orgId FIELD_POOL_ORG (pool) or
	// cmd=reload (ignored) and messageId into param
	public List<Message> loadMessagePool(Map<String, String> param) {
		return select(param);
	}

	public List<MessageFieldMap> loadMessageFieldPoolList(Map<String, String> param) {
		return loadMessageFieldList(param);
	}

	public List<Message> reloadMessage(Map<String, String> param) {
		return select(param);
	}

	public List<MessageFieldMap> reloadMessageFieldList(Map<String, String> param) {
		return loadMessageFieldList(param);
	}

	public List<Message> reloadMessagePool(Map<String, String> param) {
		return select(param);
	}

	public List<MessageFieldMap> reloadMessageFieldPoolList(Map<String, String> param) {
		return loadMessageFieldList(param);
	}

	public List<MessageHandler> loadMessageHandlerList(Map<String, String> param) {
		return select(MessageHandler.class, "DF_MESSAGE_HANDLER", param, "ORG_ID, TRX_TYPE, IO_TYPE");
	}
}
