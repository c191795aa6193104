/*
 * Reads the gateway and transaction configuration XML files from the classpath with Commons
 * Digester and publishes the parsed beans into the shared MessageCoreContext singleton. Gateway
 * files are parsed with the gateway rule set, and the two trx files with the trx rule set.
 * loadGatewayContext runs seven loaders, and loadMessageContext runs the trx and trx-message
 * loaders. Each loader parses one file into a list, then rebuilds one or more keyed context maps
 * from it. A read or parse failure is only logged, and because maps are touched only after a
 * successful parse, the context keeps what it held before.
 */
package dlab.net.core.context;

import dlab.core.model.db.gateway.GatewayMapping;
import dlab.core.model.db.gateway.GatewaySystem;
import dlab.core.model.db.gateway.ListenerConnectorMapping;
import dlab.core.model.db.gateway.SystemInstance;
import dlab.core.model.db.message.ListenerTrxMapping;
import dlab.core.model.db.message.MessageHandler;
import dlab.core.model.db.org.Org;
import dlab.core.model.db.trx.Trx;
import dlab.core.model.db.trx.TrxMessage;
import dlab.core.util.LogUtil;
import dlab.core.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.binder.DigesterLoader;
import org.apache.commons.digester3.binder.RulesModule;
import org.apache.commons.digester3.xmlrules.FromXmlRulesModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ResourceUtils;
import org.xml.sax.SAXException;

/**
 * @fileName 		: MessageCoreContextDigester.java
 * @description 	: XML 읽어서 MessageCoreContext에 채워넣음
 */
public class MessageCoreContextDigester {

	private static final Logger log = LoggerFactory.getLogger(MessageCoreContextDigester.class);

    /**
     * Created eagerly during class initialization, so getInstance normally just returns this
     * object.
     */
    private static MessageCoreContextDigester instance = new MessageCoreContextDigester();

    private static  Object monitor = new Object();

    /**
     * Holds the rules from the gateway rule file; every gateway loader calls newDigester for a
     * fresh Digester, because a Digester keeps per-parse stack state and is not shared between
     * files.
     */
    private static DigesterLoader digesterLoader = DigesterLoader.newLoader(new RulesModule[]{new FromXmlRulesModule() {
        @Override
        protected void loadRules() {
            // The leading slash makes Class.getResource resolve from the classpath root rather
            // than from this class's package.
            loadXMLRules(this.getClass().getResource("/META-INF/config/gateway/dlab-gateway-rule.xml"));
        }
    }});

    /**
     * Used only by loadTrx and loadTrxMessage, which read the trx directory with their own rule
     * file.
     */
    private static DigesterLoader digesterTrxLoader = DigesterLoader.newLoader(new RulesModule[]{new FromXmlRulesModule() {
        @Override
        protected void loadRules() {
            loadXMLRules(this.getClass().getResource("/META-INF/config/trx/dlab-trx-rule.xml"));
        }
    }});

    public static MessageCoreContextDigester getInstance() {
        if (instance == null) {
            synchronized (monitor) {
                instance = new MessageCoreContextDigester();
            }
        }
        return instance;
    }

    /**
     * Trx definitions load before per-org message flows; each call replaces its context map as a
     * whole.
     */
    public void loadMessageContext() {

    	loadTrx();
    	loadTrxMessage();

    }

    /**
     * Each loader reads its own file and writes its own context map; a failure in one is logged
     * and the next still runs.
     */
    public void loadGatewayContext() {

    	loadOrg();
        loadGateway();
        loadGatewaySystem();
        loadSystemInstance();

        loadListenerTrxMapping();
        loadMessageHandler();
        loadListenerConnectorMapping();
    }

    /**
     * 기관정보(XML) 로딩
     */
    private void loadOrg() {

        Digester digester = digesterLoader.newDigester();
        List<dlab.core.model.db.org.Org> digesterList = new ArrayList<>();
        // Pushing the empty list makes it the Digester root, and parse returns that root, so the
        // parsed list is this same object as filled by the rules.
        digester.push(digesterList);

        try {
            // ResourceUtils.getFile throws FileNotFoundException when the resource is missing or
            // not on the file system, for example when it is packed inside a jar; that lands in
            // the IOException branch below.
            File input = ResourceUtils.getFile("classpath:META-INF/config/gateway/dlab-org.xml");
            List<dlab.core.model.db.org.Org> orgList = digester.parse(input);

            // Bean 생성 후 처리
            if(orgList != null) {

                Map<String,  dlab.core.model.db.org.Org> orgMap = MessageCoreContext.getInstance().getOrgMap();

                // Cleared only after parsing succeeded; if two entries share an orgId, the later
                // one in the file wins.
                orgMap.clear();
                for(dlab.core.model.db.org.Org org : orgList) {
                    orgMap.put(org.getOrgId(), org);
                }

                if(log.isInfoEnabled())
                	LogUtil.sys("# 기관정보(XML) 로딩 완료");
            }
        } catch (IOException e) {
            // Logged and swallowed, so loadGatewayContext goes on with the next loader and the org
            // map keeps its previous contents.
            log.error("기관정보(XML) 로딩오류:" + e.getMessage(), e);

        } catch (SAXException e) {
            log.error("기관정보(XML) 파싱오류:" + e.getMessage(), e);
        }
    }

