/*
 * Paper delivery. Every start (its "type" extra: "startup", "startup boot", "netstate",
 * "reOpenPaperRecv", "pausecheck" or none from the CallAlarm interval alarm) queues one check,
 * handled in turn on the IntentService worker thread; the service stops itself when the queue is
 * empty. A check sends due logs, fetches nothing while receiving is paused, asks the checkPaper
 * URL for the newest paper of each subscribed paper, downloads, unzips and stores the new ones,
 * notifies and broadcasts them, stores the server's uid, interval and update info, and sets the
 * next interval alarm.
 */
package com.sohu.newsclientyouthdigest;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sohu.newsclientyouthdigest.bean.NewsMessage;
import com.sohu.newsclientyouthdigest.bean.UpdateInfo;
import com.sohu.newsclientyouthdigest.comm.CacheManager;
import com.sohu.newsclientyouthdigest.comm.Constants2_1;
import com.sohu.newsclientyouthdigest.comm.PaperNotiManager;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.nui.MySubscribe;
import com.sohu.newsclientyouthdigest.util.ConnectionUtil;
import com.sohu.newsclientyouthdigest.util.Constants;
import com.sohu.newsclientyouthdigest.util.ContinueDownload;
import com.sohu.newsclientyouthdigest.util.FileUtil;
import com.sohu.newsclientyouthdigest.util.LogManager;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.sohu.newsclientyouthdigest.util.UnzipPack;
import com.sohu.newsclientyouthdigest.util.Utility;
import com.sohu.newsclientyouthdigest.util.XMLParser;

import java.io.File;

/**
 * 报纸接收服务：检查新报纸，断点下载、解压、入库、通知，并设置下次抓报闹钟
 */
public class NewsService extends IntentService {
	private static final String TAG = "SOHU_NewsService";
	/**
	 * Request code of the interval alarm; ConnectionChangeReceiver cancels it by this code.
	 */
	static final int ALARM_CODE = 801;

