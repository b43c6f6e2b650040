/*
 * Adds lookups like DataParse's that trim surrounding whitespace from the first matching element's
 * text and return "" when the tag is missing or empty.
 */
package com.sohu.newsclientyouthdigest.inter;

import org.w3c.dom.Element;

public class ExtensionDataParse extends DataParse {

	public ExtensionDataParse(Object data) {
		super(data);
	}
	
	public String getElementValue(String tag){
		// Guards against a null document; the Element overload below needs a non-null element.
		if(document != null && (document.getElementsByTagName(tag).item(0) != null)){
			if (document.getElementsByTagName(tag).item(0).getFirstChild() != null) {
				// For example, "<id>  42 </id>" gives "42".
				return document.getElementsByTagName(tag).item(0).getFirstChild().getNodeValue().trim();	
			}
		}
		return "";
	}
	
	public String getElementValue(Element element, String tag){
		if(element.getElementsByTagName(tag).item(0) != null){
			if (element.getElementsByTagName(tag).item(0).getFirstChild() != null) {
				return element.getElementsByTagName(tag).item(0).getFirstChild().getNodeValue().trim();	
			}
		}
		return "";
	}
}
