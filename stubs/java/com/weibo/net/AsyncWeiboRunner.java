/*
 * Stand-in for the com.weibo.net library (no registry serves it): sends one microblog API request
 * on a background thread (HttpURLConnection, form-encoded parameters, header
 * "Authorization: OAuth2 <token>") and hands the answer to a RequestListener: the body on HTTP
 * 200, a WeiboException with the status and body otherwise, or the IOException. Own code,
 * written from this project's callers.
 */
package com.weibo.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class AsyncWeiboRunner {

	public interface RequestListener {
		void onComplete(String response);

		void onError(WeiboException e);

		void onIOException(IOException e);
	}

	private AccessToken accessToken;

	public AsyncWeiboRunner(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void request(final String url, final Map<String, String> params, final String httpMethod,
			final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(send(url, params, httpMethod));
				} catch (WeiboException e) {
					listener.onError(e);
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}

	private String send(String url, Map<String, String> params, String httpMethod)
			throws IOException, WeiboException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		boolean post = "POST".equals(httpMethod);
		HttpURLConnection conn = (HttpURLConnection) new URL(post || query.length() == 0 ? url
				: url + (url.contains("?") ? "&" : "?") + query).openConnection();
		try {
			conn.setRequestMethod(httpMethod);
			if (accessToken != null) {
				conn.setRequestProperty("Authorization", "OAuth2 " + accessToken.getToken());
			}
			if (post) {
				byte[] form = query.toString().getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(form);
				out.close();
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) != -1;) {
					buf.write(b, 0, n);
				}
				in.close();
			}
			if (status != HttpURLConnection.HTTP_OK) {
				throw new WeiboException(buf.toString("UTF-8"), status);
			}
			return buf.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
