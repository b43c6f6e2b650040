/*
 * Turns an XML reply into news model objects by querying the document inherited from DataParse.
 * List methods build one object per "article" or "channel" element and read each field by tag name
 * through getNodeValue. The single-object methods read fields the same way into a NewsArticle.
 * Failures are caught and printed: list methods then return what they collected so far, and the
 * others return null. RssNewsActivity creates a new instance for each server reply.
 */
package com.sohu.newsclientyouthdigest.news;

import com.sohu.newsclientyouthdigest.inter.DataParse;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewsParse extends DataParse {
	
	public NewsParse(Object obj) {
		super(obj);
	}

	/**
	 * 获取新闻列表
	 */
	public ArrayList<ListNew> getListNews () {
		ArrayList<ListNew> aList = new ArrayList<ListNew>();
		try {
			// One ListNew per "article" element, with only its title read; a reply with no
			// articles gives an empty list.
			NodeList list = document.getElementsByTagName("article");
			Element element = null;
			ListNew listNew = null;
			int count = list.getLength();
			for (int i = 0; i < count; i++) {
				listNew = new ListNew();
				element = (Element) list.item(i);
				listNew.setTitle(getNodeValue(element, "title"));
				aList.add(listNew);
			}
			return aList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aList;
	}
	
	
	/**
	 * 获取Rss新闻列表
	 */
	public ArrayList<RssNews> getRssNews (String sortId) {
		ArrayList<RssNews> aList = new ArrayList<RssNews>();
		try {
			NodeList list = document.getElementsByTagName("article");
			Element element = null;
			RssNews rssNews = null;

			int count = list.getLength();
			for (int i = 0; i < count; i++) {
				rssNews = new RssNews();
				element = (Element) list.item(i);
				// The sort ID comes from the caller, not from the XML, so every item of one reply
				// shares it.
				rssNews.setNewsSortId(sortId);
				rssNews.setNewsId(getNodeValue(element, "newsId"));
				rssNews.setsType(getNodeValue(element, "type"));
				rssNews.setTitle(getNodeValue(element, "title"));
				rssNews.setSubTitle(getNodeValue(element, "description"));
				rssNews.setTime(getNodeValue(element, "time"));
				String sPlNum = getNodeValue(element, "commentNum");
				// An empty commentNum or digNum gives 0. Any other non-numeric text makes
				// Integer.valueOf throw, and the catch then returns only the articles added before
				// that one.
				rssNews.setPlNum("".equals(sPlNum) ? 0 : Integer.valueOf(sPlNum));
				String sDigNum = getNodeValue(element, "digNum");
				rssNews.setDigNum("".equals(sDigNum) ? 0 : Integer.valueOf(sDigNum));
				rssNews.setThumbnailUrl(getNodeValue(element, "listPic"));
				rssNews.setNewsLink(getNodeValue(element, "link"));
				aList.add(rssNews);
			}
			return aList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aList;
	}	
	
	/**
	 * 获取新闻内容
	 */
	public NewsArticle getNewsContent () {
		NewsArticle news = new NewsArticle();
		try {
			//NewsArticle解析
			Node node = null;
			news.setsType(getNodeValue(node, "type"));
		    news.setNewsId(getNodeValue(node, "newsId"));
		    news.setTitle(getNodeValue(node, "title"));
		    news.setTime(getNodeValue(node, "time"));
		    news.setFrom(getNodeValue(node, "from"));
		    String sPlNum = getNodeValue(node, "commentNum");
		    news.setPlNum("".equals(sPlNum) ? 0 : Integer.valueOf(sPlNum));
			String sDigNum = getNodeValue(node, "digNum");
			news.setDigNum("".equals(sDigNum) ? 0 : Integer.valueOf(sDigNum));
			news.setContent(getNodeValue(node, "content"));
			news.setLink(getNodeValue(node, "link"));
			news.setNextName(getNodeValue(node, "nextName"));
			news.setNextId(getNodeValue(node, "nextId"));
			news.setPreName(getNodeValue(node, "preName"));
			news.setPreId(getNodeValue(node, "preId"));
			news.setShareContent(getNodeValue(node, "shareContent"));
			return news;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when a step threw, for example on a non-numeric commentNum or digNum.
		return null;
	}

	/**
	 * 获取新闻评论数和支持数[用于更新评论]
	 */
	public NewsArticle getNewsComment () {
		NewsArticle news = new NewsArticle();
		try {
			//NewsArticle解析
		    String sPlNum = getNodeValue("commentNum");
		    // The counts are looked up by tag name alone, with no element given; empty text gives
		    // 0, and a non-numeric count makes the method return null.
		    news.setPlNum("".equals(sPlNum) ? 0 : Integer.valueOf(sPlNum));
			String sDigNum = getNodeValue("digNum");
			news.setDigNum("".equals(sDigNum) ? 0 : Integer.valueOf(sDigNum));
			return news;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}	
	
	/**
	 * 获取频道列表
	 */
	public ArrayList<NewsChannel> getChannels (int crtVersion) {
		ArrayList<NewsChannel> aList = new ArrayList<NewsChannel>();
		
		try {	
			//版本号格式不正确时抛出异常，返回空列表
			String sVersion = getNodeValue("v");
			if (sVersion != null) {
				Integer.valueOf(sVersion);
			}
			
			// Channels are read only after the version check passes; each "channel" element gives
			// a name and a channel ID.
			NodeList list = document.getElementsByTagName("channel");
			Element element = null;
			NewsChannel newsChannel = null;
			int count = list.getLength();
			
			for (int i = 0; i < count; i++) {
				element = (Element) list.item(i);
				newsChannel = new NewsChannel();
				newsChannel.setName(getNodeValue(element, "name"));
				newsChannel.setChannelId(getNodeValue(element, "channelId"));
				aList.add(newsChannel);
			}
			return aList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aList;
	}

	@Override
	public void recycle() {
		super.recycle();
	}
}
