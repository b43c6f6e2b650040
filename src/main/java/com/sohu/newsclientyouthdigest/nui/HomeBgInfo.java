package com.sohu.newsclientyouthdigest.nui;

import java.util.ArrayList;

/**
 * One background page of the home screen: the paper it opens (subId, link, termType 1/2/3), its
 * image (src, and imgBytes once loaded) and the headlines shown on it. titles is never null.
 */
public class HomeBgInfo {

	private String subId;
	private String src;
	private String link;
	private String date;
	private String pubName;
	private String termName;
	private String termType;
	private ArrayList<String> titles = new ArrayList<String>();
	private byte[] imgBytes;

	public String getSubId() {
		return subId;
	}
	public void setSubId(String subId) {
		this.subId = subId;
	}
	public String getSrc() {
		return src;
	}
	public void setSrc(String src) {
		this.src = src;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setPubName(String pubName) {
		this.pubName = pubName;
	}
	public String getTermName() {
		return termName;
	}
	public void setTermName(String termName) {
		this.termName = termName;
	}
	public String getTermType() {
		return termType;
	}
	public void setTermType(String termType) {
		this.termType = termType;
	}
	public ArrayList<String> getTitles() {
		return titles;
	}
	public void setTitles(ArrayList<String> titles) {
		this.titles = titles;
	}
	public byte[] getImgBytes() {
		return imgBytes;
	}
	public void setImgBytes(byte[] imgBytes) {
		this.imgBytes = imgBytes;
	}
}
