/*
 * Extracts the entries of a ZIP archive into a target folder and returns the path of the extracted
 * HTML file whose name ends with the last segment of a resource address. Each entry's path is
 * built under the folder, and entries whose canonical path falls outside it are skipped. Missing
 * folders are created, and bytes are copied through a 10 KB buffer, with written files counted for
 * a log line.
 */
package com.sohu.newsclientyouthdigest.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class UnzipPack {
	private static final int BUFF_SIZE = 10240; // 10k buffer
	public static final String TAG = "SOHU_Unzip";

	/**
	 * 解压ZIP包，并返回与rurl末段匹配的html文件路径
	 * 
	 * @param rurl
	 *            资源地址，取其最后一段匹配html文件
	 * @param zipFile
	 *            ZIP包
	 * @param folderPath
	 *            解压结果目录
	 * @return 匹配的html文件路径，没有则为null
	 * @throws IOException
	 * @throws ZipException
	 */
	public static String upZipFile(String rurl, File zipFile,
			String folderPath) throws ZipException, IOException {
		File desDir = new File(folderPath);
		String[] tmpArr = rurl.split("/");
		// For example "news/9001.html" yields "9001.html".
		String endRurl = tmpArr[tmpArr.length - 1];
		if (!desDir.exists()) {
			desDir.mkdirs();
		}
		String htmlPath = null;
		// 解压目标目录的规范路径，用于拒绝目录外的条目
		String destRoot = desDir.getCanonicalPath() + File.separator;

		ZipFile zf = new ZipFile(zipFile);
		int count = 0;
		for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
			ZipEntry entry = ((ZipEntry) entries.nextElement());
			InputStream in = zf.getInputStream(entry);
			String str = folderPath + File.separator + entry.getName();
			File desFile = new File(str);
			// An entry such as "../x" resolves outside destRoot, so it is skipped without being
			// written or counted.
			if (!desFile.getCanonicalPath().startsWith(destRoot)) {
				in.close();
				continue;
			}
			// A directory entry, e.g. "9001/", only makes its folder.
			if (entry.isDirectory()) {
				desFile.mkdirs();
				in.close();
				continue;
			}
			int totalLen=str.length();
			// Matches names ending in "html" or "htm"; if several entries match, the last one in
			// archive order wins.
			if ((str.substring(totalLen-4).equalsIgnoreCase("html")
					|| str.substring(totalLen-3).equalsIgnoreCase("htm"))
					&& str.endsWith(endRurl)) {
				htmlPath = str;
			}
			// Parent folders are made here because a file entry can come before its directory
			// entry, or without one.
			if (!desFile.exists()) {
				File fileParentDir = desFile.getParentFile();
				if (!fileParentDir.exists()) {
					fileParentDir.mkdirs();
				}
				desFile.createNewFile();
			}
			OutputStream out = new FileOutputStream(desFile);

			byte buffer[] = new byte[BUFF_SIZE];

			int realLength;

			// read returns -1 at the end of the entry, which ends the copy.
			while ((realLength = in.read(buffer)) > 0) {

				out.write(buffer, 0, realLength);

			}
			in.close();
			out.close();
			count++;
		}
		zf.close();
		Log.i(TAG, new StringBuilder("there are ").append(count).append(
				" files.").toString());
		return htmlPath;
	}
}
