/*
 * Implements every ChannelPoolHandler callback as a no-op, so a Netty channel pool can create,
 * lend and take back channels without any extra per-channel setup or cleanup.
 */
package dlab.net.gateway.netty.connection.mock;

import io.netty.channel.Channel;
import io.netty.channel.pool.ChannelPoolHandler;

/**
 * Dummy ChannelPoolHandler
 */
public final class DummyChannelPoolHandler implements ChannelPoolHandler
{
    public final void channelReleased(final Channel ch) throws Exception
    {
        
    }

    public final void channelAcquired(final Channel ch) throws Exception
    {
        
    }

    /* 
     * @see io.netty.channel.pool.ChannelPoolHandler#channelCreated(io.netty.channel.Channel)
     */
    @Override
    public final void channelCreated(final Channel ch) throws Exception
    {
        
    }
}
