package com.sohu.newsclientyouthdigest.comm;

import android.app.Activity;
import android.app.Application;

import com.sohu.newsclientyouthdigest.util.Utility;

import java.util.Collections;
import java.util.LinkedList;

/**
 * Application that tracks open activities and caches the channel number.
 */
public class NewsApp extends Application {
	
	private LinkedList<Activity> activityList = new LinkedList<Activity>();
	private static NewsApp instance = null;
	
	/**<h2>渠道号</h2>*/
	private static String mChannel = "";
	
	/**
	 * 返回NewsApp实例
	 * 
	 * @return
	 */
	public static NewsApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set first, because loadChannel and getInstance rely on it.
		instance = this;
		NmsUtils.init();
		
		/**<h2>加载渠道号</h2>*/
		loadChannel();
		
		try {
			//获取NetType.为保证异常不影响当前进程。故try封装
			Utility2_1.setCurNetType(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		/**   异常捕获 */
		Thread.setDefaultUncaughtExceptionHandler(SohuExceptionHandler.getInstance());
		ExpressLog.out("NewsApp", "!!!NewsApp_onCreate!!!");
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		// 程序终止的时候执行
		activityList.clear();/**等待回收*/
		// After this, addActivity hits a null list; canKillProcess treats null as empty.
		activityList = null;
	}

	/***
	 * 获取标识
	 * 是否可以kill 进程
	 */
	public boolean canKillProcess(){
		return (activityList == null || activityList.size() == 0);
	}
	
	/**
	 * 加入activity
	 * 
	 * @param currActivity	更新的activity
	 */
	public void addActivity(Activity currActivity){
		try {
			activityList.add(currActivity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 移除已销毁的activity
	 * 
	 * @param currActivity	销毁的activity
	 */
	public void removeActivity(Activity currActivity){
		// Every copy goes: the reader adds itself again for each notification it opens.
		activityList.removeAll(Collections.singleton(currActivity));
	}
	
	/**
	 * kill掉所有激活的activity
	 * 
	 */
	public void exitAllActivity(){
		for(Activity activity : activityList){
			try {
				activity.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		activityList.clear();
		// A new list, not null, so activities opened afterwards are tracked again.
		activityList = new LinkedList<Activity>();
	}

	/**
	 * 
	 * @Title: loadChannel
	 * @Description: 加载渠道号，已加载时直接返回
	 * @return
	 */
	public static String loadChannel() {
		// Queried again while still empty, so a failed first lookup is retried next time.
		if(mChannel == null || "".equals(mChannel))
			mChannel = Utility.getChannelNum(instance);
		
		return mChannel;
	}
	
	
}
