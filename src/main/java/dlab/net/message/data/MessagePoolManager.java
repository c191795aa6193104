/*
 * Keeps waiting MessageInstance objects in a process-wide map keyed by UID. Each UID is also
 * registered in the IMDG with this node's instance id, so the owner can be looked up by UID. put
 * stores locally and then registers. get takes the instance out of both, so a second get for the
 * same UID returns null. remove clears only the local entry.
 */
package dlab.net.message.data;

import dlab.core.boot.BootStrap;
import dlab.core.exception.SysException;
import dlab.net.config.NetConfigUtil;
import dlab.net.core.context.MessageInstance;
import dlab.net.imdg.ImdgManager;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ** UID 별 MessageInstance 를 보관하고, IMDG 에 UID 와 인스턴스 ID 를 등록/제거한다.
 */
public class MessagePoolManager {

    private static final Logger log = LoggerFactory.getLogger(MessagePoolManager.class);

    private static Object monitor = new Object();
    private static MessagePoolManager instance = new MessagePoolManager();
    /**
     * Static, so every caller shares one pool whatever getInstance returns.
     */
    private static ConcurrentHashMap<Object, Object> poolMap = new ConcurrentHashMap<>();

    /**
     * Both fields are set when the class loads, so the null branch normally does not run.
     */
    public static MessagePoolManager getInstance() {
        if (instance == null) {
            synchronized (monitor) {
                instance = new MessagePoolManager();
                if (poolMap == null) {
                    poolMap = new ConcurrentHashMap<>();
                }
            }
        }
        return instance;
    }

    public void put(MessageInstance ctx) throws Exception {

        // A duplicate UID is rejected with ERM10004 before anything is stored or registered.
        if (poolMap.get(ctx.getUid()) != null) {
            log.error("Pool에 중복된 Key가 존재합니다." + ctx.getUid());
            throw new SysException("ERM10004", "중복된 Key 오류");
        }
        poolMap.put(ctx.getUid(), ctx);

        log.info("########################################################################");
        log.info("### MessagePoolManager put: {}, timeout:{}", ctx.getUid(), ctx.getTimeout());
        log.info("########################################################################");

        // Registration runs after the local put, so if it throws, the local entry stays.
        setImdgUid(ctx);
    }

    /**
     * UID 에 해당하는 MessageInstance 를 꺼내고 Pool 과 IMDG 에서 제거한다.
     *
     * @param uid : 조회할 UID
     * @return : 해당 MessageInstance, 없으면 null
     * @throws Exception
     */
    public MessageInstance get(String uid) throws Exception {
        MessageInstance ctx = (MessageInstance) poolMap.get(uid);
        if (ctx != null) {
            poolMap.remove(uid);
            // The IMDG entry is removed under the key setImdgUid registered.
            removeImdgUid(NetConfigUtil.isImdgUidWithOrgId() ? ctx.getUidWithOrgId() : uid);
        } else {
            // A missing UID is logged and null is returned without touching the IMDG.
            log.error("UID[" + uid + "] 에 해당되는 데이타가 없습니다.");
        }

        return ctx;
    }

    /**
     * Leaves the IMDG registration in place.
     */
    public void remove(MessageInstance ctx) {
        if (ctx != null) {
            poolMap.remove(ctx.getUid());
        }
    }

    /**
     * The key is the UID, or the UID with org id when NetConfigUtil.isImdgUidWithOrgId is set. get
     * removes the entry under that same key.
     */
    public boolean setImdgUid(MessageInstance ctx) throws Exception {
        String uid = null;
        if (NetConfigUtil.isImdgUidWithOrgId()) {
            uid = ctx.getUidWithOrgId();
        } else {
            uid = ctx.getUid();
        }
        return ImdgManager.getInstance().setImdgInstanceId(uid, BootStrap.getInstanceId());
    }

    /**
     * The UID is passed as given, so the caller must use the same key form that setImdgUid
     * registered.
     */
    public String getImdgInstanceId(String uid) throws Exception {
        return ImdgManager.getInstance().getImdgInstanceId(uid);
    }

    public boolean removeImdgUid(String uid) throws Exception {
        return ImdgManager.getInstance().removeUid(uid);
    }

    public boolean putImdgQueue(String instanceId, String uid, Object data) throws Exception {
        return ImdgManager.getInstance().putQueue(instanceId, uid, data);
    }
}
