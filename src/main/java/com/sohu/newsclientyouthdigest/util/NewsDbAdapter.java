/*
 * Keeps the app's local SQLite state and answers queries over it: downloaded papers in
 * sohumessages, subscription rows and a log of subscription changes, news articles and read marks,
 * photo sets, comments and a file cache history. NewsDbAdapter holds one SQLiteDatabase in the db
 * field, and its nested DatabaseHelper builds the schema on first open and migrates it in
 * onUpgrade. Many methods call open() and close() themselves, while others such as getall, save,
 * getMySubscribe or saveRssNewsBySortId use db as it stands and need an earlier open(). Because
 * close() ends the shared connection, calling a self-opening method in the middle of work that
 * relies on the connection closes it for the caller too, so reopen before further queries.
 */
package com.sohu.newsclientyouthdigest.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.bean.NewsMessage;
import com.sohu.newsclientyouthdigest.comm.CacheEntity;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.comm.NewsApp;
import com.sohu.newsclientyouthdigest.inter.BasicNews;
import com.sohu.newsclientyouthdigest.news.NewsArticle;
import com.sohu.newsclientyouthdigest.news.RssNews;
import com.sohu.newsclientyouthdigest.nui.AllSubscribe;
import com.sohu.newsclientyouthdigest.nui.Comment;
import com.sohu.newsclientyouthdigest.nui.MyPush;
import com.sohu.newsclientyouthdigest.nui.MySubscribe;
import com.sohu.newsclientyouthdigest.nui.PaperHistory;
import com.sohu.newsclientyouthdigest.nui.Subscribe;
import com.sohu.newsclientyouthdigest.nui.SubscribeChange;
import com.sohu.newsclientyouthdigest.pics.Photo;
import com.sohu.newsclientyouthdigest.pics.PhotoGroup;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * Database access helper for downloaded papers, subscriptions, news articles,
 * photos, comments and the cache history.
 */
public class NewsDbAdapter {

	/**
	 * Tag for ExpressLog and Log output from this class.
	 */
	private static final String TAG = "NewsDbAdapter";

	/**
	 * Supplies the DatabaseHelper with the app context and resolves the resource strings
	 * CachePath, CachePathXml and navigationTitle that are used in queries and results.
	 */
	private Context context = null;

	/**
	 * Static monitor shared by every adapter instance; open() holds it while closing and
	 * reopening, so concurrent opens run one at a time. Other methods do not take it.
	 */
	private static final byte[] mLocker = new byte[0];

	/**
	 * Column names; several tables reuse the same string, e.g. subId is a column of both
	 * sohumessages and subscribe, and COL_SUBSCRIBE_CHANGE_SUBID is the same value again for
	 * subscribe_change.
	 */
	public static final String COL_ID = "_id";
	public static final String COL_HEADER = "header";
	public static final String COL_RURL = "rurl";
	public static final String COL_LPATH = "localHtmlPath";
	public static final String COL_DATE = "date";
	public static final String COL_TITLE = "title";
	public static final String COL_TYPE = "type";
	public static final String COL_ISREAD = "isread";
	public static final String COL_PUBID = "pubId";
	public static final String COL_SUBID = "subId";
	/**
	 * In sohumessages this column is declared NOT NULL UNIQUE, so at most one paper row exists per
	 * termId; save() fills it from NewsMessage.getSerialNum().
	 */
	public static final String COL_TERMID = "termId";
	public static final String COL_HEADNEWS = "headNews";
	public static final String COL_DEFPUSH = "defaultPush";
	public static final String COL_ZIPSIZE = "zipSize";
	public static final String COL_RELATED_ID = "relatedId";
	/**
	 * Set to 1 by updateIsSubscribe when the subscribed state is toggled here; saveSubscribe then
	 * leaves that row alone instead of applying the server's state.
	 */
	public static final String COL_ISMODIFY = "isModify";
	public static final String COL_WEATHE = "weather";

	public static final String COL_IMGURL = "imgUrl";
	public static final String COL_IMGNAME = "imgName";

	public static final String COL_NEWS_URL = "newsUrl";
	public static final String COL_NEWS_FROM = "newsFrom";
	public static final String COL_NEWS_ID = "newsId";
	public static final String COL_NEWS_SORT_ID = "newsSortId";
	public static final String COL_NEWS_TYPE = "newsType";
	public static final String COL_NEWS_TITLE = "newsTitle";
	public static final String COL_NEWS_SUBTITLE = "newsSubTitle";
	public static final String COL_NEWS_PTIME = "newsPTime";
	public static final String COL_NEWS_REPLY_NUM = "newsReplyNum";
	public static final String COL_NEWS_DIG_NUM = "newsDigNum";
	public static final String COL_NEWS_IS_READ = "newsIsRead";
	public static final String COL_NEWS_PRE_NAME = "newsPreName";
	public static final String COL_NEWS_PRE_ID = "newsPreId";
	public static final String COL_NEWS_NEXT_NAME = "newsNextName";
	public static final String COL_NEWS_NEXT_ID = "newsNextId";
	public static final String COL_NEWS_IMG_URL = "newsImgUrl";
	public static final String COL_NEWS_LINK = "linkUrl";

	public static final String COL_SHARE_CONTENT = "shareContent";
	public static final String COL_SHARELINK = "sharelink";
	public static final String COL_PHOTOTITLE = "phototitle";
	public static final String COL_HEIGHT2WIDTH = "height2width";
	public static final String COL_PHOTOABSTRACT = "photoabstract";
	public static final String COL_PHOTOLINK = "photolink";
	public static final String COL_PUBNAME = "pubName";
	public static final String COL_PUBINFO = "pubInfo";
	public static final String COL_PUBICON = "pubIcon";
	/**
	 * 1 marks a subscribed row and any other stored value is read as not subscribed; the subscribe
	 * table defaults it to 1.
	 */
	public static final String COL_SUSCRIBLE = "isSubs";
	public static final String COL_ISPUSH = "isPush";
	public static final String COL_SUBTYPE = "subType";
	public static final String COL_TERMLINK = "termLink";
	public static final String COL_PUBTYPE = "pubType";
	public static final String COL_PHOTOCACHEPATH = "photocachepath";
	public static final String COL_PHOTOLOCALPATH = "photolocalpath";

	// comment
	public static final String COL_COMMENT_NEWSID = "newsid";
	public static final String COL_COMMENT_CONTENT = "content";
	public static final String COL_COMMENT_CTIME = "ctime";
	public static final String COL_COMMENT_AUTHOR = "author";

	/**
	 * Cache history columns: cacheSource is the upsert key of saveCacheHistory, and cacheTime both
	 * orders and keys deletion in delCacheHistory, while relatedId groups rows that
	 * delRelatedHistory removes together.
	 */
	public static final String COL_CACHE_SOURCE = "cacheSource";
	public static final String COL_CACHE_PATH = "cachePath";
	public static final String COL_CACHE_TIME = "cacheTime";
	public static final String COL_CACHE_TYPE = "cacheType";

	// subscribe_change
	public static final String COL_SUBSCRIBE_CHANGE_SUBID = "subId";
	/**
	 * Same string as COL_SUSCRIBLE, but the subscribe_change table declares it TEXT;
	 * getSubscribeChange reads it back with getInt.
	 */
	public static final String COL_SUBSCRIBE_CHANGE_SUSCRIBLE = "isSubs";

	// favorites
	public static final String COL_FAV_PATH = "favPath";
	public static final String COL_FAV_NEWS_TITLE = "favNewsTitle";
	public static final String COL_FAV_TIME = "favTime";
	public static final String COL_FAV_TYPE = "favType";

