/*
 * Shows the comment list for one news item in a WebView that loads a bundled HTML page, which
 * talks back to the activity through a JavaScript interface registered as caller. When the page
 * asks for comments, a worker thread fetches them for the key "news" plus the news id and posts
 * the result to a main-thread Handler. The Handler stores the JSON, updates the preload fragment
 * and calls the page's loadComplete(), and the page then reads the stored JSON. Posting a comment
 * takes the same worker-thread-to-Handler path, using message codes 2 and -2 where loading uses 3
 * and -3.
 */
package shiyan.gira.android.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.INewsWebClient;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.CommentDialog;
import shiyan.gira.android.widget.LoadingDialog;

public class NewsCommentListActivity extends BaseFragmentActivity {
	
	private WebView mWebView;
	
	private AppContext appContext;
	
	private CommentDialog commentFormDialog;
	
	private RelativeLayout footerView;
	private TextView cmtIcon;
	private TextView cmtInput;
	
	private LoadingDialog loading;
	
	/**
	 * Taken from the news_id intent extra, 0 when absent, and prefixed with "news" to form the
	 * item id for both loading and posting, e.g. 42 gives "news42".
	 */
	private int news_id;
	
	/**
	 * Last successfully loaded comment JSON, set only on the main thread by message 3 and handed
	 * to the page as a string.
	 */
	private JSONObject cmtObject;
	
	private Handler mHandler;
	
	private List<String> fontList = null;
	
	/**
	 * Index into the four font steps 80, 100, 120 and 140; it stays at 1 (100%) when the app's
	 * font size is none of these.
	 */
	private int fontSelectPosition = 1;
	
