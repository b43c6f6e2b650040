/*
 * Fetches one BaseEntity's URL with a GET through NetHttpClientUtils on whatever thread calls run.
 * A 200 body becomes a UTF-8 string, a byte array or a cached file path, depending on the entity
 * type. The entity is then handed to the IEventListener through a Handler. run adds the client ID
 * to non-image URLs and calls executeTask; on any exception it calls executeTask once more, and
 * only reports ERROR if that also fails. The Handler is created together with the task, so it
 * binds to the Looper of the constructing thread, and that thread must have one.
 */
package com.sohu.newsclientyouthdigest.net;

import android.os.Handler;
import android.os.Message;

import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.comm.NewsApp;
import com.sohu.newsclientyouthdigest.comm.NmsUtils;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityStatus;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityType;
import com.sohu.newsclientyouthdigest.util.Base64;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class NetHttpClientTask implements Runnable{

	private BaseEntity entity;
	private IEventListener listener;
	private final static String TAG = NetHttpClientTask.class.getSimpleName();

	public NetHttpClientTask(BaseEntity entity, IEventListener listener) {
		super();
		this.entity = entity;
		this.listener = listener;
	}

	/**
	 * Image URLs are matched by suffix alone, so "a.jpg?x=1" still gets p1 appended. A failed
	 * first attempt, including a non-200 status or a null response, costs exactly one more full
	 * request; ERROR is posted only when that second attempt also throws.
	 */
	public void run() {
		long startTime = System.currentTimeMillis();
		NmsUtils.trace(TAG,"execute task start time is: "+ startTime);
		String sUrl = entity.getBaseUrl();
		
		try {
			if (!sUrl.endsWith(".png") && !sUrl.endsWith(".jpg")
					&& !sUrl.endsWith(".bmp")
					&& !sUrl.endsWith(".gif")) {
				sUrl = appendUserId(sUrl);
			}
			executeTask(sUrl);
		} catch (Exception e) {
			e.printStackTrace();
			NmsUtils.error(TAG,"execute http request exception:"+ Utility2_1.getErrorInfo(e));
			try {
				executeTask(sUrl);
			} catch (Exception ex) {
				ex.printStackTrace();
				NmsUtils.error(TAG,"execute http request try again exception:"+ Utility2_1.getErrorInfo(ex));
				mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
			}
		}
		
		NmsUtils.trace(TAG,"execute task finish time is: "
						+ (System.currentTimeMillis() - startTime));
	}

	/**
	 * executeOnce returns null instead of throwing, so a network failure shows up here as a
	 * NullPointerException on getStatusLine, which is wrapped and rethrown so that run can retry.
	 * Any status other than 200 is thrown too. Empty XML or image bodies post ERROR and return
	 * without throwing, so they are not retried; an unknown entity type is only logged and neither
	 * listener method is called.
	 */
	private void executeTask(String sUrl) throws Exception {
		HttpGet request = NetHttpClientUtils.makeGetRequest(sUrl);
		HttpResponse response = NetHttpClientUtils.executeOnce(request);
		int statusCode = -1;
		try {
			statusCode = response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			e.printStackTrace();
			NmsUtils.error(TAG,"get response status code error:" + Utility2_1.getErrorInfo(e));
			throw new Exception(e);
		}
		switch(statusCode) {
		case HttpStatus.SC_OK:
			int entityType = entity.getEntityType();
			byte data[] = null;
			// Type 4 reads the body itself in cacheFile.
			if (entityType != EntityType.TYPE_FILE)
				data = NetHttpClientUtils.getResponseContentBytes(response);
			switch (entityType) {
			case EntityType.TYPE_XML:
				if (data == null || data.length == 0)
				{
					entity.setObject("Get xml data error!");
					mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
					NmsUtils.error(TAG,"getData2 error data1 isEmpty!");
					return;
				}
				entity.setObject(new String(data, "UTF-8"));
				mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.FINISHED, entity));
				data = null;
				break;
			case EntityType.TYPE_IMG:
				if (data == null || data.length == 0)
				{
					entity.setObject("Get image data error!");
					mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.ERROR, entity));
					NmsUtils.error(TAG,"getData error data1 isEmpty!");
					return;
				}
				entity.setObject(data);
				mHandler.sendMessage(mHandler.obtainMessage(EntityStatus.FINISHED, entity));
				data = null;
				break;
			case EntityType.TYPE_FILE:
				String path = cacheFile(response.getEntity().getContent());
				entity.setObject(path);
				mHandler.sendMessage(mHandler.obtainMessage(null == path ? EntityStatus.ERROR : EntityStatus.FINISHED, entity));
				break;
			default:
				NmsUtils.error(TAG,"entity type unknown,type:"+ entityType);
				break;
			}
			break;
		default:
			throw new Exception("HttpStatus is " + statusCode + " Exception!");
		}
	}
	
	/**
	 * Streams the body in 256-byte chunks into the file named by the entity's cache path and cache
	 * file name, overwriting any existing file. A failure to open or write returns null, which
	 * executeTask reports as ERROR; the output stream is closed in every case.
	 */
	private String cacheFile(InputStream inputS)
	{	
		byte[] buffer = null;
		FileOutputStream fos = null;
		String path = new File(entity.getCachePath(), entity.getCacheFileName()).getPath();
		int bytecount=0;
		try
		{
			fos = new FileOutputStream(path);
			buffer = new byte[256];
		    try {
				while((bytecount = inputS.read(buffer)) != -1){
					fos.write(buffer,0,bytecount);
					buffer = new byte[256];
				}
				buffer =null;	
			} catch (Exception e) {
				e.printStackTrace();
				path = null;
			}	
		}catch (Exception e) {
			e.printStackTrace();
			path = null;
		}finally{
			if(fos != null){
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
	 * handleMessage runs on the constructing thread's Looper, so listener callbacks run there
	 * rather than on the thread executing run. Each message carries the entity in obj, but the
	 * handler reads the task's own entity field.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EntityStatus.FINISHED:
				if (entity.getEntityType() == EntityType.TYPE_XML) {
					ExpressLog.out(TAG,
							"handleMessage_TYPE_XML:" + entity.getObject());
				}
				listener.onDataReady(entity);
				break;
			case EntityStatus.ERROR:
				listener.onDataError(entity);
				break;
			}
		}
	};

	// 附加用户ID参数
	private String appendUserId(String baseUrl) {
		try {

			String p1 = PersonalPreference.getInstance(NewsApp.getInstance()).getClientID();
			 if (p1 != null && !"".equals(p1) && !"0".equals(p1)) {
				String p1p = "p1=";
				p1 = new String(Base64.encode(p1.getBytes("utf-8")));
				p1 = URLEncoder.encode(p1, "utf-8");
				p1p = p1p + p1;

				if (!baseUrl.contains("?")) {

					baseUrl = baseUrl + "?" + p1p;
				} else {
					baseUrl = baseUrl + "&" + p1p;
				}
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return baseUrl;
	}
}
