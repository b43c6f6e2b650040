/*
 * Parses the server's subscription catalogue XML and rebuilds the local subscription table from
 * it. When the "update" value is "0" nothing is stored. Otherwise the new key is saved to
 * preferences, all stored subscriptions are deleted, and each pubType element becomes one batch of
 * Subscribe rows saved under that type's name. Any exception is printed and stops the parse, so
 * types handled before it stay saved and the rest are lost.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.content.Context;

import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.inter.ExtensionDataParse;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AllSubscribeParse
      extends ExtensionDataParse
{
  Context context = null;
  
  public AllSubscribeParse(Context context, Object stream)
  {
    super(stream);
    this.context = context;
  }
  
  public void parse()
  {
	  try
	  {
		  // Reads the first "update" element; if it is missing, the resulting exception ends the
		  // parse in the catch block.
		  String update = this.document.getElementsByTagName("update").item(0).getFirstChild().getNodeValue();
		  if (! "0".equals(update)) {
			  
			  String key = this.document.getElementsByTagName("key").item(0)
			             .getFirstChild().getNodeValue();
			  // The key is stored and the old rows deleted before any paper is parsed.
			  PersonalPreference.getInstance(context).setAllSubscribeXmlKey(key);
			  deleteDb();
			  
			  NodeList pubType = this.document.getElementsByTagName("pubType");
			  int typeCount = pubType.getLength();
			  // Each type is saved as soon as its papers are read, not after the whole document.
			  for (int i = 0; i < typeCount; i++) {
				  Element typeElement = (Element) pubType.item(i);
				  String typeName = typeElement.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();
				  NodeList subpaper = typeElement.getElementsByTagName("paper");
				  int papercount = subpaper.getLength();
				  ArrayList<Subscribe> subscribeList = new ArrayList<Subscribe>();
				  for(int j = 0; j < papercount; j++) 
				  {
					  Element paperElement = (Element) subpaper.item(j);
					  Subscribe subscribe = new Subscribe();
					  subscribe.setSubId( getElementValue(paperElement, "subId") );
					  subscribe.setPubId( getElementValue(paperElement, "pubId") );
					  subscribe.setPubType( typeName );
					  // An empty value counts as 0, e.g. "" becomes "0" and then 0, while "1"
					  // becomes 1; a non-numeric value throws and ends the parse.
					  subscribe.setPubSubs( Integer.valueOf("".equals(getElementValue(paperElement, "pubSubscribe")) ? "0" : getElementValue(paperElement, "pubSubscribe")) );
					  subscribe.setPubInfo( getElementValue(paperElement, "pubInfo") );
					  subscribe.setPubName( getElementValue(paperElement, "pubName") );
					  subscribe.setIconLink( getElementValue(paperElement, "pubIcon") ); 
					  subscribe.setSubType( getElementValue(paperElement, "subType") );
					  
					  String value = getElementValue(paperElement, "myPush");
					  // Same empty-means-0 rule as pubSubscribe, for the push, default push and
					  // default subscription flags.
					  subscribe.setIsPush ("".equals( value ) ? 0 : Integer.valueOf( value ));
					  ExpressLog.out("AllSubscribeParse", "AllSubscribeParse_SubId:" + subscribe.getSubId() + "  IsPush:" + subscribe.getIsPush());
					  
					  value = getElementValue(paperElement, "defaultPush");
					  subscribe.setIsDefPush("".equals( value ) ? 0 : Integer.valueOf( value ));
					  
					  subscribe.setTermLink( getElementValue(paperElement, "lastTermLink") );
					  
					  value = getElementValue(paperElement, "defaultSub");
					  subscribe.setIsDefault ("".equals( value ) ? 0 : Integer.valueOf( value ));
					  
					  subscribeList.add( subscribe );					  
				  }
				  // Every paper of this type gets typeName as its pubType.
				  saveToDb( subscribeList );	
			  }	
		  }
	      // Reached only when no exception was thrown, for both the "0" and the full update path.
	      recycle();
	  }
	  catch (Exception e) 
	  {
		  // Exceptions are only printed; callers get no signal that the parse failed.
		  e.printStackTrace();
	  }
  }
  
  public void parseChangeResult(){}
  
  protected void saveToDb(ArrayList<Subscribe> subscribeList ) {
	  NewsDbAdapter adapter = new NewsDbAdapter( context );
	  adapter.saveSubscribe( subscribeList );
  }
  
  protected void deleteDb() {
	  NewsDbAdapter adapter = new NewsDbAdapter( context );
	  adapter.deleteSubscribe( );
  }
}
