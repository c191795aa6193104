/*
 * Clones the message map so the engine works on a copy, then calls MessageEngine.processOut with
 * orgId first and trxId second.
 */
package dlab.net.message.client;

import dlab.core.util.MapUtil;
import dlab.net.message.engine.MessageEngine;

import java.util.Map;

public class MessageClient {

    public static Map<Object, Object> process(String trxId, String orgId, Map<Object, Object> msgMap) throws Throwable {
        Map<Object, Object> sendMap = MapUtil.cloneMap(msgMap);
        return MessageEngine.processOut(orgId, trxId, sendMap);
    }
}
