/*
 * Holds one subscription entry: ids, display name, type, push flags, unread count, and the icon as
 * both a link and raw image bytes. MainParse fills it through setters and HomeListAdapter reads it
 * when drawing rows. It has no behavior beyond its getters and setters.
 */
package com.sohu.newsclientyouthdigest.nui;

/**
 * 我的订阅
 */
public class MySubscribe {
	/**
	 * Subscription types are compared as strings, and HomeListAdapter treats any subType other
	 * than SUB_TYPE_PAPER as RSS.
	 */
	public static final String SUB_TYPE_PAPER = "1";//期刊
	public static final String SUB_TYPE_RSS = "2";//RSS
	public static final int DEF_SUBSCRIBE = 1;//默认订阅
	public static final int DEF_NOT_SUBSCRIBE = 0;//非默认订阅
	public static final int DEF_PUSH = 1;//是默认订阅推送
	public static final int DEF_NOT_PUSH = 0;//非默认订阅推送
	
	private String subId;//对应某一个订阅
	private String pubName;//订阅名称(期刊名称)
	/**
	 * Raw encoded image bytes; a null value, or bytes that fail to decode, make the home row show
	 * the default icon.
	 */
	private byte[] pubIcon; // 图标(byte[])
	private String termLink;
	private String iconLink; // icon链接
	private String pubId;// 订阅期刊对应id
	private String subType;// 订阅类型：1:期刊,2:RSS
	private int isPush;// 是否推送了:1,是，0：否
	private int isDefPush;//默认推送:1:默认推送,0:不推送
	/**
	 * Only positive values show a badge on the home row.
	 */
	private int unreadNum; // 未读内容数量
	
	public MySubscribe(){
		
	}
	
	/**
	 * Sets only the name and id; numeric fields stay 0 and the others null.
	 */
	public MySubscribe(String pubName,String subId){
		this.pubName = pubName;
		this.subId = subId;
	}
	
	public String getTermLink(){
		return termLink;
	}
	
	public void setTermLink(String termLink){
		this.termLink = termLink;
	}
	
	public String getPubId() {
		return pubId;
	}

	public void setPubId(String pubId) {
		this.pubId = pubId;
	}

	public int getUnreadNum() {
		return unreadNum;
	}

	public void setUnreadNum(int unreadNum) {
		this.unreadNum = unreadNum;
	}

	/**
	 * @return the subId
	 */
	public String getSubId() {
		return subId;
	}

	/**
	 * @param subId
	 *            the subId to set
	 */
	public void setSubId(String subId) {
		this.subId = subId;
	}
	
	public String getPubName() {
		return pubName;
	}
	
	public void setPubName(String pubName) {
		this.pubName = pubName;
	}

	/**
	 * @return the pubIcon
	 */
	public byte[] getPubIcon() {
		return pubIcon;
	}

	/**
	 * @param pubIcon
	 *            the pubIcon to set
	 */
	public void setPubIcon(byte[] pubIcon) {
		this.pubIcon = pubIcon;
	}
	
	public String getIconLink(){
		return iconLink;
	}
	
	public void setIconLink(String iconLink) {
		this.iconLink = iconLink;
	}
	
	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public int getIsPush() {
		return isPush;
	}
	
	public void setIsPush(int isPush){
		this.isPush = isPush;
	}
	
	public int getIsDefPush() {
		return isDefPush;
	}

	public void setIsDefPush(int isDefPush) {
		this.isDefPush = isDefPush;
	}
}
