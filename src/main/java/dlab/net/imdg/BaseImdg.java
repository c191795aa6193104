/*
 * Base for the in-memory data grid stores. Its constructor reads the map name, port range,
 * password, instance key prefix, server-instance flag and comma-separated member list from network
 * config, so every subclass starts configured. Subclasses must supply init and destroy. The
 * key/value and queue operations do nothing by default, with get and getQueue returning null and
 * putQueue returning false, until a subclass overrides them.
 */
package dlab.net.imdg;

import dlab.core.util.StringUtil;
import dlab.net.config.NetConfigUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public abstract class BaseImdg {
    protected String uidMapName;
    protected boolean imdgInstance;
    protected int startPort;
    protected int portCount;
    protected String pwd;
    protected String instanceKeyPrefix;
    /**
     * Not set by the constructor, so it stays null unless setDelimiter is called.
     */
    protected String delimiter;
    /**
     * Stays null when no server list is configured.
     */
    protected List<String> memberAddress;

    public BaseImdg() {
        setUidMapName(NetConfigUtil.getImdgUidMapName());
        setStartPort(NetConfigUtil.getImdgStartPort());
        setPortCount(NetConfigUtil.getImdgPortCount());
        setPwd(NetConfigUtil.getImdgPwd());
        setInstanceKeyPrefix(NetConfigUtil.getImdgInstanceKeyPrefix());
        setImdgInstance(NetConfigUtil.isImdgServerInstance());
        String serverList = NetConfigUtil.getImdgServerList();
        if(StringUtil.isNotEmpty(serverList))
            memberAddress = Arrays.asList(serverList.split(","));
    }

    public List<String> getMemberAddress() { return memberAddress; }

    public abstract void init();

    public abstract void destroy();

    public void put(String key, Object obj) throws Exception {

    }

    public Object get(String key) throws Exception {

        return null;
    }

    public void remove(String key) throws Exception {

    }

    public boolean putQueue(String key, Object obj) throws Exception {
        // false tells callers that nothing was queued.
        return false;
    }

    public BlockingQueue<Object> getQueue(String key) throws  Exception{
        return null;
    }

    public String getUidMapName() { return uidMapName; }

    public void setUidMapName(final String uidMapName) { this.uidMapName = uidMapName; }

    public boolean isImdgInstance() { return imdgInstance; }

    public void setImdgInstance(final boolean imdgInstance) { this.imdgInstance = imdgInstance; }

    public int getStartPort() { return startPort; }

    public void setStartPort(final int startPort) { this.startPort = startPort; }

    public int getPortCount() { return portCount; }

    public void setPortCount(final int portCount) { this.portCount = portCount; }

    public String getPwd() { return pwd; }

    public void setPwd(final String pwd) { this.pwd = pwd; }

    public String getInstanceKeyPrefix() { return instanceKeyPrefix; }

    public void setInstanceKeyPrefix(final String instanceKeyPrefix) { this.instanceKeyPrefix = instanceKeyPrefix; }

    public String getDelimiter() { return delimiter; }

    public void setDelimiter(final String delimiter) { this.delimiter = delimiter; }

}
