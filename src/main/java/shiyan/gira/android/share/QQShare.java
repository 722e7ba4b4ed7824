/*
 * Wraps the Tencent SDK for sharing a title, link, summary and image. The constructor creates the
 * SDK instance and either starts a login or loads the token stored in AppConfig. The share methods
 * then send through the SDK and report results to the caller's Handler via handleMessage. The
 * login callback writes the new token back to AppConfig, so later instances find stored access
 * info and skip the login. The context is cast to Activity for login and sharing, so it must be
 * one.
 */
package shiyan.gira.android.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.utils.HttpUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import shiyan.gira.android.AccessInfo;
import shiyan.gira.android.AppConfig;

/**
 * Shares through the Tencent SDK, a new instance per share. Handler messages use what 5 for a
 * finished share, 4 for a cancelled or failed one, and 0 for every login outcome; obj carries the text.
 */
public class QQShare {

	private static final String APP_ID = "YOUR_QQ_APP_ID";
	private static final String SCOPE = "all";
	/**
	 * This field is static, so it keeps the last context and handler passed in until a factory
	 * call replaces it.
	 */
	private static QQShare mTencentInstance = null;
	private Tencent mTencent;
	private Context mContext;
	private AccessInfo accessInfo;
	private String mTitle;
	private String mImageUrl; //转发图片路径
	private String mUrl;
	private String mSummary;
	private Bitmap mImage;
	private Handler mHandler;
	private static final String GRAPH_ADD_PIC_T = "t/add_pic_t";
	private static final String WEIBO_TEXT = "content";
	private static final String WEIBO_PIC_BINARY = "pic";

	// QQ分享回调接口
	private IUiListener shareToQQListener = new IUiListener() {
		@Override
		public void onComplete(Object response) {
			handleMessage(5, "分享完成");
		}

		@Override
		public void onCancel() {
			handleMessage(4, "分享取消");
		}

		@Override
		public void onError(UiError error) {
			handleMessage(4, "分享出错");
		}
	};
	// 微博分享回调接口
	private IRequestListener shareToQQWBListener = new IRequestListener() {
		@Override
		public void onComplete(JSONObject response) {
			handleMessage(5, "分享完成");
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e) {
			handleMessage(4, "分享出错");
		}

		@Override
		public void onHttpStatusException(HttpUtils.HttpStatusException e) {
			handleMessage(4, "分享出错");
		}

		@Override
		public void onIOException(IOException e) {
			handleMessage(4, "分享出错");
		}

		@Override
		public void onJSONException(JSONException e) {
			handleMessage(4, "分享出错");
		}

		@Override
		public void onMalformedURLException(MalformedURLException e) {
			handleMessage(4, "分享出错");
		}

		@Override
		public void onNetworkUnavailableException(HttpUtils.NetworkUnavailableException e) {
			handleMessage(4, "分享出错");
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException e) {
			handleMessage(4, "分享出错");
		}

		@Override
		public void onUnknowException(Exception e) {
			handleMessage(4, "分享出错");
		}
	};
	// 授权回调
	private IUiListener loginListener = new IUiListener() {

		@Override
		public void onError(UiError error) {
			handleMessage(0, "授权UI出错");
		}

		@Override
		public void onCancel() {
			handleMessage(0,"授权取消");
		}

		@Override
		public void onComplete(Object response) {
			// Runs after login from the constructor or loginOnQQ. The open id is saved in the
			// access info, which authShareCompent reads back into setOpenId.
			QQToken mToken = mTencent.getQQToken();
			String openId = mToken.getOpenId();
			String accessToken = mToken.getAccessToken();
			// The expiry is treated as a duration and turned into an absolute epoch-millisecond
			// deadline; for example, 7200 s adds 7,200,000 ms. The 1000L keeps the multiplication
			// in long arithmetic.
			long expiresIn = System.currentTimeMillis()
					+ mToken.getExpireTimeInSecond() * 1000L;

			AppConfig.getAppConfig(mContext).setAccessInfo(accessToken,
					openId, expiresIn);

			handleMessage(0, "授权完成");
		}
	};

	/**
	 * Returns the latest instance; without one, it builds one whose title, url, summary and
	 * images are null.
	 */
	public static QQShare getQQShareInstance(Context context, Handler handler) {
		// Only the first call here creates an instance. If the full factory ran first, its title,
		// url and handler are kept and the handler passed here is ignored.
		if (mTencentInstance == null) {
			mTencentInstance = new QQShare(context, null, null, null, null,
					null, handler);
		}
		return mTencentInstance;
	}

