// Stand-in for the Tencent QQ open SDK (not served by any registry): an open API request callback.
package com.tencent.tauth;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import com.tencent.utils.HttpUtils;

public interface IRequestListener {

	void onComplete(JSONObject response);

	void onIOException(IOException e);

	void onMalformedURLException(MalformedURLException e);

	void onJSONException(JSONException e);

	void onConnectTimeoutException(ConnectTimeoutException e);

	void onSocketTimeoutException(SocketTimeoutException e);

	void onNetworkUnavailableException(HttpUtils.NetworkUnavailableException e);

	void onHttpStatusException(HttpUtils.HttpStatusException e);

	void onUnknowException(Exception e);
}
