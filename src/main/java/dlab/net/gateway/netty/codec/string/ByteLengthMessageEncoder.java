/*
 * Adds a gateway config holder to Netty's LengthFieldPrepender, which writes each outbound
 * message's length as a binary field in front of it; both constructors pass their arguments
 * straight through.
 */
package dlab.net.gateway.netty.codec.string;

import dlab.net.core.context.GatewayConfig;

import io.netty.handler.codec.LengthFieldPrepender;

import java.nio.ByteOrder;

public class ByteLengthMessageEncoder extends LengthFieldPrepender
{
    protected GatewayConfig config;
    
    public ByteLengthMessageEncoder(int lengthFieldLength)
    {
        // LengthFieldPrepender accepts field lengths of only 1, 2, 3, 4 or 8 and throws
        // IllegalArgumentException otherwise.
        super(lengthFieldLength);
    }
    
    public ByteLengthMessageEncoder(ByteOrder byteOrder, int lengthFieldLength, int lengthAdjustment
            , boolean lengthIncludesLengthFieldLength)
    {
        super(byteOrder, lengthFieldLength, lengthAdjustment, lengthIncludesLengthFieldLength);
    }
    
    /**
     * @param config the config to set
     */
    public void setConfig(GatewayConfig config)
    {
        this.config = config;
    }

}
