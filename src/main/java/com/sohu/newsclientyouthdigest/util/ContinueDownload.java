/*
 * Downloads one zip package over HTTP into a fixed temp file, newstemp.zip, under the cache
 * directory. When that file already exists, it resumes from the file's current length with a Range
 * request. download() makes up to eight attempts. Each attempt waits for connectivity, opens a
 * connection (through a cmwap rewrite or an optional proxy), checks free space against six times
 * the expected size, then copies the body in chunks of at most 8 KB. The connection, streams and
 * byte counters are fields shared across attempts, and each attempt reassigns them before use. The
 * method blocks for seconds to minutes with sleeps and network reads, and it posts user messages
 * to the main looper rather than showing them directly.
 */
package com.sohu.newsclientyouthdigest.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.NewsApp;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Calendar;

public class ContinueDownload {
    private URL fileurl;

    /**
     * Largest single read, 8192 bytes; each read's buffer is sized to the smaller of this and the
     * bytes still missing.
     */
    private static int BUFFER_SIZE = 8 * 1024;

    private long totalSize = 0;

    /**
     * Expected body length of the current response, -1 when the server sends none; a negative
     * value switches the copy loop to read-until-end mode.
     */
    private long downsize = -1;

    /**
     * Bytes already in the temp file; it is also the seek offset for writing and the counter
     * compared against totalSize.
     */
    private long downloaded = 0;

    private String zipUrl;

    private HttpURLConnection connection;

    private RandomAccessFile savefile;

    private DataInputStream fileStream;

    private File tempZipFile;

    private Context context;

    private LogManager logManager;

    /**
     * Number of attempts download() makes before giving up and returning false.
     */
    private final int repeat = 8;

    /**
     * Threshold of 4194304 bytes (4 MB) below which checkFree warns the user; on its own it does
     * not stop the download.
     */
    private long limit = 4 * 1024 * 1024;

    private String cachePath;

    private static final String TAG = "SOHU_DOWNLOAD";

    /**
     * Network type the caller expected. When it is "wifi" and the device has left wifi, a failed
     * attempt ends the download instead of retrying. The three-argument constructor leaves it
     * empty, so that check never triggers for such instances.
     */
    private String netType = "";

