/*
 * Builds one shared, thread-safe DefaultHttpClient in the static initializer and wraps it with
 * request builders and body readers. Callers build a GET or POST with a make*Request method and
 * run it with executeOnce (one try) or executeRetryable (up to four tries). They then read the
 * body with getResponseContentBytes or getResponseContentString; the get*, post* and getImage
 * helpers chain these three steps. Failures are logged and turned into null rather than
 * exceptions, and a body is returned only for status 200. setProxy and close act on the shared
 * client, so they affect every later request from any caller.
 */
package com.sohu.newsclientyouthdigest.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.sohu.newsclientyouthdigest.comm.NmsUtils;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * http client 工具类
 * 
 */
public final class NetHttpClientUtils {
	/**
	 * Socket buffer size in bytes, passed to the connection parameters.
	 */
	private static final int BUFFER_SIZE = 8192;
	/**
	 * Connect timeout in milliseconds, that is 20 seconds.
	 */
	private static final int mConnectionTimeout = 20000;
	/**
	 * Read timeout in milliseconds: 60 seconds without data on an open socket aborts the request.
	 */
	private static final int mSoTimeout = 60000;
	private static final String TAG = NetHttpClientUtils.class.getSimpleName();

	/**
	 * Sent as the User-Agent header on every request made by the shared client.
	 */
	private static String userAgentString = "Android Sohu News";

	/**
	 * Set once by init; every request, and also setProxy and close, go through this single
	 * instance.
	 */
	private static DefaultHttpClient client = null;

	/**
	 * Milliseconds a request waits for a free pooled connection before failing.
	 */
	public static final int WAIT_TIMEOUT = 60 * 1000;
	/**
	 * Pool limits: at most 20 connections in total and 10 to any one route, so an eleventh
	 * concurrent request to the same host waits up to WAIT_TIMEOUT.
	 */
	public static final int MAX_TOTAL_CONNECTIONS = 20;
	public static final int MAX_ROUTE_CONNECTIONS = 10;

	/**
	 * The private constructor blocks instantiation; all state lives in the static fields.
	 */
	private NetHttpClientUtils() {

	}

	static {
		// Runs once when the class is first used, so client is built before any static method can
		// use it.
		init();
	}

	/**
	 * 初始化HttpClient
	 */
	private static void init() {
		HttpParams mHttpParams = new BasicHttpParams();

		// Skipping the stale check saves a probe before a pooled connection is reused. A
		// connection the server has already closed then fails on use, which executeOnce reports as
		// null.
		HttpConnectionParams.setStaleCheckingEnabled(mHttpParams, false);
		HttpConnectionParams.setConnectionTimeout(mHttpParams,
				mConnectionTimeout);
		HttpConnectionParams.setSoTimeout(mHttpParams, mSoTimeout);
		HttpConnectionParams.setSocketBufferSize(mHttpParams, BUFFER_SIZE);
		HttpProtocolParams.setUserAgent(mHttpParams, userAgentString);

		// Redirect responses are followed automatically, so callers only see the final response.
		HttpClientParams.setRedirecting(mHttpParams, true);

		ConnManagerParams.setMaxTotalConnections(mHttpParams,
				MAX_TOTAL_CONNECTIONS);
		ConnManagerParams.setTimeout(mHttpParams, WAIT_TIMEOUT);
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(
				MAX_ROUTE_CONNECTIONS);
		ConnManagerParams.setMaxConnectionsPerRoute(mHttpParams, connPerRoute);

		// 仅注册HTTP模式
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only the http scheme on default port 80 is registered, so an https URL fails inside
		// executeOnce and yields null.
		PlainSocketFactory sf = PlainSocketFactory.getSocketFactory();
		Scheme httpScheme = new Scheme("http", sf, 80);
		schemeRegistry.register(httpScheme);

		// 使用线程安全的连接管理来创建HttpClient
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				mHttpParams, schemeRegistry);
		// The thread-safe manager lets tasks on different threads share this client and its
		// connection pool.
		client = new DefaultHttpClient(conMgr, mHttpParams);

