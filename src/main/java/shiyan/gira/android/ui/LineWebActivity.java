/*
 * Shows the detail page for one travel line inside a WebView that loads a local HTML asset, and
 * exposes a JavaScript bridge named "caller" to that page. When the page's script calls
 * onPageStartLoad, a background thread fetches the line through appContext and posts the result to
 * mHandler. The handler copies the result into the shared line map, updates the preload fragment
 * and calls loadComplete() in the page, which then reads the data back through onPageLoadData. A
 * toolbar popup offers favourite toggling stored in tb_favorite, a font-size dialog mapped to
 * WebView text zoom, and share actions. Every share action reads fields from line, so each expects
 * the load to have succeeded.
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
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
import shiyan.gira.android.widget.ShareDialog;

/**
 * 线路详细页面
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class LineWebActivity extends BaseFragmentActivity {

	/**
	 * Stays -1 when the intent carries no "line_id" extra; it also builds the comment key, the
	 * share URL and the favourite row.
	 */
	private int line_id = -1; // 线路ID
	private WebView mWebView;
	private PreloadFragment preLoadingFg; // 加载动画
	private List<String> fontList = null; // 字体大小列表
	/**
	 * Index into app_font_size; the zoom percent is (index+4)*20, so indexes 0 to 3 give 80, 100,
	 * 120 and 140.
	 */
	private int fontSelectPosition = 1; // 字体大小选择坐标
	/**
	 * Holds the dialog's pending choice until it is confirmed; it is reset to 1 after each confirm
	 * or cancel.
	 */
	private int fontSelectTempPosition = 1; // 字体大小选择坐标（临时）
	private LinearLayout container;
	private PopupWindow toolbarWindow;
	private Handler mHandler;
	private AppContext appContext;
	private DBManager db;

	// 分享
	private ShareDialog shareDialog;
	private String share_url;
	private String share_title;
	private String share_image;
	
	/**
	 * Empty until a successful load message arrives; the bridge callbacks and share handlers that
	 * read fields from it expect those fields to be present.
	 */
	private HashMap<String, Object> line = new HashMap<String, Object>();
	/**
	 * Set by checkIsFavor and flipped by onFavor; it decides whether onFavor deletes or inserts.
	 */
	private boolean isFavor = false;
	/**
	 * When true, unfavouriting also broadcasts the DEL_FAVORITE action.
	 */
	private boolean isFromFavor = false;
	private SQLiteDatabase database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_detail);
		// 初始化Application
		appContext = (AppContext) getApplication();
		line_id = getIntent().getIntExtra("line_id", -1);
		isFromFavor = getIntent().getBooleanExtra("favorite", false);
		db = new DBManager(this);
		database = db.openDatabase();
		// 设置预加载动画
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		preLoadingFg = new PreloadFragment();
		ft.add(R.id.detail_container, preLoadingFg).commit();
		initHeaderView();
		initContentView();
		// The bridge reads mHandler only when the page's script calls onPageStartLoad, after
		// loadUrl has started loading the asset.
		mHandler = getHandler();
	}

	// 初始化标题栏
	private void initHeaderView() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.header);
		TextView title = (TextView) findViewById(R.id.tvTitle);
		title.setText("详细信息");
		// Tapping the title scrolls the web content back to the top.
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mWebView != null){
					mWebView.scrollTo(0, 0);
				}
			}
		});
	}

	// 初始化内容区域
	private void initContentView() {
		fontList = Arrays.asList(getResources().getStringArray(R.array.app_font_size));
		// Maps the stored zoom to a dialog index; any other stored value leaves the default index
		// 1 (100%).
		switch(appContext.getFontSize()){
			case 80:
				fontSelectPosition = 0; break;
			case 100:
				fontSelectPosition = 1; break;
			case 120:
				fontSelectPosition = 2; break;
			case 140:
				fontSelectPosition = 3; break;
		}
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setDefaultFontSize(15);
		setWebViewFontSize();
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The methods of this object are exposed to page script as the "caller" object, and the
		// asset page calls them.
		mWebView.addJavascriptInterface(new IShopWebClient() {
			@Override
			public void onPageStartLoad() {
				// Starts the background fetch; the result comes back later as a mHandler message,
				// not as a return value.
				loadLineData(mHandler, line_id);
			}

			@Override
			public String onPageLoadData() {
				System.out.println(JSON.toJSONString(line));
				// The page pulls the serialized line map after loadComplete() tells it the data is
				// ready.
				return JSON.toJSONString(line);
			}

			@Override
			public void onPageFinished() {
			}

			@Override
			public void onShowGallery() {
				try{
					// Any failure, such as a missing piclist or one that is not a JSONArray, is
					// swallowed, so the gallery simply does not open.
					JSONArray piclist = (JSONArray)line.get("piclist");
					UIHelper.showLineGalleryDetail(LineWebActivity.this,piclist);
				} catch(Exception e){}
			}
			
			@Override
			public void callPhone(){
				if(line.get("tel") != null){
					UIHelper.callPhone(LineWebActivity.this, line.get("tel").toString());
				}
			}
			
			@Override
			public void onRedirect(String url,int type){
				HashMap<String,Object> params = new HashMap<String,Object>();
				// type picks the sub-page: -1 opens the agency info, 1 the intro built from six
				// fields copied as strings, 2 the itinerary under xc_list, and 3 the features
				// under tese; any other value does nothing.
				switch(type){
					case -1: //打开旅行社介绍
						UIHelper.showCommonWebDetail(
								LineWebActivity.this,
								"file:///android_asset/xianlu_lxs_info.html",
								"旅行社介绍",
								JSON.toJSONString(line.get("lxs_info"))
						);
						break;
					case 1: //打开景区介绍
						params.put("title", line.get("title").toString());
						params.put("dprice", line.get("dprice").toString());
						params.put("cprice", line.get("cprice").toString());
						params.put("tel", line.get("tel").toString());
						params.put("lxs_name", line.get("lxs_name").toString());
						params.put("intro", line.get("intro").toString());
						UIHelper.showCommonWebDetail(
								LineWebActivity.this,
								"file:///android_asset/xianlu_detail_info.html",
								"景区介绍",
								JSON.toJSONString(params)
						);
						params.clear();
						break;
					case 2: //打开行程介绍
						params.put("xc_list", line.get("xc_info"));
						UIHelper.showCommonWebDetail(
								LineWebActivity.this,
								"file:///android_asset/xianlu_xcjs.html",
								"行程介绍",
								JSON.toJSONString(params)
						);
						params.clear();
						break;
					case 3: //打开线路特色
						params.put("tese", line.get("tese"));
						UIHelper.showCommonWebDetail(
								LineWebActivity.this,
								"file:///android_asset/xianlu_feiyong.html",
								"线路特色",
								JSON.toJSONString(params)
						);
						params.clear();
						break;
				}
			}

			@Override
			public void onShowComment() {
				UIHelper.showCommentList(LineWebActivity.this, "XL"+line_id);				
			}

			@Override
			public void onShowCommentForm() {
				UIHelper.showCommentForm(LineWebActivity.this, "XL" + line_id,true);				
			}

			@Override
			public int onLoadCommentCount() {
				return 0;
			}

			@Override
			public void onTest(String data) {
				UIHelper.ToastMessage(LineWebActivity.this, data);
			}
		}, "caller");
		mWebView.loadUrl("file:///android_asset/xianlu_detail.html");
	}

	// Handler处理Webview数据变化
	private Handler getHandler() {
		// The handler is created in onCreate, so it runs on the main thread, and the UI and line
		// map updates happen there.
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// A failure reported by loadLineData; line keeps its previous contents.
				case -1:
					preLoadingFg.setState(
							getSupportFragmentManager().beginTransaction(), -1); //处理错误
					break;
				case 1:	
					preLoadingFg.setState(
							getSupportFragmentManager().beginTransaction(), 1); //默认成功状态
					// Replaces the map's contents in place, so every closure that reads the line
					// field sees the new data.
					line.clear();
					line.putAll((HashMap<String, Object>) msg.obj);
					// Tells the page the data is ready; the page then calls onPageLoadData.
					mWebView.loadUrl("javascript:loadComplete();");
					break;
				}
			}
		};
	}

	// 获取数据
	private void loadLineData(final Handler handler,final int id) {
		// Each call starts a new thread. Any exception from getLineDetail, including a null result
		// that makes putAll throw, becomes a what=-1 message that carries the exception.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					HashMap<String,Object> line = new HashMap<String,Object>();
					line.putAll(appContext.getLineDetail(id));
					msg.obj = line;
					msg.what = 1;
				} catch (Exception e) {
					msg.obj = e;
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 显示收藏和字体
	 * 
	 * @param view
	 */
	public void onToolbar(View view) {
		// The popup is built once. The favourite state is queried only on this first build, and
		// later changes come from onFavor.
		if(toolbarWindow == null){
			container = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.layout_menu_toolbar, null);
			toolbarWindow = new PopupWindow(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			toolbarWindow.setFocusable(true);
			toolbarWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.base_dropdown_panel_bg));
			toolbarWindow.setOutsideTouchable(false);
			checkIsFavor(Constant.FAVOR_TYPE_LINE,line_id); //判断当前的详情是否已被收藏
		}
		// Only switches the icon to the favourite image; the unfavoured image is the layout
		// default.
		if(isFavor){
			ImageView btn = (ImageView)container.findViewById(R.id.favor);
			btn.setImageResource(R.drawable.toolbar_favor);
		}
		// The same button both shows and hides the popup.
		if (toolbarWindow.isShowing()) {
			toolbarWindow.dismiss();
		} else{
			toolbarWindow.showAsDropDown(view);
		}
	}
	
	/**
	 * 显示分享窗口
	 * 
	 * @param view
	 */
	public void onShare(View view) {
		// toolbarWindow is created only in onToolbar, so the toolbar must have been opened before
		// this runs.
		toolbarWindow.dismiss();
		if(shareDialog == null){
			shareDialog = new ShareDialog(this);
		}
		shareDialog.show();
	}
	
	/**
	 * 调用QQ
	 * 
	 * @param view
	 */
	public void onShareToQQ(View view) {
		shareDialog.cancel();
		// Needs title, lxs_name and pic_url in line, because calling toString on a missing key
		// throws. The share URL ends in "xianlu_" plus the line id.
		QQShare qq = QQShare.getQQShareInstance(this
				, line.get("title").toString()
				, "http://www.travel-app.example/api/share.php?type=xianlu_" + line_id 
				, line.get("lxs_name").toString()
				, line.get("pic_url").toString()
				, null
				, null);
		qq.shareToQQFriends();
	}
	
	/**
	 * 调用QQ空间
	 * 
	 * @param view
	 */
	public void onShareToQQZ(View view) {
		shareDialog.cancel();
		QQShare qq = QQShare.getQQShareInstance(this
				, line.get("title").toString()
				, "http://www.travel-app.example/api/share.php?type=xianlu_" + line_id 
				, line.get("lxs_name").toString()
				, line.get("pic_url").toString()
				, null
				, null);
		qq.shareToQzone();
	}
	
	/**
	 * 调用微信
	 * 
	 * @param view
	 */
	public void onShareToWX(View view) {
		shareDialog.cancel();
		WXShare wx = WXShare.getWXShareInstance(this
				, line.get("title").toString()
				, "http://www.travel-app.example/api/share.php?type=xianlu_" + line_id 
				, line.get("lxs_name").toString()
				, line.get("pic_url").toString()
				, null
				, null);
		wx.shareToWX();
	}
	
	/**
	 * 分享到微信朋友圈
	 * 
	 * @param view
	 */
	public void onShareToWXF(View view) {
		shareDialog.cancel();
		// Unlike the other share handlers, this one uses the address field as the description.
		WXShare wx = WXShare.getWXShareInstance(this
				, line.get("title").toString()
				, "http://www.travel-app.example/api/share.php?type=xianlu_" + line_id
				, line.get("address").toString()
				, line.get("pic_url").toString()
				, null
				, null);
		wx.shareToWXFriends();
	}
	
	/**
	 * 调用新浪微博
	 * 
	 * @param view
	 */
	public void onShareToSINAWB(View view) {
		shareDialog.cancel();
		Intent intent = new Intent(this,ShareSinaActivity.class);
		intent.putExtra("share_url", "http://www.travel-app.example/api/share.php?type=xianlu_" + line_id);
		intent.putExtra("share_title", line.get("title").toString());
		intent.putExtra("share_type", Constant.SHARE_SINA_WB);
		// Both microblog handlers open ShareSinaActivity with the same extras and differ only in
		// share_type.
		startActivityForResult(intent,200);
	}

	/**
	 * 调用QQ微博
	 * 
	 * @param view
	 */
	public void onShareToQQWB(View view) {
		shareDialog.cancel();
		Intent intent = new Intent(this,ShareSinaActivity.class);
		intent.putExtra("share_url", "http://www.travel-app.example/api/share.php?type=xianlu_" + line_id);
		intent.putExtra("share_title", line.get("title").toString());
		intent.putExtra("share_type", Constant.SHARE_TENCENT_WB);
		startActivityForResult(intent,200);
	}
	
	/**
	 * 设置页面字体
	 * 
	 * @param view
	 */
	public void onFont(View view) {
		toolbarWindow.dismiss();
		new AlertDialog.Builder(this)
				.setTitle("设置字体大小")
				.setSingleChoiceItems(R.array.app_font_size,
						fontSelectPosition,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								fontSelectTempPosition = which;
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel resets the pending choice to 1 and leaves
								// fontSelectPosition unchanged.
								fontSelectTempPosition = 1;
							}
						})
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// For example, choice 2 gives (2+4)*20 = 120. This is stored in
								// appContext, which initContentView reads when a detail page
								// opens.
								appContext.setFontSize((fontSelectTempPosition+4) * 20);
								fontSelectPosition = fontSelectTempPosition;
								fontSelectTempPosition = 1;
								setWebViewFontSize();
							}
						}).show();
	}
	
	/**
	 * 收藏
	 * 
	 * @param view
	 */
	public void onFavor(View view) {
		toolbarWindow.dismiss();
		// Replaces the db and database fields with an inner-database connection, which is closed
		// in finally.
		db = new DBManager(this);
		database = db.openInnerDatabase();
		try{
			// findViewById on a view searches that view and its children, so the tapped button
			// finds itself when its id is favor.
			ImageView btn = (ImageView)view.findViewById(R.id.favor);
			if(isFavor){
				// The type is the literal 5 here and in the insert, while checkIsFavor queries
				// with Constant.FAVOR_TYPE_LINE.
				database.execSQL("delete from tb_favorite where type=5 and target_id=" + line_id);
				btn.setImageResource(R.drawable.toolbar_unfavor);
				UIHelper.ToastMessage(this, "已取消收藏");
				isFavor = false;
				if(isFromFavor){
					Intent intent = new Intent("shiyan.gira.android.action.DEL_FAVORITE");
					sendBroadcast(intent);
				}
			} else{			
				database.execSQL(
						"insert into tb_favorite(type,target_id,image,title) values(5,?,?,?)",
						new Object[]{
							line_id,
							line.get("pic_url").toString(),
							line.get("title").toString()});
				btn.setImageResource(R.drawable.toolbar_favor);
				UIHelper.ToastMessage(this, "收藏成功");
				isFavor = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			db.closeDatabase();
		}
	}
	
	@SuppressLint("NewApi")
	private void setWebViewFontSize(){
		int fontSize = (fontSelectPosition+4) * 20;
		// Build.VERSION.SDK is the API level as a string. From API 14, setTextZoom takes the
		// percent directly; older versions map it to one of four TextSize steps.
		if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			mWebView.getSettings().setTextZoom(fontSize);
		} else {
			WebSettings.TextSize t;
			switch(fontSize) {
				case 80:t =  WebSettings.TextSize.SMALLER;;break;
				case 100:t =  WebSettings.TextSize.NORMAL;break;
				case 120:t =  WebSettings.TextSize.LARGER;break;
				case 140:t =  WebSettings.TextSize.LARGEST;;break;
	            default:t =  WebSettings.TextSize.NORMAL;
	        }
	        mWebView.getSettings().setTextSize(t);
		}
	}

	/**
	 * 重新刷新网页
	 * 
	 * @param view
	 */
	public void onReload(View view) {
		// Puts the preload fragment into state 0, which differs from the handler's -1 and 1,
		// before reloading the asset page.
		preLoadingFg.setState(
				getSupportFragmentManager().beginTransaction(), 0);
		mWebView.reload();
	}
	
	/**
	 * 判断是否已收藏
	 *
	 * @return
	 */
	private boolean checkIsFavor(int type,int target_id){
		// Uses its own inner-database connection, closed in finally. A query error returns false
		// and leaves isFavor alone, and a match only ever sets isFavor to true.
		SQLiteDatabase dbase = null;
		boolean isEexist = false;
		try{
			dbase = new DBManager(LineWebActivity.this).openInnerDatabase();
			Cursor cur = dbase.rawQuery(
					"select id from tb_favorite where type="+ type + " and target_id=" + target_id,
					null);
			if(cur.getCount() > 0){
				isEexist = true;
				isFavor = true;
			}
		} catch(Exception e){
			return false;
		} finally{
			if(dbase != null) dbase.close();
		}
		return isEexist;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The analytics agent is paired with onPause below, so each visible period of the page is
		// reported.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
