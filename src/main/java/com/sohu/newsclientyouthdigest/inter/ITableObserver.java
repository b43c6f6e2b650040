package com.sohu.newsclientyouthdigest.inter;

/**
 * 资源数据表观察接口
 * 
 */
public interface ITableObserver {
	/**
	 * 当表内数据发生变化时被调用
	 */
	abstract void onDataChange();
}
