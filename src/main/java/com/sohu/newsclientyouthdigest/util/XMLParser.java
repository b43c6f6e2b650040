/*
 * Turns XML replies, held as strings, into news items, a message class, a user id, polling
 * intervals and update details, using DOM parsing with DOCTYPE declarations refused. The instance
 * parse methods read the text given to the String constructor, write their results into the
 * parser's own fields, and callers then read those fields through the getters. newMessageParse
 * accepts two tag vocabularies, descriptive names and short coded names, and adds both kinds of
 * item to one list. upgradeInfoParse reads only the short-coded update reply, and smsParse parses
 * a string passed to it and returns a new object.
 */
package com.sohu.newsclientyouthdigest.util;

import com.sohu.newsclientyouthdigest.bean.NewsMessage;
import com.sohu.newsclientyouthdigest.bean.SmsInfo;
import com.sohu.newsclientyouthdigest.bean.UpdateInfo;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Several constants share a tag name (TITLE and MSG_TITLE, CONTENT and MSG_CONTENT), so the same
 * element matches in the news, update and SMS paths.
 */
public class XMLParser {
	public static final String ROOT = "root" ;
	public static final String MSG = "msg" ;
	public static final String REMIND = "remind" ;
	public static final String TITLE = "title" ;
	public static final String RURL = "rurl" ;
	public static final String TYPE = "type" ;
	public static final String WEATHER = "weather" ;
	public static final String CONTENT = "content" ;
	public static final String SIZE = "size" ;
	public static final String VALUE = "value" ;
	public static final String ERROR = "error" ;
	public static final String MSGCLASS = "msgclass" ;
	public static final String UPDATE = "update" ;
	public static final String STATUS = "status" ;
	public static final String UPGRADE = "upgrade" ;
	public static final String UPGRADETYPE = "upgradetype" ;
	public static final String UPGRADEURL = "upgradeurl";
	public static final String VERSION = "version" ;
	public static final String USER = "user" ;
	public static final String UID = "uid" ;
	public static final String MSG_TITLE = "title" ;
	public static final String MSG_CONTENT = "content" ;
	public static final String ITEM_TAG = "a" ;
	public static final String ITEM_REMIND = "a1" ;
	public static final String ITEM_TITLE = "a2" ;
	public static final String ITEM_RURL = "a4" ;
	public static final String ITEM_ZIP_URL = "a3" ;
	public static final String ITEM_FIELD_5 = "a5" ;
    public static final String ITEM_SERIAL_NUM = "a6";
    public static final String ITEM_CACHE_VER = "a7";
    public static final String ITEM_CACHE_URL = "a8";
    public static final String ITEM_TYPE = "a10" ;
    public static final String ITEM_ZIP_SIZE = "a11" ;
    public static final String ITEM_HEAD_NEWS = "a12"; //头条新闻
    public static final String ITEM_PUB_ID = "a13" ;
    public static final String ITEM_SUB_ID = "a14" ;
    public static final String UPGRADE_TYPE_TAG = "b" ;
    public static final String CLASS_ID_TAG = "b1" ;
    public static final String STATUS_TAG = "c" ;
    public static final String VERSION_TAG = "f" ;
    public static final String PACKAGE_SIZE_TAG = "d" ;
    public static final String UID_TAG = "d1" ;
    public static final String FIELD_C1_TAG = "c1" ;
    public static final String DOWNLOAD_URL_TAG = "e" ;
    public static final String INTERVAL_TAG = "e1";
    public static final String INTERVAL_SEED_TAG = "e2";
    public static final String RECV_MODEL_TAG = "t";
    public static final String MSG_ID = "msgId" ;
	public static final String MSG_SENDER = "senderName" ;
	public static final String DATE = "date" ;
	public static final String TAG = "App_MsgParser";
	public static final String ZIPURL = "zipUrl" ;
	
	public static final String UPGRADE_URL = "http://update.example/api/update.do";
	
	URL fUrl ;
	InputStream ins ;
	/**
	 * The XML text read by newMessageParse and upgradeInfoParse; only the String constructor sets
	 * it.
	 */
	String sohuMessage;
	private List<NewsMessage> newsMessages ;
	private UpdateInfo updateInfo ;
	private String messageClass;
	/**
	 * Not reset between calls, so a later error reply without a value child returns whatever code
	 * an earlier call stored.
	 */
	private int errorMessage ;
	private String uid ;
	/**
	 * Stays null unless a reply carries a t element.
	 */
	private String recvModle = null;
	/**
	 * interval and intervalSeed stay 0 when a reply lacks the e1 or e2 element.
	 */
	private int interval;
	private int intervalSeed;
	
