/*
 * Supplies list rows for PaperHistory items from a list given through setList. getView inflates a
 * row layout once, caches its child views in a Holder stored as the view's tag, and then fills
 * header, focus text and size from the paper. A read paper gets the read icon and a lighter grey
 * header, and an unread one gets a darker header.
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

import java.util.ArrayList;

/**
 * 未读报纸列表
 *
 *
 */
public class PaperUnreadAdapter extends BaseAdapter {

    private ArrayList<PaperHistory> arrayList = new ArrayList<PaperHistory>();
    private LayoutInflater inflater = null;
    private Context context = null;

    public PaperUnreadAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * This replaces the reference without notifying, so callers must call notifyDataSetChanged
     * afterwards for the list to redraw.
     */
    public void setList(ArrayList<PaperHistory> arrayList){
    	this.arrayList = arrayList;
    }

    public int getCount() {
        return arrayList.size();
    }

    public Object getItem(int position) {
        // Returns null when the list is empty or the position is at or past its end, instead of
        // throwing.
        return (getCount() > 0 && position < getCount()) ? arrayList.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    private class Holder {
        ImageView isReadIcon;
        TextView header;
        TextView focusInfo;
        TextView size;
        ImageView icon;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // New rows are inflated and tagged with a Holder. Recycled rows reuse their Holder, so
        // findViewById runs once per row view, not once per bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.paperhistory_child, null);

            holder = new Holder();
            holder.isReadIcon = (ImageView) convertView.findViewById(R.id.paperhistory_child_read_img);
            holder.header = (TextView) convertView.findViewById(R.id.paperhistory_child_txt_header);
            holder.focusInfo = (TextView) convertView.findViewById(R.id.paperhistory_child_txt_focusinfo);
            holder.size = (TextView) convertView.findViewById(R.id.paperhistory_child_txt_size);
            holder.icon = (ImageView) convertView.findViewById(R.id.paperhistory_child_img);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        PaperHistory paper = (PaperHistory) getItem(position);
        holder.header.setText(paper.getHeader());
        holder.focusInfo.setText(paper.getFocusInfo());
        holder.size.setText(paper.getSize());

        // Both branches set the icon and the colour, so a recycled row never keeps the read state
        // of the paper it showed before.
        if (paper.isRead()) {
            holder.isReadIcon.setImageResource(R.drawable.ic_read);
            holder.header.setTextColor(0xff929292);
        } else {
            holder.isReadIcon.setImageResource(R.drawable.ic_unread);
            holder.header.setTextColor(0xff303030);
        }

        return convertView;
    }
}
