/*
 * Reads a subscribe-change reply from the XML document held by ExtensionDataParse, using each root
 * element's returnStatus and returnMsg. parse turns each root into a SubscribeChange tagged with
 * the stored pubId, saves it through NewsDbAdapter when the status is "200", and toasts the
 * message. parseResult only reports whether any root carried "200". The given context serves both
 * the toasts and the database adapter.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.content.Context;
import android.widget.Toast;

import com.sohu.newsclientyouthdigest.inter.ExtensionDataParse;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SubscribeChangeParse extends ExtensionDataParse{

	private String pubId;
	private Context context;
	
	/**
	 * With this constructor pubId stays null, so parse stores null as the pubId of every change it
	 * saves.
	 */
	public SubscribeChangeParse(Context context, Object source) {
		super(source);
		this.context = context;
	}
	
	public SubscribeChangeParse(Context context, Object source, String pubId) {
		super(source);
		this.context = context;
		this.pubId = pubId;
	}
	
	 public void parse(){
		NodeList root_item = document.getElementsByTagName("root");
        int rootSize = root_item.getLength();
        for(int i = 0; i < rootSize; i++)
        {
        	Element root_element = (Element)root_item.item(i);
        	SubscribeChange subscribeChange = new SubscribeChange();
        	subscribeChange.setPubId(pubId);
        	subscribeChange.setReturnStatus(getElementValue(root_element, "returnStatus"));
        	subscribeChange.setReturnMsg(getElementValue(root_element, "returnMsg"));
        	
        	// Only status "200" writes to the database; the toast below appears for every root
        	// whatever its status.
        	if("200".equals(subscribeChange.getReturnStatus())){
        		saveToDb(subscribeChange);
        	}
        	
        	Toast.makeText(context, subscribeChange.getReturnMsg(), Toast.LENGTH_SHORT).show();
        }
        
        recycle();
	 }
	 

	 /**
	  * 返回true/false，只要是添加订阅成功就行
	  */
	 public boolean parseResult(){
		 try{
			NodeList root_item = document.getElementsByTagName("root");
	        int rootSize = root_item.getLength();
	        for(int i = 0; i < rootSize; i++)
	        {
	        	Element root_element = (Element)root_item.item(i);
	        	String status = getElementValue(root_element, "returnStatus");
	        	// The first "200" returns true at once, so recycle below runs only when no root
	        	// matched.
	        	if("200".equals(status)){
	        		//订阅成功
	        		return true;
	        	}
	        }

	        recycle();
		 }catch (Exception e) {
			 e.printStackTrace();
		}
		 
		return false;
	 }
	 
	 protected void saveToDb(SubscribeChange subscribeChange) {
			NewsDbAdapter dbAdapter = new NewsDbAdapter(context);
			dbAdapter.updateIsSubscribe(subscribeChange);
	  }
}
