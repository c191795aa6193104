/*
 * Builds an in-memory catalogue of message layouts and field-to-field mapping rules. In yml/file
 * property mode it hands off to MessageStructureDigester; otherwise it reads rows through
 * MessageService and MessageFieldMapperService. loadMessageStructure turns each message row into a
 * MessageStructure in structurePool and feeds the field-pool messages into MessageFieldPool. It
 * then attaches each structure's ordered field rows, tracking nested grids ("G" opens, "C" adds a
 * column, "E" closes) as loop fields and loop columns. loadMessageFieldMapping fills
 * fieldMappingMap, and both maps are updated in place and never cleared.
 */
package dlab.net.message;

import dlab.core.boot.BootStrap;
import dlab.core.config.ApplicationConfig;
import dlab.core.exception.SysException;
import dlab.core.model.db.message.Message;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.model.db.message.MessageFieldMapper;
import dlab.core.service.db.message.MessageFieldMapperService;
import dlab.core.service.db.message.MessageService;
import dlab.core.util.MapUtil;
import dlab.core.util.StringUtil;
import dlab.net.message.data.MessageField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring may create this bean lazily, but getInstance builds its own object with new, and that
 * object has no injected services. This is why the load methods look the services up through
 * ApplicationConfig while a field is still null.
 */
@Lazy
@Component
public class MessageStructurePool {

    private static final Logger log = LoggerFactory.getLogger(MessageStructurePool.class);

    @Autowired
    private MessageService messageService;

    @Autowired
    private MessageFieldMapperService messageFieldMapperService;

    /**
     * Keyed by the structure id as a string. getMessageStructure(messageId, orgId) finds an entry
     * only when that string equals messageId + "@" + orgId.
     */
    private ConcurrentHashMap<String, MessageStructure> structurePool = new ConcurrentHashMap<String, MessageStructure>();
    /**
     * Concurrent: request threads read it while a reload refills it. The key joins the five mapper
     * ids with "_$", so A, M1, B, M2 and F1 give "A_$M1_$B_$M2_$F1". A null id becomes "null" in
     * the key.
     */
    private Map<String, MessageFieldMapper> fieldMappingMap = new ConcurrentHashMap<String, MessageFieldMapper>();

    private PredicateImpl predicate = new PredicateImpl();

    private static MessageStructurePool instance = null;

    /**
     * Synchronized on the class, which is the same lock reloadMessageAll and reloadMessage hold,
     * so lazy creation and those reloads never overlap.
     */
    public static synchronized MessageStructurePool getInstance() {
        if(instance == null) {
            instance = new MessageStructurePool();
        }
        return instance;
    }

    /**
     * On the database path, the mapping load runs second and touches only fieldMappingMap.
     */
    public void init() {
        if("yml".equalsIgnoreCase(BootStrap.getPropertyType()) || "file".equalsIgnoreCase(BootStrap.getPropertyType())) {
            // resource 에서 로딩하도록 한다.
            MessageStructureDigester.getInstance().init();
        } else {
            // 전체 DB 헤더이름 새로 설정한다.
            loadMessageStructure(null);
            // 헤더 사설필드와 표준필드 매핑구조를 새로 로딩한다.
            loadMessageFieldMapping(null);
        }
    }

