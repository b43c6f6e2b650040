/*
 * Abstract holder for the data shared by news items, exposed through plain getters and setters
 * with no validation. Every String field starts as "" rather than null, so a getter returns ""
 * until its setter runs; setters store exactly what they are given, null included. The nested
 * ContentType class groups integer codes 1 to 6 for kinds of content, and STATES_READ and
 * STATES_UNREAD give the values used for the read flag.
 */
package com.sohu.newsclientyouthdigest.inter;

/**
 * 新闻基本类
 */
public abstract class BasicNews {
	/**
	 * 已读
	 */
	public static final int STATES_READ = 1;
	/**
	 * 未读
	 */
	public static final int STATES_UNREAD = 0;
	
	/**
	 * 新闻分类项编号
	 */
	private String newsSortId = "";
	
	/**
	 * 新闻是否读取
	 */
	private int isRead = STATES_UNREAD;
	
	/**
	 * 新闻类型
	 */
	private String sType = "";
	
	/**
	 * 新闻编号
	 */
	private String newsId = "";
	
	/**
	 * 新闻标题
	 */
	private String title = "";
	
	/**
	 * 提交时间
	 */
	private String time = "";
	
	/**
	 * 发布方
	 */
	private String from = "";
	
	/**
	 * 下一条名称
	 */
	private String nextName = "";
	
	/**
	 * 下一条ID
	 */
	private String nextId = "";
	
	/**
	 * 上一条名称
	 */
	private String preName = "";
	
	/**
	 * 上一条ID
	 */
	private String preId = "";
	
	
	/**
	 * 分享内容
	 */
	private String shareContent = "";
	

	/**
	 * Returns "" until setShareContent is called.
	 */
	public String getShareContent() {
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public String getNewsSortId() {
		return newsSortId;
	}

	public void setNewsSortId(String newsSortId) {
		this.newsSortId = newsSortId;
	}

	/**
	 * Returns STATES_UNREAD (0) until setIsRead is called; setIsRead stores any int, although the
	 * class defines only 0 and 1.
	 */
	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	/**
	 * sType is a String and is kept apart from the int codes in ContentType; nothing here converts
	 * between the two.
	 */
	public String getsType() {
		return sType;
	}

	public void setsType(String sType) {
		this.sType = sType;
	}

	public String getNewsId() {
		return newsId;
	}

	public void setNewsId(String newsId) {
		this.newsId = newsId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getNextName() {
		return nextName;
	}

	public void setNextName(String nextName) {
		this.nextName = nextName;
	}

	/**
	 * Each id and its matching name (next and previous) are stored independently, so setting one
	 * does not change the other.
	 */
	public String getNextId() {
		return nextId;
	}

	public void setNextId(String nextId) {
		this.nextId = nextId;
	}

	public String getPreName() {
		return preName;
	}

	public void setPreName(String preName) {
		this.preName = preName;
	}

	public String getPreId() {
		return preId;
	}

	public void setPreId(String preId) {
		this.preId = preId;
	}

	/**
	 * 内容类型
	 */
	public static class ContentType{
		/**
		 * 新闻
		 */
		public static final int TYPE_NEWS = 1;
		
		/**
		 * 焦点图
		 */
		public static final int TYPE_FOCUS_PIC = 2;
		
		
		/**
		 * 网页
		 */
		public static final int TYPE_WEBPAGE = 3;
		/**
		 * 组图
		 */
		
		public static final int TYPE_GROUP_PIC = 4;
		
		/**
		 * 投票
		 */
		public static final int TYPE_VOTE = 5;
		
		/**
		 * 天气
		 */
		
		public static final int TYPE_WEATHER = 6;
	}
	
}
