/*
 * Runs the app's HTTP traffic through one shared client that is built on first use. Callers build
 * GET URLs with _MakeURL. http_get or _post then runs the request on getHttpClient()'s pooled
 * client, reads the whole response body into memory and returns it as an in-memory stream.
 * getNetBitmap does the same for images and decodes the bytes. The user agent string is cached in
 * a static field after it is first built.
 */
package shiyan.gira.android.utils;

import android.graphics.Bitmap;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import shiyan.gira.android.AppContext;

public class HttpClientHelper {
	
	private static String appCookie;
	private static String appUserAgent;

	public static final String UTF_8 = "UTF-8";
	private static final int TIMEOUT_CONNECT_MANAGER = 5 * 1000;
	private static final int TIMEOUT_CONNECTION = 10 * 1000;
	private static final int TIMEOUT_SOCKET = 30 * 1000;
	private static final int DEFAULT_MAX_CONNECTIONS = 10;
	private static final int DEFAULT_SOCKET_TIMEOUT = 15 * 1000;
	private static final int DEFAULT_SOCKET_BUFFER_SIZE = 100 * 1024;
	private final static int DEFAULT_HOST_CONNECTIONS = 1000;
	
	private HttpClientHelper() {
	}
	
	/**
	 * Builds the agent once and reuses it from appUserAgent. The parts are the fixed prefix, then
	 * '/' versionName '_' versionCode (for example /2.1_21), then '/anzhuo/' plus the Android
	 * release, '/' plus the device model and '/' plus the app id.
	 */
	private static String getUserAgent(AppContext appContext) {
		if(appUserAgent == null || appUserAgent == "") {
			StringBuilder ua = new StringBuilder("NEWSAPP.EXAMPLE");
			ua.append('/'+appContext.getPackageInfo().versionName+'_'+appContext.getPackageInfo().versionCode);//App版本
			ua.append("/anzhuo/" + Build.VERSION.RELEASE);//android版本号
			ua.append("/"+Build.MODEL); //手机型号
			ua.append("/"+appContext.getAppId());//客户端唯一标识
			appUserAgent = ua.toString();
		}
		return appUserAgent;
	}
	
	private static HttpGet getHttpGet(String url, String cookie, String userAgent) {
		HttpGet httpGet = new HttpGet(url);
		
		HttpParams hp = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(hp, 10000);
		hp.setParameter(HTTP.TARGET_HOST, "http://www.newsapp.example");
		hp.setParameter(HTTP.CONN_DIRECTIVE, HTTP.CONN_KEEP_ALIVE);
		return httpGet;
	}
	
	private static HttpPost getHttpPost(String url, String cookie, String userAgent) {
		HttpPost httpPost = new HttpPost(url);
		
		HttpParams hp = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(hp, 10000);
		hp.setParameter(HTTP.TARGET_HOST, "http://www.newsapp.example");
		hp.setParameter(HTTP.CONN_DIRECTIVE, HTTP.CONN_KEEP_ALIVE);
	
		return httpPost;
	}
	
	private static HttpClient httpClient;
	/**
	 * Synchronized so that concurrent first callers build only one client; every later call
	 * returns that same instance, whose settings are fixed.
	 */
	public static synchronized HttpClient getHttpClient() {
		if(httpClient == null) {
			HttpParams params = new BasicHttpParams();

			// Turn off stale checking.
			HttpConnectionParams.setStaleCheckingEnabled(params, false);

			// Default connection and socket timeout of 15 seconds.
			HttpConnectionParams.setConnectionTimeout(params, DEFAULT_SOCKET_TIMEOUT);
			// 15 seconds both for connecting and for waiting on socket reads.
			HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);
			HttpConnectionParams.setSocketBufferSize(params, DEFAULT_SOCKET_BUFFER_SIZE);
			HttpConnectionParams.setTcpNoDelay(params, true);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			// Waits at most 1000 ms for a free pooled connection. The per-route cap of 1000 is
			// above the total cap of 10, so at most 10 connections are open at once.
			ConnManagerParams.setTimeout(params, 1000);
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(DEFAULT_HOST_CONNECTIONS));
			ConnManagerParams.setMaxTotalConnections(params, DEFAULT_MAX_CONNECTIONS);
			HttpProtocolParams.setUseExpectContinue(params, true);
			// Redirects are not followed, so 3xx responses reach callers unchanged.
			HttpClientParams.setRedirecting(params, false);
			
