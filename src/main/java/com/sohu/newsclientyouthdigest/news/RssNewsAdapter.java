/*
 * Supplies the rows of a news list from a list of RssNews items, inflating rss_news_item rows and
 * caching their child views in a ViewHolder stored in each row's tag, so recycled rows skip the
 * lookups. Callers swap the whole list with setDataList or setList and patch single items with
 * setItemIcon or setReadFlag. None of these calls notifyDataSetChanged, so a change shows when the
 * list next asks getView for that row. Each row's flag image and text colours follow the item's
 * read flag, and its thumbnail is decoded from stored bytes or hidden when there are none.
 */
package com.sohu.newsclientyouthdigest.news;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.R;

import java.util.ArrayList;

public class RssNewsAdapter extends BaseAdapter{
	private Context context = null;
	private ArrayList<RssNews> dataList = null;	//新应闻数据列表
	private LayoutInflater mInflater = null;
	public void setDataList(ArrayList<RssNews> dateList){
		this.dataList =  dateList;
	}
	public RssNewsAdapter(Context context,ArrayList<RssNews> rssNewsList) {
		this.context = context;
		dataList =  rssNewsList;
	    mInflater = LayoutInflater.from(context);
	}
	
	public void setList(ArrayList<RssNews> dateList){
		dataList = dateList;
	}
	
	/**
	 * Stores downloaded thumbnail bytes on one item; an index of -1, or one at or past the list
	 * size, is ignored.
	 */
	public void setItemIcon(int index,byte[] networkThumbnailBytes){
		if(dataList.size()>index && index!= -1){
			dataList.get(index).setThumbnailBytes(networkThumbnailBytes);
		}
	}
	
	/**
	 * A list that was never set, or was set to null, shows as zero rows.
	 */
	public int getCount() {
		return (dataList==null ? 0 : dataList.size());
	}

	public Object getItem(int position) {
		if(dataList.size()>position && position!= -1){
			return dataList.get(position);
		}else{
			return null;
		}
	}

	/**
	 * The id is just the position, so ids do not follow an item when the list is replaced or
	 * reordered.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * getView treats a read flag of exactly 1 as read; any other value is drawn as unread.
	 */
	public void setReadFlag(int position,int readFlag){
		if(dataList.size()>position && position!= -1){
			dataList.get(position).setIsRead(readFlag);
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a newly inflated row pays for the findViewById lookups; a recycled row gets its
		// holder back from the tag.
		if (convertView == null) {		
			convertView = mInflater.inflate(R.layout.rss_news_item, null);
			holder = new ViewHolder();
			holder.imgReadFlag = (ImageView) convertView.findViewById(R.id.imgViewReadFlag);
			holder.imgThumbnail = (ImageView) convertView.findViewById(R.id.imgViewRssNewsImg);
			holder.imgPubTime = (ImageView) convertView.findViewById(R.id.imgViewRssNewsPubTime);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtRssNewsTitle);
			holder.txtSubTitle = (TextView) convertView.findViewById(R.id.txtRssNewsDesc);
			holder.txtRssNewsPubTime = (TextView) convertView.findViewById(R.id.txtRssNewsPubTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		RssNews data = dataList.get(position);
		byte[] networkThumbnailBytes = data.getThumbnailBytes();
		
		// Both branches set the flag image and both colours, because a recycled row still carries
		// the styling of whatever item it showed before.
		if(data.getIsRead() == 1){
			holder.imgReadFlag.setBackgroundResource(R.drawable.ic_read);
			int color =   context.getResources().getColor(R.drawable.txtRssReadColor);
			holder.txtTitle.setTextColor(color);
			holder.txtSubTitle.setTextColor(color);
		}else{
			holder.imgReadFlag.setBackgroundResource(R.drawable.ic_unread);
			int color = context.getResources().getColor(R.drawable.txtRssUnReadColor);
			holder.txtTitle.setTextColor(color);
			holder.txtSubTitle.setTextColor(color);
		}
		// Visibility is set in both branches for the same recycling reason: a row that showed a
		// thumbnail must hide it for an item without bytes.
		if(networkThumbnailBytes == null){
			holder.imgThumbnail.setVisibility(View.GONE);
		}else{
			// The bytes are decoded into a new bitmap on every getView call for this row,
			// including plain scrolling.
			holder.imgThumbnail.setImageBitmap(BitmapFactory.decodeByteArray(networkThumbnailBytes, 0, networkThumbnailBytes.length));
			holder.imgThumbnail.setVisibility(View.VISIBLE);
		}
		networkThumbnailBytes = null;
		holder.txtTitle.setText(data.getTitle());
		holder.txtSubTitle.setText(data.getSubTitle());
		holder.txtRssNewsPubTime.setText(data.getTime());
		return convertView;
	}
	
	class ViewHolder {
		ImageView imgReadFlag = null;
		ImageView imgThumbnail = null;
		ImageView imgPubTime = null;
		TextView txtTitle = null;
		TextView txtSubTitle = null;
		TextView txtRssNewsPubTime = null;
	}
}
