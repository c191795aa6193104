/*
 * Holds one gateway's settings as a Spring component. Typed fields cover identity and wiring, and
 * a configMap of entries is read through getValue, getIntValue and getBooleanValue with per-key
 * defaults. Lombok generates the other accessors; the hand-written getters either clamp a field or
 * derive their value from configMap entries.
 */
package dlab.net.core.context;

import dlab.core.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.stereotype.Component;

/**
 * Gateway Configuration Object
 */
@Component
@Data
public class GatewayConfig {
	/**
	 * Keeps entries in insertion order. getBooleanValue casts each value to String, so a
	 * non-String value there throws ClassCastException.
	 */
	protected Map<Object, Object> configMap = new LinkedHashMap<Object, Object>();
	protected boolean useSSL = false;
	protected int state = 0;
	protected boolean stopped = true;
	protected boolean isError = false;
	
	protected String ip;
	protected int port;
	protected String gwId;
	protected String gwName;
	protected String systemId;
	protected String ioType;
	protected String gwType;
	protected String ioProtocol;

	protected int groupCount;
	protected int workerCount;
	
	protected String gwInitializer;
	protected String gwInHandler;
	protected String gwOutHandler;
	
	protected String gwEncoder;
	protected String gwDecoder;
	
	protected String gwAppName;	
	
	/**
	 * A negative groupCount, for example -1, is reported as 0.
	 */
	public int getGroupCount() {
		if (groupCount < 0) { return 0; }
		return groupCount;
	}

	/**
	 * The result comes from the SSL entry in configMap, so the useSSL field and its setter do not
	 * affect it.
	 */
	public boolean isUseSSL() {
		return getBooleanValue("SSL");
	}
	

	public boolean getBooleanValue(String key) {
		return getBooleanValue(key, false);
	}
	
	/**
	 * Only true, on, y or yes, in any case, gives true. Other text, such as 1, gives false.
	 * defaultValue applies only when StringUtil.isEmpty reports the entry empty.
	 */
	public boolean getBooleanValue(String key, boolean defaultValue) {
		String value = (String)this.configMap.get(key);
		if (StringUtil.isEmpty(value)) {
			return defaultValue;
		} else {
			if ( value.equalsIgnoreCase("true") 
				|| value.equalsIgnoreCase("on")
				|| value.equalsIgnoreCase("y")
				|| value.equalsIgnoreCase("yes")) {
				return true;
			} else {
				return false;
			}
		}
	}


	public String getValue(String key) {
		return getValue(key, "");
	}

	public String getValue(String key, String defaultValue) {
		return StringUtil.nvl(this.configMap.get(key), defaultValue);
	}

	
	/**
	 * Integer.parseInt does not trim, so " 8" or "8a" throws NumberFormatException instead of
	 * falling back to defaultValue.
	 */
	public int getIntValue(String key, int defaultValue) {
		String value = getValue(key);	
		if (StringUtil.isNotEmpty(value)) {
			return Integer.parseInt(value);
		} else {
			return defaultValue;
		}
	}

	
	public int getHeaderLength() {
		return getIntValue("headerLength", 0);
	}


	public int getLengthFieldOffset() {
		return getIntValue("lengthFieldOffset", 0);
	}


	public int getLengthFieldLength() {
		return getIntValue("lengthFieldLength", 0);
	}

	public int getAdjustment(){
		return getIntValue("adjustment", 0);
	}

	public int getInitialBytesToStrip(){
		return getIntValue("initialBytesToStrip", 0);
	}

	public int getUidOffset() {
		return getIntValue("uidOffset", 0);
	}

	public int getHealthUidOffset() {
		return getIntValue("healthUidOffset", 0);
	}
	
	public int getHealthUidLength() {
		return getIntValue("healthUidLength", 0);
	}

	public int getUidLength() {
		return getIntValue("uidLength", 0);
	}

	
	public boolean isError() {
		return this.isError;
	}

	public boolean isStopped() {
		return stopped;
	}
	
	public int getMaxConnectionCount() {
		return getIntValue("maxConnection", 200);
	}

	public boolean isMaxConnectionControl() {
		return getBooleanValue("maxConnControl");
	}
}