    /**
     * Creates the cache directory if it is missing. Failures are only printed; creating the temp
     * file then throws inside the retry loop.
     */
    public ContinueDownload(String netType, String url, String path, Context context) {
        this.netType = netType;
        this.zipUrl = url;
        this.cachePath = path;
        this.context = context;
        logManager = LogManager.getInstance(context.getApplicationContext());
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ContinueDownload(String url, String path, Context context) {
        this.zipUrl = url;
        this.cachePath = path;
        this.context = context;
        logManager = LogManager.getInstance(context.getApplicationContext());
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Downloads the zip into the cache path, resuming a partial temp file when present
     */
    public boolean download() throws Exception {
        tempZipFile = new File(cachePath + "/" + "newstemp.zip");
        // zipUrl is overwritten with the extended URL, so a second download() call on the same
        // instance passes the already extended URL through appendPar again.
        zipUrl = Utility.appendPar(zipUrl, PersonalPreference.getInstance(context).getClientID(), PersonalPreference.getInstance(context).getImei());
        Log.i(TAG, "download_zipUrl =======:" + zipUrl);
        // On cmwap, ConnectionUtil rewrites the request URL and sets the target host on each new
        // connection; otherwise a proxy may be used.
        boolean cmwap = Utility.isCmwapNet(context);
        if (cmwap) {
            fileurl = new URL(ConnectionUtil.getCmwapConnUrl2(zipUrl, context));
        } else {
            fileurl = new URL(zipUrl);
        }
        int times = 0;

        // Free space is measured once, before any attempt, and every attempt's size check reuses
        // that value.
        long freeStorage = checkFree();

        // Each attempt first waits for connectivity. If connected, it pauses one second; otherwise
        // it polls every 200 ms for up to 300000 ms (five minutes), then proceeds whether or not
        // the network came back.
        for (int j = 0; j < repeat; j++) {
            try {
                times++;
                for (int i = 0; i < 1; i++) {
                    if (ConnectionUtil.isConnected(context)) {
                        Thread.sleep(1000);
                        break;
                    } else {
                        LogManager.getInstance(context.getApplicationContext()).writeLogInfo(LogManager.TYPE_ERROR, LogManager.ID_NETWORK_ERR, "Network is not available when downloading paper!");
                        Log.i(TAG, "download ConnectionUtil is not connected!!!");
                        try {
                            long tmpWaitTime = System.currentTimeMillis() + 300000;
                            while (System.currentTimeMillis() < tmpWaitTime) {
                                if (ConnectionUtil.isConnected(context)){
                                    break;
                                }
                                Thread.sleep(200);
                            }
                        } catch (Exception e) {
                            LogManager.getInstance(context.getApplicationContext()).writeLogInfo(LogManager.TYPE_ERROR, LogManager.ID_OTHER_ERR, "Wait for next 5 minutes to retry exception:" + e.getMessage());
                            e.printStackTrace();
                            break;
                        }
                        Log.i(TAG, "download ConnectionUtil is not connected!!!");
                    }
                }
                Log.i(TAG, "ContinueDownload download retry times:" + times);
                // From the second attempt on, a 10-second pause precedes the request, on top of
                // the five-second pause after a caught failure.
                if (times > 1) {
                    Thread.sleep(10000);
                }
                // A missing temp file means a fresh download from byte 0. An existing one, even
                // one left by an earlier run, is resumed from its length.
                if (!tempZipFile.exists()) {
                    tempZipFile.createNewFile();
                    downloaded = 0;
                    if (cmwap) {
                        connection = (HttpURLConnection) fileurl.openConnection();
                        ConnectionUtil.setCmwapRequestHost2(zipUrl, connection, context);
                    } else {
                        Proxy proxy = ConnectionUtil.getUrlProxyForDownload(NewsApp.getInstance());
                        if (proxy == null) {
                            connection = (HttpURLConnection) fileurl.openConnection();
                        } else {
                            connection = (HttpURLConnection) fileurl.openConnection(proxy);
                        }
                    }

                    connection.setConnectTimeout(60 * 1000);
                    connection.setReadTimeout(60 * 1000);
                    connection.connect();
                    // getContentLength returns -1 when the length is unknown; that value becomes
                    // totalSize and the copy loop below then reads to the end of the stream.
                    totalSize = connection.getContentLength();
                    downsize = totalSize;
                    Log.i(TAG, "tempZipFile not exists()_totalSize:" + totalSize);
                } else {
                    downloaded = tempZipFile.length();
                    if (cmwap) {
                        connection = (HttpURLConnection) fileurl.openConnection();
                        ConnectionUtil.setCmwapRequestHost2(zipUrl, connection, context);
                    } else {
                        Proxy proxy = ConnectionUtil.getUrlProxyForDownload(context);
                        if (proxy == null) {
                            connection = (HttpURLConnection) fileurl.openConnection();
                        } else {
                            connection = (HttpURLConnection) fileurl.openConnection(proxy);
                        }
                    }

                    // The Range header asks only for bytes from the current file length onward.
                    // The remaining length is kept in downsize.
                    connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                    connection.setConnectTimeout(60 * 1000);
                    connection.setReadTimeout(60 * 1000);
                    connection.connect();
                    // What is on disk plus the remaining length, also when a fresh instance
                    // resumes a temp file left by an earlier run.
                    downsize = connection.getContentLength();
                    // A server that ignores the Range header answers 200 with the whole file, which
                    // is then written from the start.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        downloaded = 0;
                    }
                    totalSize = downloaded + downsize;
                    Log.i(TAG, "tempZipFile exists()_totalSize:" + totalSize);
                }
                // The file is opened read-write without truncation, so resumed bytes are kept and
                // writing continues at the seek offset.
                savefile = new RandomAccessFile(tempZipFile, "rw");
                try {
                    if (downloaded > 0) {
                        savefile.seek(downloaded);
                        Log.i(TAG, "tempZipFile savefile.seek(downloaded):" + downloaded);
                    }
                } catch (Exception ee) {
                    throw ee;
                }
                // Requires six times the expected size to be free: a 10 MB zip needs 60 MB. With
                // an unknown length, totalSize is -1 and the check passes. The exception reaches
                // the catch below, which repeats this comparison, deletes the temp file and
                // returns false without retrying.
                if (freeStorage  < totalSize * 6) {
                    throw new Exception("Not enough storage size!");
                }

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    Log.i(TAG, "http error Code : " + connection.getResponseCode());
                    throw new Exception("Download exception code = " + connection.getResponseCode());
                } else {
                    fileStream = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
                    int counter = 0;
                    Log.i(TAG, "url:" + zipUrl + ", size:" + downsize + ", totalSize:" + totalSize);
                    // The loop stops only when downloaded equals totalSize exactly, or at the end of
                    // the stream when the length is unknown. Each read is capped at BUFFER_SIZE
                    // (8192) or at the remaining byte count, so the loop cannot overshoot.
                    while (totalSize != downloaded) {
                        counter++;
                        byte[] filebyte;
                        int readLen;
                        // Example: totalSize 20000 and downloaded 16384 leave 3616 bytes, so a
                        // 3616-byte buffer is used and the loop ends once those bytes arrive.
                        if (totalSize - downloaded > BUFFER_SIZE || downsize < 0) {
                            filebyte = new byte[BUFFER_SIZE];
                            readLen = BUFFER_SIZE;
                        } else {
                            filebyte = new byte[(int) (totalSize - downloaded)];
                            readLen = (int) (totalSize - downloaded);
                        }
                        readLen = fileStream.read(filebyte, 0, readLen);
                        // At end of stream with an unknown length, totalSize is set to the bytes
                        // written so that the length comparison below can succeed.
                        if (readLen < 0 && downsize < 0) {
                            totalSize = downloaded;
                            break;
                        }
                        savefile.write(filebyte, 0, readLen);
                        downloaded += readLen;
                    }
                    Log.i(TAG, "tempZipFile while (totalSize != downloaded) finished. savefile.length():" + (savefile==null ? 0 : savefile.length()) + " downloaded:" + downloaded + " totalSize:" + totalSize);
                    if (savefile != null){
                        savefile.close();
                    }
                    if (fileStream != null){
                        fileStream.close();
                    }

                    connection.disconnect();
                    // Completion is judged by the file's on-disk length. When the lengths differ,
                    // no exception is raised and the loop moves to the next attempt, which resumes
                    // from that length.
                    if (totalSize == tempZipFile.length()) {
                        Log.i(TAG, "ContinueDownload download succeed(totalSize==tempZipFile.length())");
                         // Off wifi, the zip size is added to the month and day totals.
                         if (!"wifi".equals(PersonalPreference.getInstance(context).getCurrentNetType())){
                             PersonalPreference.setZipSize(context, totalSize, Calendar.MONTH);
                             PersonalPreference.setZipSize(context, totalSize, Calendar.DATE);
                         }
                        return true;
                    }
                }
            } catch (Exception e) {
                // Same space test as before the copy; running out of room deletes the partial file
                // so that nothing is resumed from it later.
                if (freeStorage < totalSize * 6) {
                    Handler handler2 = new Handler(Looper.getMainLooper());
                    handler2.post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.notEnoughSpace), Toast.LENGTH_LONG).show();
                        }
                    });
                    if(tempZipFile != null){
                    	tempZipFile.delete();
                    }
                    return	false;
                }
                // getResponseCode throws again if the connection never opened; that attempt then
                // counts as code -1 and is retried. A 404 aborts with an exception instead of
                // retrying.
                int code = -1;
                try {
                    code = connection.getResponseCode();
                } catch (Exception ce) {
                    ce.printStackTrace();
                }
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    Log.i(TAG, "http error code : " + code);
                    if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                        throw new Exception("Download exception code is 404");
                    }
                }
                // On the last attempt, or on a 416 (range not satisfiable) response, the partial
                // file is removed and the streams are closed. A later call then starts over
                // instead of resuming from an offset the server rejects.
                if (times >= repeat || code == 416) {
                    if (tempZipFile != null){
                        tempZipFile.delete();
                    }
                    if (savefile != null){
                        savefile.close();
                    }
                    if (fileStream != null){
                        fileStream.close();
                    }
                    connection.disconnect();
                }
                LogManager.getInstance(context.getApplicationContext()).writeLogInfo(LogManager.TYPE_ERROR, LogManager.ID_OTHER_ERR, "Download zip package exception:" + e.getMessage());
                e.printStackTrace();
                Log.i(TAG, "download failed count : " + times);
                // A negative remaining count makes the buffer allocation fail; deleting the temp
                // file sends the next attempt down the fresh-download branch.
                if (e.getClass().getName().equals("java.lang.NegativeArraySizeException") && tempZipFile != null) {
                    tempZipFile.delete();
                }
			 	// If the caller wanted wifi and the device is now on another network, the download
			 	// stops here; otherwise it pauses five seconds and retries.
			 	if ("wifi".equals(netType) && !"wifi".equals(PersonalPreference.getInstance(context).getCurrentNetType())){
			 	    return false;
			 	}else {
                    try {
                        Thread.sleep(5 * 1000);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
			 	}
			 	
            }
        }

        // Reached when all eight attempts end without an earlier return.
        return false;
    }


    /**
     * Returns free bytes on internal storage for paths under /data, and on the SD card otherwise.
     * When the value is below limit, it posts a log entry and a toast on the main thread; the
     * caller still decides whether to proceed.
     */
    public long checkFree() {
        long freeStorage = 0;
        if (cachePath.startsWith("/data")) {
            freeStorage = FileUtil.getFreeMemory();
            if (freeStorage < limit) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        logManager.writeLogInfo(LogManager.TYPE_ERROR, LogManager.ID_NO_SPACE, "Not enough memory when download zip!");
                        Toast.makeText(context, context.getString(R.string.notEnoughSpace), Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else {
            freeStorage = FileUtil.getFreeSD();
            if (freeStorage < limit) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        logManager.writeLogInfo(LogManager.TYPE_ERROR, LogManager.ID_NO_SPACE, "Not enough space on sdcard when download zip!");
                        Toast.makeText(context, context.getString(R.string.notEnoughSpace), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        return freeStorage;
    }
}