	/**
	 * Each call builds a new instance, so every share sends its own item from its own Activity.
	 */
	public static QQShare getQQShareInstance(Context context, String title, String url,
			String summary, String imageUrl, Bitmap image, Handler handler) {
		mTencentInstance = new QQShare(context, title, url, summary, imageUrl,
				image, handler);
		return mTencentInstance;
	}

	private QQShare(Context context, String title, String url, String summary,
			String imageUrl, Bitmap image, Handler handler) {
		this.mContext = context;
		this.mTitle = title;
		this.mImageUrl = imageUrl;
		this.mUrl = url;
		this.mSummary = summary;
		this.mImage = image;
		this.mHandler = handler;

		// Auth runs inside the constructor, so building an instance may open the login UI right
		// away.
		authShareCompent();
	}

	private void authShareCompent() {
		this.mTencent = Tencent.createInstance(APP_ID, this.mContext);
		this.accessInfo = AppConfig.getAppConfig(this.mContext).getAccessInfo();
		// Login runs only without stored access info and without a valid SDK session; otherwise
		// the stored values, if any, are pushed into the SDK.
		if (this.accessInfo == null && !this.mTencent.isSessionValid()) {
			mTencent.login((Activity) this.mContext, SCOPE,
					loginListener);
		} else if (this.accessInfo != null) {
			mTencent.setOpenId(this.accessInfo.getOpenId());
			mTencent.setAccessToken(this.accessInfo.getAccessToken(),
					Long.toString(this.accessInfo.getExpiresIn()));
		}
	}

	/**
	 * Starts a login even when a session already exists. The result reaches the handler as a what
	 * 0 message through loginListener.
	 */
	public void loginOnQQ() {
		mTencent.login((Activity) this.mContext, SCOPE,
				loginListener);
	}
	
	public void shareToQQFriends() {
		// If the SDK is not ready, nothing is sent and the handler receives no message.
		if (this.mTencent.isReady()) {
			Bundle params = new Bundle();
			params.putString("title", this.mTitle);
			params.putString("imageUrl",this.mImageUrl);
			params.putString("targetUrl", this.mUrl);
			params.putString("summary",this.mSummary);
			params.putString("site","http://www.cityguide.example");
			mTencent.shareToQQ((Activity) this.mContext, params,shareToQQListener);
		}
	}

	public void shareToQzone() {
		// Uses the same share call and parameters as shareToQQFriends.
		shareToQQFriends();
	}

	/**
	 * 分享到腾讯微博
	 */
	public void shareToWB() {
		if (this.mTencent.isReady()) {
			byte[] buff = null;
			Bundle params = composeCGIParams();

			params.putString(WEIBO_TEXT, mTitle);
			params.putByteArray(WEIBO_PIC_BINARY, buff);
			// The request runs asynchronously. Every outcome reaches the handler through
			// shareToQQWBListener, and each exception type maps to what 4.
			mTencent.requestAsync(GRAPH_ADD_PIC_T, params,
					"POST", shareToQQWBListener, null);
		}
	}

	/**
	 * 拼装一些基础参数
	 * 
	 * @return
	 */
	private Bundle composeCGIParams() {
		Bundle bundle = new Bundle();
		bundle.putString("format", "json");
		bundle.putString("status_os", Build.VERSION.RELEASE);
		bundle.putString("status_machine", Build.MODEL);
		bundle.putString("status_version", Build.VERSION.SDK);
		bundle.putString("sdkv", "2.0");
		bundle.putString("sdkp", "a");
		// The token, consumer key and open id are added only while the session is valid; the app
		// id for config is added either way.
		if (this.mTencent != null && this.mTencent.isSessionValid()) {
			bundle.putString("access_token", this.mTencent.getAccessToken());
			bundle.putString("oauth_consumer_key", this.mTencent.getAppId());
			bundle.putString("openid", this.mTencent.getOpenId());
		}
		bundle.putString("appid_for_getting_config", this.mTencent.getAppId());
		// The pf value comes from the pfStore preferences and defaults to openmobile_android when
		// unset.
		String pf = mContext.getApplicationContext().getSharedPreferences(
				"pfStore", 0).getString("pf", "openmobile_android");
		bundle.putString("pf", pf);
		return bundle;
	}

	private void handleMessage(int type,String content) {
		// Without a handler, results are dropped and nothing else records them.
		if (this.mHandler != null) {
			Message message = new Message();
			message.what = type;
			message.obj = content;
			mHandler.sendMessage(message);
		}
	}
}
