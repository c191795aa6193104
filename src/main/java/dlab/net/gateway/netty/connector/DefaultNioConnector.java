/*
 * Connects a gateway to one remote TCP endpoint through Netty, leasing channels from a connection
 * pool built on a shared Bootstrap. init runs setConfig, setSSL, makeExecutorPool, startBootstrap
 * and createPool in that order, because the pool needs the bootstrap and the node list derived
 * from config. execute hands the request bytes, encrypted when configured, to writeData, which
 * leases a channel, registers the request for its reply, writes it, and then releases or keeps the
 * channel depending on the protocol mode. checkPooling, reset, resetTimeout and a scheduled health
 * check keep the error flag in step with the live connection count and reconnect when that count
 * falls to zero.
 */
package dlab.net.gateway.netty.connector;

import dlab.core.exception.SysException;
import dlab.core.model.db.message.ListenerTrxMapping;
import dlab.core.pool.threadpool.ThreadPoolManager;
import dlab.core.util.MapUtil;
import dlab.core.util.StringUtil;
import dlab.net.core.context.MessageCoreContext;
import dlab.net.core.context.MessageInstance;
import dlab.net.gateway.BaseGateway;
import dlab.net.gateway.netty.connection.mock.DummyChannelPoolHandler;
import dlab.net.gateway.netty.connection.pool.MultiNodeConnPoolImpl;
import dlab.net.gateway.netty.connection.pool.NonBlockingConnPool;
import dlab.net.message.client.MessageClient;
import dlab.net.message.data.MessagePoolManager;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.pool.ChannelPoolHandler;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Netty 를 이용한 TCP 연결
 * stop, start 구현하지 않음 : reset으로 대체
 * </pre>
 */
public class DefaultNioConnector extends BaseGateway {
    private static final Logger log = LoggerFactory.getLogger(DefaultNioConnector.class);

    /**
     * Event loop threads for every channel the bootstrap opens; destroy shuts them down.
     */
    protected EventLoopGroup workerGroup;
    protected Bootstrap bootstrap;
    /**
     * Replaced by setConfig with the allIdleTimeSeconds config value, default 10.
     */
    protected int ALL_IDLETIME_SECONDS = 10;
    /**
     * Default request timeout in milliseconds; getDefaultTimeout rewrites it on every call.
     */
    protected int timeout;
    /**
     * Single-element node list "ip:port", built in setConfig and passed to the pool.
     */
    protected String[] NODES;
    protected NonBlockingConnPool connPool;
    protected ChannelPoolHandler channelPoolHandler = new DummyChannelPoolHandler();
    /**
     * Snapshot of getConnectionCount, refreshed before each decision by init, reset, resetTimeout
     * and the health check thread.
     */
    protected int curConnectionCount = 0;
    /**
     * Single thread that runs the fixed-rate health check from initHealthCheck; destroy shuts it
     * down.
     */
    protected ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    public DefaultNioConnector() {
    }

    @Override
    public void init() {
        if (log.isInfoEnabled()) {
            log.info("DefaultNioConnector init.....");
        }
        try {
            log.info("================================================================");
            log.info("  TCP GatewayAdapter 초기화 시작");
            log.info("================================================================");

            // Runs first because the later steps read ip, port, gwId and config values that it
            // loads.
            setConfig();

            log.info("  Gateway : " + getGwId() + ", IP:" + getIp() + ", PORT:" + getPort());
            log.info("================================================================");

            setSSL();

            // 1. .. 전송 공통 쓰레드풀 셋팅
            makeExecutorPool();

            // 2. Channel 셋팅
            startBootstrap();

            // 3. pooling
            createPool();

            if (log.isInfoEnabled()) {
                log.info("================================================================");
                log.info("  TCP GatewayAdapter 초기화 완료");
                log.info("================================================================");
            }
        }
        catch (Exception e) {
            // An exception in any step only sets the error flag; init itself does not throw.
            log.error(gwId + "[" + systemId + "] init error :" + e.getMessage(), e);
            setError(true);
        }
        finally {
            // Monitoring starts even after a failed init, so the gateway can be watched and reset
            // later.
            monitorGateway();
        }
    }

