/*
 * Downloads a URL in one of two ways and reports the outcome to an IEventListener through
 * mHandler. run() splits the body into byte ranges that parallel FileDownloadThread workers fetch
 * into part files, then merges those parts into one file. The single-connection path is
 * executeTask, then getData2 or reConnWhenException and getData. It reads XML text, image bytes or
 * a cached file into the entity. All loops poll the volatile isCanceled flag, which cancelTask and
 * recycle set from another thread.
 */
package com.sohu.newsclientyouthdigest.net;

import android.os.Handler;
import android.os.Message;

import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.comm.MD5;
import com.sohu.newsclientyouthdigest.comm.NewsApp;
import com.sohu.newsclientyouthdigest.comm.NmsUtils;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.inter.IRecycle;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityStatus;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityType;
import com.sohu.newsclientyouthdigest.util.Base64;
import com.sohu.newsclientyouthdigest.util.ConnectionUtil;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.sohu.newsclientyouthdigest.util.Utility;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.GZIPInputStream;

/**
 * 1、从Handler中向主线程回调，该handler位于主线程 2、往entity塞进数据并发送到主线程，数据为byte或 textStr
 * 或xml(用于实体对象)
 */

public class MultiNetConnection implements Runnable,IRecycle{
    private static final String TAG = "NetConnection";
    // 连接超时时间:ms
    private static final int CONN_TIME_OUT = 15000;
    // 读数据超时时间:ms
    private static final int READ_TIME_OUT = 10000;
    // 每次读取流的缓冲区大小
    private static final int BUFFER_SIZE = 1024;

    /**
     * The request being served: it supplies the URL, entity type and cache location, and carries
     * the result or an error text back to the listener.
     */
    private BaseEntity entity = null;

    /**
     * Invoked only from mHandler, so its callbacks run on the handler's thread.
     */
    private IEventListener listener = null;
    
    
    /**
     * 以下为多线程下载文件所需的变量
     */
    private int threadNum=3;
    private String urlStr;
    private String savePath;
    private String fileName;
    /**
     * Taken from the response's content length in run(); it must be positive before any block is
     * split.
     */
    private int fileSize=0;
    private int downloadedSize=0;
    /**
     * Integer share of fileSize per thread; the last thread also takes the remainder.
     */
    private int blockSize;
    private long startTime;
    private long curTime=0;
    /**
     * Recomputed on each 50 ms poll of run(); it stays 0 until the first pass.
     */
    private int downloadPercent=0;
    /**
     * Kilobytes per second, averaged from the start of the download.
     */
    private int downloadSpeed=0;
    private int usedTime=0;
    /**
     * True only after every part has been merged into the final file.
     */
    private  boolean completed=false;
    /******************************/
    
