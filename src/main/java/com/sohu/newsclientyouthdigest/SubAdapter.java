/*
 * Shows rows from a cursor over saved papers in the subrow layout. CursorAdapter calls newView
 * only to create a fresh row and calls bindView for every row it displays. All per-row data is
 * therefore set in bindView, and a recycled row is always refilled.
 */
package com.sohu.newsclientyouthdigest;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;

/**
 * Rows of the saved papers list (NewsDbAdapter.getall): read / unread icon, the paper's header
 * and its title.
 */
public class SubAdapter extends CursorAdapter {

	public SubAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false, so the parent only supplies layout params; the list adds the row
		// itself.
		return LayoutInflater.from(context).inflate(R.layout.subrow, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Read state is stored as an integer, and only 1 counts as read, so any other value shows
		// the unread icon. Column indices are looked up by name on every bind.
		boolean isRead = cursor.getInt(cursor.getColumnIndex(NewsDbAdapter.COL_ISREAD)) == 1;
		((ImageView) view.findViewById(R.id.envicon)).setImageResource(isRead ? R.drawable.ic_read : R.drawable.ic_unread);
		((TextView) view.findViewById(R.id.text01)).setText(cursor.getString(cursor.getColumnIndex(NewsDbAdapter.COL_HEADER)));
		((TextView) view.findViewById(R.id.text02)).setText(cursor.getString(cursor.getColumnIndex(NewsDbAdapter.COL_TITLE)));
	}
}
