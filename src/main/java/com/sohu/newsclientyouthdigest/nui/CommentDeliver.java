/*
 * Drives the comment input bar of an activity. init binds the bar's views and reads newsId, gid
 * and isHide from the bundle, and it must run before any other method. A tap on the send button
 * builds a request url, stores a draft comment under a timestamp key and starts a network fetch
 * with this object as listener. The fetch reports back through onDataReady or onDataError. On
 * status "200" the draft is saved to the database and a CommentActivity host reloads its list from
 * there. After clear drops the activity, both callbacks return without acting.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.net.BaseEntity;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityOptType;
import com.sohu.newsclientyouthdigest.net.BaseEntity.EntityType;
import com.sohu.newsclientyouthdigest.net.IEventListener;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class CommentDeliver implements IEventListener {

	private RelativeLayout relativeLayout = null;
	private EditText editText = null;
	private Button deliverBtn = null;

	private Activity activity = null;
	private String newsId = "";
	private String gid = "";
	private boolean ishide = false;

	/**
	 * Holds drafts waiting for a reply, keyed by the send time in milliseconds. That key travels
	 * with the request and comes back as the entity index.
	 */
	private Hashtable<String, Comment> comments = new Hashtable<String, Comment>();

	public CommentDeliver(Activity activity) {
		this.activity = activity;
	}

	public void init(Bundle data) {

		relativeLayout = (RelativeLayout) activity
				.findViewById(R.id.comment_deliver_layout);
		editText = (EditText) activity.findViewById(R.id.comment_deliver_edit);
		deliverBtn = (Button) activity.findViewById(R.id.comment_deliver_btn);

		deliverBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendComment();
			}
		});

		// 获取初始化值
		newsId = data.getString("newsId");
		gid = data.getString("gid");

		// 是否隐藏评论栏
		ishide = data.getBoolean("isHide", false);
		// The bar stays bound and listening even when hidden, and showDeliver can make it visible
		// later.
		if (ishide) {
			relativeLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * 隐藏评论栏
	 */
	public void hideDeliver(InputMethodManager imm) {
		relativeLayout.setVisibility(View.GONE);

		// 编辑域隐藏键盘
		if (imm != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	public void showDeliver(InputMethodManager imm) {

		relativeLayout.setVisibility(View.VISIBLE);
		editText.requestFocus();

		// 编辑域呼出键盘
		if (imm != null) {
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public void clear() {
		activity = null;
	}

	private void sendComment() {
		// 获取文本域内容
		String content = editText.getText().toString();
		// Text made only of spaces counts as empty and just shows the comments_none toast.
		if (!TextUtils.isEmpty(content.trim())) {

			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			// 编辑域隐藏键盘
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

			// 生成url
			String url = activity.getBaseContext().getString(
					R.string.commentDeliverUrl);

			// A gid that is null or "" sends newsId instead.
			if (TextUtils.isEmpty(gid)) {
				url += "newsId=" + newsId;
			} else {
				url += "gid=" + gid;
			}

			// Parameters are appended straight after the commentDeliverUrl resource string with no
			// separator before the first one, so that string must end where the query begins.
			url += "&content=" + URLEncoder.encode(content);

			// 请求返回前先在内存中保存待写入的评论
			Comment comment = new Comment();
			comment.setNewsid(newsId);
			comment.setContent(content);
			// The draft's time is the local time of sending, not a time taken from the server
			// reply.
			comment.setCtime(getCurDate());
			comment.setAuthor(activity.getString(R.string.feedback_author_self));

			// 返回时用于找回对应评论的键
			String key = String.valueOf(new Date().getTime());
			comments.put(key, comment);

			// 发送评论
			Utility2_1.getNetData(this, url, EntityType.TYPE_XML,
					key, EntityOptType.OPT_COMMENT_DELIVER);

			// 设置页面不能操作
			editText.setEnabled(false);
			// The edit box and the button stay disabled until one of the callbacks re-enables
			// them, which blocks a second send while one is pending.
			deliverBtn.setEnabled(false);

			Toast.makeText(
					activity.getBaseContext(),
					activity.getBaseContext().getString(
							R.string.comment_deliver_loading),
					Toast.LENGTH_SHORT).show();

		} else {
			Toast.makeText(
					activity.getBaseContext(),
					activity.getBaseContext().getString(R.string.comments_none),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDataError(BaseEntity entity) {
		if (activity == null) {
			return;
		}
		// Only XML entities restore the input, and XML is the type sendComment requests.
		if (entity.getEntityType() == EntityType.TYPE_XML) {
			// 网络不可用
			Toast.makeText(
					activity.getBaseContext(),
					activity.getBaseContext()
							.getString(R.string.networkNotAvailable),
					Toast.LENGTH_SHORT).show();

			// 恢复输入框状态
			editText.setEnabled(true);
			deliverBtn.setEnabled(true);
		}
	}

	@Override
	public void onDataReady(BaseEntity entity) {

		try {
			if (activity == null) {
				return;
			}
			if (entity.getEntityType() == EntityType.TYPE_XML
					&& entity.getEntityOperationType() == EntityOptType.OPT_COMMENT_DELIVER) {

				// 解析数据
				CommentParse commentParse = new CommentParse(
						activity.getBaseContext(), entity.getObject());
				commentParse.deliverParse();

				// 获取返回状态
				String reStatus = commentParse.getReStatus();
				// Any other status still re-enables the input below, but it keeps the typed text
				// and saves nothing.
				if ("200".equals(reStatus)) {

					// SQLite 数据库
					saveComment(comments.get(entity.getEntityIndex()));

					// 更新活动、评论列表
					if (activity instanceof CommentActivity) {
						((CommentActivity) activity).initList(
								getLastComment(newsId), false, true);
					}

					// 清空编辑框
					editText.setText("");
				}

				// 恢复输入域
				editText.setEnabled(true);
				deliverBtn.setEnabled(true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProgress(BaseEntity entity) {
	}

	private void saveComment(Comment comment) {
		// Each helper opens its own NewsDbAdapter on the activity's base context.
		NewsDbAdapter newsDbAdapter = new NewsDbAdapter(
				activity.getBaseContext());
		newsDbAdapter.saveComment(comment);
	}

	private ArrayList<Comment> getLastComment(String newsId) {
		NewsDbAdapter newsDbAdapter = new NewsDbAdapter(
				activity.getBaseContext());
		return newsDbAdapter.getLastComment(newsId);
	}

	private String getCurDate() {

		// 格式  MM/dd HH:mm 
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
		final Date date = new Date();

		// The pattern gives a two-digit month and day, then the hour in 24-hour form and the
		// minute, using the default locale and time zone.
		return sdf.format(date.getTime());
	}
}
