/*
 * Marks an empty abstract base class as a shareable Netty handler and Spring component.
 */
package dlab.net.gateway.netty.channel;

import io.netty.channel.ChannelHandler;

import org.springframework.stereotype.Component;

@ChannelHandler.Sharable
@Component
public abstract class BaseChannelAdapter
{

}
