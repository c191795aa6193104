/*
 * Turns message traffic into pipe-separated lines for named log channels and, for instance
 * messages, into MessageInstanceLog records handed to an asynchronous queue. The single shared
 * instance holds no state, and every public logging method catches Throwable, so a logging failure
 * never reaches the caller. log covers message instances, while gatewaylog and imdglog check their
 * own switches and then delegate to gwFileLog. All text lines pass the payload through getLogData
 * for optional encryption.
 */
package dlab.net.log;

import dlab.core.boot.BootStrap;
import dlab.core.context.Context;
import dlab.core.model.db.message.MessageInstanceLog;
import dlab.core.property.PropertyManager;
import dlab.core.queue.AsyncQueueManager;
import dlab.core.util.DateUtil;
import dlab.core.util.LogUtil;
import dlab.core.util.MapUtil;
import dlab.core.util.StringUtil;
import dlab.core.util.encrypt.BaseCrypto;
import dlab.core.util.encrypt.EncryptFactory;
import dlab.net.config.NetConfigUtil;
import dlab.net.core.context.MessageInstance;

import java.nio.charset.Charset;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageInstanceLogger {

    private static final Logger log = LoggerFactory.getLogger(MessageInstanceLogger.class);

    private static MessageInstanceLogger instance = new MessageInstanceLogger();

    private MessageInstanceLogger() {
    }

    public static MessageInstanceLogger getInstance() {
        return instance;
    }

    public void log(MessageInstance instance, Map<Object, Object> msgMap, byte[] data, String reqResType,
            String ioType, String lastRtCode) {
        // Passes a null postfix, which leaves the message id unchanged.
        log(instance, msgMap, data, reqResType, ioType, lastRtCode, null);
    }
    
    public void log(MessageInstance instance, Map<Object, Object> msgMap, byte[] data, String reqResType,
            String ioType, String lastRtCode, String messageIdPostfix) {
        try {
            // The text line needs both the MESSAGE logger at info level and MESSAGE_LOG_MODE; the
            // DB record depends only on MESSAGE_DB_MODE. When neither holds, the method returns
            // before touching the instance.
            boolean msgRequiresLog = LogUtil.isInfoEnabled("MESSAGE");
            boolean requiresMessageLog = msgRequiresLog
                    && PropertyManager.getBooleanProperty("default", "MESSAGE_LOG_MODE");
            boolean requiresMessageDbLog = PropertyManager.getBooleanProperty("default", "MESSAGE_DB_MODE");

            if (!requiresMessageLog && !requiresMessageDbLog) {
                return;
            }

            String uid = instance.getUid();
            String trxId = instance.getTrxId();
            String orgId = instance.getOrgId();
            String messageId = "";
            // "Q" selects the request message id; any other value, null included, selects the
            // response id.
            if ("Q".equals(reqResType)) {
                messageId = instance.getMessageId();
            } else {
                messageId = instance.getResMessageId();
            }
            // Id "M100" with postfix "_R" becomes "M100_R"; the postfix is appended only when
            // StringUtil.isNull is false for it.
            if(!StringUtil.isNull(messageIdPostfix)) {
                messageId += messageIdPostfix;
            }
            String trxTrackingNo = "";
            Context context = MapUtil.getContext(msgMap);
            if (context != null) {
                trxTrackingNo = context.getTrackingNo();
            }
            // userId, messageData, channelType and uri are always empty, and retryTrxYn always
            // "N", in both outputs.
            String userId = "";
            String instanceId = BootStrap.getInstanceId();
            String retryTrxYn = "N";
            String messageData = "";
            String logDtime = DateUtil.getDateFormat(System.currentTimeMillis(), "yyyyMMddHHmmss");
            String trxDtime = DateUtil.getDateFormat(instance.getTrxTimeMillis(), "yyyyMMddHHmmss");
            String channelType = "";
            String uri = "";
            // The charset is read per org from key "ENCODING." plus orgId, so orgId "A01" reads
            // "ENCODING.A01", default UTF-8. An unknown charset name or null data throws here, the
            // catch below logs it, and neither output is written.
            String messageEncoding = PropertyManager.getProperty("org", "ENCODING." + orgId, "UTF-8");
            String logData = new String(data, Charset.forName(messageEncoding));
            String orgGuid = instance.getOrgGuid();

            if (requiresMessageLog) {
                // Sixteen fields, each followed by "|", so the line also ends with "|"; a null
                // field is written as the text "null" by StringBuilder.
                StringBuilder sb = new StringBuilder();
                sb.append(logDtime).append("|");
                sb.append(ioType).append("|");
                sb.append(reqResType).append("|");
                sb.append(trxTrackingNo).append("|");
                sb.append(orgId).append("|");
                sb.append(trxId).append("|");
                sb.append(messageId).append("|");
                sb.append(uid).append("|");
                sb.append(lastRtCode).append("|");
                sb.append(instanceId).append("|");
                sb.append(messageData).append("|");
                sb.append(trxDtime).append("|");
                sb.append(channelType).append("|");
                sb.append(uri).append("|");
                sb.append(orgGuid).append("|");
                // Only the text line goes through getLogData; the DB record below stores logData
                // exactly as decoded.
                sb.append(getLogData(logData)).append("|");
                LogUtil.info("MESSAGE", sb.toString());
            }

            if (requiresMessageDbLog) {
                MessageInstanceLog messageInstanceLog = new MessageInstanceLog();
                messageInstanceLog.setTrxId(trxId);
                messageInstanceLog.setOrgId(orgId);
                messageInstanceLog.setIoType(ioType);
                messageInstanceLog.setReqResType(reqResType);
                messageInstanceLog.setMessageId(messageId);
                messageInstanceLog.setTrxTrackingNo(trxTrackingNo);
                messageInstanceLog.setUserId(userId);
                messageInstanceLog.setLastRtCode(lastRtCode);
                messageInstanceLog.setInstanceId(instanceId);
                messageInstanceLog.setRetryTrxYn(retryTrxYn);
                messageInstanceLog.setMessageData(messageData);
                messageInstanceLog.setTrxDtime(trxDtime);
                messageInstanceLog.setChannelType(channelType);
                messageInstanceLog.setUri(uri);
                messageInstanceLog.setLogData(logData);
                // The guid column receives the uid.
                messageInstanceLog.setGuid(uid);
                messageInstanceLog.setOrgGuid(orgGuid);

                // The record is only queued here; writing it is left to whatever drains the
                // message instance log queue.
                AsyncQueueManager.getInstance().getMessageInstanceLogQueue().offer(messageInstanceLog);

            }

        } catch (Throwable e) {
            log.error("MessageInstanceLogger log error!", e);
        }
    }

    public void gatewaylog(byte[] data, String reqResType, String ioType, String gwId, String systemId) {

        // Defaults to UTF-8 and passes an empty uid and result true, so gateway lines carry an
        // empty uid field and "true" in the result field.
        gatewaylog(data, reqResType, ioType, gwId, systemId, "UTF-8");
    }

    public void gatewaylog(byte[] data, String reqResType, String ioType, String gwId, String systemId, String messageEncoding) {
        try {
            boolean msgRequiresLog = LogUtil.isInfoEnabled("GW_MESSAGE");
            // Requires both the GW_MESSAGE logger at info level and MESSAGE_RAWLOG_MODE.
            boolean requiresMessageLog = msgRequiresLog && PropertyManager.getBooleanProperty("default", "MESSAGE_RAWLOG_MODE");
            if (!requiresMessageLog) {
                return;
            }
            
            gwFileLog("GW_MESSAGE", data, reqResType, ioType, gwId, systemId, "", true, messageEncoding);
        } catch (Throwable e) {
            log.error("MessageInstanceLogger log error!", e);
        }
    }

    public void imdglog(byte[] data, String reqResType, String ioType, String gwId, String systemId, String uid, boolean result) {
        imdglog(data, reqResType, ioType, gwId, systemId, uid, result, "UTF-8");
    }
    
    public void imdglog(byte[] data, String reqResType, String ioType, String gwId, String systemId, String uid, boolean result, String messageEncoding) {
        try {
            boolean msgRequiresLog = LogUtil.isInfoEnabled("IMDG_MESSAGE");
            // Requires the IMDG_MESSAGE logger at info level and the IMDG log mode from
            // NetConfigUtil.
            boolean requiresMessageLog = msgRequiresLog && NetConfigUtil.isImdgLogMode();
            if (!requiresMessageLog) {
                return;
            }
            
            gwFileLog("IMDG_MESSAGE", data, reqResType, ioType, gwId, systemId, uid, result, messageEncoding);
        } catch (Throwable e) {
            log.error("MessageInstanceLogger log error!", e);
        }
    }

    /**
     * Checks no switches of its own; gating lives in gatewaylog and imdglog, so a direct call
     * always writes the line.
     */
    public void gwFileLog(String loggerName, byte[] data, String reqResType, String ioType, String gwId,
            String systemId, String uid, boolean result, String messageEncoding) {
        try {
            String instanceId = BootStrap.getInstanceId();
            String trxDtime = DateUtil.getDateFormat(System.currentTimeMillis(), "yyyyMMddHHmmss");
            String logData = new String(data, Charset.forName(messageEncoding));

            StringBuilder sb = new StringBuilder();

            // Nine fields, each followed by "|": time, io type, req/res type, instance id, uid,
            // result, gateway id, system id and payload; the boolean prints as "true" or "false".
            sb.append(trxDtime).append("|");
            sb.append(ioType).append("|");
            sb.append(reqResType).append("|");
            sb.append(instanceId).append("|");
            sb.append(uid).append("|");
            sb.append(result).append("|");
            sb.append(gwId).append("|");
            sb.append(systemId).append("|");
            sb.append(getLogData(logData)).append("|");

            LogUtil.info(loggerName, sb.toString());

            // Console mode defaults to "true" when the gateway property is absent, so by default
            // each line is also written to this class's own logger.
            if (isConsoleMode()) {
                if (log.isInfoEnabled())
                    log.info(sb.toString());
            }
        } catch (Throwable e) {
            log.error("MessageInstanceLogger log error!", e);
        }
    }

    public boolean isConsoleMode() {
        // The third argument is the default used when MESSAGE_CONSOLE_MODE is not configured.
        return PropertyManager.getBooleanProperty("gateway", "MESSAGE_CONSOLE_MODE", "true");
    }

    public String getLogData(String logData) {
        // Null or empty data is returned as is and never encrypted.
        if (StringUtil.isEmpty(logData)) {
            return logData;
        }

        // Off unless MESSAGE_LOG_ENC_MODE is set; the crypto object is fetched from EncryptFactory
        // on every call.
        if (PropertyManager.getBooleanProperty("default", "MESSAGE_LOG_ENC_MODE", "false")) {
            try {
                BaseCrypto crypto = EncryptFactory.getInstance().getCrypto();
                return crypto.encrypt(logData);
            } catch (Exception e) {
                log.error("Crypto Class 생성오류" + e.getMessage(), e);
                // If encryption fails, only the "ENC_ERROR:" mark is written, never the plain
                // text.
                return "ENC_ERROR:";
            }
        }

        return logData;

    }
}
