/*
 * Declares the callbacks a detail page host implements: the load lifecycle, gallery, redirects,
 * and opening an item by id or a list by URL.
 */
package shiyan.gira.android.utils;

/**
 * 行业资讯新闻详情接口
 */
public interface IIntroWebDetail {
	
	void onPageStartLoad();
	
	String onPageLoadData();
	
	void onPageFinished();
	
	void onShowGallery();
	
	void onRirect(String url, int type);
	
	void onShowInsyDetail(int insyId);
	
	void onShowInsyList(String url);
}
