/*
 * Holds one server-sent text message as the parser fills it. Only the title and content have
 * getters, so they are the parts read back out when the message is written to the inbox.
 */
package com.sohu.newsclientyouthdigest.bean;

/**
 * 服务器下发的短信（XMLParser.smsParse），由 Utility.sendLocalSms 写入收件箱
 */
public class SmsInfo {
	private String msgId;
	private String sender;
	/** 短信标题，写入收件箱时作为发件地址 */
	private String smsTitle;
	private String content;

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSmsTitle() {
		return smsTitle;
	}

	public void setSmsTitle(String smsTitle) {
		this.smsTitle = smsTitle;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