	/**
	 * Leaves newsMessages and updateInfo null, so setNewsMessages and setUpdateInfo must be called
	 * before a parse writes into them.
	 */
	public XMLParser(){
		
	}
	
	/**
	 * 构造函数
	 * @param ins 输入流
	 */
	public XMLParser(InputStream ins){
		this.newsMessages = new ArrayList<NewsMessage>() ;
		this.updateInfo = new UpdateInfo() ;
		this.ins = ins ;		
	}
	
	/**
	 * Both result holders start empty here, so a fresh parser's getters return an empty list and a
	 * default UpdateInfo even if parsing fails.
	 */
	public XMLParser(String strm){
		this.newsMessages = new ArrayList<NewsMessage>() ;
		this.updateInfo = new UpdateInfo() ;
		this.sohuMessage = strm;
	}
	
	public InputStream getInputStream(){
		return this.ins ;
	}
	
	public void setInputStream(InputStream ins){
		this.ins = ins ;
	}
	

	
	/**
	 * 获得一个NewsMessage链表
	 * @return NewsMessage链表
	 */
	public List<NewsMessage> getNewsMessages(){
		return this.newsMessages ;
	}
	
	public void setNewsMessages(List<NewsMessage> list){
		this.newsMessages = list ;
	}
	
	public UpdateInfo getUpdateInfo(){
		return this.updateInfo ;
	}

	public void setUpdateInfo(UpdateInfo update){
		this.updateInfo = update ;
	}
	
	public String getMessageClass(){
		return messageClass ;
	}
	
	public void setMessageClass(String msgCls){
		this.messageClass = msgCls ;
	}
	
	public String getUid(){
		return this.uid;
	}
	
	public int getInterval(){
		return this.interval;
	}
	
	public int getIntervalSeed(){
		return this.intervalSeed;
	}
	
	public void setUid(String uid){
		this.uid = uid ;
	}
	public String getRecvModle(){
		return this.recvModle;
	}
	
	/**
	 * 禁止DOCTYPE声明，防止外部实体注入；解析器不支持该特性时忽略
	 */
	private static void disableDoctype(DocumentBuilderFactory factory){
		try {
			// This feature name is specific to the Xerces parser; a parser without it throws, the
			// exception is swallowed, and entity expansion is still switched off below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) ;
		} catch (Exception ignored) {
		}
		factory.setExpandEntityReferences(false) ;
	}
	
