/*
 * Pans and pinch-zooms an ImageZoomView by changing a shared ImageZoomState and notifying its
 * observers. An optional gesture detector sees each event first and ends handling when it consumes
 * the event. One-finger drags pan only while the zoom is above 1. Two-finger moves scale the zoom
 * by the change in finger spacing, and lifting one finger re-anchors the pan point on the
 * remaining finger. setZoomState must be called before the first touch, because onTouch reads the
 * state without checking for null.
 */
package com.sohu.newsclientyouthdigest.pics;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.sohu.newsclientyouthdigest.comm.ExpressLog;

/**
 * 缩放图片的触控监听器.
 */
public class SimpleImageZoomListener implements View.OnTouchListener {
    /**
     * 手势探测的监听器.
     */
    private GestureDetector gestureDetector;
    /**
     * 当前的缩放状态.
     */
    private ImageZoomState mState;
    
    /**
     * 双指按下时两指之间的距离.
     */
    private float sDistance;
    /**
     * 上一次记录的x轴坐标.
     */
    private float sX;
    /**
     * 上一次记录的y轴坐标.
     */
    private float sY;
    /**
     * 单指按下时在x轴上的坐标.
     */
    private float sX01;
    /**
     * 单指按下时在y轴上的坐标.
     */
    private float sY01;
    
    /**
     * 设置手势探测器.
     * @param g 手势探测器实例
     */
    public void setGestureDetector(GestureDetector g) {
        gestureDetector = g;
    }
    
    /**
     * 触控事件处理方法.
     * @param v 点击源
     * @param event 触控事件
     * @return 是否消费掉该触控事件
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector != null) {
            boolean isReturn = gestureDetector.onTouchEvent(event);
            if (isReturn) {
                return true;
            }
        }
        // The raw action keeps the pointer index bits, so the second finger going down arrives as
        // ACTION_POINTER_2_DOWN and the first finger going down as ACTION_POINTER_DOWN.
        int action = event.getAction();
        int pointNum = event.getPointerCount();
        // 单点移动
        if (pointNum == 1 && mState.getmZoom() > 1.0f) {
          float mX = event.getX();
            float mY = event.getY();
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                {
                    sX01 = mX;
                    sY01 = mY;
                    sX = mX;
                    sY = mY;
                }
                return false;
            case MotionEvent.ACTION_UP:
                // 按下与抬起位置相同时视为点击，不消费该事件
                if (event.getX() == sX01 && event.getY() == sY01) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                {
                    float dX = mX - sX;
                    float dY = mY - sY;
                    // (dX,dY)表示图像移动距离，需要转换成占图片的百分化
                    dX /= v.getWidth();
                    dY /= v.getHeight();
                    
                    // The pan is changed only when the view accepts the new values. On rejection
                    // the anchor stays at the last accepted point, so the next move is measured
                    // from there.
                    if (((ImageZoomView) v).canCalcImage(mState.getmPanX() - dX, mState.getmPanY() - dY)) {
                        mState.setmPanX(mState.getmPanX() - dX);
                        mState.setmPanY(mState.getmPanY() - dY);
                        mState.notifyObservers();
                        sX = mX;
                        sY = mY;
                    } else {
                      ExpressLog.out("Tag", "pic is out of view!!!!!");
                    }
                }
                break;
            default:
            }
        }
        if (pointNum == 2) {
            float mX0 = event.getX(0);
            float mY0 = event.getY(0);
            float mX1 = event.getX(1);
            float mY1 = event.getY(1);
            float distance = getDistance(mX0, mY0, mX1, mY1);
            
            switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
                // 第一次记录当前手指间距
                sDistance = distance;
                
                break;
            // The second finger lifted, so the pan anchor moves to the remaining pointer 0, and
            // the next one-finger move does not jump.
            case MotionEvent.ACTION_POINTER_2_UP:
                sX = mX0;
                sY = mY0;
                break;
            // Pointer 0 lifted, so the pointer at index 1 is the one still down and becomes the
            // anchor.
            case MotionEvent.ACTION_POINTER_UP:
                sX = mX1;
                sY = mY1;
                break;
            case MotionEvent.ACTION_MOVE:
                {
                    // 计算当前缩放比例
                    float dx = (distance - sDistance) / sDistance;
                    mState.setmZoom(mState.getmZoom() * (float) Math.pow(5, dx));
                    mState.notifyObservers();
                    sDistance = distance;
                }
                break;
            default:
            }
        }
        
        // Every event that reaches this point is consumed, including two-finger ones and
        // single-finger ones at zoom 1 or below.
        return true;
    }
    
    /**
     * 计算两点的距离.
     * @param x1 第一点的x坐标
     * @param y1 第一点的y坐标
     * @param x2 第二点的x坐标
     * @param y2 第二点的y坐标
     * @return 两点距
     */
    private float getDistance(float x1, float y1, float x2, float y2) {
        // This is the Euclidean distance, so (0,0) and (3,4) give 5.
        double x = Math.pow(x1 - x2, 2f);
        double y = Math.pow(y1 - y2, 2f);
        return (float) Math.pow(x + y, 0.5f);
    }
    
    /**
     * 设置当前缩放状态.
     * @param state 当前缩放状态
     */
    public void setZoomState(ImageZoomState state) {
        this.mState = state;
    }
}
