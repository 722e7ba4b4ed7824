/*
 * Stores the app's settings as a Java Properties file in a private app directory and offers typed
 * getters and setters over it. Every set or remove first reads the whole file through get(),
 * changes that copy, and writes the whole file back through setProps. The access token, open id
 * and expiry are kept as separate keys and are also cached together in one AccessInfo object,
 * which setAccessInfo keeps in step and getAccessInfo builds lazily. getAppConfig must be called
 * before any accessor, because the file location comes from the Context it stores.
 */
package shiyan.gira.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import shiyan.gira.android.utils.StringUtils;

/**
 *  SharedPreferences工具类,管理用户软件配置信息
 */

public class AppConfig {
	private final static String APP_CONFIG = "app_config";
		
	public final static String CONF_EXPIRESIN = "expiresIn";//accessToken存活时间
	
	public final static String CONF_TENCENTTOKEN = "tencentToken";
	  
	public final static String CONF_TENTOPENID = "tencentOpenid";
	
	public final static String CONF_APP_UNIQUEID = "APP_UNIQUEID";
	public final static String CONF_PUSHENABLE = "umengPushEnable";
	
	public final static String CONF_FONTSIZE = "fontsize";
	public final static int FONT_SMALL = 80;
	public final static int FONT_NORMAL = 100;
	public final static int FONT_BIG = 120;
	public final static int FONT_BIGGEST = 140;
	/**
	 * Single shared instance: the Context from the first getAppConfig call is kept, and the
	 * context passed to any later call is ignored.
	 */
	private static AppConfig appConfig;
	private Context mContext;
	/**
	 * Cache of the three login fields; it stays null until setAccessInfo runs or getAccessInfo
	 * finds both a token and an open id stored.
	 */
	private AccessInfo accessInfo = null;

	private boolean isPushEnable = true;
	
	public static AppConfig getAppConfig(Context context) {
		if (appConfig == null) {
			appConfig = new AppConfig();
			appConfig.mContext = context;
		}
		return appConfig;
	}
	
	/**
	 * Returns the default SharedPreferences, which is a separate store from the properties file
	 * that the other methods read and write.
	 */
	public static SharedPreferences getSharedPreferences(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context);  
	  //context为调用SharedPreferences类构造函数的类提供本次调用的上下文
	}
                                                                
	public void setAccessToken(String token){
		set(CONF_TENCENTTOKEN, token);
	}
		
	public String getAccessToken(){
		return get(CONF_TENCENTTOKEN);
	}
	
	public void setOpenId(String openId){
		set(CONF_TENTOPENID, openId);
	}
		
	public String getOpenId(){
		return get(CONF_TENTOPENID);
	}
	
	public boolean isPushEnable(){
		String pushConfig = get(CONF_PUSHENABLE);
		// A missing key counts as enabled, so push stays on until setPushEnable(false) stores the
		// string false.
		return pushConfig == null ? true : StringUtils.toBool(get(CONF_PUSHENABLE));
	}
	
	public void setPushEnable(boolean pushEnable){
		set(CONF_PUSHENABLE, Boolean.toString(pushEnable));
	}
	
	public void setExpiresIn(long expiresIn){
		set(CONF_EXPIRESIN, String.valueOf(expiresIn));
	}
	
	public long getExpiresIn(){
		return StringUtils.toLong(get(CONF_EXPIRESIN));
	}
	
	/**
	 * Updates the cache first and then persists each field; each of the three setters rewrites the
	 * whole file on its own.
	 */
	public void setAccessInfo(String accessToken, String openId, long expiresIn){
		if(accessInfo == null){
			accessInfo = new AccessInfo();
		}
		accessInfo.setAccessToken(accessToken);
		accessInfo.setOpenId(openId);
		accessInfo.setExpiresIn(expiresIn);
		setAccessToken(accessToken);
		setOpenId(openId);
		setExpiresIn(expiresIn);
	}
	
	public AccessInfo getAccessInfo(){
		// The cache is built only once: if the token or open id is empty this returns null, and
		// once the cache exists, later changes made through set(key, value) do not show up here.
		if(accessInfo == null 
				&& ! StringUtils.isEmpty(getAccessToken())
				&& ! StringUtils.isEmpty(getOpenId())){
			accessInfo = new AccessInfo();
			accessInfo.setAccessToken(getAccessToken());
			accessInfo.setOpenId(getOpenId());
			accessInfo.setExpiresIn(getExpiresIn());
		}
		return accessInfo;
	}

	public String get(String key) {
		Properties props = get();
		return (props != null) ? props.getProperty(key) : null;
	}

	/**
	 * Never returns null: if the directory or file can't be opened or read, for example on first
	 * run before any file exists, the exception is swallowed and an empty or partly loaded
	 * Properties is returned.
	 */
	public Properties get() {
		FileInputStream fis = null;
		Properties props = new Properties();
		try {
			// 读取app_config目录下的app_config
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			fis = new FileInputStream(dirConf.getPath() + File.separator
					+ APP_CONFIG);
			props.load(fis);
		} catch (Exception e) {
		} finally {
			try {
				// When the file could not be opened, fis is still null here, and the resulting
				// exception is absorbed by the empty catch.
				fis.close();
			} catch (Exception e) {
			}
		}
		return props;
	}

	private void setProps(Properties p) {
		FileOutputStream fos = null;
		try {
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			File conf = new File(dirConf, APP_CONFIG);
			fos = new FileOutputStream(conf);

			p.store(fos, null);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	public void set(Properties ps) {
		Properties props = get();
		props.putAll(ps);
		setProps(props);
	}

	/**
	 * value must not be null, because Properties rejects null values; one call costs a full file
	 * read and a full file write.
	 */
	public void set(String key, String value) {
		Properties props = get();
		props.setProperty(key, value);
		setProps(props);
	}

	/**
	 * Absent keys are skipped silently, and the file is rewritten even when nothing was removed.
	 */
	public void remove(String... key) {
		Properties props = get();
		for (String k : key)
			props.remove(k);
		setProps(props);
	}

}
