/*
 * Hosts a comment form page in a WebView. The page calls postForm through the "caller" bridge,
 * which switches to the UI thread, shows a loading dialog and posts the comment on a background
 * thread through AppContext.postComment. The result comes back to mHandler. On failure the dialog
 * shows the message and is cancelled 1.2 seconds later. On success a score toast appears when a
 * nested result carries one, and the activity then either opens the comment list or returns result
 * code 100 to its caller and finishes.
 */
package shiyan.gira.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.AppContext.Result;
import shiyan.gira.android.AppManager;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.LoadingDialog;

/**
 * APP点评 form
 *
 */
public class CommentFormActivity extends BaseActivity {
	private AppContext appContext;
	private LoadingDialog loading;
	
	private String itemid;
	/**
	 * From the "with_list" extra, default false; decides what happens after a successful post.
	 */
	private boolean isOpenList;
	
	private Handler mHandler;
	
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ads);
		appContext = (AppContext)getApplication();
		itemid=getIntent().getStringExtra("itemid");
		isOpenList=getIntent().getBooleanExtra("with_list", false);
		mHandler=getHandler();
		
		 mWebView = (WebView) findViewById(R.id.ads_webview);
	        mWebView.getSettings().setJavaScriptEnabled(true);
	        mWebView.getSettings().setDefaultFontSize(15);
	        mWebView.getSettings().setDomStorageEnabled(true);
	        mWebView.addJavascriptInterface(new ICommentFormLinstener() {
				@Override
				public void postForm(final String nickname, final String score, final String content) {
					// 页面在 JavaBridge 线程调用，对话框须在界面线程创建和显示
					runOnUiThread(new Runnable() {
						public void run() {
							postComment(mHandler,itemid,nickname,score,content);
						}
					});
				}
	        }, "caller");
	        mWebView.loadUrl("file:///android_asset/dianping_form.html");
	}
	
	/**
	 * Must run on the UI thread because it creates and shows the dialog, which is reused across
	 * submissions; the worker sends what 1 with the Result or -1 with the exception.
	 */
	private void postComment(final Handler handler,final String itemid,final String nickname,final String score,final String content){
		if(loading==null) loading=new LoadingDialog(this);
		loading.setLoadText("正在提交");
		loading.show();
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					Result result=appContext.postComment(itemid, nickname, score, content);
					msg.what=1;
					msg.obj=result;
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
					showResult(loading, "提交失败！");
					break;
				case 1:
					Result result=(Result)msg.obj;
					// Code 1 means the post was accepted; its result may hold a second Result
					// whose message carries the score.
					if(result.getCode()==1){
						try{
							Result sresult=(Result)result.getResult();
							if(sresult!=null&&sresult.getCode()==1){
								// Removes every non-digit and parses the rest, e.g. "获得10积分"
								// becomes 10. Any exception, such as a nested result that is not a
								// Result, falls back to a plain message toast.
								String regEx="[^0-9]";		  
								Pattern p = Pattern.compile(regEx);		  
								Matcher m = p.matcher(sresult.getMessage());
								UIHelper.ToastScore(appContext, StringUtils.toInt(m.replaceAll("").trim()));
							}
							else{
								UIHelper.ToastMessage(CommentFormActivity.this, result.getMessage());
							}
						}catch(Exception e){
							UIHelper.ToastMessage(CommentFormActivity.this, result.getMessage());
						}
						// With the list flag set, the list replaces this form; otherwise result
						// 100 makes CommentListActivity reload its page.
						if(isOpenList){
							UIHelper.showCommentList(CommentFormActivity.this,itemid);
							finish();
						}else{
							setResult(100);
							finish();
						}
					}
					else{
						showResult(loading, result.getMessage());
					}
					break;
				}
			}
		};
	}
	
	/**
	 * Shows the message in the dialog and cancels the dialog 1200 ms later through a handler on
	 * the UI thread.
	 */
	private void showResult(LoadingDialog dialog,String message){
		dialog.setLoadText(message);
		if(dialog.isShowing()){
			dialog.show();
		}
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog.cancel();
			}
		}, 1200);
	}
	
	/**
	 * Exposed to the page as "caller"; the page passes nickname, score and content as strings.
	 */
	public interface ICommentFormLinstener{
		public void postForm(String nickname,String score,String content);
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
	}
	
}
