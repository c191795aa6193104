/*
 * Management contract with one operation: run a command map and return the resulting map.
 */
package dlab.manage.agent.mbean;

import java.util.Map;

public interface ManagementMXBean {
    Map<String, String> execute(Map<String, String> commandMap);
}