    /**
     * Loads message rows and field rows, builds the structures and the field-pool messages, and
     * attaches field lists last, because addMessageFields skips rows whose structure is not yet in
     * structurePool. With cmd "reload" the reload* service calls are used; otherwise select and
     * the load* calls are used.
     */
    @SuppressWarnings("unchecked")
    public void loadMessageStructure(Map<String, String> param) {

        String cmd = "";
        // A non-null map without cmd is also replaced, so any messageId or orgId it held is
        // dropped and the queries get an empty map.
        if(param != null && StringUtil.isNotEmpty(MapUtil.getStr(param, "cmd"))) {
            cmd = MapUtil.getStr(param, "cmd");
        } else {
            param = new LinkedHashMap();
        }

        if(messageService == null) {
            messageService = (MessageService)ApplicationConfig.getBean("messageService");
        }

        List<Message> messageList = null;
        List<MessageFieldMap> messageFieldMapList = null;
        
        List<Message> messagePoolList = null;
        List<MessageFieldMap> messageFieldPoolList = null;

        if("reload".equals(cmd)) {
            if(log.isInfoEnabled()) {
                log.info("# MessageStructure Reloading start");
            }
            messageList = messageService.reloadMessage(param);
            messageFieldMapList = messageService.reloadMessageFieldList(param);
            
            // orgId is overwritten only after the main message and field queries. For
            // reloadMessage("A", "M1") those queries run with orgId A, and the two pool queries
            // run with FIELD_POOL_ORG and messageId M1.
            param.put("orgId", "FIELD_POOL_ORG");
            messagePoolList = messageService.reloadMessagePool(param);
            messageFieldPoolList = messageService.reloadMessageFieldPoolList(param);

        } else {
            if(log.isInfoEnabled()) {
                log.info("# MessageStructure Loading start");
            }
            messageList = messageService.select(param);
            messageFieldMapList = messageService.loadMessageFieldList(param);
            
            param.put("orgId", "FIELD_POOL_ORG");
            messagePoolList = messageService.loadMessagePool(param);
            messageFieldPoolList = messageService.loadMessageFieldPoolList(param);
        }

        MessageStructure messageStructure = null;

        // An entry with the same structure id is replaced by a new object without loop data, and
        // the field rows attached below fill it again.
        for (Message message : messageList) {
            messageStructure = new MessageStructure();
            messageStructure.setStructureId(message.getStructureId());
            messageStructure.setParentId(message.getParentMessageId());
            messageStructure.setMessageId(message.getMessageId());
            messageStructure.setMessageType(message.getMessageType());
            messageStructure.setHeaderYn(message.getHeaderYn());
            messageStructure.setLogLevel(message.getLogLevel());

            structurePool.put(message.getStructureId().toString(), messageStructure);
        }
        
        // Pool messages also go into structurePool, and each one takes its field rows out of
        // messageFieldPoolList, so that list must be modifiable.
        if(messagePoolList!= null && messagePoolList.size() > 0) {
            for (Message message : messagePoolList) {
                messageStructure = new MessageStructure();
                messageStructure.setStructureId(message.getStructureId());
                messageStructure.setParentId(message.getParentMessageId());
                messageStructure.setMessageId(message.getMessageId());
                messageStructure.setMessageType(message.getMessageType());
                messageStructure.setHeaderYn(message.getHeaderYn());
                messageStructure.setLogLevel(message.getLogLevel());

                structurePool.put(message.getStructureId().toString(), messageStructure);
                
                // messageId에 해당하는 모든 MessageFieldMap을 MessageFieldPool에 입력한다.
                addMessageFieldPool(messageStructure, messageFieldPoolList);
            }
        }
        
        if(log.isInfoEnabled()) {
            log.info("# MessageStructure Loading end");
        }

        addMessageFields(messageFieldMapList);
        
    }
    
