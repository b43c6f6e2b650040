/*
 * Extends NewsChannel with a cover title and a cover picture string for a photo channel, both null
 * until set.
 */
package com.sohu.newsclientyouthdigest.pics;

import com.sohu.newsclientyouthdigest.news.NewsChannel;

/**
 * 图片频道类
 * 
 * 
 */
public class PhotoChannel extends NewsChannel {
	// 封面标题
	private String coverTitle;
	// 封面图片
	private String coverPic;

	public String getCoverTitle() {
		return coverTitle;
	}

	public void setCoverTitle(String coverTitle) {
		this.coverTitle = coverTitle;
	}

	public String getCoverPic() {
		return coverPic;
	}

	public void setCoverPic(String coverPic) {
		this.coverPic = coverPic;
	}
}
