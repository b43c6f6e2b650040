package com.sohu.newsclientyouthdigest.comm;

import android.content.Context;

public class SharedPrefs {
	public static final String EXPRESS_PREFS = "express_prefs";
	
	public static int getNewsChannelVer()
	{
		// Always returns 0, and the setter below stores nothing.
		return 0;
	}
	
	public static void setNewsChannelVer(String ver)
	{
		
	}

	public static boolean getFirstStart(Context context) {
		// Defaults to true, so a fresh install counts as a first start until setFirstStart(false)
		// is written.
		return context.getSharedPreferences(EXPRESS_PREFS,
				Context.MODE_PRIVATE).getBoolean("isFirstStart", true);
	}

	public static void setFirstStart(Context context, boolean isFirstStart) {
		// commit writes synchronously, so the flag is on disk before this returns.
		context.getSharedPreferences(EXPRESS_PREFS,
				Context.MODE_PRIVATE).edit().putBoolean("isFirstStart", isFirstStart).commit();
	}

	public static void setSubscribeOk(Context context, boolean isSubscribeOk) {
		context.getSharedPreferences(EXPRESS_PREFS,
				Context.MODE_PRIVATE).edit().putBoolean("isSubscribeOk", isSubscribeOk).commit();
	}
	
	public static boolean getSubscribeOk(Context context) {
		return context.getSharedPreferences(EXPRESS_PREFS,
				Context.MODE_PRIVATE).getBoolean("isSubscribeOk", false);
	}
}
