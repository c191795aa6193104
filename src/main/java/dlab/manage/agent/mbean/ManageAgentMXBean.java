/*
 * Runs one management command on this instance. The command key selects a value either from the
 * management properties (type P) or from code group FRM20001 (any other type). The key's first
 * three letters pick a Spring bean (reloader, system checker, batch service or DB-to-file), and
 * the value names a public method on that bean, invoked by reflection. The outcome goes back in
 * the same map as result Y or N plus errorMsg. CommandManagement calls it directly for its own
 * instance, while JolokiaManageAdapter posts the same map shape to an agent's execute operation
 * for other instances.
 */
package dlab.manage.agent.mbean;

import dlab.core.code.CodeManager;
import dlab.core.config.ApplicationConfig;
import dlab.core.property.PropertyManager;
import dlab.core.util.StringUtil;
import dlab.manage.common.DBToFile;
import dlab.manage.common.GatewaySystemChecker;
import dlab.manage.common.Reloader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ManageAgentMXBean implements ManagementMXBean {

    private static final Logger log = LoggerFactory.getLogger(ManageAgentMXBean.class);

    private static final String COMMAND_TYPE = "commandType"; // 커맨드 처리 유형을 구분. 코드거나 프로퍼티에 등록된 경우의 수를 수용.
    private static final String COMMAND = "command"; // 수행할 커맨드 키값.

    private static final String MANAGEMENT = "management";// 관리대상 커맨드를 보유한 프로퍼티 명.

    /*
     *
     * 관리대상으로 등록된 커맨드 리스트를 보유한 코드 그룹. 참고사항 MANAGEMENT : 처리에 필요한 커맨드의 포맷은
     * 프로퍼티(PropertyManager)와 코드(CodeManager)에 동일하게 처리된다.
     *
     * 접두어 사용가이드 : DFR : DFR로 시작하는 코드 또는 프로퍼티 커맨드는 리로더가 실행한다. DFB :
     * DFB로 시작하는 프로퍼티 커맨드는 배치수행이 실행한다. DFX : DFX 로 시작하는 프로퍼티 커맨드는 DB TO FILE 쿼리 처리를
     * 수행한다.
     */
    private static final String MANAGEMENT_CODEGROUP = "FRM20001";

    @Override
	public Map<String, String> execute(Map<String, String> commandMap) {
        if (log.isInfoEnabled()) {log.info("execute: {}", commandMap);}
        // A null or unrecognised commandType falls through to the code-group lookup.
        String commandType = commandMap.get(COMMAND_TYPE);
        String command = commandMap.get(COMMAND); // 커맨드 key를 의미
        String codeValue = "";

        // 코드 또는 프로퍼티 설정기준으로 커맨드의 value를 가져옴.
        if ("P".equals(commandType)) {
            codeValue = PropertyManager.getProperty(MANAGEMENT, command);
        } else {
            codeValue = CodeManager.getInstance().getCodeGroup(MANAGEMENT_CODEGROUP).getCode(command);
        }

        if (log.isInfoEnabled()) {log.info("COMMAND : " + command + ", VALUE : " + codeValue);}

        // Only the three-letter prefix decides the handler; a key shorter than three characters
        // throws StringIndexOutOfBoundsException here, outside the try, so the caller gets the
        // exception instead of result N.
        command = command.substring(0, 3);

        // An empty lookup means the command is not registered, and the else branch reports it
        // using the truncated prefix in the message.
        if (StringUtil.isNotEmpty(codeValue)) {
            try {
                switch (command) {
                    case "DFR":
                        if (log.isInfoEnabled()) {log.info("Reloader클래스의 " + codeValue + "메서드 실행.");}
                        Reloader reloader = (Reloader) ApplicationConfig.getBean("reloader");
                        try {
                            Class<?> clazz = reloader.getClass();
                            // The method must be public (getMethod) and take exactly one Map; the
                            // whole commandMap is passed so the handler can read any extra keys
                            // the caller sent.
                            Method method = clazz.getMethod(codeValue, Map.class);
                            method.invoke(reloader, commandMap);
                        } catch (Exception e) {
                            log.error("##################### 리로드 수행중 오류 발생 ######################");
                            // Rethrown so the outer catch sets result N; failures inside the
                            // invoked method arrive wrapped in InvocationTargetException.
                            throw e;
                        }
                        break;
                    case "DFS":
                        if (log.isInfoEnabled()) {log.info("GatewaySystemChecker클래스의 " + codeValue + "메서드 실행.");}
                        GatewaySystemChecker checker = (GatewaySystemChecker) ApplicationConfig.getBean("gatewaySystemChecker");
                        try{
                            Class<?> clazz = checker.getClass();
                            Method method = clazz.getMethod(codeValue, Map.class);
                            method.invoke(checker, commandMap);
                        } catch (Exception e) {
                            log.error("##################### 게이트웨이 시스템 점검중 오류 발생 ######################");
                            throw e;
                        }
                        break;
                    case "DFB":
                        if (log.isInfoEnabled()) {log.info("BatchService클래스의 " + codeValue + "메서드 실행.");}
                        Object obj = ApplicationConfig.getBean("batchApiService");
                        try{
                            Class<?> clazz = obj.getClass();
                            // Unlike the other handlers, batch methods take a String: the
                            // batchAppId entry, which is null if the map lacks it.
                            Method method = clazz.getMethod(codeValue, String.class);
                            method.invoke(obj, commandMap.get("batchAppId"));
                        } catch (Exception e) {
                            log.error("##################### 배치 수동 실행중 오류 발생 ######################");
                            throw e;
                        }
                        break;
                    case "DFX":
                        if (log.isInfoEnabled()) {log.info("DBToFile클래스의 " + codeValue + "메서드 실행.");}
                        DBToFile dbToFile = (DBToFile) ApplicationConfig.getBean("DBToFile");
                        try{
                            Class<?> clazz = dbToFile.getClass();
                            Method method = clazz.getMethod(codeValue, Map.class);
                            method.invoke(dbToFile, commandMap);
                        } catch (Exception e) {
                            log.error("##################### File 생성중 오류 발생 ######################");
                            throw e;
                        }
                    case "ex)코드키4":
                    // A prefix with no handler still counts as success: nothing runs and result
                    // becomes Y.
                    default:
                        break;
                }
                // Reached only when the handler returned normally or the prefix matched no case.
                commandMap.put("result", "Y");
            } catch (Exception e) {
                Throwable th = e;

                // Unwraps InvocationTargetException so the log and errorMsg show the invoked
                // method's own exception rather than the reflective wrapper.
                if (e instanceof InvocationTargetException) {
                    th = e.getCause() != null ? e.getCause() : e;
                }
                log.error(th.toString(), th);
                commandMap.put("errorMsg", th.getMessage());
                commandMap.put("result", "N");
            }
        } else {
            commandMap.put("errorMsg", "해당 " + command + "코드는 사용할 수 없습니다.");
            commandMap.put("result", "N");
        }
        return commandMap;
    }
}
