/*
 * Wraps Android's Base64 encoder with NO_WRAP, so output never has line breaks.
 */
package com.sohu.newsclientyouthdigest.util;

/**
 * Base64编码（标准字母表，不换行）
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}
}
