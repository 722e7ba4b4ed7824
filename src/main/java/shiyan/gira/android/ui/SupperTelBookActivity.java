/*
 * Shows a bundled HTML index page of phone-book categories in a WebView and opens every link
 * tapped there in a separate list screen through UIHelper.showSupperList, instead of loading it in
 * place. The page's script can also call native code through the object registered as "caller".
 * Its onShowList builds a list URL from Constant.API_PHONEBOOK_LIST with a cate query and opens it
 * in the same way. Zoom, DOM storage, JavaScript and text size are all set before the page is
 * loaded. onResume and onPause report each visible period to Umeng analytics.
 */
package shiyan.gira.android.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;

/**
 * 
{@link SupperTelBookActivity} 
* @Description: 超级电话本
 */
public class SupperTelBookActivity extends BaseFragmentActivity {
	
	/**
	 * Configured fully in onCreate before its only loadUrl call.
	 */
	private WebView mWebView;
	private AppContext appContext;
	private List<String> fontList = null;  //字体大小选项列表
	/**
	 * Only read by setWebViewFontSize, which turns it into a percentage: position 1 gives (1 + 4)
	 * * 20 = 100, the normal size.
	 */
	private int fontSelectPosition = 1; //选择第几项 1=normal
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_telbook);
		
		TextView header = (TextView)findViewById(R.id.tvTitle);
		header.setText("超级电话本");
		
		mWebView = (WebView)findViewById(R.id.webView);
        
		// Returning true stops the WebView from loading the tapped URL itself, so the index page
		// stays on screen and each link opens in a new list screen titled "超级电话本".
		mWebView.setWebViewClient(new WebViewClient() {  
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				UIHelper.showSupperList(SupperTelBookActivity.this, url, "超级电话本");
				return true;
			}
		});
		
        mWebView.getSettings().setSupportZoom(true);//设置支持缩放   
        mWebView.getSettings().setDefaultFontSize(15);//字体大小
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);// 启用JS脚本
        
        setWebViewFontSize();//根据用户选择设置字体大小
        
        //注册原生与JS的交互
        mWebView.addJavascriptInterface(new IOnSupperTelListener() {
			// Called from page script as caller.onShowList(cates, title); cates is appended as
			// given as the cate query value.
			public void onShowList(String cates, String title) {
				UIHelper.showSupperList(SupperTelBookActivity.this, 
						Constant.API_PHONEBOOK_LIST + "?cate="+cates,
						title);
			}
		}, "caller");
        
        // Loaded last, so the client, settings and "caller" bridge are already in place for the
        // first page.
        mWebView.loadUrl("file:///android_asset/phone_book_index.html");        
	}
	
	/**
	 * 根据用户设置的字体大小，同步webview中的字体大小
	 */
	@SuppressLint("NewApi")
	private void setWebViewFontSize()
	{
		// Assigned only on the branch for API levels below 14.
		final WebSettings.TextSize t;
		// Positions 0 to 3 map to 80, 100, 120 and 140 percent.
		int fontSize = (fontSelectPosition + 4) * 20;
        // Build.VERSION.SDK is the API level as a string; from level 14 on, setTextZoom takes the
        // percentage directly.
        if (Integer.valueOf(Build.VERSION.SDK) >= 14) 
        {
        	mWebView.getSettings().setTextZoom(fontSize);

        }else{
        	// Older levels only offer the fixed TextSize steps, so each percentage maps to one
        	// step; anything outside 80 to 140 falls back to NORMAL.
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
	 * Shape of the callback that page script reaches through the "caller" object.
	 */
	interface IOnSupperTelListener
    {
    	void onShowList(String cates,String title);
    }
}
