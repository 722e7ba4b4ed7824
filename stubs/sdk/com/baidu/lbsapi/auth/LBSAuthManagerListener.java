// Stand-in for the Baidu LBS key check (not served by any registry): the key check's callback. The
// stand-in navigation engine checks no key, so it never calls it.
package com.baidu.lbsapi.auth;

public interface LBSAuthManagerListener {

	void onAuthResult(int status, String msg);
}
