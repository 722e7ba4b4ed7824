/*
 * Shows a ticket's detail page in a WebView, loaded from the server using the ticket id passed in
 * the intent, while a preload fragment covers the container until the page finishes loading. Page
 * links starting with "action" are split on colons and opened as native intro, map, order, photo
 * or notice screens instead of loading in place. A header button adds or removes the ticket in the
 * local tb_favorite table. checkIsFavor runs during header setup and sets isFavor, which onFavor
 * later reads and flips.
 */
package shiyan.gira.android.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;

public class TicketWebDetailActivity extends BaseFragmentActivity {

	/**
	 * Shared prefix for both the main page URL and every URL built from action links.
	 */
	private static final String BASE_URL = Constant.HOST2 + "/api/scenery/";

	private PreloadFragment preLoadingFg;
	private WebView mWebView;
	private int ticket_id;
	private ImageButton favBtn;

	private AppContext appContext;
	/**
	 * Index 0 to 3 for font sizes 80, 100, 120 and 140; stays at 1 (size 100) when the app's font
	 * size is none of those four.
	 */
	private int fontSelectPosition = 1;
	private boolean isFavor = false;
	/**
	 * True when opened from the favorites list, so removing the favorite also broadcasts
	 * DEL_FAVORITE.
	 */
	private boolean isFromFavor = false;
	private String fav_title, fav_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_ondetail);
		appContext = (AppContext) getApplication();
		// Defaults to 0 when the extra is missing, which then goes into both the page URL and the
		// favorite lookups.
		ticket_id = getIntent().getIntExtra("ticket_id", 0);
		isFromFavor = getIntent().getBooleanExtra("favorite", false);
		fav_title = getIntent().getStringExtra("title");
		fav_image = getIntent().getStringExtra("image");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		preLoadingFg = new PreloadFragment();
		// The fragment is added before loading starts, so it is there when onPageFinished switches
		// its state to 1.
		ft.add(R.id.detail_container, preLoadingFg).commit();
		// Header setup must see ticket_id, because checkIsFavor uses it to set isFavor before any
		// favorite click.
		initHeaderView();
		initContentView();
	}

	private void initHeaderView() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.header);
		TextView title = (TextView) findViewById(R.id.tvTitle);
		title.setText("详细信息");
		// Tapping the title scrolls the web page back to the top.
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView != null) {
					mWebView.scrollTo(0, 0);
				}
			}
		});
		favBtn = (ImageButton) findViewById(R.id.fav_btn);
		// The icon is changed only when a row exists; otherwise the layout's own image stays.
		if (checkIsFavor(Constant.FAVOR_TYPE_WBTICKET, ticket_id)) {
			favBtn.setImageResource(R.drawable.icon_fav);
		}
	}

	private void initContentView() {
		// Turns the stored percentage into a position that setWebViewFontSize converts back into a
		// size.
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
		}
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				super.onGeolocationPermissionsShowPrompt(origin, callback);
				UIHelper.askGeolocation(TicketWebDetailActivity.this, origin, callback);
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean res = false;
				// For example, "action:detail-order:12:3:5" splits into five parts and opens
				// BASE_URL + "detail/order/12/3/5.html". Matched routes return true so the WebView
				// does not load the link; any other URL, including an unmatched action, returns
				// false and loads normally.
				if (url.startsWith("action")) {

					String[] params = url.split(":");
					if (params.length > 1) {
						if (params.length == 3
								&& params[1].equalsIgnoreCase("detail-intro")
								&& !StringUtils.isEmpty(params[2])) {
							UIHelper.showCommonHtml(
									TicketWebDetailActivity.this, BASE_URL
											+ "detail/intro/" + params[2]
											+ ".html", Constant.COMMON_HTML_TYPE_TICKET);
							res = true;
						} else if (params.length == 3
								&& params[1].equalsIgnoreCase("detail-map")
								&& !StringUtils.isEmpty(params[2])) {
							UIHelper.showCommonHtml(
									TicketWebDetailActivity.this, BASE_URL
											+ "detail/map/" + params[2]
											+ ".html", Constant.COMMON_HTML_TYPE_TICKET);
							res = true;
						} else if (params.length == 5
								&& params[1].equalsIgnoreCase("detail-order")
								&& !StringUtils.isEmpty(params[2])
								&& !StringUtils.isEmpty(params[3])
								&& !StringUtils.isEmpty(params[4])) {
							UIHelper.showCommonHtml(
									TicketWebDetailActivity.this, BASE_URL
											+ "detail/order/" + params[2] + "/"
											+ params[3] + "/" + params[4]
											+ ".html", Constant.COMMON_HTML_TYPE_TICKET);
							res = true;
						} else if (params.length == 3
								&& params[1].equalsIgnoreCase("detail-photo")
								&& !StringUtils.isEmpty(params[2])) {
							// The image address arrives URL-encoded, so any colons in it cannot
							// break the three-part split; it is decoded before being handed to the
							// gallery.
							String urlstr = URLDecoder.decode(params[2]);// 参数经过url编码，需解码
							UIHelper.showGalleryDetail(
									TicketWebDetailActivity.this, urlstr, Constant.GALLERY_TYPE_TICKET);
							res = true;
						} else if (params.length == 3
								&& params[1].equalsIgnoreCase("detail-xuzhi")
								&& !StringUtils.isEmpty(params[2])) {
							// The "detail-xuzhi" action maps to the notice path.
							UIHelper.showCommonHtml(
									TicketWebDetailActivity.this, BASE_URL
											+ "detail/notice/" + params[2]
											+ ".html", Constant.COMMON_HTML_TYPE_TICKET);
							res = true;
						}
					}
				}
				return res;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// State 1 ends the loading display; onReload sets it back to 0.
				preLoadingFg.setState(getSupportFragmentManager()
						.beginTransaction(), 1);
			}
		});
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setDefaultFontSize(15);
		mWebView.getSettings().setDomStorageEnabled(true);
		setWebViewFontSize();
		mWebView.getSettings().setJavaScriptEnabled(true);
		// For ticket 42 this loads BASE_URL + "detail/42.html".
		mWebView.loadUrl(BASE_URL + "detail/" + ticket_id + ".html");
	}

	/**
	 * Click handler that takes a View and toggles the favorite based on isFavor. The icon, toast
	 * and flag change only after execSQL succeeds, so an exception leaves them as they were.
	 * String.valueOf stores a missing title or image as the text "null".
	 */
	public void onFavor(View v) {
		DBManager manager = new DBManager(this);
		SQLiteDatabase db = manager.openInnerDatabase();
		try {
			if (isFavor) {
				db.execSQL("delete from tb_favorite where type=9 and target_id="
						+ ticket_id);
				favBtn.setImageResource(R.drawable.icon_unfav);
				UIHelper.ToastMessage(this, "已取消收藏");
				isFavor = false;
				if (isFromFavor) {
					Intent intent = new Intent("shiyan.gira.android.action.DEL_FAVORITE");
					sendBroadcast(intent);
				}
			} else {
				db.execSQL("insert into tb_favorite(type,target_id,image,title) values(9,?,?,?)",
						new Object[] { ticket_id,
								String.valueOf(fav_image),
								String.valueOf(fav_title) });
				favBtn.setImageResource(R.drawable.icon_fav);
				UIHelper.ToastMessage(this, "收藏成功");
				isFavor = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The database is closed whether or not the statement failed.
			db.close();
		}
	}

	@SuppressLint("NewApi")
	private void setWebViewFontSize() {
		// Maps position to a percentage: (p + 4) * 20, so position 2 gives 120 and positions 0 to
		// 3 give 80 to 140.
		int fontSize = (fontSelectPosition + 4) * 20;
		// API 14 and later take the percentage directly, and older versions use the nearest
		// TextSize value.
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {// 4.0版本以上的处理方式
			mWebView.getSettings().setTextZoom(fontSize);
		} else {
			WebSettings.TextSize textSize = WebSettings.TextSize.NORMAL;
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
				break;
			}
			mWebView.getSettings().setTextSize(textSize);
		}

	}

	/**
	 * 刷新点击事件
	 */
	public void onReload(View v) {
		// State 0 shows the loading view again before reload; onPageFinished then sets it to 1.
		preLoadingFg.setState(getSupportFragmentManager().beginTransaction(),
				0);
		mWebView.reload();
	}

	/**
	 * 验证是否已收藏
	 */
	private boolean checkIsFavor(int type, int target_id) {
		boolean res = false;
		DBManager manager = null;
		SQLiteDatabase db = null;
		try {
			manager = new DBManager(this);
			db = manager.openInnerDatabase();
			// Both ids are integers joined straight into the SQL text.
			Cursor cur = db
					.rawQuery(
							"select id from tb_favorite where type=" + type
									+ " and target_id=" + target_id, null);
			// Any matching row counts. Finding one also sets isFavor, and a query error is treated
			// as not favorited.
			if (cur.getCount() > 0) {
				isFavor = true;
				res = true;
			} else {
				res = false;
			}
		} catch (Exception e) {
			res = false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return res;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
