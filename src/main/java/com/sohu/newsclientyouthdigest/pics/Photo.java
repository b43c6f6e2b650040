/*
 * Holds one picture of a group as PhotoGroupParse builds it from a photo element: link, title,
 * abstract, share link, the parser's cache path and a height-to-width ratio. The icon bytes and
 * local path are not set by the parser and stay null unless set elsewhere.
 */
package com.sohu.newsclientyouthdigest.pics;

/**
 * 图片detail类
 * 
 */
public class Photo {
	// 组图id
	private String _id;
	// 图片链接
	private String photoLink;
	// 图片标题
	private String photoTitle;
	// 图片描述
	private String photoAbstract;
	// 图片
	private byte[] photoIcon = null;
	// 图片在缓存中的路径
	private String photoCachePath = null;
	//本地存在路径
	private String photoLocalPath = null;
	
	// 高宽比
	private double height2width = 0;
	//当前分享的分享链接
	private String shareLink = null;

	/**
	 * Height divided by width, so 600 high and 800 wide gives 0.75; it stays 0 when either size
	 * was missing or zero.
	 */
	public double getHeight2width() {
		return height2width;
	}

	public void setHeight2width(double height2width) {
		this.height2width = height2width;
	}

	public String getPhotoLink() {
		return photoLink;
	}

	public void setPhotoLink(String photoLink) {
		this.photoLink = photoLink;
	}

	public String getPhotoTitle() {
		return photoTitle;
	}

	public void setPhotoTitle(String photoTitle) {
		this.photoTitle = photoTitle;
	}

	public String getPhotoAbstract() {
		return photoAbstract;
	}

	public void setPhotoAbstract(String photoAbstract) {
		this.photoAbstract = photoAbstract;
	}

	public byte[] getPhotoIcon() {
		return photoIcon;
	}

	public void setPhotoIcon(byte[] photoIcon) {
		this.photoIcon = photoIcon;
	}

	/**
	 * Every photo from one parse gets the same path string.
	 */
	public String getPhotoCachePath() {
		return photoCachePath;
	}

	public void setPhotoCachePath(String photoCachePath) {
		this.photoCachePath = photoCachePath;
	}

	public String getPhotoLocalPath() {
		return photoLocalPath;
	}

	public void setPhotoLocalPath(String photoLocalPath) {
		this.photoLocalPath = photoLocalPath;
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String id) {
		_id = id;
	}

	public String getShareLink() {
		return shareLink;
	}

	public void setShareLink(String shareLink) {
		this.shareLink = shareLink;
	}
	
}
