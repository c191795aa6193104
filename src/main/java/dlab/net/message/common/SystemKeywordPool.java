/*
 * Turns a message field's configured default into the value actually sent. A default that starts
 * with one of the collected prefixes yields fixed text, a map entry, a property, a formatted time,
 * a generated UID, the local IP or the active mode. Any other default only fills an empty value,
 * and only for fields whose use mode is "U". load() must run before the pool is used, since
 * keywordContains walks the list it builds.
 */
package dlab.net.message.common;

import dlab.core.boot.BootStrap;
import dlab.core.exception.SysException;
import dlab.core.model.db.message.MessageFieldMap;
import dlab.core.property.PropertyManager;
import dlab.core.util.StringUtil;
import dlab.core.util.UidGenerator;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ****************************************************************************
 * <p> 단순매핑이 아닌, 특정 결과값을 반환하다던지, 앱가가 개발을 통한 예약 기능 처리
 * <p> 현재는 고정값 및 맵의값, 프로퍼티값, 날짜, UID, IP, 기동모드 등을 처리
 * ***************************************************************************
 */
public class SystemKeywordPool {

    private static final Logger log = LoggerFactory.getLogger(SystemKeywordPool.class);

    protected List<String> keywordList;

    public static final String FIXED_KEYWORD = "_$FIXED";
    public static final String MAP_KEYWORD = "_$MAP";
    public static final String INSTANCE_PARAM_KEYWORD = "_$INSTANCE_PARAM";
    public static final String SYSTEM_PARAM_KEYWORD = "_$SYSTEM_PARAM";
    public static final String SYSDATE = "_$SYSDATE";
    public static final String SYSTEM_IP = "_$IP";
    public static final String UID = "_$UID";
    public static final String ACTIVE_MODE = "_$ACTIVE_MODE";

    /**
     * Collects String.valueOf of every non-null field declared by the runtime class, static ones
     * included, so a subclass adds prefixes by declaring constants. getDeclaredFields does not
     * return fields inherited from this class.
     */
    public void load() {
        keywordList = new ArrayList<>();

        for (Field f : this.getClass().getDeclaredFields()) {
            // Lets private fields be read. Any reflection failure is rethrown as SysException
            // carrying the cause's message.
            f.setAccessible(true);
            try {
                Object object = f.get(this);
                if (object != null) {
                    keywordList.add(String.valueOf(object));
                }
            } catch (Exception e) {
                throw new SysException("SystemKeywordPool 로딩 시 오류 발생 " + e.getMessage());
            }
        }
    }

    /**
     * Matches by prefix, so "_$UID20" and "_$SYSDATE~yyyyMMdd" both count. A null argument, or a
     * list never loaded, throws NullPointerException.
     */
    public boolean keywordContains(String defaultValue) {
        for (String str : keywordList) {
            if (defaultValue.startsWith(str)) {
                return true;
            }
        }
        return false;
    }

    public String getDefaultValue(MessageFieldMap messageField, String value, Map<Object, Object> map) {
        return getDefaultValue(messageField, value, map, false);
    }

