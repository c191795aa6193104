/*
 * Gateway that loads its config, logs its identity, address, system, URL and timeout, and then
 * starts monitoring. It creates no executor pool, and its service method does nothing, so it opens
 * no connection of its own.
 */
package dlab.net.gateway.netty.listener;

import dlab.net.gateway.BaseGateway;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultListener extends BaseGateway {

    private static final Logger log = LoggerFactory.getLogger(DefaultListener.class);

    @Override
    public void init() {
        setConfig();
        if(log.isInfoEnabled()) {
            log.info("================================================================");
            log.info("  {} 초기화 완료", this.getClass().getSimpleName());
            log.info("================================================================");
            log.info("  Gateway : {}, IP:{}, PORT:{}",getGwId(), getIp(), getPort());
            log.info("  System : {}",getSystemId());
            log.info("  URL : {}", getUrl());
            log.info("  Time-out : {}", getConfig("timeout"));
        log.info("================================================================");
        }
        // Runs whatever the log level is, because it sits outside the info-enabled block.
        monitorGateway();
    }



    @Override
    public void makeExecutorPool() {
        // do nothing
    }

    public void service() {
        // do nothing
    }



}
