/*
 * Shows the details of one entertainment venue, whose id arrives in the intent, inside a WebView
 * that loads a bundled HTML page. The page's script calls back through a JavaScript object named
 * "caller": onPageStartLoad starts a worker thread that reads the venue row and its photos from
 * SQLite and posts the result to a main-thread Handler. The Handler fills the shared yule map and
 * calls the page's loadComplete(), after which the page pulls yule as JSON through onPageLoadData.
 * A toolbar popup offers sharing, font size and favorite actions, and the favorite actions use a
 * separate inner database table.
 */
package shiyan.gira.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.share.QQShare;
import shiyan.gira.android.share.WXShare;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.IShopWebClient;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.ShareDialog;

/**
 * Intent extras: yule_id (0 if absent); type, where 4 selects the theater page and merges cinema
 * detail; and favorite, true when opened from the favorites list.
 */
public class YuleWebDetailActivity extends BaseFragmentActivity {

	private AppContext appContext;
	
	/**
	 * The loader thread closes this handle after each load and reopens it on the next run, and
	 * onFavor replaces both fields with the inner database.
	 */
	private DBManager db;
	private SQLiteDatabase database;
	private int yule_id;
	private int type;
	private Handler mHandler;
	private Gson gson;
	
	private PopupWindow toolbarWindow;
	private LinearLayout container;
	private ShareDialog shareDialog;
	private WebView mWebView;
	private PreloadFragment preLoadingFg;
	
	/**
	 * A font position is an index into app_font_size, and size = (position + 4) * 20, so positions
	 * 0 to 3 give 80, 100, 120 and 140; the temp position holds an unconfirmed dialog choice.
	 */
	private List<String> fontList = null;
	private int fontSelectPosition = 1;
	private int fontSelectTempPosition = 1;
	
	/**
	 * Keys are the table's column names plus photo_url, photo_number and, for type 4, the cinema
	 * detail entries; the map stays empty until the first load succeeds.
	 */
	private HashMap<String, Object> yule = new HashMap<String, Object>();
	
