/*
 * Adapts a list of MySubscribe entries for the home screen list, building one row per subscription
 * with its icon, name, type badge and unread count. The list reference is shared with the caller
 * and can be swapped with setList or patched in place by setItemIconBySubId; neither notifies the
 * list, so the caller must call notifyDataSetChanged for rows to redraw. getView reuses recycled
 * rows through a ViewHolder kept in the view tag. It draws the entry whose subId equals
 * HomeActivity2.ID_ADD_MORE as a special "more subscriptions" row.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.CacheManager;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.comm.MD5;
import com.sohu.newsclientyouthdigest.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class HomeListAdapter extends BaseAdapter {
	/**
	 * Shared by reference, not copied; may be null, which getCount reports as zero rows.
	 */
	private ArrayList<MySubscribe> mySubList = null;// 订阅的list
	private Context context = null;
	private LayoutInflater inflater;

	public HomeListAdapter(Context _context, ArrayList<MySubscribe> _mySubList) {
		context = _context;
		mySubList = _mySubList;
		inflater = LayoutInflater.from(context);
	}

	public ArrayList<MySubscribe> getList() {
		// A null list yields a new empty list that is not stored, so adding to it does not change
		// the adapter.
		return mySubList == null ? new ArrayList<MySubscribe>() : mySubList;
	}

	public void setList(ArrayList<MySubscribe> _mySubList) {
		mySubList = _mySubList;
	}
	
	
	/**
	 * 根据传入的SubId记录修改对应item的PubIcon值
	 * @param subId
	 * @param pubIcon
	 */
	public void setItemIconBySubId(String subId, byte[] pubIcon) {
		// Only the first entry whose subId matches is updated, and a null or empty id changes
		// nothing. The row shows the new icon on its next getView.
		if (subId == null || "".equals(subId)) {
			return;
		}
		for(MySubscribe mySubscribe : mySubList) {
			if (subId.equals(mySubscribe.getSubId())) {
				ExpressLog.log_d("setItemIconBySubId", "subId:" + subId);
				mySubscribe.setPubIcon(pubIcon);
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return (mySubList == null ? 0 : mySubList.size());
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end, and -1, give null instead of throwing.
		return (mySubList.size() > position && position != -1) ? mySubList
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		if (mySubList.size() > position && position != -1) {
			String subId = mySubList.get(position).getSubId();
			try {
				// Row ids are the numeric subId. A subId that does not parse as a long, or an
				// out-of-range position, makes the id -1.
				return Long.valueOf(subId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.home_item2, null);

			vh = new ViewHolder();

			vh.imgView = (ImageView) convertView
					.findViewById(R.id.imgViewSubIcon); // icon图标
			vh.imgSubType = (ImageView) convertView
					.findViewById(R.id.imgViewSubType); // 订阅类型(纸质，RSS)

			vh.imgIsPush = (ImageView) convertView
					.findViewById(R.id.imgViewDefPush);
			vh.txtViewTitle = (TextView) convertView
					.findViewById(R.id.txtSubTitle); // 订阅名称
			vh.txtViewCount = (TextView) convertView
					.findViewById(R.id.txtUnreadSubNum); // 未读数
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		MySubscribe mySubscribe = mySubList.get(position);

		// 取Icon
		byte[] icon = mySubscribe.getPubIcon();
		if (icon == null) {
			vh.imgView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_default));
		} else {
			Bitmap bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
			// decodeByteArray returns null for bytes that are not a decodable image. The cached
			// icon file is then removed and the default icon shown.
			if (bitmap == null) {
				try {
					// The cache file path is the pictures cache directory plus the MD5 hex digest
					// of the icon link. Any failure building or deleting it is only printed.
					String cacheFileDir = CacheManager.getFileDir(context,
							context.getString(R.string.CachePathXmlPics));
					cacheFileDir += File.separator;
					cacheFileDir += MD5.hexdigest(mySubscribe.getIconLink());
					File iconFile = new File(cacheFileDir);
					FileUtil.forceDelete(iconFile);//删除
				} catch (Exception e) {
					e.printStackTrace();
				}
				vh.imgView.setImageBitmap(BitmapFactory.decodeResource(
						context.getResources(),
						R.drawable.ic_default));
			} else {
				vh.imgView.setImageBitmap(bitmap);
			}
		}
		vh.txtViewTitle.setText(mySubscribe.getPubName());
		// The add-more row hides the type badge, unread count and push icon, and uses its own
		// title colour.
		if (HomeActivity2.ID_ADD_MORE.equals(mySubscribe.getSubId())) { // 显示“更多订阅”
			vh.txtViewTitle.setTextColor(context.getResources().getColor(
					R.drawable.homeListItemMoreColor));
			vh.imgSubType.setImageBitmap(null);
			vh.txtViewCount.setVisibility(View.GONE);
			vh.imgIsPush.setVisibility(View.GONE);
		} else {
			vh.txtViewTitle.setTextColor(context.getResources().getColor(
					R.drawable.homeListItemColor));
			
			int count = mySubscribe.getUnreadNum();
			ExpressLog.out("HomeActivity2", "HomeListAdapter_getSubType():"+mySubscribe.getSubType()
					+"  count:"+count);
			// 取Type
			if (MySubscribe.SUB_TYPE_PAPER.equals(mySubscribe.getSubType())) { // 纸质类型
				vh.imgSubType
						.setImageBitmap(BitmapFactory.decodeResource(context
								.getResources(), R.drawable.ic_type_paper));
				// Zero or negative counts hide the badge. Paper rows show any positive count in
				// full, e.g. 25 shows as "25".
				if (count > 0) {
					vh.txtViewCount.setVisibility(View.VISIBLE);
					vh.txtViewCount.setText(String.valueOf(count));
				} else {
					vh.txtViewCount.setVisibility(View.GONE);
				}
			} else {
				vh.imgSubType.setImageBitmap(BitmapFactory.decodeResource(
						context.getResources(),
						R.drawable.ic_type_rss));
				if (count > 0) {
					vh.txtViewCount.setVisibility(View.VISIBLE);
					// The cap applies to RSS rows only; exactly 10 still shows "10", while 11
					// shows "10+".
					if (count > 10) { //大于10显示为：10+
						vh.txtViewCount.setText("10+");
					} else {
						vh.txtViewCount.setText(String.valueOf(count));
					}
					
				} else {
					vh.txtViewCount.setVisibility(View.GONE);
				}
			}
		}
		return convertView;
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	class ViewHolder {
		public ImageView imgView = null; // 期刊的icon
		public ImageView imgSubType = null; // 订阅类型的icon
		public ImageView imgIsPush = null; // 是否推送的icon
		public TextView txtViewTitle = null; // 期刊名称
		public TextView txtViewCount = null; // 未读数
	}
}
