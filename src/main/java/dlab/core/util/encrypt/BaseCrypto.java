package dlab.core.util.encrypt;

/**
 * 암호화 클래스 기반. 구현체는 EncryptFactory 가 이름으로 생성하므로 public 기본 생성자가 필요하다.
 */
public abstract class BaseCrypto {

	public abstract byte[] encryptBytes(byte[] data) throws Exception;

	public abstract byte[] decryptBytes(byte[] data) throws Exception;

	public abstract String encrypt(String data) throws Exception;
}
