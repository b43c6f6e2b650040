/*
 * Holds one item of a subscription news list. NewsParse.getRssNews fills the link, comment and
 * support counts, subtitle and thumbnail URL from an XML article, beside the fields inherited from
 * BasicNews. The list screen adds the thumbnail bytes later.
 */
package com.sohu.newsclientyouthdigest.news;

import com.sohu.newsclientyouthdigest.inter.BasicNews;

public class RssNews extends BasicNews {
	private String newsLink = null;							//新闻链接
	private int plNum;										//评论数
	private int digNum;										//支持数
	
	private String subTitle = null;							//副标题
	private String thumbnailUrl = null;						//缩略图URL
	/**
	 * Null until a cached image is found; while it is null and auto-load is on, RssNewsActivity
	 * requests the image from the network.
	 */
	private byte[] thumbnailBytes = null;					//缩略图数据数组

	public String getNewsLink() {
		return newsLink;
	}

	public void setNewsLink(String newsLink) {
		this.newsLink = newsLink;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public byte[] getThumbnailBytes() {
		return thumbnailBytes;
	}

	public void setThumbnailBytes(byte[] thumbnailBytes) {
		this.thumbnailBytes = thumbnailBytes;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public int getPlNum() {
		return plNum;
	}

	public void setPlNum(int plNum) {
		this.plNum = plNum;
	}

	public int getDigNum() {
		return digNum;
	}

	public void setDigNum(int digNum) {
		this.digNum = digNum;
	}
}
