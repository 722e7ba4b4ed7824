/*
 * Acts as the application object that holds process-wide state: the last known position and city,
 * screen metrics, the logged-in user, and in-memory copies of the ads and intro JSON, with
 * settings persisted through AppConfig. GET requests go through makeUrl, httpGet and getJson, and
 * multipart posts go through post, which turns the reply envelope into a Result; an empty or
 * malformed answer reaches the caller as an exception. Login state lives in tb_user2 of a database
 * the caller passes in: isLogin and saveUser set loginUser, and loginParams appends its uid and
 * token to posts that need a user. Local database work fills in distances and cinema fields and
 * applies server increments, tracking the last increment for each data version in AppConfig.
 */
package shiyan.gira.android;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.DisplayMetrics;

import com.baidu.location.LocationClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import shiyan.gira.android.beans.City;
import shiyan.gira.android.beans.Geo;
import shiyan.gira.android.beans.User;
import shiyan.gira.android.utils.BaiduMapUtils;
import shiyan.gira.android.utils.BitmapManager;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.FileUtils;
import shiyan.gira.android.utils.HttpClientHelper;
import shiyan.gira.android.utils.Screen;
import shiyan.gira.android.utils.StringUtils;

/**
 * 全局应用程序类：用于保存和调用全局应用配置及访问网络数据.
 * The requests and answers of every URL used here are written down in the backend stand-in's
 * source (stubs/server). A failed, empty or malformed answer throws; nothing is made up.
 */
public class AppContext extends Application {

	/**
	 * Key of the offline data version string; besides getCurrentDataVersion and
	 * setCurrentDataVersion, it also decides which increment counter key updateDb uses.
	 */
	private final static String CONF_DATA_VERSION = "data_version";
	/**
	 * Prefix of the per-version increment counter keys; updateDb appends the data version, or
	 * "asset" when there is none, giving for example "increment_last_asset".
	 */
	private final static String CONF_INCREMENT_LAST = "increment_last_";
	/**
	 * Keys under which setLat, setLon and setCityName persist the position, so that onCreate can
	 * restore it after a restart.
	 */
	private final static String CONF_LAT = "last_lat";
	private final static String CONF_LON = "last_lon";
	private final static String CONF_CITY_NAME = "last_city_name";
	/**
	 * File name inside getCacheDir() that holds the last ads answer text; fetchAds writes it,
	 * getListAds reads it when adsCache is null, and clearAppCache empties the directory it lives
	 * in.
	 */
	private final static String ADS_CACHE_FILE = "ads.json";

	public LocationClient mLocationClient;

