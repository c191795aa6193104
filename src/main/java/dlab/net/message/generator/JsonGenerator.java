/*
 * Builds a JSON tree from a single ordered list of field definitions, in which M and G entries
 * open blocks that later Q or E entries close, F entries are plain values and C entries are grid
 * columns. generate dispatches each top-level entry. Each block handler recursively consumes its
 * own definitions and writes the index to resume from into the data map it was given, under
 * "_$$fieldIndex$$__". Callers read that entry back immediately after the call. The output tree is
 * kept in the data map under "__$$messageProcessingObject$$__" and is serialized to bytes only
 * when the processing depth there is 0 or absent.
 */
package dlab.net.message.generator;

import com.fasterxml.jackson.core.JsonProcessingException;

import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.util.JsonUtil;
import dlab.net.message.MessageStructure;
import dlab.net.message.data.ByteMessageBuf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Deprecated
public class JsonGenerator extends BaseGenParser implements MessageGenerator {
    private static final Logger log = LoggerFactory.getLogger(JsonGenerator.class);

    @Override
    public ByteMessageBuf generate(MessageStructure structure, ByteMessageBuf messageBuf, Map<Object,Object> dataMap) {
        setLogLevel(structure.getLogLevel());
        // A depth above 0 fills the shared output tree but skips serialization and leaves
        // messageBuf untouched.
        int processingDepth = (int) dataMap.getOrDefault("__$$messageProcessingDepth$$__", 0);

        // An existing output map is reused, so calls sharing one dataMap add their entries to the
        // same tree.
        dataMap.computeIfAbsent("__$$messageProcessingObject$$__", (key) -> { return new LinkedHashMap<>(); });
        Map<String, Object> jsonProcMap = (Map<String, Object>) dataMap.get("__$$messageProcessingObject$$__");
        List<MessageFieldMap> messageFieldList = structure.getMessageFieldMaps();

        if (messageFieldList != null) {
            int fieldSize = messageFieldList.size();
            int fieldIndex;
            // each branch advances fieldIndex itself
            for (fieldIndex = 0; fieldIndex<fieldSize; ) {
                MessageFieldMap fieldInfo = messageFieldList.get(fieldIndex);
                if ("F".equals(fieldInfo.getFieldAttr())) {              //Field
                    setFieldValue(fieldInfo, jsonProcMap, dataMap);
                    fieldIndex++;
                } else if ("M".equals(fieldInfo.getFieldAttr())) {       //Map
                    // The call is dispatched dynamically, so a subclass can change how maps read
                    // their data.
                    setFieldMap(fieldInfo, jsonProcMap, dataMap, messageFieldList, fieldIndex);
                    // The handler has already written the index just past its block into dataMap.
                    fieldIndex = (Integer) dataMap.get("_$$fieldIndex$$__");
                } else if ("G".equals(fieldInfo.getFieldAttr())) {       //Grid
                    setGridMap(fieldInfo, jsonProcMap, dataMap, messageFieldList, fieldIndex);
                    fieldIndex = (Integer) dataMap.get("_$$fieldIndex$$__");
                } else {
                    // Unknown attributes and stray C/E/Q entries are stepped over.
                    fieldIndex++;
                }
            }
        }
        byte[] generateData = null;
        if (processingDepth == 0) {
            generateData = generateToBytes(dataMap, jsonProcMap);
            messageBuf.setMessage(generateData);
            messageBuf.setLogMessage(generateData);
        }
        return messageBuf;
    }

