/*
 * Keeps code groups in memory. load reads group rows and code rows from two classpath XML files
 * (property type file or yml) or from CodeService (any other type). It folds each code into its
 * group's codeId -> codeValue map and then publishes the result by replacing one volatile map.
 * Lookups go through getCodeGroup and never lock, so a reader sees either the old map or the new
 * one whole. load is synchronized, so two reloads cannot interleave; BootStrap calls it during
 * start, and reload runs the same path later.
 */
package dlab.core.code;

import dlab.core.boot.BootStrap;
import dlab.core.config.ApplicationConfig;
import dlab.core.exception.SysException;
import dlab.core.model.db.code.Code;
import dlab.core.model.db.code.CodeGroup;
import dlab.core.service.db.code.CodeService;
import dlab.net.config.Config;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * Code groups (codeGroupId -> codeId -> codeValue). file/yml: the XML DBToFile writes
 * (classpath META-INF/config/code); db: CodeService. A (re)load swaps in a whole new map.
 */
public class CodeManager {

	private static final Logger log = LoggerFactory.getLogger(CodeManager.class);

	private static final String CODE_GROUP_XML = "META-INF/config/code/dlab-code-group.xml";
	private static final String CODE_XML = "META-INF/config/code/dlab-code.xml";

	private static final CodeManager instance = new CodeManager();

	/**
	 * Starts empty, so every lookup before the first load returns null instead of failing.
	 */
	private volatile Map<String, CodeGroup> codeGroupMap = Collections.emptyMap();

	public static CodeManager getInstance() {
		return instance;
	}

	private CodeManager() {
	}

	public static void reload() {
		getInstance().load();
	}

	public synchronized void load() {
		List<CodeGroup> groupList;
		List<Code> codeList;
		String type = BootStrap.getPropertyType();
		if ("file".equalsIgnoreCase(type) || "yml".equalsIgnoreCase(type)) {
			groupList = readXml(CODE_GROUP_XML).getCodeGroupList();
			codeList = readXml(CODE_XML).getCodeList();
		} else {
			CodeService codeService = ApplicationConfig.getBean(CodeService.class);
			groupList = codeService.loadCodeGroup();
			codeList = codeService.select(null);
		}

		// The map is built locally and assigned only at the end, so a read error thrown earlier
		// leaves the previous map in use.
		Map<String, CodeGroup> map = new HashMap<>();
		if (groupList != null) {
			for (CodeGroup group : groupList) {
				// With a duplicate group id, the later row replaces the earlier one, along with
				// the codes already added to it.
				map.put(group.getCodeGroupId(), group);
			}
		}
		if (codeList != null) {
			for (Code code : codeList) {
				// A code whose group has no group row gets a bare group created for it, so it can
				// still be looked up. With a duplicate codeId, the later value wins; for example,
				// rows (G1, A, x) then (G1, A, y) leave A -> y.
				map.computeIfAbsent(code.getCodeGroupId(), id -> {
					CodeGroup group = new CodeGroup();
					group.setCodeGroupId(id);
					return group;
				}).getCodeMap().put(code.getCodeId(), code.getCodeValue());
			}
		}
		codeGroupMap = map;
		log.info("코드 로딩 완료 (type={}, groups={})", type, map.size());
	}

	private Config readXml(String path) {
		ClassPathResource resource = new ClassPathResource(path);
		// A missing file only logs a warning and gives an empty Config, so the load goes on
		// without that file's rows.
		if (!resource.exists()) {
			log.warn("코드 파일 없음 : classpath:{}", path);
			return new Config();
		}
		try (InputStream in = resource.getInputStream()) {
			return (Config) JAXBContext.newInstance(Config.class).createUnmarshaller().unmarshal(in);
		} catch (Exception e) {
			// Any parse error becomes the unchecked SysException, which ends load before
			// codeGroupMap is replaced.
			throw new SysException("코드 파일 로딩 오류 : " + path, e);
		}
	}

	/**
	 * @return the group, or null when unknown
	 */
	public CodeGroup getCodeGroup(String codeGroupId) {
		return codeGroupMap.get(codeGroupId);
	}

	/**
	 * @return codeId -> codeValue in load order, or null when the group is unknown
	 */
	public Map<String, String> getCodeMap(String codeGroupId) {
		CodeGroup group = getCodeGroup(codeGroupId);
		return group == null ? null : group.getCodeMap();
	}

	/**
	 * @return the value, or null when the group or code is unknown
	 */
	public String getCode(String codeGroupId, String code) {
		CodeGroup group = getCodeGroup(codeGroupId);
		return group == null ? null : group.getCode(code);
	}
}
