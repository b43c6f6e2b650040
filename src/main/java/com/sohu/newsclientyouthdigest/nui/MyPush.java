/*
 * Extends a subscription entry with push-setting data: pubPush holds MYPUSH_YES or MYPUSH_NO,
 * alongside a description and a status and message pair. MyPushAdapter treats any pubPush other
 * than MYPUSH_YES, null included, as push off.
 */
package com.sohu.newsclientyouthdigest.nui;

public class MyPush extends MySubscribe {
	public static final String MYPUSH_YES = "1";
	public static final String MYPUSH_NO = "0";
	private String pubPush = null;
	private String pubInfo = null;
	private String returnStatus = null;
	private String returnMsg = null;
	
	public String getPubPush() {
		return pubPush;
	}
	public void setPubPush(String pubPush) {
		this.pubPush = pubPush;
	}
	public String getPubInfo() {
		return pubInfo;
	}
	public void setPubInfo(String pubInfo) {
		this.pubInfo = pubInfo;
	}
	public String getReturnStatus() {
		return returnStatus;
	}
	public void setReturnStatus(String returnStatus) {
		this.returnStatus = returnStatus;
	}
	public String getReturnMsg() {
		return returnMsg;
	}
	public void setReturnMsg(String returnMsg) {
		this.returnMsg = returnMsg;
	}

}
