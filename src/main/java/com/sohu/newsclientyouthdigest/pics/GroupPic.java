/*
 * Holds one related picture group's id, title and link, as PhotoGroupParse reads them from each
 * grouppic element, plus optional icon bytes; PhotoGroup keeps a list of these in moreGroupPic.
 */
package com.sohu.newsclientyouthdigest.pics;

/**
 * 更多组图信息类
 * 
 * 
 */
public class GroupPic {
	// 更多组图ID
	String groupPicId;
	// 更多组图标题
	String groupPicTitle;
	// 更多组图对应的Link
	String groupPic;
	
	/**
	 * Starts null until setPhotoIcon is called.
	 */
	private byte[] photoIcon = null;
	
	public byte[] getPhotoIcon() {
		return photoIcon;
	}

	public void setPhotoIcon(byte[] photoIcon) {
		this.photoIcon = photoIcon;
	}

	public String getGroupPicId() {
		return groupPicId;
	}

	public void setGroupPicId(String groupPicId) {
		this.groupPicId = groupPicId;
	}

	public String getGroupPicTitle() {
		return groupPicTitle;
	}

	public void setGroupPicTitle(String groupPicTitle) {
		this.groupPicTitle = groupPicTitle;
	}

	public String getGroupPic() {
		return groupPic;
	}

	public void setGroupPic(String groupPic) {
		this.groupPic = groupPic;
	}
	
}
