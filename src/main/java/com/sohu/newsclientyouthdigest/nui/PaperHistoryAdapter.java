/*
 * Supplies the rows of PaperHistoryActivity's list. It holds a replaceable list of PaperHistory,
 * inflates paperhistory_child rows and reuses them through a Holder kept in the view tag. Each row
 * shows the header, focus info, size and a formatted log time, and the read flag picks the icon
 * and header colour. After setList the caller must call notifyDataSetChanged, as the activity
 * does.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PaperHistoryAdapter extends BaseAdapter {

	private ArrayList<PaperHistory> arrayList = new ArrayList<PaperHistory>();
	private LayoutInflater child = null;
	private Context context=null;
	public PaperHistoryAdapter(Context context) {
		this.context=context;
		child = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	public void setList(ArrayList<PaperHistory> arrayList){
		// Keeps the given list by reference; a null list would make getCount throw.
		this.arrayList = arrayList;
		
	}
	/**
	 * Changes only the items in memory and does not notify, so rows stay as drawn until the next
	 * redraw.
	 */
	public void updateStatus(boolean isRead){
		try{
		for(PaperHistory paper:arrayList){
			paper.setRead(isRead);
		
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public int getCount() {
		return arrayList.size();
	}

	public Object getItem(int position) {
		Object obj=null;
		// Positions at or past the end, such as footer rows in the context menu, give null instead
		// of throwing.
		if(getCount()>0&&position<getCount()){
			obj = arrayList.get(position);
		}
		
		return obj;
	}

	public long getItemId(int position) {
		// The id is just the position, so it changes when the list is reloaded.
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder =null;
		// A new view is inflated only when none is recycled, and its child views are found once
		// and kept in the Holder tag.
		if(null == convertView){
			convertView = child.inflate(R.layout.paperhistory_child, null);
			holder = new Holder();
			
			holder.isReadIcon = (ImageView) convertView.findViewById(R.id.paperhistory_child_read_img);
			holder.header =(TextView) convertView.findViewById(R.id.paperhistory_child_txt_header);
			holder.focusInfo =(TextView) convertView.findViewById(R.id.paperhistory_child_txt_focusinfo);
			holder.size =(TextView) convertView.findViewById(R.id.paperhistory_child_txt_size);
			holder.icon =(ImageView) convertView.findViewById(R.id.paperhistory_child_img);
			holder.logdate =(TextView) convertView.findViewById(R.id.paperhistory_child_txt_time);
			
			convertView.setTag(holder);
			
		}else{
			
			holder = (Holder)convertView.getTag();
		}
		PaperHistory paperHistory = (PaperHistory)getItem(position);
		
		holder.header.setText(paperHistory.getHeader());
		holder.focusInfo.setText(paperHistory.getFocusInfo());
		holder.size.setText(paperHistory.getSize());
		// The double is cut to whole milliseconds before formatting.
		holder.logdate.setText(formatLogdate((long)paperHistory.getLogdate()));
		if(paperHistory.isRead()){
			holder.isReadIcon.setImageResource(R.drawable.ic_read);
			holder.header.setTextColor(0xff929292);
		}else{
			holder.isReadIcon.setImageResource(R.drawable.ic_unread);
			holder.header.setTextColor(0xff303030);
		}
		return convertView;
	}
	// Time of day for today, month/day within the current year, full date otherwise
	private String formatLogdate(long time){
		String retTime="";
		Calendar now = Calendar.getInstance();
		int nYear = now.get(Calendar.YEAR);
		int nMonth = now.get(Calendar.MONTH);
		int nDay = now.get(Calendar.DAY_OF_MONTH);
		
		now.setTimeInMillis(time);
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DAY_OF_MONTH);
		
		if(nYear == year){
			if(nMonth == month){
				if(nDay == day){
					retTime=formatDate(now.getTime(), "HH:mm");
				}else{
					retTime=formatDate(now.getTime(),"MM/dd");
				}
			}else{
				retTime = formatDate(now.getTime(), "MM/dd");
			}
			
			
		}else{
			retTime = formatDate(now.getTime(),"yyyy/MM/dd");
			
		}
		return retTime;
	}
	private String formatDate(Date date,String format){
		// A new SimpleDateFormat is built on each call, using the default locale and time zone.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.format(date);
		
	}
	private class Holder{
		ImageView isReadIcon;
		TextView header;
		TextView focusInfo;
		TextView size;
		ImageView icon;
		TextView logdate;
	}
	

}
