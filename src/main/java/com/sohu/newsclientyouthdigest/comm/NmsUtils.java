/*
 * Logging helpers for the network module. trace and error write to logcat. error2 also hands
 * "tag:message" bytes to the shared NmsLogger, which gets its Context from init.
 */
package com.sohu.newsclientyouthdigest.comm;

import android.util.Log;

import java.io.File;

/**
 * 网络模块日志：trace/error 写入logcat，error2 另由 NmsLogger 写入私有文件
 */
public class NmsUtils {
	/** 未捕获异常的记录文件（应用私有目录，每次覆盖） */
	public static final String ERROR_FILE = "nms_error.log";

	/**
	 * One logger instance serves every error2 call.
	 */
	private static final NmsLogger logger = new NmsLogger();

	/**
	 * 在Application.onCreate中调用，为 NmsLogger 提供Context
	 */
	public static void init() {
		NmsLogger.initLogger(NewsApp.getInstance());
	}

	public static void trace(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/**
	 * 严重错误：除logcat外写入文件 ERROR_FILE
	 */
	public static void error2(String tag, String msg) {
		error(tag, msg);
		// getBytes uses the platform default charset.
		logger.trace2(new File(ERROR_FILE), (tag + ":" + msg).getBytes());
	}
}
