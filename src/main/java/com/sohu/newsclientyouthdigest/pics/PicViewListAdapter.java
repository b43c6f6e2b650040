/*
 * Builds the rows of a vertical photo list, each as wide as the display minus 24dp, with its
 * height taken from the photo's height-to-width ratio or from the loaded bitmap's size. Images
 * taller than they are wide are capped at a 4:3 row height and shifted up by a tenth of their
 * scaled height. Until the callback's loaded-more flag is set, only the callback's default maximum
 * of photos is shown, followed by a button that sets the flag, downloads all photos and refreshes
 * the list. getCount and getView both read that flag, and getCount may also set it.
 */
package com.sohu.newsclientyouthdigest.pics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;

import java.util.ArrayList;

/**
 * 图片列表界面  列表
 */
public class PicViewListAdapter extends BaseAdapter {
  private int width;
  private int height;
  private ArrayList<Photo> photoList = null;
  private LayoutInflater layoutInflater;
  private PicAdapterCallback callback;

  public PicViewListAdapter(PicAdapterCallback callback) {
    this.callback = callback;
    photoList = callback.getPhotos();
    layoutInflater = (LayoutInflater) callback.getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    WindowManager wm = (WindowManager) callback.getContext().getSystemService(
        Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    
    //图片左右padding24dp
    width = display.getWidth() - Utility2_1.dip2pix(callback.getContext(), 24);

    // The capped height is three quarters of the row width under integer division, so a width of
    // 1000 gives 750.
    height = width * 3 / 4;
  }

  public ArrayList<Photo> getPhotoList() {
    return photoList;
  }

  public void setPhotoList(ArrayList<Photo> photoList) {
    this.photoList = photoList;
  }

  public int getCount() {
    // A null list counts as empty.
    int listPhotoSize =  photoList == null? 0 : photoList.size();

    // 如果还没选择过加载所有图片
    if (!callback.isLoadedMorePic() && listPhotoSize >0 ) {
      if (listPhotoSize > callback.getDefLoadPicMaxNum()) {
        return callback.getDefLoadPicMaxNum() + 1;
      } else {
        callback.setLoadedMorePic(true);
      }
    }
    return listPhotoSize ;
  }

  public Object getItem(int position) {
    if (photoList == null || position >= photoList.size())
      return null;
    return photoList.get(position);
  }

  public long getItemId(int position) {
    return position;
  }

  public View getView( final int position, View convertView, ViewGroup parent) {
    View view;
    Holder holder;
    // The row just past the default maximum becomes the button, and its label is formatted with
    // the number of photos still hidden: 25 photos with a maximum of 10 give 15.
    if (!callback.isLoadedMorePic() && position == callback.getDefLoadPicMaxNum()) {
      
      Button button = new Button(callback.getContext());
      String base = callback.getContext().getString(R.string.isLoadMorePic);
      button.setText(String.format(base, photoList.size() - callback.getDefLoadPicMaxNum()));
      button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          callback.setLoadedMorePic(true) ;
          callback.downloadAllPhotos();
          // Once the flag is set, the refresh makes getCount return the full list size.
          notifyDataSetChanged();
        }
      });
      
