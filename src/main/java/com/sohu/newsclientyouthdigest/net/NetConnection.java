/*
 * Runs one HTTP GET per instance on a worker thread and hands the outcome to an IEventListener
 * through a Handler. run calls executeTask, which builds the URL, opens a connection via
 * initUrlConnect and, on HTTP 200, reads the body with getData2. A socket failure, a 405 or a -1
 * response code sends it once through reConnWhenException, which reconnects and reads with
 * getData. The body is decoded as a UTF-8 string, kept as raw bytes or written to a cache file,
 * depending on the entity type. The shared isCanceled flag is checked inside every read loop, so
 * cancelTask or recycle can stop a transfer from another thread.
 */
package com.sohu.newsclientyouthdigest.net;

import android.os.Handler;
import android.os.Message;

import com.sohu.newsclientyouthdigest.comm.ExpressLog;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.GZIPInputStream;

/**
 * 网络任务请求，作为Runnable执行http GET请求，<br/>
 * 并通过Handler将结果回调给IEventListener
 */
public class NetConnection implements Runnable, IRecycle {
    private static final String TAG = NetConnection.class.getSimpleName();
    /**
     * Written by the worker thread before each message is sent, and read by mHandler, which uses
     * this field rather than msg.obj.
     */
    private BaseEntity entity = null;// 请求数据集合
    private IEventListener listener = null;
    /**
     * Volatile so a flag set by cancelTask or recycle on another thread is seen by the read loops
     * without locking.
     */
    private volatile boolean isCanceled = false;
    /**
     * 非图片请求的连接超时时间
     */
    private static final int CONN_TIME_OUT = 15000;
    /**非图片请求的读取超时时间*/
    private static final int READ_TIME_OUT = 15000;

    /**
     * 提供给外部调用方<br/>
     * 需要传入包含url和返回数据类型的业务数据，结果通过onDataReady回调至listener
     * 
     * @param entity
     * @param listener
     */
    public NetConnection(BaseEntity entity, IEventListener listener) {
        // Field initializers, including mHandler, run before these assignments, so the no-argument
        // Handler binds to the Looper of the thread calling this constructor; that thread needs a
        // Looper, and all listener callbacks run on it.
        this.entity = entity;
        this.listener = listener;
    }

    /**
     * 线程调用处理url进行http请求
     */
    @Override
    public void run() {
        // Timing covers the whole request, retry included, and is only logged.
        long begin = System.currentTimeMillis();
        executeTask();
        long end = System.currentTimeMillis();
        long costTime = end - begin;
        NmsUtils.trace(TAG, "execute task[url:" + entity.getBaseUrl() + "] finish const time is: "
                + costTime);
    }
    
