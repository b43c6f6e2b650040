/*
 * Static helpers shared by the screens. The network entry points wrap URL, entity type, index and
 * operation type into a BaseEntity and pair it with the listener in a NetConnection. They then
 * either queue it on the shared NetThreadPool or start it on its own thread. The subscription
 * helpers read pending changes from NewsDbAdapter, send them, and delete them once the server
 * confirms. The rest cover the menu, dialogs, toasts, SD card checks and small conversions.
 */
package com.sohu.newsclientyouthdigest.comm;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.net.BaseEntity;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityOptType;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityParams;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityType;
import com.sohu.newsclientyouthdigest.net.IEventListener;
import com.sohu.newsclientyouthdigest.net.NetConnection;
import com.sohu.newsclientyouthdigest.net.NetThreadPool;
import com.sohu.newsclientyouthdigest.nui.HomeActivity2;
import com.sohu.newsclientyouthdigest.nui.MySubscribe;
import com.sohu.newsclientyouthdigest.nui.Subscribe;
import com.sohu.newsclientyouthdigest.nui.SubscribeChangeParse;
import com.sohu.newsclientyouthdigest.util.ConnectionUtil;
import com.sohu.newsclientyouthdigest.util.FileUtil;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * 公共方法：界面到网络层(NetConnection/NetThreadPool)的请求入口、订阅同步、菜单、对话框、存储等
 */
public class Utility2_1 {

	/**************************网络请求**************************/

	/**
	 * 发起GET请求，结果在主线程回调listener（须在主线程调用，NetConnection的Handler绑定当前线程）
	 * 
	 * @param listener 回调
	 * @param url 地址
	 * @param type 实体类型 1:xml 3:图片 4:文件
	 * @param index 回调时用于区分请求的索引
	 * @param optType 操作类型
	 */
	public static void getNetData(IEventListener listener, String url, int type, String index, int optType) {
		// The connection waits in the pool's queue behind earlier requests, unlike
		// getUrgentNetData.
		NetThreadPool.getInstance().execute(createConn(listener, url, type, index, optType));
	}

	public static void getNetData(IEventListener listener, String url, int type, String index) {
		// -1 is passed as the operation type when the caller gives none.
		getNetData(listener, url, type, index, -1);
	}

	/**
	 * 按EntityParams发起请求（带缓存路径）；isUrgent为true时不排队
	 */
	public static void getNetData(IEventListener listener, EntityParams param, boolean isUrgent) {
		// Cache path, base path and file name are set only in this overload; requests built by
		// createConn carry no cache paths.
		BaseEntity entity = new BaseEntity(param.type);
		entity.setBaseUrl(param.url);
		entity.setEntityIndex(param.index);
		entity.setEntityOperationType(param.optType);
		entity.setCachePath(param.cachePath);
		entity.setCacheBasePath(param.cacheBasePath);
		entity.setCacheFileName(param.cacheFileName);
		NetConnection conn = new NetConnection(entity, listener);
		// An urgent request bypasses the pool queue on a new thread.
		if (isUrgent) {
			new Thread(conn).start();
		} else {
			NetThreadPool.getInstance().execute(conn);
		}
	}

	/**
	 * 紧急请求：不在线程池队列中等待，单独起线程执行
	 */
	public static void getUrgentNetData(IEventListener listener, String url, int type, String index, int optType) {
		new Thread(createConn(listener, url, type, index, optType)).start();
	}

	public static void getUrgentNetData(IEventListener listener, String url, int type, String index) {
		getUrgentNetData(listener, url, type, index, -1);
	}

	/**
	 * Shared by getNetData and getUrgentNetData so both build the entity the same way.
	 */
	private static NetConnection createConn(IEventListener listener, String url, int type, String index, int optType) {
		BaseEntity entity = new BaseEntity(type);
		entity.setBaseUrl(url);
		entity.setEntityIndex(index);
		entity.setEntityOperationType(optType);
		return new NetConnection(entity, listener);
	}

