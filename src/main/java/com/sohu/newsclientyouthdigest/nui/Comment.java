package com.sohu.newsclientyouthdigest.nui;

/**
 * One comment of a news item or picture set, as read from the server or kept in the local
 * comment table.
 */
public class Comment {

	private String newsid;
	private String author;
	private String content;
	private String ctime;

	public String getNewsid() {
		return newsid;
	}
	public void setNewsid(String newsid) {
		this.newsid = newsid;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCtime() {
		return ctime;
	}
	public void setCtime(String ctime) {
		this.ctime = ctime;
	}
}
