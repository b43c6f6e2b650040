/*
 * Serializable holder for the six integer settings of the paper reminder schedule: the morning and
 * evening reminder hours, the fetch interval, the spread interval, and the minimum gap between two
 * fetches in the morning and in the evening periods. The constructor fills every field at once,
 * and each field then has a plain getter and setter. Nothing here checks ranges, so keeping the
 * hours within 0-23 is up to the caller.
 */
package com.sohu.newsclientyouthdigest.bean;

import java.io.Serializable;

/**
 * 获取报纸提醒所需参数
 */
public class MsgSchedule implements Serializable{
	
	/**
	 * Fixed serialVersionUID keeps serialized instances readable while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = -3329939688525860486L;
	
	/**
	 * 早刊提醒时间的小时数0-23
	 */
	private int morningMsgTime;
	
	/**
	 * 晚刊提醒的小时数0-23
	 */
	private int eveningMsgTime;
	
	/**
	 * 抓取的间隔
	 */
	private int interval;
	
	/**
	 * 当看报方式为扩散方式时，读取这个参数定义spread方式的间隔
	 */
	private int spreadInterval;
	
	/**
	 * 早刊期间如用户修改手机时间，两次抓报的间隔不应低于这个时间
	 */
	private int pauseCheckTimeMor;
	
	/**
	 * 晚刊期间如用户修改手机时间，两次抓报的间隔不应低于这个时间
	 */
	private int pauseCheckTimeEve;
	

	
	/**
	 * All six arguments are ints, so swapping two of them, such as interval and spreadInterval,
	 * still compiles but silently mixes the values; keep the argument order exactly as the fields
	 * are declared.
	 */
	public MsgSchedule(int morningMsgTime, int eveningMsgTime, int interval,
			int spreadInterval, int pauseCheckTimeMor, int pauseCheckTimeEve) {
		super();
		this.morningMsgTime = morningMsgTime;
		this.eveningMsgTime = eveningMsgTime;
		this.interval = interval;
		this.spreadInterval = spreadInterval;
		this.pauseCheckTimeMor = pauseCheckTimeMor;
		this.pauseCheckTimeEve = pauseCheckTimeEve;
	}
	
	public int getMorningMsgTime() {
		return morningMsgTime;
	}
	public void setMorningMsgTime(int morningMsgTime) {
		this.morningMsgTime = morningMsgTime;
	}
	public int getEveningMsgTime() {
		return eveningMsgTime;
	}
	public void setEveningMsgTime(int eveningMsgTime) {
		this.eveningMsgTime = eveningMsgTime;
	}
	public int getInterval() {
		return interval;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}

	/**
	 * @return the spreadInterval
	 */
	public int getSpreadInterval() {
		return spreadInterval;
	}

	/**
	 * @param spreadInterval the spreadInterval to set
	 */
	public void setSpreadInterval(int spreadInterval) {
		this.spreadInterval = spreadInterval;
	}
	
	/**
	 * Morning and evening setters share the parameter name pauseCheckTime, so check the method
	 * name to know which period you are changing.
	 */
	public void setPauseCheckTimeMor(int pauseCheckTime){
		this.pauseCheckTimeMor = pauseCheckTime;
	}
	
	public int getPauseCheckTimeMor(){
		return this.pauseCheckTimeMor;
	}

	public void setPauseCheckTimeEve(int pauseCheckTime){
		this.pauseCheckTimeEve = pauseCheckTime;
	}
	
	public int getPauseCheckTimeEve(){
		return this.pauseCheckTimeEve;
	}
	
}