    /**
     * The incoming value is returned unchanged unless a keyword branch or the plain-default branch
     * replaces it. The two-argument overload passes isLog=false.
     */
    public String getDefaultValue(MessageFieldMap messageField, String value, Map<Object, Object> map, boolean isLog) {
        // A "_$MSG_RECV_TIME" entry in the map, which must hold a Long, pins the clock used for
        // SYSDATE.
        long currentTime = System.currentTimeMillis();
        if (map.get("_$MSG_RECV_TIME") != null) {
            currentTime = (long) map.get("_$MSG_RECV_TIME");
        }
        String defaultValue = messageField.getDefaultValue();
        // A null default becomes "", which matches no prefix, so with mode "U" an empty value
        // stays "".
        if (defaultValue == null) {
            defaultValue = "";
        }

        if (keywordContains(defaultValue)) {

            if (defaultValue.startsWith(SystemKeywordPool.FIXED_KEYWORD)) {
                // One separator character after the prefix is skipped: "_$FIXED=ABC " gives "ABC".
                // A bare "_$FIXED" throws StringIndexOutOfBoundsException.
                value = defaultValue.substring(SystemKeywordPool.FIXED_KEYWORD.length() + 1, defaultValue.length()).trim();
            } else if (defaultValue.startsWith(SystemKeywordPool.MAP_KEYWORD)) {
                String mapKey = defaultValue.substring(SystemKeywordPool.MAP_KEYWORD.length() + 1, defaultValue.length()).trim();
                // The map value is cast to String, and a missing key gives null.
                value = (String) map.get(mapKey);
            } else if (defaultValue.startsWith(SystemKeywordPool.INSTANCE_PARAM_KEYWORD)
                    || defaultValue.startsWith(SystemKeywordPool.SYSTEM_PARAM_KEYWORD)) {
                // "=" 뒤의 값을 프로퍼티 키로 사용
                map.put("$$DEFALUT_INSTANCE_PARAM_KEYWORD$$", defaultValue);
                // The raw keyword is stored in the map first. An "=" is required:
                // "_$SYSTEM_PARAM=timeout" reads property default/timeout, and an absent property gives
                // "". Text after a second "=" is dropped.
                String key = defaultValue.split("=")[1];
                value = PropertyManager.getProperty("default", key, "");
            } else if (defaultValue.startsWith(SystemKeywordPool.SYSDATE)) {

                // "_$SYSDATE~yyyyMMddHHmmss" formats with the text after the separator. The bare
                // keyword gives the eight-digit yyyyMMdd form.
                if (defaultValue.length() != SystemKeywordPool.SYSDATE.length()) {
                    //_$SYSDATE~${yymmddhh24:mi:ss} 형식의 경우
                    String format = defaultValue.substring(SystemKeywordPool.SYSDATE.length() + 1, defaultValue.length()).trim();
                    value = DateFormatUtils.format(currentTime, format);
                } else {
                    value = DateFormatUtils.format(currentTime, "yyyyMMdd");
                }
            } else if (defaultValue.startsWith(SystemKeywordPool.UID)) {

                // The length follows the prefix with no separator: "_$UID20" asks for 20
                // characters, and non-digits throw NumberFormatException. The bare keyword reads
                // UID_DEFAULT_LEN, or 30 when that property is absent.
                if (SystemKeywordPool.UID.length() != defaultValue.length()) {

                    //_$UID${자리수} 형식의 경우
                    String uidLength = defaultValue.substring(SystemKeywordPool.UID.length(), defaultValue.length());
                    value = UidGenerator.nextUID(Integer.parseInt(uidLength));
                } else {
                    int defaultUidLength = PropertyManager.getIntProperty("default", "UID_DEFAULT_LEN", 30);
                    value = UidGenerator.nextUID(defaultUidLength);
                }
            } else if (defaultValue.equals(SystemKeywordPool.SYSTEM_IP)) {

                // IP and active mode need an exact match. A suffixed form such as "_$IPX" still
                // passes keywordContains but hits no branch, so the value comes back unchanged.
                try {
                    value = InetAddress.getLocalHost().getHostAddress();
                } catch (UnknownHostException e) {
                    // When the host lookup fails, the LOCAL_IP property is used, or "" when it is
                    // absent.
                    value = PropertyManager.getProperty("default", "LOCAL_IP", "");
                }
            } else if (defaultValue.equals(SystemKeywordPool.ACTIVE_MODE)) {
                value = BootStrap.getActiveMode();
            }
            // Logs only when the caller asks and the field's log flag is "Y".
            if (isLog && "Y".equals(messageField.getLogYn())) {
                log.info("--- [{}] SystemValue set[{}] : {}", messageField.getMessageFieldId(), defaultValue, value);
            }
        } else if (StringUtil.isEmpty(value) && "U".equals(messageField.getUseMode())) {
            // A non-empty incoming value is never overwritten by a plain default.
            value = defaultValue;
            if (isLog && "Y".equals(messageField.getLogYn())) {
                log.info("--- [{}] DefaultValue set[{}] : {}", messageField.getMessageFieldId(), defaultValue, value);
            }
        }
        return value;
    }

    public List<String> getKeywordList() {
        return keywordList;
    }
}