	/**
	 * Last known position in degrees; 0 for both means unknown, which updateDistance checks before
	 * it writes anything.
	 */
	private double lat;
	private double lon;
	private String cityName;
	private Screen mScreen;
	/**
	 * Set by isLogin and saveUser, and cleared by saveRegisterUser and at the start of isLogin;
	 * loginParams reads it for posts that need a user.
	 */
	private User loginUser;
	/**
	 * Parsed ads answer shared by fetchAds and getListAds; it is null until fetched or read back
	 * from the cache file, and clearAppCache resets it.
	 */
	private JSONObject adsCache;
	/**
	 * Intro answer filled by getInSy and loaded lazily by getInSyByType; clearAppCache resets it.
	 */
	private JSONObject inSyCache;

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationClient = new LocationClient(this);
		AppConfig conf = AppConfig.getAppConfig(this);
		lat = toDouble(conf.get(CONF_LAT));
		lon = toDouble(conf.get(CONF_LON));
		// May be null when no city name was ever stored.
		cityName = conf.get(CONF_CITY_NAME);
	}

	/**
	 * Result of a post: the server's code and message, and for some posts an object.
	 */
	public static class Result {
		/**
		 * The server's status code; callers compare it themselves, and UserLogin treats 1 as
		 * success.
		 */
		private int code;
		private String message;
		/**
		 * Null when the answer had no "data" or had a JSON null there; otherwise it is a nested
		 * Result or the raw JSON value, as built by toResult.
		 */
		private Object result;

		public Result(int code, String message, Object result) {
			this.code = code;
			this.message = message;
			this.result = result;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}

		public Object getResult() {
			return result;
		}
	}

	/* ---------------- local settings ---------------- */

	public int getFontSize() {
		// Reads the stored size with FONT_NORMAL as the fallback; the switch then maps any value
		// other than the four known sizes to FONT_NORMAL as well, so callers only ever get one of
		// the four sizes.
		int size = StringUtils.toInt(AppConfig.getAppConfig(this).get(AppConfig.CONF_FONTSIZE), AppConfig.FONT_NORMAL);
		switch (size) {
		case AppConfig.FONT_SMALL:
		case AppConfig.FONT_NORMAL:
		case AppConfig.FONT_BIG:
		case AppConfig.FONT_BIGGEST:
			return size;
		}
		return AppConfig.FONT_NORMAL;
	}

	public void setFontSize(int size) {
		// Stores any int as given; the value is only checked when getFontSize reads it.
		AppConfig.getAppConfig(this).set(AppConfig.CONF_FONTSIZE, String.valueOf(size));
	}

	/**
	 * 清除app缓存: the cache dir (ads cache included), the WebView cache and the image cache.
	 */
	public void clearAppCache() {
		// The in-memory caches are dropped first, so later reads go back to disk or the network
		// instead of serving data from before the clear.
		adsCache = null;
		inSyCache = null;
		FileUtils.clearDirectory(getCacheDir());
		// Failures while deleting the WebView databases are ignored, so the image cache is still
		// cleared afterwards.
		try {
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		} catch (Exception e) {
		}
		BitmapManager.clearCache();
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
		// Each setter also persists its value, so onCreate restores it on the next start.
		AppConfig.getAppConfig(this).set(CONF_LAT, String.valueOf(lat));
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
		AppConfig.getAppConfig(this).set(CONF_LON, String.valueOf(lon));
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
		// A null name changes only the field; the previously stored name stays in AppConfig and
		// comes back after a restart.
		if (cityName != null)
			AppConfig.getAppConfig(this).set(CONF_CITY_NAME, cityName);
	}

	public Screen getmScreen() {
		// Built lazily from the display metrics on the first call and reused after that, unless
		// setmScreen replaces it.
		if (mScreen == null) {
			DisplayMetrics metric = getResources().getDisplayMetrics();
			mScreen = new Screen();
			mScreen._W = metric.widthPixels;
			mScreen._H = metric.heightPixels;
			mScreen.density = metric.density;
			mScreen.densityDpi = metric.densityDpi;
		}
		return mScreen;
	}

	public void setmScreen(Screen screen) {
		// Null is ignored, so a Screen that is already built is never replaced by null.
		if (screen != null)
			mScreen = screen;
	}

	public PackageInfo getPackageInfo() {
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// When the package lookup fails, the caller still gets an object, with versionName ""
		// instead of null.
		if (info == null) {
			info = new PackageInfo();
			info.versionName = "";
		}
		return info;
	}

	/**
	 * 客户端唯一标识: made once and kept in AppConfig.
	 */
	public String getAppId() {
		AppConfig conf = AppConfig.getAppConfig(this);
		String uniqueID = conf.get(AppConfig.CONF_APP_UNIQUEID);
		// A random UUID is stored on the first call, so later calls return the same id for as long
		// as the config keeps it.
		if (StringUtils.isEmpty(uniqueID)) {
			uniqueID = UUID.randomUUID().toString();
			conf.set(AppConfig.CONF_APP_UNIQUEID, uniqueID);
		}
		return uniqueID;
	}

	/**
	 * 当前离线数据版本, "" when no package has been downloaded (DBManager then uses the asset DB).
	 */
	public String getCurrentDataVersion() {
		String v = AppConfig.getAppConfig(this).get(CONF_DATA_VERSION);
		return v == null ? "" : v;
	}

	public void setCurrentDataVersion(String version) {
		// Null is stored as "", so getCurrentDataVersion and updateDb see the same no-package
		// value.
		AppConfig.getAppConfig(this).set(CONF_DATA_VERSION, version == null ? "" : version);
	}

	/* ---------------- login state (inner DB, tb_user2) ---------------- */

	private final static String USER_COLUMNS = "uid,nickname,sex,phone,avatar,endtime,lastlogin,token,share_code";

	/**
	 * 是否登录: the last login row with a token and an endtime still ahead. It loads that user for
	 * getLoginUser(); an expired row loses its token (logged out) but stays the last login user.
	 */
	public boolean isLogin(SQLiteDatabase db) {
		// Cleared up front, so a failed or negative check never leaves an earlier user in place.
		loginUser = null;
		if (db == null)
			return false;
		Cursor cur = null;
		try {
			// Column 0 is id, the nine user columns follow at 1 to 9, and column 10 is SQLite's
			// comparison of endtime with the current UTC time, which is 1 while the login is still
			// valid.
			cur = db.rawQuery("select id," + USER_COLUMNS + ",(endtime > datetime('now')) from tb_user2"
					+ " where lastlogin=1 and token is not null and token<>'' order by id desc limit 1", null);
			if (!cur.moveToFirst())
				return false;
			// Anything other than 1 counts as expired; the token is cleared so that later checks
			// skip this row, while lastlogin stays 1 for getLastLoginUser.
			if (cur.getInt(10) != 1) {
				db.execSQL("update tb_user2 set token=NULL where id=?", new Object[] { cur.getInt(0) });
				return false;
			}
			loginUser = readUser(cur, 1);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	public User getLoginUser() {
		return loginUser;
	}

	/**
	 * 最后登录的用户 (also the one just registered), or null.
	 */
	public User getLastLoginUser(SQLiteDatabase db) {
		Cursor cur = null;
		try {
			// Unlike isLogin, this ignores token and endtime, so it also returns a user who only
			// registered or whose login expired; the offset is 0 because no id column comes before
			// USER_COLUMNS.
			cur = db.rawQuery("select " + USER_COLUMNS + " from tb_user2 where lastlogin=1 order by id desc limit 1", null);
			if (!cur.moveToFirst())
				return null;
			return readUser(cur, 0);
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * 保存登录用户: the only last login row, with its token and a fresh 15 day endtime.
	 */
	public void saveUser(SQLiteDatabase db, User user) {
		// saveUser and saveRegisterUser differ only in the token written and in what they leave in
		// loginUser.
		writeUser(db, user, user.getToken());
		loginUser = user;
	}

	/**
	 * 保存刚注册的用户: the last login row (for the login form), without a token, so not logged in.
	 */
	public void saveRegisterUser(SQLiteDatabase db, User user) {
		writeUser(db, user, null);
		loginUser = null;
	}

	private void writeUser(SQLiteDatabase db, User user, String token) {
		// The three statements run in one transaction, so a failure never leaves tb_user2 without
		// a last login row or with two rows for the same phone.
		db.beginTransaction();
		try {
			// Clears the flag on every row, so the row inserted below is the only one with
			// lastlogin=1.
			db.execSQL("update tb_user2 set lastlogin=0");
			// Removes any earlier row for the same phone, so a repeated login replaces that row
			// instead of adding another.
			db.execSQL("delete from tb_user2 where phone=?", new Object[] { user.getPhone() });
			// endtime is not in the column list, so the new row gets whatever default tb_user2
			// declares for it.
			db.execSQL("insert into tb_user2 (uid,nickname,sex,phone,avatar,lastlogin,token,share_code) values (?,?,?,?,?,1,?,?)",
					new Object[] { user.getUid(), user.getNickname(), user.getSex(), user.getPhone(), user.getAvatar(),
							token, user.getShare_code() });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Reads the nine USER_COLUMNS starting at column i: uid at i, nickname at i+1, sex at i+2,
	 * phone at i+3 and avatar at i+4; endtime at i+5 and lastlogin at i+6 are skipped, token is at
	 * i+7 and share_code at i+8. With i=1, as in isLogin, the token comes from column 8.
	 */
	private User readUser(Cursor cur, int i) {
		User user = new User();
		user.setUid(cur.getInt(i));
		user.setNickname(cur.getString(i + 1));
		user.setSex(cur.getInt(i + 2));
		user.setPhone(cur.getString(i + 3));
		user.setAvatar(cur.getString(i + 4));
		user.setToken(cur.getString(i + 7));
		user.setShare_code(cur.getString(i + 8));
		return user;
	}

	/* ---------------- distances in the asset DB ---------------- */

	public void updateFoodDistance(SQLiteDatabase db, double lon, double lat) {
		updateDistance(db, "tb_food_list", lon, lat);
	}

	public void updateTcDistance(SQLiteDatabase db, double lon, double lat) {
		updateDistance(db, "tb_special_list", lon, lat);
	}

	public void updateYuleDistance(SQLiteDatabase db, double lon, double lat) {
		updateDistance(db, "tb_fun_list", lon, lat);
	}

	public void updateTicketDistance(SQLiteDatabase db, double lon, double lat) {
		updateDistance(db, "tb_ticket_list", lon, lat);
	}

	public void updateCarCompanyDistance(SQLiteDatabase db, double lon, double lat) {
		updateDistance(db, "tb_rentcar_company", lon, lat);
	}

	/**
	 * Writes each row's distance in metres from (lon, lat) to its own lon/lat. Nothing is written
	 * while the position is unknown (0, 0) or for rows without a position.
	 */
	private void updateDistance(SQLiteDatabase db, String table, double lon, double lat) {
		if (db == null || (lon == 0 && lat == 0))
			return;
		// Distances are collected first and written only after the cursor is closed, so the
		// updates never run while the query on the same table is still being read.
		List<Object[]> rows = new ArrayList<Object[]>();
		Cursor cur = null;
		try {
			// Rows with empty-string coordinates are excluded as well as NULL ones, and they keep
			// their old distance.
			cur = db.rawQuery("select id,lon,lat from " + table + " where lon is not null and lat is not null"
					+ " and lon<>'' and lat<>''", null);
			while (cur.moveToNext()) {
				// The reference longitude and latitude come first, then the row's own; the result
				// is rounded to whole metres, so for example 1234.6 becomes 1235.
				double d = BaiduMapUtils.GetLongDistance(lon, lat, cur.getDouble(1), cur.getDouble(2));
				// The array order matches the two placeholders: distance first, then id.
				rows.add(new Object[] { Math.round(d), cur.getLong(0) });
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If the read fails, nothing at all is written.
			return;
		} finally {
			if (cur != null)
				cur.close();
		}
		// All updates share one transaction; any failure rolls back every row because
		// setTransactionSuccessful is never reached, and the error is only printed.
		db.beginTransaction();
		try {
			for (Object[] row : rows) {
				db.execSQL("update " + table + " set distance=? where id=?", row);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Cinema figures from getMovieData written into their tb_fun_list rows.
	 */
	public void updateCinemaInfo(SQLiteDatabase db, HashMap<Integer, HashMap<String, String>> data) {
		// Only these four keys of each getMovieData entry are copied; the column name always comes
		// from this fixed list, never from the server's keys.
		String[] columns = { "overplus", "price", "tel", "address" };
		db.beginTransaction();
		try {
			for (Map.Entry<Integer, HashMap<String, String>> entry : data.entrySet()) {
				for (String column : columns) {
					// A missing key leaves that column untouched rather than blanking it.
					if (entry.getValue().containsKey(column)) {
						db.execSQL("update tb_fun_list set " + column + "=? where id=?",
								new Object[] { entry.getValue().get(column), entry.getKey() });
					}
				}
			}
			// Unlike updateDistance, an exception here reaches the caller after the rollback.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/* ---------------- network: helpers ---------------- */

	private static String makeUrl(String url, Object... params) throws IOException {
		// Appends each name/value pair as a query parameter, using '?' for the first one if the
		// url has none yet and '&' after that; values are URL-encoded as UTF-8 and null becomes
		// empty, while names are not encoded. For example, ("list", "a", 2, "b", null) gives
		// "list?a=2&b=". A trailing element without a partner is dropped by the i + 1 < length
		// test.
		StringBuilder sb = new StringBuilder(url);
		for (int i = 0; i + 1 < params.length; i += 2) {
			sb.append(sb.indexOf("?") < 0 ? '?' : '&');
			sb.append(params[i]).append('=');
			sb.append(URLEncoder.encode(params[i + 1] == null ? "" : String.valueOf(params[i + 1]), "UTF-8"));
		}
		return sb.toString();
	}

	private static String readText(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		try {
			// read returns -1 at the end of the stream; the finally block closes the stream even
			// when reading throws.
			while ((n = is.read(buf)) > 0)
				out.write(buf, 0, n);
		} finally {
			is.close();
		}
		// The text is decoded as UTF-8 and trimmed, so an answer of only whitespace counts as
		// empty in httpGet and post.
		return out.toString("UTF-8").trim();
	}

	/**
	 * GET url?params; the answer's text, never empty.
	 */
	private String httpGet(String url, Object... params) throws Exception {
		String fullUrl = makeUrl(url, params);
		String text = readText(HttpClientHelper.http_get(this, fullUrl));
		if (text.length() == 0)
			throw new IOException("no answer from " + fullUrl);
		return text;
	}

	private JSONObject getJson(String url, Object... params) throws Exception {
		// Throws JSONException when the answer is not a JSON object, for example a top-level
		// array.
		return new JSONObject(httpGet(url, params));
	}

	/**
	 * Multipart POST with the given name/value pairs; the answer's envelope as a Result whose
	 * result is the nested "data" (a Result if it is an envelope itself, else the JSON value).
	 */
	private Result post(String url, Object... params) throws Exception {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// Uses the same pairing rule as makeUrl; the LinkedHashMap keeps the fields in argument
		// order, null values are sent as "", and a repeated name keeps only its last value.
		for (int i = 0; i + 1 < params.length; i += 2) {
			map.put(String.valueOf(params[i]), params[i + 1] == null ? "" : params[i + 1]);
		}
		String text = readText(HttpClientHelper._post(this, url, map, null));
		if (text.length() == 0)
			throw new IOException("no answer from " + url);
		return toResult(new JSONObject(text));
	}

	/**
	 * For example, {"code":1,"message":"ok","data":{"uid":5}} gives Result(1, "ok", that data
	 * object), and {"code":1,"data":{"code":0,"message":"x"}} gives a Result whose result is
	 * Result(0, "x", null). A missing "code" throws, and a missing message becomes "".
	 */
	private static Result toResult(JSONObject obj) throws JSONException {
		Object data = obj.opt("data");
		Object result = null;
		if (data instanceof JSONObject && ((JSONObject) data).has("code"))
			result = toResult((JSONObject) data);
		else if (data != null && data != JSONObject.NULL)
			result = data;
		return new Result(obj.getInt("code"), obj.optString("message"), result);
	}

	/**
	 * The logged-in user's uid and token (0 and "" when nobody is logged in).
	 */
	private Object[] loginParams() {
		// Restores the login lazily from the inner database when no user is loaded yet; errors are
		// ignored, and the request then goes out with uid 0 and an empty token.
		if (loginUser == null) {
			try {
				isLogin(new DBManager(this).openInnerDatabase());
			} catch (Exception e) {
			}
		}
		User user = loginUser;
		// Returned as a name/value array so that concat can append it to a request's own pairs.
		return new Object[] { "uid", user == null ? 0 : user.getUid(), "token",
				user == null || user.getToken() == null ? "" : user.getToken() };
	}

	private static Object[] concat(Object[] a, Object[] b) {
		Object[] r = new Object[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** Plain Java form of a JSON value: maps, lists, and every scalar as a string. */
	private static Object toJava(Object value) throws JSONException {
		// Works recursively; for example, {"n":1,"t":[true,null]} becomes a map with n→"1" and
		// t→["true",""]. Numbers lose their type, so callers parse them back.
		if (value instanceof JSONObject) {
			JSONObject obj = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, toJava(obj.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++)
				list.add(toJava(array.get(i)));
			return list;
		}
		if (value == null || value == JSONObject.NULL)
			return "";
		return String.valueOf(value);
	}

	private static HashMap<String, String> toStringMap(JSONObject obj) throws JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object v = obj.get(key);
			// JSON null becomes "" rather than "null"; nested objects or arrays become their JSON
			// text through String.valueOf.
			map.put(key, v == JSONObject.NULL ? "" : String.valueOf(v));
		}
		return map;
	}

	private static List<HashMap<String, String>> toStringMapList(JSONArray array) throws JSONException {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < array.length(); i++)
			list.add(toStringMap(array.getJSONObject(i)));
		return list;
	}

	private static List<JSONObject> toObjectList(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++)
			list.add(array.getJSONObject(i));
		return list;
	}

	private static HashMap<String, Object> toCountList(JSONObject obj) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Both keys are required; a missing count or list throws.
		map.put("count", obj.getInt("count"));
		map.put("list", toStringMapList(obj.getJSONArray("list")));
		return map;
	}

	/* ---------------- ads ---------------- */

	/**
	 * Fetches every ad list and keeps them (memory and cache dir) for getListAds.
	 */
	public void getAllAds() throws Exception {
		// The returned object is discarded; the call is made only to refresh adsCache and the
		// cache file.
		fetchAds();
	}

	private JSONObject fetchAds() throws Exception {
		String text = httpGet(Constant.API_URL_ADS);
		JSONObject ads = new JSONObject(text);
		// These two lookups only check the shape: a missing grid or list throws before the answer
		// replaces adsCache or the cache file.
		ads.getJSONArray("grid");
		ads.getJSONObject("list");
		adsCache = ads;
		FileOutputStream fos = null;
		// A failed cache write is ignored; the fresh ads still serve this process from memory.
		try {
			fos = new FileOutputStream(new File(getCacheDir(), ADS_CACHE_FILE));
			fos.write(text.getBytes("UTF-8"));
		} catch (Exception e) {
		} finally {
			if (fos != null)
				fos.close();
		}
		return ads;
	}

	/**
	 * The cached text ads of one type (food, line, specialty, scenery, ent, zuche, hotel): keys
	 * title, url and color. Empty when nothing is cached.
	 */
	public List<HashMap<String, String>> getListAds(String type) {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		JSONObject ads = adsCache;
		// Falls back to the cache file from an earlier fetchAds; a missing or unreadable file
		// gives the empty list rather than an error.
		if (ads == null) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(new File(getCacheDir(), ADS_CACHE_FILE));
				ads = new JSONObject(readText(fis));
				adsCache = ads;
			} catch (Exception e) {
				return list;
			}
		}
		try {
			// An unknown type gives an empty list, and so does a cache without the "list" object,
			// through the ignored JSONException.
			JSONArray array = ads.getJSONObject("list").optJSONArray(type);
			if (array != null)
				list.addAll(toStringMapList(array));
		} catch (JSONException e) {
		}
		return list;
	}

	public List<JSONObject> getGridAdsList() throws Exception {
		// Each call fetches again, so adsCache and the cache file are refreshed as well.
		return toObjectList(fetchAds().getJSONArray("grid"));
	}

	public List<JSONObject> getGalleryAdsList() throws Exception {
		return toObjectList(fetchAds().getJSONArray("gallery"));
	}

	public List<JSONObject> getLinkedInAdsList() throws Exception {
		// This endpoint's answer is not kept in any cache.
		return toObjectList(getJson(Constant.API_URL_ADS_TICKET_LINKEDIN).getJSONArray("list"));
	}

	/* ---------------- geography, hotels, scenery ---------------- */

	/**
	 * 城市列表: type 1 hotels, 2 scenery.
	 */
	public Geo getGeo(int type) throws Exception {
		// Any type other than 1 selects the scenery list.
		JSONObject obj = getJson(type == 1 ? Constant.API_URL_GEO_HOTEL : Constant.API_URL_GEO_TICKET);
		JSONArray list = obj.getJSONArray("list");
		Geo geo = new Geo();
		for (int i = 0; i < list.length(); i++) {
			JSONObject c = list.getJSONObject(i);
			geo.getCommList().add(new City(c.getString("id"), c.getString("name")));
		}
		// "hot" and "tags" are optional, while "list" is required.
		JSONArray hot = obj.optJSONArray("hot");
		if (hot != null) {
			for (int i = 0; i < hot.length(); i++) {
				JSONObject c = hot.getJSONObject(i);
				geo.getHotList().add(new City(c.getString("id"), c.getString("name")));
			}
		}
		JSONArray tags = obj.optJSONArray("tags");
		if (tags != null) {
			for (int i = 0; i < tags.length(); i++)
				geo.getTagList().add(tags.getString(i));
		}
		return geo;
	}

	/**
	 * 酒店区域: keys title and value.
	 */
	public List<HashMap<String, String>> getPlaceByCityId(String cityId) throws Exception {
		// The city id is a URL-encoded path segment followed by a slash, not a query parameter.
		String url = Constant.API_URL_GEO_HOTEL + URLEncoder.encode(cityId, "UTF-8") + "/";
		return toStringMapList(getJson(url).getJSONArray("list"));
	}

	public HashMap<String, Object> searchHotelList(String cityId, String arrDate, String leaveDate, String keywords,
			String lprice, String hprice, String level, String sort, String place, int page, int pageSize)
			throws Exception {
		// Also sends the stored position from lat and lon, which is 0 when unknown; numbers go
		// through String.valueOf, so 30.5 is sent as "30.5".
		return toCountList(getJson(Constant.API_URL_LIST_HOTEL, "cityid", cityId, "arrdate", arrDate, "leavedate",
				leaveDate, "keywords", keywords, "lprice", lprice, "hprice", hprice, "level", level, "sort", sort,
				"place", place, "page", page, "pagesize", pageSize, "lat", lat, "lon", lon));
	}

	public HashMap<String, Object> searchTicketList(String cityId, String keywords, String price, String star,
			String sort, int page, int pageSize) throws Exception {
		return toCountList(getJson(Constant.API_URL_LIST_TICKET, "cityid", cityId, "keywords", keywords, "price",
				price, "star", star, "sort", sort, "page", page, "pagesize", pageSize));
	}

	/**
	 * 本地景区的门票价格 (raw JSON text: sid and detail.tlist).
	 */
	public String getLocalTicketListByName(String name) throws Exception {
		String text = httpGet(Constant.API_URL_ADS_TICKET_LIST, "name", name);
		// Only checks that detail.tlist exists, then returns the original text unparsed.
		new JSONObject(text).getJSONObject("detail").getJSONArray("tlist");
		return text;
	}

	/* ---------------- news and strategy ---------------- */

	public JSONObject getNewsList(int catalog, int page, boolean isRefresh, int subCatalog) throws Exception {
		// The page size is fixed to Constant.PAGESIZE.
		return newsList(catalog, subCatalog, page, Constant.PAGESIZE, "", isRefresh);
	}

	public JSONObject searchNewsList(int catalog, int page, int pageSize, String keywords) throws Exception {
		// Searches always send refresh=1 and sub-catalog 0.
		return newsList(catalog, 0, page, pageSize, keywords, true);
	}

	private JSONObject newsList(int catalog, int subCatalog, int page, int pageSize, String keywords,
			boolean isRefresh) throws Exception {
		JSONObject obj = getJson(Constant.API_NEWS_URL, "catalog", catalog, "sub_catalog", subCatalog, "page", page,
				"pagesize", pageSize, "keywords", keywords, "refresh", isRefresh ? 1 : 0);
		// Only a shape check; the whole object is returned.
		obj.getJSONArray("list");
		return obj;
	}

	/**
	 * 美女试吃团: the 活动 catalog of the news list, 10 a page.
	 */
	public List<HashMap<String, String>> getFoodActList(int page) throws Exception {
		return toStringMapList(newsList(Constant.NEWS_CATALOG_ACT, 0, page, 10, "", true).getJSONArray("list"));
	}

	public JSONObject getStrategyList(int page, boolean isRefresh) throws Exception {
		return strategyList(page, Constant.PAGESIZE, "", isRefresh);
	}

	public JSONObject searchStrategyList(int page, int pageSize, String keywords) throws Exception {
		return strategyList(page, pageSize, keywords, true);
	}

	private JSONObject strategyList(int page, int pageSize, String keywords, boolean isRefresh) throws Exception {
		JSONObject obj = getJson(Constant.API_URL_LIST_STRATEGY, "page", page, "pagesize", pageSize, "keywords",
				keywords, "refresh", isRefresh ? 1 : 0);
		obj.getJSONArray("list");
		return obj;
	}

	public JSONObject getStrategyDetail(int id, int type) throws Exception {
		JSONObject obj = getJson(Constant.API_NEWSDETAIL_URL, "id", id, "type", type);
		// An answer without a title counts as a missing article and throws.
		if (!obj.has("title"))
			throw new IOException("no article " + id);
		return obj;
	}

	public JSONObject getStrategyGalleryList(int id) throws Exception {
		JSONObject obj = getJson(Constant.API_URL_STRATEGY_GALLERY, "id", id);
		obj.getJSONArray("list");
		return obj;
	}

	/* ---------------- comments ---------------- */

	/**
	 * 评论列表 of an item (news12, MS3, ...): the raw JSON object text.
	 */
	public String getCommentList(String itemId) throws Exception {
		String text = httpGet(Constant.API_URL_COMMENT, "itemid", itemId);
		// Only a shape check; the caller gets the raw text.
		new JSONObject(text).getJSONArray("list");
		return text;
	}

	public Result postComment(String itemId, String content) throws Exception {
		// Sends nickname and score as empty strings.
		return postComment(itemId, "", "", content);
	}

	public Result postComment(String itemId, String nickname, String score, String content) throws Exception {
		// The login uid and token are appended after the comment's own fields; without a login,
		// uid 0 is sent.
		return post(Constant.API_URL_COMMENT, concat(new Object[] { "itemid", itemId, "content", content, "nickname",
				nickname, "score", score }, loginParams()));
	}

	/* ---------------- intro ---------------- */

	public void getInSy() throws Exception {
		// Replaces the cache only on success; a failed fetch keeps the previous one.
		inSyCache = getJson(Constant.INSHIYAN);
	}

	/**
	 * One block of the intro (jingqu, mingchi, techan, shiqing); empty if the server has none.
	 */
	public HashMap<String, String> getInSyByType(String type) throws Exception {
		// Fetches the intro once, lazily; exceptions from that fetch reach the caller.
		if (inSyCache == null)
			getInSy();
		JSONObject block = inSyCache.optJSONObject(type);
		if (block == null)
			return new HashMap<String, String>();
		return toStringMap(block);
	}

	/* ---------------- lines ---------------- */

	/**
	 * 线路列表: "page" ([page, pagesize, total]) and "list", both fastjson arrays.
	 */
	public HashMap<String, Object> getLineList(int type, String tagKey, int page, int pageSize, String keywords)
			throws Exception {
		// Parsed with fastjson rather than org.json, so the caller gets fastjson arrays; both
		// "page" and "list" are required.
		com.alibaba.fastjson.JSONObject obj = com.alibaba.fastjson.JSON.parseObject(httpGet(Constant.API_LINE_LIST,
				"type", type, "tag", tagKey, "page", page, "pagesize", pageSize, "keywords", keywords));
		if (obj == null || obj.getJSONArray("page") == null || obj.getJSONArray("list") == null)
			throw new IOException("bad line list");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("page", obj.getJSONArray("page"));
		map.put("list", obj.getJSONArray("list"));
		return map;
	}

	/**
	 * 线路详情 as a fastjson object (piclist a fastjson array).
	 */
	public Map<String, Object> getLineDetail(int id) throws Exception {
		com.alibaba.fastjson.JSONObject obj = com.alibaba.fastjson.JSON.parseObject(httpGet(Constant.API_LINE_DETAIL,
				"id", id));
		// An answer without a title throws instead of returning an empty detail.
		if (obj == null || !obj.containsKey("title"))
			throw new IOException("no line " + id);
		return obj;
	}

	/* ---------------- movies and cinemas ---------------- */

	public List<HashMap<String, String>> getMovieList(int type) throws Exception {
		return toStringMapList(getJson(Constant.API_MOVIE_NEWS, "type", type).getJSONArray("list"));
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getMovieDetail(int id) throws Exception {
		JSONObject obj = getJson(Constant.API_MOVIE_NEWS_DETAIL, "id", id);
		// "name" is required; its absence counts as a missing movie.
		if (!obj.has("name"))
			throw new IOException("no movie " + id);
		// The cast holds because toJava turns a JSONObject into a HashMap.
		return (HashMap<String, Object>) toJava(obj);
	}

	public List<HashMap<String, String>> getMovieCmt(int mid, int page, int pageSize) throws Exception {
		return toStringMapList(getJson(Constant.API_MOVIE_CMN, "mid", mid, "page", page, "pagesize", pageSize)
				.getJSONArray("list"));
	}

	public List<HashMap<String, String>> getMovieFan(int page, int pageSize) throws Exception {
		// Uses the same endpoint as getMovieCmt, but without mid.
		return toStringMapList(getJson(Constant.API_MOVIE_CMN, "page", page, "pagesize", pageSize)
				.getJSONArray("list"));
	}

	/**
	 * 影院放映数据, keyed by the cinema's tb_fun_list id.
	 */
	public HashMap<Integer, HashMap<String, String>> getMovieData() throws Exception {
		JSONArray list = getJson(Constant.API_MOVIE_DATA).getJSONArray("list");
		HashMap<Integer, HashMap<String, String>> data = new HashMap<Integer, HashMap<String, String>>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject obj = list.getJSONObject(i);
			// The whole entry, id included, is kept as strings; getInt throws on a missing or
			// non-numeric id, and a duplicate id keeps the last entry.
			data.put(obj.getInt("id"), toStringMap(obj));
		}
		return data;
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getCinemaDetail(int id) throws Exception {
		// There is no shape check here, unlike getMovieDetail.
		return (HashMap<String, Object>) toJava(getJson(Constant.API_MOVIE_CINEMADETAIL, "id", id));
	}

	/**
	 * 发表影评 (score 0-10); needs a logged-in user.
	 */
	public Result UserPostCmt(int mid, float score, String content) throws Exception {
		// score goes through String.valueOf, so 8.5f is sent as "8.5".
		return post(Constant.API_USER_POST_CMT, concat(new Object[] { "mid", mid, "score", score, "content", content },
				loginParams()));
	}

	public Result postCmtc(int mid, int cmtc) throws Exception {
		return post(Constant.API_USER_POST_OPT, concat(new Object[] { "mid", mid, "cmtc", cmtc }, loginParams()));
	}

	/* ---------------- users ---------------- */

	/**
	 * 登录: on code 1 the result is the User the server returned.
	 */
	public Result UserLogin(String phone, String pwd) throws Exception {
		Result res = post(Constant.API_USER_LOGIN2, "phone", phone, "password", pwd);
		// Any code other than 1 keeps the code and message but drops the data.
		if (res.getCode() != 1)
			return new Result(res.getCode(), res.getMessage(), null);
		if (!(res.getResult() instanceof JSONObject))
			throw new IOException("login answer without user");
		JSONObject obj = (JSONObject) res.getResult();
		User user = new User();
		user.setUid(obj.getInt("uid"));
		user.setNickname(obj.optString("nickname"));
		user.setSex(obj.optInt("sex"));
		// uid and token are required (getInt and getString throw); the other fields default to
		// empty or 0, and phone falls back to the one typed in.
		user.setPhone(obj.optString("phone", phone));
		user.setAvatar(obj.optString("avatar"));
		user.setToken(obj.getString("token"));
		user.setShare_code(obj.optString("share_code"));
		return new Result(res.getCode(), res.getMessage(), user);
	}

	/**
	 * 注册: the user's share_code goes as the invite code; on success the user gets the uid and
	 * its own share code from the answer.
	 */
	public Result UserRegister(User user) throws Exception {
		Result res = post(Constant.API_USER_REGISTER2, "phone", user.getPhone(), "nickname", user.getNickname(),
				"password", user.getPassword(), "sex", user.getSex(), "avatar", user.getAvatar(), "invite",
				user.getShare_code());
		// uid and share code are read only when the data is an object; the Result itself is
		// returned unchanged, while the passed user is updated in place.
		if (res.getCode() != 0 && res.getResult() instanceof JSONObject) {
			JSONObject obj = (JSONObject) res.getResult();
			user.setUid(obj.optInt("uid"));
			// Replaced only when the answer has one; otherwise the invite code that was sent stays
			// in share_code.
			if (obj.has("share_code"))
				user.setShare_code(obj.getString("share_code"));
		}
		return res;
	}

	public Result postTask(int taskId) throws Exception {
		return post(Constant.API_TASK_URL, concat(new Object[] { "task", taskId }, loginParams()));
	}

	/* ---------------- feedback, booking ---------------- */

	public Result postConsult(String name, String tel, String title, String content) throws Exception {
		return post(Constant.API_URL_POST_CONSULT, "type", "consult", "name", name, "tel", tel, "title", title,
				"content", content);
	}

	public Result postSuggest(String tel, String content) throws Exception {
		// Suggestions send name and title as empty strings.
		return post(Constant.API_URL_POST_SUGGEST, "type", "suggest", "name", "", "tel", tel, "title", "", "content",
				content);
	}

	public List<JSONObject> getConsultList(int page, boolean isRefresh) throws Exception {
		// Paging always uses Constant.PAGESIZE.
		return toObjectList(getJson(Constant.API_URL_LIST_CONSULT, "type", "consult", "page", page, "pagesize",
				Constant.PAGESIZE).getJSONArray("list"));
	}

	public List<JSONObject> getSuggestList(int page, boolean isRefresh) throws Exception {
		return toObjectList(getJson(Constant.API_URL_LIST_SUGGEST, "type", "suggest", "page", page, "pagesize",
				Constant.PAGESIZE).getJSONArray("list"));
	}

	public Result postFoodBooking(int fid, int num, String time, String name, String phone) throws Exception {
		return post(Constant.API_FOOD_BOOKING, concat(new Object[] { "fid", fid, "num", num, "time", time, "name",
				name, "phone", phone }, loginParams()));
	}

	/* ---------------- data increments ---------------- */

	/**
	 * 增量更新: applies the server's increments after the last one this data version has, with
	 * parameters.
	 */
	public void updateDb(SQLiteDatabase db) throws Exception {
		// A null database throws instead of silently skipping the update.
		if (db == null)
			throw new IOException("no database");
		String version = getCurrentDataVersion();
		// With no package, the key is "increment_last_asset"; with version "2", it is
		// "increment_last_2". Switching data packages therefore starts a separate counter at 0.
		String key = CONF_INCREMENT_LAST + (StringUtils.isEmpty(version) ? "asset" : version);
		AppConfig conf = AppConfig.getAppConfig(this);
		int last = StringUtils.toInt(conf.get(key), 0);
		// Sends the stored counter; the answer carries the rows after it and the new counter.
		JSONObject obj = getJson(Constant.API_UPDATE_DB, "version", version, "last", last);
		JSONArray rows = obj.getJSONArray("rows");
		int newLast = obj.getInt("last");
		// Every row is applied in one transaction.
		db.beginTransaction();
		try {
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				applyRow(db, row.getString("table"), row.getString("op"), row.getJSONObject("values"));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// The counter is stored only after the commit; if any row fails, the rollback skips this
		// line, and the next call asks for the same rows again.
		conf.set(key, String.valueOf(newLast));
	}

	private void applyRow(SQLiteDatabase db, String table, String op, JSONObject values)
			throws JSONException {
		// names and args are built in the same pass, so index i of each describes one column; a
		// JSON null becomes SQL NULL.
		List<String> names = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		Iterator<String> keys = values.keys();
		while (keys.hasNext()) {
			String name = keys.next();
			Object v = values.get(name);
			names.add(name);
			args.add(v == JSONObject.NULL ? null : v);
		}
		// Whether an id is present decides how the row is matched.
		boolean byId = names.contains("id");
		Object id = byId ? args.get(names.indexOf("id")) : null;
		StringBuilder sql = new StringBuilder();
		if ("delete".equals(op)) {
			sql.append("delete from ").append(table).append(" where ");
			// With an id, only the id is matched, and the other values are ignored.
			if (byId) {
				db.execSQL(sql.append("id=?").toString(), new Object[] { id });
			} else {
				// Without an id, every value must match; for example, {"a":1,"b":2} gives "delete
				// from t where a=? and b=?".
				for (int i = 0; i < names.size(); i++)
					sql.append(i > 0 ? " and " : "").append(names.get(i)).append("=?");
				db.execSQL(sql.toString(), args.toArray());
			}
			return;
		}
		boolean exists = false;
		// Every op other than "delete" lands here and acts as an upsert, decided by whether the id
		// already exists.
		if (byId) {
			Cursor cur = db.rawQuery("select count(*) from " + table + " where id=?", new String[] { String.valueOf(id) });
			try {
				exists = cur.moveToFirst() && cur.getInt(0) > 0;
			} finally {
				cur.close();
			}
		}
		// For example, values {"id":7,"name":"x"} with row 7 present give "update t set
		// id=?,name=? where id=?" with args 7, "x", 7.
		if (exists) {
			sql.append("update ").append(table).append(" set ");
			for (int i = 0; i < names.size(); i++)
				sql.append(i > 0 ? "," : "").append(names.get(i)).append("=?");
			sql.append(" where id=?");
			args.add(id);
		} else {
			// Rows without an id, or whose id is not in the table yet, are inserted with all given
			// columns, for example "insert into t (id,name) values (?,?)".
			sql.append("insert into ").append(table).append(" (");
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < names.size(); i++) {
				sql.append(i > 0 ? "," : "").append(names.get(i));
				marks.append(i > 0 ? ",?" : "?");
			}
			sql.append(") values (").append(marks).append(")");
		}
		db.execSQL(sql.toString(), args.toArray());
	}

	/**
	 * null or non-numeric text gives 0, which callers of lat and lon treat as an unknown position.
	 */
	private static double toDouble(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}
}
