/*
 * Hosts a WebView that loads the URL from the launching Intent and intercepts links starting with
 * "action", splitting them on colons and dispatching on the Intent's integer type to native work.
 * That work includes phone calls, opening further pages through UIHelper.showCommonHtml, timed
 * message dialogs, toasts, news-detail screens and choice dialogs whose picks go back to the page
 * as javascript: URLs. A PreloadFragment covers the web container until onPageFinished switches it
 * to success. onCreate maps the app's font setting to fontSelectPosition, and setWebViewFontSize
 * reads it. Dialogs are built lazily on first use and reused afterwards.
 */
package shiyan.gira.android.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import shiyan.gira.android.AppConfig;
import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.AppManager;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.FilterSortDialog;
import shiyan.gira.android.widget.FilterTypeDialog;
import shiyan.gira.android.widget.LoadingDialog;

public class CommonHtmlClientActivity extends BaseFragmentActivity {

	private WebView mWebView;
	/**
	 * Index 0 to 3, set in onCreate from the app font setting and turned into a zoom percentage by
	 * setWebViewFontSize; it stays 1 if the setting matches no case.
	 */
	private int fontSelectPosition = 1;// 默认正常(1)

	/**
	 * Shared by the hotel and ticket alert branches and built once, so the boolean of the first
	 * alert decides the dialog for all later ones.
	 */
	private LoadingDialog loading;

	/**
	 * Filled once when the travel dialog is first built; the dialog's OK listener reads the picked
	 * entry back by position.
	 */
	private List<String> travelDates = new ArrayList<String>();
	private String url;
	private int type;
	private AppContext appContext;

	private PreloadFragment preLoadingFg;
	private static final String BASE_URL = Constant.HOST2 + "/api/hotel/";

	private FilterSortDialog nightDialog; // 保留时间选择对话框
	private FilterSortDialog travelDialog; // 出行日期对话框
	private FilterTypeDialog roomDialog; // 房间数目对话框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// type falls back to -1 when the extra is absent, which reaches the default branch, so no
		// action link is handled natively.
		url = this.getIntent().getStringExtra("url");
		type = this.getIntent().getIntExtra("type", -1);

		setContentView(R.layout.activity_html_with_local_header);

		appContext = (AppContext) getApplication();
		// 使用静态Fragment动态加载的方式实现预加载布局显示
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		preLoadingFg = new PreloadFragment();
		// Added before the WebView starts loading so the preload layout shows first;
		// onPageFinished moves it to LOAD_SUCCESS.
		transaction.add(R.id.web_container, preLoadingFg).commit();

		// No default case, so an unmatched font setting leaves the initial value 1.
		switch (appContext.getFontSize()) {
		case AppConfig.FONT_SMALL:
			fontSelectPosition = 0;
			break;
		case AppConfig.FONT_NORMAL:
			fontSelectPosition = 1;
			break;
		case AppConfig.FONT_BIG:
			fontSelectPosition = 2;
			break;
		case AppConfig.FONT_BIGGEST:
			fontSelectPosition = 3;
			break;
		}

