/*
 * Holds the ordered field definitions of one message and a running total of their lengths.
 * Definitions of repeating groups sit in a separate map, in the order they were added. Every
 * constructor calls init, so the list and map exist before any add.
 */
package dlab.net.message.data;

import dlab.core.model.db.message.MessageFieldMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ****************************************************************************
 * <p> 전문별로 셋팅된 Element 들 정보를 MessageFieldMap VO객체로 가지고 있음
 * ***************************************************************************
 */
public class MessageField implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(MessageField.class);

    private String messageId;

    private String messageFieldId;

    /**
     * Sum of the positive lengths passed to addField. The setter overrides it directly.
     */
    private int fieldTotalLength = 0;

    private List<MessageFieldMap> fieldList;

    /**
     * Keyed by Object, but getLoopField looks groups up by their String field id.
     */
    Map<Object, MessageLoopField> loopFieldMap;  // 반복필드용

    public MessageField() {
        init();
    }

    public MessageField(String messageId) {
        init();
        this.messageId = messageId;
    }

    public MessageField(String messageId, String messageFieldId) {
        init();
        this.messageId = messageId;
        this.messageFieldId = messageFieldId;
    }

    /**
     * Replaces both containers, dropping anything added, but leaves fieldTotalLength as it is.
     */
    public void init() {
        fieldList = new ArrayList<>();
        loopFieldMap = new LinkedHashMap<>();
    }

    /**
     * Null entries are still listed and counted by getFieldCount. Lengths of zero or less add
     * nothing, so lengths 4, 0 and 10 total 14.
     */
    public void addField(MessageFieldMap messageFieldMap) {
        fieldList.add(messageFieldMap);
        if (messageFieldMap != null && messageFieldMap.getDataLength() > 0) {
            fieldTotalLength += messageFieldMap.getDataLength();
        }
    }

    public MessageLoopField getLoopField(String messageFieldId) {
        return loopFieldMap.get(messageFieldId);
    }

    public void addLoopField(String messageFieldId, MessageLoopField loopField) {
        loopFieldMap.put(messageFieldId, loopField);
    }

    public int getFieldCount() {
        return fieldList.size();
    }

    /**
     * An id with no group throws NullPointerException.
     */
    public int getLoopFieldCount(String messageFieldId) {
        return getLoopField(messageFieldId).getFieldCount();
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(final String messageId) {
        this.messageId = messageId;
    }

    public String getMessageFieldId() {
        return messageFieldId;
    }

    public void setMessageFieldId(final String messageFieldId) {
        this.messageFieldId = messageFieldId;
    }

    public int getFieldTotalLength() {
        return fieldTotalLength;
    }

    public void setFieldTotalLength(final int fieldTotalLength) {
        this.fieldTotalLength = fieldTotalLength;
    }

    public List<MessageFieldMap> getFieldList() {
        return fieldList;
    }

    public Map<Object, MessageLoopField> getLoopFieldMap() {
        return loopFieldMap;
    }

}