    /**
     * Expects rows grouped by structure id: a change of id starts a new field list, and every row
     * of the run goes into that list. Grid nesting is a stack held in loopLevel, loopFieldIdList
     * and loopFieldList. For rows G1, C a, G2, C b, E, C c, E, grid G1 ends with fields a, G2, c
     * and grid G2 with b.
     */
    private void addMessageFields(List<MessageFieldMap> messageFieldMapList) {
        MessageStructure messageStructure = null;

        String beforeStructureId = null;
        String afterStructureId = null;
        String loopFieldId = null;

        List<MessageFieldMap> mapList = null;

        int loopLevel = -1;
        List<MessageFieldMap> loopFieldList = new ArrayList<MessageFieldMap>();
        List<String> loopFieldIdList = new ArrayList<String>();

        for (MessageFieldMap messageFieldMap : messageFieldMapList) {

            afterStructureId = messageFieldMap.getStructureId();

            messageStructure = structurePool.get(afterStructureId);
            // A skipped row leaves beforeStructureId unchanged, so the next row is compared with
            // the last kept row.
            if(messageStructure == null) continue; // 풀에 이미 삭제된 경우 skip

            // If one structure's rows come in two separate runs, the second run's list replaces
            // the first on the structure.
            if (!afterStructureId.equals(beforeStructureId)) {
                mapList = new ArrayList<MessageFieldMap>();
            }
            mapList.add(messageFieldMap);

            if ("G".equals(messageFieldMap.getFieldAttr())) {
                loopLevel++;
                loopFieldId = messageFieldMap.getMessageFieldId();
                // The stack size equals loopLevel before this insert, so the id lands on top.
                // Passing "G" only registers the grid's lists without adding a row.
                loopFieldIdList.add(loopLevel, loopFieldId);
                loopFieldList.add(messageFieldMap);

                setLoopStructure(messageStructure, loopFieldId, messageFieldMap, messageFieldMap.getFieldAttr());
            } else if ("C".equals(messageFieldMap.getFieldAttr())) {
                // A "C" row outside any grid is ignored. Inside a grid it is added only when it
                // continues the previous row's structure, since the stack is not reset when the
                // structure id changes.
                if (loopLevel >= 0) {
                    loopFieldId = loopFieldIdList.get(loopLevel);
                    if (afterStructureId.equals(beforeStructureId)) {
                        setLoopStructure(messageStructure, loopFieldId, messageFieldMap, messageFieldMap.getFieldAttr());
                    }
                }
            } else if ("E".equals(messageFieldMap.getFieldAttr())) {
                // Closing a nested level returns to the enclosing level and passes the closed
                // nested G row to setLoopStructure as an E entry of the enclosing grid.
                if (loopLevel > 0) {
                    loopLevel--;
                    loopFieldIdList.remove(loopLevel + 1);
                    loopFieldId = loopFieldIdList.get(loopLevel);
                    MessageFieldMap gridFieldMap = loopFieldList.remove(loopLevel + 1);

                    setLoopStructure(messageStructure, loopFieldId, gridFieldMap, messageFieldMap.getFieldAttr());

                } else if (loopLevel == 0) {
                    // Closing the outermost grid empties the stack, and an "E" with no open grid
                    // changes nothing.
                    loopFieldId = null;
                    loopLevel = -1;
                    loopFieldIdList = new ArrayList();
                    loopFieldList = new ArrayList();
                }
            } else {
                // Any other attribute closes all open grids at once.
                loopFieldId = null;
                loopLevel = -1;
                loopFieldIdList = new ArrayList();
                loopFieldList = new ArrayList();
            }
            beforeStructureId = afterStructureId;

            messageStructure.setMessageFieldMaps(mapList);
        }
        
    }
    
    /**
     * Moves every row whose messageId equals the structure's message id out of the given list and
     * into MessageFieldPool. Removing them shrinks the list for the pool messages that follow.
     */
    void addMessageFieldPool(MessageStructure structure, List<MessageFieldMap> messageFieldMapList) {
        predicate.setKey(structure.getMessageId());
        
        @SuppressWarnings("unchecked")
        Collection<MessageFieldMap> collection = CollectionUtils.select(messageFieldMapList, predicate);
        // MessageFieldMap 리스트에서 모두 제거
        messageFieldMapList.removeAll(collection);
        
        Iterator<MessageFieldMap> iterator = collection.iterator();
        // The pool's stack is cleared and a new MessageField for this message id is set before any
        // row is added, and rows are passed in list order.
        MessageFieldPool.getInstance().clearStack();
        
        MessageField messageField = new MessageField(structure.getMessageId());
        MessageFieldPool.getInstance().setMessageField(messageField);
        
        while (iterator.hasNext()) {
            MessageFieldMap messageFieldMap = iterator.next();
            MessageFieldPool.getInstance().addField(messageFieldMap);
        }
    }

    /**
     * Reads the grid's field and column lists, creating empty ones when absent, and appends the
     * row and its field id only for "C" or "E". Both lists are then stored back, so the two stay
     * index-aligned and a "G" call only ensures both entries exist.
     */
    public void setLoopStructure(MessageStructure messageStructure, String loopFieldId, MessageFieldMap messageFieldMap, String fieldAttr) {
        List<MessageFieldMap> loopFieldList = messageStructure.getLoopField(loopFieldId);
        if (loopFieldList == null){
            loopFieldList = new ArrayList();
        }
        if (("C".equals(fieldAttr)) || ("E".equals(fieldAttr))) {
            loopFieldList.add(messageFieldMap);
        }
        messageStructure.setLoopField(loopFieldId, loopFieldList);

        List<Object> loopColumns = messageStructure.getLoopColumn(loopFieldId);
        if(loopColumns == null) {
            loopColumns = new ArrayList<Object>();
        }
        if (("C".equals(fieldAttr)) || ("E".equals(fieldAttr))) {
            loopColumns.add(messageFieldMap.getMessageFieldId());
        }
        messageStructure.setLoopColumn(loopFieldId, loopColumns);
    }

    public MessageStructure getMessageStructure(String structureId) {
        return this.structurePool.get(structureId);
    }

    /**
     * For messageId M1 and orgId A the key is "M1@A".
     */
    public MessageStructure getMessageStructure(String messageId, String orgId) {
        return this.structurePool.get(messageId + "@" + orgId);
    }

