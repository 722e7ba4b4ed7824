/*
 * The intent extras are read only in onCreate, so a subclass must put ads_url and ads_title on the
 * intent before calling super.onCreate. mWebView is shared by onCreate and onKeyDown. The history
 * that onKeyDown walks back through exists because the client keeps every link inside this view.
 */
package shiyan.gira.android.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import shiyan.gira.android.R;
import shiyan.gira.android.utils.StringUtils;

/**
 * 广告页: the page of extra ads_url in a WebView, titled ads_title. Links open in the same WebView;
 * back goes back through the pages, then closes.
 */
public class AdsActivity extends BaseActivity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ads);
		String url = getIntent().getStringExtra("ads_url");
		String title = getIntent().getStringExtra("ads_title");
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(StringUtils.isEmpty(title) ? "详细信息" : title);
		mWebView = (WebView) findViewById(R.id.ads_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Returning true after loading the url marks the navigation as handled, so the
				// system does not hand the link to another app.
				return true;
			}
		});
		// A missing or blank url loads nothing, leaving an empty WebView under the title.
		if (!StringUtils.isEmpty(url)) {
			mWebView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
