/*
 * Receives Redis pub/sub messages through a Lettuce listener and hands each payload to the pooled
 * MessageInstance that waits for it. Each message is text in the form uid, delimiter, Base64 data.
 * message splits the text and decodes the data. It then looks up the uid in MessagePoolManager
 * and, on a hit, stores the bytes as the instance's result and removes the grid entry through
 * baseImdg. The subscription callbacks only log.
 */
package dlab.net.imdg.queue;

import dlab.net.config.NetConfigUtil;
import dlab.net.core.context.MessageInstance;
import dlab.net.imdg.BaseImdg;
import dlab.net.log.MessageInstanceLogger;
import dlab.net.message.data.MessagePoolManager;

import io.lettuce.core.pubsub.RedisPubSubListener;

import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisConsumer implements RedisPubSubListener<String, String> {

    private static final Logger log = LoggerFactory.getLogger(RedisConsumer.class);

    /**
     * Used only to remove the grid entry after a match; setBaseImdg must be called before the
     * first message arrives, or the remove fails.
     */
    BaseImdg baseImdg;

    @Override
    public void message(String channel, String message) {

        if(log.isInfoEnabled()) {
            log.info("receiveData in {}", channel);
        }

        // UID, 구분자, Base64 DATA
        String[] data = message.split("["+NetConfigUtil.getImdgDelimiter()+"]");

        // The delimiter is wrapped in a character class, so a single regex-special character such
        // as "|" is matched literally; for example, "A1|SGVsbG8=" gives two parts. A missing
        // delimiter gives one part, and so does "A1|", because split drops trailing empty strings.
        if(data != null && data.length == 2) {


            // The converted uid is used both for the pool lookup and for the remove below.
            String uid = NetConfigUtil.getImdgUid(data[0]);
            String encodeStr = data[1];

            // decode throws IllegalArgumentException on invalid Base64, and because this call sits
            // outside the try, that error leaves message() instead of being logged below.
            byte[] receiveMessage = Base64.getDecoder().decode(encodeStr);

            try {

                // A null here means no pooled request is waiting for this uid, so the data is only
                // logged.
                MessageInstance messageInstance = MessagePoolManager.getInstance().get(uid);

                if(messageInstance != null) {
                    messageInstance.setResultBuf(receiveMessage);

                    // get됐으면 삭제
                    baseImdg.remove(uid);
                    
                    if(NetConfigUtil.isImdgLogMode()) {
                        MessageInstanceLogger.getInstance().imdglog(receiveMessage, "S", "I", "", "", uid, true, NetConfigUtil.getImdgLogEncoding());
                    }
                } else {
                    log.info("### Imdg messageInstance null, UID:{}",uid);
                    
                    if(NetConfigUtil.isImdgLogMode()) {
                        MessageInstanceLogger.getInstance().imdglog(receiveMessage, "S", "I", "", "", uid, false);
                    }
                }
            } catch(Exception e) {
                // Errors from the lookup, the remove or the log call are only logged, so the
                // listener goes on receiving.
                log.error("## RedisConsumer error : {}", e.getMessage(), e);
            }
        } else {
            log.info("RedisConsumer bad message : {}", message);
        }

    }

    @Override
    public void message(String pattern, String channel, String message) {
        // Pattern deliveries are handled like channel deliveries; the pattern itself is ignored.
        message(channel, message);
    }

    @Override
    public void subscribed(String channel, long count) {
        log.info("#############################################");
        log.info("## Subscribed to redis channel : {}", channel);
        log.info("#############################################");
    }

    @Override
    public void psubscribed(String pattern, long count) {
        log.info("#############################################");
        log.info("## Psubscribed to redis pattern : {}, count : {}", pattern, count);
        log.info("#############################################");
    }

    @Override
    public void unsubscribed(String channel, long count) {
        log.info("#############################################");
        log.info("## Unsubscribed to redis channel : {}", channel);
        log.info("#############################################");
    }

    @Override
    public void punsubscribed(String pattern, long count) {
        log.info("#############################################");
        log.info("## Punsubscribed to redis pattern : {}, count : {}", pattern, count);
        log.info("#############################################");
    }


    public BaseImdg getBaseImdg() {
        return baseImdg;
    }

    public void setBaseImdg(final BaseImdg baseImdg) {
        this.baseImdg = baseImdg;
    }
}
