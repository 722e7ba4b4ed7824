// Stand-in for the WeChat open SDK (not served by any registry): a message to share.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class WXMediaMessage {

	public interface IMediaObject {
	}

	public String title;
	public String description;
	public IMediaObject mediaObject;

	public final void setThumbImage(Bitmap bitmap) {
	}
}
