/*
 * Extends MySubscribe with two strings and three ints, each exposed through an unchecked getter
 * and setter, plus constants for the subscribed and unsubscribed states.
 */
package com.sohu.newsclientyouthdigest.nui;

public class Subscribe extends MySubscribe {

    public static final int SUBSCRIBE_NO = 0; //用户没有订阅此频道
    public static final int SUBSCRIBE_YES = 1; //用户订阅此频道

    /**
     * The String fields start as null while the int fields start at zero, so getPubType and
     * getPubInfo return null until set.
     */
    private String pubType;
    private int pubSubs = 0;
    private String pubInfo;
    private int isDefault = 0;
    private int isModify = 0;

    /**
     * Leaves every field at its default; values are filled in afterwards through the setters.
     */
    public Subscribe() {
    }

    public String getPubType() {
        return pubType;
    }

    public void setPubType(String pubType) {
        this.pubType = pubType;
    }

    public int getPubSubs() {
        return pubSubs;
    }

    public void setPubSubs(int pubSubs) {
        this.pubSubs = pubSubs;
    }

    public String getPubInfo() {
        return pubInfo;
    }

    public void setPubInfo(String pubInfo) {
        this.pubInfo = pubInfo;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public int getIsModify() {
        return isModify;
    }

    public void setIsModify(int isModify) {
        this.isModify = isModify;
    }
}
