package dlab.core.pool.threadpool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Named worker pools of the gateways (name = gwId + systemId). No configuration key sizes them.
 */
public class ThreadPoolManager {

	private static final Logger log = LoggerFactory.getLogger(ThreadPoolManager.class);

	private static final int CORE_POOL_SIZE = 10;
	private static final int MAX_POOL_SIZE = 200;

	private static final ThreadPoolManager instance = new ThreadPoolManager();

	private final Map<String, ThreadPoolTaskExecutor> poolMap = new ConcurrentHashMap<>();

	public static ThreadPoolManager getInstance() {
		return instance;
	}

	private ThreadPoolManager() {
	}

	/**
	 * Returns the live pool of that name, or a new initialized one (a gateway's destroy shuts its pool down).
	 */
	public ThreadPoolTaskExecutor makePool(String poolName) {
		return poolMap.compute(poolName, (name, pool) ->
				(pool != null && !pool.getThreadPoolExecutor().isShutdown()) ? pool : createPool(name));
	}

	private ThreadPoolTaskExecutor createPool(String name) {
		ThreadPoolTaskExecutor pool = new ThreadPoolTaskExecutor();
		pool.setThreadNamePrefix(name + "-");
		pool.setCorePoolSize(CORE_POOL_SIZE);
		pool.setMaxPoolSize(MAX_POOL_SIZE);
		// 0 = hand-off queue: threads grow up to the max instead of queueing behind the core threads
		pool.setQueueCapacity(0);
		pool.initialize();
		log.info("ThreadPool 생성 : {}", name);
		return pool;
	}

	public void shutdownAll() {
		for (ThreadPoolTaskExecutor pool : poolMap.values()) {
			pool.shutdown();
		}
		poolMap.clear();
	}
}
