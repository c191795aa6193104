/*
 * Encrypts and decrypts with AES in CBC mode. Each ciphertext is prefixed with a fresh random IV,
 * so decryptBytes can read the IV back from the first 16 bytes. encrypt also encodes the text as
 * UTF-8 and Base64-encodes the result. Every operation rebuilds the key from configuration, so all
 * three throw SysException while default.ENC_KEY is empty.
 */
package dlab.core.util.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import dlab.core.exception.SysException;
import dlab.core.property.PropertyManager;
import dlab.core.util.StringUtil;

/**
 * AES/CBC/PKCS5Padding. 키는 default.ENC_KEY 의 SHA-256 (AES-256).
 * 결과 형식: 임의 IV(16바이트) + 암호문.
 */
public class AesCrypto extends BaseCrypto {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom random = new SecureRandom();

	@Override
	public byte[] encryptBytes(byte[] data) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
		byte[] enc = cipher.doFinal(data);
		// copyOf keeps the IV and grows the array to the full size, and arraycopy then fills in
		// the tail. For example, 5 bytes of data pad to one 16-byte block, giving 32 bytes in all.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + enc.length);
		System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
		return out;
	}

	@Override
	public byte[] decryptBytes(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// Input shorter than 16 bytes fails when the IV is built. A ciphertext whose length is not
		// a multiple of 16, or one made with another key, usually fails in doFinal with a
		// block-size or padding exception.
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	@Override
	public String encrypt(String data) throws Exception {
		return Base64.getEncoder().encodeToString(encryptBytes(data.getBytes(StandardCharsets.UTF_8)));
	}

	/** 매 호출 시 설정에서 읽는다 (설정 재로딩 반영) */
	private SecretKeySpec getKey() throws Exception {
		String key = PropertyManager.getProperty("default", "ENC_KEY");
		if (StringUtil.isEmpty(key)) {
			throw new SysException("ERS40001", "암호화 키(default.ENC_KEY)가 설정되지 않았습니다.");
		}
		// The hash is always 32 bytes whatever the length of the key text, which selects AES-256.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(hash, "AES");
	}
}
