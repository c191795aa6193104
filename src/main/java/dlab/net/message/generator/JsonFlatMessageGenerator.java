/*
 * Builds JSON from the pooled loop-field structure like its parent, but a map block reads its
 * child values from the enclosing data map instead of a nested map under the block's id. The
 * output still nests them in an object named by the block. Each MessageLoopField already holds its
 * own child definitions, so no index bookkeeping is involved. Nested maps recurse flat. Grids go
 * to the inherited setFieldGrid with the current data map, so their rows are looked up by grid id
 * at this flat level.
 */
package dlab.net.message.generator;

import dlab.core.model.db.message.MessageFieldMap;
import dlab.net.message.data.MessageLoopField;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JsonFlatMessageGenerator extends JsonMessageGenerator implements MessageGenerator {
    private static final Logger log = LoggerFactory.getLogger(JsonFlatMessageGenerator.class);

    /**
     * Routes every map block, including those reached from the parent's generate and setFieldGrid,
     * through the flat variant.
     */
    @Override
    protected void setFieldMap(MessageLoopField loopField, Map<Object, Object> jsonProcMap, Map<Object, Object> dataMap) {
        setFieldFlatMap(loopField, jsonProcMap, dataMap);
    }

    protected void setFieldFlatMap(MessageLoopField loopField, Map<Object, Object> jsonProcMap, Map<Object, Object> dataMap) {
        MessageFieldMap loopFieldMap = loopField.getLoopInfoMap();

        if (log.isInfoEnabled()) log.info("### generate Map start : [{}] ------------------- ", loopFieldMap.getMessageFieldId());
        String fieldId = loopFieldMap.getMessageFieldId();

        Map<Object, Object> fieldMap = new LinkedHashMap<>();
        // The object is attached before any child is filled, so a map with no children or no
        // values still appears as an empty object.
        jsonProcMap.put(fieldId, fieldMap);

        // Children come from this map's own loop field (nested loops are registered on their parent loop).
        List<MessageFieldMap> childFields = loopField.getFieldList();
        if (childFields != null) {
            for (int rowCnt = 0; rowCnt < childFields.size(); rowCnt++) {
                MessageFieldMap fieldInfo = childFields.get(rowCnt);
                if ("M".equals(fieldInfo.getFieldAttr())) {
                    // The nested map gets the same dataMap, so its values are also read at this
                    // level rather than from a child map.
                    setFieldFlatMap(loopField.getLoopField(fieldInfo.getMessageFieldId()), fieldMap, dataMap);
                } else if ("G".equals(fieldInfo.getFieldAttr())) {
                    // Grid rows are still taken as a list stored under the grid id in the current
                    // data map.
                    setFieldGrid(loopField.getLoopField(fieldInfo.getMessageFieldId()), fieldMap, dataMap);
                } else if ("F".equals(fieldInfo.getFieldAttr())) {
                    setFieldValue(fieldInfo, fieldMap, dataMap);
                }
            }
        }

        if (log.isInfoEnabled()) log.info("### generate Map end : [{}] ------------------- ", loopFieldMap.getMessageFieldId());
    }
}
