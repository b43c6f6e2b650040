package com.sohu.newsclientyouthdigest.nui;

/**
 * A subscribe / unsubscribe of one subscription (pubId holds its subId) and the server's answer
 * to it.
 */
public class SubscribeChange {

	private String pubId;
	private String returnStatus;
	private String returnMsg;

	public String getPubId() {
		return pubId;
	}
	public void setPubId(String pubId) {
		this.pubId = pubId;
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
