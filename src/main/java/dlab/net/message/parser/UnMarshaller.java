/*
 * Turns the raw received bytes in a data map into named field values by running the parser of each
 * structure in a parent chain. unMarshall finds the structure for messageId@orgId and wraps the
 * bytes once. unmarshallMessage recurses to the topmost parent first, so ancestors parse before
 * descendants, and every level reads the same buffer whose offset earlier levels have already
 * moved. Parsed values and temporary processing keys share one map, and the temporary keys are
 * cleared when the outermost call ends.
 */
package dlab.net.message.parser;

import dlab.core.exception.SysException;
import dlab.core.util.StringUtil;
import dlab.net.message.MessageStructure;
import dlab.net.message.MessageStructurePool;
import dlab.net.message.data.ByteMessageBuf;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UnMarshaller {

  private static final Logger log = LoggerFactory.getLogger(UnMarshaller.class);

  public static Map<Object, Object> unMarshall(String messageId, String orgId,
      Map<Object, Object> dataMap)
      throws SysException {
    return unMarshall(messageId, orgId, dataMap, false);
  }

  /**
   * The raw bytes must already be in the data map under me$$sage_receive, and the structure must
   * be in the pool under messageId@orgId.
   */
  public static Map<Object, Object> unMarshall(String messageId, String orgId,
      Map<Object, Object> dataMap, boolean headerOnly) throws SysException {
    String structureId = messageId + "@" + orgId;
    MessageStructure messageStructure = MessageStructurePool
        .getInstance()
        .getMessageStructure(structureId);
    if (messageStructure == null) {
      throw new SysException("MessageStructure가 존재하지 않습니다. [" + structureId + "]");
    }

    byte[] reqByteArray = (byte[]) dataMap.get("me$$sage_receive");
    ByteMessageBuf messageBuf = new ByteMessageBuf(reqByteArray);
    return unmarshallMessage(messageStructure, orgId, dataMap, messageBuf, headerOnly, 0);
  }

  /**
   * depth is 0 for the requested structure and grows by one for each parent level. Before each
   * parse it is put in the map for the parser to read.
   */
  private static Map<Object, Object> unmarshallMessage(MessageStructure messageStructure,
      String orgId, Map<Object, Object> dataMap, ByteMessageBuf messageBuf, boolean headerOnly,
      int depth) {
    try {
      String parentId = messageStructure.getParentId();
      if (StringUtil.isNotEmpty(parentId)) {
        String idParent = parentId + "@" + orgId;
        MessageStructure structureParent = MessageStructurePool
            .getInstance()
            .getMessageStructure(idParent);
        if (structureParent == null) {
          throw new SysException("MessageStructure가 존재하지 않습니다. [" + idParent + "]");
        }
        // The parent chain is handled before this structure's own fields, and its returned map is
        // passed on, so a child parser sees the values its ancestors stored.
        dataMap = unmarshallMessage(structureParent, orgId, dataMap, messageBuf, headerOnly,
            depth + 1);
      }

      MessageParser messageParser = MessageParserFactory
          .getMessageParser(messageStructure.getMessageType());
      dataMap.put("__$$messageProcessingDepth$$__", depth);
      if (log.isInfoEnabled()) {
        log.info("-------------------------------------------------------------------");
        log.info("### Parsing star: Structore : {}, messageType : {}",
            messageStructure.getMessageId(),
            messageStructure.getMessageType());
        log.info("-------------------------------------------------------------------");
      }

      if (headerOnly && messageStructure.isHeaderYn()) {
        dataMap = messageParser.parse(messageStructure, messageBuf, dataMap);
      } else {
        dataMap = messageParser.parse(messageStructure, messageBuf, dataMap);
      }

      if (log.isInfoEnabled()) {
        log.info("-------------------------------------------------------------------");
        log.info("### Parsing end: Structore : {}, messageType : {}", messageStructure.getMessageId(),
            messageStructure.getMessageType());
        log.info("-------------------------------------------------------------------");
      }
      return dataMap;
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      // Only the outermost call removes the scratch keys, and it does so on failure as well. Inner
      // levels leave them in place, so the shared JSON object and the other scratch entries last
      // across the whole chain.
      if (depth == 0) {
        dataMap.remove("__$$messageProcessingDepth$$__");
        dataMap.remove("__$$messageProcessingOffset$$__");
        dataMap.remove("__$$messageProcessingDataMap$$__");
        dataMap.remove("__$$messageProcessingObject$$__");
      }
    }
  }
}