	// 是否已经收藏
	private boolean isFavor = false;
	private boolean isFromFavor = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_web_detail);
		
		appContext = (AppContext) getApplication();
		yule_id = getIntent().getIntExtra("yule_id", 0);
		type = getIntent().getIntExtra("type", 0);
		isFromFavor = getIntent().getBooleanExtra("favorite", false);
		
		db = new DBManager(this);
		database = db.openDatabase();
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		preLoadingFg = new PreloadFragment();
		// The preload fragment covers the container until the Handler reports success or error.
		ft.add(R.id.detail_container, preLoadingFg).commit();
		
		initHeaderView();
		initContentView();
		// The loader receives mHandler only when the page's script calls onPageStartLoad, not
		// during onCreate.
		mHandler = getHandler();
		gson = new GsonBuilder().create();
	}
	
	private void initHeaderView() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.header);
		TextView title = (TextView) findViewById(R.id.tvTitle);
		title.setText("详细信息");
		// Tapping the title scrolls the page back to the top.
		title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mWebView != null) {
					mWebView.scrollTo(0, 0);
				}
			}
		});
	}
	
	private void initContentView() {
		fontList = Arrays.asList(getResources().getStringArray(R.array.app_font_size));
		
		// Any stored size other than these four leaves the default position 1 (100).
		switch(appContext.getFontSize()) {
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
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setDefaultFontSize(15);
		// This must run after mWebView is assigned, because setWebViewFontSize writes to its
		// settings.
		setWebViewFontSize();
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new IShopWebClient() {

			@Override
			public void onTest(String message) {
				UIHelper.ToastMessage(YuleWebDetailActivity.this, message);
			}

			@Override
			public void onPageStartLoad() {
				loadYuleData(mHandler, yule_id);
			}
			
			@Override
			public void onPageFinished() {}

			@Override
			public String onPageLoadData() {
				System.out.println(gson.toJson(yule));
				return gson.toJson(yule);
			}

			@Override
			public void callPhone() {
				if(yule.get("tel") != null) {
					UIHelper.callPhone(YuleWebDetailActivity.this, yule.get("tel").toString());
				}
			}

			@Override
			public int onLoadCommentCount() {
				return 0;
			}

			@Override
			public void onShowComment() {
				// The comment target key is "YL" plus the id; for example, id 12 gives "YL12".
				UIHelper.showCommentList(YuleWebDetailActivity.this, "YL" + yule_id);
			}

			@Override
			public void onShowGallery() {
				UIHelper.showGalleryDetail(YuleWebDetailActivity.this, yule_id, Constant.GALLERY_TYPE_YULE);
			}

			@Override
			public void onShowCommentForm() {
				UIHelper.showCommentForm(YuleWebDetailActivity.this, "YL" + yule_id, true);
			}

			@Override
			public void onRedirect(String url, int type) {
				// Type -1 opens the bundled intro page with six fields of yule, titled by the
				// activity's type; type 1 treats url as a movie id; other types do nothing.
				switch(type) {
				case -1:
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("name", yule.get("name").toString());
					map.put("price", yule.get("price").toString());
					map.put("tel", yule.get("tel").toString());
					map.put("opentime", yule.get("opentime").toString());
					map.put("address", yule.get("address").toString());
					map.put("introduce", yule.get("introduce").toString());
					if(YuleWebDetailActivity.this.type == 4) {
						UIHelper.showCommonWebDetail(YuleWebDetailActivity.this, "file:///android_asset/sjjs.html", "影院介绍", gson.toJson(map));
					}
					else {
						UIHelper.showCommonWebDetail(YuleWebDetailActivity.this, "file:///android_asset/sjjs.html", "商家介绍", gson.toJson(map));
					}
					// The JSON string was already built, so clearing the map does not affect what
					// was passed.
					map.clear();
					break;
				case 1:
					UIHelper.showMovie(YuleWebDetailActivity.this, StringUtils.toInt(url));
					break;
				}
			}
			
		}, "caller");
		
		if(type == 4) {
			mWebView.loadUrl("file:///android_asset/theater_info.html");
		}
		else {
			mWebView.loadUrl("file:///android_asset/yule_info.html");
		}
	}
	
	private Handler getHandler() {
		// A Handler built on the main thread in onCreate runs handleMessage there. In it, what 1
		// carries the detail map and what -1 carries the exception, which only switches the
		// fragment to its error state.
		return new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 1:
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_SUCCESS);
					// The map is cleared before putAll, so a reload keeps no keys from the
					// previous result.
					yule.clear();
					yule.putAll((HashMap<String, Object>) msg.obj);
					mWebView.loadUrl("javascript:loadComplete();");
					break;
				case -1:
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_ERROR);
					break;
				}
			}
			
		};
	}
	
	private void loadYuleData(final Handler handler, final int id) {
		// Each call starts a new thread, so the database work stays off the main thread.
		new Thread() {

			@Override
			public void run() {
				Message msg = new Message();
				try {
					// A reload comes back after the first load or onFavor closed the database.
					if(!database.isOpen())
						database = db.openDatabase();
					HashMap<String, Object> detail = new HashMap<String, Object>();
					Cursor cur = database.rawQuery("select * from tb_fun_list where id=" + id, null);
					if(cur != null) {
						// If several rows match, later rows overwrite the same keys.
						while(cur.moveToNext()) {
							for(int i=0;i<cur.getColumnCount();i++) {
								if(cur.getColumnName(i).equalsIgnoreCase("distance")) {
									double distant = cur.getDouble(i);
									String distance = "";
									// For example, 350.7 gives "350m" and 2345 gives "2.3公里",
									// while 0, a negative value or exactly 1000 leaves an empty
									// string.
									if(distant < 1000 && distant > 0) {
										distance = (int)distant + "m";
									}
									else if(distant > 1000) {
										distance = String.format("%.1f", distant / 1000) + "公里";
									}
									detail.put(cur.getColumnName(i), distance);
								}
								else {
									detail.put(cur.getColumnName(i), cur.getString(i));
								}
							}
						}
					}
					cur.close();
					// The first URL in front_cover order becomes photo_url, and photo_number
					// counts all rows; for example, 3 rows give 3.
					cur = database.rawQuery("select url from tb_yule_photo where c_id=" + id + " order by front_cover", null);
					if(cur != null && cur.getCount() > 0) {
						cur.moveToFirst();
						detail.put("photo_url", cur.getString(0));
						detail.put("photo_number", cur.getCount());
					}
					cur.close();
					db.closeDatabase();
					// For type 4, cinema detail entries override same-named columns, and a failure
					// there is ignored so the venue data still arrives.
					if(type == 4) {
						try {
							HashMap<String, Object> movie = appContext.getCinemaDetail(yule_id);
							detail.putAll(movie);
						}catch(Exception e) {}
						
					}
					msg.obj =  detail;
					msg.what = 1;
				}catch(Exception e) {
					msg.obj = e;
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
			
		}.start();
	}
	
	public void onToolbar(View view) {
		// The popup is built once, and the favorite state is read from the database only at that
		// moment; after that, onFavor keeps isFavor current.
		if(toolbarWindow == null) {
			container = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_menu_toolbar, null);
			toolbarWindow = new PopupWindow(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			toolbarWindow.setFocusable(true);
			toolbarWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.base_dropdown_panel_bg));
			toolbarWindow.setOutsideTouchable(false);
			checkIsFavor(Constant.FAVOR_TYPE_YULE, yule_id);
		}
		// Only the favored icon is set here; onFavor resets the icon when a favorite is removed.
		if(isFavor) {
			ImageView imageView = (ImageView) container.findViewById(R.id.favor);
			imageView.setImageResource(R.drawable.toolbar_favor);
		}
		
		if(toolbarWindow.isShowing()) {
			toolbarWindow.dismiss();
		}
		else {
			toolbarWindow.showAsDropDown(view);
		}
		
	}
	
	public void onShare(View view) {
		// This dismisses the popup built in onToolbar, the only path that creates it.
		toolbarWindow.dismiss();
		if(shareDialog == null) {
			shareDialog = new ShareDialog(this);
		}
		shareDialog.show();
	}
	
	public void onShareToQQ(View view) {
		// Each share handler reads name, address and pic_url from yule, so it relies on the data
		// having loaded; the link carries the venue id.
		shareDialog.cancel();
		QQShare.getQQShareInstance(this, yule.get("name").toString(), "http://www.tourshare.example/api/share.php?type=yule_" + yule_id, 
				yule.get("address").toString(), 
				yule.get("pic_url").toString(), 
				null, 
				null).shareToQQFriends();
	}
	
	public void onShareToQQZ(View view) {
		shareDialog.cancel();
		QQShare.getQQShareInstance(this, yule.get("name").toString(), "http://www.tourshare.example/api/share.php?type=yule_" + yule_id,
				yule.get("address").toString(), 
				yule.get("pic_url").toString(), 
				null, 
				null).shareToQzone();
	}
	
	public void onShareToWX(View view) {
		shareDialog.cancel();
		WXShare.getWXShareInstance(this, yule.get("name").toString(), "http://www.tourshare.example/api/share.php?type=yule_" + yule_id,
				yule.get("address").toString(), 
				yule.get("pic_url").toString(), 
				null, 
				null).shareToWX();
	}
	
	public void onShareToWXF(View view) {
		shareDialog.cancel();
		WXShare.getWXShareInstance(this, yule.get("name").toString(), "http://www.tourshare.example/api/share.php?type=yule_" + yule_id,
				yule.get("address").toString(), 
				yule.get("pic_url").toString(),
				null, 
				null).shareToWXFriends();
	}
	
	public void onShareToSINAWB(View view) {
		shareDialog.cancel();
		// Both microblog targets go through ShareSinaActivity, and share_type selects which one;
		// the request code is 200.
		Intent intent = new Intent(this, ShareSinaActivity.class);
		intent.putExtra("share_url", "http://www.tourshare.example/api/share.php?type=yule_" + yule_id);
		intent.putExtra("share_title", yule.get("name").toString());
		intent.putExtra("share_type", Constant.SHARE_SINA_WB);
		startActivityForResult(intent, 200);
	}
	
	public void onShareToQQWB(View view) {
		shareDialog.cancel();
		Intent intent = new Intent(this, ShareSinaActivity.class);
		intent.putExtra("share_url", "http://www.tourshare.example/api/share.php?type=yule_" + yule_id);
		intent.putExtra("share_title", yule.get("name").toString());
		intent.putExtra("share_type", Constant.SHARE_TENCENT_WB);
		startActivityForResult(intent, 200);
	}
	
	public void onFont(View view) {
		toolbarWindow.dismiss();
		// The dialog opens on the current size, and the temp position tracks clicks until
		// confirmation.
		fontSelectTempPosition = fontSelectPosition;
		new AlertDialog.Builder(this).setTitle("设置字体大小").setSingleChoiceItems(R.array.app_font_size, fontSelectPosition, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				fontSelectTempPosition = which;
			}
			
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel leaves fontSelectPosition unchanged, so the displayed size stays as it
				// was.
				fontSelectTempPosition = 1;
			}
			
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// For example, temp position 3 stores (3 + 4) * 20 = 140.
				appContext.setFontSize((fontSelectTempPosition + 4) * 20);
				fontSelectPosition = fontSelectTempPosition;
				// The pending choice falls back to position 1 (100) after each dialog close;
				// onFont starts the next dialog from the current size.
				fontSelectTempPosition = 1;
				setWebViewFontSize();
			}
			
		}).show();
	}
	
	public void onFavor(View view) {
		toolbarWindow.dismiss();
		// The inner database holds tb_favorite; the finally block closes it whether or not the
		// statement succeeds.
		db = new DBManager(this);
		database = db.openInnerDatabase();
		try {
			// View.findViewById returns the view itself when it carries this id, which covers the
			// case where the clicked view is the favor icon.
			ImageView favor = (ImageView) view.findViewById(R.id.favor);
			if(isFavor) {
				database.execSQL("delete from tb_favorite where type=2 and target_id=" + yule_id);
				favor.setImageResource(R.drawable.toolbar_unfavor);
				UIHelper.ToastMessage(this, "已取消收藏");
				isFavor = false;
				// The broadcast is sent only when the screen was opened from the favorites list,
				// so a receiver of that action learns the entry was removed.
				if(isFromFavor) {
					Intent intent = new Intent("shiyan.gira.android.action.DEL_FAVORITE");
					sendBroadcast(intent);
				}
			}
			else {
				database.execSQL("insert into tb_favorite(type,target_id,image,title) values(2," + yule_id + ",?,?)",
						new Object[] { yule.get("pic_url").toString(), yule.get("name").toString() });
				favor.setImageResource(R.drawable.toolbar_favor);
				UIHelper.ToastMessage(this, "收藏成功");
				isFavor = true;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			db.closeDatabase();
		}
	}
	
	@SuppressLint("NewApi")
	private void setWebViewFontSize() {
		int fontSize = (fontSelectPosition + 4) * 20;
		// From API 14 the size is applied as a percentage text zoom; older versions map the four
		// sizes to TextSize steps, and the SDK string is parsed to compare levels.
		if(Integer.valueOf(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mWebView.getSettings().setTextZoom(fontSize);
		}
		else {
			WebSettings.TextSize t = WebSettings.TextSize.NORMAL;
			switch(fontSize) {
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
			}
			mWebView.getSettings().setTextSize(t);
		}
	}
	
	public void onReload(View view) {
		// Reloading reruns the page script, which calls onPageStartLoad and so queries the
		// database again.
		preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_RELOAD);
		mWebView.reload();
	}
	
	/**
	 * This sets isFavor to true when a row exists but never sets it to false; it returns true on a
	 * match and false when there is no row or an error occurs.
	 */
	private boolean checkIsFavor(int type, int id) {
		SQLiteDatabase dbase = null;
		try {
			dbase = new DBManager(this).openInnerDatabase();
			Cursor cur = dbase.rawQuery("select id from tb_favorite where type=" + type + " and target_id=" + id, null);
			if(cur.getCount() > 0) {
				isFavor = true;
			}
			else return false;
		}catch(Exception e) {
			return false;
		}
		finally {
			if(dbase != null) {
				dbase.close();
			}
		}
		
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Forwards the resume and pause lifecycle events to the analytics agent for session
		// tracking.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
