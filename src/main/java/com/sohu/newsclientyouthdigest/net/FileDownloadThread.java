package com.sohu.newsclientyouthdigest.net;

import com.sohu.newsclientyouthdigest.comm.NewsApp;
import com.sohu.newsclientyouthdigest.comm.NmsUtils;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.util.Base64;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.URLEncoder;

public class FileDownloadThread extends Thread {
	private static final int BUFFER_SIZE = 1024;
	private File file;
	private int startPosition;
	private int endPosition;
	private int curPosition;
	private boolean finished = false;
	private String baseUrl;
	private int downloadSize = 0;

	public FileDownloadThread(String baseUrl, File file, int startPosition,
			int endPosition) {
		super();
		this.baseUrl = baseUrl;
		this.file = file;
		this.startPosition = startPosition;
		this.curPosition = startPosition;
		this.endPosition = endPosition;
	}

	@Override
	public void run() {
		URLConnection con = null;
		RandomAccessFile fos = null;
		BufferedInputStream bis = null;
		byte[] buf = new byte[BUFFER_SIZE];
		try {
			boolean isImage = false;
			// Image URLs are fetched without the user-id parameter.
			if (baseUrl.endsWith(".png") || baseUrl.endsWith(".jpg") 
					|| baseUrl.endsWith(".bmp") || baseUrl.endsWith(".gif")) {
				isImage = true;
			} else {
				baseUrl = appendUserId(baseUrl);
			}
			con = Utility2_1.getConnect(isImage, baseUrl);
			con.setAllowUserInteraction(true);

			// Bytes already in the file count toward this segment, so a rerun resumes. endPosition is
			// inclusive: for example, start 1000, end 2000 and 400 bytes on disk give Range
			// bytes=1400-2000; 1001 bytes on disk means nothing is left to fetch.
			if (file.length() + startPosition > endPosition) {
				finished = true;
			} else {
				con.setRequestProperty("Range", "bytes="
						+ (startPosition + file.length()) + "-" + endPosition);
				fos = new RandomAccessFile(file, "rw");
				// Appends after the bytes already saved, matching the Range offset.
				fos.seek(file.length());// 设置开始写文件的位置
				curPosition = startPosition + (int) file.length();
				try {
					bis = new BufferedInputStream(con.getInputStream());
				} catch (SocketTimeoutException e) {
					NmsUtils.error("Tag", "SocketTimeoutException:"
							+ Utility2_1.getErrorInfo(e));
					// Retries once on timeout; a second timeout goes to the outer catch and leaves
					// finished false.
					bis = new BufferedInputStream(con.getInputStream());
				}

				int len;
				// An interrupt (the download was cancelled) stops the read at the next chunk.
				while (curPosition <= endPosition && !isInterrupted()) {
					len = bis.read(buf, 0, BUFFER_SIZE);
					if (len == -1) {
						break;
					}
					fos.write(buf, 0, len);
					curPosition = curPosition + len;
					// Trims the overshoot past endPosition, counting endPosition itself as
					// inclusive. For example, curPosition 1500 plus a 1024-byte read gives 2524,
					// and with end 2000 this adds 1024 - 524 + 1 = 501.
					if (curPosition > endPosition) {
						this.downloadSize += len - (curPosition - endPosition) + 1;
					} else {
						this.downloadSize += len;
					}
				}
				// Only a segment read through endPosition is finished; a stream that ends early or
				// an interrupt leaves it unfinished.
				this.finished = curPosition > endPosition;
				bis.close();
				fos.close();
			}
		} catch (Exception e) {
			System.out.println("" + this.getName() + " Error:"
					+ Utility2_1.getErrorInfo(e));
		}
	}
    
    /**
    * @Title: appendUserId
    * @Description: 在地址后附加经过编码的用户ID参数
    * @param baseUrl
    * @return    附加参数后的地址
    */
    private String appendUserId(String baseUrl) {
        try {
            String clientID = PersonalPreference.getInstance(NewsApp.getInstance()).getClientID();
            // A null, empty or "0" client ID leaves the URL unchanged.
            if (clientID == null || "".equals(clientID) || "0".equals(clientID)) {
                return baseUrl;
            }
            clientID = new String(Base64.encode(clientID.getBytes("utf-8")));
            // Base64 output can contain characters such as '+', '/' and '=', so it is URL-encoded
            // before being used as a query value.
            clientID = URLEncoder.encode(clientID,"utf-8");
            String uidpar = "p1=" + clientID;
            if (baseUrl.contains("?")) {
                baseUrl += "&" + uidpar;
            } else {
                baseUrl += "?" + uidpar;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return baseUrl;
    }

	public boolean isFinished() {
		return finished;
	}

	public int getDownloadSize() {
		return downloadSize;
	}
}
