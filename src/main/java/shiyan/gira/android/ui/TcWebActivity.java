/*
 * Shows the detail page for the item whose id arrives as the "tc_id" extra, rendering a bundled
 * HTML asset in a WebView that calls back into Java through a JavaScript interface named "caller".
 * When the page asks to start, a background thread reads the item, its first photo and its product
 * list from SQLite and posts the result to a main-thread Handler. The Handler copies the data into
 * the shared map tc and calls the page's loadComplete(), after which the page pulls tc back as
 * JSON. A toolbar popup drives sharing, font size (kept in AppContext as a percentage) and a
 * favorite flag stored in a separate inner database.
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

import java.util.ArrayList;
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
import shiyan.gira.android.widget.ShareDialog;

public class TcWebActivity extends BaseFragmentActivity {
	private LinearLayout container;
	private PopupWindow toolbarWindow;
	private WebView mWebView;
	private AppContext appContext;
	private List<String> fontList = null;
	/**
	 * Index into the app_font_size array, 0 to 3; the size in percent is (index + 4) * 20, so 80,
	 * 100, 120 or 140.
	 */
	private int fontSelectPosition = 1;
	/**
	 * Pending choice while the font dialog is open, so cancelling leaves fontSelectPosition
	 * untouched.
	 */
	private int fontSelectTempPosition = 1;
	
	private Handler mHandler;
	
	private int tc_id;
	private boolean isFavor = false;
	private boolean isFromFavor = false;
	private PreloadFragment preLoadingFg;
	/**
	 * Item data shared between the Handler, which fills it, and the JavaScript callbacks, sharing
	 * and favoriting, which read it; it is empty until a load succeeds.
	 */
	private HashMap<String, Object>tc=new HashMap<String, Object>();
	private Gson gson;
	
	private DBManager db;
	/**
	 * Opened in onCreate and read by the loader thread; onFavor replaces both db and database with
	 * the inner database.
	 */
	private SQLiteDatabase database;
	private ShareDialog shareDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_detail);
		appContext = (AppContext) getApplication();
		Intent intent=getIntent();
		tc_id=intent.getIntExtra("tc_id", 0);
		isFromFavor = getIntent().getBooleanExtra("favorite", false);
		db = new DBManager(this);
		database = db.openDatabase();
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		preLoadingFg = new PreloadFragment();
		// The preload fragment is added before anything else so the Handler can switch it to error
		// or success later.
		ft.add(R.id.detail_container, preLoadingFg).commit();
		initHeaderView();
		initContentView();
		// mHandler and gson are read only from the page callbacks and the Handler, not while
		// initContentView runs.
		mHandler=getHandler();
		gson=new GsonBuilder().create();
	}
	
	private void initHeaderView(){
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.header);
		TextView title = (TextView) findViewById(R.id.tvTitle);
		title.setText("详细信息");
		// Tapping the title scrolls the page back to the top.
		title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (mWebView != null) {
					mWebView.scrollTo(0, 0);
				}
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void initContentView() {
		fontList = Arrays.asList(getResources().getStringArray(R.array.app_font_size));
		// 初始化文本的值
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
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setDefaultFontSize(15);
		// Applies the saved size before the page loads so the first render already uses it.
		setWebViewFontSize();
		webSettings.setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new IShopWebClient(){

			@Override
			public void onTest(String text) {
				UIHelper.ToastMessage(TcWebActivity.this, text);
			}

			@Override
			public void onPageStartLoad() {
				// Loading is started by the page itself, so no data is read until the asset page
				// makes this call.
				loadTcData(mHandler,tc_id);
			}

			@Override
			public String onPageLoadData() {
				System.out.println(gson.toJson(tc));
				// Before a successful load tc is empty and this returns "{}".
				return gson.toJson(tc);
			}

			@Override
			public void onPageFinished() {
			}

			@Override
			public void callPhone() {
				// Dials only when the loaded data has a tel value.
				if(tc.get("tel")!=null){
					UIHelper.callPhone(TcWebActivity.this,tc.get("tel").toString());
				}
			}

			@Override
			public int onLoadCommentCount() {
				// Always reports zero comments to the page.
				return 0;
			}

			@Override
			public void onShowGallery() {
				UIHelper.showGalleryDetail(TcWebActivity.this, tc_id, Constant.GALLERY_TYPE_TC);
			}

			@Override
			public void onRedirect(String url,int type) {
				// Only type -1 is handled. It needs name, tel, type, address and introduce in tc;
				// calling toString on a missing key throws.
				switch (type) {
				case -1:
					HashMap<String,String>sj=new HashMap<String,String>();
					sj.put("name", tc.get("name").toString());
					sj.put("tel", tc.get("tel").toString());
					sj.put("type", tc.get("type").toString());
					sj.put("address", tc.get("address").toString());
					sj.put("introduce", tc.get("introduce").toString());
					UIHelper.showCommonWebDetail(TcWebActivity.this, "file:///android_asset/tc_sjjs.html", "商家介绍",gson.toJson(sj));
					sj.clear();
					break;
				}
			}

			@Override
			public void onShowComment() {
				// Comment lists and forms are keyed by the id prefixed with "TC", e.g. id 7 gives
				// "TC7".
				UIHelper.showCommentList(TcWebActivity.this, "TC"+tc_id);
			}

			@Override
			public void onShowCommentForm() {
				UIHelper.showCommentForm(TcWebActivity.this, "TC"+tc_id, true);
			}
			
		},"caller");
		mWebView.loadUrl("file:///android_asset/techan_info.html");
	}
	
	private Handler getHandler(){
		return new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				// what is -1 for a failed load and 1 for success, matching what loadTcData sets.
				switch (msg.what) {
				case -1:
					preLoadingFg.setState(getSupportFragmentManager()
							.beginTransaction(), PreloadFragment.LOAD_ERROR);
					break;
				case 1:
					preLoadingFg.setState(getSupportFragmentManager()
							.beginTransaction(), PreloadFragment.LOAD_SUCCESS);
					// Clearing first makes a later load replace the old data rather than merge
					// with it.
					tc.clear();
					// The cast holds because loadTcData only puts its HashMap into obj when what
					// is 1.
					tc.putAll((HashMap<String, Object>) msg.obj);
					// Tells the page the data is ready; the page then reads it through
					// onPageLoadData.
					mWebView.loadUrl("javascript:loadComplete();");
					break;
				}
			}
		};
	}
	
	/**
	 * Runs the queries off the main thread and reports only through the Handler, since tc and the
	 * WebView are touched there.
	 */
	private void loadTcData(final Handler handler,final int id){
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					HashMap<String,Object>detail=new HashMap<String, Object>();
					Cursor cur = database.rawQuery("select * from tb_special_list where id=" + id,
							null);
					if (cur != null) {
						// Every column of every matching row is stored as a string; if several
						// rows match, later rows overwrite earlier keys.
						while (cur.moveToNext()) {
							for (int i = 0; i < cur.getColumnCount(); i++) {
								detail.put(cur.getColumnName(i), cur.getString(i));
							}
						}
					}
					cur.close();
					cur = database.rawQuery("select url from tb_techan_photo where c_id=" + id
								+" order by front_cover", null);
					if (cur != null) {
						// Keeps only the first url in front_cover order plus the total count, e.g.
						// three photo rows give photo_number 3.
						if(cur.getCount()>0){
							cur.moveToFirst();
							detail.put("photo_url", cur.getString(0));
							detail.put("photo_number", cur.getCount());
						}
					}
					cur.close();
					// Products are matched on the tc_id field, which is the same value passed in
					// as id.
					cur = database.rawQuery("select * from tb_techan_product where company_id=" + tc_id,
							null);
					if (cur != null) {
						List<HashMap<String, String>> plist=new ArrayList<HashMap<String,String>>();
						while (cur.moveToNext()) {
							HashMap<String, String> product=new HashMap<String,String>();
							for (int p = 0; p < cur.getColumnCount(); p++) {
								product.put(cur.getColumnName(p), cur.getString(p));
							}
							plist.add(product);
						}
						// plist is added only when at least one product exists, so the page sees
						// no key at all for an empty list.
						if(plist.size()>0){
							detail.put("plist", plist);
						}
					}
					db.closeDatabase();
					msg.obj = detail;
					msg.what = 1;
				} catch (Exception e) {
					msg.obj = e;
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	public void onToolbar(View view) {
		// The popup is built once; the favorite check runs only on this first opening, so isFavor
		// afterwards changes only through onFavor.
		if (toolbarWindow == null) {
			container = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_menu_toolbar, null);
			toolbarWindow = new PopupWindow(container, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			toolbarWindow.setFocusable(true);
			toolbarWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.base_dropdown_panel_bg));
			toolbarWindow.setOutsideTouchable(false);
			checkIsFavor(Constant.FAVOR_TYPE_TC,tc_id);
		}
		if(isFavor){
			((ImageView)container.findViewById(R.id.favor)).setImageResource(R.drawable.toolbar_favor);
		}
		// The same button both opens and closes the popup.
		if (toolbarWindow.isShowing()) {
			toolbarWindow.dismiss();
		} else {
			toolbarWindow.showAsDropDown(view);
		}
	}
	
	public void onShare(View view) {
		// Called from a button inside the popup, so toolbarWindow already exists; the share dialog
		// is created once and reused.
		toolbarWindow.dismiss();
		if (shareDialog == null) {
			shareDialog = new ShareDialog(this);
		}
		shareDialog.show();
	}
	
	public void onShareToQQ(View view) {
		shareDialog.cancel();
		// Each share method reads name, address and pic_url from tc, so data must already be
		// loaded.
		QQShare.getQQShareInstance(this, tc.get("name").toString(), 
				"http://www.share-host.example/api/share.php?type=techan_"+tc_id,
				tc.get("address").toString(), 
				tc.get("pic_url").toString(), null, 
				null).shareToQQFriends();
	}

	public void onShareToQQZ(View view) {
		shareDialog.cancel();
		QQShare.getQQShareInstance(this, tc.get("name").toString(), 
				"http://www.share-host.example/api/share.php?type=techan_"+tc_id,
				tc.get("address").toString(), 
				tc.get("pic_url").toString(), 
				null, null).shareToQzone();
	}
	
	public void onShareToWX(View view) {
		shareDialog.cancel();
		WXShare.getWXShareInstance(this, tc.get("name").toString(), 
				"http://www.share-host.example/api/share.php?type=techan_"+tc_id,
				tc.get("address").toString(), 
				tc.get("pic_url").toString(), 
				null, null).shareToWX();
	}
	
	public void onShareToWXF(View view) {
		shareDialog.cancel();
		WXShare.getWXShareInstance(this, tc.get("name").toString(), 
				"http://www.share-host.example/api/share.php?type=techan_"+tc_id,
				tc.get("address").toString(), 
				tc.get("pic_url").toString(), 
				null, null).shareToWXFriends();
	}
	
	public void onShareToSINAWB(View view) {
		shareDialog.cancel();
		// Weibo shares open ShareSinaActivity with request code 200 and differ only in the
		// share_type extra.
		Intent intent=new Intent(this,ShareSinaActivity.class);
		intent.putExtra("share_url", "http://www.share-host.example/api/share.php?type=techan_"+tc_id);
		intent.putExtra("share_title", tc.get("name").toString());
		intent.putExtra("share_type", Constant.SHARE_SINA_WB);
		startActivityForResult(intent, 200);
	}
	
	public void onShareToQQWB(View view) {
		shareDialog.cancel();
		Intent intent=new Intent(this,ShareSinaActivity.class);
		intent.putExtra("share_url", "http://www.share-host.example/api/share.php?type=techan_"+tc_id);
		intent.putExtra("share_title", tc.get("name").toString());
		intent.putExtra("share_type", Constant.SHARE_TENCENT_WB);
		startActivityForResult(intent, 200);
	}
	
	public void onFont(View view) {
		toolbarWindow.dismiss();
		// Starts the pending choice from the current size so the dialog shows it checked.
		fontSelectTempPosition = fontSelectPosition;
		new AlertDialog.Builder(this).setTitle("设置字体大小")
				.setSingleChoiceItems(R.array.app_font_size, fontSelectPosition,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								fontSelectTempPosition = which;
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The temporary choice goes back to 1 whenever the dialog closes; onFont
						// starts the next dialog from the current size.
						fontSelectTempPosition = 1;
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stores the percentage, e.g. choosing position 3 saves (3 + 4) * 20 =
						// 140.
						appContext.setFontSize((fontSelectTempPosition + 4) * 20);
						fontSelectPosition = fontSelectTempPosition;
						fontSelectTempPosition = 1;
						setWebViewFontSize();
					}
				}).show();
	}
	
	public void onFavor(View view){
		toolbarWindow.dismiss();
		db = new DBManager(this);
		// Favorites live in the inner database, not the one the detail data comes from.
		database = db.openInnerDatabase();
		try{
			ImageView favor=(ImageView)view.findViewById(R.id.favor);
			if(isFavor){//取消收藏
				// Type 3 marks favorites of this kind, and every matching row for this id is
				// removed.
				database.execSQL("delete from tb_favorite where type=3 and target_id="+tc_id);
				favor.setImageResource(R.drawable.toolbar_unfavor);
				UIHelper.ToastMessage(this, "已取消收藏");
				isFavor=false;
				// When this page was opened from the favorites list, a broadcast tells the list
				// that an entry was removed.
				if(isFromFavor){
					Intent intent=new Intent("shiyan.gira.android.action.DEL_FAVORITE");
					sendBroadcast(intent);
				}
			}else{
				// Uses bound arguments for the values, storing pic_url and name as the entry's
				// image and title.
				database.execSQL("insert into tb_favorite(type,target_id,image,title) values(3,?,?,?)",
						new Object[]{tc_id, tc.get("pic_url").toString(), tc.get("name").toString()});
				favor.setImageResource(R.drawable.toolbar_favor);
				UIHelper.ToastMessage(this, "收藏成功");
				isFavor=true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			db.closeDatabase();
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setWebViewFontSize() {
		// Recomputes the percentage from the selected position, e.g. position 0 gives 80.
		int fontSize = (fontSelectPosition + 4) * 20;
		// API level 14 and above take the percentage directly as text zoom.
		if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 14) {
			mWebView.getSettings().setTextZoom(fontSize);
		} else {
			// 部分机型4.0以下无setTextZoom方法
			WebSettings.TextSize t;
			// Older levels only offer fixed steps, so each percentage maps to the nearest enum and
			// anything else falls back to NORMAL.
			switch (fontSize) {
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
			default:
				t = WebSettings.TextSize.NORMAL;
				break;
			}
			mWebView.getSettings().setTextSize(t);
		}
	}
	
	public void onReload(View view) {
		// Only switches the preload fragment into its reload state; this method runs no query
		// itself.
		preLoadingFg.setState(getSupportFragmentManager()
				.beginTransaction(), PreloadFragment.LOAD_RELOAD);
	}
	
	private boolean checkIsFavor(int type,int id){
		boolean ret=false;
		SQLiteDatabase dbase=null;
		try{
			dbase=new DBManager(this).openInnerDatabase();
			// Any matching row counts as a favorite; isFavor is only ever set to true here, never
			// cleared.
			Cursor cur=dbase.rawQuery("select id from tb_favorite where type="+type+" and target_id="+id, null);
			if(cur.getCount()>0){
				ret=true;
				isFavor=true;
			}
		}catch(Exception ex){
			// treat a failed lookup as not favored
			ret=false;
		}finally{
			if(dbase!=null){
				// This connection is closed directly rather than through a DBManager.
				dbase.close();
			}
		}
		return ret;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports the page's resume and pause to the MobclickAgent analytics session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