    /**
     * Returns the live map, so callers see and change the pool directly.
     */
    public ConcurrentHashMap<String, MessageStructure> getStructurePool() {
        return this.structurePool;
    }

    /**
     * Re-runs init on the getInstance object, which adds to the existing maps rather than emptying
     * them.
     */
    public static synchronized void reloadMessageAll() {
        MessageStructurePool.getInstance().init();
    }

    /**
     * Reloads only the rows matching messageId, and orgId when one is given (yml/file: every
     * layout file is read again). An empty messageId is rejected rather than reloading everything.
     */
    public static synchronized void reloadMessage(String orgId, String messageId) {
        if(StringUtil.isEmpty(messageId)) {
            throw new SysException("messageId is empty");
        }
        // File mode re-reads all layouts through the digester and ignores orgId and messageId.
        if("yml".equalsIgnoreCase(BootStrap.getPropertyType()) || "file".equalsIgnoreCase(BootStrap.getPropertyType())) {
            // 파일 모드는 전문 파일을 다시 읽는다.
            MessageStructureDigester.getInstance().loadMessageStructure();
            return;
        }
        // The field mapping is not reloaded on this path.
        Map<String, String> param = new HashMap<String, String>();
        param.put("cmd", "reload");
        param.put("messageId", messageId);
        if(StringUtil.isNotEmpty(orgId)) param.put("orgId", orgId);

        MessageStructurePool.getInstance().loadMessageStructure(param);
    }


    /**
     * The param map goes straight to select, and init passes null. A later mapper with the same
     * key replaces an earlier one, and no entry is removed, so mappers missing from a new result
     * stay in the map.
     */
    public void loadMessageFieldMapping(Map<String, String> param) {
        if(log.isInfoEnabled()) log.info("# loadMessageFieldMapping 로딩 시작");

        if(messageFieldMapperService == null) {
            messageFieldMapperService = (MessageFieldMapperService)ApplicationConfig.getBean("messageFieldMapperService");
        }
        List<MessageFieldMapper> fieldMappingList = messageFieldMapperService.select(param);

        if (fieldMappingList != null) {
            for (MessageFieldMapper mapper : fieldMappingList) {

                String mpkey = mapper.getSrcOrgId() + "_$" + mapper.getSrcMessageId() + "_$"
                             + mapper.getTargetOrgId()+ "_$" + mapper.getTargetMessageId() + "_$" 
                             + mapper.getTargetMessageFieldId();

                fieldMappingMap.put(mpkey, mapper);
            }
        }
        if(log.isInfoEnabled()) log.info("# loadMessageFieldMapping 로딩 완료");
    }

    /**
     * Rebuilds the key in the same order used when loading, and returns null when no mapper has
     * that key.
     */
    public MessageFieldMapper getMessageFieldMapping(String srcOrgId, String srcMessageId,String trgOrgId, String trgMessageId, String trgMessageFieldId) {
        return fieldMappingMap.get(srcOrgId +"_$" + srcMessageId + "_$" + trgOrgId + "_$" + trgMessageId + "_$" + trgMessageFieldId);
    }

    /**
     * Gives the same answer as getMessageFieldMapping(...) != null, since a ConcurrentHashMap
     * holds no null values.
     */
    public boolean containsMessageFieldMapping(String srcOrgId, String srcMessageId,
                                               String trgOrgId, String trgMessageId, String trgMessageFieldId) {
        return fieldMappingMap.containsKey(srcOrgId +"_$" + srcMessageId + "_$" + trgOrgId + "_$" + trgMessageId + "_$" + trgMessageFieldId);
    }

    public Map<String, MessageFieldMapper> getFieldMappingMap() {
        return fieldMappingMap;
    }
    
    /**
     * Matches field rows by exact messageId against the key set through setKey, which must be
     * called before filtering.
     */
    private class PredicateImpl implements Predicate {
        private String key;

        public PredicateImpl() {
            super();
        }
        
        public void setKey(String key) {
            this.key = key;
        }
        
        @Override
        public boolean evaluate(Object input) {
            boolean isMatched = false;

            MessageFieldMap messageFieldMap = (MessageFieldMap) input;

            // Calling equals on the key means a null key throws NullPointerException, while a row
            // with a null messageId simply does not match.
            if(this.key.equals(messageFieldMap.getMessageId())) {
                isMatched = true;
            }
            return isMatched;
        }
    }
}
