/*
 * Builds and shows a share dialog whose rows are the names in the sharelist_value string array.
 * Clicking a row picks a target by its position: rows 0 and 1 open ShareWeiBoActivity with the
 * text and a "sohuweibo" or "sinaweibo" type, and row 2 opens the SMS composer with the text as
 * its body. Every click then dismisses the dialog. show() must run before any click can happen,
 * because the listener reads the dialog field that show() assigns.
 */
package com.sohu.newsclientyouthdigest.weibo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.sohu.newsclientyouthdigest.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ShareList.java
 * 分享菜单列表
 */
public class ShareList {
	private Dialog dialog = null;
	private String content = "";
	private Context context;
	public ShareList(Context context, String content){
		this.context = context;
		// A null or empty text is replaced by the sms_content_wap string, so content is never null
		// when a row is clicked.
		if(content == null || "".equals(content)){
			this.content = context.getString(R.string.sms_content_wap);
		}else{
			this.content = content;
		}
	}
	
	public void show(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.share));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setCancelable(true);
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 创建弹出的框体
		ListView listView = (ListView) factory.inflate(R.layout.sharelist, null, false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Positions follow the order of entries in sharelist_value; a row past index 2
				// falls to default and only closes the dialog.
				switch (position) {
				case 0:
					Intent shareSohuWeibo = new Intent(context, ShareWeiBoActivity.class);
					shareSohuWeibo.putExtra("weibocontent",content);
					shareSohuWeibo.putExtra("weibotype","sohuweibo");
					context.startActivity(shareSohuWeibo);
					break;
				case 1:
					Intent shareSinaWeibo = new Intent(context, ShareWeiBoActivity.class);
					shareSinaWeibo.putExtra("weibocontent", content);
					shareSinaWeibo.putExtra("weibotype","sinaweibo");
					context.startActivity(shareSinaWeibo);
					break;
				case 2:
					// The smsto: URI has no number, so the SMS composer opens with the recipient
					// left blank.
					Intent intent_sms = new Intent(Intent.ACTION_SENDTO, Uri
							.parse("smsto:"));
					intent_sms.putExtra("sms_body", content);
					context.startActivity(intent_sms);
					break;
				default:
					break;
				}
				// dialog is assigned before dialog.show() runs, so it is already set by the time
				// any row can be clicked.
				dialog.dismiss();
			}
		});
		SimpleAdapter adapter = new SimpleAdapter(context,
				this.getData(),
				R.layout.sharelist_child,
				new String[] { "appName" },
				new int[] { R.id.sharelist_child_txt });
		listView.setAdapter(adapter);
		builder.setView(listView);
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Wraps each array entry in a one-key map under "appName", the key the adapter binds to
	 * sharelist_child_txt. An empty array yields an empty list and a dialog with no rows.
	 */
	public List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		String[] names = context.getResources().getStringArray(R.array.sharelist_value);
		for(String item : names) {
			map = new HashMap<String, Object>();
			map.put("appName", item);
			list.add(map);
		}
		return list;
	}
	
}
