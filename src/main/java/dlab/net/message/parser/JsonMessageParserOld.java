/*
 * Maps a JSON message onto a flat field list, reading from the buffer's current offset to its end;
 * in that list a grid is a G entry followed by its C columns and any nested grids. parse caches
 * both the parsed JSON and an ordered result map in dataMap, walks the list, and copies the
 * results into dataMap itself only at depth 0. Each field's JSON location comes from its tag, a
 * slash-separated key path in which a [] suffix marks an array. getGridLastColumnIndex finds where
 * each grid's columns end so the walk can skip past them, memoizing the result per parse call.
 */
package dlab.net.message.parser;

import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.util.JsonUtil;
import dlab.core.util.StringUtil;
import dlab.net.message.MessageStructure;
import dlab.net.message.data.ByteMessageBuf;
import dlab.net.message.generator.BaseGenParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JsonMessageParserOld extends BaseGenParser implements MessageParser {

    private static final Logger log = LoggerFactory.getLogger(JsonMessageParserOld.class);

    @Override
    public Map<Object, Object> parse(MessageStructure messageStructure, ByteMessageBuf messageBuf, Map<Object, Object> dataMap) {
        final byte[] data = messageBuf.getBytes();
        final int offset = messageBuf.getOffset();
        setLogLevel(messageStructure.getLogLevel());

        // Only bytes from the offset on are parsed, and afterwards the offset is moved to the end
        // of the array, so the whole remainder is treated as one JSON document.
        final byte[] reqByteArray = new byte[data.length - offset];
        System.arraycopy(data, offset, reqByteArray, 0, data.length - offset);

        final int processingDepth = (Integer) dataMap.getOrDefault("__$$messageProcessingDepth$$__", 0);

        // Both cached entries persist across calls that share dataMap: the result map is reused,
        // and the JSON is parsed only on the first call.
        dataMap.computeIfAbsent("__$$messageProcessingDataMap$$__", (key) -> new LinkedHashMap<>());
        final Map<Object, Object> procDataMap = (Map<Object, Object>) dataMap.get("__$$messageProcessingDataMap$$__");

        dataMap.computeIfAbsent("__$$messageProcessingObject$$__", key -> parseFromBytes(reqByteArray));
        final Map<?, ?> jsonProcMap = (Map<?, ?>) dataMap.get("__$$messageProcessingObject$$__");

        // Maps a grid's start index to its last column index; it is fresh for each parse call
        // because the indexes belong to this structure's list.
        final Map<Integer, Integer> gridLastColumnIndexMap = new HashMap<>();

        final List<MessageFieldMap> fieldList = messageStructure.getMessageFieldMaps();
        final int fieldSize = fieldList.size();

        for (int fieldIndex = 0; fieldIndex < fieldSize; fieldIndex++) {
            MessageFieldMap fieldInfo = fieldList.get(fieldIndex);
            String fieldAttr = fieldInfo.getFieldAttr();
            if ("F".equals(fieldAttr)) {
                setFieldOrColumnValue(procDataMap, fieldInfo, jsonProcMap);
            } else if ("G".equals(fieldAttr)) {
                // Jumps to the grid's last column, so the loop's increment resumes at the first
                // entry after the grid. Example: [0 G a, 1 C b, 2 C c, 3 F d] gives last index 2,
                // so the next field read is d at 3. C entries outside a grid and other attributes
                // are skipped here.
                fieldIndex = setGridValueAndGetLastColumnIndex(procDataMap, jsonProcMap, fieldList, fieldIndex, gridLastColumnIndexMap);
            }
        }

        // At nested depths the values stay only in the shared processing map.
        if (processingDepth == 0) {
            dataMap.putAll(procDataMap);
        }
        messageBuf.setOffset(offset + reqByteArray.length);

        return dataMap;
    }

    /**
     * Jackson maps the bytes to a Map. Any IOException, such as malformed JSON, is logged and
     * rethrown as SysException, and computeIfAbsent then caches nothing.
     */
    private Map<?, ?> parseFromBytes(byte[] bytes) {
        try {
            return JsonUtil.getObjectMapper().readValue(bytes, Map.class);
        } catch (IOException e) {
            log.error("JSON 메시지 deserialize 오류! error: " + e.getClass().getName() + ": " + e.getMessage());
            throw new SysException("JSON 메시지 deserialize 오류!", e);
        }
    }

    /**
     * Builds one row per element of the grid's JSON array, each holding values for the entries
     * between the grid and its last column. It returns that last index so the caller can skip
     * those entries. The list is always stored under the grid id, and is empty when the array is
     * missing or is not a list of objects.
     */
    private int setGridValueAndGetLastColumnIndex(Map<Object, Object> procDataMap, Map<?, ?> jsonObject, List<MessageFieldMap> fieldList,
            int fieldIndex, Map<Integer, Integer> gridLastColumnIndexMap) {

        MessageFieldMap fieldInfo = fieldList.get(fieldIndex);
        String fieldId = fieldInfo.getMessageFieldId();
        int gridLastIndex = getGridLastColumnIndex(fieldList, fieldIndex, gridLastColumnIndexMap);

        List<Map<Object, Object>> gridList = new ArrayList<>();

        List<Map<?, ?>> jsonObjectArray = getJsonObjectArray(jsonObject, fieldInfo);
        if (jsonObjectArray != null) {
            final int gridFirstIndex = fieldIndex + 1;
            for (Map<?, ?> jsonArrayItem : jsonObjectArray) {

                Map<Object, Object> dataColumnMap = new LinkedHashMap<>();

                for (int columnIndex = gridFirstIndex; columnIndex <= gridLastIndex; columnIndex++) {

                    MessageFieldMap columnFieldInfo = fieldList.get(columnIndex);
                    String columnFieldId = columnFieldInfo.getMessageFieldId();

                    // A null array element still yields a row, with null under every entry id in
                    // the grid's range, nested grid entries included.
                    if (jsonArrayItem == null) {
                        dataColumnMap.put(columnFieldId, null);
                    } else {
                        String columnFieldAttr = columnFieldInfo.getFieldAttr();
                        if ("C".equals(columnFieldAttr)) {
                            setFieldOrColumnValue(dataColumnMap, columnFieldInfo, jsonArrayItem);
                        } else if ("G".equals(columnFieldAttr)) {
                            // A nested grid reads its array from this row's JSON object and stores
                            // its rows inside this row; columnIndex then jumps past the nested
                            // grid's columns.
                            columnIndex = setGridValueAndGetLastColumnIndex(dataColumnMap, jsonArrayItem, fieldList, columnIndex,
                                    gridLastColumnIndexMap);
                        }
                    }
                }
                gridList.add(dataColumnMap);
            }
        }
        procDataMap.put(fieldId, gridList);
        return gridLastIndex;
    }

    /**
     * Scans forward from the grid. C entries extend it; a nested G is skipped whole by recursion,
     * together with one directly following E entry if there is one; any other attribute ends the
     * range, and the result is the index just before the stop. Example: [0 G, 1 C, 2 G, 3 C, 4 E,
     * 5 C, 6 F] from 0: the nested grid at 2 ends at 3, the E at 4 is absorbed, 5 is a column and
     * 6 stops the scan, so 0 gets 5 and 2 gets 3. A grid with no columns gets its own index.
     */
    private int getGridLastColumnIndex(List<MessageFieldMap> fieldList, int gridIndex, Map<Integer, Integer> gridLastColumnIndexMap) {

        // Memoized, so nested grids met again during row parsing are not rescanned.
        if (gridLastColumnIndexMap.containsKey(gridIndex)) {
            return gridLastColumnIndexMap.get(gridIndex);
        }

        final int fieldSize = fieldList.size();

        int nextIndex;
        for (nextIndex = gridIndex + 1; nextIndex < fieldSize; nextIndex++) {
            MessageFieldMap nextFieldInfo = fieldList.get(nextIndex);

            String nextFieldAttr = nextFieldInfo.getFieldAttr();
            if ("C".equals(nextFieldAttr)) {
                // grid cells belong to the current grid; keep scanning
            } else if ("G".equals(nextFieldAttr)) {
                nextIndex = getGridLastColumnIndex(fieldList, nextIndex, gridLastColumnIndexMap);
                if (nextIndex + 1 < fieldSize) {
                    if ("E".equals(fieldList.get(nextIndex + 1).getFieldAttr())) {
                        nextIndex++;
                    }
                }
            } else {
                break;
            }

        }

        int lastIndex = nextIndex - 1;
        gridLastColumnIndexMap.put(gridIndex, lastIndex);

        return lastIndex;
    }

    /**
     * Resolves the field's key path against the given JSON object, storing null when an
     * intermediate object is missing. For a tag such as header/items[]/code, the value is the code
     * key of the first element of header.items.
     */
    private void setFieldOrColumnValue(Map<Object, Object> dataMap, MessageFieldMap fieldInfo, Map<?, ?> jsonObject) {
        String fieldId = fieldInfo.getMessageFieldId();

        String[] keys = getJsonKeys(fieldInfo);
        Map<?, ?> parentJsonObject = getParentJsonObject(jsonObject, keys);

        if (parentJsonObject == null) {
            dataMap.put(fieldId, null);
        } else {

            final String lastKey = keys[keys.length - 1];
            final boolean isLastKeyArray = lastKey.endsWith("[]");

            final Object jsonValue;
            if (isLastKeyArray) {
                // The [] suffix is stripped to get the JSON key, and the flag makes
                // setDataMapValue expect a list.
                jsonValue = parentJsonObject.get(lastKey.substring(0, lastKey.length() - 2));

            } else {
                jsonValue = parentJsonObject.get(lastKey);
            }

            setDataMapValue(dataMap, fieldInfo, jsonValue, isLastKeyArray);
        }
    }

    /**
     * Follows every key except the last. A [] segment steps into the first element of that array
     * and gives null if the array is missing or empty, or if its first element is not an object; a
     * plain segment needs an object value there, as the cast shows. Any null ends the walk, and
     * with a single key the given object itself is returned.
     */
    private Map<?, ?> getParentJsonObject(Map<?, ?> jsonObject, String[] keys) {

        final int parentKeySize = keys.length - 1;
        Map<?, ?> parentJsonObject = jsonObject;
        for (int i = 0; i < parentKeySize; i++) {
            String key = keys[i];
            if (key.endsWith("[]")) {
                String keyForArray = key.substring(0, key.length() - 2);
                List<?> jsonObjectArray = (List<?>) parentJsonObject.get(keyForArray);

                if (jsonObjectArray != null && !jsonObjectArray.isEmpty()) {
                    Object firstObject = jsonObjectArray.get(0);
                    if (firstObject instanceof Map) {
                        parentJsonObject = (Map<?, ?>) firstObject;
                    } else {
                        parentJsonObject = null;
                    }

                } else {
                    parentJsonObject = null;
                }

            } else {
                parentJsonObject = (Map<?, ?>) parentJsonObject.get(key);
            }

            if (parentJsonObject == null) {
                break;
            }
        }

        return parentJsonObject;
    }

    /**
     * Returns the array at the field's path only when it is a list that is empty or whose first
     * element is an object; later elements are not checked, and any other value gives null. The []
     * suffix on the last key is optional here.
     */
    private List<Map<?, ?>> getJsonObjectArray(Map<?, ?> jsonObject, MessageFieldMap fieldInfo) {

        List<Map<?, ?>> jsonObjectArray = null;

        String[] keys = getJsonKeys(fieldInfo);
        Map<?, ?> parentJsonObject = getParentJsonObject(jsonObject, keys);
        if (parentJsonObject != null) {

            String lastKey = keys[keys.length - 1];
            if (lastKey.endsWith("[]")) {
                lastKey = lastKey.substring(0, lastKey.length() - 2);
            }

            Object jsonValue = parentJsonObject.get(lastKey);
            if (jsonValue != null && jsonValue instanceof List) {

                List<?> jsonArray = (List<?>) jsonValue;
                if (jsonArray.isEmpty() || jsonArray.get(0) instanceof Map) {
                    jsonObjectArray = (List<Map<?, ?>>) jsonArray;
                }
            }

        }

        return jsonObjectArray;
    }

    /**
     * Stores the JSON value converted by the field's data type: N to Number, T to Boolean,
     * anything else to its string form. Values already of that type are kept as they are, and
     * others are converted from their string. With T the string yes becomes false; with N a
     * non-numeric string makes NumberUtils.createNumber throw NumberFormatException.
     */
    private void setDataMapValue(Map<Object, Object> dataMap, MessageFieldMap fieldInfo, Object jsonValue, boolean isLastKeyArray) {
        String fieldId = fieldInfo.getMessageFieldId();
        String dataType = fieldInfo.getDataType();

        if (jsonValue == null) {
            dataMap.put(fieldId, null);
        } else if (isLastKeyArray) {
            if (jsonValue instanceof List) {
                List<?> jsonArray = (List<?>) jsonValue;

                if ("N".equals(dataType)) {
                    List<Number> numList = new ArrayList<>(jsonArray.size());
                    for (Object arrayValue : jsonArray) {
                        if (arrayValue == null) {
                            numList.add(null);
                        } else {
                            if (arrayValue instanceof Number) {
                                numList.add((Number) arrayValue);
                            } else {
                                numList.add(NumberUtils.createNumber(arrayValue.toString()));
                            }
                        }
                    }
                    logFieldValue(fieldInfo, numList);
                    dataMap.put(fieldId, numList);
                } else if ("T".equals(dataType)) {
                    List<Boolean> boolList = new ArrayList<>(jsonArray.size());
                    for (Object arrayValue : jsonArray) {

                        if (arrayValue == null) {
                            boolList.add(null);
                        } else {
                            if (arrayValue instanceof Boolean) {
                                boolList.add((Boolean) arrayValue);
                            } else {
                                boolList.add(Boolean.valueOf(arrayValue.toString()));
                            }
                        }
                    }
                    logFieldValue(fieldInfo, boolList);
                    dataMap.put(fieldId, boolList);
                } else {
                    List<String> strList = new ArrayList<>(jsonArray.size());
                    for (Object arrayValue : jsonArray) {

                        if (arrayValue == null) {
                            strList.add(null);
                        } else {
                            strList.add(arrayValue.toString());
                        }
                    }
                    logFieldValue(fieldInfo, strList);
                    dataMap.put(fieldId, strList);
                }
            } else {
                dataMap.put(fieldId, null);
            }
        } else {
            // The raw JSON value is logged before conversion, while the array branches log the
            // converted list.
            logFieldValue(fieldInfo, jsonValue);
            if ("N".equals(dataType)) {
                if (jsonValue instanceof Number) {
                    dataMap.put(fieldId, jsonValue);
                } else {
                    dataMap.put(fieldId, NumberUtils.createNumber(jsonValue.toString()));
                }
            } else if ("T".equals(dataType)) {
                if (jsonValue instanceof Boolean) {
                    dataMap.put(fieldId, jsonValue);
                } else {
                    dataMap.put(fieldId, Boolean.valueOf(jsonValue.toString()));
                }
            } else {
                dataMap.put(fieldId, jsonValue.toString());
            }
        }
    }

    /**
     * The tag, split on slashes, gives the key path; a field whose tag counts as empty by
     * StringUtil.isNull is looked up by its id as a single key.
     */
    private String[] getJsonKeys(MessageFieldMap fieldInfo) {
        String fieldTag = fieldInfo.getFieldTag();
        if (!StringUtil.isNull(fieldTag)) {
            return fieldTag.split("/");
        } else {
            return new String[] { fieldInfo.getMessageFieldId() };
        }
    }

}
