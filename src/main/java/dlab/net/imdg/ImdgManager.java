/*
 * Process-wide singleton that owns the configured grid store and routes UID-to-instance-id entries
 * through it. init picks and starts the store when grid mode is on. The lookup, store, remove and
 * queue methods act only while grid mode is on and a store exists; otherwise they return null or
 * false. checkInstanceQueue forwards data to another instance's queue when the UID's instance id
 * names a different instance.
 */
package dlab.net.imdg;

import dlab.core.boot.BootStrap;
import dlab.core.util.StringUtil;
import dlab.net.config.NetConfigUtil;
import dlab.net.message.data.MessagePoolManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImdgManager {
    private final static Logger log = LoggerFactory.getLogger(ImdgManager.class);
    /**
     * Created at class load, so the null branch in getInstance is not reached by the code in this
     * class.
     */
    private static ImdgManager instance  = new ImdgManager();
    private static Object monitor = new Object();
    /**
     * Static, so every caller shares the one store through the single instance.
     */
    private static BaseImdg baseImdg;

    public static ImdgManager getInstance() {
        if (instance == null) {
            synchronized (monitor) {
                instance = new ImdgManager();
            }
        }
        return instance;
    }

    private ImdgManager() {
    }

    public void init() {
        try{
            if(NetConfigUtil.isImdgMode()){
                baseImdg = ImdgFactory.getImdg(NetConfigUtil.getImdgType());
                // An unknown type leaves the store null, and every grid method then returns its
                // default.
                if(baseImdg != null)
                    baseImdg.init();
            }
        }catch(Exception e){
            // Init failures are logged, not thrown, so startup continues without the store: the
            // half-initialised one is dropped, and every operation below skips a null store.
            log.error("ImdgManager init error : {}", e.getMessage(), e);
            baseImdg = null;
        }
    }

    public void destroy() {
        if(NetConfigUtil.isImdgMode()){
            if(baseImdg != null)
                baseImdg.destroy();
        }
    }

    public String getImdgInstanceId(String uid) throws  Exception{
        String instanceId = null;
        if (NetConfigUtil.isImdgMode() && baseImdg != null){
            // Returns null both when the UID has no entry and when grid mode is off, so callers
            // cannot tell the two apart.
            instanceId = (String) baseImdg.get(uid);
        }
        return instanceId;
    }

    public boolean removeUid(String uid) throws Exception{
        boolean result = false;
        if (NetConfigUtil.isImdgMode() && baseImdg != null){
            baseImdg.remove(uid);
            // true means the remove was passed to the store, not that the key existed.
            result = true;
        }
        return result;
    }

    public boolean setImdgInstanceId(String uid, String instanceId) throws Exception{
        boolean result = false;
        if (NetConfigUtil.isImdgMode() && baseImdg != null){
            baseImdg.put(uid, instanceId);
            result = true;
        }
        return result;
    }

    public boolean putQueue(String instanceId, String uid, Object data) throws Exception{
        boolean result = false;
        if (NetConfigUtil.isImdgMode() && baseImdg != null){
            ImdgMessage imdgMessage = new ImdgMessage();
            imdgMessage.setUid(uid);
            imdgMessage.setData(data);
            // The UID travels with the data so the receiving side can tell which UID the message
            // belongs to; putQueue's own result is ignored, so true only means grid mode was on
            // and a store was present.
            baseImdg.putQueue(instanceId, imdgMessage);
            result = true;
        }
        return result;
    }

    public boolean checkInstanceQueue(String uid, Object data) throws Exception {
        boolean result = false;
        // The lookup goes through MessagePoolManager rather than calling this class directly.
        String instanceId = MessagePoolManager.getInstance().getImdgInstanceId(uid);
        // Forwards only when another instance owns the UID; an empty id or this instance's own id
        // returns false and leaves the data to the caller.
        if( StringUtil.isNotEmpty(instanceId) && !instanceId.equals(BootStrap.getInstanceId()) ){
            MessagePoolManager.getInstance().putImdgQueue(instanceId, uid, data);
            result = true;
        }
        return result;
    }
}
