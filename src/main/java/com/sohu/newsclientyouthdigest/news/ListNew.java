/*
 * Adds comment and like counts, kept as strings, to a ListItem; the fields are package-private, so
 * code in this package can read and write them without the accessors.
 */
package com.sohu.newsclientyouthdigest.news;

import com.sohu.newsclientyouthdigest.inter.ListItem;

public class ListNew extends ListItem {
	/*评论数*/
	String plNum;

	/*点赞数*/
	String digNum;

	public String getPlNum() {
		return plNum;
	}

	public void setPlNum(String plNum) {
		this.plNum = plNum;
	}

	public String getDigNum() {
		return digNum;
	}

	public void setDigNum(String digNum) {
		this.digNum = digNum;
	}

}
