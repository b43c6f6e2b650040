/*
 * Gathers device details into one shared HandsetInfo record: a GPS or cell position, the protocol
 * version, IMEI, IMSI, operator name, screen size, app version, model, Android release and a build
 * ID resource string. getInstance must first be given a non-null Context. getSystemInfo then
 * queries system services through that Context and fills the single static HandsetInfo, so each
 * call overwrites and returns the same object.
 */
package com.sohu.newsclientyouthdigest.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.bean.HandsetInfo;

/**
 * 系统信息工具类。此类主要用于获取手机相关的
 * 系统信息
 */
public class SystemInfoUtil {
	/** 收集的手机相关系统信息 */
	private final static HandsetInfo handsetInfo = new HandsetInfo();
	/**
	 * Created once by getInstance; the Context from that first call is used by all later calls.
	 */
	private static SystemInfoUtil instance = null;
	/** 上下文 */
	private Context context;

	/**
	 * 获得地理位置信息，根据纬度,经度
	 * 
	 * @return 纬度,经度
	 */
	@SuppressWarnings("static-access")
	private String getLocation() {
		String loc ="";
		LocationManager mgr = (LocationManager) context
				.getSystemService(context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		// Asks only for enabled providers; a null or blank name means none is usable, so the
		// position stays empty.
		String best = mgr.getBestProvider(criteria, true);
		if (best != null && !"".equals(best.trim())) {
			Location location = mgr.getLastKnownLocation(best);
			if (location != null) {
				loc = location.getLatitude() + "," + location.getLongitude();
			}
		}

		// The G prefix marks a provider reading; with no fix the result is just "G", whose length
		// is 1.
		return "G" + loc;
	}

	/**
	 * 获得地理位置信息，基站信息
	 * 
	 * @return 地理位置
	 */
	@SuppressWarnings("static-access")
	private String getCellID() {
		String id = "";
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(context.TELEPHONY_SERVICE);
		CellLocation cl = tm.getCellLocation();
		if (cl instanceof GsmCellLocation) {
			GsmCellLocation location = (GsmCellLocation) cl;
			if (location != null) {
				int cell = location.getCid();
				int lac = location.getLac();
				// Only a positive cell ID is used, so cid 1234 and lac 56 give "S1234,56";
				// otherwise the result is just "S".
				if (cell > 0) {
					id = String.valueOf(cell) + "," + String.valueOf(lac);
				}
			}
		} else {
			try {
				Integer.parseInt(Build.VERSION.SDK);
			} catch (Exception e) {
			}
		}
		return "S" + id;
	}

	private SystemInfoUtil(Context cxt) {
		this.context = cxt;
	}

	public static SystemInfoUtil getInstance(Context context) {
		// Returns null until a non-null Context is given; once an instance exists, later Context
		// arguments are ignored.
		if (instance == null && null != context) {
			instance = new SystemInfoUtil(context);
		}
		return instance;
	}
	
	/**
	 * 获得系统信息，例如：操作系统、版本号、屏幕宽高
	 * 
	 * @return HandsetInfo对象，里面具体信息都存储在此对象中
	 */
	public HandsetInfo getSystemInfo() {
		// 位置信息
		String loc = getLocation();
		// A length under 5 means only the "G" prefix came back, since any "lat,lon" pair makes the
		// string longer; the cell ID is then stored instead.
		if (loc.length() < 5) {
			handsetInfo.setBaseStationID(getCellID());
		} else {
			handsetInfo.setBaseStationID(loc);
		}

		handsetInfo.setProtocolVersion("5");

		// IMEI – terminal device id
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		handsetInfo.setImei(imei);
		// IMSI – customer identity
		String imsi = telephonyManager.getSubscriberId();
		// A missing IMSI is stored as an empty string, while a null IMEI or operator name is
		// stored unchanged.
		if (imsi == null) {
			imsi = "";
		}
		handsetInfo.setImsi(imsi);
		// Operator identifier
		String operator = telephonyManager.getNetworkOperatorName();
		handsetInfo.setOperatorID(operator);

		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// 屏幕分辨率
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int width = dm.widthPixels;
		handsetInfo.setWidth(width);
		int height = dm.heightPixels;
		handsetInfo.setHeight(height);

		// 版本号
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			// 应用市场：如androidmarket，websense
			handsetInfo.setChannel("");
			handsetInfo.setVersion(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// The version becomes "unknown" if this package can't be looked up, and the channel is
			// then left as it was.
			handsetInfo.setVersion("unknown");
		}

		// 硬件设备型号名称
		String model = android.os.Build.MODEL; // 设备型号
		handsetInfo.setModel(model);
		// 操作系统名称
		String platform = "Android";
		handsetInfo.setPlatformName(platform);
		// 操作系统版本
		handsetInfo.setPlatformVersion(android.os.Build.VERSION.RELEASE);
		// BuildID
		String buildID = context.getString(R.string.buildId);
		handsetInfo.setBuildID(buildID);
		return handsetInfo;
	}
}
