/*
 * Fills the processing map with values taken from a JSON message body, following the field layout
 * that MessageFieldPool holds for the message id. parse decodes and parses the JSON once and
 * caches the result in the processing map. It then walks the top-level field list: plain fields
 * are copied by id, M entries become nested maps through setFieldMap, and G entries become lists
 * of row maps through setGridMap. setFieldMap, setGridMap and setFieldGridMap call one another
 * recursively, so maps and grids can nest to any depth, each level reading from the matching JSON
 * sub-object.
 */
package dlab.net.message.parser;

import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.util.JsonUtil;
import dlab.net.message.MessageFieldPool;
import dlab.net.message.MessageStructure;
import dlab.net.message.data.ByteMessageBuf;
import dlab.net.message.data.MessageField;
import dlab.net.message.data.MessageLoopField;
import dlab.net.message.generator.BaseGenParser;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JsonMessageParser extends BaseGenParser implements MessageParser {

	private static final Logger log = LoggerFactory.getLogger(JsonMessageParser.class);

	@Override
	public Map<Object, Object> parse(MessageStructure messageStructure, ByteMessageBuf messageBuf, Map<Object, Object> procDataMap) {
		final byte[] data = messageBuf.getBytes();

		setLogLevel(messageStructure.getLogLevel());

		final int mDepth = (Integer) procDataMap.getOrDefault("__$$messageProcessingDepth$$__", 0);

		// The JSON is parsed only once per procDataMap and reused by any later call that gets the
		// same map. The whole byte array is decoded with me$$sage_encoding (UTF-8 when absent).
		final Charset charset = Charset.forName((String) procDataMap.getOrDefault("me$$sage_encoding", "UTF-8"));
		procDataMap.computeIfAbsent("__$$messageProcessingObject$$__", key -> JsonUtil.getObjectFromJsonString(new String(data, charset), Map.class));
		Map<Object, Object> jsonProcMap = (Map<Object, Object>) procDataMap.get("__$$messageProcessingObject$$__");

		// The top-level layout comes from the pool; results are written into procDataMap itself,
		// which is also the returned map, so callers see their own map changed.
		MessageField messageField = MessageFieldPool.getInstance().getMessageField(messageStructure.getMessageId());
		List<MessageFieldMap> messageFieldList = messageField.getFieldList();
		if (messageFieldList != null) {
			MessageFieldMap fieldMap = null;

			for (int i = 0; i < messageFieldList.size(); i++) {

				fieldMap = messageFieldList.get(i);
				if (fieldMap != null) {

					// Each field is handled by its attribute; a C entry is a grid column and is
					// rejected at top level because there is no enclosing grid row. Null entries
					// and any other attribute are passed over.
					if ("F".equals(fieldMap.getFieldAttr())) {
						this.setFieldValue(procDataMap, jsonProcMap, fieldMap);
					} else if ("M".equals(fieldMap.getFieldAttr())) {

						this.setFieldMap(messageField.getLoopField(fieldMap.getMessageFieldId()), procDataMap, jsonProcMap);

					} else if ("G".equals(fieldMap.getFieldAttr())) {

						this.setGridMap(messageField.getLoopField(fieldMap.getMessageFieldId()), procDataMap, jsonProcMap);

					} else if ("C".equals(fieldMap.getFieldAttr())) {
						// Grid의 하위 구조에 포함될 수 없는 Field 입니다.
						throw new SysException("ERM22001", "Grid에 허용되지 않는 필드 : " + fieldMap.getMessageFieldId());
					}

				}
			}
		}

		return procDataMap;
	}

	/**
	 * A missing key stores null under the id, while the log shows an empty string for it.
	 */
	protected void setFieldValue(Map<Object, Object> procDataMap, Map<Object, Object> jsonProcMap, MessageFieldMap fieldMap) {

		procDataMap.put(fieldMap.getMessageFieldId(), jsonProcMap.get(fieldMap.getMessageFieldId()));
		this.logFieldValue(fieldMap, jsonProcMap.getOrDefault(fieldMap.getMessageFieldId(), ""));
	}

	/**
	 * A fresh ordered map is stored under the block's id before the JSON is read, so a missing or
	 * null JSON object still leaves an empty map in the output. Children are read from the nested
	 * JSON object and written into that new map; C children are not copied at this level.
	 */
	protected void setFieldMap(MessageLoopField loopField, Map<Object, Object> procDataMap, Map<Object, Object> jsonProcMap) {

		MessageFieldMap loopFieldInfo = loopField.getLoopInfoMap();
		String fieldId = loopFieldInfo.getMessageFieldId();

		Map<Object, Object> fieldDataMap = new LinkedHashMap<>();
		procDataMap.put(fieldId, fieldDataMap);

		// The value under this id must be a JSON object; any other JSON type makes this cast fail.
		Map<Object, Object> jsonMap = (Map<Object, Object>) jsonProcMap.get(fieldId);
		if (jsonMap != null) {
			List<MessageFieldMap> childFieldList = loopField.getFieldList();
			MessageFieldMap childFieldInfoMap = null;
			for (int rowCnt = 0; rowCnt < childFieldList.size(); rowCnt++) {
				childFieldInfoMap = childFieldList.get(rowCnt);
				if (childFieldInfoMap != null) {
					if ("M".equals(childFieldInfoMap.getFieldAttr())) {
						this.setFieldMap(loopField.getLoopField(childFieldInfoMap.getMessageFieldId()), fieldDataMap, jsonMap);
					} else if ("G".equals(childFieldInfoMap.getFieldAttr())) {

						this.setGridMap(loopField.getLoopField(childFieldInfoMap.getMessageFieldId()), fieldDataMap, jsonMap);

					} else if ("F".equals(childFieldInfoMap.getFieldAttr())) {
						this.setFieldValue(fieldDataMap, jsonMap, childFieldInfoMap);
					}
				}
			}
		}
	}

	protected void setGridMap(MessageLoopField loopField, Map<Object, Object> procDataMap, Map<Object, Object> jsonProcMap) {

		MessageFieldMap loopFieldInfo = loopField.getLoopInfoMap();
		String fieldId = loopFieldInfo.getMessageFieldId();

		// Unlike setFieldMap, nothing is stored when the JSON array is absent, so the grid id
		// stays missing from the output map.
		List<Object> jsonList = (List<Object>) jsonProcMap.get(fieldId);

		if (log.isInfoEnabled()) {
			log.info("### parse Grid start : [{}] ------------------- ", fieldId);
		}

		if (jsonList != null) {
			List<Map<Object, Object>> procList = new ArrayList<>();
			int rowCount = 1;
			// Each array element must be a JSON object and becomes its own ordered row map;
			// rowCount starts at 1 and only numbers rows in the log.
			for (Object line : jsonList) {

				if (log.isInfoEnabled()) {
					log.info("### parse Grid : [{}] row : [{}] ---------- ", fieldId, rowCount);
				}

				Map<Object, Object> jsonMap = (Map<Object, Object>) line;

				Map<Object, Object> procMap = new LinkedHashMap<>();
				this.setFieldGridMap(loopField, procMap, jsonMap);

				procList.add(procMap);
				rowCount++;
			}

			procDataMap.put(fieldId, procList);
		}

		if (log.isInfoEnabled()) {
			log.info("### parse Grid end : [{}] ------------------- ", fieldId);
		}
	}

	/**
	 * Fills one grid row: C children are the row's columns and are copied by id from the row's
	 * JSON object, while nested G and M children recurse with this row as their target. F children
	 * are not read inside a row.
	 */
	protected void setFieldGridMap(MessageLoopField loopField, Map<Object, Object> procDataMap, Map<Object, Object> jsonProcMap) {

		List<MessageFieldMap> childFieldList = loopField.getFieldList();
		MessageFieldMap fieldInfo = null;
		for (int i = 0; i < childFieldList.size(); i++) {
			fieldInfo = childFieldList.get(i);
			if ("G".equals(fieldInfo.getFieldAttr())) {
				this.setGridMap(loopField.getLoopField(fieldInfo.getMessageFieldId()), procDataMap, jsonProcMap);
			} else if ("M".equals(fieldInfo.getFieldAttr())) {
				this.setFieldMap(loopField.getLoopField(fieldInfo.getMessageFieldId()), procDataMap, jsonProcMap);
			} else if ("C".equals(fieldInfo.getFieldAttr())) {
				this.setFieldValue(procDataMap, jsonProcMap, fieldInfo);
			}

		}
	}
}
