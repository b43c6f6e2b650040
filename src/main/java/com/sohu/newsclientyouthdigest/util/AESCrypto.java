/*
 * Encrypts a string with AES in ECB mode with PKCS5 padding and returns the ciphertext as
 * unwrapped Base64 text, through the Base64 helper.
 */
package com.sohu.newsclientyouthdigest.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * SCOOKIE请求头加密：AES/ECB/PKCS5Padding，明文取UTF-8字节，密文以Base64（不换行）输出
 */
public class AESCrypto {

	/**
	 * @param key 16字节密钥
	 * @param text 明文
	 * @return Base64密文
	 */
	public static String encrypt(byte[] key, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// Base64 output is plain ASCII, so reading it back as UTF-8 keeps every character.
		return new String(Base64.encode(cipher.doFinal(text.getBytes("UTF-8"))), "UTF-8");
	}
}
