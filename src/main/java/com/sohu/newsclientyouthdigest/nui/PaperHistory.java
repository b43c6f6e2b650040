/*
 * Plain data holder for one saved paper in a subscription's history: its ids, display texts, a
 * remote and a local location, a read flag and a log time. It has only getters and setters, with
 * no checks on the values. NewsDbAdapter.getPaperHistory returns lists of it, PaperHistoryActivity
 * passes them on, and PaperHistoryAdapter draws them.
 */
package com.sohu.newsclientyouthdigest.nui;

public class PaperHistory {

	private int id;
	private String subId;
	private String termId;
	private String size;
	private String focusInfo;
	private String header;
	private String rurl;
	private String lpath;
	private String title;
	/**
	 * Chooses the read or unread icon and the header text colour when the adapter draws the row.
	 */
	private boolean isRead;
	/**
	 * Held as a double, but the adapter casts it to long and formats it as epoch milliseconds, so
	 * any fraction is dropped.
	 */
	private double logdate;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public String getSubId() {
		return subId;
	}
	public void setSubId(String subId) {
		this.subId = subId;
	}
	
	public String getTermId() {
		return termId;
	}
	public void setTermId(String termId) {
		this.termId = termId;
	}
	
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	
	public String getFocusInfo() {
		return focusInfo;
	}
	public void setFocusInfo(String focusInfo) {
		this.focusInfo = focusInfo;
	}
	
	public String getHeader() {
		return header;
	}
	public void setHeader(String header) {
		this.header = header;
	}
	
	public String getRurl() {
		return rurl;
	}
	public void setRurl(String rurl) {
		this.rurl = rurl;
	}
	
	public String getLpath() {
		return lpath;
	}
	public void setLpath(String lpath) {
		this.lpath = lpath;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public boolean isRead() {
		return isRead;
	}
	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}
	
	public double getLogdate() {
		return logdate;
	}
	public void setLogdate(double logdate) {
		this.logdate = logdate;
	}
	
}
