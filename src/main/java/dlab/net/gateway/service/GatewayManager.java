/*
 * Sends request messages to gateway objects that GatewayLoader has registered. sendMessage marks
 * the message as a request and resolves a gateway through the mapping keyed by org id, transaction
 * type, I/O type and request/response type. It copies the gateway's IP and port into the message
 * and calls execute. The system-group lookup tries systems one by one under a shared lock, at most
 * once per system in the group, until one has a registered gateway not in error. If none
 * qualifies, the error is queued through MessageUtil and then rethrown to the caller.
 */
package dlab.net.gateway.service;

import dlab.core.exception.SysException;
import dlab.core.model.db.gateway.GatewayMapping;
import dlab.net.core.context.MessageCoreContext;
import dlab.net.core.context.MessageInstance;
import dlab.net.core.context.SystemGroup;
import dlab.net.core.context.SystemInfo;
import dlab.net.gateway.BaseGateway;
import dlab.net.message.util.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayManager {
	private static final Logger log = LoggerFactory.getLogger(GatewayManager.class);
	
	private static Object monitor = new Object();
	private static GatewayManager instance = new GatewayManager();

	public static GatewayManager getInstance() {
		if (instance == null) {
			synchronized (monitor) {
				instance = new GatewayManager();
			}
		}
		return instance;
	}
	
	private boolean initialized;
	
	
	private GatewayManager() {
	}
	
	/**
	 * <pre>
	 * Method Desc: GatewayId, SystemId에 해당하는 Gateway 를 반환한다. 
	 * </pre>
	 * @param gwId
	 * @param systemId
	 * @return BaseGateway
	 */
	public BaseGateway getGateway(String gwId, String systemId){
		// Returns null when nothing is registered for the pair; no exception is thrown here.
		return (BaseGateway)GatewayLoader.getInstance().getGatewayInstanceMap().get(gwId, systemId);
	}

	/**
	 * <pre>
	 * Method Desc: 요청 메시지를 매핑된 Gateway 로 전송한다. 
	 * </pre>
	 * @param instance
	 */
	public void sendMessage(MessageInstance instance) throws Exception{
		// This must come before getGateway, because the mapping lookup key includes the
		// request/response type.
		instance.setReqResType("Q");
		BaseGateway gateway = getGateway(instance);

		// getGateway throws rather than return null, so gateway is non-null here.
		instance.setIp(gateway.getIp());
		instance.setPort(gateway.getPort());
		instance.setGateway(gateway);
		
		try {
			gateway.execute(instance);
		}catch(Exception e) {
			throw e;
		}
	}

	/**
	 * gateway 정보 조회
	 * @param instance
	 * @return
	 */
	public BaseGateway getGateway(MessageInstance instance) throws Exception {
		// gateway 매핑 정보 조회
		GatewayMapping gatewayMapping = MessageCoreContext.getInstance().getGatewayMappingMap().get(
				instance.getOrgId(), instance.getTrxType(), instance.getIoType(), instance.getReqResType());

		if (gatewayMapping == null) {
			throw new SysException("ERM20001", String.format("Gateway 매핑정보 오류 : OrgId=[%s], TrxType=[%s], IoType=[%s], ReqResType=[%s]", instance.getOrgId(), instance.getTrxType(), instance.getIoType(), instance.getReqResType()));			
		}

		// gateway 조회
		SystemGroup systemGroup = MessageCoreContext.getInstance().getGatewaySystemMap().get(gatewayMapping.getGwId());
		BaseGateway gateway = getGateway(systemGroup);
		
		if (gateway != null && !gateway.isError()) {
			if(log.isInfoEnabled()) log.info("## gateway : "+gateway.toString());
			return gateway;
		} else {
			// The exception is thrown and caught at once so the same exception object goes to the
			// error queue and then to the caller. In the second branch, gateway is null when
			// queued.
			try {
				if (gateway != null) {
					throw new SysException("ERM29999", String.format("Gateway[%s], System[%s]의 접속가능한 시스템이 없습니다.", gateway.getGwId(), gateway.getSystemId()));	
				} else {
					throw new SysException("ERM29999", String.format("Gateway[%s]의 접속가능한 시스템이 없습니다.", gatewayMapping.getGwId()));
				}
			} catch (Exception ex) {
				MessageUtil.registGwErrorHttpSendQueue(gateway, ex);
				throw ex;
			}
		}
	}
	

	/**
	 * <pre>
	 * Method Desc: 시스템목록을 통해 Gateway 인스턴스를 돌려받는다.
	 * </pre>
	 * @param systemGroup
	 * @return BaseGateway
	 */
	public BaseGateway getGateway(SystemGroup systemGroup){
		// A null group, meaning the mapped gateway id has no systems, fails the same way as a
		// group with none available.
		if (systemGroup == null || !systemGroup.hasAvailSystem()) {
			throw new SysException("ERM29999", "접속가능한 시스템이 없습니다.");
		}

		BaseGateway gateway = null;
		SystemInfo systemInfo = null;
		int tryCount = 0;

		// Locking on the shared monitor makes concurrent callers take systems from the group one
		// at a time.
		synchronized (monitor) {
			// 오류 상태가 아닌 Gateway 를 찾을 때까지 시스템 수만큼 시도한다
			do {
				if (tryCount == 0 || systemInfo == null) {
					systemInfo = systemGroup.getNextSystem();
				} else {
					systemInfo = systemGroup.getNextSystem();
				}

				gateway = (BaseGateway) GatewayLoader.getInstance().getGatewayInstanceMap().get(systemInfo.getGwId(), systemInfo.getSystemId());
				tryCount++;

				if (log.isInfoEnabled()) {
					if (gateway != null) {
						log.info(" ## " + gateway.getAddress() + "-" + systemInfo.getSystemId() + "로 접속을 시도합니다. 시도횟수 : " + tryCount);
					} else {
						log.info(" ## " + systemInfo.getSystemIp() + ":" + systemInfo.getSystemPort() + "-" + systemInfo.getSystemId()
								+ "로 접속을 시도합니다. 시도횟수 : " + tryCount);
					}
				}

				if (gateway != null) {
					log.info(" ## gateway : " + gateway.toString());
					log.info(" ## isError :" + gateway.isError());
				}
			} while ((gateway == null || gateway.isError()) && tryCount < systemGroup.size());
		}
		
		// The result may still be null or in error; getGateway(MessageInstance) checks for this
		// and throws.
		return gateway;
	}
	
}
