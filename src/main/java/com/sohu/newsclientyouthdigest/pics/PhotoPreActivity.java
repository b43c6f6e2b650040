/*
 * Shows one picture and turns horizontal swipes on it into next or previous picture requests.
 * onCreate sets the photo_view layout before initComponents, which finds the ImageView, attaches a
 * touch listener and creates the loading dialog. The listener reads progressDlg only when touched,
 * so it sees the dialog created after it. onDestroy dismisses that dialog through Utility2_1 and
 * logs its state.
 */
package com.sohu.newsclientyouthdigest.pics;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.comm.Utility2_1;
import com.sohu.newsclientyouthdigest.net.BaseEntity;
import com.sohu.newsclientyouthdigest.net.IEventListener;

/**
 * 图片预览界面，支持左右滑动切换
 *
 */
public class PhotoPreActivity extends Activity implements IEventListener {
	private String TAG = "PhotoPreActivity";
	private ProgressDialog progressDlg = null;
	private ImageView imgView = null;
    /**
     * Set false on down, true on any move and read on up, so a tap without movement never counts
     * as a swipe.
     */
    private boolean isMotion = false;//标记initial down和end up是否在一个action
    /**
     * Distance in view pixels along x, as returned by MotionEvent.getX.
     */
    private float minMotion = 80;//如果移动距离大于此值则为有效动作
    private float startMotion;//down时的横坐标
    private float endMotion;//up时的横坐标	 
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.photo_view);
        
        //初始换组件
        initComponents();
    }
    
    private void initComponents() {
    	imgView = (ImageView)this.findViewById(R.id.imgViewPhoto);
    	imgView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 ExpressLog.out(TAG, "onTouch:" + Utility2_1.isDlgVisible(progressDlg));
				
		         switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		            	isMotion = false;
		            	// 获取手势起始坐标
		            	startMotion = event.getX();
		            	break;
		            // 触屏区域放开
		            case MotionEvent.ACTION_UP:
		            	endMotion = event.getX();
		            	
		            	if(!isMotion) {    		
		            	    //不进行滑动事件
		            	}else {
		            		// Swipes are ignored while Utility2_1.isDlgVisible reports the loading
		            		// dialog as shown. Example: down at x 100 and up at 200 moves 100,
		            		// more than 80, so showNextPhoto runs; up at 150 moves only 50 and
		            		// nothing happens.
		            		if(!Utility2_1.isDlgVisible(progressDlg)) {
				            	if(endMotion > startMotion && (endMotion-startMotion) > minMotion) {
				            		//向右滑动显示后一张
				            		showNextPhoto();
				            	}else if(startMotion > endMotion && (startMotion-endMotion) > minMotion) {
				            		showPrePhoto();
				            	}
		            		}
		            	}
		            	isMotion = false;
		                break;
		            case MotionEvent.ACTION_MOVE:
		            	isMotion = true;		            	                
		                break;
				}   

				// Returning false leaves the event to the view's own handling.
				return false;
			}
		});
    	
    	progressDlg = Utility2_1.initProgressDlg(this, getString(R.string.onLoadingData), true);
    }
    
    /**
     * 显示后一张图片内容
     */
    private void showNextPhoto() {
    	
    }

    /**
     * 显示前一张图片内容
     */
    private void showPrePhoto() {
    	
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	//清理ProgressDlg
    	Utility2_1.dismissDlg(progressDlg);
    	
    	ExpressLog.out(TAG, "onDestroy:" + Utility2_1.isDlgVisible(progressDlg));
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
