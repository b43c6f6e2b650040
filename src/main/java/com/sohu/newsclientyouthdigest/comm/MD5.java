package com.sohu.newsclientyouthdigest.comm;

import java.security.MessageDigest;

/**
 * MD5摘要，小写十六进制，用作缓存文件名
 */
public class MD5 {

	/**
	 * 对字符串的UTF-8字节求MD5，返回32位小写十六进制；null 返回 null
	 */
	public static String hexdigest(String s) {
		if (s == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two hex digits, high nibble first. Masking with 0xf drops the
				// sign extension of negative bytes, so byte 0xA5 gives "a" then "5", and 16 digest
				// bytes give 32 characters.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			// A missing algorithm or encoding surfaces as an unchecked exception.
			throw new RuntimeException(e);
		}
	}
}
