/*
 * Keeps process-wide lookup tables of organisations, gateways, gateway systems and instances,
 * transactions, message formats, message handlers and listener mappings, all in static maps shared
 * by every instance. init fills them at startup, from MessageCoreContextDigester when the boot
 * property type is yml or file and from the database services otherwise, loading transactions and
 * message formats before gateway data. Callers read through the getters and lookup methods, which
 * hand out the live maps rather than copies. reloadTrxAll and reloadListenerTrx refresh parts of
 * the data later; most loaders clear and refill a map in place, while the transaction loaders
 * build a new map and swap it in.
 */
package dlab.net.core.context;

import dlab.core.boot.BootStrap;
import dlab.core.config.ApplicationConfig;
import dlab.core.exception.SysException;
import dlab.core.model.db.gateway.GatewayMapping;
import dlab.core.model.db.gateway.GatewaySystem;
import dlab.core.model.db.gateway.ListenerConnectorMapping;
import dlab.core.model.db.gateway.SystemInstance;
import dlab.core.model.db.message.ListenerTrxMapping;
import dlab.core.model.db.message.MessageHandler;
import dlab.core.model.db.org.Org;
import dlab.core.model.db.trx.Trx;
import dlab.core.model.db.trx.TrxMessage;
import dlab.core.service.db.gateway.GatewayService;
import dlab.core.service.db.message.ListenerTrxMappingService;
import dlab.core.service.db.message.MessageService;
import dlab.core.service.db.org.OrgService;
import dlab.core.service.db.trx.TrxService;
import dlab.core.util.LogUtil;
import dlab.core.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@Component
public class MessageCoreContext {

    private static final Logger log = LoggerFactory.getLogger(MessageCoreContext.class);

    /**
     * Spring injects these only into a bean it creates, not into the object made with new in
     * getInstance. For that reason each loader checks for null and fetches its service from
     * ApplicationConfig by bean name.
     */
    @Autowired OrgService orgService;
    @Autowired GatewayService gatewayService;
    @Autowired TrxService trxService;
    @Autowired MessageService messageService;
    @Autowired ListenerTrxMappingService listenerTrxMappingService;

    /**
     * Created when the class loads, so getInstance normally returns this object. Because the
     * constructor assigns every static map, any later construction replaces all maps with new
     * empty ones.
     */
    private static MessageCoreContext messageCoreContext = new MessageCoreContext();

    /**
     * Lock object, used only by getInstance.
     */
    private static Object monitor = new Object();

    // <orgId, 기관정보>
    private static Map<String, Org> orgMap;

    // <gwId, 게이트웨이설정정보>
    private static Map<String, GatewayConfig> gatewayConfigMap;
    // <MultiKey<OrgId, TrxType, IOType, reqResType>, GatewayMapping>
    private static MultiKeyMap<String, GatewayMapping> gatewayMappingMap;
    // <gwId, SystemGroup>
    // SystemGroup과 GatewaySystem은 1개 이상 다대1로 묶임
    private static Map<String, SystemGroup> gatewaySystemMap;
    // 시스템인스턴스(GW채널) 목록
    // <MultiKey<gwId, systemId, instanceId>, instanceId>
    private static MultiKeyMap<String, String> systemInstanceMap;

    // <trxId, 거래정보>
    private static volatile Map<String, Trx> trxMap;
    // <MultiKey<orgId, trxId, ioType>, 전문정보>
    private static volatile MultiKeyMap<String, TrxMessage> trxMessageMap;
    // <MultiKey<orgId, trxType, ioType>, handler>
    private static MultiKeyMap<String, MessageHandler> messageHandlerMap;
    /**
     * Uses the same <orgId, trxType, ioType> key as messageHandlerMap; putMessageHandler writes
     * both maps together, so a handler and its HandlerConfig stay paired.
     */
    private static MultiKeyMap<String, HandlerConfig> messageHandlerConfigMap;
    // <MultiKey<gwId, reqIdCode>, ListenerTrxMapping>
    private static MultiKeyMap<String, ListenerTrxMapping> listenerTrxMap;
    // <MultiKey<listenerGwId, listenerSystemId, identifier>, ListenerConnectorMapping>
    private static MultiKeyMap<String, ListenerConnectorMapping> listenerConnectorMappingMap;

