/*
 * Serializable record of one received paper: local id, header, title, remote and zip URLs, local
 * and cache paths, receive date, type, weather, read flag, headline summary, and subscription,
 * public-account and term ids. Its natural order sorts by receive date in reverse, so sorting a
 * list puts the newest paper first. The int constants MORNINGMSG, EVENINGMSG, SUBMSG and INFO
 * label kinds of paper alongside the morning/evening type field.
 */
package com.sohu.newsclientyouthdigest.bean;

import java.io.Serializable;
import java.util.Date;

public class NewsMessage implements Serializable, Comparable<NewsMessage>{
	
	private static final long serialVersionUID = -1808322425840844071L;
	/**
	 * 自增id
	 */
	private int _id;
	/**
	 * 报纸header
	 */
	private String header;
	
	/**
	 * 报纸序列号
	 */
	private String serialNum;
	/**
	 * 报纸remind
	 */
	private String remind;
	/**
	 * 报纸title
	 */
	private String title;
	/**
	 * 报纸rurl
	 */
	private String rurl;
	
	/**
	 * 报纸zip包地址
	 */
	private String zipUrl;
	/***
	 * 报纸zip包大小
	 */
	private String zipSize;
	
	/**
	 * 报纸内容本地路径
	 */
	private String localHtmlPath;
	/**
	 * 报纸缓存路径
	 */
	private String cacheUrl;
	
	/**
	 * 报纸接收时间
	 */
	private Date date;
	
	/**
	 * 报纸类型，早晚之分
	 */
	private int type;
	
	/**
	 * 天气情况，比如“晴”、“雨”
	 */
	private String weather;
	
	/**
	 * 是否已阅读
	 */
	private boolean read;
	private int cacheVer;
	//cacheVer属性仅用于下载缓存
	
	/**
	 * 头条摘要信息
	 */
	private String headNews;
	
	/**
	 * 私有化，表示该报纸属于订阅号还是公众号
	 */
	private String subId;
	
	/**
	 * 公众号id
	 */
	private String pubId;
	
	/**
	 * 标签id
	 */
	private String termId;
	
	public int get_id() {
		return _id;
	}
	
	public void set_id(int i) {
		this._id = i;
	}
	
	public NewsMessage() {
		
	}
	
	/**
	 * Stamps the receive date with the current time. The no-arg constructor leaves date null, and
	 * compareTo cannot work with a null date until setDate is called.
	 */
	public NewsMessage(String header,String rurl) {
		this.header = header;
		this.rurl = rurl;
		date = new Date();
	}
	/**
	 * Stores the caller's Date reference as is, so later changes to that Date object also move
	 * this message's sort position.
	 */
	public NewsMessage(String header,String rurl,Date date) {
		this.header = header;
		this.rurl = rurl;
		this.date = date;
	}
	
	public String getHeader() {
		return header;
	}
	public void setHeader(String header) {
		this.header = header;
	}
	public String getRemind() {
		return remind;
	}
	public void setRemind(String remind) {
		this.remind = remind;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getRurl() {
		return rurl;
	}
	public void setRurl(String rurl) {
		this.rurl = rurl;
	}
	
	public String getZipUrl() {
		return zipUrl;
	}

	public void setZipUrl(String zipUrl) {
		this.zipUrl = zipUrl;
	}

	public String getLocalHtmlPath() {
		return localHtmlPath;
	}
	public void setLocalHtmlPath(String localHtmlPath) {
		this.localHtmlPath = localHtmlPath;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}	
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public String getWeather() {
		return weather;
	}

	public void setWeather(String weather) {
		this.weather = weather;
	}

	
	public static int getMorningmsg(){
		return MORNINGMSG;
	}
	
	public static int getEveningmsg(){
		return EVENINGMSG;
	}
	
	/**
	 * Morning is 0 and evening is 1. getMorningmsg and getEveningmsg return the same values for
	 * callers that use a method instead of the field.
	 */
	public static final int MORNINGMSG=0;
	public static final int EVENINGMSG=1;
	public static final int SUBMSG=2; //定制的报纸
	public static final int INFO=3;

	/**
	 * Reverse date order: this compares oth's date against this one's. For example, if this paper
	 * is dated 9:00 and oth is dated 8:00, Date.compareTo returns -1, so this newer paper sorts
	 * first. A null argument returns 1. A null date on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(NewsMessage oth) {
		if(oth==null){
			return 1;
		}
		else{
			return oth.getDate().compareTo(date);
		}
	}

	/**
	 * @return the read
	 */
	public boolean isRead() {
		return read;
	}

	/**
	 * @param read the read to set
	 */
	public void setRead(boolean read) {
		this.read = read;
	}

	/**
	 * @return the serialNum
	 */
	public String getSerialNum() {
		return serialNum;
	}

	/**
	 * @param serialNum the serialNum to set
	 */
	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}

	public int getCacheVer() {
		return cacheVer;
	}

	public void setCacheVer(int cacheVer) {
		this.cacheVer = cacheVer;
	}

	public String getCacheUrl() {
		return cacheUrl;
	}

	public void setCacheUrl(String cacheUrl) {
		this.cacheUrl = cacheUrl;
	}

	public String getZipSize() {
		return zipSize;
	}

	public void setZipSize(String zipSize) {
		this.zipSize = zipSize;
	}

	public String getHeadNews() {
		return headNews;
	}

	public void setHeadNews(String headNews) {
		this.headNews = headNews;
	}

	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public String getPubId() {
		return pubId;
	}

	public void setPubId(String pubId) {
		this.pubId = pubId;
	}

	public String getTermId() {
		return termId;
	}

	public void setTermId(String termId) {
		this.termId = termId;
	}
	
}
