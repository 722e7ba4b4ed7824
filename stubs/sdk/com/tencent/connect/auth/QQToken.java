// Stand-in for the Tencent QQ open SDK (not served by any registry): the app id, open id and access
// token that Tencent holds (set by the app; the stand-in issues none).
package com.tencent.connect.auth;

public class QQToken {

	private final String mAppId;
	private String mOpenId;
	private String mAccessToken;
	private long mExpireTimeInSecond;

	public QQToken(String appId) {
		mAppId = appId;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getExpireTimeInSecond() {
		return mExpireTimeInSecond;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		mAccessToken = accessToken;
		try {
			mExpireTimeInSecond = Long.parseLong(expiresIn);
		} catch (NumberFormatException e) {
			mExpireTimeInSecond = 0;
		}
	}
}
