package dlab.net.message.common;

import dlab.core.exception.SysException;
import dlab.core.property.PropertyManager;
import dlab.core.util.StringUtil;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Component
public class SystemKeywordPoolFactory {

    private static volatile SystemKeywordPool systemKeywordPool;
    private static String className;
    private final static String SYSTEM_KEYWORD_POOL_NAME = "SYSTEM_KEYWORD_POOL_NAME";
    private static Object monitor = new Object();

    /**
     * The pool is built on the first call. The class named by SYSTEM_KEYWORD_POOL_NAME must extend
     * SystemKeywordPool, and an empty name means the base class. Any failure, including a bad name
     * or cast, surfaces as a SysException naming the class, and the next call tries again.
     */
    public static SystemKeywordPool getSystemKeywordPool() {
        if (systemKeywordPool == null) {
            try {

                synchronized (monitor) {
                    if (systemKeywordPool == null) {
                        className = PropertyManager.getProperty("default", SYSTEM_KEYWORD_POOL_NAME);
                        SystemKeywordPool pool;
                        if (StringUtil.isEmpty(className)) {
                            pool = BeanUtils.instantiateClass(SystemKeywordPool.class);
                        } else {
                            pool = (SystemKeywordPool) BeanUtils.instantiateClass(Class.forName(className));
                        }
                        // load() fills the keyword list that keywordContains iterates, so the pool is
                        // handed out only after it has run.
                        pool.load();
                        systemKeywordPool = pool;
                    }
                }

            } catch (Exception e) {
                throw new SysException("SystemKeyWordPool 생성에 실패했습니다. [" + className + "]");
            }
        }
        return systemKeywordPool;
    }

    public static void setClassName(String classRoute) {
        className = classRoute;
    }
}
