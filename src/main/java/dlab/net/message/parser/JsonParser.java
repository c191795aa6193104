/*
 * Maps a JSON message body onto the field definitions of a message structure, copying each defined
 * value into the shared processing map. parse walks the ordered field list; an M entry opens a
 * nested object handled by setFieldMap, and a G entry opens an array handled by setGridMap, whose
 * rows setFieldGridMap fills, and these call each other recursively. Each helper takes the index
 * of its opening entry and returns the index where its caller resumes. The flat list records the
 * nesting through closing Q or E entries.
 */
package dlab.net.message.parser;

import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.util.JsonUtil;
import dlab.net.message.MessageStructure;
import dlab.net.message.data.ByteMessageBuf;
import dlab.net.message.generator.BaseGenParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Deprecated
public class JsonParser extends BaseGenParser implements MessageParser {

  private static final Logger log = LoggerFactory.getLogger(JsonParser.class);

  public JsonParser() {
  }

  @Override
  public Map<Object, Object> parse(MessageStructure messageStructure,
      ByteMessageBuf messageBuf,
      Map<Object, Object> procDataMap) {

    // 메시지셋팅
    byte[] data = messageBuf.getBytes();
    setLogLevel(messageStructure.getLogLevel());

    // 	json object를 생성한다.
    int messageProcDepth = ((Integer) procDataMap.getOrDefault(
        "__$$messageProcessingDepth$$__",
        0)).intValue();
    // The JSON text is parsed only if no earlier structure in the same unmarshalling pass already
    // stored the parsed object under this key, so parent and child structures read one shared
    // object; UnMarshaller removes the key when the outermost pass ends.
    procDataMap.computeIfAbsent("__$$messageProcessingObject$$__",
        k -> JsonUtil.getObjectFromJsonString(new String(data), Map.class));
    Map<Object, Object> jsonProcMap = (Map) procDataMap.get(
        "__$$messageProcessingObject$$__");

    List<MessageFieldMap> messageFieldList = messageStructure.getMessageFieldMaps();
    if (messageFieldList != null) {
      int fieldSize = messageFieldList.size();

      MessageFieldMap fieldInfo = null;
      String fieldAttr = null;
      String fieldId = null;

      // json object를 일단 flat하게 변환
      for (int i = 0; i < fieldSize; ) {
        fieldInfo = messageFieldList.get(i);

        fieldAttr = fieldInfo.getFieldAttr();
        fieldId = fieldInfo.getMessageFieldId();

        // Only F, M and G are handled at this level, and any other attribute is stepped over.
        // Example: for [F a, M m, F b, E, F c], a is copied, setFieldMap fills m.b and returns 4,
        // then c is copied.
        if ("F".equals(fieldAttr)) {
          setFieldValue(procDataMap, jsonProcMap, fieldId);
          logFieldValue(fieldInfo, jsonProcMap.getOrDefault(fieldId, ""));

          i++;
        } else if ("M".equals(fieldAttr)) {
          i = setFieldMap(procDataMap, jsonProcMap, messageFieldList, i);
        } else if ("G".equals(fieldAttr)) {
          i = setGridMap(procDataMap, jsonProcMap, messageFieldList, i);
        } else {
          i++;
        }
      }
    }

    return procDataMap;
  }

  protected void setFieldValue(Map<Object, Object> procDataMap, Map<Object, Object> jsonProcMap,
      String fieldId) {
    // Copies the JSON value as it is, so a key missing from the JSON is stored as null instead of
    // being left out.
    procDataMap.put(fieldId, jsonProcMap.get(fieldId));
  }

  /**
   * Stores an empty map under the M entry's id before reading the JSON, so the key exists even
   * when the JSON has no such object. Inside the object only F entries are copied. A Q or E ends
   * the map and returns the index just past it, and nested M or G entries recurse into the inner
   * map.
   */
  protected int setFieldMap(Map<Object, Object> procDataMap, Map<Object, Object> jsonProcMap,
      List<MessageFieldMap> messageFieldList, int fieldIndex) {
    MessageFieldMap fieldInfo = messageFieldList.get(fieldIndex);
    String fieldId = fieldInfo.getMessageFieldId();

    Map<Object, Object> fieldMap = new LinkedHashMap<Object, Object>();
    procDataMap.put(fieldId, fieldMap);

    Map<Object, Object> jsonMap = (Map) jsonProcMap.get(fieldId);
    fieldIndex++;

    if (jsonMap != null) {
      for (; fieldIndex < messageFieldList.size(); ) {
        fieldInfo = messageFieldList.get(fieldIndex);

        String fieldAttr = fieldInfo.getFieldAttr();
        fieldId = fieldInfo.getMessageFieldId();

        if ("Q".equals(fieldAttr) ||
            "E".equals(fieldAttr)) {
          return ++fieldIndex;
        } else if ("M".equals(fieldAttr)) {
          fieldIndex = setFieldMap(fieldMap, jsonMap, messageFieldList, fieldIndex);
        } else if ("G".equals(fieldAttr)) {
          fieldIndex = setGridMap(fieldMap, jsonMap, messageFieldList, fieldIndex);
        } else {
          if ("F".equals(fieldAttr)) {
            setFieldValue(fieldMap, jsonMap, fieldId);

            logFieldValue(fieldInfo, jsonMap.getOrDefault(fieldId, ""));
          }
          fieldIndex++;
        }
      }
    } else {
      // 값이 없으면 맵 종료 필드까지 건너뛴다.
      int depth = 0;
      for (; fieldIndex < messageFieldList.size(); ) {
        // Without a JSON object, the nested fields are skipped up to and including the Q or E
        // that closes this map (inner M/G blocks are skipped whole).
        String fieldAttr = messageFieldList.get(fieldIndex++).getFieldAttr();
        if ("M".equals(fieldAttr) || "G".equals(fieldAttr)) {
          depth++;
        } else if (("Q".equals(fieldAttr) || "E".equals(fieldAttr)) && depth-- == 0) {
          break;
        }
      }
    }

    return fieldIndex;
  }