    @Override
    public void makeExecutorPool() {
        // The pool is looked up by gwId and systemId concatenated; a null result sets the error
        // flag, but init still goes on to build the bootstrap.
        executorPool = ThreadPoolManager.getInstance().makePool(gwId + systemId);
        if (executorPool == null) {
            setError(true);
        }
    }

    @Override
    public void setConfig() {
        super.setConfig();

        ALL_IDLETIME_SECONDS = config.getIntValue("allIdleTimeSeconds", 10);
        timeout = getDefaultTimeout();

        // Every lease goes to this one address, because the pool gets no other node.
        NODES = new String[]{ip + ":" + port};
    }

    public int getDefaultTimeout() {
        // Values under 1000 are taken as seconds: 30 becomes 30000 ms, while the default 120000
        // stays as is.
        timeout = config.getIntValue("timeout", 120000);  // 2분
        if (timeout < 1000) {
            timeout = timeout * 1000;
        }
        return timeout;
    }

    /**
     * Does nothing here; init still calls it between setConfig and makeExecutorPool.
     */
    public void setSSL() {
    }

    public void startBootstrap() {
        this.bootstrap = new Bootstrap();    //TCP Bootstrap
        this.workerGroup = new NioEventLoopGroup();
        try {
            // Fixes the remote address and handler on the shared bootstrap, so each connection the
            // pool opens targets ip:port with the same pipeline.
            this.bootstrap.group(workerGroup)
                    .channel(NioSocketChannel.class)
                    .remoteAddress(ip, port)
                    .handler(createInitializer());

            // Options are added after group and channel are set, so they apply to every channel
            // opened later.
            setOption();
        }
        catch (Exception e) {
            e.printStackTrace();
            log.error(gwId + "[" + systemId + "] error :" + e.getMessage(), e);
            setError(true);
        }
    }

