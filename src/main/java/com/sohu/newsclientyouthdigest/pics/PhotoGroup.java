/*
 * Holds one photo group: its text fields, links to neighbouring groups through next and previous
 * names and ids, related groups in moreGroupPic and pictures in photos. PhotoGroupParse fills a
 * new instance. setPhotoGroup copies another instance into this one and reset blanks it, both
 * keeping picId, so one object can be reused under the same picId. The two lists are created once
 * and kept, except that setPhotos swaps in the caller's list.
 */
package com.sohu.newsclientyouthdigest.pics;

import java.util.ArrayList;

/**
 * 图片组图类
 * 
 * 
 */
public class PhotoGroup {
	private String termId; // 频道id
	private String title; // 标题
	private String time; // 发布时间
	private String from; // 新闻来源(晚报、早报)

	private String commentNum; // 评论数
	private String digNum; // 点击-新闻属性，popNum
	
	/**
	 * Not touched by setPhotoGroup, reset or PhotoGroupParse.parse; only setPicId changes it.
	 */
	private String picId;
	

	// 图片视图部分
	private String newsId; // 新闻正文部分id
	private String type; // 组图类型

	// 下一组图列表
	private String nextName, preName, nextId, preId;

	// 更多组图列表
	private ArrayList<GroupPic> moreGroupPic = new ArrayList<GroupPic>();

	// 图片列表
	private ArrayList<Photo> photos = new ArrayList<Photo>();
	
	//微博分享出去的内容
	private String shareContent = null;
	
	public String getPicId() {
		return picId;
	}

	public void setPicId(String picId) {
		this.picId = picId;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public String getNewsId() {
		return newsId;
	}

	public void setNewsId(String newsId) {
		this.newsId = newsId;
	}

	public String getTermId() {
		return termId;
	}

	public void setTermId(String termId) {
		this.termId = termId;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getCommentNum() {
		return commentNum;
	}

	public void setCommentNum(String commentNum) {
		this.commentNum = commentNum;
	}

	public String getDigNum() {
		return digNum;
	}

	public void setDigNum(String digNum) {
		this.digNum = digNum;
	}

	public String getNextName() {
		return nextName;
	}

	public void setNextName(String nextName) {
		this.nextName = nextName;
	}

	public String getNextId() {
		return nextId;
	}

	public void setNextId(String nextId) {
		this.nextId = nextId;
	}

	public String getPreName() {
		return preName;
	}

	public void setPreName(String preName) {
		this.preName = preName;
	}

	public String getPreId() {
		return preId;
	}

	public void setPreId(String preId) {
		this.preId = preId;
	}

	/**
	 * Returns the live list, so changes made through it change this group.
	 */
	public ArrayList<Photo> getPhotos() {
		return photos;
	}

	/**
	 * Keeps the caller's list itself, unlike setMoreGroupPic, which copies.
	 */
	public void setPhotos(ArrayList<Photo> photos) {
		this.photos = photos;
	}

	public ArrayList<GroupPic> getMoreGroupPic() {
		return moreGroupPic;
	}

	public void setMoreGroupPic(ArrayList<GroupPic> moreGroupPic) {
		// Copies the elements into the existing list. Passing the list from getMoreGroupPic itself
		// leaves it empty, since clear runs before addAll.
		this.moreGroupPic.clear();
		this.moreGroupPic.addAll(moreGroupPic);
	}
	
	/**
	 * 从另一组图复制数据（picId除外）
	 * 
	 * @param pg
	 */
	public void setPhotoGroup(PhotoGroup pg) {
		// A null argument leaves this group unchanged. Lists are copied element by element into
		// this group's own lists, which then share the same Photo and GroupPic objects.
		if (null != pg) {
			commentNum = pg.commentNum;
			digNum = pg.digNum;
			from = pg.from;
			moreGroupPic.clear();
			moreGroupPic.addAll(pg.moreGroupPic);
			newsId = pg.newsId;
			nextId = pg.nextId;
			nextName = pg.nextName;
			photos.clear();
			photos.addAll(pg.photos);
			preId = pg.preId;
			preName = pg.preName;
			shareContent = pg.shareContent;
			termId = pg.termId;
			time = pg.time;
			title = pg.title;
			type = pg.type;
		}
	}
	
	/**
	 * 清空数据（picId除外）
	 */
	public void reset() {
		// Strings become empty rather than null, and both lists are cleared in place.
		commentNum = "";
		digNum = "";
		from = "";
		moreGroupPic.clear();
		newsId = "";
		nextId = "";
		nextName = "";
		photos.clear();
		preId = "";
		preName = "";
		shareContent = "";
		termId = "";
		time = "";
		title = "";
		type = "";
	}
}
