/*
 * Sends a web page link with a title, an optional summary and an 80 by 60 thumbnail through the WX
 * API, either to a chat (shareToWX) or to the timeline (shareToWXFriends). Each factory call
 * builds a new instance, which creates the API client and registers the app id, so sharing can
 * follow at once. The thumbnail is read through ImageUtils from the file name that FileUtils
 * derives from the image URL, falling back to the bundled share image. As an event handler, the
 * class forwards requests and responses to the caller's Handler as what 0 messages.
 */
package shiyan.gira.android.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import shiyan.gira.android.R;
import shiyan.gira.android.utils.FileUtils;
import shiyan.gira.android.utils.ImageUtils;
import shiyan.gira.android.utils.StringUtils;

public class WXShare implements IWXAPIEventHandler {

	private static final String APP_ID = "YOUR_WX_APP_ID";
	/**
	 * Replaced on each factory call, so only the latest instance is kept here.
	 */
	private static WXShare wxShareInstance = null;
	private IWXAPI wxApi;
	private Context mContext;
	private String mTitle;
	private String mImageUrl; //转发图片路径
	private String mUrl;
	private String mSummary;
	private Bitmap mImage;
	private Handler mHandler;

	public static WXShare getWXShareInstance(Context context, String title,
			String url, String summary, String imageUrl, Bitmap image, Handler handler) {
		wxShareInstance = new WXShare(context, title, url, summary, imageUrl, image,
				handler);

		return wxShareInstance;
	}

	private WXShare(Context context, String title, String url, String summary,
			String imageUrl, Bitmap image, Handler handler) {
		this.mContext = context;
		this.mTitle = title;
		this.mImageUrl = imageUrl;
		this.mUrl = url;
		this.mSummary = summary;
		this.mImage = image;
		this.mHandler = handler;

		wxApi = WXAPIFactory.createWXAPI(this.mContext, APP_ID, false);
		// Registration happens once per instance, before any sendReq.
		wxApi.registerApp(APP_ID);
	}

	public void shareToWX() {

		WXWebpageObject webPageObj = new WXWebpageObject();
		webPageObj.webpageUrl = this.mUrl;
		WXMediaMessage msg = new WXMediaMessage();
		msg.title = this.mTitle;
		// A summary that StringUtils treats as empty leaves description unset.
		if (!StringUtils.isEmpty(this.mSummary)) {
			msg.description = this.mSummary;
		}

		Bitmap thumbBmp = null;
		try {
			Bitmap originalBmp = ImageUtils.getBitmap(this.mContext,FileUtils.getFileName(this.mImageUrl));
			// extractThumbnail scales and center-crops to exactly 80x60, and it returns null for a
			// null source, which the check below covers.
			thumbBmp = ThumbnailUtils.extractThumbnail(originalBmp, 80, 60);

			if(thumbBmp==null){
				//加载出错，使用默认图片
				thumbBmp = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.share_default);
			}
		} catch (Exception e) {
			// Any failure while reading or scaling the file falls back to the same default image.
			thumbBmp = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.share_default);
		}

		msg.setThumbImage(thumbBmp);
		msg.mediaObject = webPageObj;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction string for this request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// shareToWXFriends builds the same message and differs only in using WXSceneTimeline.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
	}

	public void shareToWXFriends() {

		WXWebpageObject webPageObj = new WXWebpageObject();
		webPageObj.webpageUrl = this.mUrl;
		WXMediaMessage msg = new WXMediaMessage();
		msg.title = this.mTitle;
		if (!StringUtils.isEmpty(this.mSummary)) {
			msg.description = this.mSummary;
		}
		msg.mediaObject = webPageObj;

		Bitmap thumbBmp = null;
		try {
			Bitmap originalBmp = ImageUtils.getBitmap(this.mContext,FileUtils.getFileName(this.mImageUrl));
			thumbBmp = ThumbnailUtils.extractThumbnail(originalBmp, 80, 60);

			if(thumbBmp==null){
				//加载出错，使用默认图片
				thumbBmp = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.share_default);
			}
		} catch (Exception e) {
			thumbBmp = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.share_default);
		}

		msg.setThumbImage(thumbBmp);
		msg.mediaObject = webPageObj;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}

	private void handleMessage(int type, String content){
		if(mHandler != null){
			Message message = new Message();
			message.what = type;
			message.obj = content;
			mHandler.sendMessage(message);
		}
	}

	@Override
	public void onReq(BaseReq request) {
		// Both callbacks send what 0 with a fixed string; nothing from the request or response is
		// passed on.
		handleMessage(0,"String content");
	}

	@Override
	public void onResp(BaseResp response) {
		handleMessage(0,"int type, String content");
	}
}
