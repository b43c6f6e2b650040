package com.sohu.newsclientyouthdigest.inter;

/**
 * 资源回收接口
 */
public interface IRecycle {
	/**
	 * 注销
	 */
	void recycle();
}
