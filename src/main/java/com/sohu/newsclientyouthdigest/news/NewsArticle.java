/*
 * Holds one article's page URL, content, link, picture URL and comment and like counts on top of
 * BasicNews. String fields start as empty strings and the counts at 0, so an unfilled article
 * reads as empty rather than null; the counts are ints here while ListNew keeps the same counts as
 * strings.
 */
package com.sohu.newsclientyouthdigest.news;

import com.sohu.newsclientyouthdigest.inter.BasicNews;

public class NewsArticle extends BasicNews {
	/* 文章链接地址 */
	private String newsUrl = "";

	/* 文章内容 */
	private String content = "";
	private String link = "";

	/* 配图地址 */
	private String newsImgUrl = "";

	/* 配图的图片地址 */
	public String getNewsImgUrl() {
		return newsImgUrl;
	}

	/**
	 * No setter checks its argument, so passing null replaces the empty-string default.
	 */
	public void setNewsImgUrl(String newsImgUrl) {
		this.newsImgUrl = newsImgUrl;
	}

	/** 评论数目 */
	private int plNum;

	/** 点赞数目 */
	private int digNum;

	public String getNewsUrl() {
		return newsUrl;
	}

	/**
	 * The parameter is spelled nwesUrl but is stored into newsUrl.
	 */
	public void setNewsUrl(String nwesUrl) {
		this.newsUrl = nwesUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

}
