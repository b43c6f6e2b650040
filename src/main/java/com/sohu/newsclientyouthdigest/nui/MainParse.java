/*
 * Turns a parsed home-page XML document, held in the inherited document field, into model objects
 * and preference updates. Each list method finds the first container element (mySub, default,
 * images or papers) and walks its paper or image children. It copies child-element text into one
 * new object per child, and numeric flags given as empty strings fall back to fixed defaults.
 * Exceptions are printed and whatever was collected so far is returned, so a bad number in one
 * entry drops it and every later entry. setUserId and setHasMoreSubscribe write top-level values
 * into PersonalPreference for the given context.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.content.Context;

import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.inter.DataParse;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainParse extends DataParse {

	static final String TAG = "MainParse";

	public MainParse(Object source) {
		super(source);
	}

	// 获取首页XML中的“我的订阅”项
	public ArrayList<MySubscribe> getMySubscribe() {
		ArrayList<MySubscribe> aList = new ArrayList<MySubscribe>();
		Node node = null;
		try {
			NodeList list = document.getElementsByTagName("mySub");
			// With no mySub element this returns null rather than an empty list; callers must
			// handle both.
			if ((list == null) || (list.getLength() == 0)) {
				ExpressLog.out(TAG, "getMySubscribe list is empty!!!");
				return null;
			}

			// Only the first mySub element is read. Paper elements nested anywhere beneath it are
			// included, since getElementsByTagName searches all descendants.
			list = ((Element) list.item(0)).getElementsByTagName("paper");
			int count = list.getLength();

			ExpressLog.out(TAG, "getMySubscribe_list.getLength():" + count);

			for (int i = 0; i < count; i++) {
				// Subscribe objects are stored, so the entries carry the fields Subscribe adds
				// beyond MySubscribe, such as isDefault and pubInfo.
				Subscribe mySubscribe = new Subscribe();
				node = null;
				Element ele = (Element) list.item(i);

				// 取得subId
				mySubscribe.setSubId(getNodeValue(node, ele, "subId"));

				// 取得pubId
				mySubscribe.setPubId(getNodeValue(node, ele, "pubId"));

				// 取得pubName
				mySubscribe.setPubName(getNodeValue(node, ele, "pubName"));

				// 取得iconLink
				mySubscribe.setIconLink(getNodeValue(node, ele, "pubIcon"));

				// 取subType订阅类型
				mySubscribe.setSubType(getNodeValue(node, ele, "subType"));

				// 取defaultSub是否为默认订阅
				String isDefSubStr = getNodeValue(node, ele, "defaultSub"); // 1：是默认订阅
																			// 0：否
				mySubscribe.setIsDefault("".equals(isDefSubStr) ? 0 : Integer
						.valueOf(isDefSubStr));

				// 取myPush是否推送
				String isPushStr = getNodeValue(node, ele, "myPush"); // 1：推送
																		// 0：否
				mySubscribe.setIsPush("".equals(isPushStr) ? 0 : Integer
						.valueOf(isPushStr));

				// 取defaultPush是否为默认推送
				String isDefPush = getNodeValue(node, ele, "defaultPush"); // 1：是默认推送
																			// 0：否
				mySubscribe.setIsDefPush("".equals(isDefPush) ? 0 : Integer
						.valueOf(isDefPush));

				// 取termLink
				mySubscribe.setTermLink(getNodeValue(node, ele, "lastTermLink"));

				// 取pubSubscribe
				String pubSub = getNodeValue(node, ele, "pubSubscribe"); // 1:可订阅0:不可
				// An empty pubSubscribe counts as subscribable (1), unlike the other flags, which
				// default to 0. A non-numeric value throws NumberFormatException and ends the loop
				// through the outer catch.
				mySubscribe.setPubSubs("".equals(pubSub) ? 1 : Integer
						.valueOf(pubSub));

				// The mySub entries are not read for pubInfo, so it is set to an empty string
				// rather than left null.
				mySubscribe.setPubInfo("");

				aList.add(mySubscribe);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aList;
	}

	public void setUserId(Context context) {
		try {
			String savePId = PersonalPreference.getInstance(context)
					.getClientID();
			String xmlValue = getNodeValue("uid");

			// Net effect of both branches: a non-empty uid from the XML replaces the stored client
			// id whenever it differs, and a stored empty or "0" id is always replaced. An empty or
			// missing uid never clears it.
			if (savePId == null || "".equals(savePId) || "0".equals(savePId)) {
				if (xmlValue != null && !"".equals(xmlValue)) {
					PersonalPreference.getInstance(context).setClientID(
							xmlValue);
				}
			} else {
				if (xmlValue != null && !"".equals(xmlValue)
						&& !xmlValue.equals(savePId)) {
					PersonalPreference.getInstance(context)
							.setClientID(xmlValue);
				}
			}
			ExpressLog.out(TAG, "setUserId_userId:" + xmlValue);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 是否有更多订阅，可添加到“我的订阅”
	public void setHasMoreSubscribe(Context context) {
		try {
			// The raw addSubscribe text is stored as-is, without checking or converting it.
			String hasMoreStr = getNodeValue("addSubscribe");
			PersonalPreference.getInstance(context).setHasMoreSubscribe(hasMoreStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取默认订阅内容
	public ArrayList<Subscribe> getDefaultSubscribe(Context context) {
		ArrayList<Subscribe> arrayList = new ArrayList<Subscribe>();
		Node node = null;
		try {
			// Unlike getMySubscribe, a missing default element yields an empty list, not null.
			NodeList list = document.getElementsByTagName("default");
			if ((list == null) || (list.getLength() == 0)) {
				return arrayList;
			}

			list = ((Element) list.item(0)).getElementsByTagName("paper");
			int count = list.getLength();

			for (int i = 0; i < count; i++) {
				Subscribe subscribe = new Subscribe();
				node = null;
				Element ele = (Element) list.item(i);

				subscribe.setSubId(getNodeValue(node, ele, "subId"));

				// 取得pubId
				subscribe.setPubId(getNodeValue(node, ele, "pubId"));

				// 取pubSubscribe是否可订阅
				String pubSubStr = getNodeValue(node, ele, "pubSubscribe"); // 1可订阅，0不可
				// The same defaulting rules apply as in getMySubscribe: pubSubscribe defaults to 1
				// and the other flags to 0.
				subscribe
						.setPubSubs("".equals(pubSubStr) ? 1 : Integer
								.valueOf(pubSubStr));

				// 取得subType
				subscribe.setSubType(getNodeValue(node, ele, "subType"));

				// 取defaultSub是否为默认订阅
				String isDefSubStr = getNodeValue(node, ele, "defaultSub");
				subscribe.setIsDefault("".equals(isDefSubStr) ? 0 : Integer
						.valueOf(isDefSubStr));

				// 取myPush是否推送
				String isPushStr = getNodeValue(node, ele, "myPush");
				subscribe.setIsPush("".equals(isPushStr) ? 0 : Integer
						.valueOf(isPushStr));

				// 取defaultPush是否为默认推送
				String isDefPush = getNodeValue(node, ele, "defaultPush");
				subscribe.setIsDefPush("".equals(isDefPush) ? 0 : Integer
						.valueOf(isDefPush));

				// 取plubInfo
				subscribe.setPubInfo(getNodeValue(node, ele, "pubInfo"));

				// 取pubName
				subscribe.setPubName(getNodeValue(node, ele, "pubName"));

				// 取iconLink
				subscribe.setIconLink(getNodeValue(node, ele, "pubIcon"));

				// 取termLink
				subscribe.setTermLink(getNodeValue(node, ele, "lastTermLink"));

				arrayList.add(subscribe);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayList;
	}

	// 默认订阅panses保存进数据库
	void saveToDb(Context context, ArrayList<Subscribe> list) {
		// Persists the given list through a new NewsDbAdapter for the context in a single
		// saveSubscribe call.
		NewsDbAdapter dbAdapter = new NewsDbAdapter(context);
		dbAdapter.saveSubscribe(list);
	}

	// 获取需显示的背景图片列表
	public ArrayList<HomeBgInfo> getHomeBgInfo() {
		ArrayList<HomeBgInfo> backgImgList = new ArrayList<HomeBgInfo>();
		try {
			NodeList list = document.getElementsByTagName("images");
			// A missing images element gives an empty list. An image with an empty title leaves
			// its titles list unset.
			if (list == null || 0 == list.getLength()) {
				return backgImgList;
			}
			list = ((Element) list.item(0)).getElementsByTagName("image");
			int listCount = list.getLength();
			
			for(int i = 0; i < listCount; i++) {
				Node node = null;
				HomeBgInfo homeBgInfo = new HomeBgInfo();
				Element ele = (Element)list.item(i);
				
				homeBgInfo.setSubId(getNodeValue(node, ele, "subId"));
				
				homeBgInfo.setSrc(getNodeValue(node, ele, "src"));
				
				homeBgInfo.setLink(getNodeValue(node, ele, "link"));
				
				homeBgInfo.setDate(getNodeValue(node, ele, "date"));
				
				homeBgInfo.setPubName(getNodeValue(node, ele, "pubName"));
				
				homeBgInfo.setTermName(getNodeValue(node, ele, "termName"));
				
				homeBgInfo.setTermType(getNodeValue(node, ele, "termType"));
				
				String titleStr = getNodeValue(node, ele, "title");
				if (!"".equals(titleStr)) {
					// The title holds several titles joined by the literal "$$$", and the regex
					// escapes each $. "A$$$B" gives ["A", "B"]; trailing empty parts are dropped,
					// so "A$$$" gives ["A"].
					String[] sTitles = titleStr.split("\\$\\$\\$");
					int titleCount = sTitles.length;
					
					ExpressLog.out(TAG, "getHomeBgInfo_title:"+titleStr+"  titleCount:"+titleCount);
					ArrayList<String> tList = new ArrayList<String>();
					for(int j=0; j<titleCount; j++) {
						tList.add(sTitles[j]);
					}
					ExpressLog.out(TAG, "getHomeBgInfo_tList.size():"+tList.size());
					homeBgInfo.setTitles(tList);
				}
				
				backgImgList.add(homeBgInfo);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return backgImgList;
	}
	
	// 解析RSS更新数量的XML
	public ArrayList<RssUpdateCount> getRssUpCount() {
		ArrayList<RssUpdateCount> list = new ArrayList<RssUpdateCount>();
		try {
			// Builds one RssUpdateCount per paper under the first papers element, and an empty
			// noReadCount is read as 0.
			NodeList nodeList = document.getElementsByTagName("papers");
			if (nodeList == null || 0 == nodeList.getLength()) {
				return list;
			}
			nodeList = ((Element) nodeList.item(0)).getElementsByTagName("paper");
			int listCount = nodeList.getLength();
			Node node = null;
			
			for(int i = 0; i<listCount; i++) {
				RssUpdateCount rssInfo = new RssUpdateCount();
				Element ele = (Element)nodeList.item(i);
				
				rssInfo.setSubId(getNodeValue(node, ele, "subId"));
				
				rssInfo.setTermIds(getNodeValue(node, ele, "noReadTermIds"));
				
				String countStr = getNodeValue(node, ele, "noReadCount");
				// A non-numeric count ends parsing at this entry; entries already added are still
				// returned.
				rssInfo.setUpCount("".equals(countStr) ? 0 : Integer.valueOf(countStr));
				
				rssInfo.setTermLink(getNodeValue(node, ele, "lastTermLink"));
				
				list.add(rssInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

}
