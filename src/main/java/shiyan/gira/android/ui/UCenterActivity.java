/*
 * Opens the server's user centre page only when AppContext reports a login against the inner
 * database. Otherwise it shows a toast, opens the login form and finishes before any WebView
 * setup. The page URL carries the uid and the percent-encoded token.
 */
package shiyan.gira.android.ui;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.beans.User;
import shiyan.gira.android.utils.DBManager;

/**
 * 用户中心: the server's user centre page for the logged-in user (uid and token as query
 * parameters). Without a login it asks for one and closes.
 */
public class UCenterActivity extends BaseActivity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ucenter);
		((TextView) findViewById(R.id.tvTitle)).setText("用户中心");
		AppContext appContext = (AppContext) getApplication();
		User user = null;
		if (appContext.isLogin(new DBManager(this).openInnerDatabase())) {
			user = appContext.getLoginUser();
		}
		if (user == null) {
			UIHelper.ToastMessage(this, "请先登录");
			UIHelper.showLoginForm(this);
			finish();
			// finish() does not end onCreate, so without this return the code would go on to use
			// the null user.
			return;
		}
		mWebView = (WebView) findViewById(R.id.ucenter_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// A null token is sent as an empty parameter. For example, uid 42 with token "a b" gives
		// "?uid=42&token=a%20b".
		mWebView.loadUrl(Constant.API_UCENTER_WEB_URL + "?uid=" + user.getUid() + "&token="
				+ Uri.encode(user.getToken() == null ? "" : user.getToken()));
	}
}
