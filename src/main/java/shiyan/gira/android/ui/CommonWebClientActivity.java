package shiyan.gira.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import shiyan.gira.android.R;

/**
 * Shows an asset page (extra url) titled with extra title, and hands the page the JSON of extra
 * json through the bridge "caller": the page calls onPageStartLoad(), Java answers with
 * javascript:loadComplete(), then the page reads the JSON with onPageLoadData(). onShowMap() opens
 * the map of the JSON's place (name, lon, lat).
 */
public class CommonWebClientActivity extends BaseActivity {

	private WebView mWebView;
	private Handler mHandler;
	private String json;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_web);
		String url = getIntent().getStringExtra("url");
		json = getIntent().getStringExtra("json");
		((TextView) findViewById(R.id.tvTitle)).setText(getIntent().getStringExtra("title"));
		mHandler = getHandler();

		mWebView = (WebView) findViewById(R.id.common_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultFontSize(15);
		mWebView.addJavascriptInterface(new ICommonWebClient() {
			@Override
			public void onPageStartLoad() {
				mHandler.sendEmptyMessage(1);
			}

			@Override
			public String onPageLoadData() {
				return json == null ? "{}" : json;
			}

			@Override
			public void onPageFinished() {
			}

			@Override
			public void onTest(String message) {
				UIHelper.ToastMessage(CommonWebClientActivity.this, message);
			}

			@Override
			public void onShowMap() {
				JSONObject place = JSON.parseObject(json);
				Intent intent = new Intent(CommonWebClientActivity.this, MapActivity.class);
				intent.putExtra("lat", place.getDoubleValue("lat"));
				intent.putExtra("lon", place.getDoubleValue("lon"));
				intent.putExtra("hname", place.getString("name"));
				startActivity(intent);
			}
		}, "caller");
		mWebView.loadUrl(url);
	}

	private Handler getHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					mWebView.loadUrl("javascript:loadComplete();");
				}
			}
		};
	}

	public interface ICommonWebClient {
		public void onPageStartLoad();

		public String onPageLoadData();

		public void onPageFinished();

		public void onTest(String message);

		public void onShowMap();
	}
}
