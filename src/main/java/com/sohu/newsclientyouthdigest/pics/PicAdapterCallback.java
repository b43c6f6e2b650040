package com.sohu.newsclientyouthdigest.pics;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Photo列表适配器回调接口,提供后续组件使用
 * 
 */
public interface PicAdapterCallback {
	/**
	 * 获取列表图片
	 * 
	 * @param position
	 *            图片在photos中的id
	 * @return
	 */
	public Bitmap getBitmap(int position, boolean isSmallPic);
	
	/**
	 * 获取是否已经请求更多数据项
	 * @return
	 */
	public boolean isLoadedMorePic();
	
	/**
	 * 设置是否已经请求更多数据项
	 */
	public void setLoadedMorePic(boolean isLoadedMorePic);

	/**
	 * 获取Photo列表
	 * 
	 * @return
	 */
	public ArrayList<Photo> getPhotos();

	/**
	 * 获取相关组图列表
	 * 
	 * @return
	 */
	public ArrayList<GroupPic> getMoreGroupPic();

	/**
	 * 用户操作记录存储
	 * 
	 * @return void
	 */
	public void saveUserOperation();

	/**
	 * 处理列表缩略图点击事件
	 * 
	 * @return void
	 */
	public void onClickListImg(int position);

	/**
	 * 复位数据，并更新显示
	 * 
	 * @return void
	 */
	public void resetAndRefresh(String newsId);

	/**
	 * 获取上下文
	 * 
	 * @return
	 */
	public Context getContext();
	
	/**
	 * 默认要下载的最大图片数
	 * @return
	 */
	public int getDefLoadPicMaxNum();
	
	/**
	 * 下载所有的图片
	 */
	public void downloadAllPhotos();
}
