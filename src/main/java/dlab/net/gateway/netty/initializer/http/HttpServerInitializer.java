/*
 * Builds the HTTP pipeline for the base initializer. Outbound data goes through the response
 * encoder. Inbound data goes through Netty's HTTP codec and then the request decoder. Both custom
 * handlers receive the shared config.
 */
package dlab.net.gateway.netty.initializer.http;

import dlab.net.gateway.netty.codec.http.BaseHttpRequestDecoder;
import dlab.net.gateway.netty.codec.http.BaseHttpResponseEncoder;
import dlab.net.gateway.netty.initializer.BaseChannelInitializer;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.HttpServerCodec;

public class HttpServerInitializer extends BaseChannelInitializer {


    @Override
    public void addEncoder(ChannelPipeline pipeline) throws Exception {
        BaseHttpResponseEncoder responseEncoder = new BaseHttpResponseEncoder();
        responseEncoder.setConfig(config);
        pipeline.addLast(responseEncoder);
    }

    @Override
    public void addDecoder(ChannelPipeline pipeline) throws Exception {
        // Added before the request decoder so that decoder receives parsed HTTP messages rather
        // than raw bytes.
        pipeline.addLast(new HttpServerCodec());
        BaseHttpRequestDecoder requestDecoder = new BaseHttpRequestDecoder();
        requestDecoder.setConfig(config);
        pipeline.addLast(requestDecoder);
    }



}
