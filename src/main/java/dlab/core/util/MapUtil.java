package dlab.core.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dlab.core.context.Context;
import dlab.core.exception.SysException;

public class MapUtil {

	private static final Logger log = LoggerFactory.getLogger(MapUtil.class);

	/** 메시지 맵에 Context 를 보관하는 키 */
	private static final String CONTEXT_KEY = "_$CONTEXT";

	private MapUtil() {
	}

	/** 없으면 null, 있으면 toString() */
	public static String getStr(Map<?, ?> map, Object key) {
		return Objects.toString(map.get(key), null);
	}

	/** "a.b.c" 경로의 값. 없으면 null */
	public static String getRecursiveStr(Map<?, ?> map, String path) {
		return Objects.toString(getPath(map, path), null);
	}

	/** "x.y" 경로의 하위 맵. 없으면 빈 맵 (호출부가 바로 get 하므로 null 을 돌려주지 않음) */
	@SuppressWarnings("unchecked")
	public static Map<Object, Object> getRecursiveMap(Map<?, ?> map, String path) {
		Object value = getPath(map, path);
		return value instanceof Map ? (Map<Object, Object>) value : new LinkedHashMap<>();
	}

	private static Object getPath(Map<?, ?> map, String path) {
		Object value = map;
		for (String key : path.split("\\.")) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		}
		return value;
	}

	/** "a.b" 경로의 맵이 없으면 만들고 가장 안쪽 맵을 돌려준다 */
	@SuppressWarnings("unchecked")
	public static Map<Object, Object> setRecursiveMap(Map<Object, Object> root, String path) {
		Map<Object, Object> current = root;
		for (String key : path.split("\\.")) {
			Object child = current.get(key);
			if (!(child instanceof Map)) {
				child = new LinkedHashMap<Object, Object>();
				current.put(key, child);
			}
			current = (Map<Object, Object>) child;
		}
		return current;
	}

	/** 얕은 복사 (Context 항목도 그대로 옮겨진다) */
	public static Map<Object, Object> cloneMap(Map<?, ?> map) {
		return new LinkedHashMap<>(map);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map<Object, Object> createMapWithContext(Class<? extends Map> cls) {
		Map<Object, Object> map;
		try {
			map = cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new SysException("맵 생성 오류 : " + cls, e);
		}
		map.put(CONTEXT_KEY, new Context());
		return map;
	}

	/** createMapWithContext 로 넣은 Context, 없으면 null */
	public static Context getContext(Map<?, ?> map) {
		Object value = map == null ? null : map.get(CONTEXT_KEY);
		return value instanceof Context ? (Context) value : null;
	}

	public static void consolePrint(Map<?, ?> map) {
		map.forEach((k, v) -> log.info("{} : {}", k, v));
	}

	public static void toLog(Map<?, ?> map) {
		consolePrint(map);
	}
}