		mWebView = (WebView) findViewById(R.id.webView);// 实例化WebView对象
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				super.onGeolocationPermissionsShowPrompt(origin, callback);
				// The callback is passed on so the user's answer, not this client, grants or
				// refuses location to the origin.
				UIHelper.askGeolocation(CommonHtmlClientActivity.this, origin, callback);
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (url.startsWith("action")) {// 协议头
					// Segments cannot contain a raw colon, and split drops trailing empties:
					// "action:call:123" gives three parts, while "action:call:" gives only two and
					// matches no call branch.
					String[] params = url.split(":");
					
					// The hotel, ticket and ADS_ZT cases return from inside the switch, except a
					// few hotel paths that also end in false. Ticket and ZT can break out to the
					// shared htmldetail check below.
					switch (type) {

					case Constant.COMMON_HTML_TYPE_HOTEL:
						if (params.length > 1) {
							// Needs exactly three segments with a non-empty number, for example
							// "action:call:123".
							if (params.length == 3
									&& params[1].equalsIgnoreCase("call")
									&& !StringUtils.isEmpty(params[2])) {
								// do call telephone
								UIHelper.callPhone(CommonHtmlClientActivity.this, params[2]);
								return true;
							} else if (params.length == 8
									&& params[1].equalsIgnoreCase("order")
									&& !StringUtils.isEmpty(params[2])
									&& !StringUtils.isEmpty(params[3])
									&& !StringUtils.isEmpty(params[4])
									&& !StringUtils.isEmpty(params[5])
									&& !StringUtils.isEmpty(params[6])
									&& !StringUtils.isEmpty(params[7])) {
								// params[2] is used both in the path and as h; for example
								// "action:order:H:P:R:S:E:9" builds a URL ending in
								// detail/H/order.html?h=H&p=P&r=R&start=S&end=E&price=9.
								String orderUrl = BASE_URL + "/detail/" + params[2]
										+ "/order.html" + "?h=" + params[2]
										+ "&p=" + params[3] + "&r=" + params[4]
										+ "&start=" + params[5] + "&end="
										+ params[6] + "&price=" + params[7];
								UIHelper.showCommonHtml(
										CommonHtmlClientActivity.this, orderUrl, Constant.COMMON_HTML_TYPE_HOTEL);
								return true;

							} else if (params.length == 2
									&& params[1].equalsIgnoreCase("selectroom")) {
								// The dialog and its list are captured once, so later selectroom
								// links only show the same dialog again.
								if (roomDialog == null) {
									roomDialog = new FilterTypeDialog(
											CommonHtmlClientActivity.this);
									roomDialog.setHeaderTitle("房间数目");
									final List<String> data = Arrays
											.asList(getResources()
													.getStringArray(
															R.array.hotel_room_num));
									roomDialog.setListData(data);
									roomDialog
											.setOnOkBtnClickListener(new OnClickListener() {
												@Override
												public void onClick(View view) {
													// Calls the page's resetRoom with an empty first
													// argument, the picked index and its label, for
													// example resetRoom('',1,'<label>').
													mWebView.loadUrl("javascript:resetRoom('',"
															+ roomDialog.current_position
															+ ",'"
															+ data.get(roomDialog.current_position)
															+ "');");
													roomDialog.cancel();
												}
											});
								}
								roomDialog.show();
								return true;

							} else if (params.length == 2
									&& params[1].equalsIgnoreCase("selecttime")) {
								if (nightDialog == null) {
									nightDialog = new FilterSortDialog(
											CommonHtmlClientActivity.this);
									nightDialog.setHeaderTitle("保留时间");
									final List<String> data = Arrays
											.asList(getResources()
													.getStringArray(
															R.array.hotel_room_keep));
									nightDialog.setListData(data);
									nightDialog
											.setOnOkBtnClickListener(new OnClickListener() {
												@Override
												public void onClick(View view) {
													// The page's resetTime receives the picked label
													// plus the fixed second argument 3.
													mWebView.loadUrl("javascript:resetTime('"
															+ data.get(nightDialog.current_position)
															+ "',3);");
													nightDialog.cancel();
												}
											});
								}
								nightDialog.show();
								return true;

							} else if (params.length == 4
									&& params[1].equalsIgnoreCase("alert")
									&& !StringUtils.isEmpty(params[2])
									&& !StringUtils.isEmpty(params[3])) {

								// "0" builds the dialog with true and "1" with false; the flag is
								// only read while loading is still null.
								if (loading == null) {
									if (params[2]
											.equalsIgnoreCase("0"))
										loading = new LoadingDialog(
												CommonHtmlClientActivity.this,
												true);
									else if (params[2].equalsIgnoreCase("1"))
										loading = new LoadingDialog(
												CommonHtmlClientActivity.this,
												false);
								}
								// The text segment is URL-decoded, so the page must percent-encode
								// spaces, non-ASCII text and any colon that would otherwise split
								// the message.
								showResult(loading, URLDecoder
										.decode(params[3]));
								return true;

							} else if (params.length == 5
									&& params[1].equalsIgnoreCase("pay")
									&& !StringUtils.isEmpty(params[2])
									&& !StringUtils.isEmpty(params[3])
									&& !StringUtils.isEmpty(params[4])) {
								// For example "action:pay:H:O:9" builds a URL ending in
								// detail/H/message.html?orderid=O&price=9.
								String url1 = BASE_URL + "/detail/" + params[2]
										+ "/message.html?orderid=" + params[3]
										+ "&price=" + params[4];
								UIHelper.showCommonHtml(
										CommonHtmlClientActivity.this, url1, Constant.COMMON_HTML_TYPE_HOTEL);
								return true;
							} else if (url
									.contains("message.html?orderid=")) {
								// postTask(14) runs off the main thread and its exceptions are
								// swallowed, so page loading is never blocked or interrupted by
								// it.
								new Thread() {
									public void run() {
										try {
											appContext.postTask(14);
										} catch (Exception e) {

										}
									};
								}.start();
							} else if (params.length == 3
									&& params[1].equalsIgnoreCase("uialert")
									&& !StringUtils.isEmpty(params[2])) {

								UIHelper.ToastMessage(
										CommonHtmlClientActivity.this,
										URLDecoder.decode(params[2]));
								return true;
							}
						}
						// Any hotel action link not matched above is left to the WebView to load.
						return false;
					case Constant.COMMON_HTML_TYPE_TICKET:
						if (params.length == 4
								&& params[1].equalsIgnoreCase("alert")
								&& !StringUtils.isEmpty(params[2])
								&& !StringUtils.isEmpty(params[3])) {

							if (loading == null) {
								if (params[2].equalsIgnoreCase("0"))
									loading = new LoadingDialog(
											CommonHtmlClientActivity.this, true);
								else if (params[2].equalsIgnoreCase("1"))
									loading = new LoadingDialog(
											CommonHtmlClientActivity.this,
											false);
							}
							showResult(loading, URLDecoder.decode(params[3]));
							return true;

						} else if (params.length == 2
								&& params[1].equalsIgnoreCase("selecttime")) {
							// The ten dates run from today through nine days ahead and are
							// computed only on first use, so reopening the dialog shows the same
							// days.
							if (travelDialog == null) {
								travelDialog = new FilterSortDialog(
										CommonHtmlClientActivity.this);
								travelDialog.setHeaderTitle("出行日期");
								for (int i = 0; i < 10; i++) {
									Calendar c = Calendar.getInstance();
									c.add(Calendar.DATE, i);
									DateFormat sdf = DateFormat
											.getDateInstance();
									travelDates
											.add(sdf.format(c.getTime()));
								}

								travelDialog.setListData(travelDates);
								travelDialog
										.setOnOkBtnClickListener(new OnClickListener() {
											@Override
											public void onClick(View view) {
												// Unlike the hotel callback, this resetTime call
												// passes only the date string.
												mWebView.loadUrl("javascript:resetTime('"
														+ travelDates
																.get(travelDialog.current_position)
														+ "');");
												travelDialog.cancel();
											}
										});
							}
							travelDialog.show();
							return true;

						} else if (params.length == 3
								&& params[1].equalsIgnoreCase("")
								&& !StringUtils.isEmpty(params[2])) {
							// For example "action::x" returns here at once and skips the
							// htmldetail check that other ticket links reach.
							return false;
						}
						break;
					// Handles nothing itself and relies only on the htmldetail check after the
					// switch.
					case Constant.COMMON_HTML_TYPE_ZT:
						break;

					case Constant.COMMON_HTML_TYPE_ADS_ZT:
						if (params.length == 5
								&& params[1].equalsIgnoreCase("htmldetail")
								&& !StringUtils.isEmpty(params[2])
								&& !StringUtils.isEmpty(params[3])
								&& !StringUtils.isEmpty(params[4])) {
							int id = StringUtils.toInt(params[2], 0);
							UIHelper.showNewsDetail(CommonHtmlClientActivity.this,
									id, URLDecoder.decode(params[3]),
									"http://" + params[4], false, Constant.NEWS_CATALOG_ADS_ZT);
							return true;
						}
						return false;

					default:
						return false;
					}

					// types 2 and 3 also open news details
					if (params.length == 5
							&& params[1].equalsIgnoreCase("htmldetail")
							&& !StringUtils.isEmpty(params[2])
							&& !StringUtils.isEmpty(params[3])
							&& !StringUtils.isEmpty(params[4])) {
						// Same parsing as the ADS_ZT branch, but reached through break and tagged
						// with NEWS_CATALOG_ZT.
						int id = StringUtils.toInt(params[2], 0);
						UIHelper.showNewsDetail(CommonHtmlClientActivity.this,
								id, URLDecoder.decode(params[3]),
								"http://" + params[4], false, Constant.NEWS_CATALOG_ZT);
						return true;
					}

				}

