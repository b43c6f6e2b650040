/*
 * Deletes files and whole directory trees, trims a cache directory down to the entries the caller
 * still lists, reports free space and sizes, and reads assets or writes app-private files.
 * forceDelete is the recursive delete that removeCacheEntry and checkDirectory both rely on. Cache
 * paths are matched against string resources read through the NewsApp instance, so NewsApp must
 * exist before those two are called. toBytes drains and closes a stream for getAssert and
 * toString.
 */
package com.sohu.newsclientyouthdigest.util;

import android.content.Context;
import android.os.Environment;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.NewsApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件工具：删除、缓存目录校对、空间统计、assets与内部存储读写
 */
public class FileUtil {

	/**
	 * 删除文件或整个目录；不存在时抛FileNotFoundException，删不掉时抛IOException
	 */
	public static void forceDelete(File file) throws IOException {
		// A missing path throws instead of counting as already deleted, and that includes a child
		// removed while the recursion runs.
		if (!file.exists()) {
			throw new FileNotFoundException("File does not exist: " + file);
		}
		// listFiles is null for a plain file, so only directories recurse; children go first
		// because a non-empty directory cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				forceDelete(child);
			}
		}
		if (!file.delete()) {
			throw new IOException("Unable to delete: " + file);
		}
	}

	/**
	 * 删除lpath所在的缓存条目：缓存根目录(CachePath)下的第一级目录，与NewsDbAdapter.getCacheList的算法一致
	 */
	public static void removeCacheEntry(String lpath) throws IOException {
		String cachePath = NewsApp.getInstance().getString(R.string.CachePath);
		if (lpath == null || lpath.indexOf(cachePath) < 0) {
			return;
		}
		// If CachePath were "/cache" and lpath "/sd/cache/abc/p/1.xml", start lands on "abc", end
		// finds the slash after it, and "/sd/cache/abc" is deleted; with no later slash, lpath
		// itself is the entry.
		int start = lpath.indexOf(cachePath) + cachePath.length() + 1;
		int end = lpath.indexOf('/', start);
		File entry = new File(end < 0 ? lpath : lpath.substring(0, end));
		if (entry.exists()) {
			forceDelete(entry);
		}
	}

	/**
	 * 用数据库中的缓存条目校对缓存目录：删除没有记录的第一级目录（其它缓存的子目录CachePathXml等保留）
	 */
	public static void checkDirectory(File cacheDirectory, ArrayList<String> cacheEntryList) throws IOException {
		File[] files = cacheDirectory.listFiles();
		if (files == null) {
			return;
		}
		Context ctx = NewsApp.getInstance();
		// A directory is kept only when one of these resources equals "/" plus its name, so these
		// siblings survive without a database entry.
		List<String> keep = Arrays.asList(ctx.getString(R.string.CachePathXml), ctx.getString(R.string.CachePathXmlPics),
				ctx.getString(R.string.CachePathFile), ctx.getString(R.string.CachePathFilePics),
				ctx.getString(R.string.CachePathGroupPic), ctx.getString(R.string.CachePathApk));
		// Canonical paths on both sides make relative, "..", or linked forms of one directory
		// compare equal.
		List<String> entries = new ArrayList<String>();
		for (String entry : cacheEntryList) {
			entries.add(new File(entry).getCanonicalPath());
		}
		for (File f : files) {
			// Plain files at the top level are never removed here, only directories.
			if (f.isDirectory() && !keep.contains("/" + f.getName()) && !entries.contains(f.getCanonicalPath())) {
				forceDelete(f);
			}
		}
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/** SD卡是否已挂载 */
	public static boolean isSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** SD卡可用字节数 */
	public static long getFreeSD() {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	/** 手机内存可用字节数（应用files目录所在的/data分区） */
	public static long getFreeMemory() {
		return NewsApp.getInstance().getFilesDir().getUsableSpace();
	}

	/** 目录下所有文件的总字节数 */
	public static long getTotalSize(Context ctx, File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		// A plain file, or a directory that cannot be listed, ends the recursion with its own
		// length; directories add up their children.
		if (files == null) {
			return dir.length();
		}
		for (File f : files) {
			size += getTotalSize(ctx, f);
		}
		return size;
	}

	/** 读取assets中的文件，失败返回null */
	public static byte[] getAssert(Context context, String fileName) {
		// Any IOException is only printed, and the caller gets null.
		try {
			return toBytes(context.getAssets().open(fileName));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 写入应用内部存储(files目录)，覆盖原文件 */
	public static void writeInternalStorage(Context context, String fileName, byte[] data) {
		FileOutputStream out = null;
		try {
			// MODE_PRIVATE replaces an existing file; a failed write is only printed, so callers
			// cannot tell that it failed.
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static String toString(InputStream input, String encoding) throws IOException {
		return new String(toBytes(input), encoding);
	}

	private static byte[] toBytes(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = input.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// The stream is closed here even when a read throws, so callers hand over ownership of
			// it.
			input.close();
		}
		return out.toByteArray();
	}
}
