/*
 * An activity with no content: onCreate only calls the superclass and sets no layout.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.app.Activity;
import android.os.Bundle;

public class HistoryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
