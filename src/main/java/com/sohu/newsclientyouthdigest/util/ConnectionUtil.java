/*
 * Network helpers that fetch text over HTTP and pick a proxy from the current Android connection.
 * GET requests go through HttpURLConnection and POST requests through Apache DefaultHttpClient,
 * and both paths ask getProxyInfo for a proxy. getProxyInfo reads the Wi-Fi and mobile NetworkInfo
 * and returns a host and port only when Wi-Fi is down and the mobile APN is a WAP one. When
 * Utility.isCmwapNet reports true, the GET paths instead rewrite the URL onto PROXY_OTHER and
 * carry the real domain in an X-online-Host header. The remaining methods report the connection
 * state and network type, and getNetType also stores that type in PersonalPreference.
 */
package com.sohu.newsclientyouthdigest.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ConnectionUtil {
    
    /**
     * log
     */
    private static final String TAG = ConnectionUtil.class.getSimpleName();
    /**
     * Proxy host that getProxyInfo returns for cmwap, uniwap and 3gwap APNs; getCmwapConnUrl and
     * getCmwapConnUrl2 also build their rewritten URLs on it.
     */
    public static final String PROXY_OTHER = "10.0.0.172";
    /**
     * Proxy host that getProxyInfo returns for the ctwap APN; getUrlProxyForDownload leaves this
     * host out and connects directly.
     */
    public static final String PROXY_CTWAP = "10.0.0.200";
    /**
     * Kept as a string because proxy info travels as a String pair; the Proxy and HttpHost
     * builders parse it with Integer.valueOf.
     */
    public static final String PORT_DEFAULT = "80";
    
    /**
     * Single-attempt GET that returns the UTF-8 body, or null if getInputStream gives null. It
     * throws on a connect failure and on any code other than 200, including -1, unlike getNetData,
     * which reports -1 to getMethod so it can retry.
     */
    public static String getMethod2(String strPostUrl, String scook, Context context) throws Exception {
        String strReturn = null;
        try {
            // Fixed 800 ms pause before each request; an interruption is only printed and the
            // request still goes ahead.
            Thread.sleep(800);
        } catch (Exception e) {
            e.printStackTrace();
        }
        URL url = new URL(strPostUrl);
        boolean isCmwap = Utility.isCmwapNet(context);
        HttpURLConnection urlConnection = null;
        if (isCmwap) {
            // Under cmwap the request goes to the rewritten proxy URL with no Proxy object; the
            // real host is added later by setCmwapRequestHost2.
            url = new URL( getCmwapConnUrl2(strPostUrl, context));
            urlConnection = (HttpURLConnection) url.openConnection();
        } else {
            // Otherwise getUrlProxy may still supply a proxy, for example ctwap with Wi-Fi down,
            // or null for a direct connection.
            Proxy proxy = ConnectionUtil.getUrlProxy(context);
            if (proxy == null) {
                urlConnection = (HttpURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection(proxy);
            }
        }
        urlConnection.setConnectTimeout(30000);
        urlConnection.setReadTimeout(30000);
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoOutput(false);
        urlConnection.setDoInput(true);
        urlConnection.setRequestProperty("Content-type", "text/plain");
        if (scook != null) {
            urlConnection.setRequestProperty("SCOOKIE", scook);
        }
        // Headers have to be set before connect(), because HttpURLConnection rejects request
        // properties once it is connected.
        if (isCmwap) {
            ConnectionUtil.setCmwapRequestHost2(strPostUrl, urlConnection, context);
        }
        try {
            urlConnection.connect();
        } catch (Exception e) {
            e.printStackTrace();
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            throw new Exception("Socket connect exception_getMethod:" + e.getMessage());
        }
        int responseCode = urlConnection.getResponseCode();
        Log.i(TAG, "getMethod_HTTP response:" + responseCode + "  URL:" + strPostUrl);
        if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream body = urlConnection.getInputStream();
            if (body != null) {
                // The body grows by copying into a new exact-size array after every chunk of up to
                // 256 bytes: reads of 256, 256 and 100 bytes give arrays of 256, 512 and 612. The
                // loop stops when read returns -1 at end of stream.
                byte[] Data = new byte[256];
                byte[] totalData = new byte[0];
                int length = 0, totalLength = 0;
                do {
                    length = body.read(Data);
                    if (length > 0) {
                        totalLength += length;
                        byte[] temp = new byte[totalLength];
                        System.arraycopy(totalData, 0, temp, 0, totalData.length);
                        System.arraycopy(Data, 0, temp, totalData.length, length);
                        totalData = temp;
                    }
                } while (length > 0);
                // Decoding the whole body at once keeps a multi-byte UTF-8 character that was
                // split across two chunks intact.
                strReturn = new String(totalData, "UTF-8");
            }
            body.close();
        } else {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            throw new Exception("Url is:" + strPostUrl + " Server response code is:" + responseCode);
        }
        return strReturn;
    }

    /**
     * GET with one retry: it pauses 500 ms and calls getNetData, and if that returns the "respose
     * -1" marker it logs, pauses again and tries once more. Callers therefore get either the body
     * or null, while other failures propagate as exceptions from getNetData.
     */
    public static String getMethod(String strPostUrl, String scook, Context context) throws Exception {
        try {
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String strReturn = getNetData(strPostUrl, context, scook);
        if ("respose -1".equals(strReturn)) {
            
            ExpressLog.error(TAG, "getMethod retry!");
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            strReturn = getNetData(strPostUrl, context, scook);
        }
        // Turns a marker from the second try into null, so the marker is never returned as body
        // text.
        if ("respose -1".equals(strReturn)) {
            strReturn = null;
        }
        return strReturn;
    }
    
    /**
     * Performs a GET request and returns the body; returns "respose -1" when
     * the server gives no valid response code.
     * 
     * @param strPostUrl
     *            String
     * @param context
     *            Context
     * @param scook
     *            String
     * @return String
     * @throws Exception
     */
    private static String getNetData(String strPostUrl, Context context, String scook) throws Exception {
        String strReturn = null;
        URL url = null;
        InputStream body = null;
        byte[] Data = null;
        byte[] totalData = null;
        int length = 0, totalLength = 0;
        HttpURLConnection urlConnection = null;
        try {
            // Same connection setup as getMethod2, but with 20 s timeouts and cleanup in the
            // finally block.
            boolean isCmwap = Utility.isCmwapNet(context);
            if (isCmwap) {
                url = new URL(ConnectionUtil.getCmwapConnUrl2(strPostUrl, context));
                urlConnection = (HttpURLConnection) url.openConnection();
            } else {
                url = new URL(strPostUrl);
                Proxy proxy = ConnectionUtil.getUrlProxy(context);
                if (proxy == null) {
                    urlConnection = (HttpURLConnection) url.openConnection();
                } else {
                    urlConnection = (HttpURLConnection) url.openConnection(proxy);
                }
            }
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Content-type", "text/plain");
            if (scook != null) {
                urlConnection.setRequestProperty("SCOOKIE", scook);
            }
            if (isCmwap) {
                ConnectionUtil.setCmwapRequestHost2(strPostUrl, urlConnection, context);
            }
            urlConnection.connect();
            // getResponseCode gives -1 when the reply is not valid HTTP; that case returns the
            // marker instead of throwing, so getMethod can retry.
            int response = urlConnection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == response) {
                body = urlConnection.getInputStream();
                if (body != null) {
                    Data = new byte[256];
                    totalData = new byte[0];
                    length = 0;
                    totalLength = 0;
                    do {
                        length = body.read(Data);
                        if (length > 0) {
                            totalLength += length;
                            byte[] temp = new byte[totalLength];
                            System.arraycopy(totalData, 0, temp, 0, totalData.length);
                            System.arraycopy(Data, 0, temp, totalData.length, length);
                            totalData = temp;
                        }
                    } while (length > 0);
                    strReturn = new String(totalData, "UTF-8");
                    totalData = null;
                }
                body.close();
            } else if (response == -1) {
                strReturn = "respose -1";
            } else {
                // This exception is caught just below and rethrown with the getMethodTry_Socket
                // prefix, so callers see every failure, non-OK codes included, under that message.
                throw new Exception("getMethodTry_Url is " + strPostUrl + " Server response code is:" + response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("getMethodTry_Socket connect exception_getMethod:" + Utility2_1.getErrorInfo(e));
        } finally {
            // Runs on success and on failure alike, so the connection is released after the body
            // has been read or the error raised.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return strReturn;
    }

    /**
     * POST of URL-encoded form pairs in UTF-8 with the SCOOKIE header, sent through
     * DefaultHttpClient and routed via getPostProxy when a proxy applies. It returns the body
     * joined by convertStreamToString; a non-200 status or any other failure is rethrown wrapped
     * in a new Exception.
     */
    public static String postMethod(String strPostUrl, String scook, ArrayList<BasicNameValuePair> postData, Context context) throws Exception {
        StringBuilder rtn = new StringBuilder();
        HttpEntity httpEntity = null;
        InputStream is = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // The proxy has to be on the client's parameters before execute, so the request route
            // picks it up.
            setCmwapProxy(httpClient, context);
            HttpPost httpPost = new HttpPost(strPostUrl);
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, "UTF-8");
            httpPost.setHeader("SCOOKIE", scook);
            httpPost.setEntity(entity);
            
            HttpResponse httpResponse = httpClient.execute(httpPost);
            Log.i(TAG, "HTTP response postMethod:" + httpResponse.getStatusLine().getStatusCode());
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                rtn.append("-1");
                throw new Exception("Server response code is:" + httpResponse.getStatusLine().getStatusCode() + " getReasonPhrase = " + httpResponse.getStatusLine().getReasonPhrase());
            } else {
                httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
                rtn.append(convertStreamToString(is));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e);
        }
        return rtn.toString();
    }

    /**
     * Reads the stream line by line in the platform default charset and joins the lines without
     * their terminators, so "a", a newline and "b" give "ab". An IOException stops reading and
     * returns what was read so far, and the stream is closed in every case.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Adds a fixed X-Online-Host header and an Accept header to the given connection and returns
     * the same object for chaining. It only takes effect if called before the connection connects.
     */
    public static HttpURLConnection cmwapModify(HttpURLConnection urlconn) {
        urlconn.setRequestProperty("X-Online-Host", "wap.sohu.com");
        urlconn.setRequestProperty("Accept", "*/*");
        return urlconn;
    }

    /**
     * Fetches a page directly, with no proxy and a 60 s connect timeout, and decodes the body with
     * FileUtil.toString as utf-8. It returns null for any non-200 code or any exception.
     */
    public static String pageUrlToString(String webpageUrl) {
        String page = null;
        try {
            URL myURL = new URL(webpageUrl);
            HttpURLConnection connection = (HttpURLConnection) myURL.openConnection();
            connection.setConnectTimeout(60 * 1000);
            connection.setDoInput(true);
            connection.connect();
            int state = connection.getResponseCode();
            if (state == HttpStatus.SC_OK) {
                InputStream input = connection.getInputStream();
                page = FileUtil.toString(input, "utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return page;
    }

    /** network */
    public static final class CONNECTION_STATE {
        /**
         * Lowercase network type names. getConnectState returns literals equal to WIFI and
         * UNKNOWN, and getNetType returns WIFI or the raw APN extra info.
         */
        public static final String CMWAP = "cmwap";
        public static final String CMNET = "cmnet";
        public static final String CTNET = "ctnet";
        public static final String CTWAP = "ctwap";
        public static final String UNNET = "unnet";
        public static final String UNWAP = "unwap";
        public static final String WIFI = "wifi";
        public static final String UNKNOWN = "unknown";
    }

    /**
     * Determine whether network connects
     * 
     * @param context
     *            Context
     * @return true if already connect to internet ; false if not
     */
    public static boolean isConnected(Context context) {
        // Starts true, so the result stays true when either NetworkInfo is null or the lookup
        // throws. It becomes false only when both Wi-Fi and mobile info are present and neither is
        // connected or connecting.
        boolean isOk = true;
        try {
            ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (null != wifiNetInfo && !wifiNetInfo.isConnectedOrConnecting()) {
                if (null != mobNetInfo && !mobNetInfo.isConnectedOrConnecting()) {
                    isOk = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOk;
    }

    /**
     * judge using what type of network
     * 
     * @param context
     *            Context
     * @return string
     */
    public static String getNetType(Context context) {
        // Returns and records in PersonalPreference the detected type: WIFI, or for mobile the APN
        // extra info, which may be null. WIFI is returned when neither is connected.
        String netType = CONNECTION_STATE.WIFI;
        try {
            ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (null != wifiNetInfo && wifiNetInfo.isConnectedOrConnecting()) {
                Log.i(TAG, "WIFI Network State : Connected");
                // Wi-Fi takes priority: when both networks are up, only this branch runs, and it
                // writes a log entry as well as the preference.
                LogManager.getInstance(context.getApplicationContext()).writeLogInfo(LogManager.TYPE_OPTIONS, LogManager.ID_WIFI, "Network type is wifi!");
                PersonalPreference.getInstance(context).setCurrentNetType(CONNECTION_STATE.WIFI);
            } else if (null != mobNetInfo && mobNetInfo.isConnectedOrConnecting()) {
                Log.i(TAG, "Mobile Network State : Connected" + mobNetInfo.getExtraInfo());
                // The extra info is stored exactly as reported, not mapped to a CONNECTION_STATE
                // value.
                netType = mobNetInfo.getExtraInfo();
                PersonalPreference.getInstance(context).setCurrentNetType(netType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return netType;
    }

    /**
     * Returns an empty string when the ConnectivityManager lookup throws.
     */
    public static String getConnectState(Context context) {
        String state = "";
        try {
            ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // With Wi-Fi down this returns the mobile extra info when mobile is up, else "unknown".
            // A null Wi-Fi info yields "wifi".
            if (null != wifiNetInfo && !wifiNetInfo.isConnectedOrConnecting()) {
                if (null != mobNetInfo && mobNetInfo.isConnectedOrConnecting()) {
                    state = mobNetInfo.getExtraInfo();
                } else {
                    state = "unknown";
                }
            } else {
                state = "wifi";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Sets the client's default proxy route from getPostProxy; when there is no WAP APN, the
     * client is left unchanged.
     */
    public static void setCmwapProxy(DefaultHttpClient httpClient, Context context) {
        HttpHost proxy = getPostProxy(context);
        if (proxy != null) {
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
    }

    /**
     * Only when Utility.isCmwapNet is true, rewrites the URL to the PROXY_OTHER host on
     * PORT_DEFAULT followed by Utility.parseURLPath of the URL; otherwise the URL is returned as
     * given.
     */
    public static String getCmwapConnUrl(String strUrl, Context context) {
        String url = strUrl;
        if (Utility.isCmwapNet(context)) {
            url = "http://" + PROXY_OTHER + ":" + PORT_DEFAULT + "/" + Utility.parseURLPath(strUrl);
        }
        return url;
    }

    /**
     * Same rewrite without the cmwap check; getMethod2 and getNetData call it only after checking
     * Utility.isCmwapNet themselves.
     */
    public static String getCmwapConnUrl2(String strUrl, Context context) {
        return "http://" + PROXY_OTHER + ":" + PORT_DEFAULT + "/" + Utility.parseURLPath(strUrl);
    }

    /**
     * mobile network setCmwapRequestHost
     * 
     * @param spath
     * @param connection
     */
    public static void setCmwapRequestHost(String spath, HttpURLConnection connection, Context context) {
        // Sends the original domain, which the rewritten URL no longer contains, in X-online-Host,
        // and does so only under cmwap.
        if (Utility.isCmwapNet(context)) {
            String sdomain = Utility.parseURLDomain(spath);
            connection.setRequestProperty("User-Agent", "Android Sohu News");
            connection.setRequestProperty("X-online-Host", sdomain);
            connection.setRequestProperty("Accept", "*/*");
        }
    }

    /**
     * Unconditional form of setCmwapRequestHost, used by getMethod2 and getNetData after their own
     * cmwap check.
     */
    public static void setCmwapRequestHost2(String spath, HttpURLConnection connection, Context context) {
        String sdomain = Utility.parseURLDomain(spath);
        connection.setRequestProperty("User-Agent", "Android Sohu News");
        connection.setRequestProperty("X-online-Host", sdomain);
        connection.setRequestProperty("Accept", "*/*");
    }

    /**
     * get proxy for http url
     * 
     * @param context
     * @return
     */
    public static Proxy getUrlProxy(Context context) {
        Proxy proxyInfo = null;
        String[] strProxyHost = getProxyInfo(context);
        if (strProxyHost != null) {
            // The port is parsed from the string pair; getProxyInfo only ever puts PORT_DEFAULT
            // there.
            proxyInfo = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(strProxyHost[0], Integer.valueOf(strProxyHost[1])));
        }
        return proxyInfo;
    }

    public static Proxy getUrlProxyForDownload(Context context) {
        Proxy proxyInfo = null;
        String[] strProxyHost = getProxyInfo(context);
        if (strProxyHost != null) {
            // Under ctwap no proxy is returned, so downloads connect directly even though
            // getUrlProxy would use PROXY_CTWAP.
            if (!PROXY_CTWAP.equals(strProxyHost[0])) {
                proxyInfo = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(strProxyHost[0], Integer.valueOf(strProxyHost[1])));
            }
        }
        return proxyInfo;
    }

    /**
     * 获得 post proxy
     * 
     * @param context
     * @return
     */
    public static HttpHost getPostProxy(Context context) {
        HttpHost proxyInfo = null;
        String[] strProxyHost = getProxyInfo(context);
        if (strProxyHost != null) {
            // Same host and port as getUrlProxy, wrapped as an Apache HttpHost for
            // DefaultHttpClient.
            proxyInfo = new HttpHost(strProxyHost[0], Integer.valueOf(strProxyHost[1]));
        }
        return proxyInfo;
    }

    /**
     * 取得proxy信息
     * 
     * @param context
     * @return
     */
    public static String[] getProxyInfo(Context context) {
        // Returns a two-element host and port array only when Wi-Fi is absent or down and the
        // mobile extra info names a WAP APN, compared ignoring case: cmwap, uniwap or 3gwap give
        // PROXY_OTHER, and ctwap gives PROXY_CTWAP. Whether mobile is connected is not checked.
        // Any other APN, a null extra info or an exception yields null, meaning no proxy.
        String[] proxy = null;
        try {
            ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetInfo == null || !wifiNetInfo.isConnectedOrConnecting()) {
                NetworkInfo mobNetInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobNetInfo != null) {
                    String mobNetState = mobNetInfo.getExtraInfo();
                    if (null != mobNetState) {
                        /* cmwap、uniwap、3gwap */
                        if (mobNetState.equalsIgnoreCase("cmwap") || mobNetState.equalsIgnoreCase("uniwap") || mobNetState.equalsIgnoreCase("3gwap")) {
                            proxy = new String[2];
                            proxy[0] = PROXY_OTHER;
                            proxy[1] = PORT_DEFAULT;
                        } else if (mobNetState.equalsIgnoreCase("ctwap")) {
                            proxy = new String[2];
                            proxy[0] = PROXY_CTWAP;
                            proxy[1] = PORT_DEFAULT;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return proxy;
    }
    
    
}
