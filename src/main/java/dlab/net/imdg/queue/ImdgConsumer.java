package dlab.net.imdg.queue;

import dlab.core.boot.BootStrap;
import dlab.core.exception.SysException;
import dlab.net.config.NetConfigUtil;
import dlab.net.core.context.MessageInstance;
import dlab.net.imdg.BaseImdg;
import dlab.net.imdg.ImdgMessage;
import dlab.net.log.MessageInstanceLogger;
import dlab.net.message.data.MessagePoolManager;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Desc 마스터와 동기화를 위한 메세지 처리 consumer
 */
public class ImdgConsumer implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ImdgConsumer.class);


    /**
     * This must be set before run, since every queue and map call goes through it.
     */
    BaseImdg baseImdg;

    /**
     * await ends the inner take loop, and isStop ends the outer retry loop in run.
     */
    boolean await = true;
    boolean isStop = false;

    BlockingQueue<Object> queue;

    @Override
    public void run() {

        // This retries every minute until the queue is reachable, and only a destroy message or
        // an interrupt during take ends the loop.
        do {
            try {
                if (checkQueue()) { // queue 상태 체크
                    message();
                } else {
                    try {
                        Thread.sleep(60 * 1000); // 1분후 다시 체크
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

            } catch (Exception e1) {

                // Once stopped, the wait is skipped so the thread exits at once.
                if (!isStop()) {
                    try {
                        Thread.sleep(60 * 1000); // 1분후 다시 체크
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        } while (!isStop());
    }

    public boolean checkQueue() {

        boolean isAlive = false;

        try {
            // The queue is named by this instance id, the same queue destroy writes to.
            queue = baseImdg.getQueue(BootStrap.getInstanceId());

            if (queue != null) {
                isAlive = true;
            }
        } catch (Exception e) {
            log.error("## ImdgConsumer.checkQueue error : {}", e.getMessage(), e);
        }

        if (log.isInfoEnabled()) {
            log.info("## ImdgConsumer Queue check : {}", isAlive);
        }

        return isAlive;
    }

    public void message() throws Exception {

        if (log.isInfoEnabled()) {
            log.info("## ImdgConsumer start...");
        }

        ImdgMessage imdgMessage = null;

        try {
            queue = baseImdg.getQueue(BootStrap.getInstanceId());

            if(queue != null) {

                while (await) {

                    try {
                        // This blocks until a message arrives. Any object that is not an
                        // ImdgMessage throws, which ends this call and sends run into its
                        // one-minute wait.
                        imdgMessage = (ImdgMessage) queue.take();

                        if (imdgMessage == null) {
                            continue;
                        }

                        // destroy 체크
                        if ("destroy".equals(imdgMessage.getUid())) {
                            // 루프 종료
                            setStop(true);
                            // await stays true here; isStop alone ends run.
                            break;
                        }

                        // No pooled instance for the uid means nothing here is waiting for it, so
                        // the message is only logged and its map entry is left to expire. The pool
                        // key is the plain uid, without the org id of the IMDG key.
                        MessageInstance messageInstance = MessagePoolManager.getInstance().get(NetConfigUtil.getImdgUid(imdgMessage.getUid()));

                        if (messageInstance != null) {
                            messageInstance.setResultBuf(imdgMessage.getData());

                            // get됐으면 삭제
                            baseImdg.remove(imdgMessage.getUid());
                            
                            if(NetConfigUtil.isImdgLogMode()) {
                                // Data must be a byte[] whenever log mode is on.
                                MessageInstanceLogger.getInstance().imdglog((byte[])imdgMessage.getData(), "S", "I", "", "", imdgMessage.getUid(), true, NetConfigUtil.getImdgLogEncoding());
                            }
                        } else {
                            log.info("### Imdg messageInstance null, UID:{}",imdgMessage.getUid());
                            
                            if(NetConfigUtil.isImdgLogMode()) {
                                MessageInstanceLogger.getInstance().imdglog((byte[])imdgMessage.getData(), "S", "I", "", "", imdgMessage.getUid(), false);
                            }
                        }

                    } catch (InterruptedException e) {
                        
                        log.error("InterruptedException:"+e.getMessage(),e);
                        // An interrupt ends the consumer: isStop is set too, so run does not call
                        // message again.
                        await = false;
                        setStop(true);
                    }
                }// while

                if (log.isInfoEnabled()) {
                    log.info("### queue take finished");
                }

            } else {
                throw new SysException("ERM23001", "IMDG Queue error");
            }

        } catch (Exception e) {
            log.error("ImdgConsumer run process error : {}", e.getMessage(), e);
            // The exception is rethrown so run waits a minute before retrying.
            throw e;
        }
    }

    public BaseImdg getBaseImdg() {
        return baseImdg;
    }

    public void setBaseImdg(final BaseImdg baseImdg) {
        this.baseImdg = baseImdg;
    }

    public boolean isAwait() {
        return await;
    }

    public void setAwait(final boolean await) {
        this.await = await;
    }

    public boolean isStop() {
        return isStop;
    }

    public void setStop(final boolean isStop) {
        this.isStop = isStop;
    }

}
