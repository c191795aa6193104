/*
 * Connects to an SFTP server through JSch for each request and runs a file operation against it.
 * init reads the host (the IP, or the URL when the IP is empty) and the port (22 when not
 * positive), plus an optional user, password and key path, from the gateway config. execute copies
 * the remote and local paths from the request map into instance fields, opens a session with
 * connect, calls the executeFtp hook, always disconnects, and returns the hook's code and message
 * as the result. The folder, listing, upload and download helpers all work through the channelSftp
 * field, so they need an open connection.
 */
package dlab.net.gateway.oio.connector.ftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import dlab.core.exception.SysException;
import dlab.core.util.MapUtil;
import dlab.core.util.StringUtil;
import dlab.net.core.context.MessageInstance;
import dlab.net.gateway.BaseGateway;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpConnector extends BaseGateway {

    private static final Logger log = LoggerFactory.getLogger(SftpConnector.class);
    Session session; //sftp session
    /**
     * Points to the same object as channel once connect finishes; this is the SFTP-typed view that
     * every helper method uses.
     */
    ChannelSftp channelSftp; //sftp channel
    Channel channel; //sftp connect

    protected String HOST;
    protected int PORT;
    /**
     * Replaces any configured port of zero or below.
     */
    protected int DEFAULT_PORT = 22;

    protected final String RESULT_CODE = "RESULT_CODE";
    /**
     * Key under which the map returned by executeFtp must hold the result message; execute reads
     * exactly this string.
     */
    protected final String RESULT_MESSAGE = "RESULT_MSESSGE";

    //sftp info
    protected String USER_ID;
    /**
     * Used only when no private key path is set.
     */
    protected String PWD;
    protected String PRIVATE_KEY_PATH;
    
    /**
     * The four path fields are filled from the request map by execute, not by init. On first start
     * init therefore logs them as null, and each later execute overwrites them.
     */
    protected String UPLOAD_REMOTE_PATH;
    protected String DOWNLOAD_REMOTE_PATH;
    protected String UPLOAD_LOCAL_PATH;
    protected String DOWNLOAD_LOCAL_PATH;

    @Override
    public void init()  {
        try {
            setConfig();

            HOST = getIp();
            if(StringUtil.isEmpty(HOST)) {
                // The URL string is passed to JSch as a host name without being parsed.
                HOST = getUrl();
            }
            PORT = getPort();
            if(PORT <= 0) {
                // Example: a configured port of 0 or -1 becomes 22.
                PORT = DEFAULT_PORT;
            }

            // optional keys: null when absent (getConfig throws for an absent key)
            USER_ID = config.getValue("userId", null);
            PWD = config.getValue("pwd", null);
            PRIVATE_KEY_PATH = config.getValue("privateKey", null);

            if(log.isInfoEnabled()) {
                log.info("================================================================");
                log.info("  Sftp GatewayAdapter 초기화 완료");
                log.info("================================================================");
                log.info("  Gateway : {}, IP:{}, PORT:{}, URL:{}",new Object[]{getGwId(), getIp(), getPort(), getUrl() });
                log.info("  PRIVATE_KEY_PATH : {}", PRIVATE_KEY_PATH);
                log.info("  UPLOAD_REMOTE_PATH : {}", UPLOAD_REMOTE_PATH);
                log.info("  DOWNLOAD_REMOTE_PATH : {}",DOWNLOAD_REMOTE_PATH);
                log.info("  UPLOAD_LOCAL_PATH : {}",UPLOAD_LOCAL_PATH);
                log.info("  DOWNLOAD_LOCAL_PATH : {}",DOWNLOAD_LOCAL_PATH);
                log.info("================================================================");
            }
        } catch (Exception e) {
            log.error("Gateway init error:"+e.getMessage(), e);
            // The error is logged and the gateway is flagged, so init returns normally instead of
            // throwing.
            setError(true);
        }
    }

    /**
     *
     * <pre>
     *   요청 Map의 경로 정보로 SFTP 접속 후 executeFtp 수행,
     *   결과코드|결과메시지를 결과 버퍼에 설정
     * </pre>
     * @param instance
     * @throws Exception
     */
    @Override
    public void execute(MessageInstance instance) throws Exception {
        try {
            Map<Object, Object> map = instance.getRequestMap();

            UPLOAD_REMOTE_PATH = MapUtil.getStr(map, "UPLOAD_REMOTE_PATH");
            // The map uses the keys DOWN_REMOTE_PATH and DOWN_LOCAL_PATH for the download fields,
            // not DOWNLOAD_*.
            DOWNLOAD_REMOTE_PATH = MapUtil.getStr(map, "DOWN_REMOTE_PATH");
            UPLOAD_LOCAL_PATH = MapUtil.getStr(map, "UPLOAD_LOCAL_PATH");
            DOWNLOAD_LOCAL_PATH = MapUtil.getStr(map, "DOWN_LOCAL_PATH");
            // A key path given in the request wins; otherwise the configured privateKey is used,
            // else null. With null, connect falls back to the password.
            PRIVATE_KEY_PATH = StringUtil.nvl(MapUtil.getStr(map, "PRIVATE_KEY_PATH"), config.getValue("privateKey", null));

            log.info("=============== SFTP Connect connect ==============");
            log.info("  Gateway : {}, IP:{}, PORT:{}, URL:{}",new Object[]{getGwId(), getIp(), getPort(), getUrl() });
            log.info("== PRIVATE_KEY_PATH : {}", PRIVATE_KEY_PATH);
            log.info("== UPLOAD_REMOTE_PATH : {}", UPLOAD_REMOTE_PATH);
            log.info("== DOWNLOAD_REMOTE_PATH : {}",DOWNLOAD_REMOTE_PATH);
            log.info("== UPLOAD_LOCAL_PATH : {}",UPLOAD_LOCAL_PATH);
            log.info("== DOWNLOAD_LOCAL_PATH : {}",DOWNLOAD_LOCAL_PATH);
            log.info("===========================================");

            // Sits outside the inner try, so a failing connect never reaches disconnect; its
            // exception goes to the outer catch and is rethrown.
            connect(map);
            
            try {
                map = executeFtp(map);
            } finally {
                // Runs even when executeFtp throws, so the channel and session close before the
                // exception leaves.
                disconnect();
            }

            String resultCode = (String)map.get(RESULT_CODE);
            String resultMessage = (String)map.get(RESULT_MESSAGE);

            // Example: code 0000 and message OK give the bytes of "0000|OK" in the platform
            // charset. If the keys are missing the result is "null|null"; non-String values throw
            // ClassCastException at the casts above.
            instance.setResultBuf(new String(resultCode+"|"+resultMessage).getBytes());

        } catch (Exception e) {
            log.error("Failed to send APNs push notification! error : " + e.getMessage(), e);
            // The exception is rethrown unchanged after logging.
            throw e;
        }
    }

    /**
     * Hook that runs while connected. It gets the request map and must return a map holding String
     * values under RESULT_CODE and RESULT_MSESSGE. As written it returns the map unchanged.
     */
    public Map<Object, Object> executeFtp(Map<Object, Object> map) throws Exception{



        return map;
    }

    /**
     *
     * <pre>
     # SFTP 접속
     * </pre>
     * @param map
     * @throws Exception
     */
    public void connect(Map<Object, Object> map) throws Exception {
        JSch jSch = new JSch();

        try {
            // private key 를 사용하는 방법
            if (PRIVATE_KEY_PATH != null) {
                // Adds the key file as a JSch identity, so authentication can use it.
                jSch.addIdentity(PRIVATE_KEY_PATH);
            }

            // Host keys are checked against known_hosts in the user's home .ssh folder. Because
            // StrictHostKeyChecking is set to yes below, a host missing from that file makes
            // session.connect fail with a JSchException.
            jSch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");

            // account 설정
            session = jSch.getSession(USER_ID, HOST, PORT);

            // private key 를 사용하는 방법이 아닌 password 로 접속을 할 경우
            if (PRIVATE_KEY_PATH == null && PWD != null) {
                // The password is set only when no key path exists; with a key path, PWD is
                // ignored.
                session.setPassword(PWD);
            }

            // 접속을 시도한다.
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "yes");

            session.setConfig(config);
            session.connect();

            // 접속된 SFTP 채널에 접속한다.
            channel = session.openChannel("sftp");
            channel.connect();
        } catch (JSchException e) {
            log.error("SFTP Connection error:"+e.getMessage(), e);
            throw e;
        }
        // Cast after the try succeeds; openChannel("sftp") returns an SFTP channel.
        channelSftp = (ChannelSftp) channel;
    }


    /**
     *
     * <pre>
     *  폴더 생성
     * </pre>
     * @param dir, mkdirName
     * @throws Exception
     */
    public void mkdir(String dir, String mkdirName) throws Exception {
        // Checks the full path first, so an existing folder is left as is without error. Only one
        // level is created, so dir itself must already exist.
        if (!this.exists(dir + "/" + mkdirName)) {    //폴더 없는경우
            try {
                // Changes the session's working directory, which stays in effect for later
                // relative calls such as put and get.
                channelSftp.cd(dir);    //해당경로로 접근합니다.
                channelSftp.mkdir(mkdirName);
            } catch (SftpException e) {
                throw e;
            } catch (Exception e) {
                throw e;
            }
        }
    }


    /**
     *
     * <pre>
     *   존재여부
     * </pre>
     * @param path
     */
    public boolean exists(String path) {
        Vector<ChannelSftp.LsEntry> res = null;
        try {
            res = channelSftp.ls(path);
        } catch (SftpException e) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return false;
            }
        }
        // Returns false for a missing path, for any other SFTP error (res stays null), and for an
        // empty listing.
        return !(res == null || res.isEmpty());
    }

    /**
     *
     * <pre>
     *  파일 리스트 가져오기
     * </pre>
     * @param path, includeDir
     * @throws Exception
     */
    public List<Map<String, String>> fileList(String path, boolean includeDir) throws Exception {

        Vector<ChannelSftp.LsEntry> res = null;
        List<Map<String, String>> fileList = new ArrayList<Map<String, String>>();
        try {
            res = channelSftp.ls(path);
        } catch (SftpException e) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                log.error("no suceh file or path : "+path);
                // A missing path becomes SysException ERS10002; any other SFTP error is rethrown
                // as is.
                throw new SysException("ERS10002", "no search file or path : "+path);
            } else {
                throw e;
            }
        }

        // A null or empty listing returns the empty list.
        if (res == null || res.isEmpty()) {
        } else {
            for (ChannelSftp.LsEntry entry : res) {
                Map<String, String> fileMap = new HashMap<String, String>();
                // ATTR holds the ls -l style long name and FILE the bare name. Without includeDir,
                // entries whose long name starts with d (the directory type letter) are dropped.
                if (includeDir) {
                    fileMap.put("ATTR", entry.getLongname());
                    fileMap.put("FILE", entry.getFilename());
                    fileList.add(fileMap);
                } else {
                    //파일만, 디렉터리 제외
                    if (!entry.getLongname().startsWith("d")) {
                        fileMap.put("ATTR", entry.getLongname());
                        fileMap.put("FILE", entry.getFilename());
                        fileList.add(fileMap);
                    }
                }
            }
        }
        return fileList;
    }


    /**
     *
     * <pre>
     *   파일 업로드
     * </pre>
     * @param remoteDir, file
     */
    public boolean upload(String remoteDir, File file) {
        FileInputStream in = null;
        boolean isUpload = false;
        try {
            in = new FileInputStream(file);
            // Changes the working directory, so the put below stores the file under its local name
            // inside remoteDir.
            channelSftp.cd(remoteDir);
            channelSftp.put(in, file.getName());

            // Success means only that the uploaded path is listed afterwards. SFTP errors and a
            // missing local file are printed and give false.
            if(this.exists(remoteDir + "/" + file.getName())) {
                isUpload = true;
            }

        } catch (SftpException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return isUpload;
    }

    /**
     *
     * <pre>
     *   파일 다운로드 gateway
     * </pre>
     * @param remoteDir, remoteFileName, localDir
     */
    public boolean download(String remoteDir, String remoteFileName, String localDir) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            channelSftp.cd(remoteDir);
            //InputStream처럼써서 바로처리가능
            in = channelSftp.get(remoteFileName);
        } catch (SftpException e) {
            e.printStackTrace();
            // Returns false before any local file is opened when cd or get fails.
            return false;
        }

        boolean copied = false;
        try {
            // The local file takes the remote name inside localDir, and an existing file of that
            // name is overwritten.
            out = new FileOutputStream(new File(localDir, remoteFileName));

            int i;
            // Copies one byte per read call, with no buffer.
            while ((i = in.read()) != -1) {
                out.write(i);
            }
            copied = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File downloadFile = new File(localDir, remoteFileName);

        // True needs both a finished copy and the file present. After a copy error a partial file
        // can remain on disk while false is returned.
        if (copied && downloadFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * <pre>
     *   SFTP 접속해제
     * </pre>
     */
    public void disconnect() {

        // Precondition: connect has run, since both fields are used here without null checks.
        channelSftp.quit();
        session.disconnect();

    }

    public void service() {
        // do nothing
    }

    @Override
    public void makeExecutorPool() {
        // do nothing
    }

    /**
     *
     * <pre>
     * Description : 어댑터종료시 작업
     * </pre>
     */
    @Override
    public void destroy() {
        try {
            // Runs first; if it throws, the SFTP close below is skipped and the error is only
            // logged at info level.
            super.destroy();

            // The null checks let destroy run safely before any connect.
            if (channelSftp != null) {
                channelSftp.quit();
            }

            if (session != null) {
                session.disconnect();
            }
        } catch (Exception e) {
            log.info("# Gateway ["+gwId+"] destroy error"+e.getMessage(), e);
        }

        log.info("# Gateway ["+gwId+"] destroy finish");

    }

    public static void main(String[] args) {
    }

}