    /**
     * Reads the grid's rows as a list of maps stored under the grid id, and emits one output
     * object per row into a list placed under the same id. A non-list value there fails the cast.
     */
    protected void setGridMap(MessageFieldMap fieldInfo, Map<String, Object> jsonProcMap, Map<Object, Object> dataMap,
                              List<MessageFieldMap> messageFieldList, int fieldIndex) {
        if (log.isInfoEnabled()) log.info("### generate Grid start : [{}] ------------------- ", fieldInfo.getMessageFieldId());
        String fieldId = fieldInfo.getMessageFieldId();
        List<Map<Object,Object>> childList = (List<Map<Object,Object>>)dataMap.get(fieldId);

        List<Map<String, Object>> procList = new ArrayList<>();
        jsonProcMap.put(fieldId, procList);
        int nextIndex = fieldIndex + 1;
        int lastIndex = nextIndex;

        // No rows (absent or empty): skip to just past the grid's own E, inner M/G blocks whole.
        // For [G g, C a, E, F x] from 0, this stores 3.
        if (childList == null || childList.isEmpty()) {
            String fieldAttr;
            int depth = 0;
            while (nextIndex < messageFieldList.size()) {
                fieldAttr = messageFieldList.get(nextIndex).getFieldAttr();
                nextIndex++;
                if ("M".equals(fieldAttr) || "G".equals(fieldAttr)) {
                    depth++;
                } else if (("E".equals(fieldAttr) || "Q".equals(fieldAttr)) && depth-- == 0) {
                    lastIndex = nextIndex;  // End
                    break;
                }
            }
        } else {
            // rowCount only numbers rows in the log.
            int rowCount = 1;
            for (Map<Object, Object> row : childList) {
                Map<String, Object> procMap = new LinkedHashMap<>();
                if (log.isInfoEnabled()) log.info("### generate Grid : [{}] row : [{}] ---------- ", fieldInfo.getMessageFieldId(), rowCount);
                // Every row walks the same column definitions from nextIndex. The resume index is
                // just past the E that ends the last row.
                lastIndex = setFieldGridMap(procMap, row, messageFieldList, nextIndex) + 1;
                // Row objects keep the order of the data list.
                procList.add(procMap);
                rowCount++;
            }
        }
        // Written into the data map the caller passed, which is where the caller reads it back.
        dataMap.put("_$$fieldIndex$$__", lastIndex);
        if (log.isInfoEnabled()) log.info("### generate Grid end : [{}] ------------------- ", fieldInfo.getMessageFieldId());
    }

    /**
     * Fills one row's output from that row's data, walking the column definitions from fieldIndex.
     * It returns the index of the terminating E, not the index past it, or the list size if none
     * is found. Only C entries yield values. Q and F entries are stepped over here, so only E ends
     * a row.
     */
    protected int setFieldGridMap(Map<String, Object> jsonProcMap, Map<Object, Object> dataMap,
                                  List<MessageFieldMap> messageFieldList, int fieldIndex) {
        while(fieldIndex < messageFieldList.size()) {
            MessageFieldMap fieldInfo = messageFieldList.get(fieldIndex);

            if ("E".equals(fieldInfo.getFieldAttr())) {     //E: End
                break;
            }
            if ("G".equals(fieldInfo.getFieldAttr())) {      //G: Grid
                // The nested grid looks up its rows inside this row's data map and writes its
                // resume index there too, so the entry stays behind in the row's map.
                setGridMap(fieldInfo, jsonProcMap, dataMap, messageFieldList, fieldIndex);                   ////////recursive call
                fieldIndex = (Integer) dataMap.get("_$$fieldIndex$$__");
            } else if ("M".equals(fieldInfo.getFieldAttr())) {      //M: Map
                setFieldMap(fieldInfo, jsonProcMap, dataMap, messageFieldList, fieldIndex);                   ////////recursive call
                fieldIndex = (Integer) dataMap.get("_$$fieldIndex$$__");
            } else if ("C".equals(fieldInfo.getFieldAttr())) {
                setFieldValue(fieldInfo, jsonProcMap, dataMap);
                fieldIndex++;
            } else {
                fieldIndex++;
            }
        }
        return fieldIndex;
    }

