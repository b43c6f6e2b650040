package com.sohu.newsclientyouthdigest.bean;

import android.content.Context;
import android.os.Build;

import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.util.CountManager;
import com.sohu.newsclientyouthdigest.util.PersonalPreference;
import com.sohu.newsclientyouthdigest.util.Utility;

import java.io.Serializable;

/**
 * Handset and client fields, serialized into a query string by toString(Context); string fields
 * default to "" so unset ones concatenate as empty.
 */
public class HandsetInfo implements Serializable{
	
	private static final long serialVersionUID = 3010888188775076709L;
	
	/**
	 * 协议版本req	M	String	String协议版本号
	 */
	private String protocolVersion = "";
	/**
	 * 客户端编号 clientID	M	String	String	
	 */
	private String clientID = "";
	/**
	 * 客户端版本号	version	M	String	String	
	 */
	private String version = "";
	/**
	 * 客户端平台	platformName	M	String	String	
	 */
	private String platformName = "";
	/**
	 * 客户端平台版本	platformVersion	M	String	String	
	 */
	private String platformVersion = "";
	/**
	 * 网络运营商ID	operatorID	M	String	String
	 */
	private String operatorID = "";
	/**
	 * 通道ID	channel	M	String	String
	 */
	private String channel = "";
	/**
	 * 设备号	imei	M	String	String	
	 */
	private String imei = "";
	/**
	 * imsi	imsi	M	String	String	
	 */
	private String imsi = "";
	/**
	 * 行政区域标识id	areaID	M	String	String	
	 */
	private String areaID = "";
	/**
	 * 基站标识id	baseStationID	M	String	String	
	 */
	private String baseStationID = "";
	/**
	 * sohu passport
	 */
	private String passport = "";
	/**
	 * buildID
	 */
	private String buildID = "";
	
	
	/**
	 * 屏幕宽度
	 */
	private int width;
	/**
	 * 屏幕高度
	 */
	private int height;
	/**
	 * model
	 */
	private String model;
	
	public HandsetInfo() {

	}
	
