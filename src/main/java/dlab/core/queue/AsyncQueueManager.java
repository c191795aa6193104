/*
 * Builds one AsyncQueue per DB log table when the class loads and keeps them in a map keyed by
 * queue name. Each queue's handler casts the element to that table's model type and inserts it
 * through a service bean. The bean is looked up via ApplicationConfig per element rather than at
 * construction, so creating the singleton does not touch the Spring context. start and stop simply
 * walk every registered queue.
 */
package dlab.core.queue;

import dlab.core.config.ApplicationConfig;
import dlab.core.model.db.error.ErrorHis;
import dlab.core.model.db.message.MessageInstanceLog;
import dlab.core.model.db.monitor.MonitorHis;
import dlab.core.service.db.error.ErrorHisService;
import dlab.core.service.db.message.MessageInstanceService;
import dlab.core.service.db.monitor.MonitorHisService;

import java.util.HashMap;
import java.util.Map;

/**
 * The DB log queues. No "errorHttp" queue is registered: nothing in the code says where to send it.
 */
public class AsyncQueueManager {

	private static final String MONITOR_HIS_QUEUE = "monitorHisLog";
	private static final String MESSAGE_INSTANCE_QUEUE = "messageInstanceLog";
	/**
	 * Public because there is no dedicated getter for this queue, so callers reach it with
	 * getQueue(ERROR_HIS_QUEUE).
	 */
	public static final String ERROR_HIS_QUEUE = "errorHisLog";

	private static final AsyncQueueManager instance = new AsyncQueueManager();

	/**
	 * Written only in the constructor, so start, stop and the getters all see the same three
	 * queues. HashMap gives no defined order, so the queues start and stop in no fixed sequence.
	 */
	private final Map<String, AsyncQueue> queueMap = new HashMap<>();

	public static AsyncQueueManager getInstance() {
		return instance;
	}

	private AsyncQueueManager() {
		// An element of any other type makes this cast throw ClassCastException inside the queue's
		// handler.
		queueMap.put(MONITOR_HIS_QUEUE, new AsyncQueue(MONITOR_HIS_QUEUE, e ->
				ApplicationConfig.getBean(MonitorHisService.class).insert((MonitorHis) e)));

		queueMap.put(MESSAGE_INSTANCE_QUEUE, new AsyncQueue(MESSAGE_INSTANCE_QUEUE, e ->
				ApplicationConfig.getBean(MessageInstanceService.class).insert((MessageInstanceLog) e)));

		queueMap.put(ERROR_HIS_QUEUE, new AsyncQueue(ERROR_HIS_QUEUE, e ->
				ApplicationConfig.getBean(ErrorHisService.class).insert((ErrorHis) e)));
	}

	public AsyncQueue getMonitorHisLogQueue() {
		return queueMap.get(MONITOR_HIS_QUEUE);
	}

	public AsyncQueue getMessageInstanceLogQueue() {
		return queueMap.get(MESSAGE_INSTANCE_QUEUE);
	}

	/**
	 * @return the queue, or null when no queue has that name
	 */
	public AsyncQueue getQueue(String name) {
		return queueMap.get(name);
	}

	public void start() {
		for (AsyncQueue queue : queueMap.values()) {
			queue.start();
		}
	}

	public void stop() {
		for (AsyncQueue queue : queueMap.values()) {
			queue.stop();
		}
	}
}
