/*
 * Lists comments for one news item (newsId) or one gallery (gid) with pull-to-refresh and a "more"
 * footer. onCreate shows locally stored comments for the newsId case, then posts a message so that
 * the pull update starts after setup, which calls onUpdate and fetches page 1. Server replies
 * arrive in onDataReady, which parses the XML and either replaces the list on refresh or appends
 * on "more"; the local comments are shown again at the top after a refresh. page tracks the next
 * page for "more" and changes only on a successful reply.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.net.BaseEntity;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityOptType;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityType;
import com.sohu.newsclientyouthdigest.net.IEventListener;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;

import java.util.ArrayList;

public class CommentActivity extends ListActivity implements IEventListener,
		PullView.UpdateHandle {

	/**
	 * what-code of the message that starts the first pull update.
	 */
	private static final int GET_COMMENT_DATA = 0;
	private CommentAdapter adapter = null;
	public static final String NUM = "num";
	public static final String PAGE = "page";
	private String newsId = "";
	private String gid = "";
	/**
	 * Page size; initList uses it for the end-of-list threshold, and downloadComment writes the
	 * same value 20 into the URL.
	 */
	private final String num = "20";
	/**
	 * Next page to request with "more"; a refresh sets it to 2 because page 1 has just been
	 * loaded.
	 */
	private int page = 1;
	/**
	 * Monitor for updates to page.
	 */
	private int[] locker = new int[] { 1 };
	private LinearLayout moreLayout = null;
	private Button moreBtn = null;
	private PullView pullView = null;
	private CommentDeliver deliver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comment);
		adapter = new CommentAdapter(getBaseContext());
		pullView = (PullView) findViewById(R.id.comment_updateview);
		moreLayout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.more_layout, null);
		getListView().addFooterView(moreLayout);
		moreBtn = (Button) findViewById(R.id.show_more_btn);
		// Asks for the current page and disables the button until onDataReady or onDataError
		// resets it.
		moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadComment(EntityOptType.OPT_COMMENT_MORE, page);
				moreBtn.setText(getString(R.string.commentbtn_more_loading));
				moreBtn.setVisibility(View.VISIBLE);
				moreBtn.setEnabled(false);
			}
		});
		setListAdapter(adapter);

		newsId = getIntent().getStringExtra("newsId");
		gid = trim(getIntent().getStringExtra("gid"));
		Bundle bundle = new Bundle();
		bundle.putString("newsId", newsId);
		bundle.putString("gid", gid);
		bundle.putBoolean("isHide", false);

		deliver = new CommentDeliver(this);
		deliver.init(bundle);

		// An empty gid means a single news item, whose locally saved comments can be shown at
		// once.
		if ("".equals(gid)) {
			// 初始化单图集评论
			initList(getMyComments(newsId), true, true);
		} else {
			// 初始化图集评论
			initList(new ArrayList<Comment>(), true, true);
		}
		((TextView) findViewById(R.id.txtTitle)).setText(R.string.commentSuffix);
		// 让它能够在履行完该函数业务处理频率最高的一类时间之后进行履行
		mHandler.sendEmptyMessage(GET_COMMENT_DATA);
	}

	/**
	 * Null and empty both become "", so the later gid checks only compare with "".
	 */
	private String trim(String value) {
		return (value == null || "".equals(value)) ? "" : value.trim();
	}

	/**
	 * Runs on the main thread after onCreate returns, then hands control to the pull view, which
	 * calls back onUpdate.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 初始化ListView数据
			case GET_COMMENT_DATA:
				pullView.setUpdateHandle(CommentActivity.this);
				pullView.startUpdate();
				break;
			}
		}
	};

	/**
	 * isAdapterTop passes to the adapter; only a bottom load (false) updates the footer, so adding
	 * local comments at the top leaves the button as it was.
	 */
	public void initList(ArrayList<Comment> comments,
			boolean isClearListAdapter, boolean isAdapterTop) {
		if (comments != null) {
			if (isClearListAdapter) {
				adapter.clear();
			}
			adapter.setList(comments, isAdapterTop);
			adapter.notifyDataSetChanged();
			int size = comments.size();
			if (!isAdapterTop) {
				moreLayout.setVisibility(View.VISIBLE);
				moreBtn.setVisibility(View.VISIBLE);
				// Fewer than 20 - 5 = 15 results means the last page: e.g. 12 comments hide the
				// button, while 18 keep it enabled.
				if (size < Integer.valueOf(this.num) - 5) {
					moreBtn.setText(this.getString(R.string.commentbtn_more_end));
					moreBtn.setEnabled(false);
					moreBtn.setVisibility(View.GONE);
				} else {
					moreBtn.setText(this.getString(R.string.commentbtn_more));
					moreBtn.setEnabled(true);
					moreBtn.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Queries by newsId when gid is empty, otherwise by gid; the reply comes back to this activity
	 * as listener, tagged with updatetype.
	 */
	private void downloadComment(int updatetype, int page) {
		String url = getString(R.string.getComment);
		if ("".equals(gid)) {
			url += "newsId=" + this.newsId;
		} else {
			url += "gid=" + this.gid;
		}
		url += "&num=20&page=" + page;
		Utility2_1.getNetData(this, url, EntityType.TYPE_XML, "-1", updatetype);
	}

	/**
	 * Always reloads page 1; the button is disabled until the reply arrives.
	 */
	private void refresh() {
		moreBtn.setEnabled(false);
		downloadComment(EntityOptType.OPT_COMMENT_REFRESH, 1);
	}

	@Override
	public void onDataError(BaseEntity entity) {
		// Only XML failures are handled: the button is re-enabled so the same page can be retried,
		// and the pull animation stops.
		if (entity.getEntityType() == EntityType.TYPE_XML) {
			Toast.makeText(this, getString(R.string.getCommentFailed),
					Toast.LENGTH_SHORT).show();
			moreBtn.setEnabled(true);
			moreBtn.setText(getString(R.string.commentbtn_more));
			moreBtn.setVisibility(View.VISIBLE);
			pullView.endUpdate();
		}
	}

	@Override
	public void onDataReady(BaseEntity entity) {
		if (entity.getEntityType() == EntityType.TYPE_XML) {
			CommentParse commentParse = new CommentParse(getBaseContext(),
					entity.getObject());
			commentParse.parse();
			// A "more" reply advances page and appends below the current list.
			if (entity.getEntityOperationType() == EntityOptType.OPT_COMMENT_MORE) {
				synchronized (locker) {
					page++;
				}
				initList(commentParse.getArrayList(), false, false);
			} else if (entity.getEntityOperationType() == EntityOptType.OPT_COMMENT_REFRESH) {
				// A refresh clears the list, shows page 1 at the bottom load position and then,
				// for single news items, puts the local comments back on top.
				synchronized (locker) {
					page = 2;
				}
				// 播放、隐藏动画
				Toast.makeText(getBaseContext(), getString(R.string.update_end),
						Toast.LENGTH_SHORT).show();
				pullView.endUpdate();
				initList(commentParse.getArrayList(), true, false);
				if ("".equals(gid)) {
					// 单图集 添加 历史评论
					initList(getMyComments(newsId), false, true);
				}
			}
		}
	}

	@Override
	public void onProgress(BaseEntity entity) {
	}

	/**
	 * Stops any running pull update and clears the deliver helper after finishing.
	 */
	@Override
	public void finish() {
		super.finish();
		pullView.endUpdate();
		deliver.clear();
	}

	@Override
	public void onUpdate() {
		refresh();
	}

	/**
	 * Local comments stored for this newsId.
	 */
	private ArrayList<Comment> getMyComments(String newsId) {
		NewsDbAdapter adapter = new NewsDbAdapter(getBaseContext());
		return adapter.getComment(newsId);
	}
}
