/*
 * Shows the photo grid screen: onCreate inflates the photo_grid layout and then looks up the
 * gridPhotoGrid GridView.
 */
package com.sohu.newsclientyouthdigest.pics;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.net.BaseEntity;
import com.sohu.newsclientyouthdigest.net.IEventListener;

/**
 * 图片网格显示界面
 *
 */
public class PhotoGridActivity extends Activity implements IEventListener {
	
	/**
	 * Null until initCompoents runs inside onCreate.
	 */
	GridView gridView = null;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.photo_grid);
        //初始化控件
        initCompoents();
    }
    
    /**
     * 初始化控件
     */
    private void initCompoents() {
    	
    	// findViewById finds the grid only after setContentView has inflated the layout, which is
    	// why initCompoents runs after it.
    	gridView = (GridView)findViewById(R.id.gridPhotoGrid);
    	
    }

	@Override
	public void onDataReady(BaseEntity result) {
		
	}

	@Override
	public void onProgress(BaseEntity result) {
		
	}

	@Override
	public void onDataError(BaseEntity result) {
		
	}
}
