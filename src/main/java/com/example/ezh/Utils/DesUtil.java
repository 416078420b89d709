/*
 * DES helpers returning Base64 without line breaks. encryptRandom and decryptRandom are a CBC pair
 * that carries the IV inside the result. encryptFixed uses ECB with no IV, so equal inputs give
 * equal outputs. Each key string goes through secretKey.
 */
package com.example.ezh.Utils;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES 加解密，密钥取前 8 个字节，结果为 Base64
 */
public class DesUtil {
	/**
	 * 随机向量加密（DES/CBC），同样的明文每次结果不同；结果为 向量 + 密文
	 */
	public static String encryptRandom(String data, String key) throws Exception {
		// A fresh 8-byte IV for each call (the DES block size) is why the same text encrypts
		// differently every time.
		byte[] iv = new byte[8];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
		// The first 8 bytes hold the IV, the rest the ciphertext; a 5-byte input pads to 8, giving
		// 16 bytes before Base64.
		byte[] result = new byte[8 + encrypted.length];
		System.arraycopy(iv, 0, result, 0, 8);
		System.arraycopy(encrypted, 0, result, 8, encrypted.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	public static String decryptRandom(String data, String key) throws Exception {
		byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		// The IV is read back from the first 8 bytes; a wrong key or malformed data throws.
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(bytes, 0, 8));
		return new String(cipher.doFinal(bytes, 8, bytes.length - 8), "UTF-8");
	}

	/**
	 * 固定加密（DES/ECB），同样的明文结果相同
	 */
	public static String encryptFixed(String data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
		return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	private static javax.crypto.SecretKey secretKey(String key) throws Exception {
		// DESKeySpec uses only the first 8 bytes of the key, and a key shorter than 8 bytes throws
		// InvalidKeyException.
		return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
	}
}