    /**
     * Gateway Mapping 로딩
     */
    private void loadGateway() {

        Digester digester = digesterLoader.newDigester();
        List<GatewayMapping> digesterList = new ArrayList<>();
        digester.push(digesterList);

        try {
            File input = ResourceUtils.getFile("classpath:META-INF/config/gateway/dlab-gateway-mapping.xml");
            List<GatewayMapping> gwList = digester.parse(input);

            // Bean 생성 후 처리
            if(gwList != null) {

            	MultiKeyMap<String, GatewayMapping> gatewayMappingMap  = MessageCoreContext.getInstance().getGatewayMappingMap();
                Map<String, GatewayConfig> gatewayConfigMap = MessageCoreContext.getInstance().getGatewayConfigMap();

                // Only the mapping map is cleared here; gatewayConfigMap entries are overwritten
                // per gwId below.
                gatewayMappingMap.clear();

                for(GatewayMapping gw : gwList) {

                	// Each mapping row yields one GatewayConfig copied field by field, plus the
                	// key/value pairs parsed from gwProperties.
                	GatewayConfig config = new GatewayConfig();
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
					config.setIoProtocol(gw.getIoProtocol());
					config.setGwAppName(gw.getGwAppName());

					// gwProperties is a ';'-separated list of key=value pairs, and every pair must
					// contain '='. For example, "a=1;b=2" puts a→1 and b→2 into the config map. The
					// pair is split at its first '=', so "u=x?a=b" keeps "x?a=b" and "e=" keeps "".
					String properties = gw.getGwProperties();
					if(StringUtil.isNotEmpty(properties)) {
						String[] propertyArr = properties.split(";");
						for (String keyValue : propertyArr){
							String[] keyValArr = keyValue.split("=", 2);
							config.getConfigMap().put(keyValArr[0], keyValArr[1]);
						}
					}
					// Keyed by gwId, so a later row with the same gwId replaces the earlier
					// config.
					gatewayConfigMap.put(gw.getGwId(), config);

                	// Four-part key (orgId, trxType, ioType, reqResType): two rows differing only
                	// in reqResType are both kept, while rows identical in all four keys leave
                	// only the later one.
                	gatewayMappingMap.put(gw.getOrgId(), gw.getTrxType(), gw.getIoType(), gw.getReqResType(), gw);


                }

                if(log.isInfoEnabled())
                	LogUtil.sys("# GatewayMapping(XML) 로딩 완료");
            }
        } catch (IOException e) {
            log.error("GatewayMapping(XML) 로딩오류:" + e.getMessage(), e);

        } catch (SAXException e) {
            log.error("GatewayMapping(XML) 파싱오류:" + e.getMessage(), e);
        }
    }

    /**
     * GatewaySystem 로딩
     */
    private void loadGatewaySystem() {

        Digester digester = digesterLoader.newDigester();
        List<GatewaySystem> digesterList = new ArrayList<>();
        digester.push(digesterList);

        try {
            File input = ResourceUtils.getFile("classpath:META-INF/config/gateway/dlab-gateway-system.xml");
            List<GatewaySystem> systemList = digester.parse(input);

            // Bean 생성 후 처리
            if(systemList != null) {

                Map<String, SystemGroup> gatewaySystemMap = MessageCoreContext.getInstance().getGatewaySystemMap();

                // Rows are grouped by gwId: rows G1/S1, G1/S2 and G2/S1 give two groups, with G1
                // holding two SystemInfo objects and G2 holding one.
                gatewaySystemMap.clear();
                for(GatewaySystem system : systemList) {

                	// The first row for a gwId creates the group; later rows with that gwId find
                	// it in the map and add to it.
                	SystemGroup systemGroup = gatewaySystemMap.get(system.getGwId());
                	if(systemGroup == null) {
                		systemGroup = new SystemGroup();
					}

                	SystemInfo systemInfo = new SystemInfo();
                	systemInfo.setGwId(system.getGwId());
                	systemInfo.setSystemId(system.getSystemId());
                	systemInfo.setSystemIp(system.getSystemIp());
                	systemInfo.setSystemPort(system.getSystemPort());
					systemInfo.setSystemUri(system.getSystemUri());
                	systemInfo.setResGwId(system.getResGwId());
                	systemInfo.setResSystemId(system.getResSystemId());
                	systemInfo.setStopYn(system.getStopYn());

                	systemGroup.addSystem(systemInfo);

            		// Re-putting the same group object on later rows is harmless, because the key
            		// and value do not change.
            		gatewaySystemMap.put(system.getGwId(), systemGroup);
                }

                if(log.isInfoEnabled())
                	LogUtil.sys("# GatewaySystem(XML) 로딩 완료");
            }
        } catch (IOException e) {
            log.error("GatewaySystem(XML) 로딩오류:" + e.getMessage(), e);

        } catch (SAXException e) {
            log.error("GatewaySystem(XML) 파싱오류:" + e.getMessage(), e);
        }
    }

