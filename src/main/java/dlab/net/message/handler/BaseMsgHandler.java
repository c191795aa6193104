/*
 * Common base of the message handlers. process runs the three abstract phases in order, with
 * doPostProcess in a finally block so it runs even when doProcess throws. It holds the handler's
 * HandlerConfig plus the transaction IDs and timings, which the subclasses' doPreProcess
 * overwrites. Helper methods read config keys for header length, health-check handling and the
 * organization GUID, and validate against a standard message structure.
 */
package dlab.net.message.handler;

import dlab.core.util.MapUtil;
import dlab.core.util.StringUtil;
import dlab.net.core.context.HandlerConfig;
import dlab.net.core.context.MessageInstance;
import dlab.net.message.MessageStructure;
import dlab.net.message.MessageStructurePool;
import dlab.net.message.common.MessageValidator;
import dlab.net.message.util.MessageUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseMsgHandler {
	
    private static final Logger log = LoggerFactory.getLogger(BaseMsgHandler.class);

	/**
	 * config is public and is assigned by MsgHandlerFactory right after construction. The
	 * subclasses' doPreProcess methods read it without a null check.
	 */
	public HandlerConfig config;
    protected String bizAppId;
    protected String bizType;
    protected String messageId;
    protected String orgId;
    protected String stdMessageId;
    protected String stdResMessageId;
    protected String resMessageId;
    protected long startTime;
    protected long endTime;

    /**
     * Each phase receives the map returned by the previous one, so a phase may return a new map
     * instead of changing the old one. The map from doPostProcess is what the caller gets. If
     * doProcess throws, doPostProcess still runs, and the exception propagates after it.
     */
    public Map<Object, Object> process(MessageInstance instance, Map<Object, Object> msgMap) throws Throwable {
        msgMap = doPreProcess(instance, msgMap);
        try {
            msgMap = doProcess(instance, msgMap);
        }
        finally {
            msgMap = doPostProcess(instance, msgMap);
        }
        return msgMap;
    }

    public abstract Map<Object, Object> doPreProcess(MessageInstance instance, Map<Object, Object> msgMap) throws Throwable;

    public abstract Map<Object, Object> doProcess(MessageInstance instance, Map<Object, Object> msgMap) throws Throwable;

    public abstract Map<Object, Object> doPostProcess(MessageInstance instance, Map<Object, Object> msgMap) throws Throwable;

    /**
     * The bytes under "me$$sage_send" are replaced only when config exists and "headerLengthType"
     * is "F". The replacement is MessageUtil.setHeaderLength's result, computed from the
     * configured length-field offset and length and the include and add flags. orgId is not used,
     * and otherwise the map is left unchanged.
     */
    public void setFixedHeaderInfo(Map<Object, Object> msgMap, String orgId) throws Exception {
		if (this.config != null) {
			byte[] message = (byte[])msgMap.get("me$$sage_send");
			String headerType = this.config.getValue("headerLengthType");
			if (StringUtil.isNotEmpty(headerType) && "F".equals(headerType)) {
				int lengthFieldOffset = this.config.getLengthFieldOffset();
				int lengthFieldLength = this.config.getLengthFieldLength();
				boolean isLengthFieldInclude = this.config.isLengthInclude();
				boolean isLengthFieldAdd = this.config.isLengthFieldAdd();
				byte[] sendData = MessageUtil.setHeaderLength(message, lengthFieldOffset, lengthFieldLength, isLengthFieldInclude, isLengthFieldAdd);
				msgMap.put("me$$sage_send", sendData);
			}
		}
    }

    /**
     * This flag and healthUidReset below both default to false when there is no config or the key
     * is missing.
     */
    public boolean isHealthCheckTrx() {
    	if (this.config == null) return false;
    	return this.config.getBooleanValue("healthCheck", false);
    }
    
    public boolean isHealthUidReset() {
    	if (this.config == null) return false;
    	return this.config.getBooleanValue("healthUidReset", false);
    }
    
    public void setHealthUid(MessageInstance instance, Map<Object, Object> msgMap, String orgId) {
    	if (this.config == null) return;
    	instance = MessageUtil.setHealthUid(this.config, instance, msgMap, orgId);
    }

    /**
     * True only when config and instance are both present, the configured "healthTrxId" is
     * non-empty, and it equals the instance's transaction ID.
     */
    public boolean checkHealthTrx(MessageInstance instance) {
    	boolean isHealth = false;
    	if (this.config != null && instance != null) {
    		String healthTrxId = this.config.getValue("healthTrxId");
    		if (StringUtil.isNotEmpty(healthTrxId) && healthTrxId.equals(instance.getTrxId())) {
    			isHealth = true;
    		}
    	}
    	return isHealth;
    }

    // 설정된 orgGuidField 값으로 기관 GUID 세팅 
	public void setOrgGuid(MessageInstance instance, Map<Object, Object> msgMap) {
		// The key to read is itself configurable: "orgGuidField" names the msgMap entry whose
		// string value becomes the instance's org GUID. Without that setting, nothing changes.
		if (this.config != null && StringUtil.isNotEmpty(this.config.getValue("orgGuidField"))) {
			instance.setOrgGuid(MapUtil.getStr(msgMap, this.config.getValue("orgGuidField")));
		}
	}
    
    public Map<Object, Object> checkStdMessage(String messageId, Map<Object, Object> msgMap) {
    	if (StringUtil.isNotEmpty(messageId)) {
        	String id = messageId + "@" + "STD";
        	MessageStructure msg = MessageStructurePool.getInstance().getMessageStructure(id);
        	if (msg != null) {
        		msgMap = MessageValidator.checkMessage(messageId, "STD", msgMap); 
        		if (log.isInfoEnabled()) log.info("checkStdMessage.msgMap:::" + msgMap);
        	} 
        }
        return msgMap;
    }
	
    public HandlerConfig getConfig() {
        return config;
    }

    public void setConfig(final HandlerConfig config) {
        this.config = config;
    }

    public void setBizAppId(final String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizType(final String bizType) {
        this.bizType = bizType;
    }

    public String getBizType() {
        return bizType;
    }

    public void setMessageId(final String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setOrgId(final String orgId) {
        this.orgId = orgId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setStdMessageId(final String stdMessageId) {
        this.stdMessageId = stdMessageId;
    }

    public String getStdMessageId() {
        return stdMessageId;
    }

    public void setStdResMessageId(final String stdResMessageId) {
        this.stdResMessageId = stdResMessageId;
    }

    public String getStdResMessageId() {
        return stdResMessageId;
    }

    public void setResMessageId(final String resMessageId) {
        this.resMessageId = resMessageId;
    }

    public String getResMessageId() {
        return resMessageId;
    }

    public void setStartTime(final long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(final long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

}