	/**
	 * 协议版本号
	 */
	public String getProtocolVersion() {
		return protocolVersion;
	}
	/**
	 * 协议版本号 
	 * @param protocolVersion
	 */
	public void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}
	/**
	 * 客户端编号
	 * @return
	 */
	public String getClientID() {
		return clientID;
	}
	/**
	 * 客户端编号
	 * @param clientID
	 */
	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
	/**
	 * 获取设备号
	 * @return
	 */
	public String getImei() {
		return imei;
	}
	/**
	 * 设置设备号
	 * @param imei
	 */
	public void setImei(String imei) {
		this.imei = imei;
	}
	/**
	 * 获取imsi
	 * @return
	 */
	public String getImsi() {
		return imsi;
	}
	/**
	 * 设置imsi
	 * @param imsi
	 */
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}
	/**
	 * 获取运营商ID
	 * @return
	 */
	public String getOperatorID() {
		return operatorID;
	}
	/**
	 * 设置运营商ID
	 * @param operatorID
	 */
	public void setOperatorID(String operatorID) {
		this.operatorID = operatorID;
	}
	
	/**
	 * get buildID
	 * @return
	 */
	public String getBuildID() {
		return this.buildID;
	}
	/**
	 * 设置buildID
	 * @param buildID
	 */
	public void setBuildID(String buildID) {
		this.buildID = buildID;
	}
	
	/**
	 * 获取客户端平台版本
	 * @return
	 */
	public String getPlatformVersion() {
		return platformVersion;
	}
	/**
	 * 设置客户端平台版本
	 * @param platformVersion
	 */
	public void setPlatformVersion(String platformVersion) {
		this.platformVersion = platformVersion;
	}
	/**
	 * 获取行政区域标识id
	 * @return
	 */
	public String getAreaID() {
		return areaID;
	}
	/**
	 * 设置行政区域标识id
	 * @param areaID
	 */
	public void setAreaID(String areaID) {
		this.areaID = areaID;
	}
	/**
	 * 获取客户端版本号
	 * @return
	 */
	public String getVersion() {
		return version;
	}
	/**
	 * 设置客户端版本号
	 * @param version
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	/**
	 * 获取客户端平台
	 * @return
	 */
	public String getPlatformName() {
		return platformName;
	}
	/**
	 * 设置客户端平台
	 * @param platform
	 */
	public void setPlatformName(String platform) {
		this.platformName = platform;
	}
	/**
	 * 获取通道ID
	 * @return
	 */
	public String getChannel() {
		return channel;
	}
	/**
	 * 设置通道ID
	 * @param channel
	 */
	public void setChannel(String channel) {
		this.channel = channel;
	}
	
	/**
	 * 获取屏幕宽
	 * @return
	 */
	public int getWidth() {
		return width;
	}
	/**
	 * 设置屏幕宽
	 * @param width
	 */
	public void setWidth(int width) {
		this.width = width;
	}
	/**
	 * 获取屏幕高
	 * @return
	 */
	public int getHeight() {
		return height;
	}
	/**
	 * 设置屏幕高
	 * @param height
	 */
	public void setHeight(int height) {
		this.height = height;
	}
	/**
	 * 获取机型，品牌
	 * @return
	 */
	public String getModel() {
		return model;
	}
	/**
	 * 设置机型，品牌
	 * @param mode
	 */
	public void setModel(String mode) {
		this.model = mode;
	}
	public void storeSystemInfo(){
		
	}
	/**
	 * Maps null to "" so the query never carries the literal text "null"; not applied to every
	 * field below.
	 */
	public String isNull(String data) {
		return data == null ? "" : data;
	}
	/**
	 * 获取基站标识id
	 * @return
	 */
	public String getBaseStationID() {
		return baseStationID;
	}
	/**
	 * 设置基站标识id
	 * @param baseStationID
	 */
	public void setBaseStationID(String baseStationID) {
		this.baseStationID = baseStationID;
	}
	/**
	 * Builds "a=..&b=..&..." in a fixed order; keys are single letters, so reordering or renaming
	 * changes what the receiver reads.
	 */
	public String toString(Context context) {
		String paraA = "a=" + protocolVersion;
		String paraB = "b=" + clientID;
		String paraC = "c=" + imei;
		String paraD = "d=" + isNull(imsi);
		String paraE = "e=" + version;
		String paraF = "f=" + platformName;
		String paraG = "g=" + platformVersion;
		// Screen size as width x height, e.g. 480 and 800 give "h=480x800"; unset sizes give
		// "h=0x0".
		String paraH = "h=" + width + "x" + height;
		String paraI = "i="+  isNull(model);
		// The channel comes from Utility on each call, not from the channel field.
		String paraJ = "j=" + Utility.getChannelNum(context);
		String paraK = "k=" + isNull(operatorID);
		String paraL = "l=" + isNull(areaID);
		String paraM = "m=" + isNull(baseStationID);
		String paraN = "n=" + isNull(passport);
		String paraO = "o=" + buildID;
		// The p key is always sent with an empty value.
		String paraP = "p=";
		
		StringBuffer tempSb = new StringBuffer();
		
		tempSb.append(paraA);
		tempSb.append("&");
		tempSb.append(paraB);
		tempSb.append("&");
		tempSb.append(paraC);
		tempSb.append("&");
		tempSb.append(paraD);
		tempSb.append("&");
		tempSb.append(paraE);
		tempSb.append("&");
		tempSb.append(paraF);
		tempSb.append("&");
		tempSb.append(paraG);
		tempSb.append("&");
		tempSb.append(paraH);
		tempSb.append("&");
		tempSb.append(paraI);
		tempSb.append("&");
		tempSb.append(paraJ);
		
		String currentChannel = Utility.getChannelNum(context);
		// The s parameter is inserted only for channels starting with 5 or 6, between j and k;
		// other channels omit it entirely.
		if (currentChannel.startsWith("5") || currentChannel.startsWith("6")) {
			tempSb.append("&s=");
			tempSb.append(CountManager.getInstance(context.getApplicationContext()).isNetworkActived() ? 1 : 0);
		}
		
		tempSb.append("&");
		tempSb.append(paraK);
		tempSb.append("&");
		tempSb.append(paraL);
		tempSb.append("&");
		tempSb.append(paraM);
		tempSb.append("&");
		tempSb.append(paraN);
		tempSb.append("&");
		tempSb.append(paraO);
		tempSb.append("&");
		tempSb.append(paraP);
		
		String paraU = "u=" +context.getString(R.string.productID);
		tempSb.append("&");
		tempSb.append(paraU);
		
		tempSb.append("&q=");
		tempSb.append(PersonalPreference.getInstance(context).getCurrentNetType());
		
		//参数y 安装手机的品牌
		String phoneProduct = Build.MANUFACTURER;
		// y is appended only when the manufacturer is non-empty, so it can be absent.
		if (phoneProduct != null && !"".equals(phoneProduct)) {
			tempSb.append("&y=").append(phoneProduct);
		}
		

		return tempSb.toString();
	}
}
