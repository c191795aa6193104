package dlab.net.gateway.netty.codec.string;

import dlab.net.core.context.GatewayConfig;

import io.netty.handler.codec.string.LineEncoder;
import io.netty.handler.codec.string.LineSeparator;

public class SimpleStringEncoder extends LineEncoder
{
    protected GatewayConfig config;
    
    public SimpleStringEncoder()
    {
        super(LineSeparator.UNIX);
    }
    
    
    /**
     * @param config the config to set
     */
    public void setConfig(GatewayConfig config)
    {
        this.config = config;
    }
    
    
}
