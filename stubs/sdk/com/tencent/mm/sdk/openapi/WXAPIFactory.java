// Stand-in for the WeChat open SDK (not served by any registry), the WeChat share service: there is
// no WeChat behind it. registerApp and sendReq accept and return true; nothing is sent or kept and
// no answer comes back (the app registers no handler for one).
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return req != null;
			}
		};
	}
}
