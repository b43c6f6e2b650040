/*
 * Holds the settings and result of one load request: a URL, a cache location, a result object, and
 * integer codes for type, status and operation, plus a string index. The constructor sets only the
 * type, so every other field keeps its initial value (null, -1 or "") until its setter is called.
 * The nested classes group the constant codes by the field they are named after, and EntityParams
 * carries the same settings as public fields. recycle releases the URL and result object but keeps
 * everything else.
 */
package com.sohu.newsclientyouthdigest.net;

import com.sohu.newsclientyouthdigest.inter.IRecycle;

/**  
* @Description: 基础的下载实体
*/
public class BaseEntity implements IRecycle {

	// Cache File
	private String cachePath = null;
	/**
	 * The cache base path, file name and full path are stored independently, so setting the base
	 * path and file name does not update cachePath.
	 */
	private String cacheBasePath = null;
	private String cacheFileName = null;
	// proc params
	private String baseUrl = null;
	private Object object = null;
	private int entityType = -1;
	/**
	 * Starts at -1, the same value as EntityStatus.ERROR rather than UNINIT (-1000), until
	 * setEntityStatus is called.
	 */
	private int entityStatus = -1;
	private String entityIndex = "";
	private int entityOptType = -1;

	public BaseEntity(int entityType) {
		this.entityType = entityType;
	}

	public String getCacheFileName() {
		return cacheFileName;
	}

	public void setCacheFileName(String cacheFileName) {
		this.cacheFileName = cacheFileName;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public int getEntityType() {
		return entityType;
	}

	public void setEntityType(int entityType) {
		this.entityType = entityType;
	}

	public int getEntityStatus() {
		return entityStatus;
	}

	public void setEntityStatus(int status) {
		entityStatus = status;
	}

	public String getEntityIndex() {
		return entityIndex;
	}

	public void setEntityIndex(String index) {
		entityIndex = index;
	}

	public int getEntityOperationType() {
		return entityOptType;
	}

	public void setEntityOperationType(int type) {
		entityOptType = type;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public String getCacheBasePath() {
		return cacheBasePath;
	}

	public void setCacheBasePath(String cacheBasePath) {
		this.cacheBasePath = cacheBasePath;
	}

	public static class EntityType {
		public final static int TYPE_STRING = 0x000;
		public final static int TYPE_XML = 0x001;
		public final static int TYPE_JSON = 0x002;
		public final static int TYPE_IMG = 0x003;

		public final static int TYPE_FILE = 0x004;
	}

	public static class EntityStatus {
		public final static int UNINIT = -1000;
		public final static int UNKNOWN = -1001;
		public final static int ERROR = -1;

		public final static int FINISHED = 1000;
		public final static int PAUSED = 1001;
		public final static int CANCELED = 1002;
		public final static int ONGOING = 1003;
	}

	/**
	 * Codes come in blocks of ten by group: 0x00A (10), 0x014 (20), 0x01E (30) and 0x028 (40),
	 * with consecutive values inside each block.
	 */
	public static class EntityOptType {
		// FA General
		public final static int OPT_TYPE_ONE = 0x00A;
		public final static int OPT_TYPE_TWO = 0x00B;

		// FB Subscribe Related
		public final static int OPT_SUBSCRIBEFRESH = 0x014;
		public final static int OPT_SUBSCRIBECHANGE = 0x015;
		public final static int OPT_PUSHCHANGE = 0x016;

		// FC Comment
		public final static int OPT_COMMENT_MORE = 0x01E;
		public final static int OPT_COMMENT_COUNT = 0x01F;
		public final static int OPT_COMMENT_REFRESH = 0x020;
		public final static int OPT_COMMENT_DELIVER = 0x021;
		public final static int OPT_COMMENT_GET_ADVICE = 0x022;

		// FD 反馈/更改背景
		public final static int OPT_FEEDBACK_COMMIT = 0x028;
		public final static int OPT_PIC = 0x029;
		public final static int OPT_PIC_ADVICE = 0x02A;
	}

	/**
	 * Only public fields with no constructor or methods; nothing in this class fills or reads it.
	 */
	public static class EntityParams {
		public int type;
		public String url;
		public String index;
		public int optType;
		public String cacheBasePath;
		public String cachePath;
		public String cacheFileName;
	}

	@Override
	public void recycle() {
		// Only the URL and payload are cleared; the cache paths, type, status, index and operation
		// code keep their values after recycling.
		baseUrl = null;
		object = null;
	}
}
