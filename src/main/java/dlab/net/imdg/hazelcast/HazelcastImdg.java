/*
 * Wraps a Hazelcast grid behind the BaseImdg operations. init starts an embedded member only when
 * isImdgInstance() holds, then connects a client to the configured member addresses and starts one
 * background consumer. Every map operation goes through that client on the map named by
 * getUidMapName(), whose entries expire by limits read from the gateway properties, while queue
 * operations use client queues named by the caller's key. destroy posts a destroy message to this
 * instance's own queue so the consumer stops, then shuts down the client, the member and the
 * executor in that order.
 */
package dlab.net.imdg.hazelcast;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import dlab.core.boot.BootStrap;
import dlab.core.exception.SysException;
import dlab.core.property.PropertyManager;
import dlab.net.imdg.BaseImdg;
import dlab.net.imdg.ImdgMessage;
import dlab.net.imdg.queue.ImdgConsumer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 *
 * In-Memory-Data-Grid,
 * Internal
 *
 */
@Lazy
@Component
public class HazelcastImdg extends BaseImdg {

    private static final Logger log = LoggerFactory.getLogger(HazelcastImdg.class);

    /**
     * These handles are static, so every HazelcastImdg object shares them, and init must run
     * before any put, get, remove or queue call, or client is still null.
     */
    private static HazelcastInstance hazelcastInstance;
    private static HazelcastInstance client;

    /**
     * This single thread runs the consumer started by init.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);

	@Override
	public void init() {

        if(isImdgInstance()) {
            if (log.isInfoEnabled()) {
                log.info("HazelcastInstance start...");
            }
            // The member starts before the client, so a client whose address list includes this
            // process can reach it.
            hazelcastInstance = Hazelcast.newHazelcastInstance(createConfig());
        }

        client = HazelcastClient.newHazelcastClient(createClientConfig());

        // Gateway 메시지 싱크를 위한 QueueConsumer Start
        startQueueConsumer();
    }

	/**
	 * 하위노드와 연동하는 서버로 사용
	 */
	protected Config createConfig() {
		Config config = new Config();
		NetworkConfig network = config.getNetworkConfig();
		// With auto increment the member binds the first free port in the range; for example,
		// start 5701 with count 3 tries 5701, 5702 and 5703.
		network.setPort(getStartPort()).setPortCount(getPortCount());
		network.setPortAutoIncrement(true);
		JoinConfig join = network.getJoin();
		// Members find each other only through the listed TCP/IP addresses.
		join.getMulticastConfig().setEnabled(false);
		join.getTcpIpConfig().setEnabled(true);
		if(memberAddress != null && memberAddress.size() > 0) {
			for(String address : memberAddress) {
				join.getTcpIpConfig().addMember(address);
			}
		}   	
		config.addMapConfig(mapConfig());

		return config;
	}
	
	// ttl, idle 설정
	protected MapConfig mapConfig() {
	    
	    // The config is named after getUidMapName(), so it governs the same map that putMap,
	    // getMap and removeMap use.
	    MapConfig mapConfig = new MapConfig(getUidMapName());
	    
	    // IMDG 관련 설정
  	    int liveSeconds = PropertyManager.getIntProperty("gateway", "IMDG_MAP_LIVE_SEC", 180);
  	    int idleSeconds = PropertyManager.getIntProperty("gateway", "IMDG_MAP_IDLE_SEC", 240);
  	    
  	    // With the defaults, an entry is evicted 180 s after it is written; the 240 s idle limit
  	    // can only matter if the TTL is set above it.
  	    mapConfig.setTimeToLiveSeconds(liveSeconds);
        mapConfig.setMaxIdleSeconds(idleSeconds);
        mapConfig.setPerEntryStatsEnabled(true);
	    
	    return mapConfig;
	}

	protected ClientConfig createClientConfig() {

		ClientConfig clientConfig = new ClientConfig();
		ClientNetworkConfig network = clientConfig.getNetworkConfig();
		// Redo retries any operation, even a non-idempotent one, after a connection failure; smart
		// routing sends each request straight to the member that owns the key.
		network.setRedoOperation(true);
		network.setSmartRouting(true);
		for(String address : memberAddress) {
			network.addAddress(address);
		}

		return clientConfig;
	}

	@Override
	public void put(String key, Object obj) throws Exception {
		putMap(key, obj);
	}

    public void putMap(String key, Object obj) throws Exception {

        IMap<String, Object> map = client.getMap(getUidMapName());
        // Only the first value for a key is kept; a second put with the same key leaves the
        // earlier value until it is removed or expires.
        map.putIfAbsent(key, obj);
    }

	@Override
	public Object get(String key) throws Exception {
        return getMap(key);
	}

    public Object getMap(String key) throws Exception {

        IMap<String, Object> map = client.getMap(getUidMapName());
        // Returns null when the key is absent or has expired.
        return map.get(key);
    }

	@Override
	public void remove(String key) throws Exception {
		removeMap(key);
	}

    public void removeMap(String key) throws Exception {

        IMap<String, Object> map = client.getMap(getUidMapName());
        map.remove(key);
    }

    @Override
    public boolean putQueue(String key, Object obj) throws Exception {
        
        // Each key names its own distributed queue; the consumer reads the queue named after the
        // instance id.
        BlockingQueue<Object> queue = client.getQueue(key);
        
        if(queue == null) {
            throw new SysException("ERM23001", "IMDG 인스턴스 Queue오류:" + key);
        }
        
        // add throws rather than blocks when a bounded queue is full, so this returns true
        // whenever it returns.
        return queue.add(obj);
    }

    @Override
    public BlockingQueue<Object> getQueue(String key) {
        
        return client.getQueue(key);
    }

    public void startQueueConsumer() {
        // The consumer reads the queue named by BootStrap.getInstanceId() and loops until it takes
        // a destroy message or is interrupted.
        ImdgConsumer consumer = new ImdgConsumer();
        consumer.setBaseImdg(this);
        executor.execute(consumer);
    }

    
	@Override
	public void destroy() {
	    if(client != null) {
	        try {
	            // The consumer ends its loop on a message whose uid is "destroy"; the 20 ms sleep
	            // gives it a moment to take the message before the client shuts down.
	            ImdgMessage imdgMessage = new ImdgMessage("destroy", "destroy");
                putQueue(BootStrap.getInstanceId(), imdgMessage);
	            Thread.sleep(20);
            } catch (Exception e) {
                // A failed post is only printed, and shutdown goes on.
                e.printStackTrace();
            }
            
	        client.shutdown();
	    }
	    
	    if(hazelcastInstance != null) {
	        hazelcastInstance.shutdown();
	    }
	    
	    // shutdown does not interrupt the running task; the consumer is expected to have ended on
	    // the destroy message.
	    if(executor != null) {
	        executor.shutdown();
	    }
	}
}
