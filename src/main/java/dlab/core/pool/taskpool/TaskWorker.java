package dlab.core.pool.taskpool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task run on a gateway thread pool. Errors of runProcess are logged here and go no further.
 */
public abstract class TaskWorker implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(TaskWorker.class);

	public abstract void runProcess() throws Throwable;

	@Override
	public void run() {
		try {
			runProcess();
		} catch (Throwable t) {
			log.error("[{}] Task 처리 오류 : {}", getClass().getSimpleName(), t.toString());
			log.debug("Task error detail", t);
		}
	}
}
