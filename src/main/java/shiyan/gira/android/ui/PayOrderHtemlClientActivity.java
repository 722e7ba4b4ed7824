/*
 * Opens a remote payment page in a WebView for one item, passing the logged-in user's id and the
 * item details from the intent as query parameters. A PreloadFragment covers the container until a
 * page finishes loading, and geolocation requests from the page are forwarded to a prompt.
 */
package shiyan.gira.android.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.umeng.analytics.MobclickAgent;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.AppManager;
import shiyan.gira.android.R;
import shiyan.gira.android.beans.User;
import shiyan.gira.android.utils.DBManager;

public class PayOrderHtemlClientActivity extends BaseFragmentActivity {
	private WebView mWebView;
	private AppContext appContext;
	private String goods_name;
	private String goods_id;
	private String price;
	private PreloadFragment preLoadingFg;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_html_with_local_header);
		appContext = (AppContext) getApplication();
		goods_name = getIntent().getStringExtra("goodsname");
		goods_id = getIntent().getStringExtra("goodsid");
		price = getIntent().getStringExtra("price");
		// -1 when the extra is absent.
		type = getIntent().getIntExtra("type", -1);
		// The login check runs against the inner database before getLoginUser is read below.
		appContext.isLogin(new DBManager(this).openInnerDatabase());
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		preLoadingFg = new PreloadFragment();
		ft.add(R.id.web_container, preLoadingFg)
		.commit();
		mWebView = (WebView) this.findViewById(R.id.webView);
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// The callback is handed on, and the prompt decides whether the page gets location
				// access.
				super.onGeolocationPermissionsShowPrompt(origin, callback);
				// 这里的callback就是需要传回给网页的回调函数
				UIHelper.askGeolocation(PayOrderHtemlClientActivity.this, origin, callback);
			}
		});
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				// The cover is cleared when any page finishes loading, including later
				// navigations.
				preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), 1);
			}
		});
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setDefaultFontSize(15);
		// DOM storage and JavaScript are enabled for the payment page.
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		User localUser = appContext.getLoginUser();
		// Stays 0 when no user is logged in.
		int uid = 0;
		if (localUser != null) {
			uid = localUser.getUid();
		}
		// Only the goods name is URI-encoded. The id, price and type are appended as given, and
		// seller_id is left empty.
		mWebView.loadUrl("https://www.shop.example/pay/index.php?user_id="+uid+"&seller_id=&goods_id="+goods_id+
				"&goodsname="+Uri.encode(goods_name)+"&pay_amount="+price+"&type="+type);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also removes this activity from AppManager's tracking.
		AppManager.getAppManager().finishActivity(this);
	}
	
	public void back(View paramView) {
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pause and resume are passed on to the WebView as well as to the analytics agent.
		mWebView.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();
		MobclickAgent.onPause(this);
	}
}