	public int newMessageParse(){
		// The result is 0 on success, the server's error code when the reply holds a non-empty
		// error element, or -1 when parsing throws.
		int rtn = 0;
		//创建一个DocumentBulider的工厂
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance() ;
		disableDoctype(factory) ;
		try {		
			//用builderFactory创建一个DocumentBuilder
			DocumentBuilder builder = factory.newDocumentBuilder() ;
			//生成解析用的StringReader
			StringReader messageReader = new StringReader(sohuMessage);
			//生成解析用的InputSource
			InputSource in = new InputSource(messageReader);
			
			//用builder解析该XML输入流，获得Document实例
			Document dom = builder.parse(in) ;
			Element root = dom.getDocumentElement() ;
			
			//检查error类型字段
			NodeList errorList = root.getElementsByTagName(ERROR) ;
			// getElementsByTagName searches every descendant, not just direct children, so an
			// error element at any depth counts; item(0) is null when there is none.
			Node errorClassNode = errorList.item(0) ;
			if(errorClassNode != null){
				NodeList errorChilds = errorClassNode.getChildNodes();
				// An empty error element falls through to normal parsing rather than returning.
				if(errorChilds.getLength() > 0){
					Node value = errorChilds.item(0) ;
					// Text before the value element, e.g. the whitespace of an indented reply, is passed over.
					for(int j = 1; !(value instanceof Element) && j < errorChilds.getLength(); j++){
						value = errorChilds.item(j) ;
					}
					// If every child is text, value ends as the last text node, named "#text",
					// which never matches.
					String nodeName = value.getNodeName() ;
					if(nodeName.equalsIgnoreCase(VALUE)){
						// Only applies when the first element child is named value; otherwise
						// errorMessage keeps its old value (0 on a fresh parser), so 0 is returned.
						this.errorMessage = Integer.parseInt(value.getFirstChild().getNodeValue()) ;
					}
					// Returns before any item is read. For example,
					// <root><error><value>3</value></error></root> gives 3 and leaves the list
					// untouched.
					rtn = this.errorMessage ;
					return rtn ;
				}
			}
			
			//获得MSG节点
			NodeList msgList = root.getElementsByTagName(MSG) ;
			if(msgList != null){
				for(int i = 0; i < msgList.getLength(); i++){
					NewsMessage message = new NewsMessage() ;
					Node msgNode = msgList.item(i) ;
					NodeList msgChildNodes = msgNode.getChildNodes() ;
					for(int j = 0; j < msgChildNodes.getLength(); j++){
						Node property = msgChildNodes.item(j) ;
						String nodeName = property.getNodeName() ;
						if(nodeName.equalsIgnoreCase(REMIND)){
							message.setRemind(property.getFirstChild().getNodeValue()) ;
						}else if(nodeName.equalsIgnoreCase(TITLE)){
							message.setTitle(property.getFirstChild().getNodeValue()) ;
						}else if(nodeName.equalsIgnoreCase(RURL)){
							message.setRurl(property.getFirstChild().getNodeValue()) ;
						}else if(nodeName.equalsIgnoreCase(ZIPURL)){
							message.setZipUrl(property.getFirstChild().getNodeValue()) ;
						}else if(nodeName.equalsIgnoreCase(TYPE)){
							message.setType(Integer.parseInt(property.getFirstChild().getNodeValue())) ;
						}else if(nodeName.equalsIgnoreCase(WEATHER)){
							message.setWeather(property.getFirstChild().getNodeValue()) ;
						}
					}
					this.newsMessages.add(message) ;
				}
			}

			// Items in the short-tag format are appended after all msg items, so the list holds
			// msg items first, then a items, each group in document order.
			msgList = root.getElementsByTagName(ITEM_TAG) ;
			if(msgList != null){
				for(int i = 0; i < msgList.getLength(); i++){
					NewsMessage message = new NewsMessage() ;
					Node msgNode = msgList.item(i) ;
					NodeList msgChildNodes = msgNode.getChildNodes() ;
					for(int j = 0; j< msgChildNodes.getLength(); j++){
						Node property = msgChildNodes.item(j) ;
						String nodeName = property.getNodeName() ;
						if(nodeName.equalsIgnoreCase(ITEM_REMIND)){
							message.setRemind(property.getFirstChild().getNodeValue()) ;
						}else if(nodeName.equalsIgnoreCase(ITEM_TITLE)){
							message.setTitle(property.getFirstChild().getNodeValue()) ;
						}else if(nodeName.equalsIgnoreCase(ITEM_RURL)){
							message.setRurl(property.getFirstChild().getNodeValue()) ;
						}else if(nodeName.equalsIgnoreCase(ITEM_ZIP_URL)){
							message.setZipUrl(property.getFirstChild().getNodeValue()) ;
						}else if(nodeName.equalsIgnoreCase(ITEM_TYPE)){
							message.setType(Integer.parseInt(property.getFirstChild().getNodeValue()));
						}else if(nodeName.equalsIgnoreCase(ITEM_SERIAL_NUM)){
						    message.setSerialNum(property.getFirstChild().getNodeValue());
						}else if(nodeName.equalsIgnoreCase(ITEM_CACHE_VER)){
						    message.setCacheVer(Integer.parseInt(property.getFirstChild().getNodeValue()));
						}else if(nodeName.equalsIgnoreCase(ITEM_CACHE_URL)){
	                        message.setCacheUrl(property.getFirstChild().getNodeValue());
						}else if(nodeName.equalsIgnoreCase(ITEM_ZIP_SIZE)){
							message.setZipSize(property.getFirstChild().getNodeValue());
						}else if(nodeName.equalsIgnoreCase(ITEM_HEAD_NEWS)){
							// a12 is the only item field that tolerates an empty element; it
							// stores "" instead of failing.
							if(property.getFirstChild() != null){
								message.setHeadNews(property.getFirstChild().getNodeValue());
							}else{
								message.setHeadNews("");
							}
						}else if(nodeName.equalsIgnoreCase(ITEM_PUB_ID)){
							message.setPubId(property.getFirstChild().getNodeValue());
						}else if(nodeName.equalsIgnoreCase(ITEM_SUB_ID)){
							message.setSubId(property.getFirstChild().getNodeValue());
						}
					}

					this.newsMessages.add(message) ;
				}
			}
			
			// The message class from b1 is overwritten later if a msgclass element with a value
			// child is also present.
			NodeList classIDNodeList = root.getElementsByTagName(CLASS_ID_TAG) ;
			Node classID = classIDNodeList.item(0) ;
			if(classID != null){
				this.messageClass = classID.getFirstChild().getNodeValue() ;
			}
			
			NodeList status = root.getElementsByTagName(STATUS_TAG) ;
			Node statusNode = status.item(0) ;
			// Only the presence of c matters: its text is ignored and status becomes 1, unless
			// update/status below sets it again.
			if(statusNode != null){
				this.updateInfo.setStatus(1) ;
			}
			
			// A uid child of a user element, read later, replaces this d1 value.
			NodeList uIdNodeList = root.getElementsByTagName(UID_TAG) ;
			Node uid = uIdNodeList.item(0) ;
			if(uid != null){
				this.uid = uid.getFirstChild().getNodeValue() ;
			}
			
			NodeList interNl = root.getElementsByTagName(INTERVAL_TAG);
			Node intervalNode = interNl.item(0);
			if(intervalNode != null){
				// Non-numeric text throws NumberFormatException, so the method returns -1, while
				// the items and fields already stored stay in place.
				this.interval = Integer.valueOf(intervalNode.getFirstChild().getNodeValue());
			}
			
			NodeList interSNl = root.getElementsByTagName(INTERVAL_SEED_TAG);
			Node intervalSeedNode = interSNl.item(0);
			if(intervalSeedNode != null){
				this.intervalSeed = Integer.valueOf(intervalSeedNode.getFirstChild().getNodeValue());
			}
			
			NodeList rMdNodeList = root.getElementsByTagName(RECV_MODEL_TAG);
			Node rMdNode = rMdNodeList.item(0);
			if(rMdNode != null){
				this.recvModle = rMdNode.getFirstChild().getNodeValue();
			}
			
			NodeList msgClassNodeList = root.getElementsByTagName(MSGCLASS) ;
			Node msgClassNode = msgClassNodeList.item(0) ;
			// Every value child is visited, so the last one wins when there are several.
			if(msgClassNode != null){
				NodeList childs = msgClassNode.getChildNodes() ;
				for(int i = 0; i < childs.getLength(); i++){
					Node child = childs.item(i) ;
					String nodeName = child.getNodeName() ;
					if(nodeName.equalsIgnoreCase(VALUE)){
						this.messageClass = child.getFirstChild().getNodeValue() ;
					}
				}
			}
			
			NodeList updateInfoNodeList = root.getElementsByTagName(UPDATE) ;
			Node updateInfoNode = updateInfoNodeList.item(0) ;
			if(updateInfoNode != null){
				NodeList childs = updateInfoNode.getChildNodes() ;
				for(int i = 0; i < childs.getLength(); i++){
					Node property = childs.item(i) ;
					String nodeName = property.getNodeName() ;
					// Only element children are matched, so the whitespace between tags in an
					// indented update block is skipped.
					if(property instanceof Element){
						if(nodeName.equalsIgnoreCase(STATUS)){
							this.updateInfo.setStatus(Integer.valueOf(property.getFirstChild().getNodeValue()));
						}else if(nodeName.equalsIgnoreCase(UPGRADE)){
							this.updateInfo.setIsUpgrade(Integer.valueOf(property.getFirstChild().getNodeValue())) ;
						}else if(nodeName.equalsIgnoreCase(UPGRADETYPE)){
							this.updateInfo.setUpgradeType(Integer.valueOf(property.getFirstChild().getNodeValue()));
						}else if(nodeName.equalsIgnoreCase(CONTENT)){
							this.updateInfo.setContent(property.getFirstChild().getNodeValue());
						}else if(nodeName.equalsIgnoreCase(SIZE)){
							this.updateInfo.setSize(Integer.parseInt(property.getFirstChild().getNodeValue()));
						}else if(nodeName.equalsIgnoreCase(UPGRADEURL)){
							this.updateInfo.setDownloadUrl(property.getFirstChild().getNodeValue()) ; 
						}else if(nodeName.equalsIgnoreCase(VERSION)){
							this.updateInfo.setVersion(property.getFirstChild().getNodeValue()) ;
						}
					}
				}
			}
			
			NodeList userNodeList = root.getElementsByTagName(USER) ;
			Node userNode = userNodeList.item(0) ;
			
			// As with msgclass, the last uid child wins; this runs last, so it overrides d1.
			if(userNode != null){
				NodeList childs = userNode.getChildNodes() ;
				for(int i = 0; i < childs.getLength(); i++){
					Node child = childs.item(i) ;
					String nodeName = child.getNodeName() ;
					if(nodeName.equalsIgnoreCase(UID)){
						this.uid = child.getFirstChild().getNodeValue() ;
					}
				}
			}			
		} catch (Exception e) {
			e.printStackTrace() ;
			// Nothing is rolled back: items already appended to newsMessages and fields already
			// set stay visible through the getters.
			rtn = -1;
		}
		return rtn ;
	}
	
