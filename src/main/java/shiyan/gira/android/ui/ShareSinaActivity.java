/*
 * Shares a link to a microblog service through a WebView: onCreate reads the link, the title and
 * the service type from the launching intent, builds that service's share page address and loads
 * it. The WebView client watches each navigation. Once the page moves to an address that begins
 * with the shared link, it sets result code 200 and finishes the activity.
 */
package shiyan.gira.android.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import shiyan.gira.android.AppManager;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.HttpClientHelper;

@SuppressLint("SetJavaScriptEnabled")
public class ShareSinaActivity extends BaseActivity {
	private WebView mWebView;
	private String share_url;
	private String share_title;
	private int share_type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sina_share);

		Intent intent = getIntent();
		share_url = intent.getStringExtra("share_url");
		share_title = intent.getStringExtra("share_title");
		// The default -1 stands for a missing type; it matches neither branch below, so requestUrl
		// keeps its initial value.
		share_type = intent.getIntExtra("share_type", -1);

		String requestUrl = "";
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false for any other address lets the WebView load it itself.
				boolean handled = false;
				if (url.startsWith(share_url)) {
					ShareSinaActivity.this.setResult(200);
					ShareSinaActivity.this.finish();
					handled = true;
				}
				return handled;
			}
		});

		mWebView.getSettings().setJavaScriptEnabled(true);
		// Each service has its own share endpoint; the Sina branch builds its query from a
		// parameter map.
		if (share_type == Constant.SHARE_SINA_WB) {
			try {
				HashMap<String, Object> params = new HashMap<String, Object>();
				// _MakeURL URL-encodes the title and link as it builds the query string.
				String baseUrl = "http://service.weibo.com/share/share.php";
				params.put("title", share_title);
				params.put("url", share_url);
				requestUrl = HttpClientHelper._MakeURL(baseUrl, params);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (share_type == Constant.SHARE_TENCENT_WB) {
			requestUrl = "http://share.v.t.qq.com/index.php?c=share&a=index&url="
					+ share_url
					+ "&title="
					+ share_title
					+ "&appkey=YOUR_QQ_APP_KEY";
		}
		mWebView.loadUrl(requestUrl);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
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
}
