/*
 * Serves a request-response HTTP endpoint on top of the gateway. Request headers and body chunks
 * are gathered into string buffers as Netty delivers them. When the last content part arrives, the
 * whole body is handed to the gateway through executeProcess. The reply bytes are written back as
 * one full HTTP response, with its status and keep-alive handling taken from the stored request
 * and the trailer. The stored request and the buffers are shared between calls, and each new
 * HttpRequest resets them. The gateway and config come from BaseInboundHandler.
 */
package dlab.net.gateway.netty.handler;

import dlab.core.util.StringUtil;
import dlab.net.gateway.netty.util.http.RequestUtils;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BaseHttpInboundHandler extends BaseInboundHandler {
	private static final Logger log = LoggerFactory.getLogger(BaseHttpInboundHandler.class);
	
	/**
	 * Last HttpRequest seen. writeResponse reads its keep-alive flag, so it must be set before the
	 * final content part is handled.
	 */
	private HttpRequest request;
	
	/**
	 * Per-request text buffers. channelRead clears the header, request and response buffers on
	 * each new HttpRequest, and the request buffer grows with every content chunk until
	 * LastHttpContent.
	 */
	StringBuilder headerData = new StringBuilder();
	StringBuilder requestData = new StringBuilder();
	StringBuilder responseData = new StringBuilder();
	StringBuilder trailerData = new StringBuilder();
	
	String gwId = null;
	/**
	 * Reply bytes from the last gateway call. executeProcess sets this field and also reads it in
	 * its finally block for the outbound log.
	 */
	byte[] sendData = null;
	
    @Override
    public void channelReadComplete(final ChannelHandlerContext ctx) {
        // Sends the responses that writeResponse queued with ctx.write; the keep-alive path in
        // writeResponse never flushes on its own.
        ctx.flush();
    }
 
    @Override
    public void channelRead(final ChannelHandlerContext ctx,
                            final Object msg) {
        if (msg instanceof HttpRequest) {
            // A single message can be both an HttpRequest and an HttpContent (a full request), so
            // both branches below may run for the same msg.
            HttpRequest request = this.request = (HttpRequest) msg;
 
            // A client that sends Expect: 100-continue waits for this interim reply before it
            // sends the body.
            if (HttpUtil.is100ContinueExpected(request)) {
                writeResponse(ctx);
            }
            
            requestData.setLength(0);
            responseData.setLength(0);
            headerData.setLength(0);
            
            headerData.append( RequestUtils.formatParams(request) );
            if(log.isInfoEnabled())log.info("### headerData = [{}]", headerData.toString());
        }
        
        if (msg instanceof HttpContent) {
            HttpContent httpContent = (HttpContent) msg;
            requestData.append( RequestUtils.formatBody(httpContent) );
            
            String reqData = null;
            // reqData stays null while nothing has been read, and the LastHttpContent branch uses
            // the same emptiness check before calling reqData.getBytes. For example, a body of "
            // abc \n" is logged and forwarded as "abc".
            if(StringUtil.isNotEmpty(requestData.toString())) {
            	reqData = requestData.toString().trim();
            }
            if(log.isInfoEnabled())log.info("### requestData = [\r\n {} \r\n]", reqData);
            
            if (msg instanceof LastHttpContent) {
                LastHttpContent trailer = (LastHttpContent) msg;
                try {
                	
                	// An empty body skips the gateway entirely, so the client gets an empty 200,
                	// or a 400 if the trailer failed to decode.
                	if(StringUtil.isNotEmpty(requestData.toString())) {
                		
                        // The body was read as UTF-8 text (RequestUtils.formatBody), so it goes back to
                        // the same UTF-8 bytes whatever the platform default charset.
                        sendData = executeProcess(reqData.getBytes(CharsetUtil.UTF_8));
                        // Decoded with the configured encoding and re-encoded with it in
                        // writeResponse, the charset the Content-Type announces.
                        responseData.append(new String(sendData, Charset.forName(config.getValue("encoding", "UTF-8"))));
                	}
                	
                	writeResponse(ctx, trailer, responseData, true);
                	
				} catch (Throwable e) {
					// Any Throwable from the gateway, including the one rethrown by
					// executeProcess, leads to a 500. Its body holds whatever text was appended
					// before the failure.
					e.printStackTrace();
					writeResponse(ctx, trailer, responseData, false);
				}
            }
        }
        // The request ends here, nothing passes it on.
        ReferenceCountUtil.release(msg);
    }
    
    /**
     * Logs the request bytes with the codes Q/I, asks the gateway for the reply, and logs the
     * reply with S/I in the finally block. Errors are logged and rethrown so that channelRead can
     * answer with a 500.
     */
    public byte[] executeProcess(byte[] recvData) throws Throwable {
    	
    	try {
    		
    		if(gateway != null) {
    			gateway.gwlog(recvData, "Q", "I");
    		}
    		
    		sendData = gateway.handleInboundData(recvData);
    		
    		return sendData;
    		
    	} catch(Throwable th) {
    		log.error("리스너 메시지 수신 중 처리되지 않은 오류 발생!", th);
    		throw th;
    	} finally {
    		if( sendData != null && gateway != null) {
    			gateway.gwlog(sendData, "S", "I");
    		}
    	}
    }
 
    private void writeResponse(final ChannelHandlerContext ctx) {
        // The interim 100 Continue is written without a flush; channelReadComplete flushes it.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE, Unpooled.EMPTY_BUFFER);

        // Write the response.
        ctx.write(response);
    }
 
    /**
     * Builds the final response. The status is 200 when the trailer decoded cleanly and 400 when
     * it did not, and it becomes 500 whenever isSuccess is false.
     */
    private void writeResponse(final ChannelHandlerContext ctx,
                               final LastHttpContent trailer,
                               final StringBuilder responseData,
                               final boolean isSuccess) {
        // Decide whether to close the connection or not.
        boolean keepAlive = HttpUtil.isKeepAlive(request);
 
	    FullHttpResponse httpResponse = null;
	    
    	// The body is encoded with the same configured charset that getResponseContentType
    	// announces, so the Content-Length set below counts encoded bytes.
    	httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
    			trailer.decoderResult().isSuccess() ? HttpResponseStatus.OK : HttpResponseStatus.BAD_REQUEST,
                Unpooled.copiedBuffer(responseData.toString(), Charset.forName(config.getValue("encoding", "UTF-8"))));
    	
    	if( !isSuccess) {
    		httpResponse.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
    	}
 
    	httpResponse.headers().set(HttpHeaderNames.CONTENT_TYPE, getResponseContentType());
 
        // With keep-alive, the length header lets the client find the end of the body. Without
        // keep-alive, the connection is closed after the write instead.
        if (keepAlive) {
            // Add 'Content-Length' header only for a keep-alive connection.
            httpResponse.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, httpResponse.content().readableBytes());
            // Add keep alive header.
            httpResponse.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        }

        // Write the response.
        ctx.write(httpResponse);
        // Flushing an empty buffer pushes out the queued response, and the listener closes the
        // channel once that write completes.
        if (!keepAlive) {
            // Close the connection after the write operation is done if necessary.
            ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }
    
    /**
     * With defaults the value is "text/plain; charset=UTF-8".
     */
    public String getResponseContentType() {
    	// For example, contentType application/json with encoding EUC-KR gives "application/json;
    	// charset=EUC-KR".
    	String contentType = this.config.getValue("contentType", "text/plain");
    	String charSet = "charset=" + this.config.getValue("encoding", "UTF-8");
    	
    	return contentType + "; " + charSet;
    }
 
    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
        // Closing the channel drops any response that is queued but not yet flushed.
        cause.printStackTrace();
        ctx.close();
    }
}
