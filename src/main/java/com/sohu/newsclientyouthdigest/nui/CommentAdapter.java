/*
 * Backs a list view of comments from an in-memory list. Callers fill it with setList or empty it
 * with clear, and the list view pulls rows through getCount, getItem and getView. Each row
 * inflates the comment_child layout once and reuses it through a holder that caches its three text
 * views. Neither setList nor clear tells the view that the data changed, so the caller has to call
 * notifyDataSetChanged afterwards.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.R;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {

	private Context context = null;
	private LayoutInflater inflater = null;
	private ArrayList<Comment> arrayList = new ArrayList<Comment>();

	public CommentAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 添加新评论
	 */
	public void setList(ArrayList<Comment> list, boolean isReal) {

		// 标注要插入的位置
		int i = 0;
		// With isReal true the incoming items go to the head in their own order, because the index
		// i advances after each insert: adding [a, b] to [x] gives [a, b, x]. With false the
		// result is [x, a, b].
		for (Comment bean : list) {
			// 按原顺序插入到列表头部
			if (isReal) {
				arrayList.add(i++, bean);
			} // 追加到列表尾部
			else {
				arrayList.add(bean);
			}
		}
	}

	public void clear() {
		arrayList.clear();
	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return getCount() > 0 ? arrayList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.comment_child, null);
			holder = new Holder();
			holder.author = (TextView) convertView
					.findViewById(R.id.comment_child_author);
			holder.ctime = (TextView) convertView
					.findViewById(R.id.comment_child_ctime);
			holder.content = (TextView) convertView
					.findViewById(R.id.comment_child_content);
			// The holder is stored on the row, so a recycled convertView skips the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Comment bean = (Comment) getItem(position);
		holder.author.setText(bean.getAuthor());
		holder.ctime.setText(bean.getCtime());
		holder.content.setText(bean.getContent());

		return convertView;
	}

	private class Holder {
		TextView author;
		TextView ctime;
		TextView content;
	}

}
