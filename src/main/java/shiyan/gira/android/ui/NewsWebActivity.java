/*
 * Shows one news article in a WebView that loads a bundled HTML page and exchanges data with it
 * through a JavaScript bridge named "caller". The page asks for data through the bridge. The
 * bridge starts a background thread that fetches the article or its comments through AppContext.
 * That thread posts the result to the Handler from getHandler, which stores the JSON in newsObject
 * or cmtObject and then calls a page function so the page reads the data back through the bridge.
 * The footer opens the comment list or a comment dialog, and posting a comment also reports
 * through that Handler. A toolbar popup offers sharing, a font size saved in AppContext and a
 * favorite toggle stored in tb_favorite.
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
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.share.QQShare;
import shiyan.gira.android.share.WXShare;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.INewsWebClient;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.CommentDialog;
import shiyan.gira.android.widget.LoadingDialog;
import shiyan.gira.android.widget.ShareDialog;

@SuppressLint("SetJavaScriptEnabled")
public class NewsWebActivity extends BaseFragmentActivity{
	private LinearLayout container;
	private WebView mWebView;
	/**
	 * Article JSON, assigned on the main thread in the FIN case before loadComplete() is called;
	 * the bridge and every share method read it.
	 */
	private JSONObject newsObject;
	/**
	 * Comment JSON, set in the COMPLETED case, or an empty object when loading comments fails.
	 */
	private JSONObject cmtObject;
	private int news_id;
	/**
	 * Both come from intent extras; they are saved with a favorite, and fav_image is also passed
	 * as the share image.
	 */
	private String fav_title,fav_image;
	private Handler mHandler;
	private AppContext appContext;
	private LoadingDialog loading;
	private RelativeLayout footerView;
	private TextView cmtIcon;
	private TextView cmtInput;
	private CommentDialog commentFormDialog;
	private PopupWindow toolbarWindow;
	private PreloadFragment preLoadingFg;
	private ShareDialog shareDialog;
	private List<String> fontList = null;
	/**
	 * Index into the app_font_size array; position p means a zoom of (p+4)*20 percent, so 0..3
	 * give 80, 100, 120 and 140.
	 */
	private int fontSelectPosition = 1;
	/**
	 * Holds the choice made in the font dialog until it is confirmed.
	 */
	private int fontSelectTempPosition = 1;
	/**
	 * Set to true by checkIsFavor when the toolbar is first built, and flipped by onFavor.
	 */
	private boolean isFavor = false;
	/**
	 * When true, removing the favorite sends the DEL_FAVORITE broadcast.
	 */
	private boolean isFromFavor = false;
	private int ntype = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_web_detail);
		appContext = (AppContext) getApplication();		
		// Defaults to 0 when the extra is absent.
		news_id = getIntent().getIntExtra("news_id", 0);
		isFromFavor = getIntent().getBooleanExtra("favorite", false);
		ntype = getIntent().getIntExtra("news_type", 0);
		fav_title = getIntent().getStringExtra("title");
		fav_image = getIntent().getStringExtra("image");
		// Created on the main thread, so messages sent from the loader threads are handled there
		// and can touch views.
		mHandler = getHandler();
		initHeaderView();
		initContentView();
		initFooterView();
		// The PreloadFragment covers detail_container; the Handler sets its state to 1 on FIN and
		// -1 on ERROR, and onReload sets it to 0.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		preLoadingFg = new PreloadFragment();
		ft.add(R.id.detail_container,preLoadingFg).commit();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initContentView() {
		fontList = Arrays.asList(getResources().getStringArray(R.array.app_font_size));
		// Maps the stored percent back to a list position; any other value keeps the default
		// position 1 (100 percent).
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
		mWebView = (WebView) this.findViewById(R.id.webView);	
		// Every link followed inside the page opens in a separate screen; returning true keeps
		// this page, and its bridge, from navigating away.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL containing "/pay/" opens with the pay type, and all others open with
				// type 0.
				if(url.contains("/pay/")){
					UIHelper.showCommonHtml(NewsWebActivity.this, url, Constant.COMMON_HTML_TYPE_PAY);
				}else{
					//其他链接另开页面，不在带 caller 接口的本页中加载
					UIHelper.showCommonHtml(NewsWebActivity.this, url, 0);
				}
				return true;
			}
		});
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setDefaultFontSize(15);
		setWebViewFontSize();		
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The page's script reaches these methods as window.caller.
		mWebView.addJavascriptInterface(new INewsWebClient(){
			
			@Override
			public void onTest(String message) {
				UIHelper.ToastMessage(NewsWebActivity.this, message);
			}
			
			@Override
			public void onCommentStartLoad() {
				// Called by the page to start loading comments; the result comes back when the
				// Handler calls cmntLoad().
				loadCmtData(mHandler);
			}
			
			@Override
			public String onCommentLoadData() {
				System.out.println(cmtObject.toString());
				// Returns the JSON stored by the Handler, so the page should call it only after
				// cmntLoad() has run.
				return cmtObject.toString();
			}
			
			@Override
			public void onPageStartLoad() {
				// Called by the page to start loading the article; the Handler later calls
				// loadComplete().
				loadNewsData(mHandler, news_id);
			}
			
			@Override
			public String onPageLoadData() {
				return newsObject.toString();
			}
			
			@Override
			public void onPageFinished() {
				
			}

			@Override
			public void onCommentReload() {
				loadCmtData(mHandler);
				
			}

			@Override
			public void onRirect(String id, int type) {
				// Only the INNER_NEWS type is acted on: the id string is converted with
				// StringUtils.toInt and another detail screen opens with an empty title and image.
				if(type == INNER_NEWS){
					UIHelper.showNewsDetail(NewsWebActivity.this, StringUtils.toInt(id), "", "", false, Constant.NEWS_CATALOG_STRATEGY);
				}
				
			}
			
		}, "caller");	
		// The bundled page drives the loading: once it runs, it calls onPageStartLoad and
		// onCommentStartLoad through the bridge.
		mWebView.loadUrl("file:///android_asset/article_detail.html");
	}
	private void initHeaderView() {
		TextView title = (TextView)this.findViewById(R.id.tvTitle);
		title.setText("详细信息");
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tapping the title scrolls the article back to the top.
				if(mWebView != null){
					mWebView.scrollTo(0, 0);
				}
			}
		});
	}
	
	private void initFooterView() {

		footerView = (RelativeLayout)this.findViewById(R.id.footer);
		cmtIcon = (TextView) this.findViewById(R.id.cmt_icon);
		cmtIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(NewsWebActivity.this, NewsCommentListActivity.class);
				intent.putExtra("news_id",news_id);
				// Request code 100; onActivityResult reloads the comments only when the result
				// code is also 100.
				startActivityForResult(intent, 100);
			}
		});
		cmtInput = (TextView) this.findViewById(R.id.cmt_inpt);
		cmtInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog is built once and reused until a successful post sets it back to
				// null.
				if(commentFormDialog ==null){
					commentFormDialog = new CommentDialog(NewsWebActivity.this);
					commentFormDialog.setOnOkBtnClickListener(postClickListener);
					commentFormDialog.setOnCancelListener(onCancelListener);
				}
				commentFormDialog.show();
				// The footer is hidden while the dialog is open; onCancelListener or a successful
				// post shows it again.
				footerView.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Reached from a layout click. The first call builds the popup and checks the favorite state;
	 * later calls toggle between showing and dismissing it.
	 */
	public void onToolbar(View view){
		if (toolbarWindow == null) {
			  container = (LinearLayout)LayoutInflater.from(NewsWebActivity.this).inflate(R.layout.layout_menu_toolbar, null);
			  toolbarWindow = new PopupWindow(container,
	           	ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			  //初始化PopupWindow基础设置
			  toolbarWindow.setFocusable(true);
			  toolbarWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.base_dropdown_panel_bg));
			  toolbarWindow.setOutsideTouchable(false);       
			  // Favorite state is read from the database only when the popup is first built.
			  checkIsFavor(Constant.FAVOR_TYPE_NEWS,news_id);
		}
		// Only the favored icon is set here; onFavor sets the icon in both directions.
		if(isFavor){
			((ImageView)container.findViewById(R.id.favor)).setImageResource(R.drawable.toolbar_favor);
		}
		if(toolbarWindow.isShowing()){
			toolbarWindow.dismiss();
		}else{
			toolbarWindow.showAsDropDown(view);
		}
	}
	
	public void onShare(View view){
		// Relies on toolbarWindow already existing, which holds when this is reached from the
		// popup.
		toolbarWindow.dismiss();
		if(shareDialog == null){
			shareDialog = new ShareDialog(this);
		}
		shareDialog.show();
	}
	
	public void onShareToQQ(View view){
		// Each share method closes the share dialog and ignores any exception, so a failure shows
		// nothing to the user.
		shareDialog.cancel();
		try {
			QQShare.getQQShareInstance(this, newsObject.optString("share_tit"),
					newsObject.optString("share_url"), newsObject.optString("share_des"), fav_image, null, null).shareToQQFriends();		
		} catch (Exception e) {
		}
	}
	
	public void onShareToQQZ(View view){
		shareDialog.cancel();
		try {
			QQShare.getQQShareInstance(this, newsObject.optString("share_tit"),
					newsObject.optString("share_url"), newsObject.optString("share_des"), fav_image, null, null).shareToQzone();			
		} catch (Exception e) {
		}
	}
	
	public void onShareToWX(View view){
		shareDialog.cancel();
		try {
			WXShare.getWXShareInstance(this, newsObject.optString("share_tit"),
					newsObject.optString("share_url"), newsObject.optString("share_des"), fav_image, null, null).shareToWX();		
		} catch (Exception e) {
		}
		
	}

	public void onShareToWXF(View view){
		shareDialog.cancel();
		try {
			WXShare.getWXShareInstance(this, newsObject.optString("share_tit"),
					newsObject.optString("share_url"), newsObject.optString("share_des"), fav_image, null, null).shareToWXFriends();			
		} catch (Exception e) {
		}
	}
	
	public void onShareToSINAWB(View view){
		shareDialog.cancel();	
		try {
			Intent intent = new Intent(this, ShareSinaActivity.class);
			intent.putExtra("share_url", newsObject.optString("share_url"));
			intent.putExtra("share_title", newsObject.optString("share_tit"));
			// share_type 1 here and 2 in onShareToQQWB select the target in the same activity;
			// both use request code 200, and a result code of 200 shows a toast.
			intent.putExtra("share_type", 1);
			startActivityForResult(intent, 200);
		} catch (Exception e) {
		}
	}
	
	public void onShareToQQWB(View view){
		shareDialog.cancel();
		try {
			Intent intent = new Intent(this, ShareSinaActivity.class);
			intent.putExtra("share_url", newsObject.optString("share_url"));
			intent.putExtra("share_title", newsObject.optString("share_tit"));
			intent.putExtra("share_type", 2);
			startActivityForResult(intent, 200);
		} catch (Exception e) {
		}
	}
	
	public void onFont(View view){
		toolbarWindow.dismiss();
		// Copies the current choice so the dialog starts on it.
		fontSelectTempPosition = fontSelectPosition;
		new AlertDialog.Builder(this).setTitle("设置字体大小").setSingleChoiceItems(
				R.array.app_font_size,
				fontSelectPosition,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fontSelectTempPosition = which;
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling leaves fontSelectPosition and the stored size unchanged.
				fontSelectTempPosition = 1;
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Converts a position to a percent, e.g. which=2 gives (2+4)*20 = 120.
				appContext.setFontSize((fontSelectTempPosition + 4)*20);
				fontSelectPosition = fontSelectTempPosition;
				fontSelectTempPosition = 1;
				setWebViewFontSize();
			}
		}).show();
	}
	
	/**
	 * Toggles a row in tb_favorite with type 4. The clicked view must contain the favor ImageView.
	 */
	public void onFavor(View view){
		toolbarWindow.dismiss();
		DBManager dbManager = new DBManager(this);
		SQLiteDatabase dbase = dbManager.openInnerDatabase();
		try {			
			ImageView fIcon = (ImageView)view.findViewById(R.id.favor);	
			if(isFavor){
				// Removes every type 4 row for this id.
				dbase.execSQL("delete from tb_favorite where type=4 and target_id="+this.news_id);
				fIcon.setImageResource(R.drawable.toolbar_unfavor);
				UIHelper.ToastMessage(this, "已取消收藏");
				this.isFavor = false;
				if (isFromFavor) {
					Intent intent = new Intent("shiyan.gira.android.action.DEL_FAVORITE");
					sendBroadcast(intent);
				}
			}else{
				// String.valueOf turns a missing title or image extra into the text "null".
				dbase.execSQL("insert into tb_favorite(type,target_id,image,title) values(4,?,?,?)",
						new Object[]{this.news_id, String.valueOf(fav_image), String.valueOf(fav_title)});
				fIcon.setImageResource(R.drawable.toolbar_favor);
				UIHelper.ToastMessage(this, "收藏成功");
				this.isFavor = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The database is closed on every path, including after an exception.
			dbase.close();
		}
	}
	
	/**
	 * Message codes for the Handler, together with -2 for a failed post, FIN 1, ERROR -1,
	 * COMPLETED 3 and ERROR_COMLOAD -3; they must stay distinct because the Handler switches on
	 * them.
	 */
	private static final int POST_COMMENT =  2;
	
	/**
	 * Shows the loading dialog and posts on a background thread. The Handler receives POST_COMMENT
	 * with the Result, or -2 with the exception.
	 */
	private void postComment(Handler handler, final String itemid, final String content){
		if(loading == null){
			loading = new LoadingDialog(this);
		}
		loading.setLoadText("正在提交");
		loading.show();
		new Thread(){
			public void run() {
				Message msg = new Message();			
				try {
					AppContext.Result res = appContext.postComment(itemid,content);
					msg.what = POST_COMMENT;
					msg.obj = res;
				} catch (Exception e) {
					msg.what = -2;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Runs on the main thread and applies every result from the loader threads to the UI.
	 */
	private Handler getHandler() {		
		return new Handler(){
			@SuppressLint("HandlerLeak")
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case POST_COMMENT: {
					try {
						AppContext.Result res = (AppContext.Result) msg.obj;
						// A code greater than 0 counts as success.
						if (res.getCode() > 0) {
							showResult(loading, res.getMessage());
							//评论成功
							footerView.setVisibility(View.VISIBLE);
							commentFormDialog.dismiss();
							commentFormDialog = null;
							UIHelper.ToastMessage(NewsWebActivity.this, res.getMessage());
							// Reloads the comment data and appends #cmt to the current URL to jump
							// to the comment section.
							loadCmtData(mHandler);
							mWebView.loadUrl(mWebView.getUrl() + "#cmt");							
						}else{
							//评论失败，显示服务器的消息
							showResult(loading, res.getMessage());
						}
					} catch (Exception e) {
					}
				}
				break;
			case FIN:{
				// Clears the preload cover once the article arrives.
				preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), 1);
				newsObject = (JSONObject)msg.obj;
				// newsObject must be set before this call, because the page reads it back through
				// onPageLoadData.
				mWebView.loadUrl("javascript:loadComplete();");
			}
				break;				
			case COMPLETED:{
				// Same order as FIN: the data is stored first, then the page is told to read it.
				cmtObject = (JSONObject)msg.obj;
				mWebView.loadUrl("javascript:cmntLoad();");
			}
				break;		
			case ERROR_COMLOAD:{
				// On failure the page still gets a call and reads "{}".
				cmtObject = new JSONObject();
				mWebView.loadUrl("javascript:cmntLoad();");
			}
				break;	
			case ERROR:{
				preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), -1);
			}
				break;
			case -2:{
				showResult(loading,"提交失败！");
			}
				break;
			default:
				break;
			}
		}
	};
	}
	
	private static final int COMPLETED =  3;
	private static final int ERROR =  -1;
	private static final int FIN =  1;
	private static final int ERROR_COMLOAD = -3;
	/**
	 * Fetches comments keyed by "news"+news_id, e.g. 42 gives "news42". A fetch or JSON parse
	 * error sends ERROR_COMLOAD.
	 */
	private void loadCmtData(Handler handler){
		new Thread(){
			public void run() {
				Message msg = new Message();			
				try {
					JSONObject object = new JSONObject(appContext.getCommentList("news"+news_id));
					msg.obj = object;
					msg.what = COMPLETED;
				} catch (Exception e) {
					msg.obj = e;
					msg.what = ERROR_COMLOAD;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Fetches the article for this id and ntype. Any exception sends ERROR, which sets the preload
	 * state to -1.
	 */
	private void loadNewsData(Handler handler,final int news_id){
		new Thread(){
			public void run() {
				Message msg = new Message();			
				try {
					JSONObject object = appContext.getStrategyDetail(news_id,ntype);
					msg.obj = object;
					msg.what = FIN;
				} catch (Exception e) {
					msg.obj = e;
					msg.what = ERROR;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Shows msg in the loading dialog, then cancels the dialog 600 ms later on the calling thread.
	 */
	private void showResult(final LoadingDialog dialog,final String msg){
		dialog.setLoadText(msg);
		dialog.show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog.cancel();
			}
		}, 600);
	}
	
	/**
	 * Shows the footer again when the comment dialog is cancelled.
	 */
	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface arg0) {
			footerView.setVisibility(View.VISIBLE);
		}
	};
	
	@SuppressLint("NewApi")
	private void setWebViewFontSize(){
		// For example, position 3 gives (3+4)*20 = 140 percent.
		int fontSize = ((fontSelectPosition + 4)*20);
		// setTextZoom exists from API 14 onward; older versions get the nearest TextSize value.
		if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			mWebView.getSettings().setTextZoom(fontSize);
		}else{
			WebSettings.TextSize t;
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
			// Any other value falls back to NORMAL.
			default:
				t = WebSettings.TextSize.NORMAL;
				break;
			}
			mWebView.getSettings().setTextSize(t);	
		}
	}

	private View.OnClickListener postClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Empty content is refused with a toast, and no post is started.
			if(!StringUtils.isEmpty(commentFormDialog.getCommentContent())){
				postComment(mHandler,"news"+news_id,commentFormDialog.getCommentContent());
			}else{
				UIHelper.ToastMessage(NewsWebActivity.this, "评论内容不能为空");
			}
			
		}
	};
	
	/**
	 * Puts the cover back in its loading state and reloads the page, which starts the bridge
	 * loading flow again.
	 */
	public void onReload(View view){
		preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), 0);
		mWebView.reload();
	}
	
	/**
	 * Only ever sets isFavor to true. It returns false when no row matches or when any error
	 * occurs.
	 */
	private boolean checkIsFavor(int type,int id){
		SQLiteDatabase dbase = null;
		try {
			DBManager dbManager = new DBManager(this);
			dbase = dbManager.openInnerDatabase();
			String sql = "select id from tb_favorite where type="+type+" and target_id="+id;
			Cursor cur = dbase.rawQuery(sql, null);
			if(cur.getCount()>0){
				isFavor = true;
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			return false;
		}finally{
			if(dbase != null){
				dbase.close();
			}
			dbase = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both the request code and the result code must match before anything happens.
		if(requestCode == 100 && resultCode == 100){
			loadCmtData(mHandler);
			mWebView.loadUrl(mWebView.getUrl() + "#cmt");			
		}else if(requestCode == 200 && resultCode == 200){
			UIHelper.ToastMessage(this, "分享成功！");	
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume and pause are forwarded to the analytics agent.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
