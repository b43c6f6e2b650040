/*
 * Shows up to four recommended picture groups as grid cells, taking the group list from the
 * callback once, at construction. Each cell shows a shortened title and the callback's bitmap for
 * that position, or a default drawable when there is none. Tapping a cell while connected saves
 * the user operation and asks the callback to reset and refresh with that group's id; when offline
 * it only shows a failure toast.
 */
package com.sohu.newsclientyouthdigest.pics;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.util.ConnectionUtil;

import java.util.ArrayList;

public class PicAdviceDetailAdapter extends BaseAdapter {

  private LayoutInflater layoutInflater;

  private ArrayList<GroupPic> groupPics ;

  private PicAdapterCallback callback;
   
  public PicAdviceDetailAdapter(PicAdapterCallback callback) {
     this.callback = callback;
     groupPics = callback.getMoreGroupPic();
     
     layoutInflater = (LayoutInflater)callback.getContext()
     .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public int getCount() {
    // The grid is capped at four cells: six groups give four cells, while two groups give two.
    return groupPics.size() < 4 ? groupPics.size() : 4;
  }

  public Object getItem(int position) {
    return groupPics.get(position) ;
  }

  public long getItemId(int position) {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    Holder holder;
    
    // A cell is inflated only when there is none to reuse, and its holder is kept as the tag so a
    // reused cell skips the findViewById lookups.
    if (convertView == null) {
      holder = new Holder();
      convertView = layoutInflater.inflate(
                                    R.layout.pic_view_list_detail_advice_grid_item, null);

      holder.imageview = (ImageView)convertView
                                       .findViewById(
                                            R.id.pic_view_list_detail_advice_grid_item_img);

      holder.textview = (TextView)convertView.findViewById(
          R.id.pic_view_list_detail_advice_grid_item_title);

      convertView.setTag(holder) ;
    } else {
      holder = (Holder)convertView.getTag() ;
    }

    final GroupPic g = (GroupPic)getItem(position) ;
    
    String text = g.getGroupPicTitle();
    // Titles longer than ten characters become their first seven plus "...", so a 12-character
    // title shows as ten characters; titles of up to ten characters are shown whole.
    if(text.length() > 10){
      text = text.subSequence(0, 7) + "...";
    }
    holder.textview.setText(text) ;

    Bitmap bitmap = callback.getBitmap(position,true);
    // Clearing first keeps a reused cell from keeping the bitmap of the position it showed before.
    holder.imageview.setImageBitmap(null);
    if(bitmap != null){
      holder.imageview.setImageBitmap(bitmap);
      holder.imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
    else{
      holder.imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      holder.imageview.setImageResource(R.drawable.advice_default);
    }

    // The listener is set again on every bind so that it refers to the group at this position
    // rather than to the one the reused cell showed before.
    convertView.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        Context mContext = callback.getContext();
        if(ConnectionUtil.isConnected(mContext)){
          callback.saveUserOperation();
          callback.resetAndRefresh(g.getGroupPicId());
        } else{
          Toast.makeText(mContext, mContext.getString(R.string.getPictureFailed), Toast.LENGTH_SHORT).show();
        }
      }
    });

    return convertView;
  }

  public void reset(){
    // After this, getCount returns zero until the list held here gains items again.
    groupPics.clear();
  }

  class Holder {
    ImageView imageview;
    TextView textview;
  }
}
