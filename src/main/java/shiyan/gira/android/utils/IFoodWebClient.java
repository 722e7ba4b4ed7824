/*
 * Declares the callbacks a page host implements: the load lifecycle, data handed over as a string,
 * navigation, phone calls and comments.
 */
package shiyan.gira.android.utils;

public interface IFoodWebClient {
	
	void onPageStartLoad();
	
	String onPageLoadData();
	
	void onPageFinished();
	
	void onShowGallery();
	
	
	void onTest(String message);
	
	void onRedirect(String url, int redirectType);
	
	void callPhone();
	
	int onLoadCommentCount();
	
	void onShowComment();
	
	void onShowCommentForm();
}