	/**
	 * 解析下载版本升级时服务器返回的xml数据
	 */
	public void upgradeInfoParse(){
		//创建一个DocumentBulider的工厂
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance() ;
		disableDoctype(factory) ;
		try {		
			//用builderFactory创建一个DocumentBuilder
			DocumentBuilder builder = factory.newDocumentBuilder() ;
			//生成解析用的StringReader
			StringReader messageReader = new StringReader(sohuMessage);
			//生成解析用的InputSource
			InputSource in = new InputSource(messageReader);
			
			//用builder解析该XML输入流，获得Document实例
			Document dom = builder.parse(in) ;
			Element root = dom.getDocumentElement() ;
			
			// The short-tag update reply is read from the first matching element at any depth; a
			// missing tag leaves that UpdateInfo field as it was.
			Node nv = root.getElementsByTagName(VERSION_TAG).item(0);
			if(nv != null){
				this.updateInfo.setVersion(nv.getFirstChild().getNodeValue()) ;
			}
			
			// Here c supplies the content text, whereas newMessageParse treats the presence of c
			// as status 1.
			nv = root.getElementsByTagName(STATUS_TAG).item(0);
			if(nv != null){
				this.updateInfo.setContent(nv.getFirstChild().getNodeValue()) ;
			}
			
			nv = root.getElementsByTagName(UPGRADE_TYPE_TAG).item(0);
			if(nv != null){
				this.updateInfo.setUpgradeType(Integer.valueOf(nv.getFirstChild().getNodeValue()));
			}
			
			nv = root.getElementsByTagName(DOWNLOAD_URL_TAG).item(0);
			if(nv != null){
				this.updateInfo.setDownloadUrl(nv.getFirstChild().getNodeValue());
			}

			// getElementsByTagName matches whole names only, so "d" does not pick up a d1 element.
			nv = root.getElementsByTagName(PACKAGE_SIZE_TAG).item(0);
			if(nv != null){
				this.updateInfo.setSize(Integer.valueOf(nv.getFirstChild().getNodeValue()));
			}
			
		} catch (Exception e) {
			// Failures are only printed and there is no return value, so callers cannot tell a
			// failed parse from a reply with none of these tags. Fields set before the failure
			// stay.
			e.printStackTrace() ;
		}
	}

