/*
 * Binds MyPush entries to checkbox rows on the push settings screen and writes each toggle
 * straight to the database. The list is replaced through setList. A click stores the new state
 * both in the MyPush object and via NewsDbAdapter.updateIsPush, so the screen and the stored rows
 * stay in step.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;

import java.util.ArrayList;

public class MyPushAdapter extends BaseAdapter {

	private ArrayList<MyPush> arrayList = new ArrayList<MyPush>();
	private LayoutInflater child = null;
	private Context context = null;

	public MyPushAdapter(Context context) {
		this.context = context;
		child = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setList(ArrayList<MyPush> list) {
		arrayList = list;
	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null only for an empty list; positions beyond the end throw.
		return arrayList.size() > 0 ? arrayList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, not subscription ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View viewItem = convertView;
		Holder holder;
		if (null == viewItem) {
			viewItem = child.inflate(R.layout.pushsetting_child, null);

			holder = new Holder();

			holder.txt_1 = (TextView) viewItem
					.findViewById(R.id.pushsetting_child_txt_1);
			holder.txt_2 = (TextView) viewItem
					.findViewById(R.id.pushsetting_child_txt_2);
			holder.checkbox = (CheckBox) viewItem
					.findViewById(R.id.pushsetting_child_checkbox);

			viewItem.setTag(holder);
		} else {
			holder = (Holder) viewItem.getTag();
		}

		// The listener is replaced on every bind so it refers to the position this recycled row
		// now shows.
		holder.checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view instanceof CheckBox) {

					CheckBox cb = (CheckBox) view;

					// The box stays disabled until updateIsPush returns, and that call's result is
					// ignored.
					cb.setEnabled(false);
					Object item = getItem(position);
					if (null != item) {
						MyPush myPush = (MyPush) item;

						boolean checked = cb.isChecked();

						if (checked) {
							myPush.setPubPush(MyPush.MYPUSH_YES);

							cb.setChecked(true);
						} else {
							myPush.setPubPush(MyPush.MYPUSH_NO);

							cb.setChecked(false);
						}
						saveToDb(myPush);

						cb.setEnabled(true);
					}
				}
			}
		});

		MyPush myPush = (MyPush) getItem(position);
		holder.txt_1.setText(myPush.getPubName());
		holder.txt_2.setText(myPush.getPubInfo());
		holder.checkbox.setEnabled(true);

		// Any pubPush other than MYPUSH_YES, including null, shows as unchecked.
		if (MyPush.MYPUSH_YES.equals(myPush.getPubPush())) {
			holder.checkbox.setChecked(true);
		} else {
			holder.checkbox.setChecked(false);
		}
		return viewItem;
	}

	// 保存推送设置到数据库
	protected boolean saveToDb(MyPush push) {
		NewsDbAdapter dbAdapter = new NewsDbAdapter(context);
		return dbAdapter.updateIsPush(push);
	}

	private class Holder {
		TextView txt_1;
		TextView txt_2;
		CheckBox checkbox;
	}
}
