/*
 * Creates BaseCrypto implementations by fully qualified class name through reflection and caches
 * one shared instance per name in a ConcurrentHashMap. Repeated lookups from any thread therefore
 * reuse the same object.
 */
package dlab.core.util.encrypt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
		return cryptoMap.computeIfAbsent(className, name -> {
			try {
				return (BaseCrypto) Class.forName(name).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				log.error("암호화 클래스 생성 오류 : " + name, e);
				// A null result from computeIfAbsent stores nothing, so a class that fails is
				// retried and logged again on the next lookup. A class that does not extend
				// BaseCrypto fails the cast and ends up here too.
				return null;
			}
		});
	}

	/** 로그 암호화용 기본 암호화 클래스 (AesCrypto) */
	public BaseCrypto getCrypto() {
		return getCryptoClass(AesCrypto.class.getName());
	}
}
