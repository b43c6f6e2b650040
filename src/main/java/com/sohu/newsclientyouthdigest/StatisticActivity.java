/*
 * Fills two text fields once in onCreate from PersonalPreference.getZipsSize, with Calendar.DATE for
 * the today field and Calendar.MONTH for the instant field. The figures are not refreshed while the screen
 * stays open.
 */
package com.sohu.newsclientyouthdigest;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import java.util.Calendar;

import com.sohu.newsclientyouthdigest.util.PersonalPreference;

public class StatisticActivity extends Activity {
	private TextView statistic_today = null;
	private TextView statistic_instant = null;;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.statistic);
		TextView textView = (TextView)findViewById(R.id.txtTitle);
		textView.setText(R.string.statistic);
		initComponents();
	}
	
	/**
	 * 初始化控件
	 */
	private void initComponents() {
		statistic_today = (TextView)findViewById(R.id.statistic_today);
		statistic_today.setText(PersonalPreference.getZipsSize(this, Calendar.DATE));
		
		statistic_instant = (TextView)findViewById(R.id.statistic_instant);
		statistic_instant.setText(PersonalPreference.getZipsSize(this, Calendar.MONTH));
	}
}
