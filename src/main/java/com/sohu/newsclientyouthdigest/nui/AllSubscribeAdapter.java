/*
 * Shows the subscription catalogue as an expandable list of groups, each an AllSubscribe with its
 * Subscribe children, and lets the user open or toggle a subscription. getChildView writes
 * "group#child#subId" into a hidden TextView on each row; both subscribe click handlers read that
 * text back from the row to find the Subscribe. A toggle is first saved through saveToDb, and only
 * on success is the in-memory state flipped and the change recorded with NewsDbAdapter. Cancelling
 * a subscription also deletes the paper history received for it. Groups whose title matches the
 * pushSettingMypush string show no arrow and consume touches.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.NewsActivity;
import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.news.RssNewsActivity;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 所有订阅列表
 */
public class AllSubscribeAdapter extends BaseExpandableListAdapter {
	private Context context;

	private LayoutInflater childInflater;

	private LayoutInflater groupInflater;

	// 由下载 得到的按钮
	private Hashtable<String, ViewParent> curOnclickView = new Hashtable<String, ViewParent>();
	// 订阅、取消过程中由本地数据得到的
	private Hashtable<String, Subscribe> curSubscribe = new Hashtable<String, Subscribe>();

	/**
	 * Starts empty, but setGroup may replace it with null; getGroupCount turns null into 0, so the
	 * other accessors then return null or 0.
	 */
	private ArrayList<AllSubscribe> group = new ArrayList<AllSubscribe>();

	/**
	 * Both inflaters come from the same system service.
	 */
	public AllSubscribeAdapter(Context context) {
		this.context = context;
		this.childInflater = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		this.groupInflater = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}

	public void setGroup(ArrayList<AllSubscribe> group) {
		this.group = group;
	}

	public ArrayList<AllSubscribe> getGroup() {
		return this.group;
	}

	public Hashtable<String, ViewParent> getCurSubscribeBtn() {
		return this.curOnclickView;
	}

	public Hashtable<String, Subscribe> getCurSubscribe() {
		return this.curSubscribe;
	}

	/**
	 * Entries are keyed by subscription id; a second put for the same id replaces the earlier
	 * Subscribe.
	 */
	public void setCurSubscribe(String subId, Subscribe subscribe) {
		this.curSubscribe.put(subId, subscribe);
	}

	/**
	 * Returns null only when there are no groups at all; otherwise the indexes go straight to the
	 * list.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		return (getGroup(groupPosition) != null ? this.group.get(groupPosition).getSubscribe(childPosition) : null);
	}

	public void setChild(int groupPosition, int childPosition, Subscribe subscribe) {
		if (getGroup(groupPosition) != null) {
			this.group.get(groupPosition).setSubscribe(childPosition, subscribe);
		}
	}

	/**
	 * IDs are plain positions, so a child's ID is unique only within its group.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Binds one subscription row. Recycled rows reuse their Holder, and every listener is set
	 * again on each call, so each closure captures the positions of the current binding.
	 */
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Holder holder;
		View localView = convertView;
		// A Holder is built only for freshly inflated rows; recycled rows fetch the one stored in
		// the tag.
		if (localView == null) {
			localView = this.childInflater.inflate(R.layout.allsubscribe_child, null);
			holder = new Holder();
			holder.appIcon = (ImageView) localView.findViewById(R.id.subscribe_child_img);
			holder.appTitle = (TextView) localView.findViewById(R.id.subscribe_child_txt_1);
			holder.appInfo = (TextView) localView.findViewById(R.id.subscribe_child_txt_2);
			holder.appBtn = (ImageButton) localView.findViewById(R.id.subscribe_child_btn);
			holder.param = (TextView) localView.findViewById(R.id.subscribe_child_txt_param);
			holder.subTypeIcon = (ImageView) localView.findViewById(R.id.subscribe_child_subtype_img);
			holder.progressBar = (ProgressBar) localView.findViewById(R.id.subscribe_child_progress);
			holder.btnLayout = (RelativeLayout) localView.findViewById(R.id.subscribe_child_btn_layout);
			localView.setTag(holder);
		} else {
			holder = (Holder) localView.getTag();
		}
		// Tapping the row opens the subscription: RSS types go to RssNewsActivity with the subId
		// as "newsSortId", all other types go to NewsActivity with the last term link.
		localView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Subscribe subscribe = (Subscribe) AllSubscribeAdapter.this.getChild(groupPosition, childPosition);
				String subId = subscribe.getSubId();
				
