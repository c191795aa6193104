package dlab.core.queue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bounded queue with one consumer thread that hands each element to a handler.
 * offer never blocks; a handler failure is logged (warn the first time, then debug) and dropped.
 */
public class AsyncQueue {

	private static final Logger log = LoggerFactory.getLogger(AsyncQueue.class);

	private static final int CAPACITY = 10000;

	private final String name;
	private final Consumer<Object> handler;
	private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>(CAPACITY);

	private volatile boolean running;
	private Thread consumer;
	private boolean failed;

	public AsyncQueue(String name, Consumer<Object> handler) {
		this.name = name;
		this.handler = handler;
	}

	public boolean offer(Object element) {
		return queue.offer(element);
	}

	public synchronized void start() {
		running = true;
		consumer = new Thread(this::consume, "AsyncQueue-" + name);
		consumer.setDaemon(true);
		consumer.start();
	}

	/**
	 * Ends the consumer once it has drained what is queued (waits up to 5 seconds).
	 */
	public synchronized void stop() {
		running = false;
		if (consumer != null) {
			try {
				consumer.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			consumer = null;
		}
	}

	private void consume() {
		while (running || !queue.isEmpty()) {
			Object element;
			try {
				element = queue.poll(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return;
			}
			if (element != null) {
				handle(element);
			}
		}
	}

	private void handle(Object element) {
		try {
			handler.accept(element);
		} catch (Throwable t) {
			if (!failed) {
				failed = true;
				log.warn("[{}] Queue 처리 실패, 데이터 무시 (이후 실패는 debug 로그) : {}", name, t.toString());
			} else {
				log.debug("[{}] Queue 처리 실패 : {}", name, t.toString());
			}
		}
	}
}