    /**
     * SystemInstance 로딩
     */
    private void loadSystemInstance() {

        Digester digester = digesterLoader.newDigester();
        List<SystemInstance> digesterList = new ArrayList<>();
        digester.push(digesterList);

        try {
            File input = ResourceUtils.getFile("classpath:META-INF/config/gateway/dlab-system-instance.xml");
            List<SystemInstance> instanceList = digester.parse(input);

            if(instanceList != null) {

                MultiKeyMap<String, String> systemInstanceMap = MessageCoreContext.getInstance().getSystemInstanceMap();

                systemInstanceMap.clear();
                for(SystemInstance si : instanceList) {
                	// The value repeats the instanceId, so the map answers whether an instance
                	// exists for a gateway and system; e.g. row (G1, S1, I1) stores key (G1, S1,
                	// I1) with value "I1".
                	systemInstanceMap.put(si.getGwId(), si.getSystemId(), si.getInstanceId(), si.getInstanceId());
                }

                if(log.isInfoEnabled())
                	LogUtil.sys("# SystemInstance(XML) 로딩 완료");
            }
        } catch (IOException e) {
            log.error("SystemInstance(XML) 로딩오류:" + e.getMessage(), e);

        } catch (SAXException e) {
            log.error("SystemInstance(XML) 파싱오류:" + e.getMessage(), e);
        }
    }

    /**
     * 수동거래 매핑정보(XML) 로딩
     */
    public void loadListenerTrxMapping() {

        Digester digester = digesterLoader.newDigester();
        List<ListenerTrxMapping> digesterList = new ArrayList<>();
        digester.push(digesterList);

        try {
            File input = ResourceUtils.getFile("classpath:META-INF/config/gateway/dlab-listener-trxmapping.xml");
            List<ListenerTrxMapping> listenerTrxMappingList = digester.parse(input);

            // Bean 생성 후 처리
            if(listenerTrxMappingList != null) {
                MultiKeyMap<String, ListenerTrxMapping> listenerTrxMap = MessageCoreContext.getInstance().getListenerTrxMap();
                // Keyed by (gwId, reqIdCode), the pair used to match an incoming request id code
                // to its mapping; a duplicate pair keeps the later row.
                listenerTrxMap.clear();

                for(ListenerTrxMapping listenerTrx : listenerTrxMappingList) {
                    listenerTrxMap.put(listenerTrx.getGwId(), listenerTrx.getReqIdCode(), listenerTrx);
                }

                if(log.isInfoEnabled())
                	LogUtil.sys("# 수동 요청거래 매핑정보(XML) 로딩 완료");
            }
        } catch (IOException e) {
            log.error("수동 요청거래 매핑정보(XML) 로딩오류:" + e.getMessage(), e);

        } catch (SAXException e) {
            log.error("수동 요청거래 매핑정보(XML) 파싱오류:" + e.getMessage(), e);
        }
    }

    /**
     * 전문 Handler 정보(XML) 로딩
     */
    private void loadMessageHandler() {

        Digester digester = digesterLoader.newDigester();
        List<MessageHandler> digesterList = new ArrayList<>();
        digester.push(digesterList);

        try {
            File input = ResourceUtils.getFile("classpath:META-INF/config/gateway/dlab-message-handler.xml");
            List<MessageHandler> messageHandlerList = digester.parse(input);

            // Bean 생성 후 처리
            if(messageHandlerList != null) {

                MultiKeyMap<String, MessageHandler> messageHandlerMap = MessageCoreContext.getInstance().getMessageHandlerMap();

                // The map is cleared here, but entries go in through
                // MessageCoreContext.putMessageHandler, so that method decides the key layout.
                messageHandlerMap.clear();
                for(MessageHandler messageHandler : messageHandlerList) {
                	MessageCoreContext.putMessageHandler(messageHandler);
                }

                if(log.isInfoEnabled())
                	LogUtil.sys("# 전문 Handler(XML) 로딩 완료");
            }
        } catch (IOException e) {
            log.error("SystemInstance(XML) 로딩오류:" + e.getMessage(), e);

        } catch (SAXException e) {
            log.error("SystemInstance(XML) 파싱오류:" + e.getMessage(), e);
        }
    }

