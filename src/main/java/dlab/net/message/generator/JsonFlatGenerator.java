/*
 * Builds the same JSON as the parent generator, except that a map block takes its child values
 * from the enclosing data map rather than from a nested map under the block's id. The output still
 * nests those values in an object under that id. setFieldMap is routed to setFieldFlatMap, which
 * consumes the map's definitions up to its closing Q or E. It hands back the index to resume from
 * through the "_$$fieldIndex$$__" entry of that same data map.
 */
package dlab.net.message.generator;

import dlab.core.model.db.message.MessageFieldMap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
@Deprecated
public class JsonFlatGenerator extends JsonGenerator implements MessageGenerator {

    @Override
    protected void setFieldMap(MessageFieldMap fieldInfo, Map<String, Object> jsonProcMap, Map<Object, Object> dataMap,
                               List<MessageFieldMap> messageFieldList, int fieldIndex) {
        setFieldFlatMap(fieldInfo, jsonProcMap, dataMap, messageFieldList, fieldIndex);
    }

    /**
     * Walks the definitions after the map entry whether or not any values exist, since there is no
     * empty-data shortcut here. Attributes other than F, M, G, Q and E are stepped over.
     */
    protected void setFieldFlatMap(MessageFieldMap fieldInfo, Map<String, Object> jsonProcMap, Map<Object, Object> dataMap,
                                   List<MessageFieldMap> messageFieldList, int fieldIndex) {
        String fieldId = fieldInfo.getMessageFieldId();
        Map<String, Object> fieldMap = new LinkedHashMap<>();
        jsonProcMap.put(fieldId, fieldMap);
        int nextIndex = fieldIndex + 1;
        String fieldAttr = null;
        while (nextIndex < messageFieldList.size()) {
            fieldInfo = messageFieldList.get(nextIndex);
            fieldAttr = fieldInfo.getFieldAttr();
            fieldId = fieldInfo.getMessageFieldId();

            if ("Q".equals(fieldAttr) || "E".equals(fieldAttr)) {
                nextIndex++;
                break;
            } else if ("M".equals(fieldAttr)) {
                // A nested map is filled flat too: it receives the same dataMap, not a child map.
                setFieldFlatMap(fieldInfo, fieldMap, dataMap, messageFieldList, nextIndex);
                // The nested call wrote its resume index into this same dataMap, so it must be
                // read back before anything else overwrites it.
                nextIndex = (Integer)dataMap.get("_$$fieldIndex$$__");
                continue;
            } else if ("G".equals(fieldAttr)) {
                setGridMap(fieldInfo, fieldMap, dataMap, messageFieldList, nextIndex);
                nextIndex = (Integer)dataMap.get("_$$fieldIndex$$__");
                continue;
            } else if ("F".equals(fieldAttr)) {
                setFieldValue(fieldInfo, fieldMap, dataMap);
            }
            nextIndex++;
        }
        // For [M m, F a, Q, F b] starting at 0, a is filled, the Q is consumed and 3 is stored.
        dataMap.put("_$$fieldIndex$$__", nextIndex);
    }
}
