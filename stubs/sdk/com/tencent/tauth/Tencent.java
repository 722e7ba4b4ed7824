// Stand-in for the Tencent QQ open SDK (not served by any registry), the QQ sign-in and share
// service. There is no QQ account behind it: login answers onError on the main thread and issues no
// token. A session is valid once the app has set an access token and an open id (stored ones).
// shareToQQ and requestAsync answer onComplete on the main thread with an empty JSONObject; nothing
// is sent anywhere.
package com.tencent.tauth;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {

	private final QQToken mToken;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private Tencent(String appId) {
		mToken = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new UiError());
			}
		});
		return 0;
	}

	public boolean isSessionValid() {
		return mToken.getAccessToken() != null && mToken.getAccessToken().length() > 0
				&& mToken.getOpenId() != null && mToken.getOpenId().length() > 0;
	}

	public boolean isReady() {
		return isSessionValid();
	}

	public void setOpenId(String openId) {
		mToken.setOpenId(openId);
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		mToken.setAccessToken(accessToken, expiresIn);
	}

	public QQToken getQQToken() {
		return mToken;
	}

	public String getAppId() {
		return mToken.getAppId();
	}

	public String getOpenId() {
		return mToken.getOpenId();
	}

	public String getAccessToken() {
		return mToken.getAccessToken();
	}

	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(new JSONObject());
			}
		});
	}

	public void requestAsync(String graphPath, Bundle params, String httpMethod,
			final IRequestListener listener, Object state) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(new JSONObject());
			}
		});
	}
}
