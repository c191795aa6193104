/*
 * Outbound counterpart of BaseInboundHandler with no outbound behaviour of its own. It only holds
 * the gateway, system and config given through its setters, for subclasses that HandlerFactory can
 * load by class name.
 */
package dlab.net.gateway.netty.handler;

import dlab.net.core.context.GatewayConfig;
import dlab.net.core.context.SystemInfo;
import dlab.net.gateway.BaseGateway;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOutboundHandlerAdapter;

import org.springframework.stereotype.Component;

@ChannelHandler.Sharable
@Component
public class BaseOutboundHandler extends ChannelOutboundHandlerAdapter {
	BaseGateway gateway;
	SystemInfo system;
	GatewayConfig config;
	
	public BaseGateway getGateway() {
		return gateway;
	}

	public void setGateway(final BaseGateway gateway) {
		this.gateway = gateway;
	}

	public SystemInfo getSystem() {
		return system;
	}

	public void setSystem(final SystemInfo system) {
		this.system = system;
	}

	public GatewayConfig getConfig() {
		return config;
	}

	public void setConfig(final GatewayConfig config) {
		this.config = config;
	}
}
