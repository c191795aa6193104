/*
 * Prefixes each outbound buffer with a zero-padded decimal length header of lengthFieldLength
 * characters when the encodeLengthAdd setting is on, and passes the buffer through otherwise.
 * lengthFieldInclude decides whether the header size is counted in the written length, matching
 * what the decoder subtracts. Config is read on every call, so setConfig must run first.
 */
package dlab.net.gateway.netty.codec.string;

import dlab.core.util.StringUtil;
import dlab.net.config.NetConfigUtil;
import dlab.net.core.context.GatewayConfig;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedLengthMessageEncoder extends MessageToMessageEncoder<ByteBuf>
{
    private static final Logger log = LoggerFactory.getLogger(FixedLengthMessageEncoder.class);

    protected GatewayConfig config;
    protected int lengthFieldLength;
    public FixedLengthMessageEncoder(int lengthFieldLength)
    {
        this.lengthFieldLength = lengthFieldLength;
    } 

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception
    {
        if(!isLengthFieldAdd()){
            // retain is needed because MessageToMessageEncoder releases msg after encode returns,
            // while the same buffer travels on in out.
            out.add(msg.retain());
        }else{
            int bodyLength = msg.readableBytes();
            int length = bodyLength;
    
            if(log.isInfoEnabled()){
                log.info("## body length : " + length);
                log.info("## header length : " + lengthFieldLength);
            }
    
            // 길이 값에 헤더 길이 포함
            if(isLengthPartCounted()) {
                // Example: a 6-byte body with lengthFieldLength 4 gives the header "0010" when
                // counted and "0006" when not.
                length += lengthFieldLength;
            } 
    
            byte[] sendData = new byte[bodyLength + lengthFieldLength];
            byte[] message = new byte[bodyLength];
    
            msg.readBytes(message);
    
            String total_length_value = StringUtil.lPadding(Integer.toString(length), lengthFieldLength, '0');
            System.arraycopy(total_length_value.getBytes(), 0, sendData, 0, lengthFieldLength);
            System.arraycopy(message, 0, sendData, lengthFieldLength, bodyLength);
            if(NetConfigUtil.messageConsoleMode() && log.isInfoEnabled()){
                log.info("## Encodeer add Header Message : " + new String(sendData) + "|");
            }
    
            // readBytes has already consumed the body, so nothing is readable at this point;
            // writing sendData leaves exactly header plus body readable in the same buffer.
            msg.writeBytes(sendData);
            out.add(msg.retain()); 
        }
    }

    /**
     * @param config the config to set
     */
    public void setConfig(GatewayConfig config)
    {
        this.config = config;
    } 
    public boolean isLengthPartCounted()
    {
        return config.getBooleanValue("lengthFieldInclude");
    }
    
    public boolean isLengthFieldAdd()
    {
        return config.getBooleanValue("encodeLengthAdd");
    }
}
