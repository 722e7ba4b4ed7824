/*
 * Shows the logged-in user's invite code and copies it to the clipboard, either alone or together
 * with an install link. onCreate reads the user from AppContext, and the code view is shown and
 * made tappable only when that user has a non-empty share code. copy falls back to the link alone
 * when there is no code.
 */
package shiyan.gira.android.ui;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import shiyan.gira.android.AppContext;
import shiyan.gira.android.R;
import shiyan.gira.android.beans.User;
import shiyan.gira.android.utils.StringUtils;

@SuppressLint("NewApi")
public class InviteActivity extends BaseActivity {
    /**
     * Stays null when no user is logged in; copy checks for an empty or missing code before adding
     * it to the text.
     */
    private String shareCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
		TextView title = (TextView) findViewById(R.id.tvTitle);
		title.setText("邀请安装");
		User user = ((AppContext) getApplication()).getLoginUser();
		if (user != null) {
			shareCode = user.getShare_code();
			if (!StringUtils.isEmpty(shareCode)) {
				TextView shareTxt = (TextView) findViewById(R.id.share_code);
				shareTxt.setVisibility(View.VISIBLE);
				shareTxt.setText("邀请码：" + shareCode);
				// Tapping the code copies only the bare code, whereas copy also adds the install
				// link.
				shareTxt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setText(shareCode);
						UIHelper.ToastMessage(InviteActivity.this, "邀请码已复制！");
					}

				});
			}
		}
	}
	
	public void copy(View v){
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if(!StringUtils.isEmpty(shareCode)){
			cmb.setText("邀请码:"+shareCode+",安装地址：http://app.invite.example/app-install.html?from=zhly");
		}else{
			cmb.setText("http://app.invite.example/app-install.html?from=zhly");
		}
		UIHelper.ToastMessage(this, "复制成功，快去分享吧!");
	}

	/**
	 * Any exception from opening the ad page is caught, so the tap then does nothing.
	 */
	public void onAds(View v) {
		try {
			UIHelper.showAds(InviteActivity.this, "http://promo.ads.example/html/2014/mobile/html/2014/mobilead/155_4.html", "", 0);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resume and pause are reported to MobclickAgent, like the other activities in this
		// package.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}	
}
