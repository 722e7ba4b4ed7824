/*
 * Shows one phone-book sub-page in a WebView, loaded from the "telbook_url" intent extra and
 * titled from "telbook_title". Links of the form action:call:<number> dial through
 * UIHelper.callPhone. All other links load inside the same WebView. When a page finishes loading,
 * its URL picks the header text: category pages show the passed title, and list pages show the
 * page's own title and set isListPage. onBack reads that flag to step the WebView back to the
 * category page instead of leaving the screen.
 */
package shiyan.gira.android.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.StringUtils;

/**
 * 
{@link SupperTelListWebActivity} 
* @Description: 超级电话本子页面
 */
public class SupperTelListWebActivity extends BaseActivity {
	
	/**
	 * Set in onCreate and used again by onBack to go back in its history.
	 */
	private WebView mWebView;
	private AppContext appContext;
	private List<String> fontList = null;  //字体大小选项列表
	private int fontSelectPosition = 1; //选择第几项 1=normal
	/**
	 * Read once from the intent and passed straight to loadUrl.
	 */
	private String url;
	/**
	 * Title passed in by the opener; shown on category pages and restored when backing out of a
	 * list page.
	 */
	private String title2 = "";
	/**
	 * Title of the list page last loaded, read from the page itself.
	 */
	private String title3 = "";
	/**
	 * Kept as a field because the page callbacks and onBack change its text after onCreate.
	 */
	private TextView header;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_telbook);
		
		url = getIntent().getStringExtra("telbook_url");
		// A missing extra makes getStringExtra return null, which replaces the empty default.
		title2 = getIntent().getStringExtra("telbook_title");
		
		header = (TextView)findViewById(R.id.tvTitle);
		header.setText(title2);
		
		mWebView = (WebView)findViewById(R.id.webView);
        
		mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Only URLs that start with "action" are checked: "action:call:12345" splits into
				// action, call and 12345, and 12345 is dialed.
				if (url.startsWith("action"))
				{
					String[] params = url.split(":");
					// Needs exactly three parts and a non-empty number; anything else falls
					// through.
					if (params.length ==3 && params[1].equalsIgnoreCase("call")
							&& !StringUtils.isEmpty(params[2]))
					{
						UIHelper.callPhone(SupperTelListWebActivity.this, params[2]);
						return true;
					}
				}
				// Returning false lets the WebView load the URL itself, including action URLs that
				// fail the checks above.
				return false;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Matched by path substring; pages that match neither path keep the current header
				// text.
				if (url.contains("/adapter/phone_book_cate.html"))
				{
					header.setText(title2);
				}else if (url.contains("/adapter/phone_book_list.html"))
				{
					// Read once loading has finished, when the document title is available.
					title3 = view.getTitle();
					header.setText(title3);
					// Tells onBack that the next back should go back inside the WebView.
					isListPage = true;
				}
			}
			
		}); 
		
        mWebView.getSettings().setSupportZoom(true);//设置支持缩放   
        mWebView.getSettings().setDefaultFontSize(15);//字体大小
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);// 启用JS脚本
        
        setWebViewFontSize();//根据用户选择设置字体大小
        
        // Loaded after all settings so the first page is rendered with them.
        mWebView.loadUrl(url);        
	}
	
	/**
	 * 根据用户设置的字体大小，同步webview中的字体大小
	 */
	@SuppressLint("NewApi")
	private void setWebViewFontSize()
	{
		final WebSettings.TextSize t;
		// Same mapping as the index screen: position 1 gives 100 percent.
		int fontSize = (fontSelectPosition + 4) * 20;
        if (Integer.valueOf(Build.VERSION.SDK) >= 14) 
        {
        	mWebView.getSettings().setTextZoom(fontSize);

        }else{
        	switch (fontSize) {          
	        case 80: 
	        	t = WebSettings.TextSize.SMALLER;
	            break;            
	        case 100: 
	        	t = WebSettings.TextSize.NORMAL; 
	            break;            
	        case 120: 
	        	t = WebSettings.TextSize.LARGER; 
	            break;            
	        case 140: 
	        	t = WebSettings.TextSize.LARGEST; 
	        	break;         
	        default: 
	        	t = WebSettings.TextSize.NORMAL; 
	            break; 
	        }  
        	mWebView.getSettings().setTextSize(t);
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Set only when a list page finishes loading, and cleared by onBack.
	 */
	private boolean isListPage = false;
    /**
     * On a list page, goes one step back in the WebView history and restores title2 at once,
     * without waiting for the category page to reload; otherwise the base class handles back.
     */
    @Override
    public void onBack(View view)
    {
    	if (isListPage)
    	{
    		mWebView.goBack();
    		header.setText(title2);
    		isListPage  =false;
    	}else{
    		super.onBack(view);
    	}
    }
}
