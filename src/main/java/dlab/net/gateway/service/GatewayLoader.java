/*
 * Builds and holds the live gateway objects for this server instance, keyed by gateway id and
 * system id. loadGateway walks every system group in MessageCoreContext and keeps systems whose
 * stop flag is "N" and which the instance map assigns to this boot instance. For each, it creates
 * the class named in the gateway config by reflection, registers it, then starts it. After the
 * loop it starts the IMDG manager and marks loading done, so a later init call does nothing.
 * destroy stops each registered gateway and then the IMDG manager, and the lookup methods read the
 * same context and throw SysException when an entry is missing.
 */
package dlab.net.gateway.service;

import dlab.core.boot.BootStrap;
import dlab.core.code.CodeManager;
import dlab.core.exception.SysException;
import dlab.core.util.StringUtil;
import dlab.net.core.context.GatewayConfig;
import dlab.net.core.context.MessageCoreContext;
import dlab.net.core.context.SystemGroup;
import dlab.net.core.context.SystemInfo;
import dlab.net.gateway.BaseGateway;
import dlab.net.imdg.ImdgManager;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GatewayLoader {
	private static final Logger log = LoggerFactory.getLogger(GatewayLoader.class);
	
	private static Object monitor = new Object();
	/**
	 * Created when the class loads, so getInstance returns this same object to every caller.
	 */
	private static GatewayLoader instance = new GatewayLoader();

	public static GatewayLoader getInstance() {
		if (instance == null) {
			synchronized (monitor) {
				instance = new GatewayLoader();
			}
		}
		return instance;
	}
	
	/**
	 * Set true only at the end of a full loadGateway run; loadGateway checks it first so gateways
	 * are not created twice.
	 */
	private boolean initialized;
	
	/**
	 * <pre>
	 * Key            : GWID(gwId), SYSTEMID(systemId)
	 * Value          : BaseGateway
	 * </pre>
	 */
	private MultiKeyMap<Object, Object> gatewayInstanceMap = new MultiKeyMap<Object, Object>();
	
	private GatewayLoader() {
		if (gatewayInstanceMap == null) {
			gatewayInstanceMap = new MultiKeyMap();
		}
	}
	
	public void init() {
		loadGateway();
	}
	
	private void loadGateway() {
		if (initialized) return;
		
		Map<String, SystemGroup> gatewaySystemMap = MessageCoreContext.getInstance().getGatewaySystemMap();
		// Returns before initialized is set, so a later init call tries the whole load again.
		if (gatewaySystemMap == null) return;
		
		BaseGateway defaultGateway = null;
		
		for (Map.Entry<String, SystemGroup> entry : gatewaySystemMap.entrySet()) {
			SystemGroup systemGroup = entry.getValue();
			if (systemGroup == null || systemGroup.size() <= 0) continue;
			
			for (SystemInfo system : systemGroup) {
				// Only an exact "N" stop flag loads the system; null or any other value skips it.
				if (!"N".equals(system.getStopYn())) continue;
				if (!isSystemInstance(system.getGwId(), system.getSystemId())) continue;
				
				GatewayConfig config = MessageCoreContext.getInstance().getGatewayConfigMap().get(system.getGwId());
				if (config == null) {
					log.info("### {}, config 정보 없음", system.getGwId());
					continue;
				}
				
				// The value must name a BaseGateway subclass with a public no-arg constructor. An
				// empty name skips the system without a log line.
				String gwClassName = config.getGwAppName();
				if (StringUtil.isNotEmpty(gwClassName)) {
					try {
						defaultGateway = (BaseGateway) Class.forName(gwClassName).newInstance();

						GatewayConfig gatewayConfig = MessageCoreContext.getInstance().getGatewayConfigMap().get(system.getGwId());

						defaultGateway.setConfig(gatewayConfig);
						defaultGateway.setSystem(system);
						
						defaultGateway.setGwName(config.getGwName());
						
						// Registered before init(); if init() or the health check throws, the catch
						// takes the entry out again and releases what init() had started.
						gatewayInstanceMap.put(system.getGwId(), system.getSystemId(), defaultGateway);
						defaultGateway.init();

						if (defaultGateway.isHealthCheck()) {
							defaultGateway.initHealthCheck();
						}
						
						// The error flag is the one init() left: a listener that did not bind or a
						// connector that did not connect stays in error.
						defaultGateway.setStopped(false);
						
					} catch (Throwable th) {
						// Catching Throwable also covers class-not-found, cast and linkage errors
						// from the reflective creation, so one bad gateway does not stop the
						// others.
						log.error("G/W 로딩실패[" + gwClassName + "]", th);
						BaseGateway failed = (BaseGateway) gatewayInstanceMap.removeMultiKey(system.getGwId(), system.getSystemId());
						if (failed != null) failed.destroy();
					}
				}
			}
		}
		
		// Runs even when some gateways failed to load.
		loadImdg();
		
		this.initialized = true;
	}
	
	public void loadImdg() {
		ImdgManager.getInstance().init();
	}
	
	public boolean isSystemInstance(String gwId, String systemId) {
		if (StringUtil.isEmpty(gwId) || StringUtil.isEmpty(systemId)) return false;
		
		// The key includes this instance's own id, so only rows for this instance can match. For
		// example, on instance W1 a row (G1, S1, W1) holding "W1" gives true, while on W2 the
		// lookup uses W2 and finds nothing.
		String wasId = MessageCoreContext.getInstance().getSystemInstanceMap().get(gwId, systemId, BootStrap.getInstanceId());
		if (StringUtil.isNotEmpty(wasId) && wasId.equals(BootStrap.getInstanceId())) {
			return true;
		}
		return false;
	}
	
	public MultiKeyMap<Object, Object> getGatewayInstanceMap() {
		return this.gatewayInstanceMap;
	}
	
	public void destroy()
	{
		// Entries are not removed, so the map still holds the stopped gateways after destroy.
		Iterator<MultiKey<? extends Object>> iter = gatewayInstanceMap.keySet().iterator();
		
		while(iter.hasNext()){
			BaseGateway gateway = (BaseGateway)gatewayInstanceMap.get(iter.next());
			if (gateway != null) gateway.destroy();
		}
		
		ImdgManager.getInstance().destroy();
	}
	
	/**
	 * gateway코드에 매핑된 gateway_id 정보를 조회한다.
	 * @param gatewayCode
	 */
	public String getGatewayId(String gatewayCode){
		// Code group GWM10001 maps a gateway code to its gateway id; null or empty means no
		// mapping and throws.
		String gwId = CodeManager.getInstance().getCode("GWM10001", gatewayCode);
		if(gwId == null || gwId.isEmpty()){
			throw new SysException("ERM20001", "해당 URL에 맵핑된 Gateway ID 정보가 없음. gateway:OLI_LISTENER_GW_ID." + gatewayCode);
		}
		return gwId;
	}
	
	public GatewayConfig getConfig(String gwId){
		GatewayConfig config = MessageCoreContext.getInstance().getGatewayConfigMap().get(gwId);
		if(config == null){
			throw new SysException("ERM20001", gwId +" 에 맵핑된 Gateway 설정 정보 없음.");
		}
		return config;
	}
	
	public SystemInfo getSystemInfo(String gwId){
		SystemInfo systemInfo = null;
		SystemGroup systemGroup = MessageCoreContext.getInstance().getGatewaySystemMap().get(gwId);
		if(systemGroup == null){
			throw new SysException("ERM20001", gwId + " 에 맵핑된 System 설정 정보 없음.");
		}
		
		// Returns the first system in the group that is active and owned by this instance; later
		// matches are ignored.
		for (SystemInfo system : systemGroup) {
			if ("N".equals(system.getStopYn()) && getInstance().isSystemInstance(system.getGwId(), system.getSystemId())) {
				systemInfo = system;
				break;
			}
		}
		if(systemInfo == null){
			throw new SysException("ERM20001", gwId + " 에 맵핑된 System ID 설정 정보 없음.");
		}
		
		return systemInfo;
	}

	public BaseGateway getGateway(SystemInfo system, GatewayConfig config){
		BaseGateway gateway = null;
		
		// The object returned is the shared one in the registry, so the config, system and cleared
		// flags set below apply to every caller using that gateway.
		gateway = (BaseGateway)getInstance().getGatewayInstanceMap().get(system.getGwId(), system.getSystemId());
		if(gateway == null){
			throw new SysException("ERM20001", system.getGwId() + " 에 맵핑된 Gateway 설정 정보 없음.");
		}
		
		gateway.setConfig(config);
		gateway.setSystem(system);
		
		gateway.setError(false);
		gateway.setStopped(false);
		
		return gateway;
	}
	
	public boolean isInitialized() {
		return this.initialized;
	}
}