    /**
     * 处理返回数据，调用getStreamData或者cacheFile本地缓存文件<br/>
     * 类型 1: xml文本, 3: 图片数据, 4: 缓存文件
     */
    private void getData2(HttpURLConnection conn) {
        try {
            int type = entity.getEntityType();
            byte[] data;
            String path;

            switch (type) {
                case EntityType.TYPE_IMG:
                case EntityType.TYPE_XML: {
                    data = getStreamData(conn);
                    // Checked before the null test because a cancelled read also returns null;
                    // this way a cancellation is reported as CANCELED rather than as an error.
                    if (isCanceled) {
                        entity.setEntityStatus(EntityStatus.CANCELED);
                        mHandler.sendMessage(mHandler.obtainMessage(
                                EntityStatus.CANCELED, entity));
                        break;
                    }
                    // For XML the error text is set and logged but no message is posted; for
                    // images an ERROR message is sent.
                    if (data == null) {
                        if (type == EntityType.TYPE_XML) {
                            entity.setObject("Get xml data error!");
                            NmsUtils.error(TAG, "getData2 error data1 isEmpty!");
                        } else {
                            entity.setObject("Get image data error!");
                            mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
                        }
                        break;
                    }
                    switch (type) {
                        case EntityType.TYPE_XML:
                            // The XML body is assumed to be UTF-8; an unsupported charset would
                            // throw and be handled by the catch below.
                            entity.setObject(new String(data, "UTF-8"));
                            break;
                        case EntityType.TYPE_IMG:
                            entity.setObject(data);
                            break;
                    }
                    data = null;
                    // Sent only after setObject, so the handler reads the finished result from
                    // entity.
                    mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.FINISHED, entity));
                    break;

                }
                case EntityType.TYPE_FILE:
                    // cacheFile returns null on an I/O failure but still returns the path when
                    // cancelled.
                    path = cacheFile(conn);
                    entity.setObject(path);
                    // Cancellation wins over the path test: a cancelled download with a non-null
                    // path is reported CANCELED, a null path without cancellation is ERROR, and
                    // anything else is FINISHED.
                    mHandler.sendMessage(mHandler.obtainMessage(isCanceled ? EntityStatus.CANCELED : null == path ? EntityStatus.ERROR : EntityStatus.FINISHED, entity));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The error text replaces whatever entity held, so listeners see the URL and the
            // exception message.
            entity.setObject("Url2:" + entity.getBaseUrl() + "  Error2:" + e.getMessage());
            mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
            NmsUtils.error(TAG, "getData2" + " error url:" + entity.getBaseUrl() + ",errorInfo:"
                    + Utility2_1.getErrorInfo(e));
        }
    }

    public static HttpURLConnection initUrlConnect(boolean ifImage, String baseUrl) throws Exception {
        URL realUrl = null;
        HttpURLConnection conn = null;
        // When Utility.isCmwapNet is true, the URL is rewritten by ConnectionUtil.getCmwapConnUrl2
        // and opened directly; otherwise the original URL is used with the proxy ConnectionUtil
        // supplies, or with no proxy when it returns null.
        boolean ifCmwap = Utility.isCmwapNet(NewsApp.getInstance());
        if (ifCmwap) {
            realUrl = new URL(ConnectionUtil.getCmwapConnUrl2(baseUrl, NewsApp.getInstance()));
            conn = (HttpURLConnection) realUrl.openConnection();
        } else {
            realUrl = new URL(baseUrl);
            Proxy proxy = ConnectionUtil.getUrlProxy(NewsApp.getInstance());
            if (proxy == null) {
                conn = (HttpURLConnection) realUrl.openConnection();
            } else {
                conn = (HttpURLConnection) realUrl.openConnection(proxy);
            }
        }
        // The final URL is logged here, after any rewrite.
        ExpressLog.error(TAG, "Connecting final Url:" + realUrl.toString());
        
        // 图片请求使用更长的超时时间
        if (ifImage) {
            // 超时改为25s，60s
            conn.setConnectTimeout(25000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Connection", "Keep-Alive");
        } else {
            // Non-image requests use 15000 ms for both timeouts; image requests use 25000 ms to
            // connect and 60000 ms to read, plus a Keep-Alive header.
            conn.setReadTimeout(READ_TIME_OUT);
            conn.setConnectTimeout(CONN_TIME_OUT);
        }
        conn.setRequestMethod("GET");
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setAllowUserInteraction(true);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Content-Encoding", "UTF-8");

        conn.addRequestProperty("Content-type", "text/plain");// 接受普通文本数据
        // gzip and deflate are advertised, but getStreamData only decompresses when the response
        // encoding is gzip.
        conn.setRequestProperty("Accept-Encoding", "gzip,deflate");// gzip 压缩
        
        if (!ifImage) {
            // The stored cookie value goes only on non-image requests, under the header name
            // SCOOKIE.
            String scookie = PersonalPreference.getInstance(NewsApp.getInstance()).getSCookieVal();
            conn.addRequestProperty("SCOOKIE", scookie);
        }
        if (ifCmwap) {
            // Called after the other headers are set, and only on the same branch that rewrote the
            // URL above.
            ConnectionUtil.setCmwapRequestHost2(baseUrl, conn, NewsApp.getInstance());
        }
        
        return conn;
    }

    /**
     * 对要请求的任务进行分发
     */
    private void executeTask() {
        HttpURLConnection conn = null;
        try {
            String baseUrl = entity.getBaseUrl();// 服务器地址
            // A null or empty URL never opens a connection; it is reported as ERROR with an
            // explanatory object.
            if (baseUrl != null && !"".equals(baseUrl)) {
                // Images are detected by a case-sensitive suffix, so a URL ending in ".PNG" is
                // treated as non-image: it gets p1 appended, the shorter timeouts and the cookie
                // header.
                boolean ifImage = false;
                // 针对图片的请求无需上传userId
                if (baseUrl.endsWith(".png") || baseUrl.endsWith(".jpg")
                        || baseUrl.endsWith(".bmp") || baseUrl.endsWith(".gif")) {
                    ifImage = true;
                } else {
                    baseUrl = appendUserId(baseUrl);
                }

                NmsUtils.trace(TAG, "createConn baseUrl:" + baseUrl);
                conn = initUrlConnect(ifImage, baseUrl);
                // Stays -1 only if getResponseCode itself returns -1, because any exception thrown
                // by connect or getResponseCode leaves this block through a return or the outer
                // catch.
                int responseCode = -1;   
                try {
                    conn.connect();
                    responseCode = conn.getResponseCode();
                } 
                /**
                 * 首次连接失败或超时，重新连接一次
                 */ 
                catch (SocketTimeoutException e) {               
                    // Each of these three socket failures triggers exactly one retry; the return
                    // skips the response-code handling below, since the retry reads its own
                    // response.
                    reConnWhenException(conn, baseUrl, ifImage, e);
                    return;
                } 
                catch (UnknownHostException e) {
                   reConnWhenException(conn, baseUrl, ifImage, e);
                   return;
                } 
                catch (SocketException e) {
                   // java.net.SocketException: Connection reset
                   reConnWhenException(conn, baseUrl, ifImage, e);
                   return;
               } 

                // Only 200 is read as success; other 2xx codes and redirects that were not
                // followed fall to the error branch.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    getData2(conn);
                } 
                
                /**
                 * 当发现httpcode为405或-1时，重新发送请求
                 */ 
                else if (responseCode == HttpURLConnection.HTTP_BAD_METHOD || responseCode == -1) {
                    // A null exception tells reConnWhenException to skip its error log.
                    reConnWhenException(conn, baseUrl, ifImage, null);
                }
                else {
                    NmsUtils.error(TAG, "http connection error response code:" + responseCode);
                    // The object carries the URL and the server's reason phrase, such as "Not
                    // Found" for a 404.
                    entity.setObject("Url0:" + entity.getBaseUrl() + "  Error0:"+ conn.getResponseMessage());
                    mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
                }             
            } else {
                entity.setObject("Empty url before creating connection!");
                mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
                NmsUtils.error(TAG, "createConn baseUrl is empty!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the other error paths, this one leaves entity's object unchanged, so a
            // listener may see an earlier value.
            mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
            NmsUtils.error(TAG, "create conn error:" + Utility2_1.getErrorInfo(e));
        } finally {
            // Disconnects the first connection even when a retry ran; the retry closes its own
            // replacement connection in its own finally block.
            destroyConn(conn);
        }
    }

    /**
     * 连接出错后，如果当前处于联网状态，则重新连接一次，否则直接回调错误
     * 
     * @param baseUrl
     * @param ifImage
     *            表示要请求的是否为image 数据
     */
    private void reConnWhenException(HttpURLConnection conn, final String baseUrl,
            boolean ifImage, Exception e) {
        try {
            if (e != null) {
                NmsUtils.error(TAG, "getResponseCode SocketTimeoutException exception:"
                        + Utility2_1.getErrorInfo(e));
            }

            // Without connectivity there is no second attempt and the failure is reported at once.
            if (ConnectionUtil.isConnected(NewsApp.getInstance())) {
                destroyConn(conn);               
                // The old connection is torn down and a short 50 ms pause passes before an
                // identical connection is rebuilt with the same URL, which already carries p1.
                Thread.sleep(50);
                conn = initUrlConnect(ifImage, baseUrl);
                conn.connect();
                // getData reads the response code itself and reports every outcome; there is no
                // further retry after this one.
                getData(conn);
            } else {
                // 发送消息
                mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
        } finally {
            // conn here is the replacement once initUrlConnect succeeds, otherwise the original,
            // which may then be disconnected twice.
            destroyConn(conn);
        }
    }

    /**
     * 销毁链接
     */
    private void destroyConn(HttpURLConnection conn) {
        if (conn != null) {
            try {
                // Errors while disconnecting are only logged, so teardown never masks the
                // request's result.
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                NmsUtils.error(TAG, "destroy conn error:" + Utility2_1.getErrorInfo(e));
            }
        }
    }

    /**
     * 检测userId是否为空，否则追加到url上
     */
    private String appendUserId(String url) {
        try {
            String clientId = PersonalPreference.getInstance(NewsApp.getInstance()).getClientID();
            // An id that is null, empty or "0" leaves the URL unchanged.
            if (clientId != null && !"".equals(clientId) && !"0".equals(clientId)) {
                // The id's UTF-8 bytes go through Base64.encode and are then URL-encoded, so
                // characters such as '=' and '+' survive as query text.
                String uidpar = "p1="
                        + URLEncoder.encode(new String(Base64.encode(clientId.getBytes("utf-8"))),
                                "utf-8");
                // For example, "list.do" becomes "list.do?p1=<encoded>", and "list.do?page=2"
                // becomes "list.do?page=2&p1=<encoded>".
                if (!url.contains("?")) {
                    url = url + "?" + uidpar;
                } else {
                    url = url + "&" + uidpar;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns the URL as passed in, because url is reassigned only after
            // encoding succeeds.
            return url;
        }

        return url;
    }

    /**
     * 重新连接后读取返回数据
     */
    private void getData(HttpURLConnection conn) {
        try {
            // Used only after a retry, so the status is read here instead of in executeTask.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                int type = entity.getEntityType();
                ExpressLog.out(TAG, "getData:" + type + "  conn.getResponseCode():"
                        + responseCode);
                byte[] data;
                String path;
                switch (type) {
                    case EntityType.TYPE_IMG:
                    case EntityType.TYPE_XML: {
                        data = getStreamData(conn);
                        if (isCanceled) {
                            entity.setEntityStatus(EntityStatus.CANCELED);
                            mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.CANCELED,
                                    entity));
                            break;
                        }
                        if (data == null) {
                            // Unlike getData2, a null body posts ERROR for both XML and images.
                            entity.setObject(type == EntityType.TYPE_XML ? "Get xml data error!" : "Get image data error!");
                            mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR,
                                    entity));
                            break;
                        }
                        switch (type) {
                            case EntityType.TYPE_XML:
                                entity.setObject(new String(data, "UTF-8"));
                                break;
                            case EntityType.TYPE_IMG:
                                entity.setObject(data);
                                break;
                        }
                        data = null;
                        mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.FINISHED,
                                entity));
                        break;
                    }
                    case EntityType.TYPE_FILE:
                        path = cacheFile(conn);
                        entity.setObject(path);
                        mHandler
                                .sendMessage(mHandler.obtainMessage(isCanceled ? EntityStatus.CANCELED : null == path ? EntityStatus.ERROR : EntityStatus.FINISHED,
                                        entity));
                        break;
                }
            } else {
                // Any non-200 reply to the retry is final and is reported with the server's reason
                // phrase.
                entity.setObject("Url:" + entity.getBaseUrl() + "  Error:" + conn.getResponseMessage());
                mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
                ExpressLog.error(TAG, "conn.getResponseCode():" + responseCode + "  Error:"
                        + conn.getResponseMessage() + "  BaseUrl:" + entity.getBaseUrl());
            }
        } catch (Exception e) {
            e.printStackTrace();
            entity.setObject("Url:" + entity.getBaseUrl() + "  Error:" + e.getMessage());
            mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
        }
    }

    /**
     * 读取网络数据流，gzip编码时解压
     */
    private byte[] getStreamData(HttpURLConnection connection) throws Exception {
        String encoding = connection.getContentEncoding();// 获取服务端返回内容编码类型
        ExpressLog.out(TAG, "getStreamData_encoding:" + encoding);
        // Only an exact, case-insensitive "gzip" is decompressed; every other encoding, or none,
        // is returned as raw bytes.
        if (encoding != null && "gzip".equalsIgnoreCase(encoding)){
            long start = System.currentTimeMillis();
            byte[] gZipData = getGZipData(connection);
            ExpressLog.out(TAG, "getGZipData_time:" + (System.currentTimeMillis() - start));
            return gZipData;
        } else {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            InputStream stream = connection.getInputStream();
            byte[] buffer = new byte[256];
            int len;
            // The body is copied 256 bytes at a time into memory, so the whole response is held in
            // memory before returning.
            while ((len = stream.read(buffer)) != -1) {
                // Cancellation discards what was read and disconnects, which makes this method
                // return null.
                if (isCanceled) {
                    // 取消请求
                    byteStream = null;
                    connection.disconnect();
                    break;
                }
                byteStream.write(buffer, 0, len);// 写完重置buffer
                buffer = new byte[256];
            }
            
            try {
                if (byteStream != null)
                {
                    byteStream.flush();
                }
                
                if (stream != null)
                {
                    stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            ExpressLog.out(TAG, "(byteStream == null):" + (byteStream == null));
            // A null return here means cancelled, which callers check before treating null as an
            // error.
            if(byteStream != null)
            {              
                return byteStream.toByteArray();
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * 获取gzip格式数据
     */
    private byte[] getGZipData(HttpURLConnection connection) throws Exception {
        byte[] bytes = null;
    
        InputStream stream = connection.getInputStream();
        ExpressLog.out(TAG, "getGZipData_stream.available():" + (stream == null ? "null" : stream.available()));
        // The stream chain runs raw body, then CRC32 checksum wrapper, then gzip decompression,
        // then buffering, so the bytes collected are the decompressed content.
        CheckedInputStream csumi = new CheckedInputStream(stream, new CRC32());
        GZIPInputStream zipSteam=new GZIPInputStream(csumi);
        BufferedInputStream bi = new BufferedInputStream(zipSteam);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] data = new byte[256];
        int ch;

        while((ch = bi.read(data)) != -1) {
            // Same cancellation rule as the plain path: the buffer is dropped, the connection is
            // closed and null is returned.
            if (isCanceled) {
                // 取消请求
                byteStream = null;
                connection.disconnect();
                break;
            }
            byteStream.write(data, 0, ch);
            data = new byte[256];
        }
        ExpressLog.out(TAG, "getGZipData_byteStream.flush:" + (byteStream == null ? "null" : byteStream.size()));
        
        // Wrappers are closed outermost first; close failures are printed and ignored, so the data
        // already read is still returned.
        try {
            if (byteStream != null)
            {
                byteStream.flush();
            }
            
            if (bi != null)
            {
                bi.close();
            }
            if (zipSteam != null)
            {
                zipSteam.close();
            }
            if (csumi != null)
            {
                csumi.close();
            }
            if (stream != null)
            {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // bytes stays null only when the loop was cancelled.
        if(byteStream != null)
        {
            bytes = byteStream.toByteArray();
        }
        ExpressLog.out(TAG, "getGZipData_bytes.length:" + (bytes == null ? "null" : bytes.length));
        if (byteStream != null)
        {
            byteStream.close();   
        }
        
        return bytes;
    }

    /**
     * 取消下载
     */
    public synchronized void cancelTask() {
        // Only sets the flag; a transfer stops at its next read, and a request still connecting
        // runs until it reaches a read loop.
        isCanceled = true;
    }

    /**
     * 缓存文件
     */
    private String cacheFile(HttpURLConnection connection) {
        // The file is named by the entity's cache directory and file name, and any existing file
        // there is overwritten.
        String path = new File(entity.getCachePath(), entity.getCacheFileName()).getPath();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            InputStream stream = connection.getInputStream();
            byte[] buffer = new byte[256];
            int ch;
            while ((ch = stream.read(buffer)) != -1) {
                // Stops copying at the next chunk; the partial file stays on disk and the path is
                // still returned, which getData and getData2 report as CANCELED.
                if (isCanceled) {
                    fos = null;
                    break;
                }
                fos.write(buffer, 0, ch);
                buffer = new byte[256];
            }
            buffer = null;
        } catch (Exception e) {
            e.printStackTrace();
            // A null path tells the caller the download failed.
            path = null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    /**
     * 消息处理器，将请求结果分发给listener
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // FINISHED goes to onDataReady, ERROR to onDataError, and CANCELED is dropped, so a
            // cancelled request gets no callback.
            switch (msg.what) {
                case EntityStatus.FINISHED:
                    // XML results are logged in full before delivery.
                    if (entity.getEntityType() == EntityType.TYPE_XML) {
                        ExpressLog.out(TAG, "handleMessage_TYPE_XML:"
                                + entity.getObject());
                    }
                    listener.onDataReady(entity);// 触发Listener监听机制回调
                    break;
                case EntityStatus.ERROR:
                    listener.onDataError(entity);
                    break;
                case EntityStatus.CANCELED:
                    break;
            }
        }
    };

    @Override
    public void recycle() {
        // Recycling only requests cancellation through the same flag as cancelTask; the entity and
        // listener references are kept.
        isCanceled = true;
    }
}
