/*
 * Parses XML from an InputStream or a String into a DOM Document when constructed, and gives
 * subclasses lookups that return the text of the first element with a given tag. Any other kind of
 * input yields an empty "<xml></xml>" document. Parse errors are logged and leave document null
 * instead of throwing, so every lookup must cope with a null document. recycle drops the document,
 * and the document-wide lookups then return "".
 */
package com.sohu.newsclientyouthdigest.inter;

import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.comm.NmsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML数据解析
 */
public abstract class DataParse implements IRecycle{
	/**
	 * log标签
	 */
	static final String TAG = "DataParse";
	/**
	 * 文档对象
	 */
	protected Document document = null;
	
	/**
	 * 解析数据源
	 * @param data 数据源
	 */
	public DataParse(Object data){
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// 禁止加载外部实体
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// 解析器不支持该特性时忽略
			}
			DocumentBuilder dom = factory.newDocumentBuilder();
			if (data instanceof InputStream) {
				document = dom.parse((InputStream)data);
			} else if (data instanceof String) {
				String newStr = (String)data;
				document = dom.parse(new InputSource(new StringReader(newStr)));
				
				// A string without "<root>" is still kept; it is only logged.
				if (!newStr.contains("<root>")) {
					NmsUtils.error(TAG, "document has't root!");
				}
				if(document==null){
					NmsUtils.error(TAG, "document is null,but the get data:[" + newStr+ "]");
				}
				
			}else {
				document=dom.parse(new InputSource(new StringReader("<xml></xml>")));
				ExpressLog.error(TAG,"DataParse_Empty document");
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			ExpressLog.error(TAG,"DataParse_SAXException:" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			ExpressLog.error(TAG,"DataParse_IOException:" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * 按标签在整个文档中查找数据（父节点未使用）
	 * @param parent 父节点
	 * @param tag 元素标签
	 * @return 数据值
	 */
	protected String getNodeValue(Node parent, String tag){
		// The parent argument is not used: the search covers the whole document. For example,
		// "<title>Hi</title>" gives "Hi", and "<title/>" or a missing tag gives "".
		Node node = document == null ? null : document.getElementsByTagName(tag).item(0);
		if (node != null && node.getFirstChild() != null) {
			// If the first child is an element rather than text, DOM returns null as its node
			// value, so this can return null.
			return node.getFirstChild().getNodeValue();	
		}
		return "";
	}
	
	/**
	 * 按标签返回数据
	 * @param tag 标签
	 * @return 数据值
	 */
	protected String getNodeValue(String tag){
		Node node = document == null ? null : document.getElementsByTagName(tag).item(0);
		if (node != null && node.getFirstChild() != null) {
			return node.getFirstChild().getNodeValue();	
		}
		return "";
	}
	
	/**
	 * 返回节点的相关数据
	 * @param parent 父节点
	 * @param element 节点项
	 * @param tag 标签
	 * @return 数据值
	 */
	protected String getNodeValue(Node parent, Element element, String tag){
		// Only the element's descendants are searched; parent is not used, and element must be
		// non-null.
		Node node = element.getElementsByTagName(tag).item(0);
		if (node != null && node.getFirstChild() != null) {
			return node.getFirstChild().getNodeValue();	
		}
		return "";
	}
	
	/**
	 * 返回节点的相关数据
	 * @param element 节点项
	 * @param tag 标签
	 * @return 数据值
	 */
	protected String getNodeValue(Element element, String tag){
		Node node = element.getElementsByTagName(tag).item(0);
		if(node != null && node.getFirstChild() !=null){
			return node.getFirstChild().getNodeValue();
		}
		return "";
	}

	@Override
	public void recycle() {
	    // After this call, the element-based lookups still work on elements already taken from the
	    // document.
	    document = null; 
	}
}
