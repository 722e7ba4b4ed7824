/*
 * Shows a bundled HTML page in a WebView and turns its link clicks and script calls into native
 * screens. Link URLs are split on colons: three parts open the detail screen with a decoded title
 * and an id, two parts open the gallery with an id, and any other URL is left for the WebView to
 * load. A script bridge named "caller" lets the page show a toast, ask for a banner height and
 * launch an external news client. Text zoom follows the app-wide font size from AppContext and is
 * reapplied when the settings screen returns with code 250.
 */
package shiyan.gira.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.AppManager;
import shiyan.gira.android.R;

public class AboutSyActivity extends BaseActivity {
	private AppContext appContext;
	private WebView mWebView;

	private List<String> fontList = null;
	/**
	 * Index into the four zoom steps 0 to 3 (80, 100, 120, 140 percent); it starts at 1 (100) and
	 * keeps its value when the stored size matches no step.
	 */
	private int fontSelectPosition = 1;
	/**
	 * Read by the bridge's onLoadHeight to size the page banner from the screen width.
	 */
	private DisplayMetrics outmetrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_intro);
		appContext = (AppContext) getApplication();
		outmetrics = this.getResources().getDisplayMetrics();
		// initView reads appContext for the font size, so the cast above must come first.
		initView();
		getInSy();
	}

	private void initView() {
		// Must run before setWebViewFontSize below so the first zoom uses the stored size and not
		// the default position.
		this.getFontSize();

		TextView titleTv = (TextView) this.findViewById(R.id.tvTitle);
		titleTv.setText("\u8d70\u8fdb\u5341\u5830");

		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setDefaultFontSize(15);
		this.setWebViewFontSize();

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean flag = true;

				// For example "d:Title%20A:12" gives three parts and opens the detail screen with
				// "Title A" and "12", while "g:5" gives two parts and opens the gallery for "5".
				String[] params = url.split(":");

				if (params.length == 3)
					// 跳转至某一界面
					showDetail(URLDecoder.decode(params[1]), params[2]);
				else if (params.length == 2)
					// 跳转至某一界面
					showGallery(params[1]);
				else
					flag = false;

				// True tells the WebView the URL was handled here so it is not loaded; false lets
				// the WebView load it itself.
				return flag;
			}

			public void onPageFinished(WebView view, String url) {
			}
		});

		mWebView.getSettings().setJavaScriptEnabled(true);
		// 加入test方法
		mWebView.addJavascriptInterface(new SimpleWebListener() {
			@Override
			public void onTest(String msg) {
				UIHelper.ToastMessage(AboutSyActivity.this, msg);
			}

			@Override
			public int onLoadHeight() {
				// Integer math runs first, then the division by density gives a height in dp:
				// width 720 and density 2.0 give 720*244/640 = 274, then 274/2.0 = 137; 140 is the
				// fallback when metrics are missing.
				return outmetrics != null ? (int) (outmetrics.widthPixels * 244 / 640 / outmetrics.density) : 140;
			}

			@Override
			public void onStartClient() {
				onStartNewsClient();
			}

		}, "caller");

		mWebView.loadUrl("file:///android_asset/syjs_index.html");
	}

	public interface SimpleWebListener {
		public void onTest(String msg);

		public int onLoadHeight();

		public void onStartClient();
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also drops this activity from the app's own activity stack.
		AppManager.getAppManager().finishActivity(this);
	}

	// 启动外部新闻客户端，未安装时提示下载
	private void onStartNewsClient() {
		// If the client package is installed it is started through its explicit launch component;
		// otherwise a dialog offers to download its package.
		if (UIHelper.isAvilible(this, "com.im.zhsy")) {
			Intent intent = new Intent();
			ComponentName cn = new ComponentName("com.im.zhsy", "com.im.zhsy.AppStart");
			intent.setComponent(cn);
			startActivity(intent);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle("\u4e0b\u8f7d\u63d0\u793a");
			builder.setMessage("\u5341\u5830\u65b0\u95fb\u5ba2\u6237\u7aef\u5c1a\u672a\u5b89\u88c5\uff0c\u662f\u5426\u4e0b\u8f7d\u5b89\u88c5\uff1f");
			builder.setPositiveButton("\u4e0b\u8f7d", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 下载安装包
					Uri uri = Uri.parse("http://app.newsclient.example/appapi/zhsy.apk");
					// ACTION_VIEW on the package URL hands the download to whatever app handles
					// that link.
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}

			});
			builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	@SuppressLint("NewApi")
	private void setWebViewFontSize() {
		// Maps position 0..3 to 80, 100, 120 or 140; for example position 2 gives (2+4)*20 = 120.
		int fontSize = (fontSelectPosition + 4) * 20;

		// From API 14 the percentage is applied directly; older versions only take the four
		// TextSize steps, and any other value falls back to NORMAL.
		if (Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			mWebView.getSettings().setTextZoom(fontSize);
		else {
			WebSettings.TextSize textSize;
			switch (fontSize) {
			case 80:
				textSize = WebSettings.TextSize.SMALLER;
				break;
			case 100:
				textSize = WebSettings.TextSize.NORMAL;
				break;
			case 120:
				textSize = WebSettings.TextSize.LARGER;
				break;
			case 140:
				textSize = WebSettings.TextSize.LARGEST;
				break;
			default:
				textSize = WebSettings.TextSize.NORMAL;
			}
			mWebView.getSettings().setTextSize(textSize);
		}
	}

	private void showDetail(String title, String id) {
		Intent intent = new Intent(this, AboutSyWebDetailActivity.class);
		intent.putExtra("block_title", title);
		intent.putExtra("block_id", id);
		startActivity(intent);
	}

	private void showGallery(String id) {
		Intent intent = new Intent(this, AboutSyGalleryActivity.class);
		intent.putExtra("block_id", id);
		startActivity(intent);
	}

	public void onSetting(View view) {
		Intent _intent = new Intent(this, SettingActivity.class);
		// Request code 250 is the one onActivityResult checks for.
		startActivityForResult(_intent, 250);
	}

	private void getFontSize() {
		if (fontList != null)
			fontList = Arrays.asList(getResources().getStringArray(R.array.app_font_size));

		// Turns the stored percentage back into a position, so 120 gives 2; an unmatched value
		// leaves the previous position in place.
		switch (appContext.getFontSize()) {
		case 80:
			fontSelectPosition = 0;
			break;
		case 100:
			fontSelectPosition = 1;
			break;
		case 120:
			fontSelectPosition = 2;
			break;
		case 140:
			fontSelectPosition = 3;
			break;
		default:
			break;
		}
	}

	private void getInSy() {
		// Runs on a worker thread so the main thread is not blocked; the result is not used by
		// this screen.
		new Thread() {
			public void run() {
				try {
					((AppContext) getApplication()).getInSy();
				} catch (Exception e) {
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Zoom is refreshed only when settings both was started with 250 and returns 250.
		if (requestCode == 250 && resultCode == 250) {
			this.getFontSize();
			this.setWebViewFontSize();
		}
	}
}
