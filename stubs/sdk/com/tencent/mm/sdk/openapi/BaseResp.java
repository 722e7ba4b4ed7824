// Stand-in for the WeChat open SDK (not served by any registry): WeChat's answer to a request (the
// stand-in never makes one).
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
}
