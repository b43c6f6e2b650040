/*
 * Supplies the fixed help images to a Gallery. Count and items both come from PAGES, so adding a
 * page only means adding its drawable there.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.sohu.newsclientyouthdigest.R;

/**
 * The help pages, one full-screen image each, for the help gallery.
 */
public class HelpAdapter extends BaseAdapter {

	/**
	 * The order here is the display order of the help pages.
	 */
	private static final int[] PAGES = { R.drawable.help_1, R.drawable.help_2 };
	private Context context;

	public HelpAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return PAGES.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the drawable resource id, boxed as an Integer.
		return PAGES[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView page = (ImageView) convertView;
		// Only a newly created view needs scale type and layout params; a recycled one already has
		// them.
		if (page == null) {
			page = new ImageView(context);
			page.setScaleType(ImageView.ScaleType.FIT_XY);
			page.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Set on every call, because a recycled view still shows its previous page.
		page.setImageResource(PAGES[position]);
		return page;
	}
}