    /**
     * Takes the map's values from the nested data map stored under its id. Nested handlers
     * therefore write their resume index into that child map, while this method writes its own
     * into the dataMap it received.
     */
    protected void setFieldMap(MessageFieldMap fieldInfo, Map<String, Object> jsonProcMap, Map<Object, Object> dataMap,
                               List<MessageFieldMap> messageFieldList, int fieldIndex) {
        if (log.isInfoEnabled()) log.info("### generate Map start : [{}] ------------------- ", fieldInfo.getMessageFieldId());

        String fieldId = fieldInfo.getMessageFieldId();
        Map<String, Object> fieldMap = new LinkedHashMap<>();
        // The object is attached before filling, so a map whose data is absent still shows up as
        // an empty object.
        jsonProcMap.put(fieldId, fieldMap);
        Map<Object, Object> childMap = (Map<Object, Object>) dataMap.get(fieldId);
        MessageFieldMap childFieldInfo;

        int nextIndex = fieldIndex + 1;

        if (childMap != null) {
            while(nextIndex < messageFieldList.size()) {
                childFieldInfo = messageFieldList.get(nextIndex);

                // The closing entry is consumed, so the resume index points past it.
                if ("Q".equals(childFieldInfo.getFieldAttr()) || "E".equals(childFieldInfo.getFieldAttr())) {        	// Quit Map or Quit LoopMap
                	nextIndex++;
                    break;
                } else if ("M".equals(childFieldInfo.getFieldAttr())) {             // Map
                    setFieldMap(childFieldInfo, fieldMap, childMap, messageFieldList, nextIndex);                   ////////recursive call
                    // Read from childMap, because the recursive call was given childMap as its
                    // data map.
                    nextIndex = (Integer) childMap.get("_$$fieldIndex$$__");
                    continue;
                } else if ("G".equals(childFieldInfo.getFieldAttr())) {             // Grid
                    setGridMap(childFieldInfo, fieldMap, childMap, messageFieldList, nextIndex);
                    nextIndex = (Integer) childMap.get("_$$fieldIndex$$__");
                    continue;
                } else if ("F".equals(childFieldInfo.getFieldAttr())) {
                    setFieldValue(childFieldInfo, fieldMap, childMap);
                }
                nextIndex++;
            }
        }
        // fieldIndex 수정
        else {
            // No child data: the output still gets an empty object. Definitions are skipped up to
            // and including the Q or E that closes this map, inner M/G blocks whole.
            int depth = 0;
            while (nextIndex < messageFieldList.size()) {
                fieldInfo = messageFieldList.get(nextIndex);
                String fieldAttr = fieldInfo.getFieldAttr();

                nextIndex++;
                if ("M".equals(fieldAttr) || "G".equals(fieldAttr)) {
                    depth++;
                } else if (("Q".equals(fieldAttr) || "E".equals(fieldAttr)) && depth-- == 0) {        	// Quit
                    break;
                }
            }
        }

        dataMap.put("_$$fieldIndex$$__", nextIndex);

        if (log.isInfoEnabled()) log.info("### generate Map end : [{}] ------------------- ", fieldInfo.getMessageFieldId());
    }

    /**
     * A present value is turned into text with toString, formatted by makeField with UTF-8, and
     * stored as a string. An absent or null value is stored as an empty string and logged.
     */
    protected void setFieldValue(MessageFieldMap fieldInfo, Map<String, Object> jsonProcMap, Map<Object, Object> dataMap) {
        String fieldId = fieldInfo.getMessageFieldId();
        Object obj =  dataMap.get(fieldId);

        if (obj != null) {
            String value = makeField(fieldInfo, obj.toString(), "UTF-8", false);
            jsonProcMap.put(fieldId, value);
        } else {
            jsonProcMap.put(fieldId, "");
            // The lookup reads back the empty string stored on the line above.
            logFieldValue(fieldInfo, "", jsonProcMap.getOrDefault(fieldInfo.getMessageFieldId(), ""));
        }
    }

    /**
     * Serializes the output tree with the shared Jackson mapper from JsonUtil. A
     * JsonProcessingException is rethrown as SysException.
     */
    protected byte[] generateToBytes(Map<Object, Object> dataMap, Map<String, Object> jsonProcMap) {
        try {
            return JsonUtil.getObjectMapper().writeValueAsBytes(jsonProcMap);
        } catch(JsonProcessingException e) {
            throw new SysException("JsonProcessingException!!");
        }
    }

    /**
     * Demo that formats a right-aligned, zero-filled numeric value through makeField and prints
     * the result and its length.
     */
    public static void main(String[] args) {
        MessageFieldMap mf = new MessageFieldMap();
        mf.setAlign("R");
        mf.setDataLength(16);
        mf.setFieldAttr("N");
        mf.setScale(0);
        mf.setFiller("0");

        String value = "1334.7700000000";
        JsonFlatGenerator generator = new JsonFlatGenerator();
        String result = generator.makeField(mf, value, "UTF-8", false);

        System.out.println("#### result : " + result);
        System.out.println("#### result length : " + result.length());
    }
}
