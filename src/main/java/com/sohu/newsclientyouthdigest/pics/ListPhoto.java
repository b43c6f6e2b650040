/*
 * Adds a picture link string to the fields inherited from ListItem.
 */
package com.sohu.newsclientyouthdigest.pics;

import com.sohu.newsclientyouthdigest.inter.ListItem;

/**
 * 图片列表类
 * 
 */
public class ListPhoto extends ListItem {
	// 图片链接
	String pic;

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}
}