				// Ordinary URLs return false, so the WebView navigates to them itself.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs for every finished page, each time with a new fragment transaction.
				preLoadingFg.setState(getSupportFragmentManager()
						.beginTransaction(), PreloadFragment.LOAD_SUCCESS);
			}
		});

		mWebView.getSettings().setSupportZoom(true); // 支持缩放
		mWebView.getSettings().setDefaultFontSize(15);
		mWebView.getSettings().setDomStorageEnabled(true);
		// JavaScript is needed both for the page's action links and for the javascript: callbacks
		// the dialogs send back.
		mWebView.getSettings().setJavaScriptEnabled(true);// 打开webview的js开关
		setWebViewFontSize();
		// Loaded last, so the first page already uses the clients and settings above.
		mWebView.loadUrl(url);

	}

	/**
	 * 设置字体大小
	 */
	@SuppressLint("NewApi")
	private void setWebViewFontSize() {
		// The four positions give 80, 100, 120 and 140 percent; for example position 2 gives
		// (2+4)*20 = 120.
		int fontSize = (fontSelectPosition + 4) * 20;

		// Build.VERSION.SDK is a string and is parsed to compare against API 14, where setTextZoom
		// takes a percentage.
		if (Integer.valueOf(Build.VERSION.SDK) >= 14) {
			mWebView.getSettings().setTextZoom(fontSize);
		} else {
			WebSettings.TextSize size = WebSettings.TextSize.NORMAL;
			// Older versions only offer the TextSize enum; any unmatched value keeps NORMAL.
			switch (fontSize) {
			case AppConfig.FONT_SMALL:
				size = WebSettings.TextSize.SMALLER;
				break;
			case AppConfig.FONT_NORMAL:
				size = WebSettings.TextSize.NORMAL;
				break;
			case AppConfig.FONT_BIG:
				size = WebSettings.TextSize.LARGER;
				break;
			case AppConfig.FONT_BIGGEST:
				size = WebSettings.TextSize.LARGEST;
				break;
			default:
				size = WebSettings.TextSize.NORMAL;
				break;
			}
			mWebView.getSettings().setTextSize(size);
		}
	}

	/**
	 * Reuses the given dialog for a message, then cancels it 2000 ms later. The dialog must be
	 * non-null, and the Handler binds to the calling thread's looper, here the main thread.
	 */
	private void showResult(final LoadingDialog dialog, String msg) {
		dialog.setLoadText(msg);
		dialog.show();

		new Handler().postDelayed(new Runnable() {
			public void run() {
				dialog.cancel();
			}
		}, 2000);
	}

	public void back(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also has AppManager finish this activity after the framework's own teardown.
		AppManager.getAppManager().finishActivity(this);
	}
	
	public void onResume() {
		super.onResume();
		// Paired with the onPause call below so the analytics session covers only the time this
		// screen is visible.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
