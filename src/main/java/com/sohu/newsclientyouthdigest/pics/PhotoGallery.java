/*
 * Extends BasicNews with an ordered list of Gallery entries, each a picture link and pidDes text.
 */
package com.sohu.newsclientyouthdigest.pics;

import com.sohu.newsclientyouthdigest.inter.BasicNews;

import java.util.ArrayList;

/**
 * 图片组集
 *
 */
public class PhotoGallery extends BasicNews {
	
	public static class Gallery {
		//图片链接
		public String pic;
		//图片描述
		public String pidDes;
	}
	
	ArrayList<Gallery> mList = new ArrayList<Gallery>(); 
	
	/**
	 * 设置图片
	 * @param photo
	 */
	public void setPhoto(Gallery photo) {
		// Appends rather than replaces, so repeated calls grow the list.
		mList.add(photo);
	}
	
	/**
	 * 获取图片
	 * @param photo
	 * @return
	 */
	public ArrayList<Gallery>getPhoto(Gallery photo) {
		// The argument is not read; the live list is returned.
		return mList;
	}
}