    private volatile boolean isCanceled = false;
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * constructs this object, and the listener is called there rather than on a download thread.
     */
    Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only ERROR and FINISHED reach the listener; CANCELED messages fall to the default
			// case and produce no callback.
			switch (msg.what) {
			case EntityStatus.ERROR: // 出错
				listener.onDataError(entity);
				break;
			case EntityStatus.FINISHED: // 数据就绪
				// Type 1 entities carry their XML text as a String object, so only they are
				// logged.
				if (entity.getEntityType() == EntityType.TYPE_XML) {
					ExpressLog.out(TAG, "handleMessage_TYPE_XML:" + entity.getObject());
				}
				listener.onDataReady(entity);
				break;
			default:
				break;
			}
		}
    };
    

    
    /**
     * The merged file and its parts are named from the MD5 hex digest of the base URL, taken
     * before any user id is appended, so the same URL always maps to the same cache name.
     */
    public MultiNetConnection(BaseEntity entity, IEventListener listener) {
        this.entity = entity;
        this.listener = listener;
 
        this.urlStr=entity.getBaseUrl();
        this.savePath=Utility2_1.getSDCardPath() + "/.SohuNewsCache/Temp/";
        this.fileName=MD5.hexdigest(entity.getBaseUrl());
    }
    
	/**
	 * Workers are started first, then this thread polls them every 50 ms for progress,
	 * cancellation or failure. Only when all report finished are the parts concatenated in index
	 * order.
	 */
	public void run() {
		FileDownloadThread[] fds=new FileDownloadThread[threadNum];  //根据线程数设置下载线程池
		try {
			// Image URLs are fetched without the client id; every other URL gets the p1 parameter,
			// and the workers then use that same changed URL.
			boolean isImage = false;
			if (urlStr.endsWith(".png") || urlStr.endsWith(".jpg") || urlStr.endsWith(".bmp") || urlStr.endsWith(".gif")) {
				isImage = true;
			} else {
				urlStr = appendUserId(urlStr);
			}
			// This connection is used only to learn the content length; each range is fetched by
			// its own worker.
			URLConnection conn = Utility2_1.getConnect(isImage, urlStr);
			// The length comes from the response header and is -1 when the server sends none; the
			// blocks cannot be split without it, so that is reported as an error.
			fileSize=conn.getContentLength();//根据响应获取文件大小
			if (fileSize <= 0) throw new IOException("No content length:" + fileSize);

			blockSize=fileSize/threadNum; //设置每条线程下载的大小
			
			 File[] file=new File[threadNum];
			 for ( int i=0;i<threadNum;i++ )
			 {
				 
				 // Part i is stored as <name>.part<i> under savePath.
				 file[i]=new File(savePath+fileName+".part"+String.valueOf(i));
				 // The parent directories are created only when missing, and the part file is
				 // pre-created only in that case.
				 if(!file[i].getParentFile().exists()){
					 file[i].getParentFile().mkdirs();
					 file[i].createNewFile();
				 
				 }
				// Each part covers an inclusive byte range starting at i*blockSize. For fileSize
				// 1000 and 3 threads, blockSize is 333, giving 0-332, 333-665 and 666-999, so the
				// last part also takes the remainder left by the integer division.
				FileDownloadThread fdt = new FileDownloadThread(urlStr, file[i],i*blockSize, (i+1!=threadNum)?(i+1)*blockSize-1 : fileSize-1);
				 fdt.setName( "Thread" +i);
				 
				 fdt.start();
				 fds[i]=fdt;//添加到线程池
			 }
			 
			 
			 startTime = System.currentTimeMillis();//记录下载开始时间
			 boolean finished=false;
			 // Each pass sums the workers' counters. It fails as soon as a worker is no longer
			 // alive without having finished.
			 while (!finished)
			 {
				 downloadedSize=0;
				 finished=true;
				 // An unfinished worker keeps the loop going.
				 for ( int i=0;i<fds.length;i++)
				 {
					 downloadedSize+=fds[i].getDownloadSize();
					 if ( !fds[i].isFinished())
					 {
						 finished=false;
						 // A thread that ended without its whole range failed.
						 if (!fds[i].isAlive() && !fds[i].isFinished()) throw new IOException(fds[i].getName() + " ended unfinished");
					 }
				 }
				 // A cancelled download stops its threads and is not merged.
				 if (isCanceled) {
					 for (int i = 0; i < fds.length; i++) fds[i].interrupt();
					 return;
				 }
				 // Recomputed on every pass from the threads' own counters, which is why
				 // downloadedSize is reset to 0 at the top of the loop.
				 downloadPercent=downloadedSize*100/fileSize;
				 curTime = System.currentTimeMillis();
				 // Whole seconds elapsed, forced to at least 1 so the speed division never divides
				 // by zero.
				 usedTime = (int)((curTime-startTime)/1000);
				 if ( usedTime==0 ) usedTime = 1;
				// For example, 2,048,000 bytes after 4 seconds gives 512,000 bytes per second,
				// divided by 1024 = 500.
				downloadSpeed = (downloadedSize/usedTime)/BUFFER_SIZE;
				 
				 Thread.sleep( 50 );
			 }
			 // Parts are appended sequentially from offset 0 in index order. This is correct
			 // because part i holds the range starting at i*blockSize.
			 RandomAccessFile raf = new RandomAccessFile(savePath+fileName,"rw");
			 byte[] tempbytes = new byte[ BUFFER_SIZE ];
			 int byteread = 0;
			 for ( int i=0;i<threadNum;i++)
			 {
				 InputStream in = new FileInputStream(file[i]);
				 while ((byteread=in.read(tempbytes)) != -1) 
				 {
						raf.write(tempbytes, 0, byteread);
				}
				 in.close();
				 // Each part is deleted only after its bytes have been copied.
				 file[i].delete();
			 }
			 raf.close();
			 // Set once the parts are merged, so isCompleted() means the file is whole.
			 completed=true;
			
			
		} catch (Exception e) {
			NmsUtils.error(TAG, "multi thread download error:" + Utility2_1.getErrorInfo(e));
			mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
		}
		
	}       
    
    /**
     * Read from other threads while run() updates it; the value lags by up to one poll.
     */
    public int getDownloadPercent(){
    	return downloadPercent;
    }
    
    public int getDownloadSpeed(){
    	return downloadSpeed;
    }
    
    /**
     * Must be called before run() starts, since run sizes the worker array and blocks from it. A
     * value of 0 makes the block division throw, and that is reported as ERROR.
     */
    public void setThreadNum(int threadNum){
    	this.threadNum=threadNum;
    }
    
    public boolean isCompleted(){
    	return completed;
    }
   
    
    

    /**
     * Called by executeTask only after a 200 response. The entity type decides whether the body
     * becomes a UTF-8 String, a byte array or a cached file path.
     */
    private void getData2(HttpURLConnection conn) {
    	
    	try {
            int type = entity.getEntityType();
            ExpressLog.out(TAG, "getData2:" + type);
            switch (type) {
            case EntityType.TYPE_XML: // xml
                byte[] data1 = getStreamData(conn);
                // Cancellation is checked after the read, so a body cut short by cancelTask is
                // reported as CANCELED rather than as a data error.
                if(isCanceled){
                	entity.setEntityStatus(EntityStatus.CANCELED);
                	mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.CANCELED, entity));
                }else{
                    if (data1 == null) {
                        entity.setObject("Get xml data error!");
                        mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
                        NmsUtils.error(TAG, "getData2 error data1 isEmpty!");
                    } else {
                        entity.setObject(new String(data1, "UTF-8"));
                        data1 = null;
                        mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.FINISHED, entity));
                    }
                	
                }
                break;
            case EntityType.TYPE_IMG: // 图片
                byte[] data2 = getStreamData(conn);
                if(isCanceled){
                	entity.setEntityStatus(EntityStatus.CANCELED);
                	mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.CANCELED, entity));
                }else{
                    if (data2 == null) {
                        entity.setObject("Get image data error!");
                        mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
                    } else {
                        entity.setObject(data2);
                        data2 = null;
                        mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.FINISHED, entity));
                    }
                }
                break;
            case EntityType.TYPE_FILE: // 文件
                String path = cacheFile(conn);
                entity.setObject(path);
                // Cancellation takes priority. Otherwise a null path, from an open or read
                // failure, means ERROR and any other path means FINISHED.
                mHandler.sendMessage(mHandler.obtainMessage(isCanceled ? EntityStatus.CANCELED : null == path ? EntityStatus.ERROR : EntityStatus.FINISHED, entity));
                break;
    		}
        } catch (Exception e) {
            e.printStackTrace();
            entity.setObject("Url2:" + entity.getBaseUrl() + "  Error2:" + e.getMessage());
            mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
            NmsUtils.error(TAG, "getData2 error:" + Utility2_1.getErrorInfo(e));
        } 
    	
    }
    
    /**
     * On a CMWAP network the URL is rewritten by ConnectionUtil and the host header is set
     * afterwards. Otherwise a proxy from ConnectionUtil is used when one is configured.
     */
    private HttpURLConnection initUrlConnect(boolean isImage, String baseUrl) throws Exception {
        URL connUrl;
        HttpURLConnection conn;
        boolean isCmwap = Utility.isCmwapNet(NewsApp.getInstance());
        if (isCmwap) {
            connUrl = new URL(ConnectionUtil.getCmwapConnUrl2(baseUrl, NewsApp.getInstance()));
            conn = (HttpURLConnection) connUrl.openConnection();
        } else {
            connUrl = new URL(baseUrl);
            Proxy proxy = ConnectionUtil.getUrlProxy(NewsApp.getInstance());
            if (null == proxy) {
                conn = (HttpURLConnection) connUrl.openConnection();
            } else {
                conn = (HttpURLConnection) connUrl.openConnection(proxy);
            }
        }

        ExpressLog.error(TAG, "Connecting final Url:" + connUrl.toString());
        conn.setConnectTimeout(CONN_TIME_OUT);
        conn.setReadTimeout(READ_TIME_OUT);
        conn.setRequestMethod("GET");
        conn.setUseCaches(false);
        // No output on a GET: with doOutput set, HttpURLConnection would send the request as a POST.
        conn.setDoOutput(false);
        conn.setDoInput(true);
        conn.setAllowUserInteraction(true);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Content-Encoding", "UTF-8");
        conn.addRequestProperty("Content-type", "text/plain");
        // gzip responses are decoded by getStreamData; other encodings are returned as received.
        conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
        // Only non-image requests carry the stored SCOOKIE value, which matches the image test
        // used by the callers.
        if (!isImage) {// 图片不需要scookie
            conn.addRequestProperty("SCOOKIE", PersonalPreference.getInstance(NewsApp.getInstance()).getSCookieVal());
        }
        if (isCmwap) {
            ConnectionUtil.setCmwapRequestHost2(baseUrl, conn, NewsApp.getInstance());
        }
        return conn;
    }

    /**
     * Rejects a null or empty URL, connects, and dispatches on the response code. Timeouts,
     * unknown hosts, socket errors, 405 and a missing code get one retry through
     * reConnWhenException; any other code is reported as ERROR with the server's message.
     */
    private void executeTask() {
        HttpURLConnection conn = null;
        try {
            String baseUrl = entity.getBaseUrl();
            if (null == baseUrl || "".equals(baseUrl)) {
                entity.setObject("Empty url before creating connection!");
                mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
                NmsUtils.error(TAG, "createConn baseUrl is empty!");
                return;
            }
            boolean isImage = false;
            if (baseUrl.endsWith(".png") || baseUrl.endsWith(".jpg") || baseUrl.endsWith(".bmp") || baseUrl.endsWith(".gif")) {
                isImage = true;
            } else {
                baseUrl = appendUserId(baseUrl);
            }
            ExpressLog.out(TAG, "createConn_baseUrl:" + baseUrl);
            NmsUtils.trace(TAG, "createConn baseUrl:" + baseUrl);
            conn = initUrlConnect(isImage, baseUrl);

            NmsUtils.trace(TAG, "init url Conn success!");
            conn.connect();
            NmsUtils.trace(TAG, "connection connect success!");

            int code = -1;
            try {
                // getResponseCode returns -1 when the response is not valid HTTP, which is handled
                // as a retry below.
                code = conn.getResponseCode();
            } catch (SocketTimeoutException e) {
                reConnWhenException(conn, baseUrl, isImage, e);
                return;
            } catch (UnknownHostException e) {
            	reConnWhenException(conn, baseUrl, isImage, e);
            	return;
			}catch (SocketException e) {
                reConnWhenException(conn, baseUrl, isImage, e);
                return;
			}
            NmsUtils.trace(TAG, "conn get response code success,code:" + code);
            if (HttpURLConnection.HTTP_OK == code) {
                getData2(conn);
            } else if (HttpURLConnection.HTTP_BAD_METHOD == code || -1 == code) {// -1:
                                                                                 // 无响应
                reConnWhenException(conn, baseUrl, isImage, null);
            } else {
                NmsUtils.error(TAG, "http connection error response code:" + code);
                entity.setObject("Url0:" + entity.getBaseUrl() + "  Error0:" + conn.getResponseMessage());
                mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
                ExpressLog.error(TAG, "conn.getResponseCode()0:" + conn.getResponseCode() + "  Error0:" + conn.getResponseMessage() + "  BaseUrl0:"
                        + entity.getBaseUrl());
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
            NmsUtils.error(TAG, "create conn error:" + Utility2_1.getErrorInfo(e));
        } finally {
            // Runs on every path, including after a retry has already disconnected this
            // connection.
            destroyConn(conn);
        }
    }

    /**
     * Performs exactly one retry. It waits 50 ms, opens a fresh connection and hands it to
     * getData, which checks the code again without retrying further. Any exception in the retry
     * ends as ERROR.
     */
    private void reConnWhenException(HttpURLConnection conn, String baseUrl, boolean isImage, Exception e) {
        try {
            if (e != null) {
                NmsUtils.error(TAG, "getResponseCode SocketTimeoutException exception:" + Utility2_1.getErrorInfo(e));
            }
            destroyConn(conn);
            Thread.sleep(50);
            // Reassigning the parameter makes the finally block disconnect the new connection, not
            // the old one.
            conn = initUrlConnect(isImage, baseUrl);
            conn.connect();
            getData(conn);
        } catch (Exception e1) {
            e1.printStackTrace();
            mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
        } finally {
            destroyConn(conn);
        }
    }

    private void destroyConn(HttpURLConnection conn) {
        if (null != conn) {
            try {
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                NmsUtils.error(TAG, "destroy conn error:" + e.getMessage());
            }
        }
    }

    private String appendUserId(String url) {
        try {
            String clientID = PersonalPreference.getInstance(NewsApp.getInstance()).getClientID();
            if (null != clientID && !"".equals(clientID) && !"0".equals(clientID)) {
                String uidpar = "p1=" + URLEncoder.encode(new String(Base64.encode(clientID.getBytes("utf-8"))), "utf-8");
                if (!url.contains("?")) {
                    url += "?" + uidpar;
                } else {
                    url += "&" + uidpar;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Used only on the retry path. It repeats getData2's per-type handling but first checks for a
     * 200 response itself.
     */
    private void getData(HttpURLConnection conn) {
        try {
            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                int type = entity.getEntityType();
                ExpressLog.out(TAG, "getData:" + type + "  conn.getResponseCode():" + response);
                switch (type) {
                case EntityType.TYPE_XML: // xml
                    byte[] data1 = getStreamData(conn);
                    if(isCanceled){
                    	entity.setEntityStatus(EntityStatus.CANCELED);
                    	mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.CANCELED, entity));
                    }else{
                        if (data1 == null) {
                            entity.setObject("Get xml data error!");
                            mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
                        } else {
                            entity.setObject(new String(data1, "UTF-8"));
                            data1 = null;
                            mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.FINISHED, entity));
                        }
                    }
                    break;
                case EntityType.TYPE_IMG: // 图片
                    byte[] data2 = getStreamData(conn);
                    if(isCanceled){
                    	entity.setEntityStatus(EntityStatus.CANCELED);
                    	mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.CANCELED, entity));
                    }else{
                        if (data2 == null) {
                            entity.setObject("Get image data error!");
                            mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
                        } else {
                            entity.setObject(data2);
                            data2 = null;
                            mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.FINISHED, entity));
                        }
                    }
                    break;
                case EntityType.TYPE_FILE: // 文件
                    String path = cacheFile(conn);
                    entity.setObject(path);
                    mHandler.sendMessage(mHandler.obtainMessage(isCanceled ? EntityStatus.CANCELED : null == path ? EntityStatus.ERROR : EntityStatus.FINISHED, entity));
                    break;
        		}
            } else {
                entity.setObject("Url:" + entity.getBaseUrl() + "  Error:" + conn.getResponseMessage());
                mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
                ExpressLog.error(TAG, "conn.getResponseCode():" + response + "  Error:" + conn.getResponseMessage() + "  BaseUrl:"
                        + entity.getBaseUrl());
            }
        } catch (Exception e) {
            e.printStackTrace();
            entity.setObject("Url:" + entity.getBaseUrl() + "  Error:" + e.getMessage());
            mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
        }
    }

    /**
     * Decompresses only when Content-Encoding is gzip, case-insensitively. Otherwise it reads raw
     * 256-byte chunks. On cancellation it disconnects and returns null, which callers treat as
     * cancelled because they check isCanceled first.
     */
    private byte[] getStreamData(HttpURLConnection connection) throws Exception {
        // 对GZip压缩后的数据进行解压，并保存到字节流中
        String encoding = connection.getContentEncoding();
        ExpressLog.out(TAG, "getStreamData_encoding:" + encoding);
        if (null != encoding && "gzip".equalsIgnoreCase(encoding)) {
            long time = System.currentTimeMillis();
            byte[] bytes = getGZipData(connection);
            ExpressLog.out(TAG, "getGZipData_time:" + (System.currentTimeMillis() - time));
            return bytes;
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        InputStream stream = connection.getInputStream();
        byte[] bytes = new byte[256];
        int length;
        while ((length = stream.read(bytes)) != -1) {
        	if(isCanceled){
        		connection.disconnect();
        		byteStream=null;
        		break;
        	}else{
                byteStream.write(bytes, 0, length);
                bytes = new byte[256];
        	}
        }
        // Close failures are swallowed, so bytes already read are still returned.
        try {
        	if (null != byteStream) {
                byteStream.flush();
            }
            if(null!=stream){
            	stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ExpressLog.out(TAG, "(byteStream == null):" + (byteStream == null));
        return (byteStream == null ? null : byteStream.toByteArray());
    }

    /**
     * 接收返回的内容，尝试解压
     */
    private byte[] getGZipData(HttpURLConnection connection) throws Exception {
        ByteArrayOutputStream byteStream = null;
        InputStream stream = null;
        GZIPInputStream zip = null;
        CheckedInputStream csumi = null;
        BufferedInputStream in = null;
        byte[] bytes = null;
        int length;
        stream = connection.getInputStream();
        ExpressLog.out(TAG, "getGZipData_stream.available():" + (stream == null ? "null" : stream.available()));
        csumi = new CheckedInputStream(stream, new CRC32());
        zip = new GZIPInputStream(csumi);
        in = new BufferedInputStream(zip);
        byteStream = new ByteArrayOutputStream();
        bytes = new byte[256];
        while ((length = in.read(bytes)) != -1) {
        	if(isCanceled){
        		connection.disconnect();
        		byteStream=null;
        		break;
        	}else{
                byteStream.write(bytes, 0, length);
                bytes = new byte[256];
        	}
        }
        ExpressLog.out(TAG, "getGZipData_byteStream.flush:" + (byteStream == null ? "null" : byteStream.size()));
        try {
            if (null != byteStream) {
                byteStream.flush();
            }
            if (in != null) {
                in.close();
            }
            if (zip != null) {
                zip.close();
            }
            if (csumi != null) {
                csumi.close();
            }
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null only when the read loop was cancelled.
        bytes = (byteStream == null ? null : byteStream.toByteArray());
        ExpressLog.out(TAG, "getGZipData_bytes.length:" + (bytes == null ? "null" : bytes.length));
        if (byteStream != null) {
            byteStream.close();
        }
        return bytes;
    }

    /**
     * Only sets the flag; each read loop notices it at its next chunk, and run() at its next poll.
     */
    public synchronized void cancelTask() {
        isCanceled = true;
    }

    /**
     * Streams the body into the entity's cache path and file name, and returns that path. It
     * returns null if the file cannot be opened or the read fails. On cancellation it stops early
     * and still returns the path of the partial file.
     */
    private String cacheFile(HttpURLConnection connection) {
        FileOutputStream fileStream = null;
        InputStream stream = null;
        String fileName = new File(entity.getCachePath(), entity.getCacheFileName()).getPath();
        try {
            fileStream = new FileOutputStream(fileName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        int length;
        byte[] bytes = null;
        try {
            stream = connection.getInputStream();
            bytes = new byte[256];
            while ((length = stream.read(bytes)) != -1) {
            	// On cancellation the partial file is kept; the caller reports the cancel, not ready data.
            	if (isCanceled) {
    				break;
				}else{
                    fileStream.write(bytes, 0, length);
                    bytes = new byte[256];
				}
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileName = null;
        } finally {
            try {
                fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileName;
    }

	/**
	 * Has the same effect as cancelTask.
	 */
	public void recycle() {
		isCanceled=true;
		
	}
}
