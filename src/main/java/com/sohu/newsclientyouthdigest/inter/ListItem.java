/*
 * Base for list entries; subclasses read the protected title directly.
 */
package com.sohu.newsclientyouthdigest.inter;

/**
 * 列表项基类（新闻列表 ListNew、图片列表 ListPhoto）
 */
public abstract class ListItem {
	// 标题
	protected String title;

	public void setTitle(String title) {
		this.title = title;
	}
}
