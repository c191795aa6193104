/*
 * Builds a JSON message for a structure whose definitions are fetched from MessageFieldPool by
 * message id as a MessageField. Each map and grid there is a MessageLoopField that already holds
 * its own child definitions, so walking needs no resume index. generate dispatches the top-level
 * entries. setFieldMap descends into the child data map stored under the map's id. setFieldGrid
 * turns a list of row maps into a list of row objects. setFieldValue converts each value to a JSON
 * string, number or boolean according to its data type. The output tree is shared through the data
 * map and serialized only at processing depth 0.
 */
package dlab.net.message.generator;

import com.fasterxml.jackson.core.JsonProcessingException;

import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.util.JsonUtil;
import dlab.core.util.StringUtil;
import dlab.net.message.MessageFieldPool;
import dlab.net.message.MessageStructure;
import dlab.net.message.data.ByteMessageBuf;
import dlab.net.message.data.MessageField;
import dlab.net.message.data.MessageLoopField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JsonMessageGenerator extends BaseGenParser implements MessageGenerator {
    private static final Logger log = LoggerFactory.getLogger(JsonMessageGenerator.class);

    @Override
    public ByteMessageBuf generate(MessageStructure structure, ByteMessageBuf messageBuf, Map<Object,Object> dataMap) {
        setLogLevel(structure.getLogLevel());
        // A depth above 0 fills the shared tree without serializing it.
        int processingDepth = (int) dataMap.getOrDefault("__$$messageProcessingDepth$$__", 0);

        // Reusing an existing output map lets several generate calls on one dataMap build a single
        // tree.
        dataMap.computeIfAbsent("__$$messageProcessingObject$$__", (key) -> { return new LinkedHashMap<>(); });
        Map<Object, Object> jsonProcMap = (Map<Object, Object>) dataMap.get("__$$messageProcessingObject$$__");

        MessageField messageField = MessageFieldPool.getInstance().getMessageField(structure.getMessageId());
        List<MessageFieldMap> messageFieldList = messageField.getFieldList();
        MessageFieldMap messageFieldMap = null;
        if (messageFieldList != null) {
            int fieldSize = messageFieldList.size();
            for (int idx = 0; idx < fieldSize; idx++ ) {
                messageFieldMap = messageFieldList.get(idx);
                // Null definition entries are skipped, as are attributes other than F, M and G.
                if (messageFieldMap != null) {
                    if ("F".equals(messageFieldMap.getFieldAttr())) {              //Field
                        setFieldValue(messageFieldMap, jsonProcMap, dataMap);
                    } else if ("M".equals(messageFieldMap.getFieldAttr())) {       //Map
                        // The block's loop field is found by the id of its top-level entry.
                        setFieldMap(messageField.getLoopField(messageFieldMap.getMessageFieldId()), jsonProcMap, dataMap);
                    } else if ("G".equals(messageFieldMap.getFieldAttr())) {       //Grid
                        setFieldGrid(messageField.getLoopField(messageFieldMap.getMessageFieldId()), jsonProcMap, dataMap);
                    }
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
     * Only a List stored under the grid id produces output. If the value is absent or not a list,
     * no key is added at all, unlike a map, which always gets an object.
     */
    protected void setFieldGrid(MessageLoopField loopField, Map<Object, Object> jsonProcMap, Map<Object,Object> dataMap) {
        MessageFieldMap loopFieldMap = loopField.getLoopInfoMap();

        if (log.isInfoEnabled()) log.info("### generate Grid start : [{}] ------------------- ", loopFieldMap.getMessageFieldId());

        Object object = dataMap.get(loopFieldMap.getMessageFieldId());

        if (object != null && object instanceof List) {
            List<Map<Object,Object>> gridList = (List<Map<Object,Object>>) object;
            List<Map<Object,Object>> procList = new ArrayList<>();
            jsonProcMap.put(loopFieldMap.getMessageFieldId(), procList);

            Map<Object,Object> rowDataMap = null;
            int gridCount = gridList.size();
            // All rows are walked against the same column definitions of this loop field.
            List<MessageFieldMap> columnFields = loopField.getFieldList();

            for (int rowCnt=0; rowCnt<gridCount; rowCnt++) {
                if (log.isInfoEnabled()) log.info("### generate Grid : [{}] row : [{}] ---------- ", loopFieldMap.getMessageFieldId(), rowCnt+1);
                rowDataMap = gridList.get(rowCnt);
                Map<Object,Object> rowMap = new LinkedHashMap<>();
                for (int colCnt=0; colCnt < columnFields.size(); colCnt++ ) {
                    MessageFieldMap columnField = columnFields.get(colCnt);
                    // Only C columns produce values inside a row, so F entries are ignored here.
                    if ("C".equals(columnField.getFieldAttr())) {
                        setFieldValue(columnField, rowMap, rowDataMap);
                    } else if ("G".equals(columnField.getFieldAttr())) {
                        // Nested grids and maps are resolved on this grid's loop field and read
                        // from the current row's data.
                        setFieldGrid(loopField.getLoopField(columnField.getMessageFieldId()), rowMap, rowDataMap);
                    } else if ("M".equals(columnField.getFieldAttr())) {
                        setFieldMap(loopField.getLoopField(columnField.getMessageFieldId()), rowMap, rowDataMap);
                    }
                }
                procList.add(rowMap);
            }
        }
        if (log.isInfoEnabled()) log.info("### generate Grid end : [{}] ------------------- ", loopFieldMap.getMessageFieldId());
    }

    /**
     * The output object is always attached under the map's id. Its children are filled only when a
     * nested data map exists under that id, so missing data yields an empty object.
     */
    protected void setFieldMap(MessageLoopField loopField, Map<Object, Object> jsonProcMap ,Map<Object,Object> dataMap) {
        MessageFieldMap loopFieldMap = loopField.getLoopInfoMap();

        if (log.isInfoEnabled()) log.info("### generate Map start : [{}] ------------------- ", loopFieldMap.getMessageFieldId());
        String fieldId = loopFieldMap.getMessageFieldId();
        Map<Object, Object> fieldMap = new LinkedHashMap<>();
        jsonProcMap.put(fieldId, fieldMap);
        Map<Object, Object> childDataMap = (Map<Object, Object>) dataMap.get(fieldId);

        if (childDataMap != null) {
            List<MessageFieldMap> childFields = loopField.getFieldList();
            MessageFieldMap childFieldInfo;

            for (int rowCnt = 0; rowCnt < childFields.size(); rowCnt++) {
                childFieldInfo = childFields.get(rowCnt);
                if ("F".equals(childFieldInfo.getFieldAttr())) {
                    setFieldValue(childFieldInfo, fieldMap, childDataMap);
                } else if ("M".equals(childFieldInfo.getFieldAttr())) { // Map
                    // Nested blocks read from the child data map, one level deeper than this map.
                    setFieldMap(loopField.getLoopField(childFieldInfo.getMessageFieldId()), fieldMap, childDataMap);
                } else if ("G".equals(childFieldInfo.getFieldAttr())) { // Grid
                    setFieldGrid(loopField.getLoopField(childFieldInfo.getMessageFieldId()), fieldMap, childDataMap);
                }
            }
        }
        if (log.isInfoEnabled()) log.info("### generate Map end : [{}] ------------------- ", loopFieldMap.getMessageFieldId());
    }

    /**
     * Formats a present value with makeField, then stores it by data type. C keeps the original
     * text rather than the formatted one. N stores a number. T stores a boolean. Any other type
     * keeps the formatted string.
     */
    protected void setFieldValue(MessageFieldMap fieldInfo, Map<Object, Object> jsonProcMap,  Map<Object,Object> dataMap) {
        String fieldId = fieldInfo.getMessageFieldId();
        Object valueObj =  dataMap.get(fieldId);
        String value;
        if (valueObj != null) {
            value = makeField(fieldInfo, StringUtil.getString(valueObj), "UTF-8", false);

            if ("C".equals(fieldInfo.getDataType())) {
                if (value != null) {
                    // The raw value's text is stored, so makeField only decides between it and an
                    // empty string.
                    jsonProcMap.put(fieldId, valueObj.toString());
                } else {
                    jsonProcMap.put(fieldId, "");
                }
            } else if ("N".equals(fieldInfo.getDataType())) {
                value = StringUtil.parseNumberType(value);
                // NumberUtils.createNumber picks the numeric class from the string's form. A
                // string it cannot read throws NumberFormatException.
                jsonProcMap.put(fieldId, NumberUtils.createNumber(value));
            } else if ("T".equals(fieldInfo.getDataType())) {
                if (valueObj instanceof Boolean) {
                    jsonProcMap.put(fieldId, valueObj);
                } else {
                    // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1"
                    // becomes false.
                    jsonProcMap.put(fieldId, Boolean.valueOf(valueObj.toString()));
                }
            } else if (valueObj == null){
                return;
            } else {
                jsonProcMap.put(fieldId, value);
            }
        } else {
            // Absent or null values become an empty string whatever the data type, and are logged.
            jsonProcMap.put(fieldId, "");
            logFieldValue(fieldInfo, "", jsonProcMap.getOrDefault(fieldInfo.getMessageFieldId(), ""));
        }
    }

    /**
     * Serializes the output tree with the shared Jackson mapper. A JsonProcessingException is
     * rethrown as SysException.
     */
    protected byte[] generateToBytes(Map<Object, Object> dataMap, Map<Object, Object> jsonProcMap) {
        try {
            return JsonUtil.getObjectMapper().writeValueAsBytes(jsonProcMap);
        } catch(JsonProcessingException e) {
            throw new SysException("JsonProcessingException!!");
        }
    }

    /**
     * Demo that normalizes a signed, padded numeric string with parseNumberType, formats another
     * value through makeField, and prints both along with the number createNumber produces.
     */
    public static void main(String[] args) {
        MessageFieldMap mf = new MessageFieldMap();
        mf.setAlign("R");
        mf.setDataLength(16);
        mf.setFieldAttr("N");
        mf.setScale(0);
        mf.setFiller("0");

        String value = "1336.9900000000";
        String value2 = " -001366.9900000000";

        String parsVal = StringUtil.parseNumberType(value2);

        System.out.println("#### parsVal : " + parsVal);

        JsonFlatGenerator generator = new JsonFlatGenerator();
        String result = generator.makeField(mf, value, "UTF-8", false);

        System.out.println("#### result : " + result);
        System.out.println("#### result length : " + result.length());

        System.out.println("#### result number format : " + NumberUtils.createNumber(parsVal));
    }
}
