/*
 * Login screen that remembers the last signed-in user and hands control back to whichever flow
 * opened it. On creation it reads the "uri" int extra and the full extras bundle. It pre-fills the
 * avatar and phone of the last saved user from the local database. If a login is already recorded,
 * it routes away immediately through directToActivity. Pressing login checks the phone format and
 * then runs appContext.UserLogin on a worker thread. The thread posts the Result, or the
 * exception, to mHandler on the main thread. On success the handler saves the user, broadcasts it
 * and routes onward. Registration is started with request code 100, and a result of 100 reloads
 * the newly saved user into the form.
 */
package shiyan.gira.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.beans.User;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.ImageUtils;
import shiyan.gira.android.utils.Screen;
import shiyan.gira.android.utils.StringUtils;

public class UserLoginActivity extends BaseActivity {

    /**
     * Result code handed back to the caller when uri is 1.
     */
    private static final int UserLogin_SUCCESS = 800;
    private AppContext appContext;
    private ImageView portrait;
    private TextView accountTxt,passwordTxt;
    private String account,password;
    /**
     * Routing mode read from the "uri" extra. It is -1 when the extra is absent, which makes
     * directToActivity simply finish.
     */
    private int uri;
    /**
     * Whole extras bundle, forwarded unchanged to the comment score form when uri is 0.
     */
    private Bundle data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        appContext = (AppContext) getApplication();
        uri=getIntent().getIntExtra("uri",-1);
        data=getIntent().getExtras();
        initView();
        // An existing login skips the form entirely. directToActivity finishes the activity right
        // after the layout is set.
        if(appContext.isLogin(new DBManager(this).openInnerDatabase()))
            directToActivity();
    }
    private void initView(){
        ((TextView) findViewById(R.id.tvTitle)).setText("登录");
        portrait=(ImageView)findViewById(R.id.img_login_portrait);
        accountTxt= (TextView) findViewById(R.id.login_user);
        passwordTxt= (TextView) findViewById(R.id.login_password);
        try{
            // Any exception while reading or decoding the saved user is caught below, so the form
            // is left blank rather than crashing.
            User lastLoginUser=appContext.getLastLoginUser(new DBManager(this).openInnerDatabase());
            // The avatar is stored as base64. It is decoded, scaled to 200x200, and given corners
            // of 7dp converted to pixels.
            if(!StringUtils.isEmpty(lastLoginUser.getAvatar()))
                portrait.setImageBitmap(ImageUtils.getRoundedCornerBitmap(
                        ImageUtils.zoomBitmap(ImageUtils.base64ToBitmap(lastLoginUser.getAvatar()),200,200),
                        Screen.dip2px(this,7)));
            // With a remembered phone the cursor goes straight to the password; otherwise it
            // starts on the account field.
            if(!StringUtils.isEmpty(lastLoginUser.getPhone())) {
                accountTxt.setText(lastLoginUser.getPhone());
                passwordTxt.requestFocus();
            }else
                accountTxt.requestFocus();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Copies the trimmed account and the untrimmed password into fields. Only the phone format is
     * checked. On failure it shows one generic message and clears both fields.
     */
    private boolean checkLoginInfo() {
        account = accountTxt.getText().toString().trim();
        password = passwordTxt.getText().toString();
        boolean flag = true;
        if(!StringUtils.isPhoneNumberValid(account)) {
            UIHelper.ToastMessage(this, "用户名或密码不正确");
            accountTxt.setText("");
            passwordTxt.setText("");
            flag = false;
        }
        return flag;
    }

    private void postLogin(final String phone,final String pwd) {
        // The check runs again here against the current field text. If it fails, no thread is
        // started.
        if(checkLoginInfo()) {
            new Thread() {
                @Override
                public void run() {
                    Message msg = new Message();
                    try {
                        AppContext.Result res = appContext.UserLogin(phone, pwd);
                        // what 1 carries a Result and what -1 carries the thrown exception. The
                        // handler switches on these two values.
                        msg.what = 1;
                        msg.obj = res;
                    } catch (Exception e) {
                        msg.what = -1;
                        msg.obj = e;
                    }
                    mHandler.sendMessage(msg);
                }
            }.start();
        }
    }

    /**
     * Built during construction on the main thread, so handleMessage runs where UI and toasts are
     * allowed.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try{
                        AppContext.Result rst = (AppContext.Result)msg.obj;
                        // Code 1 is the only success. Any other code shows the message sent back
                        // in the Result.
                        if(rst.getCode() == 1){
                            UIHelper.ToastMessage(UserLoginActivity.this, "登录成功！");
                            // Broadcast with the logged-in User attached, so other components can
                            // react to the login.
                            Intent intent=new Intent("shiyan.gira.android.UserLogin.SUCCESS");
                            User user=(User)rst.getResult();
                            appContext.saveUser(new DBManager(UserLoginActivity.this).openInnerDatabase(),user);
                            intent.putExtra("user",user);
                            sendBroadcast(intent);
                            directToActivity();
                        }else{
                            UIHelper.ToastMessage(UserLoginActivity.this, rst.getMessage());
                        }
                    }catch(Exception e){
                        // A failed cast or database save after a reply still ends in the generic
                        // failure toast.
                        UIHelper.ToastMessage(UserLoginActivity.this, "登录失败！");
                    }
                    break;
                case -1:
                    UIHelper.ToastMessage(UserLoginActivity.this, "登录失败！");
                    break;
            }
        }
    };
    /**
     * Picks the exit by uri. 0 opens the comment score form with the original extras; 1 returns
     * result 800; any other value, including the default -1, just finishes.
     */
    private void directToActivity(){
        switch(uri){
            case 0:
                UIHelper.showCommentScoreForm(UserLoginActivity.this,data);
                finish();
                break;
            case 1:
                setResult(UserLogin_SUCCESS);
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    public void onShowReg(View v) {
        Intent intent = new Intent(this, UserRegisterActivity.class);
        // Request code 100 is matched in onActivityResult together with the register screen's
        // result code 100.
        startActivityForResult(intent, 100);
    }
    public void onLogin(View v) {
        if (checkLoginInfo()) {
            postLogin(account, password);
        }
    }
    public void onShowForget(View v){
        UIHelper.showForgetPwdForm(this);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Only a completed registration is handled here; a cancelled registration returns a
            // different code and is ignored.
            if (requestCode == 100 && resultCode == 100) {
                User lastLoginUser=appContext.getLastLoginUser(new DBManager(this).openInnerDatabase());
                // The inner try lets a missing or undecodable avatar still leave the phone filled
                // in.
                try{
                    portrait.setImageBitmap(ImageUtils.getRoundedCornerBitmap(
                            ImageUtils.zoomBitmap(ImageUtils.base64ToBitmap(lastLoginUser.getAvatar()),200,200),
                            Screen.dip2px(this,7)));
                }catch(Exception e){
                    e.printStackTrace();
                }
                accountTxt.setText(lastLoginUser.getPhone());
                passwordTxt.requestFocus();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking, paired with the onPause call below.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
