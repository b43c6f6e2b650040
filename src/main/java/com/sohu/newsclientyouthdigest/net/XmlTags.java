/*
 * Holds string constants naming XML tags, grouped by topic in the section comments, with no logic
 * of their own. Several constants share one value, so wherever only the string is compared they
 * are interchangeable and cannot be told apart by value.
 */
package com.sohu.newsclientyouthdigest.net;

public class XmlTags {
    // 公共节点
    public static final String TAG_ROOT = "root";
    /**
     * Unlike the other constants this is the full start-tag text, angle brackets included, built
     * from the same name as TAG_ROOT.
     */
    public static final String TAG_ROOT_LABEL = "<root>";

    public static final String TAG_LAST_TERM_LINK = "lastTermLink";

    public static final String TAG_TERMID = "termId";
    public static final String TAG_TERMNAME = "termName";
    public static final String TAG_TERMTIME = "termTime";
    public static final String TAG_NEWSID = "newsId";
    public static final String TAG_IMAGES = "images";
    public static final String TAG_COMMENTNUM = "commentNum";
    public static final String TAG_SHARELINK = "shareLink";
    /**
     * The constant name and its value differ: TAG_TERM_IDS holds "noReadTermIds".
     */
    public static final String TAG_TERM_IDS = "noReadTermIds";
    public static final String TAG_NEXTID = "nextId";
    public static final String TAG_NEXTNAME = "nextName";
    public static final String TAG_PREID = "preId";
    public static final String TAG_PRENAME = "preName";
    public static final String TAG_DIGNUM = "digNum";
    public static final String TAG_STARTID = "startId";
    /**
     * Value is the bare word "default", distinct from TAG_SUB_DEF ("defaultSub") and TAG_DEF_PUSH
     * ("defaultPush").
     */
    public static final String TAG_DEFAULT = "default";
    
    public static final String TAG_MORE = "more";
    /**
     * The version tag is the single letter "v", so a search for it must match the whole tag name,
     * not a substring.
     */
    public static final String TAG_VERSION = "v"; // 版本号
    
	public static final String TAG_UID = "uid";
	
	// 分类信息
	public static final String TAG_CHANNEL = "channel";
	public static final String TAG_NAME = "name";
	public static final String TAG_LINK = "link";
	public static final String TAG_TYPE = "type";
	
	public static final String TAG_CHANNELID = "channelId";
	
	// 文章信息
	public static final String TAG_ARTICLE = "article";
	public static final String TAG_TITLE = "title";
	public static final String TAG_ABSTRACT = "abstract";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_DATE = "date";
	public static final String TAG_TIME = "time";
	public static final String TAG_FROM = "from";
	
	/**
	 * The value is the generic "id"; only the constant's prefix ties it to pictures.
	 */
	public static final String TAG_PIC_ID = "id";
	/**
	 * Same value "title" as TAG_TITLE and TAG_TERM_TITLE, so all three match the same tag.
	 */
	public static final String TAG_PIC_TITLE = "title";
	public static final String TAG_PIC_PIC = "pic";
	
	// 画报系列
	public static final String TAG_PAPERS = "papers";
	public static final String TAG_PAPER = "paper";
	/**
	 * Same value "pic" as TAG_PIC_PIC.
	 */
	public static final String TAG_PIC = "pic";
	public static final String TAG_PHOTOTITLE = "ptitle";
	public static final String TAG_TERM_TITLES = "titles";
	public static final String TAG_TERM_TITLE = "title";
	public static final String TAG_TERM_TYPE = "termType";
	public static final String TAG_TERMZIP = "termZip";
	public static final String TAG_TERMLINK = "termLink";

	// 下载链接
	public static final String TAG_SRC = "src";
	
	/* 订阅相关 */
	public static final String TAG_ADD_SUBS = "addSubscribe";
	public static final String TAG_MY_SUB = "mySub";
	public static final String TAG_PUB_SUBS = "pubSubscribe";
	public static final String TAG_PUB_PUSH = "pubPush";
	public static final String TAG_DEF_PUSH = "defaultPush";
	public static final String TAG_MY_PUSH = "myPush";
	
	public static final String TAG_RE_STAT = "returnStatus";
	public static final String TAG_RE_MSG = "returnMsg";
	public static final String TAG_SUB_ID = "subId";
	public static final String TAG_SUB_DEF = "defaultSub";
	/**
	 * Same value "termName" as TAG_TERMNAME.
	 */
	public static final String TAG_TERM_NAME = "termName";
	public static final String TAG_PUB_ID = "pubId";
	public static final String TAG_PUB_NAME = "pubName";
	public static final String TAG_PUB_TYPE = "pubType";
	public static final String TAG_PUB_INFO = "pubInfo";
	public static final String TAG_PUB_ICON = "pubIcon";
	public static final String TAG_SUB_TYPE = "subType";
	public static final String TAG_NO_READ_COUNT = "noReadCount";
	/**
	 * The publication constants below drop the "pub" prefix in their values: TAG_PUB_UPDATE is
	 * "update" and TAG_PUB_KEY is "key".
	 */
	public static final String TAG_PUB_UPDATE = "update";
	public static final String TAG_PUB_KEY = "key";
	
	/* 封面页标签 */
	public static final String TAG_CONTENT = "content";
	public static final String TAG_IMAGE = "image";
	public static final String TAG_SHARE_CONT = "shareContent";
	public static final String TAG_LIST_PIC = "listPic";
	/**
	 * The value is "grouppic" with a single lowercase p, unlike the constant name.
	 */
	public static final String TAG_GROUPP_PIC = "grouppic";
	public static final String TAG_CTITLE = "coverTitle";
	public static final String TAG_CPIC = "coverPic";
	
	/* 画报标签 */
	public static final String TAG_PHOTO = "photo";
	public static final String TAG_GALLERY = "gallery";
	
	/* 图片宽高 */
	public static final String TAG_WIDTH = "width";
	/**
	 * Referenced by the constant name as spelled, TAG_HEIGTH; its value is "height".
	 */
	public static final String TAG_HEIGTH = "height";
	
	/* 评论标签 */
	public static final String TAG_COMMENT = "comment";
	public static final String TAG_COMMENT_AUTHOR = "author";
	/**
	 * Same value "content" as TAG_CONTENT in the cover-page group.
	 */
	public static final String TAG_COMMENT_CONTENT = "content";
	public static final String TAG_COMMENT_CTIME = "ctime";
}
