/*
 * Shows the about screen without a title bar, setting the title text and filling the versionLabel
 * format string with the version that SystemInfoUtil reports.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.util.SystemInfoUtil;

public class AboutActivity extends Activity{
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView, or the platform throws.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(getString(R.string.aboutApp));
		TextView txtAboutLabel = (TextView)findViewById(R.id.txtAboutLabel);
		txtAboutLabel.setText(String.format(getString(R.string.versionLabel),SystemInfoUtil.getInstance(this).getSystemInfo().getVersion()));
	}
}
