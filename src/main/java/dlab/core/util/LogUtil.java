/*
 * Sends system messages to the logger named SYS and writes info lines to any logger looked up by
 * name on each call. isInfoEnabled lets a caller skip building a message that would be dropped.
 */
package dlab.core.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {

	private static final Logger sysLog = LoggerFactory.getLogger("SYS");

	private LogUtil() {
	}

	/** 시스템(기동/상태) 로그 */
	public static void sys(String msg) {
		sysLog.info(msg);
	}

	public static boolean isInfoEnabled(String loggerName) {
		return LoggerFactory.getLogger(loggerName).isInfoEnabled();
	}

	public static void info(String loggerName, String msg) {
		LoggerFactory.getLogger(loggerName).info(msg);
	}
}
