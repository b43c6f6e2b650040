package com.sohu.newsclientyouthdigest.comm;

/**
 * Record of one download: source, local path, time, type and an optional related id.
 */
public class CacheEntity {
	/*
	 * 下载资源来源
	 */
	private String cacheSource;
	/*
	 * 下载资源路径
	 */
	private String cachePath;
	/*
	 * 缓存时间
	 */
	private long cacheTime;
	
	/*
	 * 关联的id
	 */
	private String relatedId = null;
	
	/*
	 * 下载类型
	 */
	private String cacheType;
	

	/* 不带资源路径的构造函数 */
	public CacheEntity(String cacheSource, long cacheTime, String relatedId, String cacheType) {
		this.cacheSource = cacheSource;
		this.cacheTime = cacheTime;
		this.relatedId = relatedId;
		this.cacheType = cacheType;
	}
	
	/**
	 * Leaves relatedId null.
	 */
	public CacheEntity(String cacheSource, String cachePath, long cacheTime, String cacheType) {
		this.cacheSource = cacheSource;
		this.cachePath = cachePath;
		this.cacheTime = cacheTime;
		this.cacheType = cacheType;
	}
	
	public CacheEntity(String cacheSource, String cachePath, long cacheTime, String relatedId, String cacheType) {
		this.cacheSource = cacheSource;
		this.cachePath = cachePath;
		this.cacheTime = cacheTime;
		this.relatedId = relatedId;
		this.cacheType = cacheType;
	}
	
	/**
	 * @return the relatedId
	 */
	public String getRelatedId() {
		return relatedId;
	}

	
	/**
	 * @param relatedId the relatedId to set
	 */
	public void setRelatedId(String relatedId) {
		this.relatedId = relatedId;
	}

	/**
	 * @return the cacheSource
	 */
	public String getCacheSource() {
		return cacheSource;
	}

	/**
	 * @param cacheSource the cacheSource to set
	 */
	public void setCacheSource(String cacheSource) {
		this.cacheSource = cacheSource;
	}

	/**
	 * @return the cachePath
	 */
	public String getCachePath() {
		return cachePath;
	}

	/**
	 * @param cachePath the cachePath to set
	 */
	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	/**
	 * @return the cacheTime
	 */
	public long getCacheTime() {
		return cacheTime;
	}

	/**
	 * @param cacheTime the cacheTime to set
	 */
	public void setCacheTime(long cacheTime) {
		this.cacheTime = cacheTime;
	}

	/**
	 * @return the cacheType
	 */
	public String getCacheType() {
		return cacheType;
	}

	/**
	 * @param cacheType the cacheType to set
	 */
	public void setCacheType(String cacheType) {
		this.cacheType = cacheType;
	}
}
