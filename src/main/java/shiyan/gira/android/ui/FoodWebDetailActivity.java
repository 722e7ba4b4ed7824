/*
 * Shows one food venue's details in a WebView that loads a bundled HTML page and fills it with
 * data read from a local SQLite database. The page's script calls back through the "caller"
 * bridge. onPageStartLoad starts a worker thread that reads the venue row, its photos and its
 * dishes, then posts a message to mHandler. The handler merges that map into the shared food
 * field, switches the preload fragment's state and calls the page's loadComplete(); the page can
 * then pull the map as JSON through onPageLoadData. The toolbar popup's share, font and favorite
 * actions read the same food map, so they see real values only after a load has succeeded. Font
 * size is kept in AppContext as a zoom percentage from 80 to 140 in steps of 20, which maps to
 * list positions 0 to 3.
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
import android.view.ViewGroup;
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
import shiyan.gira.android.utils.IFoodWebClient;
import shiyan.gira.android.widget.ShareDialog;

public class FoodWebDetailActivity extends BaseFragmentActivity {

	/**
	 * Reassigned in onFavor, so the closeDatabase call at the end of loadFoodData acts on
	 * whichever manager this field holds at that moment.
	 */
	private DBManager db;
	private AppContext appContext;
	
	//页头
	// 字体大小
	private List<String> fontList = null;
	/**
	 * Index into R.array.app_font_size, from 0 to 3; the zoom percentage is (position + 4) * 20,
	 * so position 1 gives 100.
	 */
	private int fontSelectPosition = 1;// 选择字体大小
	/**
	 * Holds the dialog's pending choice until a button is pressed; both buttons reset it to 1.
	 */
	private int fontSelectTempPosition = 1;// 临时选择字体大小
	
	//工具栏
	private PopupWindow toolbarWindow;   
	private LinearLayout container;
	//分享
	private ShareDialog shareDialog;
	//收藏
	private boolean isFavor = false;
	/**
	 * Comes from the "favorite" intent extra; when true, unfavoriting also sends the DEL_FAVORITE
	 * broadcast.
	 */
	private boolean  isFromFavor = false;
	/**
	 * Used by both the UI thread and the load thread; the load thread reopens it when a previous
	 * load or onFavor has closed it.
	 */
	private SQLiteDatabase database;

	//页面
	private PreloadFragment preLoadingFg;
	/**
	 * Defaults to 0 when the extra is missing; used as the id in every query and in the "MS"
	 * comment key.
	 */
	private int food_id;// 美食ID

	//WebView组件
	private WebView mWebView;
	private Handler mHandler;
	
	/**
	 * Column name to value map, written only by the handler on the UI thread. putAll merges into
	 * it, so a reload overwrites matching keys and keeps the others.
	 */
	private HashMap<String, Object> food = new HashMap<String, Object>();  
	private Gson gson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_web_detail);
		appContext = (AppContext) getApplication();
		food_id = getIntent().getIntExtra("food_id", 0);
		isFromFavor = getIntent().getBooleanExtra("favorite", false);
		db = new DBManager(this);
		database = db.openDatabase();
		
		// Adds the preload overlay before the page starts, so it stays visible until the handler
		// sets success or error.
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		preLoadingFg = new PreloadFragment();
		ft.add(R.id.detail_container, preLoadingFg).commit();

		initHeaderView();
		initContentView();
		
		mHandler = this.getHandler();
		// onPageLoadData serializes the food map with this instance.
		gson = new GsonBuilder().create();
	}
	/**
	 * 初始化页头
	 */
	private void initHeaderView() {
		RelativeLayout header = (RelativeLayout) this.findViewById(R.id.header);
		TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		tvTitle.setText("详细信息");
		// Tapping the title scrolls the page back to the top.
		tvTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mWebView != null) {
					mWebView.scrollTo(0, 0);
				}
			}
		});
	}
	
	/**
	* 初始化页面
	 */
	private void initContentView() {
		fontList = Arrays.asList(getResources().getStringArray(R.array.app_font_size));
		// Converts the stored percentage to a list position, e.g. 120 gives 2; any other value
		// keeps the default of 1.
		switch (appContext.getFontSize()) {
		case 20 * 4:
			this.fontSelectPosition = 0;
			break;
		case 20 * 5:
			this.fontSelectPosition = 1;
			break;
		case 20 * 6:
			this.fontSelectPosition = 2;
			break;
		case 20 * 7:
			this.fontSelectPosition = 3;
			break;
		}
		mWebView = (WebView) this.findViewById(R.id.webView);
		mWebView.getSettings().setSupportZoom(true); // 页面是否能缩放 
		mWebView.getSettings().setDefaultFontSize(15); // 设置默认font-size 	
		// Applies the zoom from fontSelectPosition, which the switch above has just set.
		setWebViewFontSize();
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Exposes this object to the page's JavaScript under the name "caller"; each method runs
		// when the page script invokes it.
		mWebView.addJavascriptInterface(new IFoodWebClient() {
			/**
			 * 调试方法，内容输出到弹出窗口
			 */
			@Override
			public void onTest(String message) {
				UIHelper.ToastMessage(FoodWebDetailActivity.this, message);
			}

			/**
			 * 页面开始加载时读取数据
			 */
			@Override
			public void onPageStartLoad() {
				// Starts the database read; the result reaches the page through mHandler and
				// loadComplete().
				loadFoodData(mHandler, food_id);
			}

			/**
			 * 页面加载完成
			 */
			@Override
			public void onPageFinished() {

			}

			@Override
			public void callPhone() {
				// tel is present only after a successful load that returned that column.
				if (food.get("tel") != null) {
					UIHelper.callPhone(FoodWebDetailActivity.this, food.get("tel").toString());
				}
			}

			@Override
			public void onShowGallery() {
				UIHelper.showGalleryDetail(FoodWebDetailActivity.this, food_id, Constant.GALLERY_TYPE_FOOD);
			}

			@Override
			public void onShowComment() {
				// The comment key is "MS" plus the id, e.g. id 12 gives "MS12".
				UIHelper.showCommentList(FoodWebDetailActivity.this, "MS" + food_id);
			}

			@Override
			public void onShowCommentForm() {
				UIHelper.showCommentForm(FoodWebDetailActivity.this, "MS" + food_id, true);
			}

			@Override
			public int onLoadCommentCount() {
				return 0;
			}

			/**
			 * 以JSON形式返回页面数据
			 */
			@Override
			public String onPageLoadData() {
				System.out.println(gson.toJson(food));
				// Serializes the whole current map, including the nested dlist, for the page to
				// render.
				return gson.toJson(food);
			}

			@Override
			public void onRedirect(String url, int type) {
				UIHelper.showBookingFoodForm(FoodWebDetailActivity.this, url, food_id);
			}
		}, "caller");
		// Loading this asset runs the page script that drives the data load through the bridge.
		mWebView.loadUrl("file:///android_asset/meishi_info.html");
	}
	
	/**
	 * 界面刷新消息句柄
	 */
	private Handler getHandler() {
		// what 1 carries the loaded map; what -1 signals that the worker thread threw.
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1: {
					// 有详细数据才显示
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_SUCCESS);
					if (msg.obj != null) {
						food.putAll((HashMap<String, Object>)msg.obj); 
					}
					// Tells the page that the data is ready, so it can fetch it through
					// onPageLoadData.
					mWebView.loadUrl("javascript:loadComplete();");
					break;
				}
				case -1:
					// 有异常---显示加载出错
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_ERROR);
					break;
				}
			}
		};
	}
	
	/**
	 * 加载美食数据
	 */
	private void loadFoodData(final Handler handler, final int id) {
		// The queries run off the UI thread, and their outcome comes back as a single Message.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// 重新加载时数据库已在上次加载或收藏后关闭
					if (!database.isOpen())
						database = db.openDatabase();
					HashMap<String, Object> map = new HashMap<String, Object>();  
					// Every column is stored as a string; if several rows matched, the later rows
					// would overwrite earlier keys.
					Cursor cur = database.rawQuery("select * from tb_food_list where id=" + id, null);  			
					if (cur != null) {
						while (cur.moveToNext()) {
							for (int i = 0; i < cur.getColumnCount(); i++) {
								map.put(cur.getColumnName(i), cur.getString(i));
							}
						}
					}
					cur.close();
					// Takes the first row in front_cover order as photo_url and the row count as
					// photo_number, e.g. three photo rows give photo_number 3.
					cur = database.rawQuery("select url from tb_food_photo where c_id=" + id + " order by front_cover", null);  
					if(cur != null && cur.getCount() > 0){  
					    cur.moveToFirst();
					    map.put("photo_url", cur.getString(0));
					    map.put("photo_number", cur.getCount());
					}
					cur.close();
					//套餐
					List<HashMap<String,String>> dish = new ArrayList<HashMap<String,String>>();
					cur = database.rawQuery("select * from tb_food_dishes where company_id=" + id, null);
					if(cur != null){
					    while(cur.moveToNext()) {
					    	HashMap<String,String> table = new HashMap<String,String>();
							// Each dish row becomes its own column-to-string map.
							for (int i = 0; i < cur.getColumnCount(); i++) {
								table.put(cur.getColumnName(i), cur.getString(i));
					        }
							dish.add(table);
					    }
					}
					cur.close();
					// dlist is added only when at least one dish exists, so the page sees no key
					// at all otherwise.
					if(dish.size() > 0){
						map.put("dlist", dish);
					}
					msg.obj = map;
					msg.what = 1; //刷新 
				} catch (Exception e) {
					msg.obj = e;
					msg.what = -1; // 异常 
				} finally {
					// Closes the database on success and on failure alike; the isOpen check above
					// reopens it on the next load.
					db.closeDatabase();
				}
				// Sent after finally, so the handler gets exactly one message per load, whether it
				// succeeded or failed.
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	public void onToolbar(View view) {
		// The popup is built on the first tap, and the favorite state is queried only at that
		// time.
		if(toolbarWindow == null){
			container = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_menu_toolbar, null);
			toolbarWindow = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
			toolbarWindow.setFocusable(true);   
			toolbarWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.base_dropdown_panel_bg));
			toolbarWindow.setOutsideTouchable(false);
			//检查是否已收藏
			checkIsFavor(Constant.FAVOR_TYPE_FOOD, food_id);
		}
		// Only switches the icon to the favored image; the unfavored image comes from the layout
		// or from onFavor.
		if(isFavor){
			ImageView favor = (ImageView) container.findViewById(R.id.favor);
			favor.setImageResource(R.drawable.toolbar_favor);
		}
		// Each tap on the toolbar toggles the popup.
		if (toolbarWindow.isShowing()) {
			toolbarWindow.dismiss();
		} else {
			toolbarWindow.showAsDropDown(view);
		}
		
	}
	
	public void onShare(View view) {
		// Relies on onToolbar having created the popup, since this is reached from the popup's
		// buttons.
		toolbarWindow.dismiss();
		if(shareDialog == null){
			shareDialog = new ShareDialog(this);
		}
		shareDialog.show();
	}
	
	public void onShareToQQ(View view) {
		shareDialog.cancel();
		// Passes the venue name, a share URL ending in "food_" plus the id, the address and
		// pic_url; each field is null until the data has loaded.
		QQShare qqshare = QQShare.getQQShareInstance(FoodWebDetailActivity.this,
				(String) food.get("name"), 
				"http://www.share-site.example/api/share.php?type=food_" + food_id, 
				(String) food.get("address"), 
				(String) food.get("pic_url"),
				null, 
				null);
		qqshare.shareToQQFriends();
	}
	
	public void onShareToQQZ(View view) {
		shareDialog.cancel();
		QQShare qqshare = QQShare.getQQShareInstance(FoodWebDetailActivity.this,
				(String) food.get("name"), 
				"http://www.share-site.example/api/share.php?type=food_" + food_id, 
				(String) food.get("address"), 
				(String) food.get("pic_url"),
				null, 
				null);
		qqshare.shareToQzone();
	}
	
	public void onShareToWX(View view) {
		shareDialog.cancel();
		WXShare wxshare = WXShare.getWXShareInstance(FoodWebDetailActivity.this,
				(String) food.get("name"), 
				"http://www.share-site.example/api/share.php?type=food_" + food_id, 
				(String) food.get("address"), 
				(String) food.get("pic_url"),
				null, 
				null);
		wxshare.shareToWX();
	}
	
	public void onShareToWXF(View view) {
		shareDialog.cancel();
		WXShare wxshare = WXShare.getWXShareInstance(FoodWebDetailActivity.this,
				(String) food.get("name"), 
				"http://www.share-site.example/api/share.php?type=food_" + food_id, 
				(String) food.get("address"), 
				(String) food.get("pic_url"),
				null, 
				null);
		wxshare.shareToWXFriends();
	}
	
	public void onShareToSINAWB(View view) {
		shareDialog.cancel();
		// Both weibo targets open ShareSinaActivity and differ only in share_type; both use
		// request code 200.
		Intent intent = new Intent(this, ShareSinaActivity.class);
		intent.putExtra("share_url", "http://www.share-site.example/api/share.php?type=food_" + food_id);
		intent.putExtra("share_title", (String) food.get("name"));
		intent.putExtra("share_type",  Constant.SHARE_SINA_WB);
		startActivityForResult(intent, 200);
	}
	
	public void onShareToQQWB(View view) {
		shareDialog.cancel();
		Intent intent = new Intent(this, ShareSinaActivity.class);
		intent.putExtra("share_url", "http://www.share-site.example/api/share.php?type=food_" + food_id);
		intent.putExtra("share_title", (String) food.get("name"));
		intent.putExtra("share_type",  Constant.SHARE_TENCENT_WB);
		startActivityForResult(intent, 200);
	}
	
	public void onFont(View view) {
		toolbarWindow.dismiss();
		// Starts the pending choice from the current position, so confirming without tapping an
		// item keeps the size unchanged.
		fontSelectTempPosition = fontSelectPosition;
		new AlertDialog.Builder(this)
				.setTitle("设置字体大小")
				.setSingleChoiceItems(R.array.app_font_size, this.fontSelectPosition,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								fontSelectTempPosition = which;
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Discards the pending choice without touching the saved size.
						fontSelectTempPosition = 1;
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// E.g. choosing position 3 stores (3 + 4) * 20 = 140 and sets the page
						// zoom to 140.
						appContext.setFontSize((fontSelectTempPosition + 4) * 20);
						fontSelectPosition = fontSelectTempPosition;
						fontSelectTempPosition = 1;
						setWebViewFontSize();
					}
				}).show();
	}
	
	public void onFavor(View view) {
		toolbarWindow.dismiss();
		// Replaces the db field with a manager on the inner database, which holds tb_favorite, as
		// opposed to the food data opened by openDatabase.
		db = new DBManager(this);
		database = db.openInnerDatabase();
		try{
			ImageView favor = (ImageView) view.findViewById(R.id.favor);
			if(isFavor){
				database.execSQL("delete from tb_favorite where type=1 and target_id=" + food_id);
				favor.setImageResource(R.drawable.toolbar_unfavor);
				UIHelper.ToastMessage(this, "已取消收藏");
				isFavor = false;
				if(isFromFavor){
					// Lets the favorites screen that opened this page drop the entry.
					Intent intent = new Intent("shiyan.gira.android.action.DEL_FAVORITE");  
					sendBroadcast(intent);
				}
			}else{
				// If pic_url or name is missing, toString throws and the catch leaves the row, the
				// icon and isFavor unchanged.
				database.execSQL("insert into tb_favorite(type,target_id,image,title) values(1,?,?,?)",
						new Object[] { food_id, food.get("pic_url").toString(), food.get("name").toString() });
				favor.setImageResource(R.drawable.toolbar_favor);
				UIHelper.ToastMessage(this, "收藏成功");
				isFavor = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			db.closeDatabase();
		}
	}
	
	/**
	 * 判断是否已收藏
	 *
	 * @return
	 */
	private boolean checkIsFavor(int type, int target_id){
		SQLiteDatabase database = null;
		try {
			DBManager db = new DBManager(this);
			database = db.openInnerDatabase();
			Cursor cur = database.rawQuery("select id from tb_favorite where type=" + type + " and target_id=" + target_id, null);
			if(cur.getCount() > 0){
				isFavor = true;
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void setWebViewFontSize() {
		// E.g. position 0 gives 80.
		int fontSize = (fontSelectPosition + 4) * 20;
		// API 14 and later use the percentage text zoom directly; older versions map the four
		// percentages to the TextSize steps.
		if (Integer.valueOf(Build.VERSION.SDK) >= 14) {
			mWebView.getSettings().setTextZoom(fontSize);
		} else {
			WebSettings.TextSize t = WebSettings.TextSize.NORMAL;
			switch (fontSize) {
			case 20 * 4:
				t = WebSettings.TextSize.SMALLER;
				break;
			case 20 * 5:
				t = WebSettings.TextSize.NORMAL;
				break;
			case 20 * 6:
				t = WebSettings.TextSize.LARGER;
				break;
			case 20 * 7:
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
		// Shows the reload state and reloads the page, so the page goes through its load sequence
		// again.
		preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), PreloadFragment.LOAD_RELOAD);
		mWebView.reload();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng session timing, paired with the onPause call below.
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
