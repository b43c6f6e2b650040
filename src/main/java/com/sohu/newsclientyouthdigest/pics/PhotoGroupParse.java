/*
 * Turns the inherited parsed XML document into picture-group objects and writes results through
 * NewsDbAdapter. parse builds a PhotoGroup from top-level values and one Photo per photo element,
 * then saves it. getGroupPic builds the GroupPic list from grouppic elements, which parse does not
 * fill. parseCommentsNum stores fresh comment and dig counts for a given news id. Each method
 * returns null or does nothing when there is no document, and each database write opens a new
 * NewsDbAdapter on the stored Context.
 */
package com.sohu.newsclientyouthdigest.pics;

import android.content.Context;

import com.sohu.newsclientyouthdigest.inter.ExtensionDataParse;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 图片组解析类
 * 
 * 
 */
public class PhotoGroupParse extends ExtensionDataParse {

	Context context = null;
	/**
	 * Stays empty with the two-argument constructor; parse copies it into every Photo.
	 */
	private String cachePath = "";

	public PhotoGroupParse(Context ctx, Object object) {
		super(object);
		context = ctx;
	}

	public PhotoGroupParse(Context ctx, Object object, String path) {
		super(object);
		context = ctx;
		cachePath = path;
	}

	/**
	 * 解析组图信息
	 * 
	 * @return
	 */
	protected PhotoGroup parse() {
		if (null == document) {
			return null;
		}

		PhotoGroup pg = new PhotoGroup();

		pg.setNewsId(getElementValue("newsId"));
		pg.setTermId(getElementValue("termId"));
		pg.setType(getElementValue("type"));
		pg.setTitle(getElementValue("title"));
		pg.setTime(getElementValue("time"));
		pg.setFrom(getElementValue("from"));
		pg.setCommentNum(getElementValue("commentNum"));
		pg.setDigNum(getElementValue("digNum"));
		pg.setNextName(getElementValue("nextName"));
		pg.setNextId(getElementValue("nextId"));
		pg.setPreName(getElementValue("preName"));
		pg.setPreId(getElementValue("preId"));
		pg.setShareContent(getElementValue("shareContent"));

		// 图片列表
		ArrayList<Photo> photos = new ArrayList<Photo>();

		// 获取photo元素
		NodeList photoNodes = document.getElementsByTagName("photo");
		// 获取数目
		int nPhotoNodesLen = photoNodes.getLength();
		// 当前Element
		Element curElement = null;
		// 临时变量
		Photo photo = null;
		// 当前宽度和高度
		int height = 0;
		int width = 0;
		for (int i = 0; i < nPhotoNodesLen; ++i) {
			curElement = ((Element) photoNodes.item(i));
			photo = new Photo();
			height = 0;
			width = 0;
			photo.setPhotoLink(getElementValue(curElement, "pic"));
			photo.setPhotoTitle(getElementValue(curElement, "ptitle"));
			photo.setPhotoAbstract(getElementValue(curElement, "abstract"));
			photo.setPhotoCachePath(cachePath);
			photo.setShareLink(getElementValue(curElement, "shareLink"));

			// Null or blank size text leaves the value at 0; non-numeric text makes
			// Integer.parseInt throw NumberFormatException out of parse.
			String strHeight = getElementValue(curElement, "height");
			if (strHeight != null && !"".equals(strHeight)) {
				height = Integer.parseInt(strHeight);
			}

			String strWidth = getElementValue(curElement, "width");
			if (strWidth != null && !"".equals(strWidth)) {
				width = Integer.parseInt(strWidth);
			}

			double dHeight2Width = 0;
			// 高除以宽得到比值
			if (height != 0 && width != 0) {
				dHeight2Width = ((double) height) / width;
			}
			photo.setHeight2width(dHeight2Width);
			photos.add(photo);
		}
		// Replaces the group's list reference with this newly built list.
		pg.setPhotos(photos);

		// picId为空时存储到数据库
		if (pg.getPicId() != null && !"".equals(pg.getPicId())) {

		} else {
			// Passes the fully built group, photos included, to savePhotos.
			saveToDb(pg);
		}
		return pg;
	}

	/**
	 * 解析更多组图信息
	 * 
	 * @return
	 */
	protected ArrayList<GroupPic> getGroupPic() {
		// Returns null without a document and an empty list when there are no grouppic elements;
		// the id, title and pic children fill the three GroupPic strings.
		if (null != document) {
			// 获取grouppic元素
			NodeList groupPicNodes = document
					.getElementsByTagName("grouppic");
			// 更多组图列表
			ArrayList<GroupPic> groupPic = new ArrayList<GroupPic>();
			// 数目
			int nLen = groupPicNodes.getLength();
			// 当前元素
			Element curElement = null;

			// 临时对象
			GroupPic tmpGroupPic = null;
			// 循环处理
			for (int i = 0; i < nLen; ++i) {
				curElement = ((Element) groupPicNodes.item(i));
				tmpGroupPic = new GroupPic();
				tmpGroupPic.setGroupPicId(getElementValue(curElement, "id"));
				tmpGroupPic
						.setGroupPicTitle(getElementValue(curElement, "title"));
				tmpGroupPic.setGroupPic(getElementValue(curElement, "pic"));
				groupPic.add(tmpGroupPic);
			}

			return groupPic;
		}
		return null;
	}

	/**
	 * 从网络上更新相应的评论,适当的进行存储
	 * 
	 * @param newsId
	 */
	protected void parseCommentsNum(String newsId) {
		if (null != document) {
			// Only newsId, commentNum and digNum are set on this group before it goes to
			// updateCommentsNum; its other strings stay null.
			PhotoGroup pg = new PhotoGroup();
			// 确认新闻是哪一条新闻
			pg.setNewsId(newsId);
			pg.setCommentNum(getElementValue("commentNum"));
			pg.setDigNum(getElementValue("digNum"));
			// 更新数据库中的comment数据
			updateCommentsNum(pg);
		}
	}

	/**
	 * 存储photo信息
	 * 
	 * @return void
	 */
	protected void saveToDb(PhotoGroup pg) {
		// 数据库操作初始化
		NewsDbAdapter dbAdapter = new NewsDbAdapter(context);
		// 存储photoGroup
		dbAdapter.savePhotos(pg);
	}

	/**
	 * 更新数据库中新闻的评论数
	 * 
	 * @param pg
	 * @return void
	 */
	protected void updateCommentsNum(PhotoGroup pg) {
		NewsDbAdapter dbAdapter = new NewsDbAdapter(context);
		dbAdapter.updateCommentsNum(pg);
	}
}
