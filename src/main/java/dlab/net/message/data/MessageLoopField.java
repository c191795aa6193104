/*
 * A MessageField for one repeating group, holding its own field list. The definition of the field
 * that governs the repetition is kept in loopInfoMap, and addLoopInfoMap replaces any earlier one.
 */
package dlab.net.message.data;

import dlab.core.model.db.message.MessageFieldMap;

public class MessageLoopField extends MessageField {

    private MessageFieldMap loopInfoMap; //반복필드 정보

    public MessageLoopField() {
        super();
    }

    public MessageLoopField(String messageId) {
        super(messageId);
    }

    public MessageLoopField(String messageId, String messageFieldId) {
        super(messageId, messageFieldId);
    }

    public void addLoopInfoMap(MessageFieldMap messageFieldMap) {
        loopInfoMap = messageFieldMap;
    }

    public MessageFieldMap getLoopInfoMap() {
        return loopInfoMap;
    }
}