    /**
     * ListenerConnectorMapping 로딩
     */
    private void loadListenerConnectorMapping() {

        Digester digester = digesterLoader.newDigester();
        List<ListenerConnectorMapping> digesterList = new ArrayList<>();
        digester.push(digesterList);

        try {
            File input = ResourceUtils.getFile("classpath:META-INF/config/gateway/dlab-listener-connector.xml");
            List<ListenerConnectorMapping> mappingList = digester.parse(input);

            // Bean 생성 후 처리
            if(mappingList != null) {

                MultiKeyMap<String, ListenerConnectorMapping> listenerConnectorMappingMap  = MessageCoreContext.getInstance().getListenerConnectorMappingMap();
                listenerConnectorMappingMap.clear();

                for(ListenerConnectorMapping mapping : mappingList) {
                	// Keyed by (listenerGwId, listenerSystemId, identifier); a duplicate triple
                	// keeps the later mapping.
                	listenerConnectorMappingMap.put(mapping.getListenerGwId(), mapping.getListenerSystemId(), mapping.getIdentifier(), mapping);
                }

                if(log.isInfoEnabled())
                	LogUtil.sys("# ListenerConnectorMapping(XML) 로딩 완료");
            }
        } catch (IOException e) {
            log.error("ListenerConnectorMapping(XML) 로딩오류:" + e.getMessage(), e);

        } catch (SAXException e) {
            log.error("ListenerConnectorMapping(XML) 파싱오류:" + e.getMessage(), e);
        }
    }

    /**
     * 거래정보(XML) 로딩
     */
    private void loadTrx() {

        Digester digester = digesterTrxLoader.newDigester();
        List<Trx> digesterList = new ArrayList<>();
        digester.push(digesterList);

        try {
            File input = ResourceUtils.getFile("classpath:META-INF/config/trx/dlab-trx.xml");
            List<Trx> trxList = digester.parse(input);

            // Bean 생성 후 처리
            if(trxList != null) {

                // Filled aside and swapped in, so readers never see the map empty or half built.
                Map<String, Trx> trxMap = new LinkedHashMap<String, Trx>();

                // LinkedHashMap keeps file order when iterated; a duplicate trxId keeps the first
                // position but takes the later Trx as its value.
                for(Trx trx : trxList) {
                    trxMap.put(trx.getTrxId(), trx);
                }
                MessageCoreContext.getInstance().setTrxMap(trxMap);

                if(log.isInfoEnabled())
                	LogUtil.sys("# 거래정보(XML) 로딩 완료");
            }
        } catch (IOException e) {
            log.error("Trx(XML) 로딩오류:" + e.getMessage(), e);

        } catch (SAXException e) {
            log.error("Trx(XML) 파싱오류:" + e.getMessage(), e);
        }
    }

    /**
     * 거래별 전문흐름 로딩
     */
    private void loadTrxMessage() {

        Digester digester = digesterTrxLoader.newDigester();
        List<TrxMessage> digesterList = new ArrayList<>();
        digester.push(digesterList);

        try {
            File input = ResourceUtils.getFile("classpath:META-INF/config/trx/dlab-trx-message.xml");
            List<TrxMessage> trxMessageList = digester.parse(input);

            // Bean 생성 후 처리
            if(trxMessageList != null) {

                // Built aside like the trx map and then handed over whole, keyed by (orgId, trxId,
                // ioType).
                MultiKeyMap<String, TrxMessage> trxMessageMap = new MultiKeyMap<String, TrxMessage>();

                for(TrxMessage trxMessage : trxMessageList) {
                	trxMessageMap.put(trxMessage.getOrgId(), trxMessage.getTrxId(), trxMessage.getIoType(), trxMessage);
                }
                // The context receives the new map reference, replacing the previous map.
                MessageCoreContext.getInstance().setTrxMessageMap(trxMessageMap);

                if(log.isInfoEnabled())
                	LogUtil.sys("# 거래별 전문 흐름(XML) 로딩 완료");
            }
        } catch (IOException e) {
            log.error("TrxMessage(XML) 로딩오류:" + e.getMessage(), e);

        } catch (SAXException e) {
            log.error("TrxMessage(XML) 파싱오류:" + e.getMessage(), e);
        }
    }
}
