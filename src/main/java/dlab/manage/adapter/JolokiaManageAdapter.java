/*
 * Sends a management command to another instance's agent over Jolokia. It reads that instance's
 * management address from instance properties and calls the agent MBean's execute operation by
 * HTTP POST with the given map. It then copies selected reply keys back into the same map object
 * it received and returns it, so the caller keeps seeing the caller's own map.
 */
package dlab.manage.adapter;

import dlab.core.property.PropertyManager;
import dlab.core.util.MapUtil;
import dlab.core.util.StringUtil;

import java.util.Map;

import org.jolokia.client.J4pClient;
import org.jolokia.client.request.J4pExecRequest;
import org.jolokia.client.request.J4pExecResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JolokiaManageAdapter {

    private static final Logger log = LoggerFactory.getLogger(JolokiaManageAdapter.class);

    private final String propertyKey = "management";

    public Map<Object, Object> doProcess(String instanceId, Map<Object, Object> map) throws Exception {
        String instanceIp = PropertyManager.getInstanceProperty(propertyKey, "MANAGEMENT_IP", instanceId, "");
        String port = PropertyManager.getInstanceProperty(propertyKey, "MANAGEMENT_PORT", instanceId, "50001");
        String context = PropertyManager.getInstanceProperty(propertyKey, "MANAGEMENT_CONTEXT", instanceId, "/dlabagent");
        String mbeanName = PropertyManager.getProperty(propertyKey, "agent_name", "dlab.manage.agent.mbean:name=ManageAgentMXBean");
        J4pClient j4pClient = new J4pClient("http://" + instanceIp + ":" + port + context + "/");

        // The whole map is the single argument of the execute operation, the same shape
        // ManageAgentMXBean.execute takes.
        J4pExecRequest req = new J4pExecRequest(mbeanName, "execute", new Object[]{map});
        J4pExecResponse resp = j4pClient.execute(req, "POST");
        Map<String, String> resMap = resp.getValue();
        
        // result, gatewayConnection and a non-empty errorMsg are copied back; other returned keys
        // are left out of the map.
        resMap.forEach((key, value) -> {
        	if (key.equals("result") || key.equals("gatewayConnection")) {
        		map.put(key, value);
        	}
        	if (key.equals("errorMsg") && !StringUtil.isEmpty(value)) {
        		map.put(key, value);
        	}
        });
        

        if (log.isInfoEnabled()) {
            log.info("######### " + instanceId + " resMap ########");
        }
        // Logs the full reply, including keys that were not copied into the map.
        MapUtil.toLog(resMap);  
        
        return map;
    }
}
