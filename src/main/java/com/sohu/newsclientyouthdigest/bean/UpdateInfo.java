/*
 * Carries upgrade data from the parser to whoever stores it. status gates the rest: NewsService
 * copies version, content, type, size and download URL into preferences only when status is 1.
 */
package com.sohu.newsclientyouthdigest.bean;

/**
 * 客户端升级信息，由 XMLParser 解析（newMessageParse 的 update 节点、upgradeInfoParse）
 */
public class UpdateInfo {
	/** 是否有升级信息 */
	private int status;
	private int isUpgrade;
	/** 升级类型：强制或可选 */
	private int upgradeType;
	/** 升级说明 */
	private String content;
	/** 安装包大小 */
	private int size;
	/** 安装包下载地址 */
	private String downloadUrl;
	private String version;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setIsUpgrade(int isUpgrade) {
		this.isUpgrade = isUpgrade;
	}

	public int getUpgradeType() {
		return upgradeType;
	}

	public void setUpgradeType(int upgradeType) {
		this.upgradeType = upgradeType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * A null URL tells NewsService to ask the upgrade host for the full upgrade info before saving
	 * it.
	 */
	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
