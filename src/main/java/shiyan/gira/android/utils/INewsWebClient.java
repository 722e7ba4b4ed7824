/*
 * Declares callbacks for loading a page and its comments, plus redirects. The int constants are
 * interface fields, so they are implicitly static and final.
 */
package shiyan.gira.android.utils;

public interface INewsWebClient {
	int INNER_NEWS = 0;
	int ADS = 2;
	int OUTTER_URL = 1;
	
	void onPageStartLoad();
	
	String onPageLoadData();
	
	void onPageFinished();
	
	
	void onCommentStartLoad();
	
	String onCommentLoadData();

	void onCommentReload();
	
	void onRirect(String url, int type);
	
	void onTest(String message);
}
