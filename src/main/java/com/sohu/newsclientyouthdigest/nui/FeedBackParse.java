/*
 * Parses the reply to a feedback post. parse walks the root elements of the superclass's document
 * and keeps returnStatus and returnMsg, and the last root wins if there are several. Both stay
 * empty when there is no root, so read them only after parse.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.content.Context;

import com.sohu.newsclientyouthdigest.inter.ExtensionDataParse;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FeedBackParse extends ExtensionDataParse{

	private String reStatus = "";
	private String returnMsg = "";
	private Context context = null;
	
	public FeedBackParse(Context context,Object data) {
		super(data);
		
		this.context = context;
	}

	public void parse() {
		
		NodeList nodeList = document.getElementsByTagName("root");
		int length = nodeList.getLength();

		for (int i = 0; i < length; i++) {
			Element element = (Element) nodeList.item(i);
			reStatus = getElementValue(element, "returnStatus");
			returnMsg = getElementValue(element, "returnMsg");
		}
	}

	public String getReStatus() {
		return reStatus;
	}

	public String getReturnMsg() {
		return returnMsg;
	}
	
}
