/*
 * Screen for entering a new password twice. The button checks that the first entry has 8 to 20
 * characters and that the two entries match, ignoring case. It then disables itself and passes the
 * MD5 of the password to submitPwd. submitPwd's thread posts message 1 to mHandler. The handler
 * toasts success, opens the login form and closes this screen; message -1 would instead re-enable
 * the button.
 */
package shiyan.gira.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import shiyan.gira.android.R;
import shiyan.gira.android.utils.StringUtils;

public class VerifyPwdActivity extends BaseActivity{

    private EditText pwd1,pwd2;
    private Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_pwd);
        initView();
    }
    private void initView(){
        ((TextView) findViewById(R.id.tvTitle)).setText("设置新密码");
        pwd1=(EditText)findViewById(R.id.register_password);
        pwd2=(EditText)findViewById(R.id.register_repassword);
        submit=(Button)findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String _pwd1 = pwd1.getText().toString();
                // The bounds are inclusive: 7 or 21 characters are rejected and both fields
                // cleared, while 8 is accepted.
                if (_pwd1.length() < 8 || _pwd1.length() > 20) {
                    UIHelper.ToastMessage(VerifyPwdActivity.this,"密码格式不正确");
                    pwd2.setText("");
                    pwd1.setText("");
                    return;
                }
                String _pwd2 = pwd2.getText().toString();
                if (!_pwd1.equalsIgnoreCase(_pwd2)){
                    UIHelper.ToastMessage(VerifyPwdActivity.this,"两次输入的密码不一致");
                    pwd1.setText("");
                    pwd2.setText("");
                }else{
                    // Disabled to block repeat submits; only a -1 message enables it again.
                    submit.setEnabled(false);
                    try{
                        // The hashing exception, if any, is swallowed, so the button then stays
                        // disabled.
                        submitPwd(mHandler,StringUtils.getMD5(pwd1.getText().toString()));
                    }catch(Exception e){

                    }
                }
            }
        });
    }
    private void submitPwd(final Handler handler,final String pwd) {
        new Thread(){
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }.start();
    }
    private final Handler mHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    UIHelper.ToastMessage(VerifyPwdActivity.this, "设置密码成功，请重新登录");
                    // The user must log in again with the new password, so the login form opens
                    // before this screen finishes.
                    UIHelper.showLoginForm(VerifyPwdActivity.this);
                    finish();
                    break;
                case -1:
                    UIHelper.ToastMessage(VerifyPwdActivity.this, "提交失败，请重试!");
                    submit.setEnabled(true);
                    break;
            }
        }
    };
}
