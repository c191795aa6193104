package dlab.net.gateway.netty.connection.pool;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.pool.ChannelPoolHandler;

import java.net.ConnectException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "host:port" 노드 목록에 대한 NIO 커넥션 풀.
 * 게이트웨이가 만든 bootstrap 의 pipeline(handler)을 그대로 사용하며, 활성 커넥션 수를 maxConnections 로 제한한다.
 */
public class MultiNodeConnPoolImpl implements NonBlockingConnPool {

	private static final Logger log = LoggerFactory.getLogger(MultiNodeConnPoolImpl.class);

	private final String[] nodes;
	private final Map<String, Bootstrap> bootstraps = new LinkedHashMap<>();
	private final ChannelPoolHandler handler;
	private final int maxConnections;
	private final long connectTimeout;
	private final TimeUnit connectTimeUnit;

	private final Object lock = new Object();
	/** idle channels, guarded by lock */
	private final Deque<Channel> idle = new ArrayDeque<>();
	/** open channels of this pool; removed by the close listener */
	private final Set<Channel> allChannels = ConcurrentHashMap.newKeySet();
	/** connects in progress, guarded by lock */
	private int pending;

	/**
	 * @param unused the caller's last flag (always false); its meaning is not visible, so it is ignored
	 */
	public MultiNodeConnPoolImpl(String[] nodes, Bootstrap bootstrap, ChannelPoolHandler handler, int defaultPort,
			int maxConnections, long connectTimeout, TimeUnit connectTimeUnit, boolean unused) {
		this.nodes = nodes;
		this.handler = handler;
		this.maxConnections = maxConnections;
		this.connectTimeout = connectTimeout;
		this.connectTimeUnit = connectTimeUnit;

		for (String node : nodes) {
			int i = node.lastIndexOf(':');
			String host = i > 0 ? node.substring(0, i) : node;
			int port = i > 0 ? Integer.parseInt(node.substring(i + 1)) : defaultPort;
			// clone keeps the gateway's handler (pipeline) and options
			bootstraps.put(node, bootstrap.clone().remoteAddress(host, port));
		}
	}

	/**
	 * count 개의 커넥션을 미리 연결해 idle 로 둔다.
	 */
	@Override
	public void preConnect(int count) throws ConnectException, IllegalArgumentException, InterruptedException {
		for (int n = 0; n < count; n++) {
			synchronized (lock) {
				reserve();
			}
			Channel ch = connectReserved();
			synchronized (lock) {
				idle.addLast(ch);
			}
		}
	}

	/**
	 * idle 채널을 돌려주고, 없으면 새로 연결한다. 모든 커넥션이 사용 중이면 connectTimeout 동안 반납을 기다린다.
	 */
	@Override
	public Channel lease() throws ConnectException {
		Channel ch = null;
		long deadline = System.nanoTime() + connectTimeUnit.toNanos(connectTimeout);
		synchronized (lock) {
			while (true) {
				while ((ch = idle.pollFirst()) != null && !ch.isActive()) {
					ch.close();
				}
				long wait = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
				if (ch != null || allChannels.size() + pending < maxConnections || wait <= 0) {
					break;
				}
				try {
					lock.wait(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			if (ch == null) {
				reserve();
			}
		}
		if (ch == null) {
			ch = connectReserved();
		}
		try {
			handler.channelAcquired(ch);
		} catch (Exception e) {
			log.warn("channelAcquired error: {}", e.getMessage(), e);
		}
		return ch;
	}

	@Override
	public int lease(List<Channel> channelList, int count) throws ConnectException {
		for (int n = 0; n < count; n++) {
			channelList.add(lease());
		}
		return count;
	}

	/**
	 * 활성 채널은 idle 로 되돌리고(이미 idle 이면 무시), 비활성 채널은 닫아서 버린다.
	 */
	@Override
	public void release(Channel ch) {
		if (!ch.isActive()) {
			ch.close();
			return;
		}
		synchronized (lock) {
			if (!allChannels.contains(ch) || idle.contains(ch)) {
				return;
			}
			idle.addLast(ch);
			lock.notifyAll();
		}
		try {
			handler.channelReleased(ch);
		} catch (Exception e) {
			log.warn("channelReleased error: {}", e.getMessage(), e);
		}
	}

	@Override
	public void release(List<Channel> channelList) {
		for (Channel ch : channelList) {
			release(ch);
		}
	}

	@Override
	public void close() {
		synchronized (lock) {
			idle.clear();
		}
		for (Channel ch : allChannels) {
			ch.close();
		}
		allChannels.clear();
	}

	/**
	 * called under lock
	 */
	private void reserve() throws ConnectException {
		if (allChannels.size() + pending >= maxConnections) {
			throw new ConnectException("connection pool is full (max " + maxConnections + ")");
		}
		pending++;
	}

	private Channel connectReserved() throws ConnectException {
		try {
			Channel ch = connect();
			if (ch == null) {
				throw new ConnectException("connection fail: " + String.join(",", nodes));
			}
			return ch;
		} finally {
			synchronized (lock) {
				pending--;
			}
		}
	}

	/**
	 * tries the nodes in order; null when none connects
	 */
	private Channel connect() {
		for (String node : nodes) {
			ChannelFuture future = bootstraps.get(node).connect();
			if (!future.awaitUninterruptibly(connectTimeout, connectTimeUnit)) {
				future.cancel(true);
				log.warn("connect timeout: {}", node);
				continue;
			}
			if (!future.isSuccess()) {
				log.warn("connect fail: {} ({})", node, future.cause() == null ? "" : future.cause().getMessage());
				continue;
			}

			Channel ch = future.channel();
			ch.attr(ATTR_KEY_NODE).set(node);
			allChannels.add(ch);
			ch.closeFuture().addListener(f -> {
				allChannels.remove(ch);
				synchronized (lock) {
					idle.remove(ch);
					lock.notifyAll();
				}
			});
			try {
				handler.channelCreated(ch);
			} catch (Exception e) {
				log.warn("channelCreated error: {}", e.getMessage(), e);
			}
			return ch;
		}
		return null;
	}
}
