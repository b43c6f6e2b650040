/*
 * Callbacks for a Sina Weibo request: completed with a Bundle, failed with WeiboException, or
 * cancelled.
 */
package com.sohu.newsclientyouthdigest.weibo;

import android.os.Bundle;

import com.weibo.net.WeiboException;

public interface ISinaWeiboClientListener {
	public void onComplete(Bundle values);
	public void onWeiboException(WeiboException e);
	public void onCancel();
}
