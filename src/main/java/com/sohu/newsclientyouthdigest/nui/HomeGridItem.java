/*
 * Holds the data for one publication cell of the home grid. The name and id are set at
 * construction, and the icon bytes, icon link and unread count are set later as they become known.
 * The icon and link start null and the unread count starts at zero. The icon array is stored by
 * reference, not copied.
 */
package com.sohu.newsclientyouthdigest.nui;

/**
 * 首页大网格单元类 
 * 
 */
public class HomeGridItem {
	private String pubName;//杂志名称
	private String pubId;//杂志ID
	private byte[] pubIcon = null;//杂志图标数据
	private String iconLink;//图标链接
	private int unreadNum=0; //未读新闻数
	
	
	public HomeGridItem(String pubName,String pubId){
		this.pubName=pubName;
		this.pubId=pubId;
	}
	

	public String getPubId() {
		return pubId;
	}
	
	public void setPubId(String pubId) {
		this.pubId = pubId;
	}
	
	public void setPubName(String title) {
		this.pubName = title;
	}

	public byte[] getPubIcon() {
		return pubIcon;
	}

	public void setPubIcon(byte[] favourIcon) {
		this.pubIcon = favourIcon;
	}

	public String getPubName() {
		return pubName;
	}
	
	public int getUnreadNum() {
		return unreadNum;
	}

	public void setUnreadNum(int unreadNum) {
		this.unreadNum = unreadNum;
	}

	
	public String getIconLink() {
		return iconLink;
	}

	public void setIconLink(String iconLink) {
		this.iconLink = iconLink;
	}

}
