/*
 * Splits an inbound byte stream into frames whose size is given by a fixed-size text length header
 * at the front. Each decode call reads the header and parses the body length from it according to
 * the gateway settings. It emits one buffer once the whole body has arrived; otherwise it rewinds
 * and waits for more bytes. The settings lengthFieldOffset, lengthFieldLength, lengthFieldInclude
 * and decodeLengthSkip are read from config on every frame, so setConfig must be called before any
 * data arrives.
 */
package dlab.net.gateway.netty.codec.string;

import dlab.net.config.NetConfigUtil;
import dlab.net.core.context.GatewayConfig;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.util.CharsetUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * fixed length Message Decoder
 */
public class FixedLengthMessageDecoder extends ByteToMessageDecoder {

    private static final Logger log = LoggerFactory.getLogger(FixedLengthMessageDecoder.class);

    /**
     * This is the number of header bytes read before every body; the parsed length counts them
     * only when lengthFieldInclude is on, and in that case they are subtracted.
     */
    private int headerLength;
    protected GatewayConfig config;     
    protected boolean isLengthPartCounted = false;   //헤더를 용량에 포함 할것인가...
    public FixedLengthMessageDecoder(int headerLength) {
        super();
        this.headerLength = headerLength;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception{
        Object recvData = readBuf(ctx, in);

        if(recvData != null) {
            out.add(recvData);
        }
    }

    /**
     * Returns null while a full frame is not yet buffered; ByteToMessageDecoder then keeps the
     * bytes and calls decode again when more arrive.
     */
    protected Object readBuf(ChannelHandlerContext ctx, ByteBuf in) {
        if (in.readableBytes() < headerLength) {
            return null;
        }

        ByteBuf headerBuf = in.readBytes(headerLength); //헤더값 읽기
        String lengthFieldStr = headerBuf.toString(CharsetUtil.UTF_8); //전문길이
        headerBuf.release();
        // parseInt throws NumberFormatException on a non-numeric header, and by that point the
        // header bytes have already been consumed from the input.
        int frameLength = getDataLength(lengthFieldStr);  //데이타 길이 --> 바디  사이즈

        if (frameLength < 0) {
            throw new CorruptedFrameException("negative frame length: " + frameLength);
        }

        if (log.isInfoEnabled()) {
            log.info("in.readableBytes : " + in.readableBytes());
            log.info("frameLength : " + frameLength);
            log.info("in.readerIndex : " + in.readerIndex());
        }
        if(in.readableBytes() < frameLength) { //데이타 길이 검증
            //readerIndex를 헤더 읽기 전 위치로 되돌림
            in.readerIndex(in.readerIndex() - headerLength);
            
            return null;
        } 
        ByteBuf buf = null;

        if(isLengthFieldRemove()) { //메시지에서 길이 필드 정보를 삭제할것인지 정의
            // 헤더는 이미 읽었으므로 바디사이즈만큼 읽기
            buf = in.readBytes(frameLength);
        } else {
            log.info("getLengthFieldLength() :: {}", getLengthFieldLength());

            // Rewinds over the header so the emitted buffer holds both header and body, for
            // example 4 + 6 = 10 bytes.
            in.readerIndex(in.readerIndex() - headerLength);
            buf = in.readBytes(headerLength + frameLength); //읽기
        }

        //Byte Buffer를 UTF-8 String으로 변환 시 에러 발생 할 수 있어 예외 처리
        try{
            if(NetConfigUtil.messageConsoleMode() && log.isInfoEnabled()){
                log.info("## Decodeer read  Message : length=[{}], message={}|",lengthFieldStr, buf.toString(CharsetUtil.UTF_8));
            }
        }catch(Exception e){
            log.error("decode log error : {}", e.getMessage());
        }
        // readBytes returns a new buffer, and releasing it falls to the next handler.
        return buf;
    }
    
    /**
     * Parses the body length from the header text. When offset and length are both 0, the whole
     * trimmed header is the number; otherwise only the bytes at that offset and length are used.
     * Example: header "0010" with headerLength 4 gives 10 - 4 = 6 body bytes when
     * lengthFieldInclude is on, and 10 when it is off.
     */
    public int getDataLength(String header) {
        byte[] headerBuf = header.getBytes();
        int offset = getLengthFieldOffset();
        int length = getLengthFieldLength();
        // Refreshes the isLengthPartCounted flag from config before the branches below read it.
        checkLength();

        if(offset == 0 && length == 0 ) {
            if(isLengthPartCounted()){
                return Integer.parseInt(new String(headerBuf).trim())  - headerBuf.length;
            }else
                return Integer.parseInt(new String(headerBuf).trim());
          
        } else {
            if(isLengthPartCounted()){
                return Integer.parseInt(new String(headerBuf, offset, length).trim()) - headerBuf.length;
            }else
                return Integer.parseInt(new String(headerBuf, offset, length).trim());
         }  

    }
  
    
    /**
     * @param config the config to set
     */
    public void setConfig(GatewayConfig config)
    {
        this.config = config;
    } 
    /**
     * Copies lengthFieldInclude into the instance flag, so the flag always reflects the config at
     * the time of the latest header parse.
     */
    public void checkLength() {
        boolean lengthPartCounted = config.getBooleanValue("lengthFieldInclude");

        if(lengthPartCounted) {
            setLengthPartCounted(true);
        } else {
            setLengthPartCounted(false);
        }
    }
    
    public boolean isLengthPartCounted() {
        return isLengthPartCounted;
    }

    public void setLengthPartCounted(boolean isLengthPartCounted) {
        this.isLengthPartCounted = isLengthPartCounted;
    }

    public int getLengthFieldOffset()
    {
        return config.getIntValue("lengthFieldOffset", 0);
    }

    public int getLengthFieldLength()
    {
        return config.getIntValue("lengthFieldLength", 0);
    }
    
    public boolean isLengthFieldRemove()
    {
        return config.getBooleanValue("decodeLengthSkip");
    }
}
