package com.sohu.newsclientyouthdigest.comm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.bean.NewsMessage;
import com.sohu.newsclientyouthdigest.nui.PaperHistory;
import com.sohu.newsclientyouthdigest.nui.PaperUnreadActivity;
import com.sohu.newsclientyouthdigest.util.FileUtil;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps one grouped paper notification; every post and cancel reuses notifyId, so new papers
 * replace the shown notification instead of stacking.
 */
public class PaperNotiManager {

	static String TAG = "PaperNotiManager";

	private static PaperNotiManager notiManager = null;
	private PaperNotiManager(){}

	/**
	 * 获取notiManager实例
	 * @return
	 */
	public static PaperNotiManager getInstance(){
		// Lazy init without synchronization; two threads calling at once may each build an
		// instance, but the class keeps no fields, so either works.
		if(notiManager == null)
			notiManager = new PaperNotiManager();

		ExpressLog.out(TAG, "PaperNotiManager_notiManager:"+notiManager);

		return notiManager;
	}

	/**
	 * 设置报纸数
	 * @param num
	 */
	private void setPaperNum(int num){
		PersonalPreference.getInstance(NewsApp.getInstance()).setPaperNotifyNum(num);
	}

	/**
	 * 获取报纸数
	 * @return
	 */
	public int getPaperNum(){
		return PersonalPreference.getInstance(NewsApp.getInstance()).getPaperNotifyNum();
	}

	/**
	 * 获取通知栏显示的内容
	 * @return
	 */
	private String getNotifyContent() {
		return PersonalPreference.getInstance(NewsApp.getInstance()).getPaperNotifyContent();
	}

	/**
	 * 设置显示的内容
	 * @param content
	 */
	private void setNotifyContent(String content) {
		PersonalPreference.getInstance(NewsApp.getInstance()).setPaperNotifyContent(content);
	}

	/**
	 * 设置通知栏上的id
	 * @param id
	 */
	private void setNotifyIds(String id) {
		PersonalPreference.getInstance(NewsApp.getInstance()).setPaperNotifyIds(id);
	}

	/**
	 * 获取Notify ids
	 * @return
	 */
	public String getNotifyIds() {
		return PersonalPreference.getInstance(NewsApp.getInstance()).getPaperNotifyIds();
	}

	/**
	 * 重置数据
	 * @param context
	 */
	public static void resetNotifyData(Context context){
		PersonalPreference.getInstance(NewsApp.getInstance()).setPaperNotifyNum(0);
		PersonalPreference.getInstance(NewsApp.getInstance()).setPaperNotifyContent("");
		// Clears the stored id list with null, which updatePaperNotify reads as "nothing tracked"
		// and answers by cancelling everything.
		PersonalPreference.getInstance(context).setPaperNotifyIds(null);
	}

	/**
	 * 增加报纸数
	 */
	private void plusPaperNum(){
		// The count is capped at 99, so after 99 papers further calls leave it at 99.
		if(getPaperNum() >= 99){
			setPaperNum(99);
		}else{
			setPaperNum(getPaperNum()+1);
		}
	}

	/**
	 * 显示通知栏
	 * @param context
	 * @param m
	 */
	@SuppressWarnings("deprecation")
	public void showNotification(Context context, NewsMessage m, int id, boolean isNeedSound){

		NotificationManager mn = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The counter is incremented before the content is built, so paperNum is at least 1 here
		// and the else branch below is not reached from this path.
		Notification notification = new Notification(R.drawable.status_icon, m.getTitle(), System.currentTimeMillis());
		notification.flags = Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = Color.BLUE;
		notification.ledOffMS = 500;
		notification.ledOnMS = 400;

		//设置删除意图
		notification.deleteIntent = getDelIntent(context);

		if(PersonalPreference.getInstance(context).getIsNotifySoundOpen()){
			if(isNeedSound){
				Uri myUri = getNotificationSoundUri(context, "noti.ogg");
				if(myUri != null)
					notification.sound = myUri;
				else
					notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
			}else{
				notification.defaults = Notification.DEFAULT_LIGHTS;
			}
		}else{
			notification.defaults = Notification.DEFAULT_LIGHTS;
		}

		//更新计数
		plusPaperNum();
		//更新content
		int paperNum = getPaperNum();
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.paper_notify);

		// Prepends the new remind text to the stored summary, so the newest paper is shown first.
		setNotifyContent(context, m.getRemind());

		if(paperNum >= 1){
			contentView.setTextViewText(R.id.txtNotifyTitle, context.getString(R.string.app_name));
			contentView.setTextViewText(R.id.txtPaperContent, getNotifyContent());
			notification.number = paperNum;
		}else{
			contentView.setTextViewText(R.id.txtNotifyTitle, m.getRemind());
			contentView.setTextViewText(R.id.txtPaperContent, m.getHeadNews());
		}

