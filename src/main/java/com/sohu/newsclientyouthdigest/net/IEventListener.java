/*
 * Callbacks reporting a BaseEntity's completion, failure or progress.
 */
package com.sohu.newsclientyouthdigest.net;

/**  
* @Description: 数据加载事件回调
*/ 
public interface IEventListener {
	void onDataReady(BaseEntity object);

	void onDataError(BaseEntity object);

	void onProgress(BaseEntity object);
}