    /**
     * Returns the shared instance, creating one under the monitor lock if the field is null.
     */
    public static MessageCoreContext getInstance() {
        if (messageCoreContext == null) {
            synchronized (MessageCoreContext.monitor) {
                messageCoreContext = new MessageCoreContext();
            }
        }
        return messageCoreContext;
    }

    /**
     * Allocates every static map; the maps belong to the class, not to this object.
     */
    private MessageCoreContext() {
        MessageCoreContext.orgMap = new LinkedHashMap<String, Org>();
        MessageCoreContext.gatewayConfigMap = new LinkedHashMap<String, GatewayConfig>();
        MessageCoreContext.gatewaySystemMap = new LinkedHashMap<String, SystemGroup>();
        MessageCoreContext.gatewayMappingMap = new MultiKeyMap<String, GatewayMapping>();
        MessageCoreContext.systemInstanceMap = new MultiKeyMap<String, String>();
        MessageCoreContext.trxMap = new LinkedHashMap<String, Trx>();
        MessageCoreContext.trxMessageMap = new MultiKeyMap<String, TrxMessage>();
        MessageCoreContext.messageHandlerMap = new MultiKeyMap<String, MessageHandler>();
        MessageCoreContext.messageHandlerConfigMap = new MultiKeyMap<String, HandlerConfig>();
        MessageCoreContext.listenerTrxMap = new MultiKeyMap<String, ListenerTrxMapping>();
        MessageCoreContext.listenerConnectorMappingMap = new MultiKeyMap<String, ListenerConnectorMapping>();
    }

    /**
     * Must run before any lookup, because the maps start empty. The property type picks the
     * source: "yml" or "file", in any case, loads through MessageCoreContextDigester, and any
     * other value uses this class's database loaders. Both branches load message data before
     * gateway data.
     */
    public static void init() {
        if ("yml".equalsIgnoreCase(BootStrap.getPropertyType()) || "file".equalsIgnoreCase(BootStrap.getPropertyType())) {
            MessageCoreContextDigester.getInstance();
            MessageCoreContextDigester.getInstance().loadMessageContext();
            MessageCoreContextDigester.getInstance().loadGatewayContext();
        } else {
            messageCoreContext.loadMessageContext();
            messageCoreContext.loadGatewayContext();
        }
    }

    /**
     * getMessageInstance needs both of these maps: it reads the message format first, then the
     * transaction to get its trxType.
     */
    private void loadMessageContext() {
        // 거래 정보
        loadTrx();
        // 전문 포멧
        loadTrxMessage();
    }

    /**
     * Runs the gateway-side loaders in a fixed order. Each loader reads its own service, so a null
     * result from one leaves only that loader's map unchanged.
     */
    private void loadGatewayContext() {
        // 기관 정보
        loadOrg();
        // 게이트웨이 정보
        loadGateway();
        // 게이트웨이 시스템 정보
        loadGatewaySystem();
        // 게이트웨이 인스턴스 정보
        loadSystemInstance();
        // 요청 거래 매핑 정보
        loadListenerTrxMapping();
        // 전문 Handler 정보
        loadMessageHandler();
        // Listener-Connector 매핑 정보
        loadListenerConnectorMapping();
    }

    private void loadOrg() {
        if (this.orgService == null) {
            this.orgService = (OrgService) ApplicationConfig.getBean("orgService");
        }
        final List<Org> orgList = this.orgService.select(null);
        // A null list skips the clear, so the previous orgMap stays; an empty list clears it. When
        // two rows share an orgId, the last row wins.
        if (orgList != null) {
            MessageCoreContext.orgMap.clear();
            for (final Org org : orgList) {
                MessageCoreContext.orgMap.put(org.getOrgId(), org);
            }
            if (MessageCoreContext.log.isInfoEnabled()) {
                LogUtil.sys("# 기관정보 로딩 완료");
            }
        }
    }

