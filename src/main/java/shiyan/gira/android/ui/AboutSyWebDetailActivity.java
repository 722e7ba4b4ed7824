/*
 * Shows the detail page of one block: a bundled HTML page asks this activity for its data through
 * a script bridge named "caller". The page calls onPageStartLoad, which starts a worker thread
 * that reads title, content and media from tb_city and a picture count and URL from tb_city_file,
 * plus AppContext's "shiqing" data for one id. The handler merges that result into data and calls
 * the page's loadComplete(), and the page then reads data as JSON through onPageLoadData. Text
 * zoom follows the app-wide font size, and onPause calls the page's pause().
 */
package shiyan.gira.android.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.IIntroWebDetail;

@SuppressLint("SetJavaScriptEnabled")
public class AboutSyWebDetailActivity extends BaseFragmentActivity {
	private WebView mWebView;

	private Handler mHandler;
	private Gson gson;

	private DBManager db;
	private SQLiteDatabase database;
	private PreloadFragment preLoadingFg;
	private String title;
	private String block_id;
	/**
	 * Filled by the handler on the main thread and read as JSON by onPageLoadData; it stays empty
	 * until the first load ends.
	 */
	private HashMap<String, Object> data = new HashMap<String, Object>();

	private AppContext appContext;
	private List<String> fontList = null;
	private int fontSelectPosition = 1;
	private int fontSelectTempPosition = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_intro_detail);
		appContext = (AppContext) getApplication();
		title = getIntent().getStringExtra("block_title");
		block_id = getIntent().getStringExtra("block_id");

		db = new DBManager(this);
		database = db.openDatabase();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		preLoadingFg = new PreloadFragment();
		// The preload fragment covers the detail view until the handler sets its state.
		ft.add(R.id.detail_container, preLoadingFg).commit();

		initHeaderView();
		initContentView();

		mHandler = getHandler();
		// Used by onPageLoadData to turn data into JSON for the page.
		gson = new GsonBuilder().create();
	}

	private void initHeaderView() {
		TextView titleTv = (TextView) findViewById(R.id.tvTitle);
		titleTv.setText(title);
		titleTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the title scrolls the page back to the top.
				if (mWebView != null)
					mWebView.scrollTo(0, 0);
			}
		});
	}

	private void initContentView() {
		this.getFontSize();

		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setDefaultFontSize(15);
		this.setWebViewFontSize();

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new IIntroWebDetail() {
			// 链接
			@Override
			public void onRirect(String url, int type) {
			}

			// 开始页面
			@Override
			public void onPageStartLoad() {
				// Data is loaded only when the page asks for it, not in onCreate.
				loadData(mHandler, block_id);
			}

			// 数据源
			@Override
			public String onPageLoadData() {
				System.out.println(gson.toJson(data));
				// Returns the whole data map as one JSON object; before a load ends it is "{}".
				return gson.toJson(data);
			}

			@Override
			public void onPageFinished() {
			}

			@Override
			public void onShowGallery() {
				Intent intent = new Intent(AboutSyWebDetailActivity.this, AboutSyGalleryActivity.class);
				intent.putExtra("block_id", block_id);
				startActivity(intent);
			}

			@Override
			public void onShowInsyDetail(int id) {
				try {
					// The news title comes from the "insy" map; when that key is absent, as for
					// any id but SY1000005, the lookup throws and nothing opens.
					UIHelper.showNewsDetail(AboutSyWebDetailActivity.this, id, ((HashMap<String, String>) data.get("insy")).get("title"), "", false);
				} catch (Exception e) {
				}
			}

			@Override
			public void onShowInsyList(String url) {
				try {
					UIHelper.showCommonHtml(AboutSyWebDetailActivity.this, url, 4);
				} catch (Exception e) {
				}
			}

		}, "caller");

		mWebView.loadUrl("file:///android_asset/syjs_info.html");
	}

	private Handler getHandler() {
		return new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case -1:
					// -1 is the failed-load state.
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), -1);
					break;
				case 1:
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), 1);

					// putAll merges, so keys from a reload overwrite old values while keys missing
					// from it remain.
					data.putAll((HashMap<String, Object>) msg.obj);
					// Tells the page that data is ready, and the page then calls onPageLoadData.
					mWebView.loadUrl("javascript:loadComplete();");
					break;
				}
			}
		};
	}

	private void getFontSize() {
		if (fontList != null)
			fontList = Arrays.asList(getResources().getStringArray(R.array.app_font_size));

		// Turns the stored percentage back into a position, so 140 gives 3; an unmatched value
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

	private void loadData(final Handler handler, final String id) {
		new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				Message msg = new Message();
				try {
					StringBuilder sb = new StringBuilder();
					HashMap<String, Object> table = new HashMap<String, Object>();
					// The end of each load closes the database, so a later load opens it again.
					if (!database.isOpen())
						database = db.openDatabase();

					// Each column is stored under its own name; if several rows match, put
					// overwrites, so the last row's values are the ones kept.
					Cursor cur = database.rawQuery("select title,content,media_url from tb_city where pno=?", new String[] { String.valueOf(id) });
					if (cur != null) {
						sb.append("{");

						while (cur.moveToNext()) {
							for (int i = 0; i < cur.getColumnCount(); i++) {
								if (i == 1)
									table.put(cur.getColumnName(i), cur.getString(i));
								else
									table.put(cur.getColumnName(i), cur.getString(i));
							}
						}
					}
					cur.close();
					// The aggregate returns one row; with no matching files pic_count is "0" and
					// pic_url is null.
					cur = database.rawQuery("select count(pno),url from tb_city_file where pno=?", new String[] { String.valueOf(id) });
					if (cur != null)
						while (cur.moveToNext()) {
							table.put("pic_count", cur.getString(0));
							table.put("pic_url", cur.getString(1));
						}
					cur.close();

					// Closed before the AppContext call; the next load reopens it.
					db.closeDatabase();

					// Only block SY1000005 gets the "insy" entry, and it is added only when
					// non-empty; a failure there is caught locally and the rest of the load still
					// succeeds.
					if (block_id.equalsIgnoreCase("SY1000005")) {
						try {
							HashMap<String, String> insy = new HashMap<String, String>();

							insy.putAll(appContext.getInSyByType("shiqing"));
							if (!insy.isEmpty())
								table.put("insy", insy);
						} catch (Exception e) {
						}
					}

					msg.obj = table;
					msg.what = 1;
				} catch (Exception e) {
					msg.obj = e;
					msg.what = -1;
				}

				// Sent on both success and failure, so the preload state always changes.
				handler.sendMessage(msg);
			}
		}.start();
	}

	@SuppressLint("NewApi")
	private void setWebViewFontSize() {
		// Maps position 0..3 to 80, 100, 120 or 140; for example position 0 gives (0+4)*20 = 80.
		int fontSize = (fontSelectPosition + 4) * 20;

		// From API 14 the percentage is applied directly; older versions get one of four TextSize
		// steps, with NORMAL for any other value.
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

	public void onSetting(View view) {
		Intent _intent = new Intent(this, SettingActivity.class);
		// Request code 250 is the one onActivityResult checks for.
		startActivityForResult(_intent, 250);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Zoom is refreshed only when settings both was started with 250 and returns 250.
		if (requestCode == 250 && resultCode == 250) {
			this.getFontSize();
			this.setWebViewFontSize();
		}
	}

	@Override
	public void onLoadMore(View v) {
		loadData(mHandler, block_id);
	}

	public void onReload(View v) {
		// State 0 is set before the data is reloaded.
		preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), 0);
		onLoadMore(v);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The page's pause() runs on every pause, provided the WebView exists.
		if (mWebView != null)
			mWebView.loadUrl("javascript:pause();");
		MobclickAgent.onPause(this);
	}
}