	public SmsInfo smsParse(String xml){
		// Works on the xml argument and leaves the parser's fields untouched, so it needs neither
		// constructor's setup.
		SmsInfo sms = null ;
		//创建一个DocumentBulider的工厂
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance() ;
		disableDoctype(factory) ;
		try {		
			//用builderFactory创建一个DocumentBuilder
			DocumentBuilder builder = factory.newDocumentBuilder() ;
			//生成解析用的StringReader
			StringReader messageReader = new StringReader(xml);
			//生成解析用的InputSource
			InputSource in = new InputSource(messageReader);
			
			//用builder解析该XML输入流，获得Document实例
			Document dom = builder.parse(in) ;
			Element root = dom.getDocumentElement() ;
			
			Node nv = root.getElementsByTagName(TYPE).item(0);
			// No type element means null is returned; otherwise an SmsInfo is always returned,
			// even if its fields stay empty.
			if(nv != null){
				sms = new SmsInfo();
				String type = nv.getFirstChild().getNodeValue();
				// Integer.valueOf yields an Integer compared with the int 1, so it is unboxed and
				// compared by value. Type 2 returns an empty SmsInfo. Non-numeric type text
				// throws, and the SmsInfo created above is returned without any fields set.
				if(Integer.valueOf(type) == 1){
					nv = root.getElementsByTagName(MSG_ID).item(0);
					if(nv != null){
						sms.setMsgId(nv.getFirstChild().getNodeValue()) ;
					}
					
					nv = root.getElementsByTagName(MSG_SENDER).item(0);
					if(nv != null){
						sms.setSender(nv.getFirstChild().getNodeValue()) ;
					}
					
					// The first title element anywhere in the document is used, the same tag name
					// that msg items use for their titles.
					nv = root.getElementsByTagName(MSG_TITLE).item(0);
					if(nv != null){
						sms.setSmsTitle(nv.getFirstChild().getNodeValue());
					}
					
					nv = root.getElementsByTagName(CONTENT).item(0);
					if(nv != null){
						sms.setContent(nv.getFirstChild().getNodeValue());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace() ;
		}
		
		// If the document itself fails to parse, this is still null, because the exception comes
		// before any SmsInfo is created.
		return sms;
	}
}
