/*
 * Loads an HTML template and a CSS file from the app's assets and keeps both as strings in one
 * shared instance. getManager creates that instance on its first call and returns the same one
 * afterwards. getTemplate and getCss each read their asset only while the cached string is null,
 * so once a value is cached, the file name passed on later calls has no effect.
 */
package com.sohu.newsclientyouthdigest.news;

import android.content.Context;

import com.sohu.newsclientyouthdigest.comm.ExpressLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TempManager {
	public static final String TEMP_NAME = "template.htm";
	public static final String CSS_NAME = "template.css";
	private static TempManager tempManager = null;
	private String mTemplate = null;
	private String mCss = null;
	
	public static TempManager getManager(){
		if(tempManager == null){
			tempManager = new TempManager();
		}
		ExpressLog.out("TempManager", "tempManager:"+tempManager.toString());
		return tempManager;
	}
	
	private TempManager(){
	}
	
	/**
	 * Copies the asset into memory in 256-byte chunks, writing only the len bytes each read
	 * returned, then decodes the result with the platform's default charset. If opening or reading
	 * throws, the stack trace is printed and whatever bytes were collected, possibly none, become
	 * the returned string.
	 */
	private String readAssetsFile(Context context,String assetsFileName){
		ByteArrayOutputStream bos = null;
		InputStream in = null;
		try{
			bos = new ByteArrayOutputStream();
			in = context.getApplicationContext().getAssets().open(assetsFileName);
			byte[] buffer = new byte[256];
			int len = 0;
			while((len = in.read(buffer))!= -1){
				bos.write(buffer, 0, len);
				buffer = new byte[256];
			}
			buffer = null;
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			try{
				if(bos != null){
					bos.close();
				}
				if(in != null){
					in.close();
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		return bos != null ? new String(bos.toByteArray()) : null;
	}
	
	public String getTemplate(Context context,String assetsFileName){
		if(mTemplate == null){
			mTemplate = readAssetsFile(context,assetsFileName);
		}
		ExpressLog.out("TempManager","mTmeplate:"+mTemplate.hashCode());
		return mTemplate;
	}
	
	public String getCss(Context context,String CssFileName){
		if(mCss == null){
			mCss = readAssetsFile(context,CssFileName);
		}
		ExpressLog.out("TempManager","mCss:"+mCss.hashCode());
		return mCss;
	}
}
