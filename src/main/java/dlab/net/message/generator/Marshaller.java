package dlab.net.message.generator;

import dlab.core.exception.SysException;
import dlab.core.util.StringUtil;
import dlab.net.message.MessageStructure;
import dlab.net.message.MessageStructurePool;
import dlab.net.message.data.ByteMessageBuf;

import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class Marshaller {

	private static final Logger log = LoggerFactory.getLogger(Marshaller.class);
	
	/**
	 * Maps the interface data in the given map to a message.
	 * 
	 * @param messageId
	 * @param orgId
	 * @param map
	 * @return byte buffer for network I/O
	 * @throws Exception
	 */
	public static ByteMessageBuf marshall(String messageId, String orgId, Map<Object, Object> map) throws Exception {
		// Structures are keyed as messageId@orgId, e.g. M01 and ORG1 give M01@ORG1.
		String structureId = messageId+"@"+orgId;
		
		// message id+organization id에 해당되는 message structure를 구한다.
		MessageStructure messageStructure = MessageStructurePool.getInstance().getMessageStructure(structureId);
		if (messageStructure == null) {
			throw new SysException("MessageStructure\uac00 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. ["+structureId+"]");
		}
		
		int totalLength = messageStructure.getMessageTotalLength(map);
		ByteMessageBuf messageBuf = new ByteMessageBuf(totalLength);
		
		messageBuf = marshallMessage(messageStructure, orgId, map, messageBuf, 0);
		// Trimmed to what the byte generators wrote (JSON replaces the whole buffer and leaves the offset at 0).
		if (messageBuf.getOffset() > 0 && messageBuf.getOffset() < messageBuf.getBytes().length) {
			messageBuf.setMessage(Arrays.copyOf(messageBuf.getBytes(), messageBuf.getOffset()));
		}
		
		return messageBuf;
	}
	
	/**
	 * 메시지를 변환한다.
	 * 
	 * @param structure
	 * @param orgId
	 * @param map
	 * @param messageBuf
	 * @param depth
	 * @return
	 * @throws Exception
	 */
	private static ByteMessageBuf marshallMessage(MessageStructure structure, String orgId, Map<Object, Object> map, ByteMessageBuf messageBuf, int depth) throws Exception {
		try {
			// 부모 구조가 있는 경우 먼저 처리한다.
			String parentId = structure.getParentId();
			
			// Ancestors are generated first, each one level deeper, so their fields precede the
			// child's in the buffer or the shared object.
			if (StringUtil.isNotEmpty(parentId)) {
				String parentStructureId = parentId+"@"+orgId;
				MessageStructure parentStructure = MessageStructurePool.getInstance().getMessageStructure(parentStructureId);
				if (parentStructure == null) {
					throw new SysException("MessageStructure\uac00 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. ["+parentStructureId+"]");
				}
				
				messageBuf = marshallMessage(parentStructure, orgId, map, messageBuf, depth+1);
			}
			
			if (log.isInfoEnabled()) {
				log.info("-------------------------------------------------------------------");
				log.info("### Generating start : Structore : {}, messageType : {}",
						structure.getMessageId(), structure.getMessageType());
				log.info("-------------------------------------------------------------------");
			}
			
			MessageGenerator generator = MessageGeneratorFactory.getMessageGenerator(structure.getMessageType());
			
			// This is set after the parent recursion returns, so the generator sees this
			// structure's depth and not an ancestor's.
			map.put("__$$messageProcessingDepth$$__", depth);
			
			return generator.generate(structure, messageBuf, map);
		} catch (Exception e) {
			log.error("ERM22001", e.getMessage(), e);
			// The original exception is rethrown unchanged after logging.
			throw e;
		} finally {
			// Only the outermost call clears the working keys, also on failure, so nested calls
			// keep the shared object and the caller's map comes back without them.
			if (depth == 0) {
				map.remove("__$$messageProcessingDepth$$__");
				map.remove("__$$messageProcessingOffset$$__");
				map.remove("__$$messageProcessingObject$$__");
			}
			if (log.isInfoEnabled()) {
				log.info("-------------------------------------------------------------------");
				log.info("### Generating end : Structore : {}, messageType : {}",
						structure.getMessageId(), structure.getMessageType());
				log.info("-------------------------------------------------------------------");
			}
		}
	}
}
