// Stand-in for the Tencent QQ open SDK (not served by any registry): the request error types.
package com.tencent.utils;

public class HttpUtils {

	public static class HttpStatusException extends Exception {
		public HttpStatusException(String msg) {
			super(msg);
		}
	}

	public static class NetworkUnavailableException extends Exception {
		public NetworkUnavailableException(String msg) {
			super(msg);
		}
	}
}