	private PreloadFragment preLoadingFg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_web_detail);
		
		appContext = (AppContext)getApplication();
		
		news_id = getIntent().getIntExtra("news_id", 0);
		
		// Created here on the main thread so that messages sent from worker threads are handled on
		// the UI thread.
		mHandler = getHandler();
		
		this.findViewById(R.id.search_btn).setVisibility(View.GONE);
		
		initHeaderView();
		initContentView();
		initFooterView();
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Placeholder fragment over the detail container; its state is set to 1 after a successful
		// load, -1 after a failed load and 0 on reload.
		this.preLoadingFg = new PreloadFragment();
		ft.add(R.id.detail_container, this.preLoadingFg).commit();
	}
	
	private void initContentView() {
		
		fontList = Arrays.asList(this.getResources().getStringArray(R.array.app_font_size));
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
		
		mWebView = (WebView)this.findViewById(R.id.webView);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setDefaultFontSize(15);		
		// Must come after mWebView is assigned, since it reads fontSelectPosition and writes to
		// this view's settings.
		setWebViewFontSize();
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new INewsWebClient() {

			@Override
			public void onTest(String value) {
				
				UIHelper.ToastMessage(NewsCommentListActivity.this, value);
			}
			
			@Override
			public void onCommentStartLoad() {
				
				// Loading runs off the main thread, and the result comes back through mHandler as
				// message 3 or -3.
				loadCmtData(mHandler);
			}

			@Override
			public String onCommentLoadData() {

				// Expects a successful load to have set cmtObject before the page asks for it.
				System.out.println(cmtObject.toString());
				
				return cmtObject.toString();
			}

			@Override
			public void onCommentReload() {
				
				loadCmtData(mHandler);
			}

			@Override
			public void onPageStartLoad() {
			
			}

			@Override
			public String onPageLoadData() {
				
				return "";
			}

			@Override
			public void onPageFinished() {

			}

			@Override
			public void onRirect(String url, int type) {
				// Only links of type INNER_NEWS are handled, opening another news detail whose id
				// is the url parsed as an integer.
				if (type==INNER_NEWS)
					UIHelper.showNewsDetail(NewsCommentListActivity.this, StringUtils.toInt(url), "", "", false);
			}
		}, "caller");
		
		mWebView.loadUrl("file:///android_asset/pinglun_list.html");
	}
	
	private void initHeaderView() {
		TextView title = (TextView)this.findViewById(R.id.tvTitle);
		title.setText("用户评论");
		title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// Tapping the title scrolls the comment page back to the top.
				if (mWebView != null)
					mWebView.scrollTo(0, 0);
			}
		});
	}
	
	private void initFooterView() {
		footerView = (RelativeLayout)this.findViewById(R.id.footer);
		cmtIcon = (TextView)this.findViewById(R.id.cmt_icon);
		cmtIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
			}
		});
		
		cmtInput = (TextView)this.findViewById(R.id.cmt_inpt);
		cmtInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
					// The dialog is built once and kept until a successful post clears it; the
					// footer is hidden while it is open and shown again on cancel or success.
					if (commentFormDialog == null) {
						commentFormDialog = new CommentDialog(NewsCommentListActivity.this);
						commentFormDialog.setOnOkBtnClickListener(postClickListener);
						commentFormDialog.setOnCancelListener(onCancelListener);
					}
					commentFormDialog.show();
					footerView.setVisibility(View.GONE);
			}
		});
	}
	
	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface arg0) {
			
			footerView.setVisibility(View.VISIBLE);
		}
	};
	
	private View.OnClickListener postClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			
			// Empty content is rejected with a toast and nothing is sent.
			if (!StringUtils.isEmpty(commentFormDialog.getCommentContent())) {
				postComment(mHandler, "news"+news_id, commentFormDialog.getCommentContent());
			} else {
				UIHelper.ToastMessage(NewsCommentListActivity.this, "评论内容不能为空");
			}
		}
	};
	
	private void postComment(final Handler handler, final String itemid,
			final String content) {

		// One loading dialog is reused, first for the submitting text and later for the result
		// text shown by showResult.
		if (this.loading == null)
			this.loading = new LoadingDialog(this);
		this.loading.setLoadText("正在提交");
		this.loading.show();
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext.Result res = appContext
							.postComment(itemid, content);
					// Code 2 carries the server Result and -2 carries the exception; both are
					// handled in getHandler.
					msg.what = 2;
					msg.obj = res;
				} catch (Exception e) {
					msg.what =-2;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	private Handler getHandler() {
		return new Handler(){
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 2:
					try {
						AppContext.Result res = (AppContext.Result) msg.obj;
						// Only a positive code counts as success; otherwise the dialog shows the
						// server's message and closes, and the comment box stays open.
						if (res.getCode() > 0) {
							showResult(loading, res.getMessage());

							// 发表评论成功，关闭输入框并刷新页面
							footerView.setVisibility(View.VISIBLE);
							commentFormDialog.dismiss();
							// Nulling the dialog means the next tap on the input builds a new one.
							commentFormDialog = null;
							mWebView.reload();
						} else {
							showResult(loading, res.getMessage());
						}
					} catch (Exception e) {
					}
					break;
				case -2:
					showResult(loading, "提交失败！");
					break;
				case 3:
					// On message 3 the preload fragment is marked loaded and the JSON is stored,
					// and only then is loadComplete() called, so the data is in place before the
					// page is told it is ready.
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), 1);
					cmtObject = (JSONObject)msg.obj;
					mWebView.loadUrl("javascript:loadComplete();");
					break;
				case -3:
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), -1);
					break;
				}
			}
		};
	}
	
	private void loadCmtData(final Handler handler) {
		
		new Thread() {
			@Override
			public void run() {
				
				Message msg = new Message();
				try {
					JSONObject json = new JSONObject(appContext.getCommentList("news"+news_id));
					msg.obj = json;
					msg.what = 3;
				} catch (Exception e) {
					msg.obj = e;
					msg.what = -3;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	private void showResult(final LoadingDialog dialog, String msg){
		dialog.setLoadText(msg);
		dialog.show();
		// The result text stays visible for 600 ms before the dialog is cancelled, and this
		// Handler is bound to the calling main thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				dialog.cancel();
			}
		}, 600);
	}
	
	@SuppressLint("NewApi")
	private void setWebViewFontSize() {
		WebSettings.TextSize zoom = null;

		// Maps positions 0 to 3 onto 80, 100, 120 and 140 percent; for example, position 2 gives
		// (2+4)*20 = 120.
		int textZoom = (fontSelectPosition + 4) * 20;
		// Build.VERSION.SDK is a string, so it is parsed first. From Android 4.0 the percentage is
		// set directly, while older versions fall back to the matching TextSize step, with NORMAL
		// for any other value.
		if (Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mWebView.getSettings().setTextZoom(textZoom);
		} else {
			switch (textZoom) {
			case 80:
				zoom = WebSettings.TextSize.SMALLER;
				break;
			case 100:
				zoom = WebSettings.TextSize.NORMAL;
				break;
			case 120:
				zoom = WebSettings.TextSize.LARGER;
				break;
			case 140:
				zoom = WebSettings.TextSize.LARGEST;
				break;
			default:
				zoom = WebSettings.TextSize.NORMAL;
				break;
			}
			mWebView.getSettings().setTextSize(zoom);
		}
	}
	
	/**
	 * 局部刷新
	 * 
	 * @param view
	 */
	public void onReload(View view) {
		// Sets the preload fragment back to state 0 and reloads the comment page.
		this.preLoadingFg.setState(this.getSupportFragmentManager().beginTransaction(), 0);
		mWebView.reload();
	}
	
	@Override
	public void onBack(View view) {
		
		// Result code 100 is set before the base back handling so that the calling screen receives
		// it.
		setResult(100);
		
		super.onBack(view);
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

}
