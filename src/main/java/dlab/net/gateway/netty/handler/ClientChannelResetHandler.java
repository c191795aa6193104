/*
 * Client-side watchdog for a connector gateway's channels. Idle events from a Netty
 * IdleStateHandler lead to checkState. Once the channel has been up longer than the matching idle
 * time, checkState runs the gateway's health check or closes the channel. When a channel
 * unregisters on a pooling gateway, one call to gateway.reset is scheduled on the channel's event
 * loop after the refill interval. A static set allows at most one pending reconnect per gateway.
 * startTime marks the latest activation and is shared by every channel that uses this instance.
 */
package dlab.net.gateway.netty.handler;

import dlab.core.util.DateUtil;
import dlab.net.core.context.GatewayConfig;
import dlab.net.gateway.BaseGateway;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ChannelHandler.Sharable
@Component
public class ClientChannelResetHandler extends SimpleChannelInboundHandler<Object> {
	private static final Logger log = LoggerFactory.getLogger(ClientChannelResetHandler.class);
	
	protected GatewayConfig config;
	protected BaseGateway gateway;
	
	/**
	 * Gateways with a reconnect scheduled but not yet run. The set is static, so it covers every
	 * handler instance of a gateway.
	 */
	private static final Set<BaseGateway> reconnecting = ConcurrentHashMap.newKeySet();
	
	/**
	 * Stays -1 until the first channelActive, and println reports the server as down while it
	 * does.
	 */
	protected long startTime = -1;
	
	/**
	 * Idle thresholds in seconds. Zero or less turns off the age check for that idle state.
	 */
	protected int readerIdleTimeSeconds;
	protected int writerIdleTimeSeconds;
	protected int allIdleTimeSeconds;
	
	public ClientChannelResetHandler() {
		super();
	}
	
	/**
	 * Calls gateway.reset once. Failures are only logged, so the caller carries on.
	 */
	public void init() {
		try {
			gateway.reset();
		} catch (Exception e) {
			log.error("### ResetHandler init error : {}", e.getMessage(), e);
		}
	}
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		if(log.isInfoEnabled()) log.info("### ResetHandler channelActive : {} ", gateway.gatewayInfo());
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Nothing is consumed here. SimpleChannelInboundHandler releases each message after this
	 * method returns.
	 */
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
	}
	
	@Override 
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) { 
		log.error("ResetHandler ClientSocketResetHandler exceptionCaught:" + cause.getMessage(), cause);
		ctx.close();
	}
	
	@Override
	public void userEventTriggered(final ChannelHandlerContext ctx, final Object evt) {
		println("### ResetHandler userEventTriggered");
		
		// Other user events are not passed on to later handlers.
		if (!(evt instanceof IdleStateEvent)) {
            return;
        }
		
		IdleStateEvent e = (IdleStateEvent) evt;
		
		if (e.state() == IdleState.READER_IDLE) {
			if(log.isInfoEnabled()) log.info("ResetHandler check due to no traffic with READER_IDLE");
			checkState(ctx, this.readerIdleTimeSeconds);
        } else if (e.state() == IdleState.WRITER_IDLE) {
        	if(log.isInfoEnabled()) log.info("ResetHandler check due to no traffic with WRITER_IDLE");
        	checkState(ctx, this.writerIdleTimeSeconds);
        } else if (e.state() == IdleState.ALL_IDLE) {
        	if(log.isInfoEnabled()) log.info("ResetHandler check due to no traffic with ALL_IDLE");
        	checkState(ctx, this.allIdleTimeSeconds);
        }
	}
	
	public void checkState(ChannelHandlerContext ctx, int durationSeconds) {
		
		if(log.isInfoEnabled()) log.info("### ResetHandler checkState : {} ", gateway.gatewayInfo());
		if(ctx != null && ctx.channel() != null) {
			// The age check runs only for positive durations on an active channel. An inactive
			// channel is closed either way.
			if(durationSeconds > 0 && ctx.channel().isActive()) {
				// Age is measured from the last activation, not from the last traffic. For
				// example, with a 30 s reader timeout and startTime 100 s ago, 100 > 30 holds, and
				// it keeps holding on every later idle event.
				if((System.currentTimeMillis() - startTime)/1000 > durationSeconds ) {
					if( gateway.isHealthCheck() ) { // 서버로 HealthCheck 수행 요청
						gateway.executeHealthCheck();
					} else { // 연결 종료
						ctx.close();
					}
				}
			} else  if(!ctx.channel().isActive()) {
				ctx.close();
			}
		}
	}

	@Override
	public void channelUnregistered(final ChannelHandlerContext ctx) {
		println("### channelUnregistered");
		// One pending reconnect per gateway: each failed connect unregisters a channel too, so
		// without this every extra reset (health check, several closed channels) would start a
		// reconnect chain of its own.
		if (gateway.usePooling() && reconnecting.add(gateway)) {
			try {
				// The delay is in seconds, taken from getDelay. The set entry is removed before
				// reset runs, so if this reconnect fails the resulting unregister can schedule the
				// next one.
				ctx.channel().eventLoop().schedule(new Runnable() {
					@Override
					public void run() {
						reconnecting.remove(gateway);
						try {
							log.info( gateway.getGwId() +"[" + gateway.getSystemId()+  "] reconnecting Time:" + DateUtil.getDateFormat(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
							gateway.reset();
						} catch (Exception e) {
							log.error(e.toString(), e);
						}
					}
				}, getDelay(), TimeUnit.SECONDS);
			} catch (Exception e) {
				// If scheduling throws, for example because the event loop has shut down, the
				// entry is dropped so a later unregister can try again.
				reconnecting.remove(gateway);
				log.error(e.toString(), e);
			}
		}
	}
	
	/**
	 * Returns refillInterval from the config, or 5 seconds when there is no config or the key is
	 * missing.
	 */
	public long getDelay() {
		if(config != null) {
			return config.getIntValue("refillInterval", 5);
		}
		return 5;
	}

	public void setConfig(GatewayConfig config) {
		this.config = config;
	}

	public String getGatewayId() {
		return config.getGwId();
	}
	public String getSystemId() {
		return config.getSystemId();
	}
	
	/**
	 * Logs at error level, with the uptime in seconds since startTime once the channel has been
	 * active.
	 */
	public void println(String msg) {
		if (startTime < 0) {
			log.error("[SERVER IS DOWN] " + msg);
        } else {
        	log.error("[UPTIME: %5ds] " + msg + ":" +  (System.currentTimeMillis() - startTime)/1000 + "sec");
        }
	}
	
	public void setGateway(BaseGateway gateway) {
		this.gateway = gateway;
	}

	public int getReaderIdleTimeSeconds() {
		return readerIdleTimeSeconds;
	}

	public int getWriterIdleTimeSeconds() {
		return writerIdleTimeSeconds;
	}

	public int getAllIdleTimeSeconds() {
		return allIdleTimeSeconds;
	}

	public void setReaderIdleTimeSeconds(final int readerIdleTimeSeconds) {
		this.readerIdleTimeSeconds = readerIdleTimeSeconds;
	}

	public void setWriterIdleTimeSeconds(final int writerIdleTimeSeconds) {
		this.writerIdleTimeSeconds = writerIdleTimeSeconds;
	}

	public void setAllIdleTimeSeconds(final int allIdleTimeSeconds) {
		this.allIdleTimeSeconds = allIdleTimeSeconds;
	}
}
