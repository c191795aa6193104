/*
 * Static accessors for settings in the "gateway" property group, most of them under keys prefixed
 * with IMDG_. Each accessor returns a fixed default when its key is absent. Values are fetched
 * from PropertyManager on every call, and nothing is cached here. getImdgUid is the only helper
 * that transforms its input, and it depends on the UID_WITH_ORGID flag.
 */
package dlab.net.config;

import dlab.core.property.PropertyManager;
import dlab.core.util.StringUtil;

public class NetConfigUtil {
	public final static String GW = "gateway";

	/**
	 * Prefix joined to each key suffix, so IMDG + "MODE" looks up the key "IMDG_MODE".
	 */
	public final static String IMDG = "IMDG_";

	public static boolean isImdgMode() {
		return PropertyManager.getBooleanProperty(GW, IMDG + "MODE", "false");
	}

	public static String getImdgUidMapName() {
		return PropertyManager.getProperty(GW, IMDG + "MAP_NAME", "messagePool");
	}

	public static int getImdgStartPort() {
		return PropertyManager.getIntProperty(GW, IMDG + "PORT", 6379);
	}

	public static int getImdgPortCount() {
		return PropertyManager.getIntProperty(GW, IMDG + "PORT_COUNT", 10);
	}

	public static String getImdgPwd() {
		return PropertyManager.getProperty(GW, IMDG + "PWD", "");
	}

	public static String getImdgInstanceKeyPrefix() {
		return PropertyManager.getProperty(GW, IMDG + "INSTANCE_PREFIX", "messagePool_instance_");
	}

	public static String getImdgServerList() {
		return PropertyManager.getProperty(GW, IMDG + "SERVER_LIST", "");
	}

	public static boolean isImdgMonitorMode() {
		return PropertyManager.getBooleanProperty(GW, IMDG + "MONITOR_MODE", "false");
	}

	public static boolean isImdgMonitorDetailMode() {
		return PropertyManager.getBooleanProperty(GW, IMDG + "MONITOR_DETAIL_MODE", "false");
	}

	public static boolean isImdgLogMode() {
		return PropertyManager.getBooleanProperty(GW, IMDG + "LOG_MODE", "false");
	}

	public static boolean isImdgServerInstance() {
		return PropertyManager.getBooleanProperty(GW, IMDG + "SERVER_MODE", "false");
	}
	public static String getImdgType() {
		return PropertyManager.getProperty(GW, IMDG + "TYPE", "redis");
	}
	public static String getImdgDelimiter() {
		return PropertyManager.getProperty(GW, IMDG + "DELIMITER", "|");
	}
	public static boolean isImdgUidWithOrgId() {
		return PropertyManager.getBooleanProperty(GW, IMDG + "UID_WITH_ORGID", "false");
	}
	public static String getImdgUid(String uid) {
		if(StringUtil.isEmpty(uid)) {
			return null;
		}
		if(isImdgUidWithOrgId()) {
			return uid.substring(uid.indexOf("\u221E")+1);
		}
		return uid;
	}
	public static String getImdgLogEncoding() {
		return PropertyManager.getProperty(GW, IMDG + "LOG_ENCODING", "UTF-8");
	}

	public static boolean messageConsoleMode() {
		return PropertyManager.getBooleanProperty(GW, "MSG_CONSOLE_MODE", "false");
	}

	/**
	 * Unlike the message console flag, this flag and the handler flag below default to true.
	 */
	public static boolean gatewayConfigConsoleMode() {
		return PropertyManager.getBooleanProperty(GW, "GW_CONFIG_CONSOLE_MODE", "true");
	}

	public static boolean handlerConfigConsoleMode() {
		return PropertyManager.getBooleanProperty(GW, "HANDLER_CONFIG_CONSOLE_MODE", "true");
	}

	public static boolean gwConnectionErrorNotifyMode() {
		return PropertyManager.getBooleanProperty(GW, "GW_CONN_ERROR_NOTIFY_NODE", "false");
	}

}