    private void loadGateway() {
        if (this.gatewayService == null) {
            this.gatewayService = (GatewayService) ApplicationConfig.getBean("gatewayService");
        }
        final List<GatewayMapping> gwList = this.gatewayService.loadGatewayMappingList(null);
        if (gwList != null) {
            MessageCoreContext.gatewayMappingMap.clear();
            // Each row gives one GatewayConfig under its gwId and one GatewayMapping under <orgId,
            // trxType, ioType, reqResType>. When several rows share a gwId, the last row's config
            // replaces the earlier ones.
            for (final GatewayMapping gw : gwList) {
                final GatewayConfig config = new GatewayConfig();
                config.setGwId(gw.getGwId());
                config.setGwName(gw.getGwName());
                config.setIoType(gw.getIoType());
                config.setIoProtocol(gw.getIoProtocol());
                config.setGroupCount(gw.getGroupCount());
                config.setWorkerCount(gw.getWorkerCount());
                config.setGwType(gw.getGwType());
                config.setGwInitializer(gw.getGwInitializer());
                config.setGwInHandler(gw.getGwInHandler());
                config.setGwOutHandler(gw.getGwOutHandler());
                config.setGwEncoder(gw.getGwEncoder());
                config.setGwDecoder(gw.getGwDecoder());
                config.setGwAppName(gw.getGwAppName());
                // Entries are separated by ';' and split at the first '='. Each entry needs an
                // '='; the value may be empty or hold further '=': "a=b=c" stores "b=c" under "a".
                final String properties = StringUtil.nvl(gw.getGwProperties(), "").trim();
                if (StringUtil.isNotEmpty(properties)) {
                    final String[] propertyArr = properties.split(";");
                    for (final String keyValue : propertyArr) {
                        final String[] keyValArr = keyValue.split("=", 2);
                        // Keys are stored as written and only values are trimmed. For example,
                        // "a=1; b = 2" stores key "a" with value "1" and key " b " with value "2",
                        // so a lookup for "b" misses. A trailing ';' is dropped by split and adds
                        // no entry.
                        config.getConfigMap().put(keyValArr[0], keyValArr[1].trim());
                    }
                }
                MessageCoreContext.gatewayConfigMap.put(gw.getGwId(), config);
                MessageCoreContext.gatewayMappingMap.put(gw.getOrgId(), gw.getTrxType(), gw.getIoType(), gw.getReqResType(), gw);
            }
            if (MessageCoreContext.log.isInfoEnabled()) {
                LogUtil.sys("# GatewayMapping 로딩 완료");
            }
        }
    }

    private void loadGatewaySystem() {
        if (this.gatewayService == null) {
            this.gatewayService = (GatewayService) ApplicationConfig.getBean("gatewayService");
        }
        final List<GatewaySystem> systemList = this.gatewayService.loadGatewaySystem(null);
        if (systemList != null) {
            MessageCoreContext.gatewaySystemMap.clear();
            for (final GatewaySystem system : systemList) {
                // Systems are grouped by gwId. The first row for a gwId creates its SystemGroup,
                // later rows add to that same group, and the put stores the same group again.
                SystemGroup systemGroup = MessageCoreContext.gatewaySystemMap.get(system.getGwId());
                if (systemGroup == null) {
                    systemGroup = new SystemGroup();
                }
                final SystemInfo systemInfo = new SystemInfo();
                systemInfo.setGwId(system.getGwId());
                systemInfo.setSystemId(system.getSystemId());
                systemInfo.setSystemIp(system.getSystemIp());
                systemInfo.setSystemPort(system.getSystemPort());
                systemInfo.setSystemUri(system.getSystemUri());
                systemInfo.setResGwId(system.getResGwId());
                systemInfo.setResSystemId(system.getResSystemId());
                systemInfo.setStopYn(system.getStopYn());
                systemGroup.addSystem(systemInfo);
                MessageCoreContext.gatewaySystemMap.put(system.getGwId(), systemGroup);
            }
            if (MessageCoreContext.log.isInfoEnabled()) {
                LogUtil.sys("# GatewaySystem 로딩 완료");
            }
        }
    }