      // The null tag marks the button, so the check below never reuses it as a photo row.
      button.setTag(null);
      view = button;
    } else {
      if (convertView == null || convertView.getTag() == null) {
        convertView = layoutInflater.inflate(R.layout.pic_view_list_item, null);
        holder = new Holder();
        holder.imageview = (ImageView) convertView
            .findViewById(R.id.picList_image);
        holder.textView = (TextView) convertView.findViewById(R.id.picList_text);
        holder.bigImage =  (ImageView)convertView.findViewById(R.id.picList_image_default);
        convertView.setTag(holder);
        
      } else {
        holder = (Holder) convertView.getTag();
      }
      
      Photo photo = (Photo)getItem(position);

      int srcExpendHeight = 0;
      boolean isNeedMove = false;
      // A known ratio sets the height before any bitmap exists. A width of 1000 with ratio 0.6
      // gives 600, while ratio 1.5 gives 1500, which exceeds the width and is capped to the 4:3
      // height with the shift enabled.
      if (photo.getHeight2width() != 0) {
        ViewGroup.LayoutParams ly = holder.imageview.getLayoutParams();
        ly.width = width;
        srcExpendHeight = (int)(((float)ly.width) * photo.getHeight2width());
        ly.height = srcExpendHeight ;
        //当图片的高度>宽度时，从距离顶部1/10开始显示
        if(ly.height > ly.width){
          ly.height = height ;
          isNeedMove = true ;
        }
        holder.imageview.setLayoutParams(ly);
      }
      
      Bitmap bitmap = callback.getBitmap(position,false);
      if (bitmap != null) {
        // Without a ratio the height comes from the bitmap in integer math: a 500x800 bitmap on a
        // 1000-wide row gives 1600, which is then capped the same way.
        if (photo.getHeight2width() == 0) {
          ViewGroup.LayoutParams ly = holder.imageview.getLayoutParams();
          ly.width = width;
          srcExpendHeight = ly.width * bitmap.getHeight() / bitmap.getWidth();
          
          ly.height = srcExpendHeight ;
          //当图片的高度>宽度时，从距离顶部1/10开始显示
          if(ly.height > ly.width){
            ly.height = height ;
            isNeedMove = true ;
          }
          holder.imageview.setLayoutParams(ly);
        }

        holder.imageview.setImageBitmap(null);
        holder.imageview.setImageBitmap(bitmap);

        Matrix matrix = holder.imageview.getImageMatrix();
        int dwidth = bitmap.getWidth();
        matrix.postTranslate((float)(width-dwidth) * 0.5f, 0);

        float scale ;
        // The scale makes the bitmap fill the row width: a 500-wide bitmap on a 1000-wide row is
        // scaled by 2.
        scale = (float)width/(float)dwidth ;

        matrix.setScale(scale, scale);

        // A tall image is moved up by a tenth of its scaled height, so 1500 moves it 150 px and
        // the view starts a tenth of the way down the picture.
        if(isNeedMove)
          matrix.postTranslate(0f, -(srcExpendHeight/10));
        
        holder.imageview.setImageMatrix(matrix);
        // MATRIX scale type is needed for the image matrix set above to take effect.
        holder.imageview.setScaleType(ImageView.ScaleType.MATRIX);
        
        holder.bigImage.setVisibility(View.VISIBLE) ;
      } else {
        // Without a bitmap the row shows a centred placeholder logo, and the overlay image is
        // hidden. When no ratio is known, the row is sized to the full width and the 4:3 height.
        holder.imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE)  ;
        if (photo.getHeight2width() == 0) {
          ViewGroup.LayoutParams ly = holder.imageview.getLayoutParams();
          ly.width = width ;
          ly.height = height ;
          holder.imageview.setLayoutParams(ly);
        }
        holder.imageview.setImageResource(R.drawable.logo_font_sohunews);
        holder.bigImage.setVisibility(View.GONE) ;
      }
       
     
      holder.imageview.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // The position is captured from this bind, so a reused row reports the photo it shows
          // now.
          callback.onClickListImg(position) ;
        }
      });

      // The caption shows the abstract, and only when there is one.
      if (photo.getPhotoAbstract() != null && !"".equals(photo.getPhotoAbstract())) {
        holder.textView.setVisibility(View.VISIBLE);
        holder.textView.setText(photo.getPhotoAbstract());
      } else {
        holder.textView.setVisibility(View.GONE);
      }
      view = convertView;
    }
    return view;
  }

  private class Holder {
    ImageView imageview;
    ImageView bigImage ;
    TextView textView;
  }
  
  public void reset(){
    photoList.clear();
  }
  
}
