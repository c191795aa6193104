/*
 * Stores UID entries in one Redis hash and relays queued messages between application instances
 * over Redis pub/sub, using the Lettuce client. init must run first: it reads the delimiter,
 * builds the static client and command connection from the first member address, then subscribes a
 * consumer to this instance's own channel and starts a background monitor. The static client and
 * connection are shared by every method and by the monitor thread. putQueue publishes to another
 * instance's channel, so a send from one instance reaches the consumer another instance started in
 * startQueueConsumer.
 */
package dlab.net.imdg.redis;

import dlab.core.boot.BootStrap;
import dlab.core.util.StringUtil;
import dlab.net.config.NetConfigUtil;
import dlab.net.imdg.BaseImdg;
import dlab.net.imdg.ImdgMessage;
import dlab.net.imdg.queue.RedisConsumer;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisFuture;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.async.RedisAsyncCommands;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;
import io.lettuce.core.pubsub.api.async.RedisPubSubAsyncCommands;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@Component
public class RedisImdg extends BaseImdg {

	private static final Logger log = LoggerFactory.getLogger(RedisImdg.class);

	private String redisHost;
	private String delimiter;

	/**
	 * Static, so every RedisImdg object and the nested monitor share one client and connection.
	 */
	private static RedisClient redisClient;

	private static StatefulRedisConnection<String, String> redisConnection;

	ExecutorService executor = Executors.newFixedThreadPool(1);

	@Override
	public void init() {
		// Order matters: startQueueConsumer calls redisClient.connectPubSub, so the client must
		// exist first, and the delimiter must be read before putQueue joins fields with it.
		initConfig();
		initConnection();
		startQueueConsumer();
	}

	public void initConfig() {
		delimiter = NetConfigUtil.getImdgDelimiter();
	}

	public void initConnection() {
		redisClient = RedisClient.create(getRedisUri());

		createConnection();
	}

	public void createConnection() {
		// connect blocks until connected and throws if Redis cannot be reached, so init fails
		// rather than leaving a null connection.
		redisConnection = redisClient.connect();

		if (redisConnection.isOpen() && log.isInfoEnabled()) {
			log.info("## Redis connected..");
		}
	}

	public RedisURI getRedisUri() {
		// TODO 멤버 체크 및 handing

		redisHost = getMemberAddress().get(0);
		StringBuilder builder = new StringBuilder();

		builder.append("redis://");

		if (StringUtil.isNotEmpty(pwd)) {
			builder.append(pwd + "@");
		}

		builder.append(redisHost + "/");

		if (log.isInfoEnabled()) {
			// the password is masked in the log output
			String maskedUri = StringUtil.isNotEmpty(pwd)
					? builder.toString().replace(pwd + "@", "****@")
					: builder.toString();
			log.info("## Redis URI : {}", maskedUri);
		}

		return RedisURI.create(builder.toString());
	}

	// put
	@Override
	public void put(String key, Object obj) throws Exception {
		putMap(key, obj);
	}

	public void putMap(String key, Object obj) throws Exception {
		RedisAsyncCommands<String, String> asyncCommands = redisConnection
				.async();

		// The HSET future is not awaited, so put returns before Redis confirms the write. The
		// value is obj.toString(), so a null obj throws NullPointerException.
		asyncCommands.hset(uidMapName, key, obj.toString());

		if (log.isInfoEnabled()) {
			log.info("##########################################");
			log.info("## Redis save UID : {}", key);
			log.info("##########################################");
		}

		// Redis runs commands from one connection in order, so the HGETALL issued here already
		// sees the field written above.
		monitorUidMap();
	}

	@Override
	public Object get(String key) throws Exception {
		return getMap(key);
	}

	public Object getMap(String key) throws Exception {
		// TODO 한번 전체를 불려오지 않고, 개별적으로 불러오도록 변경 필요
		Map<String, String> uidMap = getUidMap();
		// The whole hash is read with one HGETALL and the key looked up locally; an absent key
		// gives null.
		if (uidMap != null) {
			return uidMap.get(key);
		}

		return null;
	}

	@Override
	public void remove(String key) {
		removeMap(key);
	}

	public void removeMap(String key) {
		RedisAsyncCommands<String, String> asyncCommands = redisConnection
				.async();

		asyncCommands.hdel(uidMapName, key);
	}