    private void loadSystemInstance() {
        if (this.gatewayService == null) {
            this.gatewayService = (GatewayService) ApplicationConfig.getBean("gatewayService");
        }
        final List<SystemInstance> instanceList = this.gatewayService.loadSystemInstance(null);
        if (instanceList != null) {
            MessageCoreContext.systemInstanceMap.clear();
            for (final SystemInstance si : instanceList) {
                // The instanceId is both the last key part and the value, so the map acts as a set
                // of <gwId, systemId, instanceId> triples; a lookup returns the id or null.
                MessageCoreContext.systemInstanceMap.put(si.getGwId(), si.getSystemId(), si.getInstanceId(), si.getInstanceId());
            }
            if (MessageCoreContext.log.isInfoEnabled()) {
                LogUtil.sys("# SystemInstance 로딩 완료");
            }
        }
    }

    private void loadTrx() {
        if (this.trxService == null) {
            this.trxService = (TrxService) ApplicationConfig.getBean("trxService");
        }
        final List<Trx> trxList = this.trxService.select(null);
        if (trxList != null) {
            // A null list keeps the current map. Otherwise the new map replaces it whole, so
            // trxIds missing from the new list disappear, and duplicate trxIds keep the last row.
            final Map<String, Trx> trxMap = new LinkedHashMap<String, Trx>();
            for (final Trx trx : trxList) {
                trxMap.put(trx.getTrxId(), trx);
            }
            MessageCoreContext.trxMap = trxMap;
            if (MessageCoreContext.log.isInfoEnabled()) {
                LogUtil.sys("# 거래정보 로딩 완료");
            }
        }
    }

    private void loadTrxMessage() {
        if (this.trxService == null) {
            this.trxService = (TrxService) ApplicationConfig.getBean("trxService");
        }
        final List<TrxMessage> trxMessageList = this.trxService.loadTrxMessageList(null);
        if (trxMessageList != null) {
            // Keyed by <orgId, trxId, ioType>, where a later row with the same three values
            // replaces the earlier one. As in loadTrx, a null list keeps the current map.
            final MultiKeyMap<String, TrxMessage> trxMessageMap = new MultiKeyMap<String, TrxMessage>();
            for (final TrxMessage trxMessage : trxMessageList) {
                trxMessageMap.put(trxMessage.getOrgId(), trxMessage.getTrxId(), trxMessage.getIoType(), trxMessage);
            }
            MessageCoreContext.trxMessageMap = trxMessageMap;
            if (MessageCoreContext.log.isInfoEnabled()) {
                LogUtil.sys("# 거래별 전문 흐름 로딩 완료");
            }
        }
    }

    private void loadMessageHandler() {
        if (this.messageService == null) {
            this.messageService = (MessageService) ApplicationConfig.getBean("messageService");
        }
        final List<MessageHandler> messageHandlerList = this.messageService.loadMessageHandlerList(null);
        if (messageHandlerList != null) {
            MessageCoreContext.messageHandlerMap.clear();
            for (final MessageHandler messageHandler : messageHandlerList) {
                // For each row, putMessageHandler writes both the handler map and the config map.
                putMessageHandler(messageHandler);
            }
            if (MessageCoreContext.log.isInfoEnabled()) {
                LogUtil.sys("# 전문 Handler 로딩 완료");
            }
        }
    }

    /**
     * Registers a handler and its HandlerConfig; the XML load (MessageCoreContextDigester) uses it too.
     */
    static void putMessageHandler(final MessageHandler messageHandler) {
        final HandlerConfig config = new HandlerConfig();
        config.setOrgId(messageHandler.getOrgId());
        config.setTrxType(messageHandler.getTrxType());
        config.setIoType(messageHandler.getIoType());
        // Only the exact string "Y" marks the handler stopped; "y", null or any other value sets
        // stopped to false.
        config.setStopped("Y".equals(messageHandler.getStopYn()));
        final String properties = StringUtil.nvl(messageHandler.getHandlerProperties(), "").trim();
        if (StringUtil.isNotEmpty(properties)) {
            final String[] propertyArr = properties.split(";");
            for (final String keyValue : propertyArr) {
                // Uses the same property format as loadGateway: entries are ';'-separated and
                // split at the first '=', keys are kept as written and values are trimmed. An
                // entry with no '=' throws ArrayIndexOutOfBoundsException when keyValArr[1] is
                // read.
                final String[] keyValArr = keyValue.split("=", 2);
                config.getConfigMap().put(keyValArr[0], keyValArr[1].trim());
            }
        }
        MessageCoreContext.messageHandlerMap.put(messageHandler.getOrgId(), messageHandler.getTrxType(), messageHandler.getIoType(), messageHandler);
        MessageCoreContext.messageHandlerConfigMap.put(messageHandler.getOrgId(), messageHandler.getTrxType(), messageHandler.getIoType(), config);
    }

