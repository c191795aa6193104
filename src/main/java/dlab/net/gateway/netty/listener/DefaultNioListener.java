package dlab.net.gateway.netty.listener;

import dlab.core.exception.SysException;
import dlab.core.pool.threadpool.ThreadPoolManager;
import dlab.core.property.PropertyManager;
import dlab.core.util.StringUtil;
import dlab.net.core.context.MessageInstance;
import dlab.net.gateway.BaseGateway;
import dlab.net.message.data.MessagePoolManager;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultNioListener extends BaseGateway {
    private static final Logger log = LoggerFactory.getLogger(DefaultNioListener.class);

    protected EventLoopGroup parentGroup = null; //acceptor thread
    protected EventLoopGroup workerGroup = null; //handler thread

    protected ChannelFuture future = null;

    protected ServerBootstrap bootstrap;

    /**
     *
     * <pre>
     *   통신을 위한 gateway 초기화
     * </pre>
     */
    @Override
    public void init() {
        if (log.isInfoEnabled()) {
            log.info("DefaultNioListener init.....");
        }
        try {
            log.info("================================================================");
            log.info("  TCP GatewayListener 초기화 시작");
            log.info("================================================================");
            setConfig();
            log.info("  Gateway : " + getGwId() + ", IP:"+getIp()+", PORT:" + getPort());
            log.info("================================================================");

            setSSL();
            //스레드풀 생성
            makeExecutorPool();
            // Start the NIO server bootstrap
            createEventGroup();
            startBootstrap();
            if(log.isInfoEnabled()) {
                log.info("================================================================");
                log.info("  TCP GatewayListener 초기화 완료");
                log.info("================================================================");
            }
        } catch (Exception e) {
            setError(true);
        } finally {
            monitorGateway();
        }
    }

    /**
     *
     * <pre>
     *  해당 gateway에서 사용할 스레드풀 생성
     * </pre>
     */
    @Override
    public void makeExecutorPool() {
        executorPool = ThreadPoolManager.getInstance().makePool(gwId + systemId);
        if(executorPool == null) {
            setError(true);
        }
    }

    /**
     *
     * <pre>
     *  NIO통신을 위한 EventGroup을 생성
     * </pre>
     */
    protected void createEventGroup(){
        parentGroup = new NioEventLoopGroup(config.getGroupCount());
        if( config.getWorkerCount() > 0){
            workerGroup = new NioEventLoopGroup(config.getWorkerCount());
        } else {
            workerGroup = new NioEventLoopGroup();
        }
    }

    /**
     *
     * <pre>
     *  NIO통신을 위한 option 설정
     * </pre>
     */
    @Override
    public void setOption() {
        String maxClientCount = StringUtil.nvl(config.getValue("maxConnection"), "100");
        bootstrap.option(ChannelOption.SO_BACKLOG, Integer.parseInt(maxClientCount));

        /**
         * Setting the keepalive flag for a channel,
         * helps clients distinguish between a long running idle connection, versus something that has died.
         * The time intervals are dependent on the operating system used.
         * Keeps a ESTABLISHED TCP connection alive over a long period of time with low overhead)
         * */
        bootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);

        /**
         * Allow the kernel to reuse a local socket in the TIME_WAIT state,
         * even if it hasn't timed out yet. This option resolves "bind() failed - cannot assign requested address" errors..*/
        bootstrap.option(ChannelOption.SO_REUSEADDR, true);

        /*By setting the TCP_NODELAY option, we can ask the TCP socket to disable the Nagle Algorithm
         * Disable to reduce latency for individual messages
         *
         * which may improve performance when only small amounts of data are sent.
         * */
        bootstrap.childOption(ChannelOption.TCP_NODELAY, true);//Nagel 알고리즘 OFF
    }

    protected void startBootstrap() {
        try {
            bootstrap = new ServerBootstrap();
            bootstrap.group(parentGroup, workerGroup)
                    .channel(NioServerSocketChannel.class);

            setOption();

            bootstrap.handler(new LoggingHandler(LogLevel.INFO))
                    .childHandler(this.createInitializer());

            // Bind and start to accept incoming connections.
            future = bootstrap.bind(port).sync();
            future.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (channelFuture.isSuccess()) {
                        if (log.isInfoEnabled()) log.info("# Gateway Listener started : " + gwId + " [" + port +"]");
                    } else {
                        log.error(gwId + "Bind attempt failed");
                        channelFuture.cause().printStackTrace();
                        setError(true);
                    }
                }
            });

        } catch (InterruptedException e) {
            log.error(gwId + "Listener start 오류:" + e.getMessage(), e);
            setError(true);
        } catch (Exception e) {
            log.error(gwId + "Listener 실행 오류:" + e.getMessage(), e);
            setError(true);
        }
    }

    public void service() {
    }

    /**
     *
     * <pre>
     * Description : 어댑터종료시 작업
     * </pre>
     */
    @Override
    public void destroy() {
        try {
            super.destroy();
            if (parentGroup != null) {
                parentGroup.shutdownGracefully();
            }
            if (workerGroup != null) {
                workerGroup.shutdownGracefully();
            }
        } catch (Exception e) {
            log.error("# Gateway [" + gwId + "] destroy error" + e.getMessage(), e);
        }

        if (log.isInfoEnabled()) {
            log.info("# Gateway [" + gwId + "] destroy finish");
        }

    }

    /**
     *
     * <pre>
     * SSL 통신 설정
     * </pre>
     */
    public void setSSL() {
        if(isSSL()) {
            try {
                SelfSignedCertificate ssc = new SelfSignedCertificate();
                sslCtx = SslContextBuilder.forServer(ssc.certificate(), ssc.privateKey()).build();
            } catch (CertificateException e) {
                log.error("SSL 인증 오류:" + e.getMessage(), e);
                setError(true);
            } catch (SSLException e) {
                log.error("SSL 오류:" + e.getMessage(), e);
                setError(true);
            }
        } else {
            sslCtx = null;
        }
    }

    /**
     *
     * <pre>
     * Description : Gateway 전문 처리
     * </pre>
     * @param instance
     * @throws Exception
     */
    @Override
    public void execute(MessageInstance instance) throws Exception {
        byte[] sendData = null;
        byte[] message = instance.getRequestBuf().getBytes();

        // 암호화 설정 시 전문 암호화
        if(config != null && config.getBooleanValue("enc") ) {
            sendData = this.getEncryptMessage(message);
        } else {
            sendData = message;
        }

        int msgTimeoutMillis = 60000; // 1분

        // 타임아웃 설정
        if(instance.getTimeout() == 0 ) {
            instance.setTimeout(msgTimeoutMillis);
            log.info("## instance timeout reset::: {}",instance.getTimeout());
        } else {
            msgTimeoutMillis = Integer.parseInt(instance.getTimeout()+"");
            log.info("## msgTimeoutMillis::: {}",msgTimeoutMillis);
        }

        boolean success = writeData(sendData);
        if (success) {
            try {
                if(this.isAsync() || this.isTwoWayAsync()) {
                    log.info("## ioProtocol : {} ", config.getIoProtocol());
                    log.info("## instance.getReqResType() : {} ", instance.getReqResType());
                    if( "Q".equals(instance.getReqResType()) && StringUtil.isNotEmpty(instance.getResMessageId())) {
                        MessagePoolManager.getInstance().put(instance);
                    }
                }
                gwlog(sendData, instance.getReqResType(),instance.getIoType());
            } catch (Exception e) {
                log.error("Message send logging error:{}", e.getMessage(), e);
            }
        } else {
            throw new SysException("ERM21001", "Gateway 송신오류 : " + instance.getTrxId());
        }
    }
    public boolean writeData(byte [] message) throws Exception{
        boolean result = false;

        if(channels.size()==0){
            throw new Exception("send error channels.size() : "+channels.size()) ;
        }

        for( Channel ch: channels ){
            if ( (ch != null) && ch.isActive() ) {
                ByteBuf buf = ch.alloc().buffer();
                buf.writeBytes(message);
                ch.writeAndFlush(buf);
                result = true;
                if(PropertyManager.getBooleanProperty("gateway", "HEX_LOG_MODE", "true"))
                    log.info("send message hex:[{}]", ByteBufUtil.hexDump(message));
                break;
            }
        }


        return result;
    }


}