	@Override
	public boolean putQueue(String key, Object obj) throws Exception{
		// obj must be an ImdgMessage whose data is a byte[]; anything else throws
		// ClassCastException before anything is sent.
		ImdgMessage imdgMessage = (ImdgMessage)obj;
		String uid = imdgMessage.getUid();
		byte[] resbytes = (byte[]) imdgMessage.getData();

		// PUBLISH runs on the shared command connection; only subscribing needs a connection of its own.
		RedisAsyncCommands<String, String> pubasync = redisConnection.async();

		// queue에 등록할 값을 base 64 encoding을 함
		Base64.Encoder encoder = Base64.getEncoder();
		// Uid "U1", delimiter "|" and bytes {0x41,0x42} give the message "U1|QUI="; Base64 output
		// uses only letters, digits, '+', '/' and '='.
		String encStr = encoder.encodeToString(resbytes);

		// 값을 등록함
		RedisFuture<Long> result = pubasync.publish(instanceKeyPrefix + key,
				uid + delimiter + encStr);

		// publish yields the number of subscribers that received the message. This
		// waits up to 15 seconds and throws TimeoutException past that.
		long receivers = result.get(15, TimeUnit.SECONDS);

		// Redis pub/sub keeps no copy, so with 0 receivers the message is never delivered, yet
		// true is still returned.
		if (log.isInfoEnabled()) {
			log.info("{} instanceMap.put : {}", key, receivers);
		}

		return true;
	}

	@Override
	public BlockingQueue<Object> getQueue(String key) {
		return null;
	}

	public void startQueueConsumer() {
		// 이 인스턴스에서 사용할 queue consumer를 기동함
		RedisConsumer consumer = new RedisConsumer();
		consumer.setBaseImdg(this);

		StatefulRedisPubSubConnection<String, String> connection = redisClient
				.connectPubSub();
		connection.addListener(consumer);
		RedisPubSubAsyncCommands<String, String> async = connection.async();
		// The channel is instanceKeyPrefix plus this instance id, the same name putQueue builds
		// when its key is this instance id; the listener added above receives each message.
		async.subscribe(instanceKeyPrefix + BootStrap.getInstanceId());

		RedisMonitorConsumer monitor = new RedisMonitorConsumer();
		monitor.setRedisImdg(this);
		executor.execute(monitor);
	}


	public Map<String, String> getUidMap() throws Exception {
		// TODO 큰 사이즈의 map인 경우에 대한 대비 필요함

		RedisAsyncCommands<String, String> asyncCommands = redisConnection
				.async();

		// get() has no timeout, so the caller blocks until Redis answers; a missing hash yields an
		// empty map.
		RedisFuture<Map<String, String>> redisFuture = asyncCommands.hgetall(uidMapName);

		Map<String, String> uidMap = redisFuture.get();
		if (uidMap != null) {
			log.info("map : size = {}", uidMap.size());
		}

		return uidMap;
	}

	public void monitorUidMap() throws Exception {
		if (NetConfigUtil.isImdgMonitorMode()) {
			Map<String, String> uidMap = getUidMap();
			if (uidMap != null) {
				log.info("map : size = {}", uidMap.size());

				if(NetConfigUtil.isImdgMonitorDetailMode()) {
					log.info("map : {}", uidMap);
				}
			}
		}
	}

	public void checkConnection() {
		if (redisConnection != null && !redisConnection.isOpen()) {
			//TODO 추가 확인 및 retry 처리
		}
	}

	/**
	 * Static nested class: it reads the connection through the static getter, and setRedisImdg
	 * must be called before run.
	 */
	public static class RedisMonitorConsumer implements Runnable {
		RedisImdg redisImdg;

		@Override
		public void run() {
			log.info("## RedisMonitorConsumer start...");

			boolean await = true;
			while (await) {
				try {
					if (RedisImdg.getRedisConnection() == null
							|| !RedisImdg.getRedisConnection().isOpen()) {
						redisImdg.checkConnection();
					}

					// Polls once a minute; the interrupt from shutdownNow ends the loop in this
					// sleep or the next.
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					log.error("InterruptedException:" + e.getMessage(), e);
					await = false;
				}
			}

			log.info("### queue take finished");
		}

		public RedisImdg getRedisImdg() {
			return redisImdg;
		}

		public void setRedisImdg(RedisImdg redisImdg) {
			this.redisImdg = redisImdg;
		}
	}

	@Override
	public void destroy() {
		if (redisConnection.isOpen()) {
			redisConnection.close();
		}

		if (redisClient != null) {
			redisClient.shutdown();
		}

		if (executor != null) {
			// the monitor loop ends only on interrupt
			executor.shutdownNow();
		}

	}

	public String getRedisHost() {
		return redisHost;
	}

	public void setRedisHost(String redisHost) {
		this.redisHost = redisHost;
	}

	@Override
	public String getDelimiter() {
		return delimiter;
	}

	@Override
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * Returns null until initConnection has run.
	 */
	public static StatefulRedisConnection<String, String> getRedisConnection() {
		return redisConnection;
	}

}
