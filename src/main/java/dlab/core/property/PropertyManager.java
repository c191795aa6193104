package dlab.core.property;

import dlab.core.boot.BootStrap;
import dlab.core.config.ApplicationConfig;
import dlab.core.model.db.property.InstanceProperty;
import dlab.core.service.db.property.PropertyService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * Properties by (group, key). Source by BootStrap.getPropertyType():
 * file = DLAB_CONFIG_HOME/properties/&lt;group&gt;.properties, yml = Spring Environment key "&lt;group&gt;.&lt;key&gt;",
 * otherwise (db) = PropertyService. A (re)load swaps in a whole new map, so reads need no lock.
 */
public class PropertyManager {

	private static final Logger log = LoggerFactory.getLogger(PropertyManager.class);

	private static final String EXT = ".properties";

	private static volatile Map<String, Map<String, String>> groupMap = Collections.emptyMap();
	private static volatile Environment environment;

	private PropertyManager() {
	}

	public static synchronized void load() {
		String type = BootStrap.getPropertyType();
		if ("yml".equalsIgnoreCase(type)) {
			environment = ApplicationConfig.getBean(Environment.class);
		} else if ("file".equalsIgnoreCase(type)) {
			Map<String, Map<String, String>> map = new HashMap<>();
			File[] files = propertyDir().listFiles((dir, name) -> name.endsWith(EXT));
			if (files == null) {
				log.warn("프로퍼티 경로 없음 : {}", propertyDir().getAbsolutePath());
			} else {
				for (File file : files) {
					String groupId = file.getName().substring(0, file.getName().length() - EXT.length());
					map.put(groupId, readFile(file));
				}
			}
			groupMap = map;
		} else {
			groupMap = loadDb(null);
		}
		log.info("프로퍼티 로딩 완료 (type={}, groups={})", type, groupMap.keySet());
	}

	public static void reload() {
		load();
	}

	public static synchronized void reloadGroup(String groupId) {
		String type = BootStrap.getPropertyType();
		if ("yml".equalsIgnoreCase(type)) {
			log.info("yml 프로퍼티는 Environment 에서 직접 읽음 : reload 생략 [{}]", groupId);
			return;
		}
		Map<String, Map<String, String>> map = new HashMap<>(groupMap);
		Map<String, String> group;
		if ("file".equalsIgnoreCase(type)) {
			File file = new File(propertyDir(), groupId + EXT);
			group = file.isFile() ? readFile(file) : null;
		} else {
			group = loadDb(groupId).get(groupId);
		}
		if (group == null) {
			map.remove(groupId);
		} else {
			map.put(groupId, group);
		}
		groupMap = map;
		log.info("프로퍼티 그룹 로딩 완료 : {}", groupId);
	}

	/**
	 * @return the value, or null when the key is absent
	 */
	public static String getProperty(String groupId, String key) {
		Environment env = environment;
		if (env != null) {
			return env.getProperty(groupId + "." + key);
		}
		Map<String, String> group = groupMap.get(groupId);
		return group == null ? null : group.get(key);
	}

	/**
	 * @return the value, or def when the key is absent or empty
	 */
	public static String getProperty(String groupId, String key, String def) {
		String value = getProperty(groupId, key);
		return (value == null || value.isEmpty()) ? def : value;
	}

	public static boolean getBooleanProperty(String groupId, String key) {
		return getBooleanProperty(groupId, key, "false");
	}

	/**
	 * true/false or Y/N (any case); an absent or other value gives def.
	 */
	public static boolean getBooleanProperty(String groupId, String key, String def) {
		Boolean value = toBoolean(getProperty(groupId, key));
		if (value == null) {
			value = toBoolean(def);
		}
		return value != null && value;
	}

	public static int getIntProperty(String groupId, String key, int def) {
		String value = getProperty(groupId, key);
		if (value == null) {
			return def;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * The value configured for another instance. Only db mode knows other instances; in file/yml mode,
	 * and for this instance, it is this instance's own value.
	 */
	public static String getInstanceProperty(String groupId, String key, String instanceId, String def) {
		String type = BootStrap.getPropertyType();
		if ("file".equalsIgnoreCase(type) || "yml".equalsIgnoreCase(type)
				|| instanceId == null || instanceId.isEmpty() || instanceId.equals(BootStrap.getInstanceId())) {
			return getProperty(groupId, key, def);
		}
		String value = ApplicationConfig.getBean(PropertyService.class).getInstanceValue(instanceId, groupId, key);
		return (value == null || value.isEmpty()) ? def : value;
	}

	private static Boolean toBoolean(String value) {
		if (value == null) {
			return null;
		}
		value = value.trim();
		if ("true".equalsIgnoreCase(value) || "Y".equalsIgnoreCase(value)) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(value) || "N".equalsIgnoreCase(value)) {
			return Boolean.FALSE;
		}
		return null;
	}

	private static File propertyDir() {
		return new File(BootStrap.DLAB_CONFIG_HOME, "properties");
	}

	/**
	 * Plain "key=value" lines as DBToFile writes them (no escapes); blank lines and # comments are skipped.
	 */
	private static Map<String, String> readFile(File file) {
		Map<String, String> map = new HashMap<>();
		try {
			for (String line : Files.readAllLines(file.toPath(), Charset.defaultCharset())) {
				line = line.trim();
				int idx = line.indexOf('=');
				if (line.startsWith("#") || idx <= 0) {
					continue;
				}
				map.put(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
			}
		} catch (IOException e) {
			throw new UncheckedIOException("프로퍼티 파일 읽기 오류 : " + file, e);
		}
		return map;
	}

	private static Map<String, Map<String, String>> loadDb(String groupId) {
		Map<String, Map<String, String>> map = new HashMap<>();
		// loadList gives set values only (no NULL or 'NO DATA')
		for (InstanceProperty row : ApplicationConfig.getBean(PropertyService.class).loadList(groupId)) {
			map.computeIfAbsent(row.getPropertyGroupId(), k -> new HashMap<>()).put(row.getPropertyId(), row.getPropertyValue());
		}
		return map;
	}
}
