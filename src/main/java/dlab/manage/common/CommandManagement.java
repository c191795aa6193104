/*
 * Fans a management command out to a list of instances and collects the outcome of each. The
 * command type C or P is read from paramMap and copied to commandType, and paramMap is dropped
 * before anything is sent. The current instance runs ManageAgentMXBean directly on a string copy
 * of the map, and every other instance goes through JolokiaManageAdapter. Results land in
 * resultMap (instanceId to Y or N, plus one shared gatewayConnection entry) and, only when some
 * instance failed, in errorMap.
 */
package dlab.manage.common;

import dlab.core.boot.BootStrap;
import dlab.core.config.ApplicationConfig;
import dlab.core.exception.SysException;
import dlab.core.util.StringUtil;
import dlab.manage.adapter.JolokiaManageAdapter;
import dlab.manage.agent.mbean.ManageAgentMXBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandManagement {

    private static final Logger log = LoggerFactory.getLogger(CommandManagement.class);

    /**
     * Looked up from the Spring context when a CommandManagement is constructed, so the context
     * must already be running by then.
     */
    private JolokiaManageAdapter jolokiaManageAdapter = (JolokiaManageAdapter) ApplicationConfig.getBean("jolokiaManageAdapter");

    private static final String COMPONENT_PARAM_MAP = "paramMap";//컴포넌트 파라미터 데이터를 담고 있는 맵 객체 식별자.

    private static final String COMMAND_TYPE = "COMMAND_TYPE";// 커맨드 타입을 담고 있는 맵 객체(paramMap)의 키값.

    public Map<Object, Object> doProcess(Map<Object, Object> map) {
        // A missing paramMap throws NullPointerException here rather than the SysException below.
        String commandType = (String) ((Map<String, String>) map.get(COMPONENT_PARAM_MAP)).get(COMMAND_TYPE);
        if (commandType != null) {
            if (commandType.equals("C") || commandType.equals("P")) {
                map.put("commandType", commandType);
                // paramMap is not passed on to any instance; only top-level keys such as
                // commandType and command travel.
                map.remove(COMPONENT_PARAM_MAP);
                // 처리 대상 인스턴스 리스트를 가져오기 위함.
                List<Map<String, Object>> instanceList = (List<Map<String, Object>>) map.get("instanceList");
                Map<String, Object> resultMap = new HashMap<String, Object>();
                Map<String, Object> errorMap = new HashMap<String, Object>();
                // A missing instanceList throws NullPointerException; an empty one leaves
                // resultMap empty and adds no errorMap.
                for (Map<String, Object> instanceMap : instanceList) {
                    String instanceId = (String) instanceMap.get("instanceId");

                    if (log.isInfoEnabled()) {log.info(instanceId + " WAS Management Connect.....");}
                    // An earlier instance's error must neither be sent on nor be read as this one's.
                    map.remove("errorMsg");

                    try {
                        if ((BootStrap.getInstanceId()).equals(instanceId)) {
                            // The agent takes String values, so every entry is stringified,
                            // including instanceList; a null value would throw
                            // NullPointerException in toString and land in the catch below.
                            Map<String, String> strMap = new HashMap<>();
                            map.forEach((k, v) -> {
                                strMap.put(k.toString(), v.toString());
                            });
                            Map<String, String> result = ((ManageAgentMXBean)ApplicationConfig.getBean("manageAgentMXBean")).execute(strMap);
                            // The local agent writes its outcome into the copy, so results are
                            // read from result, not from map.
                            resultMap.put(instanceId, result.get("result"));
                            if (StringUtil.isNotEmpty(result.get("errorMsg"))) {errorMap.put(instanceId, result.get("errorMsg"));}
                            // gatewayConnection is one shared entry, so a later instance that
                            // reports it overwrites an earlier one.
                            if (StringUtil.isNotEmpty(result.get("gatewayConnection"))) {resultMap.put("gatewayConnection", result.get("gatewayConnection"));}
                        } else {
                            // The adapter returns the same map it received, so keys written for
                            // one instance are still present for the next (errorMsg is removed
                            // above).
                            map = jolokiaManageAdapter.doProcess(instanceId, map);
                            resultMap.put(instanceId, map.get("result"));
                            if (StringUtil.isNotEmpty(map.get("errorMsg"))) {errorMap.put(instanceId, map.get("errorMsg"));}
                            if (StringUtil.isNotEmpty(map.get("gatewayConnection"))) {resultMap.put("gatewayConnection", map.get("gatewayConnection"));}
                        }
                    } catch (Exception e) {
                        log.error(instanceId + "인스턴스 management수행 실패 (" + e.getMessage() + ")", e);
                        errorMap.put(instanceId, instanceId + "인스턴스 management수행 실패 (" + e.getMessage() + ")");
                        // A failure on one instance is recorded, and the loop goes on with the
                        // next.
                        resultMap.put(instanceId, "N");
                    }
                    if (log.isInfoEnabled()) {log.info(instanceId + " WAS Management 수행완료");}
                }
                map.put("resultMap", resultMap);
                // errorMap is added only when non-empty, so callers test whether it is present.
                if (errorMap.size() > 0) {
                    map.put("errorMap", errorMap);
                }
            } else {
                throw new SysException("COMMAND_TYPE은 C 또는 P 값으로 설정 되어야 합니다.");
            }
        } else {
            throw new SysException("COMMAND_TYPE이 NULL입니다.");
        }

        return map;
    }
}
