/*
 * Draws a region of a bitmap scaled into the view, with the region chosen by an ImageZoomState.
 * setImageZoomState must come before setImage, because setImage calls reset on the state; the view
 * registers itself as an Observer and repaints in update. onLayout and setImage recompute
 * mAspectQuotient, which the state turns into per-axis zoom. On each onDraw, canCalcImage maps pan
 * and zoom into a source rectangle in bitmap pixels and a destination rectangle in view pixels,
 * and drawBitmap copies one into the other.
 */
package com.sohu.newsclientyouthdigest.pics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * 图片放大显示类
 * 
 * 
 */
public class ImageZoomView extends View implements Observer {

	// 画笔
	private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Both rectangles are rewritten by every canCalcImage call and read right after by onDraw.
	 */
	private Rect mRectSrc = new Rect();
	private Rect mRectDst = new Rect();
	private Bitmap mBitmap = null;
	private ImageZoomState mZoomState;
	// 以width为基准，所获得的height比例
	private float mAspectQuotient = 0;

	public ImageZoomView(Context context) {
		super(context);
	}

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 判断是否可以显示image
	 * 
	 * @param mPanX框的位置
	 *            ,0-1之间
	 * @param mPanY框的位置
	 *            ,0-1之间
	 * @return
	 */
	public boolean canCalcImage(float mPanX, float mPanY) {
		boolean isWidthOK = true;
		boolean isHeightOK = true;
		// 可以显示
		boolean ischange = false;

		// 判断当view和bitmap有一方不存在是一定无法显示
		if (null == mBitmap || null == mZoomState) {
			return ischange;
		}

		// 控件宽高
		int nViewWidth = getWidth();
		int nViewHeight = getHeight();
		// 原图宽,使用份数比例
		int nBitmapWidth = mBitmap.getWidth();
		int nBitmapHeight = mBitmap.getHeight();

		// 得到相应的放大缩放比例
		float zoomX = mZoomState.getZoomX(mAspectQuotient) * nViewWidth / nBitmapWidth;
		float zoomY = mZoomState.getZoomY(mAspectQuotient) * nViewHeight / nBitmapHeight;

		// 计算出图像的范围,为绝对值
		mRectSrc.left = (int) (mPanX * nBitmapWidth - nViewWidth / (zoomX * 2));
		mRectSrc.top = (int) (mPanY * nBitmapHeight - nViewHeight / (zoomY * 2));
		mRectSrc.right = (int) (mRectSrc.left + nViewWidth / zoomX);
		mRectSrc.bottom = (int) (mRectSrc.top + nViewHeight / zoomY);

		// The destination starts as the whole view. Each source edge outside the bitmap is cut
		// back to it and the matching destination edge moves in by the cut times the scale, so in
		// the example the 50 rows above and below become 100 view pixels each and the image draws
		// in rows 100 to 300.
		mRectDst.left = 0;
		mRectDst.top = 0;
		mRectDst.right = nViewWidth;
		mRectDst.bottom = nViewHeight;

		// 调整根据mRectSrc
		if (mRectSrc.left < 0) {
			// Each flag flips once per overflowing edge on its axis, so it is true with zero or
			// two overflows and false with exactly one; the example returns true.
			isWidthOK = !isWidthOK ? true : false;
			// 移动的比例
			mRectDst.left += -mRectSrc.left * (zoomX);

			mRectSrc.left = 0;
		}

		if (mRectSrc.right > nBitmapWidth) {
			isWidthOK = !isWidthOK ? true : false;
			// mRectSrc.right大多少,相应地比例移动多少
			mRectDst.right -= (mRectSrc.right - nBitmapWidth) * (zoomX);
			mRectSrc.right = nBitmapWidth;
		}

		if (mRectSrc.top < 0) {
			isHeightOK = !isHeightOK ? true : false;
			mRectDst.top += -mRectSrc.top * (zoomY);
			mRectSrc.top = 0;
		}

		if (mRectSrc.bottom > nBitmapHeight) {
			isHeightOK = !isHeightOK ? true : false;
			mRectDst.bottom -= (mRectSrc.bottom - nBitmapHeight) * (zoomY);
			mRectSrc.bottom = nBitmapHeight;
		}

		return ischange = isWidthOK && isHeightOK;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// drawBitmap throws on a recycled bitmap, hence that check; the boolean from canCalcImage
		// is ignored and the rectangles are drawn as computed.
		if (null != mBitmap && mZoomState != null && !mBitmap.isRecycled()) {
			// 获取必要信息 移动的距离
			float mPanX = mZoomState.getmPanX();
			float mPanY = mZoomState.getmPanY();

			// 开始处理数据
			canCalcImage(mPanX, mPanY);

			// 通过计算得到的mRectDst和mRectSrc绘制
			canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
		}
	}

	/**
	 * 在改变过大小之后
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The ratio is recomputed here because the view size is part of it.
		super.onLayout(changed, left, top, right, bottom);

		// 重新计算比例
		calculateAspectQuotient();
	}

	public void setImageZoomState(ImageZoomState state) {
		// The state must be non-null. The old state is detached first so its changes no longer
		// repaint this view.
		if (null != mZoomState) {
			// 对原来的ImageZoomState移除加入view的observer列表
			mZoomState.deleteObserver(this);
		}

		mZoomState = state;
		mZoomState.addObserver(this);
		invalidate();
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = null;
		if (null != bitmap) {
			mBitmap = bitmap;
		}

		calculateAspectQuotient();
		// Recentres the view at zoom 1 for each new bitmap.
		mZoomState.reset();
		invalidate();
	}

	private void calculateAspectQuotient() {
		if (null != mBitmap) {
			// Bitmap aspect divided by view aspect; above 1 means the bitmap is wider than the
			// view in proportion. It stays 0 until a bitmap is set.
			mAspectQuotient = (((float) mBitmap.getWidth() / mBitmap.getHeight()) / (((float) getWidth() / getHeight())));
		}
	}

	// observer调用更新
	@Override
	public void update(Observable observable, Object data) {
		// Runs only when the observed state's notifyObservers is called.
		invalidate();
	}
}
