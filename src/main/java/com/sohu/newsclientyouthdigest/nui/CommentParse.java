/*
 * Reads comment XML from the document that the ExtensionDataParse superclass builds from the data.
 * parse collects every comment element into a list and records their count in num. deliverParse
 * instead reads the reply to a posted comment, keeping returnStatus in reStatus and toasting
 * returnMsg. Callers must run one of the two before reading the getters, which otherwise return an
 * empty list, an empty status or zero.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.content.Context;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.inter.ExtensionDataParse;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CommentParse extends ExtensionDataParse{

	private ArrayList<Comment> arrayList = null;
	private String reStatus = "";
	private int num = 0;
	private Context context = null;
	
	public CommentParse(Context context,Object data) {
		super(data);
		
		this.context = context;
		arrayList = new ArrayList<Comment>();
	}
	
	public void parse() {
		if (document != null) {
			NodeList nodeList = document.getElementsByTagName("comment");
			num = nodeList.getLength();
			//逐条读取评论
			for(int i = 0; i < num; i++) {
				Element element = (Element)nodeList.item(i);
				Comment comment = new Comment();
				comment.setAuthor(getElementValue(element, "author"));
				comment.setContent(getElementValue(element, "content"));
				comment.setCtime(getElementValue(element, "ctime"));
				arrayList.add(comment);
			}
		}
	}
	
	public void deliverParse(){
		NodeList nodeList = document.getElementsByTagName("root");
		int length = nodeList.getLength();
		for(int i = 0; i < length; i++) {
			Element element = (Element)nodeList.item(i);
			// With several root elements, each one toasts its own message and the last one's
			// status wins. With none, reStatus stays empty.
			reStatus = getElementValue(element, "returnStatus");
			String returnMsg = getElementValue(element, "returnMsg");
			Toast.makeText(context, returnMsg, Toast.LENGTH_SHORT).show();
		}
	}
	
	public ArrayList<Comment> getArrayList() {
		return arrayList;
	}

	public String getReStatus() {
		return reStatus;
	}
	

	public int getNum() {
		return num;
	}

}