	/**
	 * 获取首页信息（背景图、我的订阅、未读数），操作类型11
	 * 
	 * @param isNeedMySub 尚未成功解析过订阅时为true，请求中附加mySub=1以取回"我的订阅"
	 */
	public static void getNetBgInfo(Context context, IEventListener listener, boolean isNeedMySub) {
		String url = context.getString(R.string.getHomeBgImgUrl);
		if (isNeedMySub) {
			// If the URL already has a v= parameter, mySub is joined with "&"; otherwise it is
			// appended with no separator. Example: "...home?v=2" becomes "...home?v=2&mySub=1".
			url += url.contains("v=") ? "&mySub=1" : "mySub=1";
		}
		getNetData(listener, url, EntityType.TYPE_XML, "-1", EntityOptType.OPT_TYPE_TWO);
	}

	/**
	 * 将本地未同步的订阅变更(subscribe_change)发送到服务器，操作类型21：yes=订阅的subId,..&no=退订的subId,..
	 *
	 * @return 有变更待发送时为true
	 */
	public static boolean syncLocalToServer(Context context, IEventListener listener) {
		ArrayList<Subscribe> changes = new NewsDbAdapter(context).getSubscribeChange();
		if (changes.size() > 0) {
			// Example: subscribing 12 and dropping 7 and 9 gives "yes=12,&no=7,9,". Trailing
			// commas remain, and an empty side stays as "yes=" or "&no=".
			StringBuilder yes = new StringBuilder("yes=");
			StringBuilder no = new StringBuilder("&no=");
			for (Subscribe sub : changes) {
				// Any value other than SUBSCRIBE_YES is sent as an unsubscribe.
				if (sub.getPubSubs() == Subscribe.SUBSCRIBE_YES) {
					yes.append(sub.getSubId()).append(",");
				} else {
					no.append(sub.getSubId()).append(",");
				}
			}
			getNetData(listener, context.getString(R.string.subscribeUrl) + yes + no, EntityType.TYPE_XML, "-1", EntityOptType.OPT_SUBSCRIBECHANGE);
			return true;
		}
		return false;
	}

	/**
	 * 服务器返回returnStatus为200时，删除已同步的订阅变更
	 */
	public static void delSubsribeChange(Context context, BaseEntity entity) {
		// Pending changes are removed only after the server answer parses as success; otherwise
		// they stay and are sent again on the next sync.
		if (new SubscribeChangeParse(context, entity.getObject()).parseResult()) {
			new NewsDbAdapter(context).delSubscribeChange();
		}
	}

	/**
	 * 把默认订阅中仍订阅着(pubSubscribe为1)且不在列表里的项（按subId）加入列表，"更多"项(ID_ADD_MORE)保持在最后
	 */
	public static void addDiffSubcribe(ArrayList<MySubscribe> aList, ArrayList<Subscribe> defSubs) {
		for (Subscribe def : defSubs) {
			if (def.getPubSubs() != Subscribe.SUBSCRIBE_YES) {
				continue;
			}
			// Reset for each default item. The scan stops at the first match, but a match means
			// nothing is inserted, so moreIndex is only needed when the whole list was scanned.
			int moreIndex = -1;
			boolean exist = false;
			for (int i = 0; i < aList.size(); i++) {
				String subId = aList.get(i).getSubId();
				if (HomeActivity2.ID_ADD_MORE.equals(subId)) {
					moreIndex = i;
				} else if (subId != null && subId.equals(def.getSubId())) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				// Inserting at the more entry's index shifts that entry right so it stays last;
				// with no more entry the item goes to the end. Example: [A, B, more] plus default
				// C gives [A, B, C, more].
				aList.add(moreIndex < 0 ? aList.size() : moreIndex, def);
			}
		}
	}

	/**
	 * 连接设置与NetConnection相同（cmwap/代理、超时、非图片请求带SCOOKIE），尚未连接
	 */
	public static HttpURLConnection getConnect(boolean isImage, String url) throws Exception {
		return NetConnection.initUrlConnect(isImage, url);
	}

	/**************************本地状态**************************/

