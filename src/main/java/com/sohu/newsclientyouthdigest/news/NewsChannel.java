/*
 * Holds one channel's name and id as filled in while parsing the channel list.
 */
package com.sohu.newsclientyouthdigest.news;

/**
 * 新闻频道（NewsParse.getChannels）
 */
public class NewsChannel {
	// 频道名称
	private String name;
	// 频道ID
	private String channelId;

	public void setName(String name) {
		this.name = name;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
}