    private void loadListenerTrxMapping() {
        if (this.listenerTrxMappingService == null) {
            this.listenerTrxMappingService = (ListenerTrxMappingService) ApplicationConfig.getBean("listenerTrxMappingService");
        }
        final List<ListenerTrxMapping> listenerTrxMappingList = this.listenerTrxMappingService.select(null);
        // Keyed by <gwId, reqIdCode>; getTrxMapping looks rows up by gateway id and the incoming
        // message id.
        if (listenerTrxMappingList != null) {
            MessageCoreContext.listenerTrxMap.clear();
            for (final ListenerTrxMapping listenerTrx : listenerTrxMappingList) {
                MessageCoreContext.listenerTrxMap.put(listenerTrx.getGwId(), listenerTrx.getReqIdCode(), listenerTrx);
            }
            if (MessageCoreContext.log.isInfoEnabled()) {
                LogUtil.sys("# 수동 요청거래 매핑정보 로딩 완료");
            }
        }
    }

    private void loadListenerConnectorMapping() {
        if (this.gatewayService == null) {
            this.gatewayService = (GatewayService) ApplicationConfig.getBean("gatewayService");
        }
        final List<ListenerConnectorMapping> mappingList = this.gatewayService.loadListenerConnectorMapping(null);
        // Keyed by <listenerGwId, listenerSystemId, identifier>; a null list leaves the previous
        // mappings in place.
        if (mappingList != null) {
            MessageCoreContext.listenerConnectorMappingMap.clear();
            for (final ListenerConnectorMapping mapping : mappingList) {
                MessageCoreContext.listenerConnectorMappingMap.put(mapping.getListenerGwId(), mapping.getListenerSystemId(), mapping.getIdentifier(), mapping);
            }
            if (MessageCoreContext.log.isInfoEnabled()) {
                LogUtil.sys("# ListenerConnectorMapping 로딩 완료");
            }
        }
    }

    /**
     * This and the other getters return the live static map, not a copy. Changes made through it
     * are seen by every caller, and a later load of that map clears or replaces them.
     */
    public Map<String, Org> getOrgMap() {
        return MessageCoreContext.orgMap;
    }

    public Map<String, GatewayConfig> getGatewayConfigMap() {
        return MessageCoreContext.gatewayConfigMap;
    }

    public MultiKeyMap<String, GatewayMapping> getGatewayMappingMap() {
        return MessageCoreContext.gatewayMappingMap;
    }

    public MultiKeyMap<String, String> getSystemInstanceMap() {
        return MessageCoreContext.systemInstanceMap;
    }

    public Map<String, SystemGroup> getGatewaySystemMap() {
        return MessageCoreContext.gatewaySystemMap;
    }

    public Map<String, Trx> getTrxMap() {
        return MessageCoreContext.trxMap;
    }

    /**
     * Package-private, so only classes in this package can replace the map. Assigning the volatile
     * field publishes the new map to reader threads.
     */
    void setTrxMap(final Map<String, Trx> trxMap) {
        MessageCoreContext.trxMap = trxMap;
    }

    public MultiKeyMap<String, TrxMessage> getTrxMessageMap() {
        return MessageCoreContext.trxMessageMap;
    }

    void setTrxMessageMap(final MultiKeyMap<String, TrxMessage> trxMessageMap) {
        MessageCoreContext.trxMessageMap = trxMessageMap;
    }

    public MultiKeyMap<String, MessageHandler> getMessageHandlerMap() {
        return MessageCoreContext.messageHandlerMap;
    }

    public MultiKeyMap<String, ListenerTrxMapping> getListenerTrxMap() {
        return MessageCoreContext.listenerTrxMap;
    }

