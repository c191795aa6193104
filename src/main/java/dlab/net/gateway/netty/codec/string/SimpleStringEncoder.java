/*
 * Writes outbound messages terminated by a line delimiter. Character data goes through
 * LineEncoder, which encodes it as UTF-8 and adds the separator, while ByteBuf messages get the
 * same delimiter bytes appended here.
 */
package dlab.net.gateway.netty.codec.string;

import dlab.net.core.context.GatewayConfig;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.string.LineEncoder;
import io.netty.handler.codec.string.LineSeparator;
import io.netty.util.CharsetUtil;

public class SimpleStringEncoder extends LineEncoder
{
    protected GatewayConfig config;
    
    /**
     * The delimiter is pre-encoded in UTF-8, the same charset the superclass uses, so both paths
     * end frames with identical bytes.
     */
    private final byte[] delimiter;
    
    public SimpleStringEncoder()
    {
        this(LineSeparator.UNIX.value());
    }
    
    public SimpleStringEncoder(String delimiter)
    {
        super(new LineSeparator(delimiter), CharsetUtil.UTF_8);
        this.delimiter = delimiter.getBytes(CharsetUtil.UTF_8);
    }
    
    /**
     * The gateway writes ByteBufs, which LineEncoder passes on unchanged, so the delimiter is appended here.
     */
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception
    {
        if (msg instanceof ByteBuf) {
            // The composite wrap joins the message and the delimiter without copying and takes
            // over the message buffer's reference.
            ctx.write(Unpooled.wrappedBuffer((ByteBuf) msg, Unpooled.wrappedBuffer(delimiter)), promise);
        } else {
            super.write(ctx, msg, promise);
        }
    }
    
    /**
     * @param config the config to set
     */
    public void setConfig(GatewayConfig config)
    {
        this.config = config;
    }
    
    
}