	public NewsService() {
		super("NewsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String type = intent.getStringExtra("type");
		Log.i(TAG, "onHandleIntent_type:" + type);
		PersonalPreference pref = PersonalPreference.getInstance(this);
		// 到时上传缓存的日志
		long now = System.currentTimeMillis();
		if (now - PersonalPreference.getLastSendTime(this) >= LogManager.POST_INTERVAL) {
			LogManager.getInstance(getApplicationContext()).sendLogInfo();
			PersonalPreference.setLastSendTime(this, now);
		}
		// pausecheck without a stored pause cancels its alarms. While paused nothing is fetched;
		// when the pause has run out, isUpStopTimes resets it and cancels the pausecheck alarms.
		if (Constants.KEY_TYPE_PAUSE_CHECK.equals(type)) {
			Utility.isUpStopTimes(this, type);
		}
		if (!Utility.isUpStopTimes(this, "")) {
			return;
		}
		try {
			checkPaper(pref);
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.getInstance(getApplicationContext()).writeLogInfo("error", "3", "Check paper exception:" + e.getMessage());
		}
		setNextAlarm(pref.getInterval());
	}

	/**
	 * 查询已订阅报纸的最新一期，下载保存尚未存过的报纸
	 */
	private void checkPaper(PersonalPreference pref) throws Exception {
		NewsDbAdapter nda = new NewsDbAdapter(this);
		nda.open();
		StringBuilder subIds = new StringBuilder();
		for (MySubscribe sub : nda.getMySubscribe()) {
			if (MySubscribe.SUB_TYPE_PAPER.equals(sub.getSubType())) {
				subIds.append(sub.getSubId()).append(",");
			}
		}
		nda.close();
		// The cookie is built first, since it stores the handset IMEI that appendPar sends as p2.
		// p1/p2 go along once the client id is no longer "0".
		String sCookie = pref.getSCookieVal();
		String url = getString(R.string.checkPaper) + "subIds=" + subIds;
		if (!"0".equals(pref.getClientID())) {
			url = Utility.appendPar(url, pref.getClientID(), pref.getImei());
		}
		XMLParser parser = new XMLParser(ConnectionUtil.getMethod(url, sCookie, this));
		if (parser.newMessageParse() != 0) {
			return;
		}
		String uid = parser.getUid();
		if (uid != null && !"".equals(uid) && !"0".equals(uid)) {
			pref.setClientID(uid);
		}
		pref.setInterval(parser.getInterval());

		String cachePath = pref.getCacheLocation();
		// ContinueDownload keeps its partial download in this fixed file.
		File zip = new File(cachePath + "/newstemp.zip");
		boolean isNeedSound = true;
		for (NewsMessage m : parser.getNewsMessages()) {
			try {
				nda.open();
				String lpath = nda.getLocalNews(m.getSerialNum());
				nda.close();
				// 已存过的报纸不再下载；缓存超限又无可清理时停止
				if (lpath != null) {
					continue;
				}
				if (!CacheManager.delCache2(this)) {
					break;
				}
				// false: the network left wifi, space ran out or all retries failed; the rest waits
				// for the next check.
				if (!new ContinueDownload(pref.getCurrentNetType(), m.getZipUrl(), cachePath, this).download()) {
					break;
				}
				try {
					m.setLocalHtmlPath(UnzipPack.upZipFile(m.getRurl(), zip, cachePath));
				} finally {
					zip.delete();
				}
				if (m.getLocalHtmlPath() != null && storePaper(nda, pref, m)) {
					sendBroadcast(new Intent(Constants2_1.ACTION_REC_NEW_PAPER));
					LogManager.getInstance(getApplicationContext()).writeLogInfo(LogManager.TYPE_RECEIVE, m.getSerialNum());
					// Only the first paper of a check rings.
					PaperNotiManager.getInstance().showNotification(this, m, m.get_id(), isNeedSound);
					isNeedSound = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogManager.getInstance(getApplicationContext()).writeLogInfo("error", "3", "Receive paper exception:" + e.getMessage());
			}
		}
		saveUpdateInfo(pref, parser.getUpdateInfo(), sCookie);
	}

	/**
	 * Saves the paper, keeps at most getMaxSize papers of its subscription and records the new
	 * cache size that CacheManager.hasFreeSpace checks.
	 */
	private boolean storePaper(NewsDbAdapter nda, PersonalPreference pref, NewsMessage m) throws Exception {
		nda.open();
		try {
			long id = nda.save(m);
			if (id == -1) {
				return false;
			}
			m.set_id((int)id);
			while (nda.getCountBySubId(m.getSubId()) > pref.getMaxSize()) {
				FileUtil.removeCacheEntry(nda.rmOldestBySubId(m.getSubId()));
			}
		} finally {
			nda.close();
		}
		Utility2_1.syncLocalCacheSize(this);
		return true;
	}

	/**
	 * 保存升级信息，UpdateManager和Utility.checkVersion从PersonalPreference读取。
	 * When the check answer flags an update (c or update/status) without a download URL, the
	 * update host (XMLParser.UPGRADE_URL) is asked for it.
	 */
	private void saveUpdateInfo(PersonalPreference pref, UpdateInfo info, String sCookie) throws Exception {
		if (info.getStatus() != 1) {
			return;
		}
		if (info.getDownloadUrl() == null) {
			XMLParser parser = new XMLParser(ConnectionUtil.getMethod(XMLParser.UPGRADE_URL, sCookie, this));
			parser.upgradeInfoParse();
			info = parser.getUpdateInfo();
		}
		pref.setVersion(info.getVersion());
		pref.setUpgradeInfo(info.getContent());
		pref.setUpdateType(info.getUpgradeType());
		pref.setApkSize(info.getSize());
		pref.setUpdateUrl(info.getDownloadUrl());
	}

	/**
	 * 设置下次抓报闹钟，interval为分钟。CallAlarm starts the service when it fires, setTime being
	 * more than three minutes back by then.
	 */
	private void setNextAlarm(int interval) {
		long now = System.currentTimeMillis();
		Intent intent = new Intent(this, CallAlarm.class);
		intent.putExtra("setTime", String.valueOf(now));
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, now + interval * 60 * 1000L,
				PendingIntent.getBroadcast(this, ALARM_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		Log.i(TAG, "setNextAlarm_interval:" + interval);
	}
}
