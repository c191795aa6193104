/*
 * Extends Netty's HTTP request decoder only to hold a gateway configuration object, which is
 * supplied through a setter after construction.
 */
package dlab.net.gateway.netty.codec.http;

import dlab.net.core.context.GatewayConfig;

import io.netty.handler.codec.http.HttpRequestDecoder;

public class BaseHttpRequestDecoder  extends HttpRequestDecoder
{
    protected GatewayConfig config;
    
    /**
     * @param config the config to set
     */
    public void setConfig(GatewayConfig config)
    {
        this.config = config;
    }
    
}
