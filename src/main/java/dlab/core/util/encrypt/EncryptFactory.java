package dlab.core.util.encrypt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dlab.core.exception.SysException;
import dlab.core.property.PropertyManager;
import dlab.core.util.StringUtil;

public class EncryptFactory {

	private static final Logger log = LoggerFactory.getLogger(EncryptFactory.class);

	private static final EncryptFactory instance = new EncryptFactory();

	private final Map<String, BaseCrypto> cryptoMap = new ConcurrentHashMap<>();

	private EncryptFactory() {
	}

	public static EncryptFactory getInstance() {
		return instance;
	}

	/** FQCN 으로 생성 후 캐시. 생성할 수 없으면 null */
	public BaseCrypto getCryptoClass(String className) {
		if (StringUtil.isEmpty(className)) {
			return null;
		}
		BaseCrypto crypto = cryptoMap.get(className);
		if (crypto != null) {
			return crypto;
		}
		try {
			crypto = (BaseCrypto) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception | LinkageError e) {
			log.error("암호화 클래스 생성 오류 : " + className, e);
			return null;
		}
		BaseCrypto prev = cryptoMap.putIfAbsent(className, crypto);
		return prev != null ? prev : crypto;
	}

	/** 기본 암호화 클래스: default.ENC_CLASS, 없으면 AesCrypto */
	public BaseCrypto getCrypto() {
		String className = PropertyManager.getProperty("default", "ENC_CLASS");
		if (StringUtil.isEmpty(className)) {
			className = AesCrypto.class.getName();
		}
		BaseCrypto crypto = getCryptoClass(className);
		if (crypto == null) {
			throw new SysException("ERS40002", "암호화 클래스 생성 오류 : " + className);
		}
		return crypto;
	}
}
