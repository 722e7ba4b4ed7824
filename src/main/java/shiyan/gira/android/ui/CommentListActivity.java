/*
 * Shows the comments for one item in a WebView page. The page calls onPageStartLoad, a background
 * thread fetches the comment list as a JSON string from AppContext, and the UI-thread handler
 * stores it, updates the preload fragment and calls loadComplete(). The page then reads the string
 * through onPageLoadData. onForm opens the form for a result, and a result code of 100 reloads the
 * page, which repeats the fetch.
 */
package shiyan.gira.android.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.WebView;

import com.umeng.analytics.MobclickAgent;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;

/**
 * APP点评 列表
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class CommentListActivity extends BaseFragmentActivity {
	private AppContext appContext;
	private String itemid;
	/**
	 * Null until the first successful load; a failed load keeps the previous value.
	 */
	private String json;
	
	private Handler mHandler;
	
	private PreloadFragment preLoadingFg;
	
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments_list);
		appContext = (AppContext)getApplication();
		itemid=getIntent().getStringExtra("itemid");
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        preLoadingFg = new PreloadFragment();
        ft.add(R.id.web_container, preLoadingFg).commit();
		
		mHandler=getHandler();
		
		 mWebView = (WebView) findViewById(R.id.ads_webview);
	        mWebView.getSettings().setJavaScriptEnabled(true);
	        mWebView.getSettings().setDefaultFontSize(15);
	        mWebView.getSettings().setDomStorageEnabled(true);
	        mWebView.addJavascriptInterface(new ICommentListListener() {
				@Override
				public void onPageStartLoad() {
					loadData(mHandler, itemid);
				}
				@Override
				public String onPageLoadData() {
					System.out.println(json);
					return json;
				}
	        }, "caller");
	        mWebView.loadUrl("file:///android_asset/dianping_list.html");
	}
	
	/**
	 * The worker sends what 1 with the JSON string, or -1 with the exception.
	 */
	private void loadData(final Handler handler,final String itemid){
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					String json=appContext.getCommentList(itemid);
					msg.what=1;
					msg.obj=json;
				} catch (Exception e) {
					msg.what=-1;
					msg.obj=e;
				}
				handler.sendMessage(msg);
			};
		}.start();
	}
	
	private Handler getHandler(){
		return new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case -1:
					// Passes -1 to the fragment on failure and 1 on success.
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), -1);
					break;
				case 1:
					preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), 1);
					if(msg.obj!=null){
						json=msg.obj.toString();
					}
					// Signals the page to pull json through onPageLoadData.
					mWebView.loadUrl("javascript:loadComplete();");//加载完毕
					break;
				}
			}
		};
	}
	
	/**
	 * Request code 100 matches the check in onActivityResult; the form returns 100 when it was
	 * opened without with_list.
	 */
	public void onForm(View v){
		Intent intent=new Intent(this,CommentFormActivity.class);
		intent.putExtra("itemid", itemid);
		startActivityForResult(intent, 100);
	}
	
	public void onReload(View v){
		preLoadingFg.setState(getSupportFragmentManager().beginTransaction(), 0);
		mWebView.reload();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only when both codes are 100, so a cancelled form leaves the page as it is.
		if(requestCode ==100 && resultCode==100) mWebView.reload();
	}
	
	public interface ICommentListListener{
		public void onPageStartLoad();
		public String onPageLoadData();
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
