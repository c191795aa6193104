/*
 * Keeps MessageField objects by message id and builds each one's nested loop layout from
 * MessageFieldMap rows fed one at a time, in order, to addField. A static stack holds the loop
 * groups that are open. G and M rows open one, and E and Q rows close the top one and attach it to
 * its parent or to the message field. C rows go into the open group, and F rows go there or, when
 * none is open, onto the message field.
 */
package dlab.net.message;

import dlab.core.model.db.message.MessageFieldMap;
import dlab.net.message.data.MessageField;
import dlab.net.message.data.MessageLoopField;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@Component
public class MessageFieldPool {
	private static final Logger log = LoggerFactory.getLogger(MessageFieldPool.class);
	
	/**
	 * Static, so every instance and the getInstance singleton share one map; setting a second
	 * field with the same message id replaces the first.
	 */
	private static ConcurrentHashMap<String, MessageField> fieldPool = new ConcurrentHashMap<String, MessageField>();
	
	private static MessageFieldPool instance = null;
	/**
	 * Static and kept between addField calls, so a loop opened by one row stays open for the
	 * following rows; clearStack empties it so an unbalanced earlier run cannot leak into the next
	 * message.
	 */
	private static Deque stack = new ArrayDeque();

	public synchronized static MessageFieldPool getInstance() {
		if (instance == null) {
			instance = new MessageFieldPool();
		}
		return instance;
	}
	
	public MessageField getMessageField(String messageId) {
		return fieldPool.get(messageId);
	}
	
	public void setMessageField(MessageField messageField) {
		fieldPool.put(messageField.getMessageId(), messageField);

		}
	
	
	/**
	 * Needs a MessageField already set under the row's message id. When a row goes into an open
	 * loop, a null entry is added to the message field in its place, so each G, M, E, Q, C or F
	 * row adds exactly one entry to the message field. Rows with any other attribute change
	 * nothing.
	 */
	public void addField(MessageFieldMap messageFieldMap) {
		
		MessageField messageField = getMessageField(messageFieldMap.getMessageId());
		
		if("G".equals(messageFieldMap.getFieldAttr()) || "M".equals(messageFieldMap.getFieldAttr())) {
			if ( stack.size() > 0) {
				MessageLoopField loopField = (MessageLoopField)stack.peek();
				loopField.addField(messageFieldMap);
				messageField.addField(null);
			} else {
			messageField.addField(messageFieldMap);
			}
			// Opened only after the row itself is placed, so a nested G is recorded inside its
			// parent loop before it becomes the new top.
			MessageLoopField loopField = new MessageLoopField(messageFieldMap.getMessageId(), messageFieldMap.getMessageFieldId());
			loopField.addLoopInfoMap(messageFieldMap);
			stack.push(loopField);	
		} else if("E".equals(messageFieldMap.getFieldAttr()) || "Q".equals(messageFieldMap.getFieldAttr())) {
			MessageLoopField loopField = (MessageLoopField)stack.pop();
			
			if (stack.size() > 0) {
				MessageLoopField parentLoopField = (MessageLoopField)stack.peek();
				parentLoopField.addLoopField(loopField.getMessageFieldId(), loopField);
				} else {
					messageField.addLoopField(loopField.getMessageFieldId(), loopField);
					}
					// 반복 구조 해제
					messageField.addField(null);
					
						
		} else if("C".equals(messageFieldMap.getFieldAttr())) {
			// 현재 열려 있는 반복 구조(스택 최상단)에 필드 추가
			MessageLoopField loopField = (MessageLoopField)stack.peek();
			loopField.addField(messageFieldMap);
			messageField.addField(null);
			
		}else if("F".equals(messageFieldMap.getFieldAttr())) {
			if ( stack.size() > 0) {
				MessageLoopField loopField = (MessageLoopField)stack.peek();
				loopField.addField(messageFieldMap);
				messageField.addField(null);
			} else {
				messageField.addField(messageFieldMap);
			}
			
		}
	
		
	}
	public void clearStack() {
		stack.clear();
	}
	
	/**
	 * Exercises ArrayDeque stack order only: after pushing A to E, pop prints E, peek prints D,
	 * removeFirst drops D, pop prints C, and the two polls take B then A, printing A and size 0.
	 */
	public static void main(String[] args) {
		Deque stack = new ArrayDeque();
		stack.push(new MessageField("A"));
		stack.push(new MessageField("B"));
		stack.push(new MessageField("C"));
		stack.push(new MessageField("D"));
		stack.push(new MessageField("E"));
		
		System.out.println("stack.size() : " + stack.size());
		
		MessageField field = (MessageField) stack.pop();
		System.out.println("pop:" + field.getMessageId());
		System.out.println("stack.size() : " + stack.size());
		
		field = (MessageField) stack.peek();
		System.out.println("peek:" + field.getMessageId());
		System.out.println("stack.size() : " + stack.size());
		
		stack.removeFirst();
		
		field = (MessageField) stack.pop();
		System.out.println("pop:" + field.getMessageId());
		System.out.println("stack.size() : " + stack.size());
		
		field = (MessageField) stack.poll();
		field = (MessageField) stack.poll();
		System.out.println("poll:" + field.getMessageId());
		System.out.println("stack.size() : " + stack.size());

	}
	
}
