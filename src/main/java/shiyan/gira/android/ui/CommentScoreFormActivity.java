/*
 * A native form for writing a review with a star rating and up to 200 characters. On create it
 * checks the login state against the inner database and opens the login form if the user is not
 * logged in. submit validates the text. postCmt then sends the "mid" extra, the rating doubled and
 * the trimmed text on a background thread. mHandler shows the outcome in the loading dialog, and a
 * what 2 message two seconds later dismisses it; on success the activity also finishes with result
 * code 350.
 */
package shiyan.gira.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.AppContext.Result;
import shiyan.gira.android.Constant;
import shiyan.gira.android.R;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.StringUtils;
import shiyan.gira.android.widget.LoadingDialog;

/**
 * 影评表单
 *
 */
public class CommentScoreFormActivity extends BaseActivity {
	private AppContext appContext;
	private LoadingDialog loading;
	private TextView cmtTxt;
	private TextView countTxt;
	private RatingBar scoreBar;
	private TextView scoreTxt;
	private Bundle b;
	/**
	 * Set true when a post starts; reset to false only when the reply has code 0.
	 */
	private boolean postFlag=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_form);
		appContext = (AppContext)getApplication();
		//验证登录
		DBManager db = new DBManager(this);
		// When the user is not logged in, the login form opens and this activity stays underneath
		// it.
		if(!appContext.isLogin(db.openInnerDatabase())){
			UIHelper.showLoginForm(this, Constant.LOGIN_URI_MOVIE_POSTFORM);
		}
		b=getIntent().getExtras();
		initView();
		loading = new LoadingDialog(this,false);
	}
	
	private void initView(){
		((TextView)findViewById(R.id.tvTitle)).setText("影评");
		cmtTxt=(TextView) findViewById(R.id.cmt_content);
		countTxt=(TextView) findViewById(R.id.cmt_counter);
		scoreBar=(RatingBar) findViewById(R.id.rating_score);
		scoreTxt=(TextView) findViewById(R.id.score_txt);
		scoreBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				if(fromUser){
					// The display shows twice the star count, e.g. 3.5 stars shows "7.0"; changes
					// made from code are ignored.
					scoreTxt.setText(Float.toString(rating*2f));
				}
			}
		});
		cmtTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows 200 minus the untrimmed length, so the count can go negative; checkCmt
				// enforces the limit on the trimmed text.
				countTxt.setText(new StringBuilder().append(200-cmtTxt.getText().toString().length()).toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	/**
	 * action goes in arg1 of a what 2 message delivered 2000 ms later; action 1 ends the activity.
	 */
	private void showResult(String result,int action){
		if (loading == null){
			loading = new LoadingDialog(this,true);
		}
		loading.setLoadText(result);
		if (!loading.isShowing()) {
			loading.show();
		}
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = action;
		
		mHandler.sendMessageDelayed(msg, 2000);
	}
	
	/**
	 * Created during construction on the UI thread. what 1 carries the reply, where code 0 is an
	 * error and any other code is success; what -1 means the request threw.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1://发送评论
				Result res=(Result)msg.obj;
				if(res.getCode()==0){//出错
					showResult(res.getMessage(), 0);
					postFlag=false;
				}else{
					showResult(res.getMessage(), 1);
				}
				break;
			case -1://发送失败
				showResult("提交失败！", 0);
				break;
			case 2://消息
				loading.dismiss();
				if(msg.arg1==1){
					setResult(350);
					finish();
				}
				break;
			}
		}
	};
	
	private void postCmt(final Handler handler){
		postFlag=true;
		loading.setLoadText("正在发送请求。。。");
		loading.show();
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// The rating is doubled as on screen, e.g. 4 stars sends 8.0.
					Result res = appContext.UserPostCmt(b.getInt("mid"),scoreBar.getRating()*2f,cmtTxt.getText().toString().trim());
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
	
	private boolean checkCmt() {
		boolean flag = false;
		// Empty text after trimming is rejected first, then trimmed text longer than 200
		// characters.
		if (StringUtils.isEmpty(cmtTxt.getText().toString().trim())) {
			UIHelper.ToastMessage(this, "还是写点什么吧~");
			cmtTxt.requestFocus();
		} else if (cmtTxt.getText().toString().trim().length() > 200) {
			UIHelper.ToastMessage(this, "影评内容太长~");
			cmtTxt.requestFocus();
		} else {
			flag = true;
		}
		return flag;
	}
	
	public void submit(View v){
		if(checkCmt()) postCmt(mHandler);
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
