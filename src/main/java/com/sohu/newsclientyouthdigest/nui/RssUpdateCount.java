/*
 * Holds update data for one subscription: an id, a count and two strings, read and written only
 * through plain getters and setters.
 */
package com.sohu.newsclientyouthdigest.nui;

public class RssUpdateCount {
    /**
     * Empty-string and zero defaults mean the getters return non-null values until a setter stores
     * null.
     */
    private String subId = "";
    private int upCount = 0;
    private String termIds = "";
    private String termLink = "";

    public String getSubId() {
        return subId;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }

    public int getUpCount() {
        return upCount;
    }

    public void setUpCount(int upCount) {
        this.upCount = upCount;
    }

    public String getTermIds() {
        return termIds;
    }

    public void setTermIds(String termIds) {
        this.termIds = termIds;
    }

    public String getTermLink() {
        return termLink;
    }

    public void setTermLink(String termLink) {
        this.termLink = termLink;
    }
}