	private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS SOHUMESSAGES (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "header TEXT NOT NULL, rurl TEXT NOT NULL UNIQUE,localHtmlPath TEXT,"
			+ "date REAL,title TEXT, type INTEGER, isread INTEGER, subId TEXT NOT NULL default '56', pubId TEXT NOT NULL default '-1', termId TEXT NOT NULL default '-1')";

	/**
	 * File name handed to SQLiteOpenHelper; the database lives in the app's database directory
	 * under this name.
	 */
	public static final String DATABASE_NAME = "subscribed.db";

	/**
	 * Schema version given to SQLiteOpenHelper; when a stored file has a lower version, onUpgrade
	 * receives the old number and its switch handles 0 through 3, so raising this value needs a
	 * matching case there.
	 */
	private static final int DATABASE_VERSION = 4;

	/**
	 * Table of downloaded papers, one row per paper with its remote url, local html path, subId,
	 * termId, date and read flag.
	 */
	public static final String DATABASE_TABLE = "sohumessages";
	private static final String TABLE_PAPER_NOTIFY = "paper_notify";
	private static final String TABLE_SUBSCRIBE_CHANGE = "subscribe_change";
	public static final String TABLE_SUBSCRIBE = "subscribe";
	public static final String TABLE_NEWS_ARTICLE = "news_article";
	/**
	 * Read marks for articles; insertReadNews empties it once it reaches 2000 rows.
	 */
	public static final String TABLE_NEWS_READ = "news_read";
	private static final String TABLE_PHOTO = "news_photo";
	public static final String TABLE_IMG_CACHE = "cacheimage";
	private static final String TABLE_COMMENT = "news_comment";
	private static final String TABLE_CACHE = "cache";
	public static final String TABLE_FAVORITES = "favorites";

	/**
	 * Current connection, null until the first open(); each open() closes and replaces it and
	 * close() closes it without clearing the field, so methods that do not open it themselves need
	 * an earlier open().
	 */
	private SQLiteDatabase db;
	/**
	 * Recreated by every open(), so the connection in db always comes from the most recent helper.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * Only stores the context; no database file is touched until open().
	 */
	public NewsDbAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Opens the database, retrying once if it is locked.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 */
	public NewsDbAdapter open() throws SQLException {
		// A fresh helper per call; SQLiteOpenHelper runs onCreate or onUpgrade the first time
		// getWritableDatabase meets a missing or older file.
		dbHelper = new DatabaseHelper(context);
		synchronized (mLocker) {
			try {
				// Closing the previous connection first keeps an adapter from holding two open
				// connections when open() is called repeatedly, as the self-opening methods do.
				if (db != null && db.isOpen()) {
					db.close();
				}
				db = dbHelper.getWritableDatabase();
			} catch (Exception e) {
				// Only an exception whose message is exactly database is locked gets a retry; any
				// other failure is logged and db keeps its earlier value, which may be a closed
				// connection or null.
				if ("database is locked".equals(e.getMessage())) {
					try {
						// Waits 1.5 seconds, then tries once more; a second failure is only
						// printed and is not retried again.
						Thread.sleep(1500);
						if (db != null && db.isOpen()) {
							db.close();
						}
						db = dbHelper.getWritableDatabase();
					} catch (Exception er) {
						er.printStackTrace();
					}
					ExpressLog.error(TAG, "NewsDbAdapter_open() exception and try again!");

				}
				// Logged on every failure, including one that the retry above then recovered from.
				ExpressLog.error(TAG, "!!!NewsDbAdapter_open() exception!!!!" + e.getMessage());
			}
			// Returns this whether or not opening succeeded, so a chained call fails later at the
			// first use of db rather than here.
			return this;
		}
	}

	/**
	 * Closes the current connection if one was opened; the field keeps the closed object, and any
	 * exception from close is printed and swallowed.
	 */
	public void close() {
		try {
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return a Cursor over the list of all messages in the database
	 * 
	 * @return Cursor over all messages
	 */
	public Cursor getall() {
		// The caller owns the returned cursor and must close it; rows come newest date first and
		// are read through db, so they should be consumed before close().
		return db.query(DATABASE_TABLE, new String[] { COL_ID, COL_HEADER, COL_TITLE, COL_RURL, COL_LPATH,
				COL_ISREAD }, null, null, null, null, COL_DATE + " desc");
	}

	/**
	 * Counts rows by materializing a cursor over the whole table; there is no catch, so a query
	 * failure reaches the caller.
	 */
	public int getCount() {
		Cursor cCursor = db.query(DATABASE_TABLE, new String[] { COL_ID, COL_LPATH }, null, null, null, null, null);

		int count = cCursor.getCount();
		cCursor.close();
		return count;
	}

	/**
	 * Same count limited to one subId; returns 0 when the query throws.
	 */
	public int getCountBySubId(String subId) {
		int count = 0;
		try {
			Cursor cCursor = db.query(DATABASE_TABLE, new String[] { COL_ID, COL_LPATH }, COL_SUBID + "=?",
					new String[] { subId }, null, null, null);

			count = cCursor.getCount();
			cCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Ascending date puts the oldest paper first; only its row is deleted, and the returned
	 * localHtmlPath lets the caller remove the files. Returns null when the table is empty.
	 */
	public String removeOldest() {
		Cursor cCursor = db.query(DATABASE_TABLE, new String[] { COL_ID, COL_LPATH }, null, null, null, null,
				COL_DATE + " asc");
		if (cCursor != null) {
			if (cCursor.moveToFirst()) {
				int idIndex = cCursor.getColumnIndex(COL_ID);
				int pathIndex = cCursor.getColumnIndex(COL_LPATH);
				int id = cCursor.getInt(idIndex);
				String lpath = cCursor.getString(pathIndex);
				db.delete(DATABASE_TABLE, COL_ID + "=?", new String[] { id + "" });
				cCursor.close();
				return lpath;
			}
			cCursor.close();
		}
		return null;
	}

	/**
	 * Deletes the oldest row of subId and returns its local path; returns null when subId has no
	 * rows.
	 */
	public String rmOldestBySubId(String subId) {
		String lpath = null;
		// String.valueOf turns a null subId into the text null, so a null argument matches rows
		// stored with that text instead of raising.
		Cursor cCursor = db.query(DATABASE_TABLE, new String[] { COL_ID, COL_LPATH }, COL_SUBID + "=?",
				new String[] { String.valueOf(subId) }, null, null, COL_DATE + " asc");
		if (cCursor != null) {
			if (!cCursor.moveToFirst()) {
				cCursor.close();
				return null;
			}
			int idIndex = cCursor.getColumnIndex(COL_ID);
			int pathIndex = cCursor.getColumnIndex(COL_LPATH);
			int id = cCursor.getInt(idIndex);
			lpath = cCursor.getString(pathIndex);
			db.delete(DATABASE_TABLE, COL_ID + "=?", new String[] { id + "" });
			cCursor.close();
		}
		return lpath;
	}

	/**
	 * Returns {localHtmlPath, type as text} for the newest paper, e.g. {path, 2} for a type 2 row,
	 * or null when the table has no rows.
	 */
	public String[] getLatest() {
		String[] latest = null;
		Cursor cCursor = db.query(DATABASE_TABLE, new String[] { COL_ID, COL_LPATH, COL_TYPE }, null, null, null, null,
				COL_DATE + " desc");
		if (cCursor != null && cCursor.getCount() > 0) {
			cCursor.moveToFirst();
			int idIndex = cCursor.getColumnIndex(COL_ID);
			int pathIndex = cCursor.getColumnIndex(COL_LPATH);
			String path = cCursor.getString(pathIndex);
			int type = cCursor.getInt(cCursor.getColumnIndex(COL_TYPE));
			cCursor.close();
			latest = new String[] { path, String.valueOf(type) };
		}
		return latest;
	}

	/**
	 * Scans papers newest first and returns the path of the first row whose type is not 3; null
	 * when the table is empty or every row is type 3.
	 */
	public String getLatestNews() {
		String latest = null;
		Cursor cCursor = db.query(DATABASE_TABLE, new String[] { COL_ID, COL_LPATH, COL_TYPE }, null, null, null, null,
				COL_DATE + " desc");
		if (cCursor != null) {
			try {
				if (cCursor.moveToFirst()) {
					int count = cCursor.getCount();
					// Example: with types 3, 3, 1 in date order the loop steps past two rows and
					// returns the third row's path; count bounds the loop, so it ends after the
					// last row.
					for (int i = 0; i < count; i++) {
						int type = cCursor.getInt(cCursor.getColumnIndex(COL_TYPE));
						// messages of type 3 are skipped
						if (type == 3) {
							cCursor.moveToNext();
							continue;
						}
						int pathIndex = cCursor.getColumnIndex(COL_LPATH);
						String path = cCursor.getString(pathIndex);
						latest = path;
						return latest;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cCursor != null) {
					cCursor.close();
				}
			}
		}
		return latest;
	}

	/**
	 * Returns the path of the newest paper with this termId; since termId is unique in the created
	 * schema there is at most one match. null when none matches or the query throws.
	 */
	public String getLocalNews(String termId) {
		Cursor cCursor = null;
		try {
			cCursor = db.query(DATABASE_TABLE, new String[] { COL_ID, COL_LPATH }, COL_TERMID + "=?",
					new String[] { termId }, null, null, COL_DATE + " desc");
			if (cCursor != null && cCursor.moveToFirst()) {
				int lpathIdx = cCursor.getColumnIndex(COL_LPATH);
				return cCursor.getString(lpathIdx);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cCursor != null)
				cCursor.close();
		}
		return null;
	}

	/**
	 * Clears every paper row; the files named by localHtmlPath stay on disk.
	 */
	public void removeAll() {
		db.execSQL("delete from " + DATABASE_TABLE, new Object[0]);
	}

	/**
	 * Looks up a paper by remote url and returns its local path, or null when no row matches.
	 */
	public String getLocalHtmlPath(String rurl) {
		Cursor cCursor = db.query(DATABASE_TABLE, new String[] { COL_LPATH }, COL_RURL + "=?", new String[] { rurl },
				null, null, null);
		if (cCursor != null && cCursor.getCount() > 0) {
			cCursor.moveToFirst();
			int pathIndex = cCursor.getColumnIndex(COL_LPATH);
			String path = cCursor.getString(pathIndex);
			cCursor.close();
			return path;
		} else {
			cCursor.close();
			return null;
		}
	}

	/**
	 * Same lookup keyed by the _id passed as text; null when absent.
	 */
	public String getLocalPath(String id) {
		Cursor cCursor = db.query(DATABASE_TABLE, new String[] { COL_LPATH }, COL_ID + "=?", new String[] { id },
				null, null, null);
		if (cCursor != null && cCursor.getCount() > 0) {
			cCursor.moveToFirst();
			int pathIndex = cCursor.getColumnIndex(COL_LPATH);
			String path = cCursor.getString(pathIndex);
			cCursor.close();
			return path;
		} else {
			cCursor.close();
			return null;
		}
	}

	/**
	 * Removes the paper's cache files before its row, using the path fetched by getLocalPath; an
	 * IOException is printed and the row is still deleted. Returns the number of rows deleted, 0
	 * or 1.
	 */
	public int delById(String id) {
		String lpath = getLocalPath(id);
		try {
			FileUtil.removeCacheEntry(lpath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return db.delete(DATABASE_TABLE, COL_ID + "=?", new String[] { id });
	}

	/**
	 * Reconciles paper rows with the files on disk and returns the cache entry directory of every
	 * paper whose file still exists; the list can hold the same entry more than once when several
	 * papers share it.
	 */
	public ArrayList<String> getCacheList() {
		ArrayList<String> paths = new ArrayList<String>();
		Cursor cCursor = db.query(DATABASE_TABLE, new String[] { COL_ID, COL_LPATH }, null, null, null, null, null);
		if (cCursor != null && cCursor.getCount() > 0) {
			cCursor.moveToFirst();
			do {
				int idIndex = cCursor.getColumnIndex(COL_ID);
				int pathIndex = cCursor.getColumnIndex(COL_LPATH);

				int id = cCursor.getInt(idIndex);
				String lpath = cCursor.getString(pathIndex);
				// A row whose file is gone is deleted, except when its path lies under /sdcard and
				// FileUtil.isSDCard() reports false; that row is kept.
				if (!FileUtil.isFileExist(lpath)) {
					if (lpath.startsWith("/sdcard")) {
						if (FileUtil.isSDCard())
							db.delete(DATABASE_TABLE, COL_ID + "=?", new String[] { id + "" });
					} else {
						db.delete(DATABASE_TABLE, COL_ID + "=?", new String[] { id + "" });
					}
				} else {
					// The entry is the path up to the CachePath string plus the next directory.
					// For illustration, with a CachePath of /news and lpath
					// /sdcard/news/123/index.html, startIndex is 12, path1 is /sdcard/news, path2
					// is 123/index.html and the entry is /sdcard/news/123.
					String cachePath = context.getString(R.string.CachePath);
					int cachePathLength = cachePath.length();
					int startIndex = lpath.indexOf(cachePath) + cachePathLength;

					String path1 = lpath.substring(0, startIndex);
					String path2 = lpath.substring(startIndex + 1);
					String[] splitPath = path2.split("/");
					// cache entry: the first directory below the cache root
					String cacheEntry = path1 + "/" + splitPath[0];
					paths.add(cacheEntry);
				}
				cCursor.moveToNext();
			} while (!cCursor.isAfterLast());
			cCursor.close();
		} else {
			cCursor.close();
		}

		return paths;
	}

	/**
	 * Same reconciliation as getCacheList, limited to rows matching both subId and termId.
	 */
	public ArrayList<String> getCacheListByTerm(String subId, String termId) {
		ArrayList<String> paths = new ArrayList<String>();
		Cursor cCursor = db.query(DATABASE_TABLE, new String[] { COL_ID, COL_LPATH }, COL_SUBID + "=?"
				+ " and " + COL_TERMID + "=?", new String[] { String.valueOf(subId), String.valueOf(termId) }, null,
				null, null);
		if (cCursor != null && cCursor.getCount() > 0) {
			cCursor.moveToFirst();
			do {
				int idIndex = cCursor.getColumnIndex(COL_ID);
				int pathIndex = cCursor.getColumnIndex(COL_LPATH);

				int id = cCursor.getInt(idIndex);
				String lpath = cCursor.getString(pathIndex);
				if (!FileUtil.isFileExist(lpath)) {
					if (lpath.startsWith("/sdcard")) {
						if (FileUtil.isSDCard())
							db.delete(DATABASE_TABLE, COL_ID + "=?", new String[] { id + "" });
					} else {
						db.delete(DATABASE_TABLE, COL_ID + "=?", new String[] { id + "" });
					}
				} else {
					String cachePath = context.getString(R.string.CachePath);
					int cachePathLength = cachePath.length();
					int startIndex = lpath.indexOf(cachePath) + cachePathLength;

					String path1 = lpath.substring(0, startIndex);
					String path2 = lpath.substring(startIndex + 1);
					String[] splitPath = path2.split("/");
					// cache entry: the first directory below the cache root
					String cacheEntry = path1 + "/" + splitPath[0];
					paths.add(cacheEntry);
				}
				cCursor.moveToNext();
			} while (!cCursor.isAfterLast());
			cCursor.close();
		} else {
			cCursor.close();
		}

		return paths;
	}

	/**
	 * One {title, type} pair per distinct type; with GROUP BY and a non-grouped title column,
	 * SQLite takes the title from one of that type's rows.
	 */
	public ArrayList<String[]> getAllTypes() {
		ArrayList<String[]> types = new ArrayList<String[]>();
		Cursor cCursor = db.query(DATABASE_TABLE, new String[] { COL_TITLE, COL_TYPE }, null, null, COL_TYPE, null,
				null);
		if (cCursor != null && cCursor.getCount() > 0) {
			cCursor.moveToFirst();
			do {
				String title = cCursor.getString(cCursor.getColumnIndex(COL_TITLE));
				String type = cCursor.getString(cCursor.getColumnIndex(COL_TYPE));
				String[] news = new String[] { title, type };
				types.add(news);
			} while (cCursor.moveToNext());
			cCursor.close();
		} else {
			cCursor.close();
		}
		return types;
	}

	/**
	 * Returns {header, localHtmlPath, rurl, isread, _id} for each paper of the type, newest first;
	 * isread and _id come back as text.
	 */
	public ArrayList<String[]> getByType(String type) {
		ArrayList<String[]> cacheList = new ArrayList<String[]>();
		Cursor cCursor = db.query(DATABASE_TABLE, new String[] { COL_HEADER, COL_LPATH, COL_RURL, COL_ISREAD, COL_ID },
				COL_TYPE + "=?", new String[] { type }, null, null, " " + COL_DATE + " desc");
		if (cCursor != null && cCursor.getCount() > 0) {
			cCursor.moveToFirst();
			do {
				String[] result = new String[] { cCursor.getString(cCursor.getColumnIndex(COL_HEADER)),
						cCursor.getString(cCursor.getColumnIndex(COL_LPATH)),
						cCursor.getString(cCursor.getColumnIndex(COL_RURL)),
						cCursor.getString(cCursor.getColumnIndex(COL_ISREAD)),
						cCursor.getInt(cCursor.getColumnIndex(COL_ID)) + "" };
				cacheList.add(result);
			} while (cCursor.moveToNext());
			cCursor.close();
		} else {
			cCursor.close();
		}

		return cacheList;
	}

	/**
	 * Reverse of getLocalHtmlPath: the remote url stored for a local path, or null.
	 */
	public String getRemoteUrl(String lpath) {
		String rurl = null;
		Cursor cCursor = db.query(DATABASE_TABLE, new String[] { COL_RURL }, COL_LPATH + "=?", new String[] { lpath },
				null, null, null);
		if (cCursor != null && cCursor.getCount() > 0) {
			cCursor.moveToFirst();
			int idIndex = cCursor.getColumnIndex(COL_RURL);
			rurl = cCursor.getString(idIndex);
			cCursor.close();
		} else {
			cCursor.close();
		}
		return rurl;
	}

	/**
	 * Opens and closes the adapter itself, so a caller holding the connection open finds it closed
	 * afterwards. Returns null when the subscription is unknown or the query throws.
	 */
	public String getPubName(String subId) {
		String pubName = null;
		Cursor cCursor = null;
		try {
			open();
			cCursor = db.query(TABLE_SUBSCRIBE, new String[] { COL_PUBNAME }, COL_SUBID + "=?",
					new String[] { subId }, null, null, null);
			if (cCursor != null && cCursor.moveToFirst()) {
				int idIndex = cCursor.getColumnIndex(COL_PUBNAME);
				pubName = cCursor.getString(idIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cCursor != null)
				cCursor.close();
			close();
		}
		return pubName;
	}

	/**
	 * Returns the termId stored for a local path, or null when no paper has it; opens and closes
	 * the adapter itself.
	 */
	public String getNewsTermId(String lpath) {
		String termId = null;
		Cursor cCursor = null;
		open();

		try {
			cCursor = db.query(DATABASE_TABLE, new String[] { COL_TERMID }, COL_LPATH + "=?", new String[] { lpath },
					null, null, null);
			if (cCursor != null && cCursor.getCount() > 0) {
				cCursor.moveToFirst();
				int idIndex = cCursor.getColumnIndex(COL_TERMID);
				termId = cCursor.getString(idIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cCursor != null) {
				cCursor.close();
			}
			close();
		}
		return termId;
	}

	/**
	 * Inserts one paper and returns its rowid, or -1 when the insert fails, e.g. for a second
	 * paper whose termId is already present, because termId is UNIQUE and SQLiteDatabase.insert
	 * returns -1 on a constraint error.
	 */
	public long save(NewsMessage nm) {
		long id = -1;
		try {
			String nullColumnHack = COL_ID;
			ContentValues values = new ContentValues();
			values.put(COL_HEADER, nm.getRemind());
			values.put(COL_RURL, nm.getRurl());
			values.put(COL_LPATH, nm.getLocalHtmlPath());
			// A missing date falls back to the current time in milliseconds, so every saved row
			// has a value for the date ordering the queries use.
			if (nm.getDate() != null) {
				values.put(COL_DATE, nm.getDate().getTime());
			} else {
				values.put(COL_DATE, (new Date()).getTime());
			}
			values.put(COL_TITLE, nm.getTitle());
			values.put(COL_TYPE, nm.getType());
			// New papers start unread, whatever the message's own state.
			values.put(COL_ISREAD, 0);
			values.put(COL_ZIPSIZE, nm.getZipSize());
			values.put(COL_HEADNEWS, nm.getHeadNews());
			values.put(COL_SUBID, nm.getSubId());
			// termId is filled from the message's serial number.
			values.put(COL_TERMID, nm.getSerialNum());
			values.put(COL_PUBID, nm.getPubId());

			id = db.insert(DATABASE_TABLE, nullColumnHack, values);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Marks read every paper whose remote url matches; needs an open adapter.
	 */
	public void updateReadState(String rurl) {
		ContentValues values = new ContentValues();
		values.put(COL_ISREAD, 1);
		db.update(DATABASE_TABLE, values, COL_RURL + "=?", new String[] { rurl });
	}

	/**
	 * Header text of the paper stored at lpath, or null when none matches.
	 */
	public String getPaperHeader(String lpath) {
		Cursor cCursor = db.query(DATABASE_TABLE, new String[] { COL_HEADER }, COL_LPATH + "=?",
				new String[] { lpath }, null, null, null);
		if (cCursor != null && cCursor.getCount() > 0) {
			cCursor.moveToFirst();
			int idIndex = cCursor.getColumnIndex(COL_HEADER);
			String header = cCursor.getString(idIndex);
			cCursor.close();
			return header;
		} else {
			if (cCursor != null)
				cCursor.close();
			return null;
		}
	}

	/**
	 * Writes a tag and message with the current local time, formatted as yyyy-MM-dd HH:mm:ss text,
	 * into the message table; needs an open adapter.
	 */
	private void insertMessage(String tag, String msg) {
		ContentValues values = new ContentValues();
		values.put("message", msg);
		values.put("tag", tag);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String time = formatter.format(curDate);
		values.put("time", time);
		db.insert("message", null, values);
	}

	/**
	 * Convenience form that opens its own adapter, writes one row and closes it, so it does not
	 * depend on any other adapter being open.
	 */
	public static void insertMessage(String tag, String msg, Context context) {
		NewsDbAdapter ndb = new NewsDbAdapter(context);
		ndb.open();
		ndb.insertMessage(tag, msg);
		ndb.close();
	}

	/**
	 * Returns the stored image name for a pubId and url pair, or null when no row matches or the
	 * query throws.
	 */
	@Deprecated
	public String getCacheImgName(String pubid, String imgUrl) {
		String name = null;
		try {
			StringBuffer condition = new StringBuffer();
			condition.append(COL_PUBID).append(" = ? ").append("and").append(" ")
					.append(COL_IMGURL).append(" = ?");
			Cursor cursor = db.query(TABLE_IMG_CACHE, new String[] { COL_IMGURL, COL_IMGNAME }, condition.toString(),
					new String[] { pubid, imgUrl }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(COL_IMGNAME);
					name = cursor.getString(index);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * Replaces url and name on the row for this pubId and reports whether any row changed.
	 */
	@Deprecated
	public boolean updateCacheImgUrl(String pubid, String url, String name) {
		ContentValues values = new ContentValues();
		values.put(COL_IMGURL, url);
		values.put(COL_IMGNAME, name);
		int count = db.update(TABLE_IMG_CACHE, values, COL_PUBID + " = ?", new String[] { String.valueOf(pubid) });
		return count > 0;
	}

	/**
	 * Counts unread papers of one subscription with count(*) aliased to count; returns 0 when the
	 * query fails.
	 */
	public int getUnreadCount(String subId) {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = db.query(DATABASE_TABLE, new String[] { "count(*) as count" }, COL_SUBID + "=? and "
					+ COL_ISREAD + "=0", new String[] { subId }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(cursor.getColumnIndex("count"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count;
	}

	/**
	 * Counts unread papers across all subscriptions; 0 on failure.
	 */
	public int getUnreadTotalCount() {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = db.query(DATABASE_TABLE, new String[] { "count(*) as count" }, "isread=0", null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(cursor.getColumnIndex("count"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count;
	}

	/**
	 * This overload, despite its name, counts rows of the given type, whether or not they
	 * have been read.
	 */
	public int getUnreadCount(int type) {
		int count = 0;
		Cursor cursor = null;
		try {
			// Because type is an int the quoted literal is plain digits, e.g. type 2 yields the
			// condition type='2'.
			cursor = db.query(DATABASE_TABLE, new String[] { "count(*) as count" }, COL_TYPE + "='" + type + "'",
					null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(cursor.getColumnIndex("count"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		ExpressLog.out(TAG, "getUnreadCount:" + count + "  type:" + type);
		return count;
	}

	// /Subscribe
	public boolean saveMySubscribe(ArrayList<MySubscribe> aList) {
		// A null list is treated as success with nothing written.
		if (aList == null)
			return true;
		try {
			int count = aList.size();
			// One transaction covers the whole list, so after an exception none of the list's rows
			// are kept.
			db.beginTransaction();
			ContentValues value = new ContentValues();
			boolean isInsert = true;
			Cursor cursor = null;
			for (int i = 0; i < count; i++) {
				Subscribe subscribe = (Subscribe) aList.get(i);
				isInsert = true;
				try {
					// Looks up the subId to choose between insert and update; subId is UNIQUE in
					// the subscribe table, so a plain insert of an existing subId would fail.
					cursor = db.query(TABLE_SUBSCRIBE, new String[] { COL_SUBID }, COL_SUBID + " =?",
							new String[] { subscribe.getSubId() }, null, null, null);
					if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
						isInsert = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					cursor = null;
				}

				// No pubType is written here, so rows created through this method are left out by
				// getAllSubscribe and not counted by hasSubScribe(true).
				value.put(COL_SUBID, subscribe.getSubId());
				value.put(COL_PUBID, subscribe.getPubId());
				value.put(COL_PUBNAME, subscribe.getPubName());
				value.put(COL_PUBICON, subscribe.getIconLink());
				value.put(COL_SUBTYPE, subscribe.getSubType());
				// The push setting from getIsPush() is added to value through
				// CountManager.setPushValue rather than by a direct put.
				CountManager.getInstance(NewsApp.getInstance()).setPushValue(value, subscribe.getIsPush());
				value.put(COL_DEFPUSH, subscribe.getIsDefPush());
				value.put(COL_TERMLINK, subscribe.getTermLink());
				// Only a pubSubs of 1 stores subscribed; any other value stores 0.
				if (1 == subscribe.getPubSubs()) {
					value.put(COL_SUSCRIBLE, 1);
				} else {
					value.put(COL_SUSCRIBLE, 0);
				}
				value.put(COL_PUBINFO, subscribe.getPubInfo());

				ExpressLog.out(TAG, "saveMySubscribe_getSubId():" + subscribe.getSubId() + "  IsPush():"
						+ subscribe.getIsPush());
				// insertOrThrow makes a failed insert raise, which sends control to the catch and
				// rolls the whole list back; update reports nothing on a miss.
				if (isInsert) {
					db.insertOrThrow(TABLE_SUBSCRIBE, null, value);
				} else {
					db.update(TABLE_SUBSCRIBE, value, COL_SUBID + "=?", new String[] { subscribe.getSubId() });
				}
				// value is reused for every element, so clearing it keeps one subscription's
				// columns from leaking into the next.
				value.clear();
			}
			// endTransaction is reached here only on success. After an exception the catch ends the
			// transaction, which rolls the list back and frees the connection.
			db.setTransactionSuccessful();
			db.endTransaction();
			ExpressLog.out(TAG, "saveMySubscribe_count:" + count);
		} catch (Exception e) {
			e.printStackTrace();
			if (db != null && db.isOpen() && db.inTransaction()) {
				db.endTransaction();
			}
			return false;
		}
		return true;
	}

	/**
	 * Empties the subscribe table; opens and closes the adapter itself and returns false only when
	 * an exception reaches this method.
	 */
	public boolean deleteSubscribe() {
		try {
			this.open();

			deleteData(TABLE_SUBSCRIBE, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			this.close();
		}
		return true;
	}

	/**
	 * With allSubscribe true, counts rows that carry a pubType, which saveSubscribe writes when an
	 * item has one; otherwise counts subscribed rows. True when the count is above zero.
	 */
	public boolean hasSubScribe(boolean allSubscribe) {
		Cursor cursor = null;
		try {
			this.open();
			String condition = null;
			if (allSubscribe) {
				condition = COL_PUBTYPE + " is not null ";
			} else {
				condition = COL_SUSCRIBLE + " = 1";
			}
			cursor = db.query(TABLE_SUBSCRIBE, new String[] { "count(*) as count" }, condition, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int count = cursor.getInt(cursor.getColumnIndex("count"));
				ExpressLog.out(TAG, "hasMySubScribe_count:" + count);
				if (count > 0) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			this.close();
		}
		return false;
	}

	/**
	 * Returns subscribed rows as MySubscribe objects; unlike the neighbouring methods it does not
	 * open or close the adapter, so it needs an earlier open().
	 */
	public ArrayList<MySubscribe> getMySubscribe() {
		ArrayList<MySubscribe> aList = new ArrayList<MySubscribe>();
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE_SUBSCRIBE, new String[] { COL_SUBID, COL_PUBID, COL_PUBNAME, COL_PUBICON,
					COL_ISPUSH, COL_DEFPUSH, COL_SUBTYPE, COL_TERMLINK }, COL_SUSCRIBLE + " = 1", null, null, null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					MySubscribe subscribe = new MySubscribe();
					subscribe.setSubId(cursor.getString(cursor.getColumnIndex(COL_SUBID)));
					subscribe.setPubId(cursor.getString(cursor.getColumnIndex(COL_PUBID)));
					subscribe.setPubName(cursor.getString(cursor.getColumnIndex(COL_PUBNAME)));
					subscribe.setIconLink(cursor.getString(cursor.getColumnIndex(COL_PUBICON)));
					// isPush and defaultPush are read with getInt, so a NULL column comes back as
					// 0.
					subscribe.setIsPush(cursor.getInt(cursor.getColumnIndex(COL_ISPUSH)));
					subscribe.setIsDefPush(cursor.getInt(cursor.getColumnIndex(COL_DEFPUSH)));
					ExpressLog.out(TAG, "getMySubscribe_SubId:" + subscribe.getSubId() + "  IsPush:"
							+ subscribe.getIsPush());
					subscribe.setSubType(cursor.getString(cursor.getColumnIndex(COL_SUBTYPE)));
					subscribe.setTermLink(cursor.getString(cursor.getColumnIndex(COL_TERMLINK)));
					aList.add(subscribe);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		ExpressLog.out(TAG, "getMySubscribe_count:" + aList.size());
		return aList;
	}

	/**
	 * Groups subscriptions by pubType: a first query collects the distinct types, then one query
	 * per type loads its rows, and each group becomes one AllSubscribe in the order of the first
	 * query. Opens and closes the adapter itself.
	 */
	public ArrayList<AllSubscribe> getAllSubscribe() {
		ArrayList<AllSubscribe> arrayList = new ArrayList<AllSubscribe>();
		Cursor cursor = null;
		Cursor c = null;
		try {
			this.open();
			Vector<String> pubTypes = new Vector<String>();
			cursor = db.query(TABLE_SUBSCRIBE, new String[] { COL_PUBTYPE }, null, null, COL_PUBTYPE, null, "_id");
			if (cursor != null && cursor.moveToFirst()) {
				int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					String pubType = cursor.getString(cursor.getColumnIndex(COL_PUBTYPE));
					// Rows with a null or empty pubType are left out entirely, e.g. those written
					// by saveMySubscribe.
					if (pubType != null && !"".equals(pubType)) {
						pubTypes.add(pubType);
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
			String where = COL_PUBTYPE + "=?";
			for (String pubType : pubTypes) {
				// c is reassigned per type; it is closed inside the loop after use, and the
				// finally closes whatever the last assignment left.
				c = db.query(TABLE_SUBSCRIBE, new String[] { COL_SUBID, COL_PUBNAME, COL_PUBINFO, COL_SUSCRIBLE,
						COL_PUBICON, COL_TERMLINK, COL_ISPUSH, COL_DEFPUSH, COL_SUBTYPE }, where,
						new String[] { pubType }, null, null, "_id");
				if (c != null && c.moveToFirst()) {
					int c_count = c.getCount();
					AllSubscribe allSubscribe = new AllSubscribe();
					ArrayList<Subscribe> subscribes = new ArrayList<Subscribe>();
					for (int j = 0; j < c_count; j++) {
						Subscribe subscribe = new Subscribe();

						subscribe.setSubId(c.getString(c.getColumnIndex(COL_SUBID)));
						subscribe.setPubName(c.getString(c.getColumnIndex(COL_PUBNAME)));
						subscribe.setPubInfo(c.getString(c.getColumnIndex(COL_PUBINFO)));
						subscribe.setIconLink(c.getString(c.getColumnIndex(COL_PUBICON)));
						subscribe.setTermLink(c.getString(c.getColumnIndex(COL_TERMLINK)));
						subscribe.setPubType(pubType);

						int isSub = c.getInt(c.getColumnIndex(COL_SUSCRIBLE));
						// Any isSubs other than 1 becomes pubSubs 0.
						if (isSub == 1) {
							subscribe.setPubSubs(1);
						} else {
							subscribe.setPubSubs(0);
						}

						subscribe.setIsPush(c.getInt(c.getColumnIndex(COL_ISPUSH)));
						subscribe.setIsDefPush(c.getInt(c.getColumnIndex(COL_DEFPUSH)));
						subscribe.setSubType(c.getString(c.getColumnIndex(COL_SUBTYPE)));
						subscribes.add(subscribe);
						c.moveToNext();
					}
					allSubscribe.setType(pubType);
					allSubscribe.setSubscribes(subscribes);

					arrayList.add(allSubscribe);
					c.close();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (c != null) {
				c.close();
			}
			this.close();
		}

		return arrayList;
	}

	/**
	 * Returns at most one AllSubscribe, titled with the navigationTitle string and holding every
	 * subscribed row in _id order; the list is empty when nothing is subscribed.
	 */
	public ArrayList<AllSubscribe> getMyAllSubscribe() {
		ArrayList<AllSubscribe> arrayList = new ArrayList<AllSubscribe>();
		Cursor c = null;
		try {
			this.open();

			c = db.query(TABLE_SUBSCRIBE, new String[] { COL_SUBID, COL_PUBNAME, COL_PUBINFO, COL_SUSCRIBLE,
					COL_PUBICON, COL_TERMLINK, COL_ISPUSH, COL_DEFPUSH, COL_SUBTYPE }, COL_SUSCRIBLE + "=1 ", null,
					null, null, "_id");
			if (c != null && c.moveToFirst()) {
				int c_count = c.getCount();
				AllSubscribe allSubscribe = new AllSubscribe();
				ArrayList<Subscribe> subscribes = new ArrayList<Subscribe>();
				for (int j = 0; j < c_count; j++) {
					Subscribe subscribe = new Subscribe();

					subscribe.setSubId(c.getString(c.getColumnIndex(COL_SUBID)));
					subscribe.setPubName(c.getString(c.getColumnIndex(COL_PUBNAME)));
					subscribe.setPubInfo(c.getString(c.getColumnIndex(COL_PUBINFO)));
					subscribe.setIconLink(c.getString(c.getColumnIndex(COL_PUBICON)));
					subscribe.setTermLink(c.getString(c.getColumnIndex(COL_TERMLINK)));

					int isSub = c.getInt(c.getColumnIndex(COL_SUSCRIBLE));
					if (isSub == 1) {
						subscribe.setPubSubs(1);
					} else {
						subscribe.setPubSubs(0);
					}

					subscribe.setIsPush(c.getInt(c.getColumnIndex(COL_ISPUSH)));
					subscribe.setIsDefPush(c.getInt(c.getColumnIndex(COL_DEFPUSH)));
					subscribe.setSubType(c.getString(c.getColumnIndex(COL_SUBTYPE)));
					subscribes.add(subscribe);
					c.moveToNext();
				}
				allSubscribe.setType(context.getString(R.string.navigationTitle));
				allSubscribe.setSubscribes(subscribes);

				arrayList.add(allSubscribe);
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			this.close();
		}

		return arrayList;
	}

	/**
	 * Reads the pending subscription changes back as Subscribe objects carrying only subId and
	 * pubSubs, in table order.
	 */
	public ArrayList<Subscribe> getSubscribeChange() {
		ArrayList<Subscribe> aList = new ArrayList<Subscribe>();
		Cursor c = null;
		try {
			this.open();
			c = db.query(TABLE_SUBSCRIBE_CHANGE, new String[] { COL_SUBSCRIBE_CHANGE_SUBID,
					COL_SUBSCRIBE_CHANGE_SUSCRIBLE }, null, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				int count = c.getCount();
				for (int i = 0; i < count; i++) {
					Subscribe subscribe = new Subscribe();

					String suId = c.getString(c.getColumnIndex(COL_SUBSCRIBE_CHANGE_SUBID));
					subscribe.setSubId(suId);
					subscribe.setPubSubs(c.getInt(c.getColumnIndex(COL_SUBSCRIBE_CHANGE_SUSCRIBLE)));
					aList.add(subscribe);
					c.moveToNext();
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			this.close();
		}
		return aList;
	}

	/**
	 * Merges a server list into the subscribe table: unknown subIds are inserted, while a known
	 * row is rewritten only when its subscribed state differs from the server's, the item is a
	 * default one and the row has not been toggled locally.
	 */
	public boolean saveSubscribe(ArrayList<Subscribe> arrayList) {
		Cursor cursor = null;
		try {
			this.open();
			String where = COL_SUBID + "=";
			for (Subscribe subscribe : arrayList) {
				String suId = subscribe.getSubId();
				ContentValues value = new ContentValues();
				value.put(COL_SUBID, suId);
				value.put(COL_PUBID, subscribe.getPubId());
				value.put(COL_PUBNAME, subscribe.getPubName());
				if (1 == subscribe.getPubSubs()) {
					value.put(COL_SUSCRIBLE, 1);
				} else {
					value.put(COL_SUSCRIBLE, 0);
				}
				value.put(COL_PUBICON, subscribe.getIconLink());
				if (subscribe.getPubType() != null) {
					value.put(COL_PUBTYPE, subscribe.getPubType());
				}
				value.put(COL_PUBINFO, subscribe.getPubInfo());
				value.put(COL_SUBTYPE, subscribe.getSubType());
				CountManager.getInstance(NewsApp.getInstance()).setPushValue(value, subscribe.getIsPush());
				value.put(COL_DEFPUSH, subscribe.getIsDefPush());
				value.put(COL_TERMLINK, subscribe.getTermLink());
				// Defaults used when no row exists: count 0 selects the insert branch below.
				int count = 0;
				int isModify = 0;
				int isSubscrible = 1;

				cursor = db.query(TABLE_SUBSCRIBE, new String[] { COL_SUBID, COL_ISMODIFY, COL_SUSCRIBLE }, where
						+ "?", new String[] { suId }, null, null, null);
				ExpressLog.out(TAG, "cursor==null" + (cursor == null) + "  cursor.moveToFirst():"
						+ cursor.moveToFirst());
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						count = cursor.getCount();
						isModify = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ISMODIFY));
						isSubscrible = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SUSCRIBLE));
					}
					cursor.close();
					cursor = null;
				}
				ExpressLog.out(TAG, "subId:" + suId + "  PubSubs:" + subscribe.getPubSubs() + "  isSubs:"
						+ isSubscrible + "  IsPush():" + subscribe.getIsPush() + "  count:" + count);
				// Example: a stored row with isSubs 1 and isModify 0 and a default item with
				// pubSubs 0 is overwritten with the new values; with isModify 1, a non-default
				// item or equal states, the stored row, including its name and icon, stays as it
				// is.
				if (count > 0) {
					if ((subscribe.getPubSubs() != isSubscrible)) {
						if (subscribe.getIsDefault() == 1) {
							if (isModify == 0) {
								this.updateData(TABLE_SUBSCRIBE, value, where + "?", new String[] { suId });
							}
						}
					}
				} else {
					this.insertData(TABLE_SUBSCRIBE, value);
				}
			}
			// True after every item is handled; no transaction spans the loop, so on an exception
			// the items before it stay written and false is returned.
			return true;
		} catch (Exception e) {
			ExpressLog.out(TAG, "!!!saveSubscribe(ArrayList<Subscribe> arrayList) exception!!");
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			this.close();
		}
		return false;
	}

	/**
	 * Records a pending subscription change, one row per id: the pubId argument is stored in the
	 * subId column, and an existing row has its isSubs overwritten instead of gaining a duplicate.
	 */
	public void addSubscribeChange(String pubId, int isSub) {
		try {
			this.open();
			ContentValues v = new ContentValues();
			v.put(COL_SUBSCRIBE_CHANGE_SUBID, pubId);
			v.put(COL_SUBSCRIBE_CHANGE_SUSCRIBLE, isSub);
			String where = COL_SUBSCRIBE_CHANGE_SUBID + "=";
			int c_count = 0;
			Cursor c = db.query(TABLE_SUBSCRIBE_CHANGE, new String[] { COL_SUBSCRIBE_CHANGE_SUBID }, where + "?",
					new String[] { pubId }, null, null, null);
			if (c != null) {
				c_count = c.getCount();
				c.close();
			}
			if (c_count > 0) {
				updateData(TABLE_SUBSCRIBE_CHANGE, v, where + "?", new String[] { pubId });
			} else {
				this.insertData(TABLE_SUBSCRIBE_CHANGE, v);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
	}

	/**
	 * Empties the subscription change log; opens and closes the adapter itself.
	 */
	public void delSubscribeChange() {
		try {
			this.open();
			db.delete(TABLE_SUBSCRIBE_CHANGE, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
	}

	/**
	 * Flips isSubs for the row whose subId equals subscribeChange.getPubId() and sets isModify to
	 * 1, which stops saveSubscribe from overriding the choice; returns false when no row matches.
	 */
	public boolean updateIsSubscribe(SubscribeChange subscribeChange) {
		Cursor cursor = null;
		try {
			this.open();
			String where = COL_SUBID + "=";
			cursor = db.query(TABLE_SUBSCRIBE, new String[] { COL_SUSCRIBLE, COL_DEFPUSH }, where
					+ "?", new String[] { String.valueOf(subscribeChange.getPubId()) }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int iSubs = cursor.getInt(cursor.getColumnIndex(COL_SUSCRIBLE));

				ContentValues value = new ContentValues();
				if (iSubs == 1) {
					value.put(COL_SUSCRIBLE, 0);
				} else {
					// On subscribing, the push value is taken from the row's defaultPush through
					// CountManager.setPushValue; unsubscribing leaves the push column unchanged.
					value.put(COL_SUSCRIBLE, 1);
					CountManager.getInstance(NewsApp.getInstance()).setPushValue(value,
							cursor.getInt(cursor.getColumnIndex(COL_DEFPUSH)));
				}
				value.put(COL_ISMODIFY, 1);
				cursor.close();
				return updateData(TABLE_SUBSCRIBE, value, where + "?",
						new String[] { String.valueOf(subscribeChange.getPubId()) });
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		return false;
	}

	/**
	 * Returns a Subscribe with only pubSubs filled from the row; when no row matches, the object
	 * is returned as freshly constructed.
	 */
	public Subscribe getSubscribe(String pubId) {
		Cursor cursor = null;
		Subscribe subscribe = new Subscribe();
		try {
			this.open();
			String where = COL_SUBID + "=";
			cursor = db.query(TABLE_SUBSCRIBE, new String[] { COL_SUSCRIBLE }, where + "?", new String[] { pubId },
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int iSubs = cursor.getInt(cursor.getColumnIndex(COL_SUSCRIBLE));
				cursor.close();
				if (iSubs == 1) {
					subscribe.setPubSubs(1);
				} else {
					subscribe.setPubSubs(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		return subscribe;
	}

	// /MyPush
	public ArrayList<MyPush> getMyPushAll() {
		// Lists subscribed rows whose subType is 1, in _id order, with the push flag turned into
		// the text 1 or 0.
		Cursor cursor = null;
		ArrayList<MyPush> arrayList = new ArrayList<MyPush>();
		try {
			this.open();

			cursor = db.query(TABLE_SUBSCRIBE,
					new String[] { COL_SUBID, COL_PUBNAME, COL_PUBINFO, COL_ISPUSH, COL_PUBICON }, COL_SUSCRIBLE
							+ "=? and " + COL_SUBTYPE + "=? ", new String[] { "1", "1" }, null, null, "_id");
			if (cursor != null && cursor.moveToFirst()) {
				int c_count = cursor.getCount();
				for (int j = 0; j < c_count; j++) {
					MyPush myPush = new MyPush();
					myPush.setSubId(cursor.getString(cursor.getColumnIndex(COL_SUBID)));
					myPush.setPubName(cursor.getString(cursor.getColumnIndex(COL_PUBNAME)));
					myPush.setPubInfo(cursor.getString(cursor.getColumnIndex(COL_PUBINFO)));
					myPush.setIconLink(cursor.getString(cursor.getColumnIndex(COL_PUBICON)));
					int isPush = cursor.getInt(cursor.getColumnIndex(COL_ISPUSH));
					if (isPush == 1) {
						myPush.setPubPush("1");
					} else {
						myPush.setPubPush("0");
					}
					arrayList.add(myPush);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		return arrayList;
	}

	/**
	 * Collects subIds of rows that are both subscribed and marked isPush 1; empty when none
	 * qualify or the query fails.
	 */
	public Vector<String> getCanPushSubIds() {
		Cursor cursor = null;
		Vector<String> idSet = new Vector<String>();
		try {
			this.open();
			cursor = db.query(TABLE_SUBSCRIBE, new String[] { COL_SUBID }, COL_ISPUSH + "=1 and " + COL_SUSCRIBLE
					+ "=1", null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					idSet.add(cursor.getString(cursor.getColumnIndex(COL_SUBID)));
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		return idSet;
	}

	/**
	 * Returns a MyPush whose pubPush is 1 or 0 from the row; left unfilled when no row matches.
	 */
	public MyPush getMyPush(String pubId) {
		Cursor cursor = null;
		MyPush myPush = new MyPush();
		try {
			this.open();
			String where = COL_SUBID + "=";
			cursor = db.query(TABLE_SUBSCRIBE, new String[] { COL_ISPUSH }, where + "?", new String[] { pubId },
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int iPush = cursor.getInt(cursor.getColumnIndex(COL_ISPUSH));
				cursor.close();
				if (iPush == 1) {
					myPush.setPubPush("1");
				} else {
					myPush.setPubPush("0");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		return myPush;
	}

	/**
	 * Turns push on for one subscription with a direct write, without going through CountManager.
	 */
	public void updateIsPush(String pubId) {
		try {
			this.open();
			ContentValues value = new ContentValues();
			value.put(COL_ISPUSH, 1);
			db.update(TABLE_SUBSCRIBE, value, COL_SUBID + "=?", new String[] { pubId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
	}

	/**
	 * Toggles isPush for myPush's subId: 1 becomes 0 and anything else becomes 1; returns false
	 * when no row matches, and true only means the update did not throw.
	 */
	public boolean updateIsPush(MyPush myPush) {
		Cursor cursor = null;
		try {
			this.open();
			String where = COL_SUBID + "=";
			cursor = db.query(TABLE_SUBSCRIBE, new String[] { COL_ISPUSH }, where + "?",
					new String[] { myPush.getSubId() }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int iPush = cursor.getInt(cursor.getColumnIndex(COL_ISPUSH));
				cursor.close();
				ContentValues value = new ContentValues();
				if (iPush == 1) {
					value.put(COL_ISPUSH, 0);
				} else {
					value.put(COL_ISPUSH, 1);
				}
				return updateData(TABLE_SUBSCRIBE, value, where + "?", new String[] { myPush.getSubId() });
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		return false;
	}

	// PhotoGroup
	public boolean savePhotos(PhotoGroup photoGroup) {
		// Stores a photo set: when it has no picId its article row in news_article is upserted
		// first, then each photo is inserted into news_photo in a single transaction.
		Cursor cursor = null;
		try {
			this.open();
			// save article
			if (photoGroup.getPicId() == null || "".equals(photoGroup.getPicId())) {
				ContentValues value = new ContentValues();
				value.put(COL_NEWS_ID, photoGroup.getNewsId());
				// A set opened from an RSS row has no termId: the row keeps its newsSortId (the subId).
				if (photoGroup.getTermId() != null && !"".equals(photoGroup.getTermId())) {
					value.put(COL_NEWS_SORT_ID, photoGroup.getTermId());
				}
				value.put(COL_NEWS_TYPE, photoGroup.getType());
				value.put(COL_NEWS_TITLE, photoGroup.getTitle());
				value.put(COL_NEWS_PTIME, photoGroup.getTime());
				value.put(COL_NEWS_FROM, photoGroup.getFrom());
				value.put(COL_NEWS_REPLY_NUM, photoGroup.getCommentNum());
				value.put(COL_NEWS_DIG_NUM, photoGroup.getDigNum());
				value.put(COL_NEWS_PRE_NAME, photoGroup.getPreName());
				value.put(COL_NEWS_PRE_ID, photoGroup.getPreId());
				value.put(COL_NEWS_NEXT_NAME, photoGroup.getNextName());
				value.put(COL_NEWS_NEXT_ID, photoGroup.getNextId());
				value.put(COL_SHARE_CONTENT, photoGroup.getShareContent());

				// The lookup key is newsId, plus newsSortId when a termId is present, e.g. newsId
				// 88 and termId 7 give newsId=? and newsSortId=? with args [88, 7].
				String where = "";
				Vector<String> whereArgs = new Vector<String>();
				if (photoGroup.getNewsId() != null && !"".equals(photoGroup.getNewsId())) {
					where = where + COL_NEWS_ID + "=?";
					whereArgs.add(String.valueOf(photoGroup.getNewsId()));
				}
				if (photoGroup.getTermId() != null && !"".equals(photoGroup.getTermId())) {
					where = where + " and " + COL_NEWS_SORT_ID + "=?";
					whereArgs.add(String.valueOf(photoGroup.getTermId()));
				}
				String[] args = whereArgs.toArray(new String[whereArgs.size()]);
				cursor = db.query(TABLE_NEWS_ARTICLE, new String[] { COL_NEWS_ID }, where, args, null, null, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.close();
					this.updateData(TABLE_NEWS_ARTICLE, value, where, args);
				} else {
					this.insertData(TABLE_NEWS_ARTICLE, value);
				}
			}

			// save photos
			ArrayList<Photo> arrayList = photoGroup.getPhotos();
			// Photos are inserted as new rows; nothing here removes photos saved earlier for the
			// same newsId.
			ArrayList<ContentValues> cArrayList = new ArrayList<ContentValues>();
			for (Photo photo : arrayList) {
				ContentValues v = new ContentValues();
				v.put(COL_NEWS_ID, photoGroup.getNewsId());
				v.put(COL_NEWS_SORT_ID, photoGroup.getTermId());
				v.put(COL_PHOTOLINK, photo.getPhotoLink());
				v.put(COL_PHOTOTITLE, photo.getPhotoTitle());
				v.put(COL_PHOTOABSTRACT, photo.getPhotoAbstract());
				v.put(COL_PHOTOCACHEPATH, photo.getPhotoCachePath());
				v.put(COL_PHOTOLOCALPATH, photo.getPhotoLocalPath());
				v.put(COL_SHARELINK, photo.getShareLink());
				v.put(COL_HEIGHT2WIDTH, photo.getHeight2width());

				cArrayList.add(v);
			}
			// insertData clears each ContentValues after inserting it.
			this.insertData(TABLE_PHOTO, cArrayList);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		return false;
	}

	/**
	 * Rebuilds a photo set from its news_article row and its photos; null when no article row
	 * exists. Exceptions here are swallowed without logging.
	 */
	public PhotoGroup getPhotoGroup(String newsId) {
		PhotoGroup photoGroup = null;
		Cursor cursor = null;
		try {
			this.open();
			String where = COL_NEWS_ID + "=?";
			cursor = db.query(TABLE_NEWS_ARTICLE, new String[] { COL_NEWS_ID, COL_NEWS_SORT_ID, COL_NEWS_TYPE,
					COL_NEWS_TITLE, COL_NEWS_PTIME, COL_NEWS_FROM, COL_NEWS_REPLY_NUM, COL_NEWS_DIG_NUM,
					COL_SHARE_CONTENT }, where, new String[] { newsId }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				photoGroup = new PhotoGroup();
				photoGroup.setCommentNum(cursor.getString(cursor.getColumnIndex(COL_NEWS_REPLY_NUM)));
				photoGroup.setDigNum(cursor.getString(cursor.getColumnIndex(COL_NEWS_DIG_NUM)));
				photoGroup.setFrom(cursor.getString(cursor.getColumnIndex(COL_NEWS_FROM)));
				photoGroup.setNewsId(cursor.getString(cursor.getColumnIndex(COL_NEWS_ID)));
				photoGroup.setShareContent(cursor.getString(cursor.getColumnIndex(COL_SHARE_CONTENT)));
				photoGroup.setTermId(cursor.getString(cursor.getColumnIndex(COL_NEWS_SORT_ID)));
				photoGroup.setTime(cursor.getString(cursor.getColumnIndex(COL_NEWS_PTIME)));
				photoGroup.setTitle(cursor.getString(cursor.getColumnIndex(COL_NEWS_TITLE)));
				photoGroup.setType(cursor.getString(cursor.getColumnIndex(COL_NEWS_TYPE)));

				// Every article field is read before this call because getPhotos opens and closes
				// the adapter, replacing the connection this method's cursor came from.
				photoGroup.setPhotos(getPhotos(newsId));
			}
		} catch (Exception e) {
		} finally {
			this.close();
			if (cursor != null)
				cursor.close();
		}
		return photoGroup;
	}

	/**
	 * Loads every photo stored for newsId; height2width is read as a double, so a NULL value reads
	 * as 0.
	 */
	public ArrayList<Photo> getPhotos(String newsId) {
		ArrayList<Photo> arrayList = new ArrayList<Photo>();
		Cursor cursor = null;
		try {
			this.open();
			String where = COL_NEWS_ID + "=?";
			cursor = db.query(TABLE_PHOTO, new String[] { COL_ID, COL_PHOTOLINK, COL_PHOTOTITLE, COL_PHOTOABSTRACT,
					COL_PHOTOCACHEPATH, COL_PHOTOLOCALPATH, COL_SHARELINK, COL_HEIGHT2WIDTH }, where,
					new String[] { newsId }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					Photo photo = new Photo();
					photo.set_id(cursor.getString(cursor.getColumnIndex(COL_ID)));
					photo.setPhotoLink(cursor.getString(cursor.getColumnIndex(COL_PHOTOLINK)));
					photo.setPhotoTitle(cursor.getString(cursor.getColumnIndex(COL_PHOTOTITLE)));
					photo.setPhotoAbstract(cursor.getString(cursor.getColumnIndex(COL_PHOTOABSTRACT)));
					photo.setPhotoCachePath(cursor.getString(cursor.getColumnIndex(COL_PHOTOCACHEPATH)));
					photo.setPhotoLocalPath(cursor.getString(cursor.getColumnIndex(COL_PHOTOLOCALPATH)));
					photo.setShareLink(cursor.getString(cursor.getColumnIndex(COL_SHARELINK)));
					photo.setHeight2width(cursor.getDouble(cursor.getColumnIndex(COL_HEIGHT2WIDTH)));
					arrayList.add(photo);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			this.close();
		}
		return arrayList;
	}

	/**
	 * Rewrites the cache path of one photo, matched by the _id that getPhotos put into the Photo.
	 */
	public boolean updatePhotoCachePath(Photo photo) {
		try {
			this.open();
			ContentValues value = new ContentValues();
			String where = COL_ID + "=";
			value.put(COL_PHOTOCACHEPATH, photo.getPhotoCachePath());
			return this.updateData(TABLE_PHOTO, value, where + "?", new String[] { String.valueOf(photo.get_id()) });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
		return false;

	}

	/**
	 * Same as updatePhotoCachePath, for the local path column.
	 */
	public boolean updatePhotoLocalPath(Photo photo) {
		try {
			this.open();
			ContentValues value = new ContentValues();
			String where = COL_ID + "=";
			value.put(COL_PHOTOLOCALPATH, photo.getPhotoLocalPath());
			return this.updateData(TABLE_PHOTO, value, where + "?", new String[] { String.valueOf(photo.get_id()) });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
		return false;

	}

	/**
	 * Lists papers, all of them when pubId is null or empty, newest row first by _id rather than
	 * by date.
	 */
	public ArrayList<PaperHistory> getPaperHistory(String pubId) {
		ArrayList<PaperHistory> arrayList = new ArrayList<PaperHistory>();
		Cursor cursor = null;
		try {
			this.open();
			String where = "";
			String[] whereArgs = null;
			// The empty where string applies no filter; with a pubId it matches the subId column.
			if (pubId != null && !"".equals(pubId)) {
				where = COL_SUBID + "=?";
				whereArgs = new String[] { pubId };
			}
			cursor = db.query(DATABASE_TABLE, new String[] { COL_SUBID, COL_TERMID, COL_HEADER, COL_HEADNEWS,
					COL_TITLE, COL_RURL, COL_LPATH, COL_TITLE, COL_ZIPSIZE, COL_ISREAD, COL_DATE }, where, whereArgs,
					null, null, "_id desc");
			if (cursor != null && cursor.moveToFirst()) {
				int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					PaperHistory paperHistory = new PaperHistory();
					paperHistory.setSubId(cursor.getString(cursor.getColumnIndex(COL_SUBID)));
					paperHistory.setTermId(cursor.getString(cursor.getColumnIndex(COL_TERMID)));
					paperHistory.setTitle(cursor.getString(cursor.getColumnIndex(COL_TITLE)));
					paperHistory.setHeader(cursor.getString(cursor.getColumnIndex(COL_HEADER)));
					paperHistory.setFocusInfo(cursor.getString(cursor.getColumnIndex(COL_HEADNEWS)));
					paperHistory.setLpath(cursor.getString(cursor.getColumnIndex(COL_LPATH)));
					paperHistory.setRurl(cursor.getString(cursor.getColumnIndex(COL_RURL)));
					paperHistory.setSize(cursor.getString(cursor.getColumnIndex(COL_ZIPSIZE)));
					paperHistory.setLogdate(cursor.getDouble(cursor.getColumnIndex(COL_DATE)));

					int isread = cursor.getInt(cursor.getColumnIndex(COL_ISREAD));
					if (isread == 1) {
						paperHistory.setRead(true);
					} else {
						paperHistory.setRead(false);
					}

					arrayList.add(paperHistory);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			this.close();
		}
		return arrayList;
	}

	/**
	 * Returns the pubId stored for a subId, or an empty string when none is found or the query
	 * fails.
	 */
	public String getPubIds(String subId) {
		Cursor cursor = null;
		try {
			this.open();
			cursor = db.query(TABLE_SUBSCRIBE, new String[] { COL_PUBID }, COL_SUBID + " = ?",
					new String[] { subId }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(COL_PUBID);
				return cursor.getString(index);
			} else {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
			if (cursor != null) {
				cursor.close();
			}
		}
		return "";
	}

	/**
	 * Marks papers read by subId, termId or both; e.g. pubId 5 with an empty termId builds subId=?
	 * with args [5], and both empty leave the where empty, which marks every paper read.
	 */
	public boolean updatePaperHistoryReaderState(String pubId, String termId) {
		try {
			this.open();
			String where = "";
			String arg[] = null;
			Vector<String> args = new Vector<String>();
			if (pubId != null && !"".equals(pubId)) {
				where += COL_SUBID + "=? ";
				args.add(pubId);
			}
			if (termId != null && !"".equals(termId)) {
				if (!"".equals(where)) {
					where += " and ";
				}
				where += COL_TERMID + "=? ";
				args.add(termId);
			}
			ExpressLog.out(TAG, "where:" + where);
			arg = args.toArray(new String[args.size()]);
			ContentValues values = new ContentValues();
			values.put(COL_ISREAD, 1);

			return this.updateData(DATABASE_TABLE, values, where, arg);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
		return false;

	}

	/**
	 * Deletes paper rows with the same condition building as updatePaperHistoryReaderState, so
	 * empty arguments delete every paper row; files are not touched.
	 */
	public boolean deletePaperHistory(String pubId, String termId) {
		try {
			this.open();
			String where = "";
			String arg[] = null;
			Vector<String> args = new Vector<String>();
			if (pubId != null && !"".equals(pubId)) {
				where += COL_SUBID + "=? ";
				args.add(pubId);
			}
			if (termId != null && !"".equals(termId)) {
				if (!"".equals(where)) {
					where += " and ";
				}
				where += COL_TERMID + "=? ";
				args.add(termId);
			}

			arg = args.toArray(new String[args.size()]);

			return this.deleteData(DATABASE_TABLE, where, arg);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
		return false;

	}

	/**
	 * Reads newsReplyNum, a TEXT column, through getInt; 0 when no article matches or on error.
	 */
	public int getCommentsNum(String newsId) {
		Cursor cursor = null;
		try {
			this.open();
			String where = COL_NEWS_ID + "=?";
			cursor = db.query(TABLE_NEWS_ARTICLE, new String[] { COL_NEWS_REPLY_NUM }, where, new String[] { newsId },
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(cursor.getColumnIndex(COL_NEWS_REPLY_NUM));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		return 0;
	}

	/**
	 * Writes the reply and dig counts of the photo set's article row, matched by newsId.
	 */
	public boolean updateCommentsNum(PhotoGroup photoGroup) {
		try {
			this.open();
			ContentValues value = new ContentValues();
			String where = COL_NEWS_ID + "=?";
			value.put(COL_NEWS_REPLY_NUM, photoGroup.getCommentNum());
			value.put(COL_NEWS_DIG_NUM, photoGroup.getDigNum());

			return this.updateData(TABLE_NEWS_ARTICLE, value, where,
					new String[] { String.valueOf(photoGroup.getNewsId()) });

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
		return false;

	}

	/**
	 * Inserts one comment row; false only when an exception reaches this method.
	 */
	public boolean saveComment(Comment comment) {
		try {
			this.open();
			ContentValues value = new ContentValues();
			value.put(COL_COMMENT_NEWSID, comment.getNewsid());
			value.put(COL_COMMENT_CONTENT, comment.getContent());
			value.put(COL_COMMENT_CTIME, comment.getCtime());
			value.put(COL_COMMENT_AUTHOR, comment.getAuthor());

			this.insertData(TABLE_COMMENT, value);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			this.close();
		}
		return true;

	}

	/**
	 * Lists comments newest first by _id; a null or empty newsId returns every comment.
	 */
	public ArrayList<Comment> getComment(String newsId) {
		ArrayList<Comment> arrayList = new ArrayList<Comment>();
		Cursor cursor = null;
		try {
			this.open();
			String where = "";
			String[] whereArgs = null;
			if (newsId != null && !"".equals(newsId)) {
				where = COL_COMMENT_NEWSID + "=?";
				whereArgs = new String[] { newsId };
			}
			cursor = db.query(TABLE_COMMENT, new String[] { COL_COMMENT_NEWSID, COL_COMMENT_CONTENT,
					COL_COMMENT_CTIME, COL_COMMENT_AUTHOR }, where, whereArgs, null, null, "_id desc");
			if (cursor != null && cursor.moveToFirst()) {
				int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					Comment comment = new Comment();
					comment.setNewsid(cursor.getString(cursor.getColumnIndex(COL_COMMENT_NEWSID)));
					comment.setContent(cursor.getString(cursor.getColumnIndex(COL_COMMENT_CONTENT)));
					comment.setCtime(cursor.getString(cursor.getColumnIndex(COL_COMMENT_CTIME)));
					comment.setAuthor(cursor.getString(cursor.getColumnIndex(COL_COMMENT_AUTHOR)));

					arrayList.add(comment);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			this.close();
		}
		return arrayList;
	}

	/**
	 * Same query as getComment but keeps only the first, newest row, so the list holds zero or one
	 * comment.
	 */
	public ArrayList<Comment> getLastComment(String newsId) {
		ArrayList<Comment> arrayList = new ArrayList<Comment>();
		Cursor cursor = null;
		try {
			this.open();
			String where = "";
			String[] whereArgs = null;
			if (newsId != null && !"".equals(newsId)) {
				where = COL_COMMENT_NEWSID + "=?";
				whereArgs = new String[] { newsId };
			}
			cursor = db.query(TABLE_COMMENT, new String[] { COL_COMMENT_NEWSID, COL_COMMENT_CONTENT,
					COL_COMMENT_CTIME, COL_COMMENT_AUTHOR }, where, whereArgs, null, null, "_id desc");
			if (cursor != null && cursor.moveToFirst()) {
				Comment comment = new Comment();
				comment.setNewsid(cursor.getString(cursor.getColumnIndex(COL_COMMENT_NEWSID)));
				comment.setContent(cursor.getString(cursor.getColumnIndex(COL_COMMENT_CONTENT)));
				comment.setCtime(cursor.getString(cursor.getColumnIndex(COL_COMMENT_CTIME)));
				comment.setAuthor(cursor.getString(cursor.getColumnIndex(COL_COMMENT_AUTHOR)));

				arrayList.add(comment);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			this.close();
		}
		return arrayList;
	}

	/**
	 * Returns true whenever update does not throw, including when no row matched, so callers
	 * returning this value report that the statement ran, not that a row changed.
	 */
	protected boolean updateData(String dbName, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			db.update(dbName, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Wraps one row in a list so single inserts share the transaction path below.
	 */
	protected boolean insertData(String dbName, ContentValues values) {
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		list.add(values);
		return insertData(dbName, list);
	}

	/**
	 * Inserts every row inside one transaction; SQLiteDatabase.insert returns -1 rather than
	 * throwing on a failed row, so such rows do not change the true result. Each ContentValues is
	 * cleared after use, emptying the caller's objects.
	 */
	protected boolean insertData(String dbName, ArrayList<ContentValues> arrayList) {
		try {
			db.beginTransaction();
			for (ContentValues values : arrayList) {
				db.insert(dbName, null, values);
				values.clear();
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * True unless delete throws; a null where deletes every row of the table.
	 */
	protected boolean deleteData(String dbName, String where, String[] whereArgs) {
		try {
			db.delete(dbName, where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Records an article as read: when news_read already holds 2000 rows it is emptied first, then
	 * the (newsId, newsSortId) pair is inserted only if absent. Returns the new rowid, or -1 when
	 * the pair was already recorded or on error.
	 */
	public long insertReadNews(BasicNews article) {
		long id = -1;
		try {
			Cursor cursor = db.query(TABLE_NEWS_READ, new String[] { "count(*) as count" }, null, null, null, null,
					null);
			if (cursor != null) {
				cursor.moveToFirst();
				int count = cursor.getInt(cursor.getColumnIndex("count"));
				// Example: at 2000 rows all are deleted, so the table restarts with the one new
				// row rather than dropping only the oldest.
				if (count >= 2000) {
					db.delete(TABLE_NEWS_READ, null, null);
				}
				cursor.close();
			}
			String newsId = article.getNewsId();
			String newsSortId = article.getNewsSortId();

			ContentValues values = new ContentValues();
			values.put(COL_NEWS_ID, newsId);
			values.put(COL_NEWS_SORT_ID, newsSortId);
			int isRead = 1;
			values.put(COL_NEWS_IS_READ, isRead);

			StringBuffer condition = new StringBuffer();
			condition.append(COL_NEWS_ID).append("=?");
			condition.append(" and ");
			condition.append(COL_NEWS_SORT_ID).append("=?");
			ExpressLog.out(TAG, "insertReadNews_condition:" + condition.toString());

			Cursor cursor1 = db.query(TABLE_NEWS_READ, new String[] { "count(*) as count" }, condition.toString(),
					new String[] { newsId, newsSortId }, null, null, null);

			ExpressLog.out(TAG, "insertReadNews_cursor.getCount():" + (cursor1 == null ? 0 : cursor1.getCount()));

			if (cursor1 != null) {
				cursor1.moveToFirst();
				int counts = cursor1.getInt(cursor.getColumnIndex("count"));
				if (counts == 0) {
					id = db.insert(TABLE_NEWS_READ, null, values);
				}
				cursor1.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Returns the isRead value stored for the pair, or 0 when no mark exists; the parameters come
	 * sortId first while the query binds newsId first.
	 */
	public int isNewsRead(String newsSortId, String newsId) {
		int isRead = 0;
		try {
			StringBuffer condition = new StringBuffer();
			condition.append(COL_NEWS_ID).append("=?");
			condition.append(" and ");
			condition.append(COL_NEWS_SORT_ID).append("=?");

			Cursor cursor = db.query(TABLE_NEWS_READ, new String[] { COL_NEWS_IS_READ }, condition.toString(),
					new String[] { newsId, newsSortId }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					isRead = cursor.getInt(cursor.getColumnIndex(COL_NEWS_IS_READ));
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isRead;
	}

	/**
	 * Upserts an article keyed by newsId and newsSortId; the result is the count of rows updated
	 * on the update path, the new rowid on the insert path, or -1 on failure.
	 */
	public long insertOrUpdateNews(NewsArticle article) {
		long id = -1;
		try {
			String newsId = article.getNewsId();
			String newsSortId = article.getNewsSortId();

			ContentValues values = new ContentValues();

			values.put(COL_NEWS_ID, newsId);
			values.put(COL_NEWS_SORT_ID, newsSortId);
			values.put(COL_NEWS_TYPE, article.getsType());
			values.put(COL_NEWS_FROM, article.getFrom());
			values.put(COL_NEWS_URL, article.getNewsUrl());
			values.put(COL_NEWS_LINK, article.getLink());
			values.put(COL_NEWS_TITLE, article.getTitle());
			values.put(COL_NEWS_PTIME, article.getTime());
			values.put(COL_NEWS_REPLY_NUM, article.getPlNum());
			values.put(COL_NEWS_DIG_NUM, article.getDigNum());
			values.put(COL_NEWS_IS_READ, article.getIsRead());
			values.put(COL_NEWS_PRE_NAME, article.getPreName());
			values.put(COL_NEWS_PRE_ID, article.getPreId());
			values.put(COL_NEWS_NEXT_NAME, article.getNextName());
			values.put(COL_NEWS_NEXT_ID, article.getNextId());
			values.put(COL_SHARE_CONTENT, article.getShareContent());
			values.put(COL_NEWS_IMG_URL, article.getNewsImgUrl());

			StringBuffer condition = new StringBuffer();
			condition.append(COL_NEWS_ID).append("=?");
			condition.append(" and ");
			condition.append(COL_NEWS_SORT_ID).append("=?");
			String[] conditionArgs = new String[] { newsId, newsSortId };
			ExpressLog.out(TAG, "insertOrUpdateNews_IsRead:" + article.getIsRead() + "  condition:"
					+ condition.toString());

			Cursor cursor = db.query(TABLE_NEWS_ARTICLE, new String[] { COL_NEWS_ID }, condition.toString(),
					conditionArgs, null, null, null);
			ExpressLog.out(TAG, "insertOrUpdateNews_cursor.getCount():" + (cursor == null ? 0 : cursor.getCount()));
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					id = db.update(TABLE_NEWS_ARTICLE, values, condition.toString(), conditionArgs);
				} else {
					id = db.insert(TABLE_NEWS_ARTICLE, null, values);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;

	}

	/**
	 * Replaces every article of one newsSortId with the given list inside one transaction,
	 * resetting isRead to 0 for all of them; needs an open adapter.
	 */
	public void saveRssNewsBySortId(ArrayList<RssNews> aList, String newsSortId, int currentSType) {
		try {
			int count = aList.size();
			ContentValues values = new ContentValues();
			StringBuffer condition = new StringBuffer();
			condition.append(COL_NEWS_SORT_ID).append("=?");
			db.beginTransaction();
			// 更新数据前删除以前老的数据
			db.delete(TABLE_NEWS_ARTICLE, condition.toString(), new String[] { newsSortId });

			ExpressLog.out(TAG, "saveRssNewsBySortId_condition:" + condition.toString());
			for (int i = 0; i < count; i++) {
				RssNews article = aList.get(i);
				String newsId = article.getNewsId();

				// values is reused without clearing, which works because every item puts the same
				// eleven keys and so overwrites all of them.
				values.put(COL_NEWS_ID, newsId);
				values.put(COL_NEWS_TYPE, article.getsType());
				values.put(COL_NEWS_LINK, article.getNewsLink());
				values.put(COL_NEWS_IMG_URL, article.getThumbnailUrl());
				values.put(COL_NEWS_TITLE, article.getTitle());
				values.put(COL_NEWS_SUBTITLE, article.getSubTitle());
				values.put(COL_NEWS_PTIME, article.getTime());
				values.put(COL_NEWS_REPLY_NUM, article.getPlNum());
				values.put(COL_NEWS_DIG_NUM, article.getDigNum());
				values.put(COL_NEWS_IS_READ, 0);
				values.put(COL_NEWS_SORT_ID, newsSortId);

				db.insert(TABLE_NEWS_ARTICLE, null, values);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * countPerPage is appended to the order clause as a limit, e.g. 20 gives newsPTime DESC limit
	 * 20; newsPTime is a TEXT column, so rows sort by string comparison.
	 */
	public ArrayList<RssNews> getRssNewsBySortId(String newsSortId, int countPerPage) {
		ArrayList<RssNews> arrayList = new ArrayList<RssNews>();
		try {
			String where = COL_NEWS_SORT_ID + "=?";
			String orderBy = COL_NEWS_PTIME + " DESC limit " + countPerPage;
			Cursor cursor = db.query(TABLE_NEWS_ARTICLE, new String[] { COL_NEWS_ID, COL_NEWS_TYPE, COL_NEWS_LINK,
					COL_NEWS_IMG_URL, COL_NEWS_TITLE, COL_NEWS_SUBTITLE, COL_NEWS_PTIME, COL_NEWS_LINK,
					COL_NEWS_REPLY_NUM, COL_NEWS_DIG_NUM, COL_NEWS_IS_READ }, where, new String[] { newsSortId }, null,
					null, orderBy);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int count = cursor.getCount();
					for (int i = 0; i < count; i++) {

						RssNews article = new RssNews();
						article.setNewsId(cursor.getString(cursor.getColumnIndex(COL_NEWS_ID)));
						article.setsType(cursor.getString(cursor.getColumnIndex(COL_NEWS_TYPE)));
						article.setTitle(cursor.getString(cursor.getColumnIndex(COL_NEWS_TITLE)));
						article.setSubTitle(cursor.getString(cursor.getColumnIndex(COL_NEWS_SUBTITLE)));
						article.setTime(cursor.getString(cursor.getColumnIndex(COL_NEWS_PTIME)));
						article.setPlNum(cursor.getInt(cursor.getColumnIndex(COL_NEWS_REPLY_NUM)));
						article.setDigNum(cursor.getInt(cursor.getColumnIndex(COL_NEWS_DIG_NUM)));
						article.setThumbnailUrl(cursor.getString(cursor.getColumnIndex(COL_NEWS_IMG_URL)));
						article.setNewsLink(cursor.getString(cursor.getColumnIndex(COL_NEWS_LINK)));
						article.setIsRead(cursor.getInt(cursor.getColumnIndex(COL_NEWS_IS_READ)));
						arrayList.add(article);

						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayList;
	}

	/**
	 * 
	 * @param newsId
	 * @return [0]--newsTitle [1]--linkUrl
	 */
	public String[] getNewsShareInfo(String newsId) {
		// Returns null when no article has this newsId.
		String[] newsInfo = null;
		Cursor cursor = null;
		try {
			String where = COL_NEWS_ID + "=?";
			cursor = db.query(TABLE_NEWS_ARTICLE, new String[] { COL_NEWS_ID, COL_NEWS_TITLE, COL_NEWS_LINK }, where,
					new String[] { newsId }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				newsInfo = new String[] { cursor.getString(cursor.getColumnIndex(COL_NEWS_TITLE)),
						cursor.getString(cursor.getColumnIndex(COL_NEWS_LINK)) };
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return newsInfo;
	}

	/**
	 * Share content for a newsId, or null when none matches.
	 */
	public String getNewsShareContent(String newsId) {
		String content = null;
		Cursor cursor = null;
		try {
			String where = COL_NEWS_ID + "=?";
			cursor = db.query(TABLE_NEWS_ARTICLE, new String[] { COL_NEWS_ID, COL_SHARE_CONTENT }, where,
					new String[] { newsId }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				content = cursor.getString(cursor.getColumnIndex(COL_SHARE_CONTENT));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return content;
	}

	/**
	 * newsReplyNum is TEXT and goes through Integer.valueOf, so a NULL or non-numeric value
	 * throws, is caught and leaves the result 0.
	 */
	public int getCommentNum(String newId) {
		int commNum = 0;
		Cursor cursor = null;
		try {
			String where = COL_NEWS_ID + "=?";
			cursor = db.query(TABLE_NEWS_ARTICLE, new String[] { COL_NEWS_ID, COL_NEWS_REPLY_NUM, COL_NEWS_DIG_NUM },
					where, new String[] { newId }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				commNum = Integer.valueOf(cursor.getString(cursor.getColumnIndex(COL_NEWS_REPLY_NUM)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return commNum;
	}

	/**
	 * 
	 * @param url
	 * @return [0]--newsId [1]--newsReplyNum
	 */
	public String[] getIdAndNum(String url) {
		// Looks up by newsUrl, which insertOrUpdateNews writes; null when absent.
		String[] info = null;
		Cursor cursor = null;
		try {
			String where = COL_NEWS_URL + "=?";
			cursor = db.query(TABLE_NEWS_ARTICLE, new String[] { COL_NEWS_ID, COL_NEWS_REPLY_NUM, COL_NEWS_DIG_NUM },
					where, new String[] { url }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				info = new String[] { cursor.getString(cursor.getColumnIndex(COL_NEWS_ID)),
						cursor.getString(cursor.getColumnIndex(COL_NEWS_REPLY_NUM)) };
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return info;
	}

	/**
	 * 
	 * @param newsId
	 * @return [0]--newsTitle [1]--newsUrl
	 */
	@Deprecated
	public String[] getNewsInfo(String newsId) {
		// Returns null when no article has this newsId; the url returned is newsUrl, not linkUrl
		// as in getNewsShareInfo.
		String[] newsInfo = null;
		Cursor cursor = null;
		try {
			String where = COL_NEWS_ID + "=?";
			cursor = db.query(TABLE_NEWS_ARTICLE, new String[] { COL_NEWS_ID, COL_NEWS_TITLE, COL_NEWS_URL }, where,
					new String[] { newsId }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				newsInfo = new String[] { cursor.getString(cursor.getColumnIndex(COL_NEWS_TITLE)),
						cursor.getString(cursor.getColumnIndex(COL_NEWS_URL)) };

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return newsInfo;
	}

	/**
	 * Updates reply and dig counts of articles with the given newsUrl and returns the number of
	 * rows changed, or -1 on error.
	 */
	public long updateAriticle(NewsArticle article) {
		long id = -1;
		Cursor cursor = null;
		try {
			ContentValues values = new ContentValues();
			values.put(COL_NEWS_REPLY_NUM, article.getPlNum());
			values.put(COL_NEWS_DIG_NUM, article.getDigNum());

			String where = COL_NEWS_URL + "=?";

			id = db.update(TABLE_NEWS_ARTICLE, values, where, new String[] { article.getNewsUrl() });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * @return {localHtmlPath, termId} of the newest paper of SubId, or null
	 */
	public String[] getLatestBySubId(String SubId) {
		// Opens and closes the adapter itself; the newest paper is chosen by date.
		Cursor cCursor = null;
		try {
			this.open();
			cCursor = db.query(DATABASE_TABLE, new String[] { COL_ID, COL_LPATH, COL_TERMID, COL_TYPE }, COL_SUBID
					+ "=?", new String[] { SubId }, null, null, COL_DATE + " desc");
			if (cCursor != null) {
				if (cCursor.moveToFirst()) {
					int pathIndex = cCursor.getColumnIndex(COL_LPATH);
					String path = cCursor.getString(pathIndex);
					String termId = cCursor.getString(cCursor.getColumnIndex(COL_TERMID));
					String[] latest = new String[] { path, termId };
					return latest;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cCursor != null) {
				cCursor.close();
			}
			this.close();
		}
		return null;
	}

	/**
	 * Clears papers, articles and photos; subscriptions, read marks, comments and the cache
	 * history stay. Needs an open adapter.
	 */
	public void rmAllDBData() {
		this.removeAll();
		db.execSQL("delete from " + TABLE_NEWS_ARTICLE);
		db.execSQL("delete from " + TABLE_PHOTO);
	}

	/**
	 * Upserts a cache history row keyed by cacheSource; a null source is looked up as the text
	 * null. Returns the updated row count or the new rowid, and -1 only if the cursor is null;
	 * exceptions are not caught here.
	 */
	public long saveCacheHistory(CacheEntity cacheEntity) {
		long id = -1;
		String cacheSource = cacheEntity.getCacheSource();

		String[] sourceArgs = new String[] { String.valueOf(cacheSource) };
		Cursor cursor = db.query(TABLE_CACHE, new String[] { COL_CACHE_SOURCE }, COL_CACHE_SOURCE + "=?",
				sourceArgs, null, null, null);

		ContentValues values = new ContentValues();
		values.put(COL_CACHE_SOURCE, cacheEntity.getCacheSource());
		values.put(COL_CACHE_PATH, cacheEntity.getCachePath());
		values.put(COL_CACHE_TIME, cacheEntity.getCacheTime());
		// relatedId is written only when present, so an update with a null relatedId keeps the
		// earlier value.
		if (cacheEntity.getRelatedId() != null) {
			values.put(COL_RELATED_ID, cacheEntity.getRelatedId());
		}
		values.put(COL_CACHE_TYPE, cacheEntity.getCacheType());

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				id = db.update(TABLE_CACHE, values, COL_CACHE_SOURCE + "=?", sourceArgs);
			} else {
				id = db.insert(TABLE_CACHE, null, values);
			}
			cursor.close();
		}
		return id;
	}

	/**
	 * Frees up to count cache entries, oldest cacheTime first, skipping rows whose path contains
	 * the CachePathXml string; for each one the file is removed with FileUtil.forceDelete, then
	 * its row and the rows sharing its relatedId. Returns true when at least one row was
	 * processed.
	 */
	public boolean delCacheHistory(int count) {
		boolean isSucced = false;
		Cursor cursor = db.query(TABLE_CACHE, new String[] { COL_RELATED_ID, COL_CACHE_PATH, COL_CACHE_TIME },
				COL_CACHE_PATH + " not like '%" + context.getString(R.string.CachePathXml) + "%'", null, null, null,
				COL_CACHE_TIME + " asc ");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int size = cursor.getCount();
				int num = 0;
				// num is the smaller of count and the rows found, e.g. count 10 with 4 rows
				// processes 4.
				if (size > count) {
					num = count;
				} else {
					num = size;
				}
				ExpressLog.out(TAG, "NewsDbAdapter_delCacheHistory:" + num);
				for (int i = 0; i < num; i++) {
					String relateId = cursor.getString(cursor.getColumnIndex(COL_RELATED_ID));
					long cachetime = cursor.getLong(cursor.getColumnIndex(COL_CACHE_TIME));
					String cachePath = cursor.getString(cursor.getColumnIndex(COL_CACHE_PATH));
					File file = new File(cachePath);
					if (file.exists()) {
						try {
							FileUtil.forceDelete(file);
							// Rows are deleted by cacheTime, so every row sharing that timestamp
							// goes with it; if forceDelete throws, the row stays but isSucced is
							// still set.
							db.delete(TABLE_CACHE, COL_CACHE_TIME + "='" + cachetime + "'", null);
							delRelatedHistory(relateId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						isSucced = true;
					} else {
						db.delete(TABLE_CACHE, COL_CACHE_TIME + "='" + cachetime + "'", null);
						delRelatedHistory(relateId);
						isSucced = true;
					}
					ExpressLog.out(TAG, "NewsDbAdapter_delCacheHistory_file:" + file.getAbsolutePath());
					cursor.moveToNext();
				}

			} else {
				isSucced = false;
			}
			cursor.close();
		}
		return isSucced;
	}

	/**
	 * Deletes the files of every row with this relatedId and the rows themselves; a null or empty
	 * id does nothing. Always returns true.
	 */
	private boolean delRelatedHistory(String relateId) {
		if (relateId == null || "".equals(relateId)) {
			return true;
		}
		String[] relatedArgs = new String[] { relateId };
		Cursor cursor = db.query(TABLE_CACHE, new String[] { COL_RELATED_ID, COL_CACHE_PATH }, COL_RELATED_ID + "=?",
				relatedArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int size = cursor.getCount();
				File file = null;
				for (int i = 0; i < size; i++) {
					String cachePath = cursor.getString(cursor.getColumnIndex(COL_CACHE_PATH));
					if (cachePath != null) {
						file = new File(cachePath);
						if (file.exists()) {
							try {
								FileUtil.forceDelete(file);
								db.delete(TABLE_CACHE, COL_RELATED_ID + "=?", relatedArgs);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							db.delete(TABLE_CACHE, COL_RELATED_ID + "=?", relatedArgs);
						}
					}
					ExpressLog.out(TAG, "NewsDbAdapter_delRelatedHistory_file:" + file.getAbsolutePath());
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return true;
	}

	public void testDelete() {
		Cursor cursor = db.query(TABLE_CACHE, new String[] { COL_CACHE_TYPE, COL_RELATED_ID }, COL_RELATED_ID + "='"
				+ "4" + "'", null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int size = cursor.getCount();
			ExpressLog.out(TAG, "testDelete_size:" + size);
			for (int i = 0; i < size; i++) {
				String relateId = cursor.getString(cursor.getColumnIndex(COL_RELATED_ID));
				ExpressLog.out(TAG, "testDelete_relateId:" + relateId);
				int id = db.delete(TABLE_CACHE, COL_RELATED_ID + "=?", new String[] { String.valueOf(relateId) });
				ExpressLog.out(TAG, "testDelete_id:" + id + "  cursor_count:" + cursor.getCount());
				cursor.moveToNext();
			}
		}
		cursor.close();
	}

	/**
	 * get id in DATABASE_TABLE
	 * 
	 * @param lPath
	 * @return the _id of the message stored at lPath, or -1
	 */
	public int getUniqueId(String lPath) {
		// Opens before querying and closes in the finally; -1 when no paper has this path.
		open();
		Cursor cCursor = db.query(DATABASE_TABLE, new String[] { COL_ID }, COL_LPATH + "=?",
				new String[] { String.valueOf(lPath) }, null, null, null);
		try {
			if (cCursor != null) {
				if (cCursor.moveToFirst()) {
					int idIndex = cCursor.getColumnIndex(COL_ID);
					return cCursor.getInt(idIndex);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cCursor != null) {
				cCursor.close();
			}
			close();
		}
		return -1;
	}

	/**
	 * Returns the article stored for the newsSortId and newsId pair, or null; opens and closes the
	 * adapter itself.
	 */
	public NewsArticle getArticle(String newsSortId, String newsId) {
		open();
		Cursor cursor = db.query(TABLE_NEWS_ARTICLE, new String[] { COL_NEWS_ID, COL_NEWS_SORT_ID, COL_NEWS_URL,
				COL_NEWS_TYPE, COL_NEWS_FROM, COL_NEWS_FROM, COL_NEWS_LINK, COL_NEWS_IMG_URL, COL_NEWS_TITLE,
				COL_NEWS_SUBTITLE, COL_NEWS_PTIME, COL_NEWS_REPLY_NUM, COL_NEWS_DIG_NUM, COL_NEWS_IS_READ,
				COL_NEWS_PRE_NAME, COL_NEWS_PRE_ID, COL_NEWS_NEXT_NAME, COL_NEWS_NEXT_ID, COL_SHARE_CONTENT },
				COL_NEWS_ID + "=? and " + COL_NEWS_SORT_ID + "=?",
				new String[] { String.valueOf(newsId), String.valueOf(newsSortId) }, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				NewsArticle article = new NewsArticle();
				article.setNewsSortId(cursor.getString(cursor.getColumnIndex(COL_NEWS_SORT_ID)));
				article.setsType(cursor.getString(cursor.getColumnIndex(COL_NEWS_TYPE)));
				article.setFrom(cursor.getString(cursor.getColumnIndex(COL_NEWS_FROM)));
				article.setNewsUrl(cursor.getString(cursor.getColumnIndex(COL_NEWS_URL)));
				article.setLink(cursor.getString(cursor.getColumnIndex(COL_NEWS_LINK)));
				article.setTitle(cursor.getString(cursor.getColumnIndex(COL_NEWS_TITLE)));
				article.setTime(cursor.getString(cursor.getColumnIndex(COL_NEWS_PTIME)));
				article.setPlNum(cursor.getInt(cursor.getColumnIndex(COL_NEWS_REPLY_NUM)));
				article.setDigNum(cursor.getInt(cursor.getColumnIndex(COL_NEWS_DIG_NUM)));
				article.setIsRead(cursor.getInt(cursor.getColumnIndex(COL_NEWS_IS_READ)));
				article.setPreName(cursor.getString(cursor.getColumnIndex(COL_NEWS_PRE_NAME)));
				article.setPreId(cursor.getString(cursor.getColumnIndex(COL_NEWS_PRE_ID)));
				article.setNextName(cursor.getString(cursor.getColumnIndex(COL_NEWS_NEXT_NAME)));
				article.setNextId(cursor.getString(cursor.getColumnIndex(COL_NEWS_NEXT_ID)));
				article.setShareContent(cursor.getString(cursor.getColumnIndex(COL_SHARE_CONTENT)));
				article.setNewsImgUrl(cursor.getString(cursor.getColumnIndex(COL_NEWS_IMG_URL)));
				return article;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}
		return null;
	}

	/**
	 * 获取指定_id中未读的报纸
	 * 
	 * @param ids
	 *            comma separated _id values
	 * @return the unread papers, or null if there are none
	 */
	public ArrayList<PaperHistory> getNotifyPaper(String ids) {
		// Placeholders are built per id, e.g. ids 4,7,9 give _id in (?,?,?) and isread=0 with args
		// [4,7,9], while a single id gives _id=? and isread=0. Returns the unread matching papers
		// newest first, or null when none match.
		Cursor cursor = null;
		StringBuffer buffer = new StringBuffer();
		String[] idsarg = ids.split(",");
		int count = idsarg.length;
		StringBuffer sbids = new StringBuffer();
		for (int i = 0; i < count; i++) {
			sbids.append("?");
			if (i != count - 1) {
				sbids.append(",");
			}
		}
		ExpressLog.out(TAG, "getNotifyPaper2_ids:" + sbids.toString());
		try {
			if (ids.contains(",")) {
				buffer.append(COL_ID).append(" in (").append(sbids.toString()).append(")");
			} else {
				buffer.append(COL_ID).append("=").append(sbids.toString());
			}
			buffer.append(" and ").append(COL_ISREAD).append("=0");
			open();
			cursor = db.query(DATABASE_TABLE, new String[] { COL_ID, COL_SUBID, COL_TERMID, COL_HEADER, COL_HEADNEWS,
					COL_TITLE, COL_LPATH, COL_RURL, COL_ZIPSIZE, COL_ISREAD }, buffer.toString(), idsarg, null, null,
					COL_DATE + " desc");
			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<PaperHistory> aList = new ArrayList<PaperHistory>();
				count = cursor.getCount();
				ExpressLog.out(TAG, "getNotifyPaper:" + ids + "  count:" + count);
				for (int i = 0; i < count; i++) {
					PaperHistory paperHistory = new PaperHistory();
					paperHistory.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
					paperHistory.setSubId(cursor.getString(cursor.getColumnIndex(COL_SUBID)));
					paperHistory.setTermId(cursor.getString(cursor.getColumnIndex(COL_TERMID)));
					paperHistory.setHeader(cursor.getString(cursor.getColumnIndex(COL_HEADER)));
					paperHistory.setTitle(cursor.getString(cursor.getColumnIndex(COL_TITLE)));
					paperHistory.setFocusInfo(cursor.getString(cursor.getColumnIndex(COL_HEADNEWS)));
					paperHistory.setLpath(cursor.getString(cursor.getColumnIndex(COL_LPATH)));
					paperHistory.setRurl(cursor.getString(cursor.getColumnIndex(COL_RURL)));
					paperHistory.setSize(cursor.getString(cursor.getColumnIndex(COL_ZIPSIZE)));
					int isread = cursor.getInt(cursor.getColumnIndex(COL_ISREAD));
					if (isread == 1) {
						paperHistory.setRead(true);
					} else {
						paperHistory.setRead(false);
					}
					aList.add(paperHistory);
					cursor.moveToNext();
				}
				ExpressLog.out(TAG, "getNotifyPaper_aList.size():" + aList.size());
				return aList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}
		return null;
	}

	// /////////我的订阅，报纸管理
	public ArrayList<PaperHistory> getUnreadPaper() {
		// Lists unread papers newest date first; opens and closes the adapter itself.
		ArrayList<PaperHistory> arrayList = new ArrayList<PaperHistory>();
		Cursor cursor = null;
		try {
			this.open();
			cursor = db.query(DATABASE_TABLE, new String[] { COL_ID, COL_SUBID, COL_TERMID, COL_HEADER, COL_HEADNEWS,
					COL_TITLE, COL_RURL, COL_LPATH, COL_TITLE, COL_ZIPSIZE, COL_ISREAD, COL_DATE }, COL_ISREAD
					+ " =0", null, null, null, COL_DATE + " desc");// 时间最新的先下载
			if (cursor != null && cursor.moveToFirst()) {
				int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					PaperHistory paperHistory = new PaperHistory();
					paperHistory.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
					paperHistory.setSubId(cursor.getString(cursor.getColumnIndex(COL_SUBID)));
					paperHistory.setTermId(cursor.getString(cursor.getColumnIndex(COL_TERMID)));
					paperHistory.setTitle(cursor.getString(cursor.getColumnIndex(COL_TITLE)));
					paperHistory.setHeader(cursor.getString(cursor.getColumnIndex(COL_HEADER)));
					paperHistory.setFocusInfo(cursor.getString(cursor.getColumnIndex(COL_HEADNEWS)));
					paperHistory.setLpath(cursor.getString(cursor.getColumnIndex(COL_LPATH)));
					paperHistory.setRurl(cursor.getString(cursor.getColumnIndex(COL_RURL)));
					paperHistory.setSize(cursor.getString(cursor.getColumnIndex(COL_ZIPSIZE)));
					paperHistory.setLogdate(cursor.getDouble(cursor.getColumnIndex(COL_DATE)));

					int isread = cursor.getInt(cursor.getColumnIndex(COL_ISREAD));
					if (isread == 1) {
						paperHistory.setRead(true);
					} else {
						paperHistory.setRead(false);
					}

					arrayList.add(paperHistory);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			this.close();
		}

		return arrayList;
	}

	/**
	 * Lists every paper newest date first, read or not; opens and closes the adapter itself.
	 */
	public ArrayList<PaperHistory> getAllPaper() {
		ArrayList<PaperHistory> arrayList = new ArrayList<PaperHistory>();
		Cursor cursor = null;
		try {
			this.open();
			cursor = db.query(DATABASE_TABLE, new String[] { COL_ID, COL_SUBID, COL_TERMID, COL_HEADER, COL_HEADNEWS,
					COL_TITLE, COL_RURL, COL_LPATH, COL_TITLE, COL_ZIPSIZE, COL_ISREAD, COL_DATE }, null, null, null,
					null, COL_DATE + " desc");// 时间最新的先下载
			if (cursor != null && cursor.moveToFirst()) {
				int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					PaperHistory paperHistory = new PaperHistory();
					paperHistory.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
					paperHistory.setSubId(cursor.getString(cursor.getColumnIndex(COL_SUBID)));
					paperHistory.setTermId(cursor.getString(cursor.getColumnIndex(COL_TERMID)));
					paperHistory.setTitle(cursor.getString(cursor.getColumnIndex(COL_TITLE)));
					paperHistory.setHeader(cursor.getString(cursor.getColumnIndex(COL_HEADER)));
					paperHistory.setFocusInfo(cursor.getString(cursor.getColumnIndex(COL_HEADNEWS)));
					paperHistory.setLpath(cursor.getString(cursor.getColumnIndex(COL_LPATH)));
					paperHistory.setRurl(cursor.getString(cursor.getColumnIndex(COL_RURL)));
					paperHistory.setSize(cursor.getString(cursor.getColumnIndex(COL_ZIPSIZE)));
					paperHistory.setLogdate(cursor.getDouble(cursor.getColumnIndex(COL_DATE)));

					int isread = cursor.getInt(cursor.getColumnIndex(COL_ISREAD));
					if (isread == 1) {
						paperHistory.setRead(true);
					} else {
						paperHistory.setRead(false);
					}

					arrayList.add(paperHistory);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			this.close();
		}
		return arrayList;
	}

	/**
	 * 修改通知报纸的状态，变为已读
	 * 
	 * @param ids
	 * @return
	 */
	public int upNotifyPaperStatus(String ids) {
		// Marks the listed papers read with the same placeholder building as getNotifyPaper; only
		// rows still unread are changed and counted in the returned number.
		int count = 0;
		StringBuffer buffer = new StringBuffer();
		String[] idsarg = ids.split(",");
		int len = idsarg.length;
		StringBuffer sbids = new StringBuffer();
		for (int i = 0; i < len; i++) {
			sbids.append("?");
			if (i != len - 1) {
				sbids.append(",");
			}
		}
		try {
			if (ids.contains(",")) {
				buffer.append(COL_ID).append(" in (").append(sbids.toString()).append(")");
			} else {
				buffer.append(COL_ID).append("=").append(sbids.toString());
			}
			buffer.append(" and ").append(COL_ISREAD).append("=0");
			open();
			ContentValues values = new ContentValues();
			values.put(COL_ISREAD, 1);
			count = db.update(DATABASE_TABLE, values, buffer.toString(), idsarg);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return count;
	}

	/**
	 * Marks every unread paper read and returns how many changed; needs an open adapter.
	 */
	public int upUnreadPaperStatus() {
		int count = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(COL_ISREAD, 1);
			count = db.update(DATABASE_TABLE, values, COL_ISREAD + "=0", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * 更新所有订阅的推送状态
	 * 
	 * @param push
	 */
	public void updateAllPush(boolean push) {
		// Sets isPush on every subscription row, subscribed or not, with a direct write.
		try {
			this.open();
			ContentValues value = new ContentValues();
			if (push) {
				value.put(COL_ISPUSH, 1);
			} else {
				value.put(COL_ISPUSH, 0);
			}
			db.update(TABLE_SUBSCRIBE, value, null, null);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
	}

	/**
	 * 是否有已订阅且开启推送的刊物
	 * 
	 * @return
	 */
	public boolean hasPushSubs() {
		// True when at least one row is both subscribed and has isPush 1.
		Cursor cursor = null;
		boolean hasPush = false;
		try {
			this.open();
			StringBuffer buffer = new StringBuffer();
			buffer.append(COL_ISPUSH).append("=").append(1);
			buffer.append(" and ");
			buffer.append(COL_SUSCRIBLE).append("=").append(1);
			cursor = db.query(TABLE_SUBSCRIBE, new String[] { COL_SUBID, COL_ISPUSH }, buffer.toString(), null, null,
					null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					hasPush = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		Log.d(TAG, "Has Push:" + hasPush);
		return hasPush;
	}

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Binds the helper to the database file name and version; the file is created or upgraded
		 * on the first getWritableDatabase call.
		 */
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs for a new file and builds all eight tables.
			initDB(db);
		}

		/**
		 * Every statement uses CREATE TABLE IF NOT EXISTS, so existing tables are left as they
		 * are; onUpgrade relies on this to recreate only the tables it dropped.
		 */
		private void initDB(SQLiteDatabase db) {
			db.execSQL(getSohumessagessql());
			db.execSQL(getMySubsribleSql());
			db.execSQL(getNewsArticleSql());
			db.execSQL(getReadNewsSql());
			db.execSQL(getPhotoSql());
			db.execSQL(getCacheSql());
			db.execSQL(getCommentSql());
			db.execSQL(getSubscribeChangeSql());

		}

		/**
		 * termId is NOT NULL UNIQUE here, and subId defaults to -1 when a row is inserted without
		 * it.
		 */
		private String getSohumessagessql() {
			StringBuffer sb = new StringBuffer();
			sb.append("CREATE TABLE IF NOT EXISTS ").append(DATABASE_TABLE);
			sb.append("(").append(COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sb.append(COL_HEADER).append(" TEXT NOT NULL, ");
			sb.append(COL_RURL).append(" TEXT NOT NULL, ");
			sb.append(COL_LPATH).append(" TEXT, ");
			sb.append(COL_DATE).append(" REAL, ");
			sb.append(COL_TITLE).append("  TEXT, ");
			sb.append(COL_TYPE).append(" INTEGER, ");
			sb.append(COL_ISREAD).append(" INTEGER, ");
			sb.append(COL_SUBID).append(" TEXT NOT NULL default '-1', ");
			sb.append(COL_PUBID).append(" TEXT NOT NULL default '-1', ");
			sb.append(COL_TERMID).append(" TEXT NOT NULL UNIQUE, ");
			sb.append(COL_ZIPSIZE).append(" TEXT, ");
			sb.append(COL_HEADNEWS).append(" TEXT)");
			return sb.toString();
		}

		private String getCacheImgUrlSql() {
			StringBuffer sb = new StringBuffer();
			sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_IMG_CACHE);
			sb.append(" (").append(COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			sb.append(COL_PUBID).append(" TEXT NOT NULL UNIQUE, ");
			sb.append(COL_IMGURL).append(" TEXT NOT NULL UNIQUE, ");
			sb.append(COL_IMGNAME).append(" TEXT NOT NULL UNIQUE)");
			return sb.toString();
		}

		/**
		 * subId is UNIQUE, one row per subscription; isSubs defaults to 1 and isModify to 0 for
		 * inserted rows that omit them.
		 */
		private String getMySubsribleSql() {
			// 订阅信息
			StringBuffer mySubsribleSql = new StringBuffer();
			mySubsribleSql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_SUBSCRIBE);
			mySubsribleSql.append(" (").append(COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			mySubsribleSql.append(COL_SUBID).append(" TEXT NOT NULL UNIQUE,");
			mySubsribleSql.append(COL_PUBID).append(" TEXT,");
			mySubsribleSql.append(COL_PUBNAME).append(" TEXT NOT NULL, ");
			mySubsribleSql.append(COL_PUBINFO).append(" TEXT, ");
			// default 1:表示默认订阅
			mySubsribleSql.append(COL_SUSCRIBLE).append(" INTEGER NOT NULL default 1, ");
			mySubsribleSql.append(COL_ISPUSH).append(" INTEGER, ");
			mySubsribleSql.append(COL_DEFPUSH).append(" INTEGER, ");
			mySubsribleSql.append(COL_ISMODIFY).append(" INTEGER NOT NULL default 0, ");
			mySubsribleSql.append(COL_PUBICON).append(" TEXT, ");
			mySubsribleSql.append(COL_PUBTYPE).append(" TEXT, ");
			mySubsribleSql.append(COL_SUBTYPE).append(" TEXT, ");
			mySubsribleSql.append(COL_TERMLINK).append(" TEXT");
			mySubsribleSql.append(")");
			return mySubsribleSql.toString();
		}

		/**
		 * No uniqueness on newsId or newsSortId, so duplicates are kept out only by the lookups in
		 * insertOrUpdateNews and savePhotos.
		 */
		private String getNewsArticleSql() {
			StringBuffer newsArticleSql = new StringBuffer();
			newsArticleSql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NEWS_ARTICLE);
			newsArticleSql.append(" (").append(COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			newsArticleSql.append(COL_NEWS_SORT_ID).append(" TEXT,");
			newsArticleSql.append(COL_NEWS_ID).append(" TEXT NOT NULL,");
			newsArticleSql.append(COL_NEWS_TYPE).append(" TEXT,");
			newsArticleSql.append(COL_NEWS_FROM).append(" TEXT,");
			newsArticleSql.append(COL_NEWS_URL).append(" TEXT,");
			newsArticleSql.append(COL_NEWS_LINK).append(" TEXT,");
			newsArticleSql.append(COL_NEWS_IMG_URL).append(" TEXT,");
			newsArticleSql.append(COL_NEWS_TITLE).append(" TEXT,");
			newsArticleSql.append(COL_NEWS_SUBTITLE).append(" TEXT,");
			newsArticleSql.append(COL_NEWS_PTIME).append(" TEXT,");
			newsArticleSql.append(COL_NEWS_REPLY_NUM).append(" TEXT,");
			newsArticleSql.append(COL_NEWS_DIG_NUM).append(" TEXT,");
			newsArticleSql.append(COL_NEWS_IS_READ).append(" INTEGER default 0,");
			newsArticleSql.append(COL_NEWS_PRE_NAME).append(" TEXT,");
			newsArticleSql.append(COL_NEWS_PRE_ID).append(" TEXT,");
			newsArticleSql.append(COL_NEWS_NEXT_NAME).append(" TEXT,");
			newsArticleSql.append(COL_NEWS_NEXT_ID).append(" TEXT,");
			newsArticleSql.append(COL_SHARE_CONTENT).append(" TEXT)");
			return newsArticleSql.toString();
		}

		/**
		 * Read marks, checked by insertReadNews on the newsSortId and newsId pair before
		 * inserting.
		 */
		private String getReadNewsSql() {
			StringBuffer readNewsSql = new StringBuffer();
			readNewsSql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NEWS_READ);
			readNewsSql.append(" (").append(COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			readNewsSql.append(COL_NEWS_SORT_ID).append(" TEXT,");
			readNewsSql.append(COL_NEWS_ID).append(" TEXT,");
			readNewsSql.append(COL_NEWS_IS_READ).append(" INTEGER");
			readNewsSql.append(")");
			return readNewsSql.toString();
		}

		/**
		 * height2width is part of the created schema; a version 2 file gets it through onUpgrade.
		 */
		private String getPhotoSql() {
			StringBuffer photoSql = new StringBuffer();
			photoSql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_PHOTO);
			photoSql.append(" (").append(COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			photoSql.append(COL_NEWS_ID).append(" TEXT NOT NULL,");
			photoSql.append(COL_NEWS_SORT_ID).append(" TEXT,");
			photoSql.append(COL_PHOTOLINK).append(" TEXT, ");
			photoSql.append(COL_PHOTOTITLE).append(" TEXT, ");
			photoSql.append(COL_PHOTOABSTRACT).append(" TEXT, ");
			photoSql.append(COL_PHOTOLOCALPATH).append(" TEXT, ");
			photoSql.append(COL_SHARELINK).append(" TEXT, ");
			photoSql.append(COL_PHOTOCACHEPATH).append(" TEXT, ");
			photoSql.append(COL_HEIGHT2WIDTH).append(" DOUBLE)");
			return photoSql.toString();
		}

		/**
		 * cacheTime is declared TIMESTAMP; delCacheHistory orders by it and matches it by value.
		 */
		private String getCacheSql() {
			StringBuffer cacheSql = new StringBuffer();
			cacheSql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_CACHE);
			cacheSql.append(" (").append(COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			cacheSql.append(COL_CACHE_SOURCE).append(" TEXT,");
			cacheSql.append(COL_CACHE_PATH).append(" TEXT, ");
			cacheSql.append(COL_CACHE_TIME).append(" TIMESTAMP, ");
			cacheSql.append(COL_RELATED_ID).append(" TEXT, ");
			cacheSql.append(COL_CACHE_TYPE).append(" TEXT)");
			return cacheSql.toString();
		}

		private String getCommentSql() {
			StringBuffer cacheSql = new StringBuffer();
			cacheSql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_COMMENT);
			cacheSql.append(" (").append(COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			cacheSql.append(COL_COMMENT_NEWSID).append(" TEXT,");
			cacheSql.append(COL_COMMENT_CONTENT).append(" TEXT,");
			cacheSql.append(COL_COMMENT_CTIME).append(" TEXT,");
			cacheSql.append(COL_COMMENT_AUTHOR).append(" TEXT)");
			return cacheSql.toString();
		}

		/**
		 * isSubs is TEXT here, unlike the INTEGER column of the subscribe table.
		 */
		private String getSubscribeChangeSql() {
			StringBuffer subsChangeSql = new StringBuffer();
			subsChangeSql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_SUBSCRIBE_CHANGE);
			subsChangeSql.append(" (").append(COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
			subsChangeSql.append(COL_SUBSCRIBE_CHANGE_SUBID).append(" TEXT,");
			subsChangeSql.append(COL_SUBSCRIBE_CHANGE_SUSCRIBLE).append(" TEXT)");
			return subsChangeSql.toString();
		}

		private String getPaperNotifySql() {
			StringBuffer paperNotifySql = new StringBuffer();
			paperNotifySql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_PAPER_NOTIFY);
			paperNotifySql.append(" (_id INTEGER PRIMARY KEY,").append(COL_TITLE).append(" TEXT,");
			paperNotifySql.append(COL_HEADER).append(" TEXT,");
			return paperNotifySql.toString();
		}

		/**
		 * Each case ends with break, so one upgrade applies only the step for its old version: 0
		 * and 1 drop and rebuild papers and photos, 2 adds height2width, 3 runs two alterations.
		 * E.g. a version 2 file reaching version 4 gets the new column but not the case 3
		 * statements.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (newVersion > oldVersion) {
				switch (oldVersion) {
				// 表结构有更新时 下面的case加上try catch,并加上相应语句
				case 0:
				case 1:
					// Only papers and photos are dropped; onCreate then recreates them and,
					// through IF NOT EXISTS, adds any other missing table while keeping
					// subscriptions and the rest.
					db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTO);
					onCreate(db);
					break;
				case 2:
					try {
						// The SQLiteException is swallowed, so a failing ALTER, e.g. when the
						// column already exists, does not stop the upgrade.
						db.execSQL("ALTER TABLE " + TABLE_PHOTO + " ADD " + COL_HEIGHT2WIDTH + " DOUBLE DEFAULT 0;");
					} catch (SQLiteException e) {
					}
					break;
				case 3:
					try {
						// Exceptions from these statements are swallowed, so the upgrade finishes
						// whether or not they succeed.
						db.execSQL("ALTER TABLE news_article DROP localPath ;");
						db.execSQL("ALTER TABLE news_article DROP downloadTime ;");
					} catch (SQLException e) {
					}
					break;
				}
			} else if (oldVersion > newVersion) {
				// When the stored version is higher, every listed table is dropped and rebuilt,
				// losing its data.
				clearDB(db);
				initDB(db);
			}

			ExpressLog.out("onUpgrade", "oldVersion:" + oldVersion + "  newVersion:" + newVersion);
		}

		/**
		 * 清空所有表
		 */
		private void clearDB(SQLiteDatabase db) {
			// Drops each listed table, then sets its sqlite_sequence counter to 0 before initDB
			// recreates the tables.
			String sql = "DROP TABLE IF EXISTS %s ;";
			String resetSQL = "update sqlite_sequence SET seq=0 where name='%s';";
			String[] tables = new String[] { DATABASE_NAME, TABLE_SUBSCRIBE, TABLE_NEWS_ARTICLE, TABLE_NEWS_READ,
					TABLE_PHOTO, TABLE_CACHE, TABLE_COMMENT, TABLE_SUBSCRIBE_CHANGE };
			for (String table : tables) {
				db.execSQL(String.format(sql, table));
				db.execSQL(String.format(resetSQL, table));
			}
		}

		private void resumeData(SQLiteDatabase db, String oldData) {
			try {
				if (oldData != null) {
					if (oldData.contains("\n")) {
						String[] array = oldData.split("\n");
						if (array != null) {
							int len = array.length;
							for (int i = 0; i < len; i++) {
								db.execSQL(array[i]);
							}
						}
					} else if (oldData.startsWith("insert")) {
						db.execSQL(oldData);
					}
				}

				ExpressLog.out("resumeData", "resumeData:" + oldData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * 备份数据 暂时只备份 COL_HEADER, COL_RURL, COL_LPATH, COL_DATE,
		 * COL_TITLE,COL_TYPE, COL_ISREAD
		 */
		private String backupData(SQLiteDatabase db) {
			Cursor cursor = null;
			StringBuffer buffer = new StringBuffer();
			try {
				cursor = db.query(
						DATABASE_TABLE,
						new String[] { COL_HEADER, COL_RURL, COL_LPATH, COL_DATE, COL_TITLE, COL_TYPE, COL_ISREAD },
						null, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int count = cursor.getCount();
					for (int i = 0; i < count; i++) {
						buffer.append("insert into ").append(DATABASE_TABLE).append(" (");
						buffer.append(COL_HEADER).append(",");
						buffer.append(COL_RURL).append(",");
						buffer.append(COL_LPATH).append(",");
						buffer.append(COL_DATE).append(",");
						buffer.append(COL_TITLE).append(",");
						buffer.append(COL_TYPE).append(",");
						buffer.append(COL_ISREAD).append(",");
						buffer.append(COL_PUBID).append(")").append(" values ('");
						buffer.append(cursor.getString(cursor.getColumnIndex(COL_HEADER))).append("','");
						buffer.append(cursor.getString(cursor.getColumnIndex(COL_RURL))).append("','");
						buffer.append(cursor.getString(cursor.getColumnIndex(COL_LPATH))).append("',");
						buffer.append(cursor.getFloat(cursor.getColumnIndex(COL_DATE))).append(",'");
						buffer.append(cursor.getString(cursor.getColumnIndex(COL_TITLE))).append("',");
						buffer.append(cursor.getFloat(cursor.getColumnIndex(COL_TYPE))).append(",");
						buffer.append(cursor.getFloat(cursor.getColumnIndex(COL_ISREAD))).append(",'");
						buffer.append("-1', '-1');");
						if (i != count - 1) {
							buffer.append("\n");
						}
						cursor.moveToNext();
					}
					ExpressLog.out("onUpgrade", "backupData_buffer:" + buffer.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return buffer.toString();
		}
	}
}
