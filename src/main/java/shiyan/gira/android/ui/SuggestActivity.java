/*
 * Collects a phone number and feedback text and posts them through AppContext.postSuggest on a
 * background thread. The outcome comes back to the main thread through a Handler. submit checks
 * the input and shows the loading dialog, and submitSuggest makes the call. The Handler hands the
 * server's message, or a fixed error text, to showResult. showResult shows it in the same dialog
 * and then opens the feedback list.
 */
package shiyan.gira.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.LoadingDialog;

public class SuggestActivity extends BaseActivity {

	private EditText telEv;
	private EditText contEv;
	private AppContext appContext;
	private LoadingDialog loading;
	private Handler mHandler;
	private EditText name;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest);
		appContext = (AppContext)getApplication();
		initView();
		loading = new LoadingDialog(this);
		// The Handler is created here on the main thread, so its handleMessage and the delayed
		// task posted in showResult both run on that thread.
		mHandler = getHandler();

	}
	
	private void initView(){
		((TextView)findViewById(R.id.tvTitle)).setText("意见反馈");
		telEv = (EditText) findViewById(R.id.tel);
		contEv = (EditText) findViewById(R.id.content);
	}
	
    /**
     * 提交反馈
     * @param view
     */
    public void submit(View view) {
        // Only the phone number is trimmed; the content is sent as typed, and only an empty
        // content blocks submission.
        String tel = telEv.getText().toString().trim();
        String content = contEv.getText().toString();
        if (!StringUtils.isEmpty(content)) {
    		loading.setLoadText("正在提交，请稍候...");
    		loading.show();
    		submitSuggest(tel,content,mHandler);
        } else {
            UIHelper.ToastMessage(this, "内容不能为空!");
        }
    }
    
    private Handler getHandler() {
    	return new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			switch(msg.what) {
    			// what 1 carries the Result returned by postSuggest; -1 means postSuggest threw.
    			case 1:
    				AppContext.Result res = (AppContext.Result)msg.obj;
    				showResult(loading, res.getMessage());
    				break;
    			case -1:
    				showResult(loading, "提交失败，请稍候重试！");
    				break;
    			default:break;
    			}
    		}
    	};
    }
    
	private void submitSuggest(final String tel, final String content, final Handler handler) {
		// submit has already shown the dialog, so this show only happens when the method is
		// reached with the dialog hidden.
		if(!loading.isShowing()) loading.show();
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// This runs off the main thread, so no view is touched here; the outcome
					// reaches the UI only through the Message sent to handler.
					AppContext.Result res = appContext.postSuggest(tel, content);
					msg.what = 1;
					msg.obj = res;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	public void call(View v) {
		UIHelper.callPhone(this, "0000-0000000");
	}
	
	public void onList(View v) {
		Intent intent = new Intent(this, SuggestListActivity.class);
		startActivity(intent);
		// The fields are cleared as the list opens, so coming back to this screen shows an empty
		// form.
		telEv.setText("");
		contEv.setText("");
	}
	
	private void showResult(final LoadingDialog dialog,String msg){
		dialog.setLoadText(msg);
    	dialog.show();
    	// After 1500 ms the dialog closes and the list opens, on success and on failure alike.
    	mHandler.postDelayed(new Runnable() {
    		public void run() {
    			dialog.cancel();
    			onList(null);
    		}
		}, 1500);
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
