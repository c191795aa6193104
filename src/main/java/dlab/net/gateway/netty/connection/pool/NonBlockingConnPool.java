/*
 * Defines the contract for a closeable pool of Netty channels: pre-connecting a given count,
 * leasing one channel or a batch into a caller's list, and giving channels back singly or in bulk.
 * Channels can carry a node name under a shared attribute key.
 */
package dlab.net.gateway.netty.connection.pool;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.io.Closeable;
import java.net.ConnectException;
import java.util.List;

/**
 * 논블로킹 NIO 풀 인터페이스
 */
public interface NonBlockingConnPool extends Closeable
{
    public static final AttributeKey<String> ATTR_KEY_NODE = AttributeKey.valueOf("node");
    
    /**
     * 커넥션 생성 및 pre-fill
     */
    public void preConnect(final int count) 
            throws ConnectException, IllegalArgumentException, InterruptedException;
    
    public Channel lease() throws ConnectException;
    
    public int lease(final List<Channel> channelList, final int count) 
            throws ConnectException;
    
    public void release(final Channel ch);
    
    public void release(final List<Channel> channelList);

}
