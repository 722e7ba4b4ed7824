// Stand-in for the WeChat open SDK (not served by any registry): the share service as the app sees it.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);
}
