/*
 * Shared constants for this version: XML file names, the result code, paper type codes, key names,
 * weibo identifiers, encodings, broadcast actions, Intent extra keys and the log file name. The
 * string values are what other code stores or passes around, so changing one breaks every place
 * that still uses the old value. Several values differ from their constant names, so trace by the
 * value when searching for users.
 */
package com.sohu.newsclientyouthdigest.comm;

/**
 *
 * @Description 包含该版本需要添加的静态常量
 * @class name:Constants2_1
 */
public class Constants2_1 {
	
	/* =====================================The include file ========================================= */
	public static final String HOME_NEWS_XML_NAME = "newsList.xml";
	/**
	 * Home grid and picture list XML names follow the same pattern as HOME_NEWS_XML_NAME. Keep all
	 * three distinct so the files do not overwrite each other.
	 */
	public static final String HOME_GRID_XML_NAME = "homeGrid.xml";
	public static final String HOME_PICS_XML_NAME = "picsList.xml";
	
	/* =====================================协议相关 start ============================================ */
	/** 返回码  */
	public static final int RESULT_OK = 1;
	
	
	/**
	 * These paper type codes are strings, not ints, and their numbering differs from NewsMessage,
	 * where MORNINGMSG is 0 and EVENINGMSG is 1, while here morning is "1" and evening is "2".
	 * Convert between the two schemes explicitly rather than comparing them.
	 */
	public static final String TYPE_MORNING = "1";
	public static final String TYPE_EVENING = "2";
	/**
	 * Weekend is "3" and activity jumps to "9"; no codes between them are defined here.
	 */
	public static final String TYPE_WEEKEND = "3";
	public static final String TYPE_ACTIVITY = "9";
	
	public static final String COMMENT_DELIVER_ISHIDE = "isHide";
	//网络类型
	public static final String NETWORK_WIFI = "wifi";
	/* =====================================协议相关 end ============================================ */
	
	/* =====================================<key,value> for parameter start ============================================ */
	
	/* =============================Extra name key start ============================= */
	/** type=2&paperId=分享需要带入的publishDate   */
	public static final String KEY_EXTRA_NAME	=	"extraName";
	/* =============================分享的 标题 key start ============================= */
	public static final String KEY_NOTIFY_TITLE	=	"title";
	
	/*微博sdk*/
	public static final String WEIBO163="weibo163";
	/**
	 * Each weibo value is a lowercase copy of its constant name, for example SINAWEIBO is
	 * "sinaweibo", and string comparisons against these values are case sensitive.
	 */
	public static final String SINAWEIBO="sinaweibo";
	public static final String SOHUWEIBO="sohuweibo";
	public static final String WEIBOTYPE="weibotype";
	public static final String WEIBOCONTENT="weibocontent";
	/**
	 * The help flag values drop the HELP_ prefix and are "isfromstart" and "isfromunread".
	 */
	public static final String HELP_ISFROMSTART="isfromstart";
	public static final String HELP_ISFROMUNREAD="isfromunread";
	
	/**
	 * Unlike the all-lowercase weibo values, this value is camel case ("cachePath"), so a lookup
	 * spelled "cachepath" would not match.
	 */
	public static final String CACHEPATH="cachePath";

	/* =====================================<key,value> for parameter end ============================================ */

	
	/* =====================================Other string start ============================================ */
	public static final String KEY_CHANGE_PARAM = "changeParam";
	/** 编码类型 */
	public static final String ENCODING_GB2312	= "GB2312";
	/**
	 * GB2312 and UTF-8 are standard charset names accepted by Java's String and Charset lookups.
	 */
	public static final String ENCODING_UTF8	= "UTF-8";
	/** 是否是来自通知 */
	public static final String VALUE_NOTIFY	=	"noti";
	/* =====================================Other string end ============================================ */
	
	/**
	 * <h2>广播action</h2>
	 * 收到好友报
	 */
	public static final String ACTION_REC_NEW_PAPER = "android.action.sohu.REC_NEW_PAPER";
	
	/**
	 * <h2>广播action</h2>
	 * 清除所有通知
	 */
	public static final String ACTION_CLEAR_ALL_NOTIFY = "com.sohu.newsclientyouthdigest.ACTION_CLEAR_ALL_NOTIFY";
	
	
	
