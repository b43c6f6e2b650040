/*
 * Holds the zoom and pan that ImageZoomView draws from, as an Observable. The setters call
 * setChanged only when a value differs, and observers hear of a change only after some caller runs
 * notifyObservers.
 */
package com.sohu.newsclientyouthdigest.pics;

import java.util.Observable;

/**
 * 图像状态
 * 
 * 
 */
public class ImageZoomState extends Observable {
	// 缩放
	private float mZoom = 1;
	// 框的位置
	private float mPanX = 0.5f;
	// 框的位置
	private float mPanY = 0.5f;

	public float getmZoom() {
		return mZoom;
	}

	public void setmZoom(float mZoom) {
		// The parameter is clamped to 1..3, so 5 becomes 3; at 1 or below the pan is also
		// recentred to 0.5.
		if (mZoom >= 3) {
			mZoom = 3;
		} else if (mZoom <= 1) {
			mZoom = 1;
			mPanX = 0.5f;
			mPanY = 0.5f;
		}

		if (this.mZoom != mZoom) {
			this.mZoom = mZoom;

			setChanged();
		}
	}

	public float getmPanX() {
		return mPanX;
	}

	public void setmPanX(float mPanX) {
		if (this.mPanX != mPanX) {
			this.mPanX = mPanX;
			setChanged();
		}
	}

	public float getmPanY() {
		return mPanY;
	}

	public void setmPanY(float mPanY) {
		if (this.mPanY != mPanY) {
			this.mPanY = mPanY;
			setChanged();
		}
	}

	/**
	 * With zoom 2 and aspect 2, this gives 2 and getZoomY gives 1.
	 */
	public float getZoomX(float aspectQuotient) {
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	public float getZoomY(float aspectQuotient) {
		return Math.min(mZoom, mZoom / aspectQuotient);
	}
	
	//复位
	public void reset(){
		mZoom = 1;
		mPanX = 0.5f;
		mPanY = 0.5f;
		setChanged();
	}

	public void setSmallCenter() {
		// Assigned directly, so 0.3 is not held to setmZoom's 1..3 range.
		mZoom = 0.3f;
		mPanX = 0.5f;
		mPanY = 0.5f;
		setChanged();
	}
}
