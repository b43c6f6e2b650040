/*
 * Holds three integer provider codes, 0 through 2.
 */
package com.sohu.newsclientyouthdigest.weibo;

public class WeiboProvider {
	public static final int BLOG_SINA = 0;
	public static final int BLOG_SOHU = 1;
	public static final int BLOG_TECENT = 2;
}
