/*
 * Shows one subscription's news list, filled first from the local database cache and then from XML
 * pages requested from the server. Replies arrive through the IEventListener callbacks.
 * onDataReady parses list replies with NewsParse: it replaces the list on a refresh (OPT_TYPE_ONE,
 * from startup or the pull view) and appends to it on a "more" click (OPT_TYPE_TWO), then
 * re-caches refreshed data and asks for thumbnails. Thumbnail requests carry their row index as
 * the entity index, so image replies reach the right row. Opened items come back through
 * onActivityResult to be marked read, and the newest news ID of each subscription is saved in
 * preferences.
 */
package com.sohu.newsclientyouthdigest.news;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.CacheManager;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.comm.MD5;
import com.sohu.newsclientyouthdigest.comm.SohuWebView;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.net.BaseEntity;
import com.sohu.newsclientyouthdigest.net.IEventListener;
import com.sohu.newsclientyouthdigest.nui.PullView;
import com.sohu.newsclientyouthdigest.pics.PicViewActivity;
import com.sohu.newsclientyouthdigest.util.ConnectionUtil;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RssNewsActivity extends ListActivity implements IEventListener, PullView.UpdateHandle {
	private static final String TAG = "RssNewsActivity";
	
	/**
	 * Static and set again on each item click: 101 for an article, 104 for a picture set, 103 for a
	 * web page.
	 */
	private static int REQUEST_CODE = 101;			//请求代码
	private static int REQUEST_CODE_PIC = 104;
	private String picCachePath;			//图片缓存目录
	/**
	 * Next page to request. It is set to 2 when a refresh (page 1) arrives and goes up by one
	 * after each appended page.
	 */
	private int mPageIndex = 1; 			//页码
	private int mNumPerPage = 20;	//最新新闻列表每页的数目
	/**
	 * The "more" footer is removed once the list holds this many items; the value is also passed
	 * to the database when the list is cached.
	 */
	private int mMaxSize = 1000;	//最新新闻列表显示最大的数目
	private String mNewsUrl = null;
	
	private LinearLayout moreLayout = null;					//点击按钮加载更多
	private Button mBtnMore = null;
	private ArrayList<RssNews> mList = new ArrayList<RssNews>();			//新闻列表
	private RssNewsAdapter mAdapter = null;			//新闻列表adapter对象
	private LinearLayout mLayoutLoading = null;
	/**
	 * Set only when the cache gave nothing at start; onDataError then shows the logo layout.
	 */
	private boolean isFirstLoad = false;
	private String newsSortId = "";
	private String mRssListTitle = "";
	
	private String curDate = null;
	private PullView pullView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.rss_news);
		initParams();
		initComponents();
		// The cache is read before the network request so rows can show at once; the loading
		// overlay below appears only when the cache was empty.
		getCachedList();
		// Page 1 as a refresh, so the reply replaces the cached rows.
		getNewsData(BaseEntity.EntityOptType.OPT_TYPE_ONE, false);
		if (mList.size() == 0) {
			isFirstLoad = true;
			mLayoutLoading.setVisibility(View.VISIBLE);
		}else {
			mLayoutLoading.setVisibility(View.GONE);
		}
	}

	private void getCachedList() {
		NewsDbAdapter db = new NewsDbAdapter(this);
		db.open();
		mList = db.getRssNewsBySortId(newsSortId, mNumPerPage);
		db.close();
		// Adds the footer only if the cache gave items; otherwise parseRssList tries again when
		// the first reply arrives.
		addFooterBtn();
		
		ExpressLog.out(TAG, "RssNewsActivity_getCachedList:" + mList.size());
		if (mList.size() > 0 ) {
			mAdapter = new RssNewsAdapter(RssNewsActivity.this, mList);
			setListAdapter(mAdapter);
			// Location 0, so thumbnails and read flags are looked up for every cached row.
			startGetPic(mList,0);
			mAdapter.notifyDataSetChanged();
			
			//保存列表新闻ID，用于未读新闻数目统计
			setNewestRssNewsIds(mList.get(0).getNewsId());
		}
	}
	
	private void initParams(){
		picCachePath = getString(R.string.CachePathFilePics);
		mNewsUrl = getString(R.string.getRssNewsUrl);
		Intent intent = getIntent();
		newsSortId = intent.getStringExtra("newsSortId");
		mRssListTitle = intent.getStringExtra("extraName");
		if (mRssListTitle == null || "".equals(mRssListTitle)) {
			mRssListTitle = getString(R.string.app_name);
		}
	}
	
	private void initComponents(){
		//设置标题
		((TextView)findViewById(R.id.txtTitle)).setText(mRssListTitle);
		mLayoutLoading = (LinearLayout) findViewById(R.id.fullscreen_loading);
		pullView = (PullView) findViewById(R.id.rssNewsUpdateView);
		pullView.setUpdateHandle(this);
		pullView.startUpdate();
		//列表点击事件
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					RssNews mNews = (RssNews) mAdapter.getItem(position);
					String newsId = mNews.getNewsId();
					String sType = mNews.getsType();
					Intent intent = null;
					
					// Type "1" opens the article view and "2" the picture view for this
					// subscription; any other type opens the item's link in the web view. The
					// request code chosen here is the one onActivityResult later receives.
					if ("1".equals(sType)) {
						intent = new Intent(RssNewsActivity.this,NewViewActivity.class);
						// The article key is the subscription ID and news ID joined with no
						// separator, so "12" and "345" give "12345".
						intent.putExtra("newsUniqueName", newsSortId + newsId);
						intent.putExtra("changeParam", "&subId=");
						intent.putExtra("extraName", mRssListTitle);
						REQUEST_CODE = 101;
					}else if("2".equals(sType)){
						intent = new Intent(RssNewsActivity.this,PicViewActivity.class);
						intent.putExtra("subId", newsSortId);
						intent.putExtra("changeParam", "&subId=");
						REQUEST_CODE = REQUEST_CODE_PIC;
					}else{
						intent = new Intent(RssNewsActivity.this, SohuWebView.class);
						intent.putExtra("rurl", mNews.getNewsLink());
						REQUEST_CODE = 103;
					}
					intent.putExtra("newsId", newsId);
					intent.putExtra("newsSortId", newsSortId);
					// The list position is expected back as "rollNewsIndex" so that
					// onActivityResult can mark this row read.
					intent.putExtra("rollNewsIndex", position);
					
					RssNewsActivity.this.startActivityForResult(intent, REQUEST_CODE);
					ExpressLog.out(TAG,"position:"+ position + "  id:" + id + "  sType:"+sType);
			}
		});
		getListView().setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Only logs the first visible row; nothing is loaded on scroll.
				if (mAdapter != null &&mAdapter.getCount()>0 && firstVisibleItem != -1) {
					RssNews mNews = (RssNews) mAdapter.getItem(firstVisibleItem);
					String newsId = mNews.getNewsId();
					ExpressLog.out(TAG, "RssNewsActivity_firstVisibleItem:"+firstVisibleItem + "  newsId:"+newsId);
				}
				ExpressLog.out(TAG, "RssNewsActivity_firstVisibleItem:"+firstVisibleItem);
				ExpressLog.out(TAG, "RssNewsActivity_visibleItemCount:"+visibleItemCount);
				ExpressLog.out(TAG, "RssNewsActivity_totalItemCount:"+totalItemCount);
			}
		});
	}
	
	/**
	 * 添加更多按钮
	 */
	private void addFooterBtn() {
		ExpressLog.out(TAG, "!!!!!!!!addFooterBtn:" + (mBtnMore == null) + "  mList.size():" + mList.size());
		// Checking moreLayout adds the footer at most once until rmFooterBtn clears it, and never
		// for an empty list.
		if (moreLayout == null && mList.size() > 0) {
			moreLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.btn_more_view, null);
			mBtnMore = (Button) moreLayout.findViewById(R.id.btnShowMore);
			mBtnMore.setText(String.format(getString(R.string.loadNextMoreCount), mNumPerPage));
			mBtnMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a connected device asks for the next page. The button stays disabled
					// until onDataReady or onDataError enables it again.
					if (ConnectionUtil.isConnected(RssNewsActivity.this)) {
						// OPT_TYPE_TWO makes parseRssList append the reply, and mPageIndex already
						// names the next page.
						getNewsData(BaseEntity.EntityOptType.OPT_TYPE_TWO, true);
						mBtnMore.setText(getString(R.string.onLoadingData));
						mBtnMore.setEnabled(false);
					} else {
						Toast.makeText(RssNewsActivity.this,
								getString(R.string.networkNotAvailable),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			// Added as not selectable, so the footer row does not take part in item clicks.
			getListView().addFooterView(moreLayout, null, false);
			ExpressLog.out(TAG, "!!!!!!!!addFooterBtn!!!!!!!!!!!!!!!!");
		} 
	}

	/**
	 * 列表达到最大数目或服务器返回不足一页时移除更多按钮
	 * @param size
	 */
	private void rmFooterBtn(int size) {
		// The footer goes when the list has reached mMaxSize, or when the last reply held fewer
		// than mNumPerPage items: a reply of 12 when the page size is 20 means there is no further
		// page.
		if (((mList.size()) >= mMaxSize && moreLayout != null) || size < mNumPerPage) {
			getListView().removeFooterView(moreLayout);
			moreLayout = null;
		}
	} 

	private String getCurDate() {
		SimpleDateFormat sf = new SimpleDateFormat("MM-dd HH:mm"); 
		Date d = new Date(); 
		curDate = sf.format(d.getTime());
		return curDate;
	}
	
	public void refreshRssNews() {
		StringBuffer urlSb = new StringBuffer();
		urlSb.append(mNewsUrl).append(newsSortId);
		// Always asks urgently for page 1 as OPT_TYPE_ONE, so the reply replaces the list and
		// resets mPageIndex to 2.
		urlSb.append("&num=").append(mNumPerPage).append("&page=").append(1);
		Utility2_1.getUrgentNetData(RssNewsActivity.this, urlSb.toString(),
				BaseEntity.EntityType.TYPE_XML, "-1", BaseEntity.EntityOptType.OPT_TYPE_ONE);
		
	}
	
	private void getNewsData(int entityOpeType, boolean isUrgent) {
		StringBuffer urlSb = new StringBuffer();
		urlSb.append(mNewsUrl).append(newsSortId);
		// The subscription ID is appended directly to the configured base URL, followed by the num
		// and page parameters.
		urlSb.append("&num=").append(mNumPerPage).append("&page=").append(mPageIndex);
		// The "more" button asks for urgent requests; startup uses the normal getNetData call.
		if(isUrgent){
			Utility2_1.getUrgentNetData(RssNewsActivity.this, urlSb.toString(),
					BaseEntity.EntityType.TYPE_XML, "-1", entityOpeType);
		}else{
			Utility2_1.getNetData(RssNewsActivity.this, urlSb.toString(),
					BaseEntity.EntityType.TYPE_XML, "-1", entityOpeType);
		}
		ExpressLog.out(TAG, "cIndex:"+mPageIndex);
	}
	
	@Override
	public void onProgress(BaseEntity baseEntity) {
	}

	@Override
	public void onDataReady(BaseEntity baseEntity) {
		if (baseEntity.getEntityType() == BaseEntity.EntityType.TYPE_XML) {
			// Index of the first new row for thumbnail loading; an appended page starts at the old
			// list size.
			int location = mList.size();
			int size = parseRssList(baseEntity);
			// Passes the count from this reply only, not the whole list size.
			rmFooterBtn(size);
			mAdapter.notifyDataSetChanged();
			
			//保存列表新闻ID，用于未读新闻数目统计
			if (mList.size() > 0) {
				setNewestRssNewsIds(mList.get(0).getNewsId());
			}
			
			// A refresh reply resets paging, treats every row as new for thumbnails, stores the
			// current list in the database cache and stops the pull view.
			if (baseEntity.getEntityOperationType() == BaseEntity.EntityOptType.OPT_TYPE_ONE) {
				mPageIndex = 2;
				location = 0;
				//缓存数据库
				NewsDbAdapter db = new NewsDbAdapter(this);
				db.open();
				db.saveRssNewsBySortId(mList, newsSortId, mMaxSize);
				db.close();
				pullView.endUpdate();
			}else {
				mPageIndex ++;
				// Restores the label that the click handler replaced with the loading text.
				mBtnMore.setText(String.format(getString(R.string.loadNextMoreCount), mNumPerPage));
				mBtnMore.setEnabled(true);
			}
			ExpressLog.out(TAG, "RssNewsActivtiy_onDataReady:" + baseEntity.getBaseUrl());
	
			startGetPic(mList, location);
			mAdapter.notifyDataSetChanged();
			
		}else if (baseEntity.getEntityType() == BaseEntity.EntityType.TYPE_IMG) {
			// For an image reply, the entity index is the row index that getPic sent as a string:
			// "3" sets the icon of row 3. The bytes are also written to the file cache under the
			// MD5 of the URL, where getPic looks first next time.
			try {
				byte[] imgBytes = (byte[]) baseEntity.getObject();
				mAdapter.setItemIcon(Integer.valueOf(baseEntity.getEntityIndex()), imgBytes);
				CacheManager.saveBytesToCache(RssNewsActivity.this,
						baseEntity.getBaseUrl(), picCachePath, MD5
								.hexdigest(baseEntity.getBaseUrl()), imgBytes,
						CacheManager.TYPE_RSS_THUMBNAIL, false);
				imgBytes = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			mAdapter.notifyDataSetChanged();
		}
		// Every reply, list or image, hides the full-screen loading view.
		mLayoutLoading.setVisibility(View.GONE);
	}

	private int parseRssList(BaseEntity baseEntity){
		int size = 0;
		// A "more" reply appends its items, or becomes the list when the list is empty; any other
		// operation type replaces the list.
		if (baseEntity.getEntityOperationType() == BaseEntity.EntityOptType.OPT_TYPE_TWO) {
			if (mList.size() == 0) {
				mList = new NewsParse(baseEntity.getObject()).getRssNews(newsSortId);
				size = mList.size();
			}else {
				ArrayList<RssNews> pageList = new NewsParse(baseEntity.getObject()).getRssNews(newsSortId);
				size = pageList.size();
				if (pageList != null) {
					mList.addAll(pageList);
					pageList.clear();
				}
			}
		}else {
			mList.clear();
			mList = new NewsParse(baseEntity.getObject()).getRssNews(newsSortId);
			size = mList.size();
		}
		// Without a cached list the adapter is first created here; addFooterBtn still adds nothing
		// if this reply was empty.
		if (mAdapter == null) {
			addFooterBtn();
			mAdapter = new RssNewsAdapter(RssNewsActivity.this,mList);
			setListAdapter(mAdapter);
		}else {
			mAdapter.setDataList(mList);
		}
		
		return size;
	}
	
	
	/**
	 * 获取图片
	 * @param newsList
	 * @param location
	 */
	private void startGetPic(ArrayList<RssNews> newsList, int location) {
		// The auto-load preference is read once for the whole pass.
		boolean autoLoadIcon = PersonalPreference.getInstance(this).getLoadPicAuto();
		int size = newsList.size();
		// Nothing happens when no row lies at or after location. Otherwise the loop visits every
		// row from index 0, fetching its thumbnail and setting its read flag from the database.
		if (size <= location) {
			return;
		}
		
		byte[] picByte = null;
		NewsDbAdapter db = new NewsDbAdapter(this);
		db.open();
		try {
			for (int i = 0; i <size; i++){
				RssNews rssNews = newsList.get(i);
				String picUrl = rssNews.getThumbnailUrl();
				getPic( rssNews, picByte, picUrl, i, autoLoadIcon);
				
				rssNews.setIsRead(db.isNewsRead(newsSortId, rssNews.getNewsId()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
			picByte = null;
		}
	
	}
	
	/**
	 * Looks in the file cache under the MD5 of the URL first and stores a hit on the item. A miss
	 * starts a network request only when the URL is non-empty, the item has no bytes yet and
	 * auto-load is on.
	 */
	private void getPic(RssNews rssNews, byte[] picByte, String picUrl, int i,
			boolean autoLoadIcon) {
		//加载缓存图片
		picByte = CacheManager.getCacheFile(RssNewsActivity.this, MD5.hexdigest(picUrl), picCachePath);

		if (picByte == null){
			//获取网络图片
			if(!TextUtils.isEmpty(picUrl) && rssNews.getThumbnailBytes() == null && autoLoadIcon){
				// The row index becomes the entity index, which onDataReady reads back to place
				// the image.
				Utility2_1.getNetData(RssNewsActivity.this, picUrl, BaseEntity.EntityType.TYPE_IMG, "" + i);
			}
		}
		else{
			rssNews.setThumbnailBytes(picByte);
		}
	}

	
	/**
	 * 检查新闻已读状态
	 * @param newsList
	 * @param location
	 */
	private void checkReadState(ArrayList<RssNews> newsList, int location) {
		// Returns early in the same way as startGetPic; otherwise it sets every row's read flag
		// from the database and redraws the list.
		int size = newsList.size();
		if (size <= location) {
			return;
		}
		NewsDbAdapter db = new NewsDbAdapter(this);
		db.open();
		for (int i = 0; i < size; i++) {
			RssNews rssNews = newsList.get(i);
			rssNews.setIsRead(db.isNewsRead(newsSortId, rssNews.getNewsId()));
		}
		db.close();
		mAdapter.notifyDataSetChanged();
	} 
	
	
	/**
	 * 数据加载错误时的提示
	 */
	@Override
	public void onDataError(BaseEntity baseEntity) {
		ExpressLog.out(TAG, "RssNewsActivity_onDataError:" + baseEntity.getBaseUrl());
		// Enables "more" again so that a failed page can be requested again.
		if (mBtnMore != null) {
			mBtnMore.setText(String.format(getString(R.string.loadNextMoreCount), mNumPerPage));
			mBtnMore.setEnabled(true);
		}
		// Only list failures show the toast and stop the pull view; image failures just log.
		if (baseEntity.getEntityType() == BaseEntity.EntityType.TYPE_XML) {
			Toast.makeText(this, getString(R.string.getArticleFaied),
					Toast.LENGTH_SHORT).show();
			pullView.endUpdate();
		}
		mLayoutLoading.setVisibility(View.GONE);
		if (isFirstLoad) {
			findViewById(R.id.layoutSohuNewsLogo).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 means no index came back; that value and any index past the end of the list skip all
		// updates.
		int index = -1;
		if (data != null) {
			index = data.getIntExtra("rollNewsIndex", -1);
		}
			
		if (index != -1 && index <= mList.size() - 1) {
			RssNews currBasicNews = mList.get(index);
			switch (requestCode) {
			// Web pages (103) and picture sets (104) are stored as read in the database only when
			// the opened screen returned RESULT_OK.
			case 103:
			case 104:
				if (resultCode == RESULT_OK) {
					NewsDbAdapter db = new NewsDbAdapter(this);
					db.open();
					currBasicNews.setIsRead(1);
					db.insertReadNews(currBasicNews);
					db.close();
				}
				break;
			default:
				break;
			}
			
			if (REQUEST_CODE == requestCode) {
			}
			//更新已读状态
			currBasicNews.setIsRead(1);
			// The row is flagged read in memory whatever the request or result code, and is
			// redrawn here.
			mAdapter.notifyDataSetChanged();
			ExpressLog.out(TAG, "!!!!!!!!!onActivityResult_index:" + index + "  mList.size():" + mList.size());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
	public void onUpdate() {
		// Pull-to-refresh always reloads page 1.
		refreshRssNews();
	}
	
	

	/****************************************************
	 * 为每个订阅记录最新一次刷新的新闻ID  保存格式如 123:456789123456;456:998521456528
	 ****************************************************/
	
	private void setNewestRssNewsIds(String rssNewsId) {
		PersonalPreference pp = PersonalPreference.getInstance(this);
		String oldIds = pp.getRssNewsIds();
		// Nothing is stored yet, so the string becomes a single pair of the form "sortId:newsId".
		if ("".equals(oldIds)) {
			//第一条记录
			oldIds = new StringBuilder().append(newsSortId).append(":").append(rssNewsId).toString();
		}else {
			// The search starts at a ";" so that "23:" does not match inside "123:"; the leading ";"
			// added to oldIds makes the index that of the pair in oldIds itself.
			int rssStartIndex = (";"+oldIds).indexOf(";"+newsSortId+":");
			// No pair exists for this subscription, so ";sortId:newsId" is appended.
			if (rssStartIndex == -1) {
				//新增一个订阅
				oldIds = new StringBuilder(oldIds).append(";").append(newsSortId).append(":").append(rssNewsId).toString();
			}else {
				// The pair ends at the next ";" or at the end of the string. With oldIds
				// "123:5;45:7", sort ID "45" and news ID "9", the pair starts at 6 and no ";"
				// follows, so the result is "123:5;45:9".
				int rssEndIndex = oldIds.indexOf(';', rssStartIndex);
				if (rssEndIndex == -1) {
					oldIds = new StringBuilder(oldIds.substring(0, rssStartIndex)).append(newsSortId).append(":").append(rssNewsId).toString();
				}else {
					// A pair in the middle keeps what follows it: "45:7;123:5" with sort ID "45"
					// and news ID "9" becomes "45:9;123:5".
					oldIds = new StringBuilder(oldIds.substring(0, rssStartIndex)).append(newsSortId).append(":").append(rssNewsId).append(oldIds.substring(rssEndIndex)).toString();
				}
			}
		}
		ExpressLog.out(TAG, "setNewestRssNewsIds_oldIds:"+oldIds);
		pp.setRssNewsIds(oldIds);
	}
}
