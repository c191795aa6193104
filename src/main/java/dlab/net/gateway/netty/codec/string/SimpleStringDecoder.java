/*
 * Extends Netty's StringDecoder, which turns each inbound buffer into a String, adding only a
 * settable gateway configuration field.
 */
package dlab.net.gateway.netty.codec.string;

import dlab.net.core.context.GatewayConfig;

import io.netty.handler.codec.string.StringDecoder;

public class SimpleStringDecoder extends StringDecoder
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