  /**
   * Builds one row map per JSON array element. The list is always stored under the G entry's id,
   * and it is empty when the array is absent or empty.
   */
  protected int setGridMap(Map<Object, Object> procDataMap, Map<Object, Object> jsonProcMap,
      List<MessageFieldMap> messageFieldList, int fieldIndex) {
    MessageFieldMap fieldInfo = messageFieldList.get(fieldIndex);
    String fieldId = fieldInfo.getMessageFieldId();
    List<Map<Object, Object>> jsonList = (List) jsonProcMap.get(fieldId);
    List<Map<Object, Object>> procList = new ArrayList();
    if (log.isInfoEnabled()) {
      log.info("### parse Grid start : [{}] ------------------- ", fieldId);
    }

    // row only numbers the log lines.
    int row = 1;
    fieldIndex++;
    int idx = fieldIndex;
    int depth = 0;
    // An absent or empty array skips the grid's definitions up to and including its own E.
    if (jsonList == null || jsonList.isEmpty()) {
      for (int i = fieldIndex; i < messageFieldList.size(); ) {
        if (log.isInfoEnabled()) {
          log.info("### parse Grid : [{}] row : [{}] ---------- ", fieldId, row);
        }
        String fieldAttr = messageFieldList.get(i++).getFieldAttr();
        // Uses the same nesting count as setFieldMap: a closing entry ends the skip only when no
        // inner M or G is still open.
        if (("E".equals(fieldAttr) || "Q".equals(fieldAttr)) && depth-- == 0) {
          idx = i;
          break;
        } else {
          if ("G".equals(fieldAttr) || "M".equals(fieldAttr)) {
            depth++;
          }
          row++;
        }
      }
    } else {
      for (Map<Object, Object> map : jsonList) {
        if (log.isInfoEnabled()) {
          log.info("### parse Grid : [{}] row : [{}] ---------- ", fieldId, row);
        }
        Map<Object, Object> procMap = new LinkedHashMap();
        // Each row restarts at fieldIndex. idx is the index just past the E that ends the last
        // row, so the caller resumes after the grid.
        idx = setFieldGridMap(procMap, map, messageFieldList, fieldIndex) + 1;
        procList.add(procMap);

        row++;
      }
    }
    procDataMap.put(fieldId, procList);

    if (log.isInfoEnabled()) {
      log.info("### parse Grid end : [{}] ------------------- ", fieldId);
    }
    return idx;
  }

  /**
   * Fills one grid row, where C entries are the row's columns. Nested M and G entries recurse and
   * return past their own closing entry, so only the E of this grid stops the row. Returns the
   * index of that E, not the index past it, which is why setGridMap adds one.
   */
  protected int setFieldGridMap(Map<Object, Object> procDataMap, Map<Object, Object> jsonProcMap,
      List<MessageFieldMap> messageFieldList, int fieldIndex) {

    for (; fieldIndex < messageFieldList.size(); ) {
      MessageFieldMap fieldInfo = messageFieldList.get(fieldIndex);

      if ("E".equals(fieldInfo.getFieldAttr())) {
        break;
      } else if ("G".equals(fieldInfo.getFieldAttr())) {
        fieldIndex = setGridMap(procDataMap, jsonProcMap, messageFieldList, fieldIndex);
      } else if ("M".equals(fieldInfo.getFieldAttr())) {
        fieldIndex = setFieldMap(procDataMap, jsonProcMap, messageFieldList, fieldIndex);
      } else if ("C".equals(fieldInfo.getFieldAttr())) {
        String fieldId = fieldInfo.getMessageFieldId();
        setFieldValue(procDataMap, jsonProcMap, fieldId);

        logFieldValue(fieldInfo, jsonProcMap.getOrDefault(fieldId, ""));
        fieldIndex++;
      } else {
        fieldIndex++;
      }
    }

    return fieldIndex;
  }

}