			String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
			
			// Set the specified user agent and register standard protocols.
			HttpProtocolParams.setUserAgent(params, userAgent);
			
			final SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Only plain http on port 80 is registered; URLs with any other scheme have no socket
			// factory here.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			
			// The thread-safe pool lets this one client serve calls from several threads.
			final ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

			httpClient = new DefaultHttpClient(manager, params);
			
		}
		return httpClient;
	}
	
	public static String _MakeURL(String p_url){
	    return p_url;
	}
		
	public static String _MakeURL(String p_url, Map<String, Object> params) throws UnsupportedEncodingException
	{  
	    StringBuilder url = new StringBuilder(p_url);  
	    if(url.indexOf("?")<0)  
	        url.append('?');  
	    
	    for(Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator();iter.hasNext();)
	    {
	        Map.Entry<String, Object> element = iter.next();
	        url.append('&').append(element.getKey()).append('=').append(URLEncoder.encode(String.valueOf(element.getValue()), UTF_8));
	    }  
	    return url.toString().replace("?&", "?");  
	} 
	
	public static InputStream http_get(AppContext appContext, String url)
			throws Exception {

       String text = "";
       
       System.out.println(url);
        
        try {
			HttpGet httpGet = getHttpGet(url, null, null);

            HttpResponse httpResponse = getHttpClient().execute(httpGet);

            byte[] data = EntityUtils.toByteArray(httpResponse.getEntity());

            // The whole body is buffered and decoded with the platform default charset, then
            // re-encoded with the same charset for the returned stream.
            text = new String(data);

        } catch (Exception e) {
           // Logs the error and rethrows it, so callers still see the failure.
           e.printStackTrace(); 
           throw e;
        }

		return new ByteArrayInputStream(text.getBytes());
	}
	
	public static InputStream _post(AppContext appContext, String url, Map<String, Object> params,
	        Map<String, File> files) throws Exception {
		
		String text = "";
		
		System.out.println(url);
		
		MultipartEntity reqEntity = new MultipartEntity();
		String fileType = "";

		// Each parameter becomes a UTF-8 text part holding String.valueOf of its value.
		if(params != null)
		for (String name : params.keySet()) {

			reqEntity.addPart(
					name,
					new StringBody(String.valueOf(params.get(name)),Charset.forName(UTF_8))
					);
		}
		
		
		if(files != null)
    	for(String file : files.keySet())
    	{
    		// A file that fails while its part is being built is skipped without an error, and the
    		// request still goes out.
    		try
    		{
    			FileBody bin = null;
    			fileType = FileUtils.getFileFormat(files.get(file).getName());
    			// Files whose format FileUtils reports as jpg, in any case, are sent as
    			// image/jpeg; all others are sent as application/octet-stream.
    			if(fileType.equalsIgnoreCase("jpg")){
    				bin = new FileBody(files.get(file),"image/jpeg",UTF_8);
    			}else{
    				bin = new FileBody(files.get(file),"application/octet-stream",UTF_8);
    			}
    	            
    			reqEntity.addPart(file, bin);
    		} catch (Exception e) {
    			
    		}
    	}
		
		try {
			
			HttpClient client = getHttpClient();
			HttpPost httpPost = getHttpPost(url, null, null);

			httpPost.setEntity(reqEntity);
			
			HttpResponse httpResponse = client.execute(httpPost);

			// As in http_get, the body is read in full and returned as an in-memory stream; errors
			// propagate to the caller.
			byte[] data = EntityUtils.toByteArray(httpResponse.getEntity());

			text = new String(data);
			
		} catch (Exception e) {
			throw e;
		}
		return new ByteArrayInputStream(text.getBytes());
	}
	
	public static Bitmap getNetBitmap(String url)	throws Exception {
		
		Bitmap bitmap = null;
		
		if (!url.startsWith("http://")) return bitmap;
		
		try {
			
			HttpGet httpGet = getHttpGet(url, null, null);

			HttpResponse httpResponse = getHttpClient().execute(httpGet);

            byte[] data = EntityUtils.toByteArray(httpResponse.getEntity());
            
			bitmap = ImageUtils.getBitmapFromByte(data,null);

			
        } catch (Exception e) {
        	
        }
		
		return bitmap;
	}
}