	/** 统计缓存大小并保存，供缓存清理判断(CacheManager.hasFreeSpace) */
	public static void syncLocalCacheSize(Context context) {
		// CacheManager.hasFreeSpace compares against this stored total, so call this after adding
		// or removing cache files.
		PersonalPreference.getInstance(context).setTotalCacheSize(CacheManager.getTotalCacheSize(context));
	}

	/** 记录当前网络类型 */
	public static void setCurNetType(Context context) {
		ConnectionUtil.getNetType(context);
	}

	/**
	 * 菜单面板：isToggle为false时只隐藏（菜单显示中才动作），为true时切换显示/隐藏
	 * 
	 * @return 是否改变了菜单面板
	 */
	public static boolean hideHomeMenu(View menu, boolean isToggle) {
		// A null menu is ignored. With isToggle false, a menu that is not visible is left alone.
		if (menu == null || (!isToggle && menu.getVisibility() != View.VISIBLE)) {
			return false;
		}
		AnimManager.startMenuAnim(menu, menu.getContext());
		return true;
	}

	/**************************对话框、提示**************************/

	public static ProgressDialog initProgressDlg(Context context, String msg, boolean cancelable) {
		// The dialog is shown at once; the caller keeps it to pass to dismissDlg.
		ProgressDialog dlg = new ProgressDialog(context);
		dlg.setMessage(msg);
		dlg.setCancelable(cancelable);
		dlg.show();
		return dlg;
	}

	public static boolean isDlgVisible(ProgressDialog dlg) {
		return dlg != null && dlg.isShowing();
	}

	public static void dismissDlg(ProgressDialog dlg) {
		// A null dialog or one that is no longer showing is ignored.
		if (isDlgVisible(dlg)) {
			dlg.dismiss();
		}
	}

	public static void showToast(String msg) {
		// Uses the application context, so the toast does not hold an activity.
		Toast.makeText(NewsApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
	}

	/**************************存储**************************/

	/**
	 * SD卡是否可用
	 * 
	 * @param isCheckFree 是否检查剩余空间
	 * @param minFree 最少剩余字节数，-1表示不检查
	 */
	public static boolean isSdcardExist(boolean isCheckFree, long minFree) {
		if (!FileUtil.isSDCard()) {
			return false;
		}
		// Example: isCheckFree true with minFree 1048576 needs at least that many free bytes from
		// getFreeSD. isCheckFree false or minFree -1 pass on card presence alone.
		return !isCheckFree || minFree < 0 || FileUtil.getFreeSD() >= minFree;
	}

	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** 在目录中建立.nomedia，避免图库扫描缓存图片 */
	public static void createNomediaFile(String dir) {
		try {
			File file = new File(dir);
			// The mkdirs result is ignored; a failure surfaces as an IOException from
			// createNewFile, which is only printed. An existing .nomedia file makes createNewFile
			// return false without error.
			file.mkdirs();
			new File(file, ".nomedia").createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**************************其它**************************/

	public static String getErrorInfo(Throwable e) {
		StringWriter writer = new StringWriter();
		// Returns the full stack trace text, causes included.
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static int dip2pix(Context context, float dip) {
		// Adding 0.5 rounds to the nearest pixel instead of truncating. Example: 11 dip at density
		// 1.5 is 16.5, plus 0.5 is 17.0, cast to 17.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Throws ClassCastException for any drawable that is not a BitmapDrawable.
		return ((BitmapDrawable) drawable).getBitmap();
	}

	/** 资源图片压缩为字节 */
	public static byte[] drawableToBytes(Context context, Bitmap.CompressFormat format, int resId) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 is the highest for lossy formats; PNG ignores it.
		drawableToBitmap(context.getResources().getDrawable(resId)).compress(format, 100, out);
		return out.toByteArray();
	}

	/** 手机号校验：11位数字，以1开头 */
	public static boolean checkPhotoNumber(String num) {
		// matches needs the whole string to fit. "13800138000" passes; ten digits, a leading "+86"
		// or a leading 2 fail.
		return num != null && num.matches("1\\d{10}");
	}
}
