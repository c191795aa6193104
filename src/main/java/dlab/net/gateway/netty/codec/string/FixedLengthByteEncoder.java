/*
 * Frames outbound byte arrays for the wire. When encodeLengthAdd is on, it builds a new array with
 * a zero-padded decimal length in the first lengthFieldSize bytes, followed by the message;
 * otherwise it wraps the array as it is. It reads the same lengthFieldInclude setting as the
 * decoder, so both ends agree on whether the header counts toward the length. Because config is
 * dereferenced on every call, setConfig must run before the first write.
 */
package dlab.net.gateway.netty.codec.string;

import dlab.core.util.StringUtil;
import dlab.net.core.context.GatewayConfig;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedLengthByteEncoder extends MessageToMessageEncoder<byte[]>
{
    private static final Logger log = LoggerFactory.getLogger(FixedLengthByteEncoder.class);

    
    private int lengthFieldSize;
    protected GatewayConfig config;     
    protected boolean isLengthPartCounted = false;   //헤더를 용량에 포함 할것인가...
    public FixedLengthByteEncoder(int lengthFieldSize)
    {
        
        this.lengthFieldSize = lengthFieldSize;
    } 
    
    
    public boolean isLengthFieldAdd()
    {
        return config.getBooleanValue("encodeLengthAdd");
    }
    
    
    @Override
    protected void encode(ChannelHandlerContext ctx, byte[] msg, List<Object> out) throws Exception
    {
 
            /**
             * Length Position 앞에 놓음(Convention)
             */
            if(!isLengthFieldAdd()){
                // wrappedBuffer shares the array instead of copying it.
                out.add(Unpooled.wrappedBuffer(msg));
            }else{
                byte[] sendData = new byte [msg.length + lengthFieldSize];
  
                int totalLength = msg.length;
                
                // 길이 값에 헤더 길이 포함 (FixedLengthMessageDecoder가 빼는 만큼)
                if(config.getBooleanValue("lengthFieldInclude")) {
                    // Example: with 6 message bytes and lengthFieldSize 4, the header is "0010"
                    // when this setting is on and "0006" when it is off.
                    totalLength += lengthFieldSize;
                }
                
                if(log.isInfoEnabled()){
                    log.info("==== body length :" + totalLength);
                }
                
                /* 1. 데이타길이 필드 세팅*/
                String total_length_value = StringUtil.lPadding(Integer.toString(totalLength), lengthFieldSize, '0');
                // Only lengthFieldSize bytes of the padded text are copied into the front of
                // sendData; the message follows at that offset.
                System.arraycopy(total_length_value.getBytes(), 0,sendData,0,lengthFieldSize);
                
                /* 2. 데이타(header + body) setting*/
                System.arraycopy(msg, 0, sendData, lengthFieldSize, msg.length);
                out.add(Unpooled.wrappedBuffer(sendData));
            }    
 
    }

}
