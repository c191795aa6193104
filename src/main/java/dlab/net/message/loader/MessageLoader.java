/*
 * Startup loader for message definitions: init() first obtains the MessageCoreContext instance and
 * then runs its static init, while service() and destroy() do nothing.
 */
package dlab.net.message.loader;

import dlab.core.loader.BaseLoader;
import dlab.net.core.context.MessageCoreContext;

import org.springframework.stereotype.Component;

/**
 * <pre>
 * dlab.net.message.loader
 * MessageLoader.java
 * 전문을 초기화 한다.
 * </pre>
 */
@Component
public class MessageLoader implements BaseLoader {
    
    private static Object monitor = new Object();
    /**
     * Built when the class loads, so getInstance hands back this object and its null branch is
     * taken only if this field has been cleared.
     */
    private static MessageLoader instance = new MessageLoader();
    
    public static MessageLoader getInstance() {
        if (instance == null) {
            synchronized (monitor) {
                instance = new MessageLoader();
            }
        }
        return instance;
    }
    
    private MessageLoader() {
        // singleton
    }

    @Override
    public void init() {
        MessageCoreContext.getInstance();
        MessageCoreContext.init();
    }

    public void service() {
    }

    public void destroy() {
    }

}
