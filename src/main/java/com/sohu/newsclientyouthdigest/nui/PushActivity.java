/*
 * Shows the push_group layout as a plain screen, with no state or behaviour beyond setting its
 * content view.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.app.Activity;
import android.os.Bundle;

import com.sohu.newsclientyouthdigest.R;

public class PushActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_group);
    }
}
