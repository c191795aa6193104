/*
 * Loads gateway routing configuration from the DF_* tables: mappings, gateway systems, system
 * instances and listener-connector links. Each method turns the non-null param entries whose names
 * match model fields into equality filters, and a null param loads the whole table.
 */
package dlab.core.service.db.gateway;

import dlab.core.model.db.gateway.GatewayMapping;
import dlab.core.model.db.gateway.GatewaySystem;
import dlab.core.model.db.gateway.ListenerConnectorMapping;
import dlab.core.model.db.gateway.SystemInstance;
import dlab.core.service.db.BaseDbService;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class GatewayService extends BaseDbService {

	public List<GatewayMapping> loadGatewayMappingList(Map<String, String> param) {
		return select(GatewayMapping.class, "DF_GATEWAY_MAPPING", param, "GW_ID, ORG_ID, TRX_TYPE, IO_TYPE, REQ_RES_TYPE");
	}

	// list order is the SystemGroup order and the gateway start order: listeners (gwType L) first, so a
	// connector to a listener of this program finds it bound
	public List<GatewaySystem> loadGatewaySystem(Map<String, String> param) {
		// For each gateway, the subquery gives 1 if it has at least one mapping with GW_TYPE 'L',
		// 0 if its mappings have none, and NULL if it has no mappings at all. DESC puts the 1s
		// first, and GW_ID then SYSTEM_ID break ties. Where the NULL rows land under DESC depends
		// on the database.
		return select(GatewaySystem.class, "DF_GATEWAY_SYSTEM", param, "(SELECT MAX(M.GW_TYPE = 'L') FROM DF_GATEWAY_MAPPING M"
				+ " WHERE M.GW_ID = DF_GATEWAY_SYSTEM.GW_ID) DESC, GW_ID, SYSTEM_ID");
	}

	public List<SystemInstance> loadSystemInstance(Map<String, String> param) {
		return select(SystemInstance.class, "DF_SYSTEM_INSTANCE", param, "GW_ID, SYSTEM_ID, INSTANCE_ID");
	}

	public List<ListenerConnectorMapping> loadListenerConnectorMapping(Map<String, String> param) {
		return select(ListenerConnectorMapping.class, "DF_LISTENER_CONNECTOR_MAPPING", param, "LISTENER_GW_ID, LISTENER_SYSTEM_ID, IDENTIFIER");
	}
}