				if (MySubscribe.SUB_TYPE_RSS.equals(subscribe.getSubType())) {
					Intent intent = new Intent(context, RssNewsActivity.class);
					intent.putExtra("newsSortId", subId);
					intent.putExtra("extraName", subscribe.getPubName());
					// The adapter holds only a Context, which may not be an Activity, so a new
					// task flag is set for startActivity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(context, NewsActivity.class);
					intent.putExtra("rurl", subscribe.getTermLink());
					intent.putExtra("subId", subscribe.getSubId());
					intent.putExtra("openNewsFromType", "3");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
				
			}
		});
		Subscribe subscribe = (Subscribe) getChild(groupPosition, childPosition);
		if (subscribe != null) {
			// Encodes the row's identity, for example group 1, child 3 and subId "42" become
			// "1#3#42"; the click handlers split on "#" to recover them.
			holder.param.setText(new StringBuilder().append(groupPosition).append("#").append(childPosition).append("#").append(subscribe.getSubId()).toString());
			holder.appTitle.setText(subscribe.getPubName());
			holder.appInfo.setText( subscribe.getPubInfo() );
			// The button shows the cancel image when subscribed and the add image otherwise.
			if (Subscribe.SUBSCRIBE_YES == subscribe.getPubSubs()) {
				holder.appBtn.setImageResource(R.drawable.btn_sub_cancle);
			} else {
				holder.appBtn.setImageResource(R.drawable.btn_sub_add);
			}

			// Tapping the area around the button does the same toggle as the button. It disables
			// the layout's first child and shows its last child while the save runs, then relies
			// on the redraw to reset them.
			holder.btnLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ExpressLog.out("AllSubscribeAdapter", "!!!AllSubscribeAdapter_btnLayout_onClick!!!");
					
					View view;
					if (v instanceof RelativeLayout) {
						RelativeLayout relativeLayout = (RelativeLayout) v;
						View childAt = relativeLayout.getChildAt(0);
						childAt.setEnabled(false);
						view = relativeLayout.getChildAt(relativeLayout.getChildCount() - 1);
						view.setVisibility(View.VISIBLE);
						// The row's last child is expected to be the hidden param TextView.
						if (v.getParent() instanceof TableRow) {
							TableRow row = (TableRow) v.getParent();
							TextView txt = (TextView) row.getChildAt(row.getChildCount() - 1);
							String param = txt.getText().toString();
							if (param != null) {
								String[] arrString = param.split("#");
								// Fields 0 and 1 are the group and child positions; field 2 is the
								// subId.
								Subscribe subscribe = (Subscribe) AllSubscribeAdapter.this.getChild(Integer.valueOf(arrString[0]).intValue(), Integer.valueOf(arrString[1]).intValue());
								// On a failed save nothing is flipped or recorded, but the
								// indicator is still hidden and the list redrawn.
								if (AllSubscribeAdapter.this.saveToDb(arrString[2])) {
									// 取消订阅的情况
									if ((subscribe.getPubSubs()) == Subscribe.SUBSCRIBE_YES) {
										subscribe.setPubSubs(Subscribe.SUBSCRIBE_NO);
										// 取消订阅则删除此订阅号已收到的杂志
										delRecevedPaper(subscribe.getSubId());
									} else {
										subscribe.setPubSubs(Subscribe.SUBSCRIBE_YES);
									}
									// The state is flipped first, so the recorded value is the new
									// one.
									new NewsDbAdapter(AllSubscribeAdapter.this.context).addSubscribeChange(arrString[2], subscribe.getPubSubs());
								}
								view.setVisibility(View.GONE);
								// The redraw from notifyDataSetChanged re-enables the button through
								// getChildView.
								AllSubscribeAdapter.this.notifyDataSetChanged();
							}
						}
					}
				}
			});

			// Resets the button that a previous toggle on this recycled row may have disabled.
			holder.appBtn.setEnabled(true);
			holder.appBtn.setOnClickListener(new View.OnClickListener() {
				// ImageButton onClick
				public void onClick(View v) {
					ExpressLog.out("AllSubscribeAdapter", "!!!AllSubscribeAdapter_appBtn_onClick!!!");
					// Disabled until the save finishes, so repeated taps cannot toggle twice.
					v.setEnabled(false);

					ViewParent parent = v.getParent();
					if (parent instanceof RelativeLayout) {
						RelativeLayout relativeLayout = (RelativeLayout) parent;
						// The button's parent layout is expected to hold the indicator as its last
						// child, and the row its param text as the last child.
						View view = relativeLayout.getChildAt(relativeLayout.getChildCount() - 1);
						view.setVisibility(View.VISIBLE);
						if (parent.getParent() instanceof TableRow) {
							TableRow row = (TableRow) parent.getParent();
							TextView txt = (TextView) row.getChildAt(row.getChildCount() - 1);
							String param = txt.getText().toString();
							if (param != null) {
								String[] arrString = param.split("#");
								Subscribe subscribe = (Subscribe) AllSubscribeAdapter.this.getChild(Integer.valueOf(arrString[0]).intValue(), Integer.valueOf(arrString[1]).intValue());
								// Same decode and save as the layout handler; here the button
								// image is switched in place instead of redrawing the list.
								if (AllSubscribeAdapter.this.saveToDb(arrString[2])) {
									// 取消订阅的情况
									if ((subscribe.getPubSubs()) == Subscribe.SUBSCRIBE_YES) {
										subscribe.setPubSubs(Subscribe.SUBSCRIBE_NO);
										// 取消订阅则删除此订阅号已收到的杂志
										delRecevedPaper(subscribe.getSubId());
									} else {
										subscribe.setPubSubs(Subscribe.SUBSCRIBE_YES);
									}
									NewsDbAdapter localNewsDbAdapter = new NewsDbAdapter(AllSubscribeAdapter.this.context);
									localNewsDbAdapter.addSubscribeChange(arrString[2], subscribe.getPubSubs());
									// Picks the image from the new state, e.g. a row that was
									// subscribed is now SUBSCRIBE_NO and shows the add image.
									if (Subscribe.SUBSCRIBE_YES == subscribe.getPubSubs()) {
										((ImageButton) v).setImageResource(R.drawable.btn_sub_cancle);
									} else {
										((ImageButton) v).setImageResource(R.drawable.btn_sub_add);
									}
								}
								// Runs whether or not the save succeeded, so the button is usable
								// again in both cases.
								v.setEnabled(true);
								view.setVisibility(View.GONE);
							}
						}
					}
				}
			});

			// A missing icon falls back to the bundled default image; otherwise the stored bytes
			// are decoded.
			byte[] data = subscribe.getPubIcon();
			if (data == null) {
				Bitmap localBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_default);
				holder.appIcon.setImageBitmap(localBitmap);
			} else {
				holder.appIcon.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
			}

			// Only paper and RSS types set a type badge.
			if (MySubscribe.SUB_TYPE_PAPER.equals(subscribe.getSubType()))
			{
				Bitmap typeBitMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_type_paper);
				holder.subTypeIcon.setImageBitmap(typeBitMap);
			} else if (MySubscribe.SUB_TYPE_RSS.equals(subscribe.getSubType())) {
				Bitmap typeBitMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_type_rss);
				holder.subTypeIcon.setImageBitmap(typeBitMap);
			}

			// The progress bar is hidden on every bind.
			holder.progressBar.setVisibility(View.GONE);
		}
		return localView;
	}

	/**
	 * Groups with no data report zero children.
	 */
	public int getChildrenCount(int groupPosition) {
		return (getGroup(groupPosition) != null ? this.group.get(groupPosition).getSubscribesSize() : 0);
	}

	/**
	 * Returns null when the list is empty; a non-empty list is indexed directly.
	 */
	public Object getGroup(int groupPosition) {
		return (getGroupCount() > 0 ? this.group.get(groupPosition) : null);
	}

	public int getGroupCount() {
		return (this.group != null ? this.group.size() : 0);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Binds a group header. The Holder type is shared with children, but only appTitle and
	 * groupIcon are filled here.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Holder holder;
		View localView = convertView;
		if (localView == null) {
			localView = this.groupInflater.inflate(R.layout.allsubscribe_group, null);
			holder = new Holder();
			holder.appTitle = (TextView) localView.findViewById(R.id.allsubscribe_group_title);
			holder.groupIcon = (ImageView) localView.findViewById(R.id.allsubscribe_group_img);
			localView.setTag(holder);
		} else {
			holder = (Holder) localView.getTag();
		}
		AllSubscribe localAllSubscribe = (AllSubscribe) getGroup(groupPosition);
		holder.appTitle.setText(localAllSubscribe.getType());
		// The group titled with pushSettingMypush hides its arrow with INVISIBLE, which keeps the
		// title's layout position.
		if (holder.appTitle.getText().equals(this.context.getString(R.string.pushSettingMypush))) {
			holder.groupIcon.setVisibility(View.INVISIBLE);
		} else {
			holder.groupIcon.setVisibility(View.VISIBLE);
			if (isExpanded) {
				holder.groupIcon.setImageResource(R.drawable.sub_arr_down);
			} else {
				holder.groupIcon.setImageResource(R.drawable.sub_arr_right);
			}
		}
		
		final Holder groupHolder = holder;
		// Returning true consumes every touch on that group's header, so the tap never reaches the
		// list's expand and collapse handling; other groups return false and behave normally.
		localView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return groupHolder.appTitle.getText().equals(AllSubscribeAdapter.this.context.getString(R.string.pushSettingMypush));
			}
		});
		return localView;
	}

	/**
	 * Stable IDs are claimed even though the IDs are positions.
	 */
	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * 订阅 / 取消订阅 本地保存，返回是否保存成功
	 */
	protected boolean saveToDb(String pubId) {
		// Only the pubId is set on the change; the result of updateIsSubscribe decides whether the
		// callers flip the state.
		SubscribeChange subscribeChange = new SubscribeChange();
		subscribeChange.setPubId(pubId);
		NewsDbAdapter adapter = new NewsDbAdapter(context);
		return adapter.updateIsSubscribe(subscribeChange);
	}

	/**
	 * 删除已存在的某订阅号得到的报纸浏览历史记录
	 * 
	 * @param subId
	 */
	private void delRecevedPaper(String subId) {
		// The second argument is passed as null.
		NewsDbAdapter newsDbAdapter = new NewsDbAdapter(context);
		newsDbAdapter.deletePaperHistory(subId, null);
	}

	/**
	 * Row view cache stored in each row's tag; child rows fill every field except groupIcon.
	 */
	private class Holder {
		TextView appTitle;
		ImageView appIcon;
		TextView appInfo;
		ImageButton appBtn;
		TextView param;
		RelativeLayout btnLayout;
		ImageView groupIcon;
		ProgressBar progressBar;
		ImageView subTypeIcon;
	}
}