		ExpressLog.out(TAG, "setNotifyContent_getPaperNum:"+paperNum);

		contentView.setTextViewText(R.id.txtPaperCount, String.format(context.getString(R.string.notifyCountString), paperNum));
		contentView.setTextViewText(R.id.notiTime, getCurrentHourMinuteString());

		notification.contentView = contentView;

		Intent notificationIntent = getNotifyIntent(context, m);
		try{
			PendingIntent contentIntent = null;
			try{
				//对推送的data，id进行设置
				contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentIntent = contentIntent;
				// Posted under the fixed notifyId, so this replaces any earlier paper
				// notification.
				mn.notify(notifyId, notification);

				//保存此次id
				PersonalPreference.getInstance(context).setPaperNotifyIds(id);

			}catch(Exception e){
				e.printStackTrace();
			}finally{
			}
		}finally{
		}

	}

	private String getCurrentHourMinuteString() {
		SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
		String d = fmt.format(new Date());
		return d;
	}

	/**
	 * 获取铃声
	 * @param context
	 * @param fileName
	 * @return
	 */
	private Uri getNotificationSoundUri(Context context, String fileName){
		Uri soundUri = null;
		//从assets文件夹下获取文件
		File fileExist = copyAssetFileToInternal(context, fileName);

		//判断设置的铃声文件是否存在
		if(fileExist.exists()){
			String rawSoundUri = getNotificationSounds(context);
			// The MediaStore entry is inserted once and its uri cached in preferences; later calls
			// reuse the cached uri even if the entry has since gone.
			if(rawSoundUri == null){
				soundUri = setRingtoneUri(context, fileExist);
				// insert may return null; then nothing is cached and the default sound is used.
				if(soundUri != null)
					setNotificationSounds(context, soundUri.toString());
			}else{
				soundUri = Uri.parse(rawSoundUri);
			}
		}

		return soundUri;
	}

	/**
	 * 获取sharedPreferences中value
	 * @param context
	 * @return
	 */
	private String getNotificationSounds(Context context){
		SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(context);
		String notificationSounds = pres.getString("notification_sounds", null);
		return notificationSounds;
	}

	/**
	 * 设置sharedPreferences中value
	 */
	private void setNotificationSounds(Context context, String rawUri){
		if(rawUri != null){
			SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(context);
			pres.edit().putString("notification_sounds", rawUri).commit();
		}
	}

	/**
	 * 从assets源文件存储到内部
	 * @param context
	 * @param fileName
	 * @return
	 */
	private File copyAssetFileToInternal(Context context, String fileName){

		File fileExists = context.getFileStreamPath(fileName);

		// The asset is copied only on first use; an existing internal file is never refreshed.
		if(!fileExists.exists()){
			byte[] buff = FileUtil.getAssert(context, fileName);
			FileUtil.writeInternalStorage(context, fileName, buff);
			//添加完后再次获取下
			fileExists = context.getFileStreamPath(fileName);
		}

		return fileExists;
	}

	/**
	 * 设置ringtone的key
	 * @param context
	 * @param fileExists
	 */
	private Uri setRingtoneUri(Context context, File fileExists){
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, fileExists.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, "My Song title");
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
		values.put(MediaStore.MediaColumns.ARTIST, "Some Artist");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		//Insert it into the database
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(fileExists.getAbsolutePath());
		// Removes any row for the same path first, so repeated inserts do not leave duplicate
		// media entries.
		context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{fileExists.getAbsolutePath()});

		Uri newUri = context.getContentResolver().insert(uri, values);

		return newUri;
	}

	/**
	 * 设置显示文本
	 * @param context
	 * @param pubName
	 */
	private void setNotifyContent(Context context, String pubName) {

		String split = context.getString(R.string.notifyCountentSplit);

		String content = getNotifyContent();

		// Empty or null stored text means no earlier paper, so no separator is added.
		if(content == null || "".equals(content)){
			setNotifyContent(pubName);
		}else{
			setNotifyContent(pubName + split + content);
		}

		ExpressLog.out(TAG, "setNotifyContent_pubName:" + pubName +"  content:"+ getNotifyContent());
	}

	/**
	 * 删除通知栏时的意图
	 * @param context
	 * @return
	 */
	private PendingIntent getDelIntent(Context context){
		Intent delIntent = new Intent("com.sohu.newsclientyouthdigest.ACTION_CLEAR_ALL_NOTIFY");
		// Uses notifyId as request code so the delete broadcast PendingIntent is shared and
		// updated, not duplicated.
		PendingIntent pi = PendingIntent.getBroadcast(context, notifyId, delIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pi;
	}

	/**
	 * 点击notify显示的内容
	 * @return
	 */
	private Intent getNotifyIntent(Context context, NewsMessage m){

		Intent nIntent = new Intent(context, PaperUnreadActivity.class);
		nIntent.putExtra("type", "noti");

		Bundle remoteBundle = new Bundle();
		remoteBundle.putString("lpath", m.getLocalHtmlPath());
		remoteBundle.putString("rurl", m.getRurl());
		remoteBundle.putString("title", m.getTitle());
		remoteBundle.putString("subId", m.getSubId());

		nIntent.putExtras(remoteBundle);

		// SINGLE_TOP lets a running PaperUnreadActivity take the new extras instead of starting a
		// copy.
		nIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		return nIntent;
	}

	/**
	 * 阅读某份报纸后更新noti状态
	 * @param context
	 * @param id
	 */
	@SuppressWarnings("deprecation")
	public void updatePaperNotify(Context context, int id){
		String ids = PersonalPreference.getInstance(context).getPaperNotifyIds();

		ExpressLog.out(TAG, "updatePaperNotify_ids:"+ids+"  id:"+id);

		if(ids == null){
			//都取消掉,并重置数据
			cancleAllNotify(context);
			resetNotifyData(context);

		}else{
			// Ids are stored comma-joined, for example "12,15,20"; reading 15 leaves "12,20".
			if(ids.contains(",")){
				String idArray[] = ids.split(",");
				//去掉本次已读的id
				String newIds = rmReadPaperId(idArray, String.valueOf(id));

				ExpressLog.out(TAG, "updatePaperNotify_newIds:"+newIds+"  newIds:"+newIds.length()+"  ids:"+ids.length());

				//如果比之前少，重设
				if(newIds.length() < ids.length()){
					doUpdate(context, newIds);
					PersonalPreference.getInstance(context).setPaperNotifyIds(newIds);
				}
			}else{
				// A single stored id is removed only on an exact match; the count and summary text
				// are reset with it.
				if(ids.equals(String.valueOf(id))){
					//都取消掉
					cancleAllNotify(context);
					resetNotifyData(context);
				}
			}
		}
	}

	/**
	 * 阅读某份报纸后更新noti状态
	 * @param context
	 * @param aList
	 */
	@SuppressWarnings("deprecation")
	public void updatePaperNotify(Context context, ArrayList<PaperHistory> aList){
		String ids = getNotifyIds();

		if(ids == null){
			//都取消掉,并重置数据
			cancleAllNotify(context);
			resetNotifyData(context);

		}else{
			if(aList == null || aList.size() == 0){
				cancleAllNotify(context);
				resetNotifyData(context);

			}else{
				int count = aList.size();
				int num = getPaperNum();

				// A mismatch between the history list size and the stored count triggers a rebuild
				// from the database using the current ids.
				if(count != num){
					doUpdate(context, ids);
				}
			}

		}
	}

	/**
	 * 设置ids
	 * @param aList
	 * @return
	 */
	private String getNotifyIds(ArrayList<PaperHistory> aList) {
		int count = aList.size();

		// Joins ids with commas in list order; an empty list gives "".
		if(count > 1){
			StringBuffer sb = new StringBuffer();
			for(int m=0; m<count; m++){
				PaperHistory message = aList.get(m);
				if(m == 0){
					sb.append(message.getId());
				}else{
					sb.append(",").append(message.getId());
				}
			}

			return sb.toString();
		}else if(count == 1){
			return String.valueOf(aList.get(0).getId());
		}else{
			return "";
		}

	}

	/**
	 * 更新后重新显示设置
	 * @param context
	 * @param newIds
	 */
	private void doUpdate(Context context, String newIds) {

		String title = context.getString(R.string.app_name);
		NotificationManager mn = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.status_icon, title, System.currentTimeMillis());
		notification.flags = Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = Color.BLUE;
		notification.ledOffMS = 200;
		notification.ledOnMS = 150;
		notification.deleteIntent = getDelIntent(context);
		notification.defaults = Notification.DEFAULT_LIGHTS;

		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.paper_notify);

		// Returns true when the database has no papers for these ids, and the notification is
		// removed rather than reposted.
		boolean isCancelNotify = setNewNotifyData(context, contentView, newIds);

		if(isCancelNotify){
			cancleAllNotify(context);
		}else{
			//更新计数
			int paperNum = getPaperNum();

			if(paperNum >= 1){
				notification.number = paperNum;
			}

			contentView.setTextViewText(R.id.txtPaperCount, String.format(context.getString(R.string.notifyCountString), paperNum));
			contentView.setTextViewText(R.id.notiTime, getCurrentHourMinuteString());

			notification.contentView = contentView;

			Intent notificationIntent = new Intent(context, PaperUnreadActivity.class);
			notificationIntent.putExtra("type", "noti");
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			try{
				PendingIntent contentIntent = null;
				try{
					// Uses the fixed requestCode, not a paper id, so the rebuilt notification
					// always opens the unread list without paper extras.
					contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					notification.contentIntent = contentIntent;
					mn.notify(notifyId, notification);
				}catch(Exception e){
					e.printStackTrace();
				}finally{
				}
			}finally{
			}
		}
	}

	/**
	 * Reloads papers for newIds and rewrites the stored count, ids and summary from them; with
	 * none found it resets all stored data.
	 */
	private boolean setNewNotifyData(Context context, RemoteViews contentView, String newIds) {
		NewsDbAdapter dbAdapter = new NewsDbAdapter(context);
		ArrayList<PaperHistory> aList = dbAdapter.getNotifyPaper(newIds);

		ExpressLog.out(TAG, "setNewNotifyData:"+(aList==null?"null":aList.size()));
		boolean isCancelNotify = true;

		if (aList != null && aList.size() != 0) {

			String title = "";
			int count = aList.size();
			// The count comes from the query result, so it may differ from the number of ids
			// passed in.
			setPaperNum(count);

			String content = "";

			title = context.getString(R.string.app_name);

			if (count > 1) {
				contentView.setTextViewText(R.id.txtNotifyTitle, title);
				// Several papers: the title is the app name and the body lists every header; one
				// paper: its header and focus info.
				content = getContent(aList);
				contentView.setTextViewText(R.id.txtPaperContent, content);
				updateIds(aList);

				setNotifyContent(content);
			} else {
				contentView.setTextViewText(R.id.txtNotifyTitle, aList.get(0).getHeader());
				content = aList.get(0).getFocusInfo();
				contentView.setTextViewText(R.id.txtPaperContent, content);
				updateIds(aList);

				setNotifyContent(aList.get(0).getHeader());
			}

			isCancelNotify = false;

			aList.clear();
		} else {
			//重置数据
			resetNotifyData(context);
		}

		return isCancelNotify;
	}

	/**
	 * contentView内容显示
	 * @param aList
	 * @return
	 */
	private String getContent(ArrayList<PaperHistory> aList) {
		int count = aList.size();

		if(count > 1){
			StringBuffer sb = new StringBuffer();
			for(int m=0; m<count; m++){
				PaperHistory message = aList.get(m);
				if(m == 0){
					sb.append(message.getHeader());
				}else{
					sb.append(",").append(message.getHeader());
				}
			}

			return sb.toString();
		}else{
			// Assumes a non-empty list; an empty one throws on get(0).
			return aList.get(0).getFocusInfo();
		}
	}

	private void updateIds(ArrayList<PaperHistory> aList) {
		int count = aList.size();

		if(count > 1){
			StringBuffer sb = new StringBuffer();
			for(int m=0; m<count; m++){
				PaperHistory message = aList.get(m);
				if(m == 0){
					sb.append(message.getId());
				}else{
					sb.append(",").append(message.getId());
				}
			}
			setNotifyIds(sb.toString());

		}else if(count == 1){
			setNotifyIds(String.valueOf(aList.get(0).getId()));
		}else{
			// Null, not "", so updatePaperNotify sees no tracked ids.
			setNotifyIds(null);
		}
	}

	/**
	 * 去掉已读的报纸id
	 * @param ids
	 * @param rmPaperId
	 * @return
	 */
	private String rmReadPaperId(String ids[], String rmPaperId){
		// Removes every copy of rmPaperId and keeps the order, for example {"3","5","3"} without
		// "3" gives "5".
		StringBuffer sb = new StringBuffer();
		int len = ids.length;

		for(int m=0; m<len; m++){
			if(!ids[m].equals(rmPaperId)){
				if("".equals(sb.toString())){
					sb.append(ids[m]);
				}else{
					sb.append(",").append(ids[m]);
				}
			}
		}

		return sb.toString();
	}

	/**
	 * 取消所有通知栏显示
	 * @param context
	 */
	public void cancleAllNotify(Context context){
		NotificationManager mn = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mn.cancel(notifyId);
	}

	/**
	 * Shared id for posting and cancelling; changing it leaves notifications posted under the old
	 * id uncancellable.
	 */
	private static final int notifyId = 20111114;

	private static final int requestCode = 20111115;
}