    public MultiKeyMap<String, ListenerConnectorMapping> getListenerConnectorMappingMap() {
        return MessageCoreContext.listenerConnectorMappingMap;
    }

    /**
     * Returns null when no mapping exists for the pair.
     */
    public ListenerTrxMapping getTrxMapping(final String gwId, final String messageId) {
        return MessageCoreContext.listenerTrxMap.get(gwId, messageId);
    }

    public Trx getTrx(final String trxId) {
        return MessageCoreContext.trxMap.get(trxId);
    }

    /**
     * Returns null for an unknown key, unlike getMsgHandlerClass, which throws.
     */
    public MessageHandler getMsgHandler(final String orgId, final String trxType, final String ioType) {
        return MessageCoreContext.messageHandlerMap.get(orgId, trxType, ioType);
    }

    /**
     * Throws SysException ERM00001 when no handler is registered for the key; otherwise returns
     * the handler's getHandler value.
     */
    public String getMsgHandlerClass(final String orgId, final String trxType, final String ioType) {
        final MessageHandler messageHandler = MessageCoreContext.messageHandlerMap.get(orgId, trxType, ioType);
        if (messageHandler == null) {
            throw new SysException("ERM00001", "전문처리핸들러 설정 오류: null");
        }
        return messageHandler.getHandler();
    }

    /**
     * Returns null when no handler was registered for the key; otherwise returns the config built
     * by putMessageHandler.
     */
    public HandlerConfig getHandlerConfig(final String orgId, final String trxType, final String ioType) {
        return MessageCoreContext.messageHandlerConfigMap.get(orgId, trxType, ioType);
    }

    /**
     * Builds a new MessageInstance on each call from the message format for <orgId, trxId, ioType>
     * and the transaction for trxId. The format is checked first (ERM00002) and the transaction
     * second (ERM00003), so a missing format is reported even when the transaction is also
     * missing.
     */
    public MessageInstance getMessageInstance(final String orgId, final String trxId, final String ioType) {
        final TrxMessage trxMessage = MessageCoreContext.trxMessageMap.get(orgId, trxId, ioType);
        if (trxMessage == null) {
            throw new SysException("ERM00002", "trxMessage null, orgId:" + orgId + ", trxId:" + trxId + ", ioType:" + ioType);
        }
        final MessageInstance instance = new MessageInstance();
        instance.setTrxMessage(trxMessage);
        instance.setTrxTimeMillis(System.currentTimeMillis());
        // Converts seconds to milliseconds in long arithmetic because of the 1000L, so a
        // timeoutSec of 30 gives 30000.
        instance.setTimeout(trxMessage.getTimeoutSec() * 1000L);
        instance.setMessageId(trxMessage.getMessageId());
        instance.setResMessageId(trxMessage.getResMessageId());
        instance.setIoType(ioType);
        final Trx trx = MessageCoreContext.trxMap.get(trxId);
        if (trx == null) {
            throw new SysException("ERM00003", trxId + " 거래정보가 존재하지 않습니다.");
        } else {
            instance.setTrxType(trx.getTrxType());
        }
        return instance;
    }

    /**
     * Reloads only the transaction and message maps. Gateway, handler and mapping maps keep their
     * contents. Holding the class lock keeps two calls to this method from running at once; each
     * map is filled aside and then swapped in, so request threads never see it empty or half built.
     */
    public static synchronized void reloadTrxAll() {
        if ("yml".equalsIgnoreCase(BootStrap.getPropertyType()) || "file".equalsIgnoreCase(BootStrap.getPropertyType())) {
            MessageCoreContextDigester.getInstance().loadMessageContext();
        } else {
            getInstance().loadMessageContext();
        }
    }

    /**
     * Reloads only listenerTrxMap, from the digester for yml or file and from the services
     * otherwise. It calls loadListenerTrxMapping on the shared instance rather than on this one.
     */
    public void reloadListenerTrx() {
        if ("yml".equalsIgnoreCase(BootStrap.getPropertyType()) || "file".equalsIgnoreCase(BootStrap.getPropertyType())) {
            MessageCoreContextDigester.getInstance().loadListenerTrxMapping();
        } else {
            getInstance().loadListenerTrxMapping();
        }
    }
}
