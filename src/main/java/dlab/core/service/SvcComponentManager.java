package dlab.core.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service components (reload commands DFR). No configuration source for them exists in this program,
 * so reloading only logs.
 */
public class SvcComponentManager {

	private static final Logger log = LoggerFactory.getLogger(SvcComponentManager.class);

	private SvcComponentManager() {
	}

	public static void reload() {
		log.info("서비스 컴포넌트 설정 없음 : 리로드 대상 없음");
	}

	public static void reloadService(String serviceId) {
		log.info("서비스 컴포넌트 [{}] 설정 없음 : 리로드 대상 없음", serviceId);
	}
}
