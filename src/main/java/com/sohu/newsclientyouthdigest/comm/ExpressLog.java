/*
 * Static wrappers over android.util.Log at info, error and debug levels. String.valueOf turns a
 * null message into the text "null" before it is logged.
 */
package com.sohu.newsclientyouthdigest.comm;

import android.util.Log;

/**
 * 调试日志，android.util.Log 的简单封装
 */
public class ExpressLog {

	/** 普通信息；消息可为任意值（如boolean），按String.valueOf输出 */
	public static void out(String tag, Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void log_d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