	/**
	 * <h2>Intent值</h2>
	 * surfaceListActivity切换过程中，用户请求新闻列表的频道
	 */
	public static final String KEY_NEWS_CHANNEL = "keyNewsChannel";
	
	/**
	 * <h2>Intent值</h2>
	 * surfaceListActivity切换过程中，用户请求新闻列表的ID
	 */
	public static final String KEY_NEWS_SORT_ID = "newsSortId";
	/**
	 * <h2>Intent值</h2>
	 * surfaceListActivity切换过程中，用户点击的新闻的url，用于请求新闻详情的接口
	 */
	public static final String KEY_NEWS_CONTURL = "keyNewsContent";
	
	
	/**
	 * <h2>Intent值</h2>
	 * surfaceListActivity切换过程中，用户点击的新闻在当前新闻列表中的id
	 */
	public static final String KEY_NEWS_ID = "newsId";
	
	
	
	/**
	 * <h2>Intent值</h2>
	 * 是否是滚动新闻
	 */
	public static final String KEY_IS_ROLL_NEWS = "isRollNews";
	
	/**
	 * <h2>Intent值</h2>
	 * 滚动新闻打开的指定新闻下标
	 */
	public static final String KEY_ROLL_NEWS_INDEX = "rollNewsIndex";
	
	
	/**
	 * <h2>Intent值</h2>
	 * 是否是通知中心的滚动新闻
	 */
	public static final String KEY_IS_LOCAL_NEWS = "isLocalNews";
	
	/**
	 * <h2>Intent值</h2>
	 * 本地新闻路径
	 */
	public static final String KEY_LOCAL_NEWS_PATH = "localNewsPath";
	
	/**
	 * <h2>Intent值</h2>
	 * 打开新闻的来源类型
	 */
	public static final String KEY_OPEN_NEWS_FROM_TYPE = "openNewsFromType";

	/**
	 * <h2>Intent值</h2>
	 * 打开的滚动新闻的唯一名称
	 */
	public static final String KEY_NEWS_UNIQUE_NAME = "newsUniqueName";
	
	
		
	/**
	 * 是否从notification中进入应用
	 */
	public static final String KEY_GOBACK_HOME = "goBackHome";
	
	/**
	 * 本地报文件绝对路径
	 */
	public static final String KEY_FILE_ABS_PATH = "fileAbsPath";
	
	
	
	/**
	 * 远程报文件绝对路径
	 */
	public static final String KEY_REMOTE_NEWS_PATH = "remoteNewsPath";

	/**
	 * 本地报/快刊信件路径
	 */
	public static final String KEY_LPATH = "lpath";
	
	
	/**
	 * 远程报/快刊具体各个新闻原网页路径
	 */
	public static final String KEY_RPATH = "rurl";
	


	
	/**
	 * 相册组id
	 */
	public static final String KEY_GROUP_ID = "gid";
	
	
	/**
	 * 图片说明
	 */
	public static final String KEY_IMAGE_TITLE = "imgTitle";
	
	/**
	 * 图片地址
	 */
	public static final String KEY_IMAGE_URL = "imgUrl";
	
	
	/**
	 * The value "paperIdInDb" does not match the constant name KEY_DB_PAPER_ID, so search for the
	 * string itself when tracing where this key is written and read.
	 */
	public static final String KEY_DB_PAPER_ID = "paperIdInDb";
	
	/**
	 * 表示观看最新下载的报纸
	 */
	public static final String KEY_VIEW_NEWEST="viewNewestPaper";

	/* =========================== SDK相关  ==========================   */
	/**<h2>SDK SubID</h2> */
	public static final String KEY_SUB_ID = "subId";
	/**<h2>SDK List. size()==0 to get all the List </h2>*/
	public static final String KEY_PUB_IDS= "pubIds";

	/**<h2>SDK TermID</h2> */
	public static final String KEY_TERM_ID = "termId";
	/**
	 * <h2>SDK List.size()==0 to get all the List</h2>
	 * 0 私有化：1 个人化; 3 私有化/非个人化; 2 非私有化/非个人化;
	 */
	public static final String KEY_TERM_TYPE = "termType";
	
	/* =======================================================   */
	/**
	 * <h2>log存储文件</h2>
	 */
	public static final String LOG_FILE_NAME = "log_sohuExpress.txt";
}
