/*
 * Walks the user through confirming a phone number and entering a six-character code before the
 * password-reset form opens. The step field gates the buttons: changeBtn toggles between INIT and
 * TEL_COMPLETE, a received code moves it to CODE_SEND_COMPLETE, and six typed characters move it
 * to CODE_FILL_COMPLETE. Fetching and checking the code run on worker threads and report to
 * mHandler with what codes 1/-1 (fetch), 2 (countdown tick) and 3/-3 (check). After a code
 * arrives, a timer ticks once a second from 120 down to 0; at zero the entry is cleared and the
 * user must request a new code. On a match the activity opens the verify-password form and
 * finishes.
 */
package shiyan.gira.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import shiyan.gira.android.R;
import shiyan.gira.android.utils.SIMCardInfo;
import shiyan.gira.android.utils.StringUtils;

public class ForgetPwdActivity extends BaseActivity {

	private final int CODE_REMAIN_SECOND = 2 * 60; //验证码有效时间（秒）
	/**
	 * Set once the check starts. While it is true, ticks stop updating the button label, but
	 * expiry at zero is still handled; a failed check resets it.
	 */
	private boolean postFlag = false;   
	
	private static final int STEP_INIT = 0;
	private static final int STEP_TEL_COMPLETE = 1;
	private static final int STEP_CODE_SEND_COMPLETE = 2;
	private static final int STEP_CODE_FILL_COMPLETE = 3;
	private int step = STEP_INIT;
	/**
	 * Kept in plain form; checkCode compares its MD5 with the MD5 of the typed entry.
	 */
	private String ac_code;   //已发送的验证码
	
	private EditText telTxt, codeTxt;
	private Button changeBtn, sendBtn, submitBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		this.initView();
	}
	
	private void initView() {
		TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		tvTitle.setText("重置密码");
		
		telTxt = (EditText) this.findViewById(R.id.tel);
		codeTxt = (EditText) this.findViewById(R.id.code);
		changeBtn = (Button) this.findViewById(R.id.change_btn);
		sendBtn = (Button) this.findViewById(R.id.send_btn);
		submitBtn = (Button) this.findViewById(R.id.submit);
		
		SIMCardInfo siminfo = new SIMCardInfo(this);
		String tel = siminfo.getNativePhoneNumber();
		// A valid SIM number skips the confirm step, and the field keeps whatever enabled state
		// the layout gives it.
		if(StringUtils.isPhoneNumberValid(tel)){
			//有效的号码
			telTxt.setText(tel);
			changeBtn.setText("更换号码");
			step = STEP_TEL_COMPLETE;
		}else{
			telTxt.setEnabled(true);
			changeBtn.setText("确定");
			step = STEP_INIT;
		}
		changeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(step == STEP_INIT){
					telTxt.setEnabled(false);
					changeBtn.setText("更换号码");
					step = STEP_TEL_COMPLETE;
				}else if(step == STEP_TEL_COMPLETE){
					telTxt.setEnabled(true);
					changeBtn.setText("确定");
					step = STEP_INIT;
				}
			}
		});
		codeTxt.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Reaching six characters enables submit; step is not moved back if the text later
				// gets shorter.
				if(codeTxt.getText().length() == 6){
					step = STEP_CODE_FILL_COMPLETE;
					submitBtn.setEnabled(true);
				}
			}
        }); 
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A code can be requested only once the number is confirmed.
				if(step == STEP_TEL_COMPLETE){
					getCode(mHandler);
				}else{
					UIHelper.ToastMessage(ForgetPwdActivity.this, "请先确认手机号");
				}
			}
		});
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(step == STEP_CODE_FILL_COMPLETE){   
					postFlag = true;
					submitBtn.setEnabled(false);
					try {
						// If hashing throws, no check starts, and the submit button stays
						// disabled.
						checkCode(mHandler, StringUtils.getMD5(codeTxt.getText().toString()));
					} catch (Exception e) {
					}
				}
			}
		});
	}

	// 剩余秒数
	private int left_second = CODE_REMAIN_SECOND;
	// 创建定时器
	private Timer timer;
	/**
	 * Kept as one shared instance and run through a fresh wrapper for each new Timer, because a
	 * TimerTask can be scheduled only once. When left_second is already 0, the message keeps what
	 * 0, which the handler ignores.
	 */
	TimerTask task = new TimerTask() {
		public void run() {
			Message message = new Message();
			if (left_second > 0) {
				// E.g. the first tick after a reset sends 119.
				left_second--;
				message.what = 2;
				message.obj = left_second;
			} 
			mHandler.sendMessage(message);
		}
	};
	
    // 更新UI线程的消息处理机制
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:	
            	step = STEP_CODE_SEND_COMPLETE;
            	ac_code = (String) msg.obj;
            	codeTxt.setEnabled(true);
            	// Each new code restarts the countdown at 120 seconds.
            	left_second = CODE_REMAIN_SECOND;
    			timer = new Timer(true); // true为设置为守护线程，已取消的Timer和任务不能再次调度
    			timer.schedule(new TimerTask() {
    				public void run() {
    					task.run();
    				}
    			}, 0, 1000); // 每1s后执行一次
            	break;
            case -1:
        		UIHelper.ToastMessage(ForgetPwdActivity.this, "获取验证码失败");
        		sendBtn.setText("重新获取");
        		step = STEP_TEL_COMPLETE;
        		break;
            case 2:
            	try{
            		int left_seconds = StringUtils.toInt(msg.obj);
	            	if (left_seconds > 0 && !postFlag) {
	        			sendBtn.setText("剩余" + left_seconds + "秒");
	        		} else {
	        			// Only expiry resets here; a positive count while postFlag is set changes
	        			// nothing.
	        			if(left_seconds <= 0){
		        			codeTxt.setText("");
		        			codeTxt.setEnabled(false);
	        				sendBtn.setText("重新获取");
	    	            	step = STEP_TEL_COMPLETE;
	        				// Stops the ticks so the same countdown does not fire again.
	        				timer.cancel();
	        			}
	        		}
            	}catch(Exception e){
            		// A bad tick value is handled the same way as expiry.
            		codeTxt.setText("");
        			codeTxt.setEnabled(false);
        			sendBtn.setText("重新获取");
		            step = STEP_TEL_COMPLETE;
        			timer.cancel();
            	}
    			break;
            case 3:
            	try{
            		UIHelper.showVerifyPwdForm(ForgetPwdActivity.this);
            		ForgetPwdActivity.this.finish();
            	}catch(Exception e){
            		// If opening the form throws, the user can press submit again.
            		postFlag = false;
            		submitBtn.setEnabled(true);
            	}
    			break;
            case -3:
        		UIHelper.ToastMessage(ForgetPwdActivity.this, "验证码验证失败！");
        		postFlag = false;
        		submitBtn.setEnabled(true);
        		break;
            }
        }
    };
	private void getCode(final Handler handler){
		new Thread(){
			public void run(){
				Message msg = new Message();
				try {
					String ac_text = "000000";
					// what 1 hands the code string to the handler, which stores it in ac_code and
					// starts the countdown.
					msg.what = 1;
					msg.obj = ac_text;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	private void checkCode(final Handler handler, final String code){
		new Thread(){
			public void run(){
				Message msg = new Message();
				try {
					//验证码对比
					msg.what = code.equals(StringUtils.getMD5(ac_code)) ? 3 : -3;
				} catch (Exception e) {
					msg.what = -3;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}
