/*
 * Builds handler instances. It looks up the handler record for an (orgId, trxType, ioType) triple
 * in MessageCoreContext, rejects missing or stopped records, and instantiates the class named in
 * the record by reflection. It then attaches the HandlerConfig for the same triple. The in and out
 * getters take the identical path, so the triple alone decides which handler comes back, and each
 * call creates a new instance.
 */
package dlab.net.message.handler;

import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageHandler;
import dlab.net.core.context.HandlerConfig;
import dlab.net.core.context.MessageCoreContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgHandlerFactory {

    private static final Logger log = LoggerFactory.getLogger(MsgHandlerFactory.class);

    public static BaseMsgHandler getInHandler(String orgId, String trxType, String ioType) throws Exception {
        return getMsgHandler(orgId, trxType, ioType);
    }

    public static BaseMsgHandler getOutHandler(String orgId, String trxType, String ioType) throws Exception {
        return getMsgHandler(orgId, trxType, ioType);
    }

    public static BaseMsgHandler getMsgHandler(String orgId, String trxType, String ioType) throws Exception {
        MessageHandler messageHandler = getMessageHandler(orgId, trxType, ioType);
        BaseMsgHandler handler = createMsgHandler(messageHandler.getHandler());
        // Config is fetched with the same triple and set before returning, because the handlers'
        // doPreProcess reads config.
        HandlerConfig config = MessageCoreContext.getInstance().getHandlerConfig(orgId, trxType, ioType);
        handler.setConfig(config);
        return handler;
    }

    public static MessageHandler getMessageHandler(String orgId, String trxType, String ioType) throws Exception {
        MessageHandler messageHandler = MessageCoreContext.getInstance().getMsgHandler(orgId, trxType, ioType);
        if (messageHandler == null) {
            throw new SysException("메시지 핸들러 정보를 찾을 수 없습니다.(ORG_ID=" + orgId + "|TRX_TYPE=" + trxType + "|IO_TYPE=" + ioType + ")");
        }
        // A record whose stop flag is "Y" is refused with a SysException naming the triple.
        if ("Y".equals(messageHandler.getStopYn())) {
            throw new SysException("메시지 핸들러가 사용중지 상태입니다.(ORG_ID=" + orgId + "|TRX_TYPE=" + trxType + "|IO_TYPE=" + ioType + ").");
        }
        return messageHandler;
    }

    public static BaseMsgHandler createMsgHandler(String clazz) {
        try {
            // The class name is trimmed before loading, and the class is created through
            // Class.newInstance, which uses its no-argument constructor. The three reflective
            // exceptions become SysException code ERM20002. A class that does not extend
            // BaseMsgHandler fails the cast with a ClassCastException, which is not caught here.
            return (BaseMsgHandler) Class.forName(clazz.trim()).newInstance();
        } catch (InstantiationException e) {
            log.error("InstantiationException:" + e.toString(), e);
            throw new SysException("ERM20002", "Handler Create error:InstantiationException");
        } catch (IllegalAccessException e) {
            log.error("IllegalAccessException:" + e.toString(), e);
            throw new SysException("ERM20002", "Handler Create error:IllegalAccessException");
        } catch (ClassNotFoundException e) {
            log.error("ClassNotFoundException:" + e.toString(), e);
            throw new SysException("ERM20002", "Handler Create error:ClassNotFoundException:" + e.toString());
        }
    }
}