		// 提前认证
		HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {
			// Runs before each request is sent. If no auth scheme is chosen yet and the context's
			// credentials provider holds credentials for the target's host and port, Basic auth is
			// set up at once. The Authorization header then goes out on the first request instead
			// of after a 401 challenge.
			public void process(final HttpRequest request,
					final HttpContext context) throws HttpException,
					IOException {
				AuthState authState = (AuthState) context
						.getAttribute(ClientContext.TARGET_AUTH_STATE);
				CredentialsProvider credsProvider = (CredentialsProvider) context
						.getAttribute(ClientContext.CREDS_PROVIDER);
				HttpHost targetHost = (HttpHost) context
						.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				// If not auth scheme has been initialized yet
				if (authState.getAuthScheme() == null) {
					AuthScope authScope = new AuthScope(
							targetHost.getHostName(), targetHost.getPort());
					// Obtain credentials matching the target host
					Credentials creds = credsProvider.getCredentials(authScope);
					// If found, generate BasicScheme preemptively
					if (creds != null) {
						authState.setAuthScheme(new BasicScheme());
						authState.setCredentials(creds);
					}
				}
			}
		};
		// Index 0 sets the auth state before the client's own interceptors run, including the one
		// that writes the Authorization header.
		client.addRequestInterceptor(preemptiveAuth, 0);
		// No credentials are built in: the interceptor sends only those registered for the target host.
	}

	/**
	 * Runs the request once and turns every exception, and OutOfMemoryError, into a log line and a
	 * null result, so callers must check for null rather than catch. The finally block prunes
	 * expired pooled connections after every call, whether it succeeded or not.
	 */
	public static HttpResponse executeOnce(HttpUriRequest request) {
		HttpResponse response = null;

		try {
			response = client.execute(request);
		} catch (IllegalArgumentException e) {
			NmsUtils.error(TAG,"execute http request exception:" + Utility2_1.getErrorInfo(e));
		} catch (UnsupportedEncodingException e) {
			NmsUtils.error(TAG,"execute http request exception:" + Utility2_1.getErrorInfo(e));
		} catch (OutOfMemoryError e) {
			NmsUtils.error(TAG,"execute http request exception:" + Utility2_1.getErrorInfo(e));
		} catch (NullPointerException e) {
			NmsUtils.error(TAG,"execute http request exception:" + Utility2_1.getErrorInfo(e));
		} catch (UnknownHostException e) {
			NmsUtils.error(TAG,"execute http request exception:" + Utility2_1.getErrorInfo(e));
		} catch (ClientProtocolException e) {
			NmsUtils.error(TAG,"execute http request exception:" + Utility2_1.getErrorInfo(e));
		} catch (SocketTimeoutException e) {
			NmsUtils.error(TAG,"execute http request exception:" + Utility2_1.getErrorInfo(e));
		} catch (IOException e) {
			NmsUtils.error(TAG,"execute http request exception:" + Utility2_1.getErrorInfo(e));
		} catch(Exception e) {
			NmsUtils.error(TAG,"execute http request exception:" + Utility2_1.getErrorInfo(e));
		}
		finally {
			ClientConnectionManager connctManager = client
					.getConnectionManager();
			if (null != connctManager)
				connctManager.closeExpiredConnections();
		}

		return response;
	}

	/**
	 * 执行一个http请求，得不到响应时最多尝试4次，仍失败则返回null
	 * 
	 * @param request
	 * @return
	 */
	private static HttpResponse executeRetryable(
			HttpUriRequest request) {
		HttpResponse response = null;
		int RETRY_TIMES = 3;
		// RETRY_TIMES counts 3, 2, 1, 0, so executeOnce runs up to four times back to back with no
		// pause. The first non-null response returns at once; four nulls in a row give null. The
		// catch logs only on the last pass.
		while (RETRY_TIMES >= 0) {
			try {
				response = executeOnce(request);
				if (response != null)
					return response;
			} catch (Exception e) {
				if (RETRY_TIMES == 0) {
					NmsUtils.error(TAG,"execute retryable exception:" + Utility2_1.getErrorInfo(e));
				}
			}

			--RETRY_TIMES;
		}

		return response;
	}

	/**
	 * Advertises gzip and deflate, but getResponseContentBytes unwraps only a Content-Encoding of
	 * exactly "gzip"; any other encoding is returned as received.
	 */
	public static HttpGet makeGetRequest(String sUrl) {
		HttpGet request = new HttpGet(sUrl);
		request.addHeader("Accept-Encoding", "gzip, deflate");
		request.addHeader("Connection", "Keep-Alive");
		request.addHeader("Content-Encoding", "UTF-8");
		request.addHeader("Content-type", "text/plain");
		return request;
	}

	/**
	 * Sends no Accept-Encoding, so the entity that getResponseEntity returns can be read as the
	 * server sends it, with no gzip to unwrap.
	 */
	public static HttpGet makeGetRequestWithOutGZIP(String sUrl) {
		HttpGet request = new HttpGet(sUrl);
		request.addHeader("Connection", "Keep-Alive");
		return request;
	}

	public static HttpPost makePostRequest(String sUrl) {

		HttpPost request = new HttpPost(sUrl);
		request.addHeader("Accept-Encoding", "gzip, deflate");
		request.addHeader("Connection", "Keep-Alive");

		return request;
	}

	/**
	 * Caller headers are added after the two defaults with addHeader, so a duplicate name is sent
	 * twice rather than replaced. A null map or a null entity is skipped.
	 */
	public static HttpPost makePostRequest(String sUrl, HttpEntity entity,
			Map<String, String> headers) {
		HttpPost request = new HttpPost(sUrl);
		request.addHeader("Accept-Encoding", "gzip, deflate");
		request.addHeader("Connection", "Keep-Alive");

		if (headers != null) {
			for (Entry<String, String> entry : headers.entrySet()) {
				String fieldName = entry.getKey();
				String value = entry.getValue();
				request.addHeader(fieldName, value);
			}
		}

		if (null != entity)
			request.setEntity(entity);

		return request;
	}

	/**
	 * Sets the default proxy in the shared client's parameters, so it applies to all later
	 * requests from every caller.
	 */
	public static void setProxy(HttpHost proxy) {
		client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
	}

	/**
	 * get the string str
	 * 
	 * @param response
	 * @return
	 */
	public static String getResponseContentString(HttpResponse response) {
		// Returns the 200 body decoded as UTF-8. It returns null when there is no response, the
		// status is not 200 or the body could not be read. It returns an empty string only when
		// getResponseContentBytes itself throws, for example on a response with no entity.
		String str = null;
		try {
			byte[] contentBytes = getResponseContentBytes(response);
			if (null != contentBytes) {
				try {
					str = new String(contentBytes, "UTF-8");
				} catch (Exception e) {
					Log.i("HttpRequest ", e.toString());
				}
				contentBytes = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			NmsUtils.error(TAG,"getResponseContentString exception:" + Utility2_1.getErrorInfo(e));
			str = "";
		}

		return str;
	}

	/**
	 * get the byte[] from HttpResponse
	 * 
	 * @param response
	 * @return
	 */
	public static byte[] getResponseContentBytes(HttpResponse response) {
		// A null response gives null. A non-streaming entity is never read, so content stays null.
		// A streaming body is wrapped in GZIPInputStream when Content-Encoding is exactly "gzip"
		// and copied into memory 1 KB at a time; any read error is logged and leaves content null.
		// Example: a 404 with an HTML body is logged, read in full and then discarded, so the
		// result is null.
		if (null == response)
			return null;
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			String errorinfo = "Http request error code:" + statusCode;
			NmsUtils.error(TAG, errorinfo);
		}

		byte[] content = null;

		HttpEntity entity = response.getEntity();
		ByteArrayOutputStream outstream = null;
		InputStream inputstream = null;
		if (entity.isStreaming()) {
			Header encodingHeader = response.getFirstHeader("Content-Encoding");
			try {
				InputStream httpInstream = null;
				if (encodingHeader != null
						&& encodingHeader.getValue().equals("gzip")) {
					httpInstream = entity.getContent();

					inputstream = new GZIPInputStream(httpInstream);
				} else
					inputstream = entity.getContent();
				byte[] temp = new byte[1024];
				int l = 0;
				outstream = new ByteArrayOutputStream();
				while ((l = inputstream.read(temp, 0, 1024)) != -1)
					outstream.write(temp, 0, l);
				content = outstream.toByteArray();
			} catch (Exception e) {
				Log.i("HttpRequest", e.toString());
			} finally {
				// Closing the GZIPInputStream wrapper also closes the entity stream beneath it.
				if (null != inputstream)
					try {
						inputstream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				inputstream = null;
				if (null != outstream)
					try {
						outstream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				outstream = null;
			}

		}

		// The body is read in any case so that the connection goes back to the pool; only a 200 gives content.
		return statusCode == HttpStatus.SC_OK ? content : null;
	}

	/**
	 * These helpers chain builder, executor and reader: the plain ones try once, the WithRetry
	 * ones up to four times.
	 */
	public static byte[] getBytes(String sUrl) {
		return getResponseContentBytes(executeOnce(makeGetRequest(sUrl)));
	}

	public static byte[] getBytesWithRetry(String sUrl) {
		return getResponseContentBytes(executeRetryable(makeGetRequest(sUrl)));
	}

	public static String getString(String sUrl) {
		return getResponseContentString(executeOnce(makeGetRequest(sUrl)));
	}

	public static String getStringWithRetry(String sUrl) {
		return getResponseContentString(executeRetryable(makeGetRequest(sUrl)));
	}

	/**
	 * Returns the entity unread, whatever the status code, or null when no response came back.
	 */
	public static HttpEntity getResponseEntity(String sUrl) {
		HttpResponse response = executeOnce(makeGetRequestWithOutGZIP(sUrl));
		return null == response ? null : response.getEntity();
	}

	public static HttpEntity getResponseEntityWithRetry(String sUrl) {
		HttpResponse response = executeRetryable(makeGetRequestWithOutGZIP(sUrl));
		return null == response ? null : response.getEntity();
	}

	public static String post(String sUrl) {
		return getResponseContentString(executeOnce(makePostRequest(sUrl)));
	}

	public static String post(String sUrl, HttpEntity entity,
			Map<String, String> headers) {
		return getResponseContentString(executeOnce(makePostRequest(sUrl,
				entity, headers)));
	}

	public static String postWithRetry(String sUrl) {
		return getResponseContentString(executeRetryable(makePostRequest(sUrl)));
	}

	public static String postWithRetry(String sUrl, HttpEntity entity,
			Map<String, String> headers) {
		return getResponseContentString(executeRetryable(makePostRequest(sUrl,
				entity, headers)));
	}

	/**
	 * Shuts down the shared connection manager. init runs only from the static initializer, so the
	 * client is not rebuilt afterwards.
	 */
	public static void close() {
		// 关闭所有打开的链接
		client.getConnectionManager().shutdown();
	}

	/**
	 * 下载图片
	 * 
	 * @param sUrl
	 * @return
	 */
	public static Bitmap getImage(String sUrl) throws Exception {
		// getBytes returns null on a failure or a non-200 status, in which case b.length throws
		// NullPointerException to the caller. Bytes that are not a decodable image give a null
		// Bitmap.
		byte[] b = getBytes(sUrl);

		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/**
	 * post data
	 * 
	 * @param sUrl
	 * @param params
	 * @return
	 */
	public String post(String sUrl, List<NameValuePair> params) throws Exception {

		// Encodes the pairs as a UTF-8 form body and sends it once through executeOnce, with only
		// the default headers.
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		return post(sUrl, entity, null);

	}
}