    @Override
    public void setOption() {
        int connectTimeout = config.getIntValue("connectTimeout", 3000);
        this.bootstrap.option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout);
    }

    /**
     * Does nothing here.
     */
    public void service() {
    }

    @Override
    public void destroy() {
        try {
            super.destroy();
            if (workerGroup != null) {
                // The future from shutdownGracefully is not awaited, so destroy returns while the
                // loop threads are still winding down.
                workerGroup.shutdownGracefully();
            }
            if (scheduler != null) {
                scheduler.shutdown();
            }
        }
        catch (Exception e) {
            log.info("# Gateway [" + gwId + "] destroy error" + e.getMessage(), e);
        }
        log.info("# Gateway [" + gwId + "] destroy finish");
    }

    public void createPool() throws Exception {
        int maxConnectionPool = config.getMaxConnectionCount();
        // A zero or negative maximum from config falls back to one connection.
        if (maxConnectionPool <= 0) {
            log.info("ThreadCount(MaxActiveNum) is invalid. set '1'");
            maxConnectionPool = 1;
        }

        int connectTimeout = config.getIntValue("connectTimeout", 3000);

        log.info("bootstrap: {}, maxActive: {}", bootstrap.toString(), maxConnectionPool);
        connPool = new MultiNodeConnPoolImpl(
                NODES,
                bootstrap,
                channelPoolHandler,
                port,
                maxConnectionPool,
                connectTimeout, TimeUnit.MILLISECONDS,
                false);

        // One channel is leased and handed back through checkPooling, so the initial error flag
        // reflects whether a live connection exists.
        connPool.preConnect(1);

        Channel ch = connPool.lease();
        checkPooling(ch, false);
    }

    @Override
    public void checkPooling(Channel ch, boolean isReset) {
        // A null channel (the lease failed) still updates the error state and the monitor.
        try {
            // A count of zero sets the error flag and starts error monitoring. The flag is cleared
            // only when the given channel is active and open; otherwise it is left as it was. If
            // getConnectionCount throws, the previous snapshot is kept and logged.
            curConnectionCount = getConnectionCount();
            if (curConnectionCount == 0) {
                setError(true);
                errorMonitorGateway();
            }
            else if (ch != null && ch.isActive() && ch.isOpen()) {
                setError(false);
            }
        }
        catch (IOException e) {
        }
        log.info(String.format("### [checkPooling] %s [%s] %s:%s Connection Count : %s", gwId, systemId, ip, port, curConnectionCount));
        if (ch == null) {
            return;
        }

        // Outside a reset, a sync gateway without pooling closes the channel after each use, so
        // every request gets its own connection; other modes return it to the pool, and release
        // errors propagate.
        if (!isReset) {
            if (!usePooling() && isSync()) {
                ch.close();
            }
            else {
                connPool.release(ch);
            }
        }
        else {
            // During a reset, a non-pooling gateway always closes the channel, and release errors
            // are only logged.
            if (!usePooling()) {
                ch.close();
            }
            else {
                try {
                    connPool.release(ch);
                }
                catch (Exception e) {
                    log.error("checkPooling error:" + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void reset() throws Exception {
        // Reconnects only when no connection is alive; with one or more connections, reset just
        // logs and returns.
        curConnectionCount = getConnectionCount();
        if (curConnectionCount >= 1) {
            log.info(String.format("### [RESET-Skip] %s [%s] %s:%s Connection Count : %s", gwId, systemId, ip, port, curConnectionCount));
        }
        else {
            log.info(String.format("### [RESET-Connect] %s [%s] %s:%s Connection Count : %s", gwId, systemId, ip, port, curConnectionCount));
            Channel ch = createChannel(timeout);
            updateState(ch);
            checkPooling(ch, true);
        }
    }

    /**
     * 채널 상태 업데이트
     *
     * @throws IOException
     */
    private void updateState(Channel ch) throws IOException {
        // A null channel sets the error flag only when no connection is left. An open, writable
        // channel clears it. Any other channel sets it only at a count of zero.
        if (ch == null) {
            if (getConnectionCount() == 0) {
                setError(true);
            }
        }
        else if (ch.isOpen() && ch.isWritable()) {
            setError(false);
        }
        else if (getConnectionCount() == 0) {
            setError(true);
        }
    }

    @Override
    public void execute(MessageInstance instance) throws Exception {
        byte[] sendData = null;
        byte[] message = instance.getRequestBuf().getBytes();
        // Encryption is applied only when config exists and its enc flag is true.
        if (config != null && config.getBooleanValue("enc")) {
            sendData = getEncryptMessage(message);
        }
        else {
            sendData = message;
        }

        int msgTimeoutMillis = timeout;
        // A zero instance timeout is filled with the gateway default, so later readers of the
        // instance see the value actually used; a nonzero one overrides the default for this send.
        if (instance.getTimeout() == 0) {
            instance.setTimeout(msgTimeoutMillis);
            log.info("## instance timeout reset::: {}", instance.getTimeout());
        }
        else {
            msgTimeoutMillis = Integer.parseInt(instance.getTimeout() + "");
            log.info("## msgTimeoutMillis::: {}", msgTimeoutMillis);
        }

        // Both the sent and the received data are logged here, and only after a successful write;
        // a logging failure never fails the send.
        boolean success = writeData(sendData, msgTimeoutMillis, instance);
        if (success) {
            // 송수신 로깅  (송ㆍ수신 모두 여기서 로깅)
            try {
                gwlog(sendData, instance.getReqResType(), instance.getIoType());
            }
            catch (Exception e) {
                log.error("Message send logging error:{}", e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean writeData(byte[] message, int timeoutMillis, MessageInstance instance) throws Exception {
        ChannelFuture writeFuture = null;
        Channel ch = null;
        boolean success = false;
        boolean pooled = false;
        // Sync: the channel stays leased until doSyncProcess takes the reply and releases it.
        boolean waitReply = false;
        try {
            // Zero or negative means the configured default, for example 120000 ms.
            if (timeoutMillis <= 0) {
                timeoutMillis = getDefaultTimeout();
            }
            ch = connect(timeoutMillis);
            // connect returns null instead of throwing when the lease fails, so the null is turned
            // into an error here.
            if (ch == null) {
                throw new SysException("ERM21001", "Gateway 연결오류 : " + gatewayInfo());
            }

            // The request is registered before the write, because a fast peer can answer before
            // writeAndFlush returns.
            if (instance != null && "Q".equals(instance.getReqResType())) {
                // Async modes park the instance in MessagePoolManager only when a response message
                // id exists. Sync binds the instance to the channel and arms a close for when the
                // reply times out.
                if (isAsync() || isTwoWayAsync()) {
                    log.info("## ioProtocol : {} ", config.getIoProtocol());
                    if (StringUtil.isNotEmpty(instance.getResMessageId())) {
                        MessagePoolManager.getInstance().put(instance);
                        pooled = true;
                    }
                }
                else if (isSync()) {
                    setMessageInstance(ch, instance);
                    waitReply = true;
                    closeIfNoReply(ch, instance, timeoutMillis);
                }
            }

            // The buffer is sized exactly to the message and is released by Netty once the write
            // completes.
            ByteBuf buf = ch.alloc().buffer(message.length);
            buf.writeBytes(message);
            // sync blocks the caller until the write finishes.
            writeFuture = ch.writeAndFlush(buf).sync();

            success = writeFuture.isSuccess();
            if (!success) {
                throw new SysException("ERM21001", "Gateway 송신오류 : " + instance.getTrxId());
            }
            return success;
        }
        finally {
            // On failure, any reply registration is undone. The channel goes back through
            // checkPooling unless a sync reply is pending, in which case the reply handling keeps
            // it. Example: a sync send that succeeds keeps its lease; an async one returns it at
            // once.
            if (!success) {
                if (pooled) {
                    MessagePoolManager.getInstance().remove(instance);
                }
                if (waitReply) {
                    removeInstance(ch);
                }
            }
            if (!success || !waitReply) {
                checkPooling(ch, false);
            }
        }
    }

    /**
     * A sync request whose peer does not answer within the timeout must not keep its channel: the
     * channel is closed, so a late reply cannot reach the next request on it.
     */
    private void closeIfNoReply(Channel ch, MessageInstance instance, int timeoutMillis) {
        // Runs on the channel's own event loop. The identity check skips the close when the reply
        // has already arrived or another request now owns the channel.
        ch.eventLoop().schedule(() -> {
            if (getMessageInstance(ch) == instance) {
                removeInstance(ch);
                ch.close();
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public Channel connect(int timeoutMillis) throws Exception {
        // Entry point that writeData uses; it simply leases through createChannel.
        return createChannel(timeoutMillis);
    }

    private Channel createChannel(int timeoutMillis) throws Exception {
        Channel ch = null;
        if (log.isInfoEnabled()) {
            // The log shows the gateway default timeout, not the argument.
            log.info(String.format("### %s [%s] %s:%s Create Channel : timeout=%s sec", gwId, systemId, ip, port, timeout / 1000));
        }


        //pooling에서 가져옴
        try {
            // Values under 1000 are taken as seconds: 5 becomes 5000 ms.
            if (timeoutMillis < 1000) {
                timeoutMillis = timeoutMillis * 1000;
            }
            // Sets the option on the shared bootstrap, so it affects only channels the pool opens
            // after this call, not ones already pooled.
            this.bootstrap.option(ChannelOption.SO_TIMEOUT, timeoutMillis);

            ch = connPool.lease();  //pooling 된 channel

            // A failed or null lease is logged and sets the error flag, and null is returned;
            // callers must check for null.
            if (ch == null) {
                throw new SysException("connection fail");
            }
        }
        catch (Exception e) {
            log.error("createChannel error:" + e.getMessage(), e);
            setError(true);
        }
        return ch;
    }

    /**
     * 테스트전문 전송 (테스트전문이 설정된 경우에만)
     */
    @Override
    public void executeHealthCheck() {
        // Runs only when a health message id is configured and mapped to a target trx and org. A
        // completed MessageClient call clears the error flag.
        String messageId = getHealthMessageId();
        if (StringUtil.isNotEmpty(messageId)) {
            try {
                ListenerTrxMapping trxMapping = MessageCoreContext.getInstance().getTrxMapping(gwId, messageId);
                if (trxMapping != null) {
                    Map<Object, Object> dataMap = MapUtil.createMapWithContext(LinkedHashMap.class);
                    String orgId = trxMapping.getTargetOrgId();
                    String trxId = trxMapping.getTargetTrxId();
                    dataMap = MessageClient.process(trxId, orgId, dataMap);
                    setError(false);
                }
                else {
                    log.info(String.format("### %s [%s] %s:%s Health Check message Skip(messageId=[%s], trxMessage null).", gwId, systemId, ip, port, messageId));
                }
            }
            catch (Throwable e) {
                log.error("### executeHealthCheck error : {}", e.getMessage(), e);
                try {
                    // Any failure sets the error flag only when no connection is left.
                    updateState(null);
                }
                catch (IOException e1) {
                    log.error("updateState error : {}", e1.getMessage(), e1);
                }
            }
        }
    }

    @Override
    public void initHealthCheck() {
        if (log.isInfoEnabled()) {
            log.info("## initHealthCheck : [{}] isHealthCheck : {}, isFixedHealthCheck : {}", gatewayInfo(), isHealthCheck(), isFixedHealthCheck());
        }
        // Both flags must be set. The first run is after 60 seconds, then one run every
        // getHealthInterval seconds.
        if (isHealthCheck() && isFixedHealthCheck()) {

            int schedulePeriod = getHealthInterval();
            scheduler.scheduleAtFixedRate(
                    () -> {
                        try {
                            curConnectionCount = getConnectionCount();
                            if (log.isInfoEnabled()) {
                                log.info(String.format("### %s [%s] %s:%s Health Check Connectin count : %s", gwId, systemId, ip, port, curConnectionCount));
                            }
                            // Reconnects only when pooling is in use and no connection is alive.
                            if (curConnectionCount == 0 && usePooling()) {
                                try {
                                    reset();
                                }
                                catch (Exception e) {
                                    log.error("reset error: {}", e.getMessage(), e);
                                }
                            }

                            // The count is read again after a possible reset; the test message is
                            // sent only when at most one connection exists.
                            if (getConnectionCount() <= 1) {
                                executeHealthCheck();
                            }
                        }
                        catch (Throwable e) {
                            log.error("### Healthcheck error : {}", e.getMessage(), e);
                        }
                    },
                    60,  // delay
                    schedulePeriod,
                    TimeUnit.SECONDS);
        }
    }

    @Override
    public void resetTimeout() {
        if (log.isInfoEnabled()) {
            log.info("### G/W resetTimeout start --------------------");
        }
        try {
            curConnectionCount = getConnectionCount();

            // With no connections this is a plain reset. Otherwise one pooled channel is leased
            // and closed instead of released, dropping that connection.
            if (curConnectionCount == 0) {
                reset();
            }
            else {
                Channel ch = createChannel(timeout);
                if (ch != null) {
                    ChannelFuture closeFuture = ch.close();
                    // close returns a future, and isSuccess is read straight away without waiting
                    // on it.
                    boolean success = closeFuture.isSuccess();
                    if (success) {
                        log.info("## resetTimeout socketClose success");
                    }
                    else {
                        log.info("## resetTimeout socketClose fail");
                    }
                }
            }
        }
        catch (Exception e) {
            log.error("resetTimeout error : {}", e.getMessage(), e);
        }

        if (log.isInfoEnabled()) {
            log.info("### G/W resetTimeout end --------------------");
        }
    }


}
