/*
 * Drives the ticket screens under Robolectric: the search form, the spot list built either from
 * the bundled asset database or from the backend, and the local and remote spot pages reached
 * through their JavaScript bridge. Each test starts from the home screen, taps views found by
 * their visible text, and checks the Intents the shadow application records as started. Those
 * Intents are consumed in order by started() or AppRun.next(). Location is faked by fixAt(), which
 * puts a last known GPS fix into the shadow LocationManager and a city into the static
 * CityGeocoder.city. Filter dialogs are driven by choose() and reloads awaited by waitLoaded();
 * both read the latest dialog, so each must follow the tap that opens that dialog.
 */
package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shiyan.gira.android.AppRun.http;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonElement;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shiyan.gira.android.ui.CommonHtmlClientActivity;
import shiyan.gira.android.ui.CommonWebClientActivity;
import shiyan.gira.android.ui.FavoriteDetailList;
import shiyan.gira.android.ui.GalleryActivity;
import shiyan.gira.android.ui.HotelActivity;
import shiyan.gira.android.ui.MainActivity;
import shiyan.gira.android.ui.ShareSinaActivity;
import shiyan.gira.android.ui.TicketActivity;
import shiyan.gira.android.ui.TicketListActivity;
import shiyan.gira.android.ui.TicketLocalWebDetailActivity;
import shiyan.gira.android.ui.TicketWebDetailActivity;
import shiyan.gira.android.ui.UIHelper;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.IShopWebClient;
import shiyan.gira.android.widget.pinyin.CityChooseActivity;

/** Tickets: search form (K1), list (K2), local spot page (K3), remote spot page (K4). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TicketTest.CityGeocoder.class)
public class TicketTest {

	/** Geocoder answering one address in the given city, none without a city (as Robolectric's own). */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * Static so fixAt() can set it from the test before the app asks for an address; null
		 * makes every lookup answer no address.
		 */
		static String city;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			// With no city the lookup gives an empty list, which the search form treats as a
			// failed fix.
			if (city == null) {
				return Collections.emptyList();
			}
			// The max argument is not used, so at most one address is returned; its locality is
			// the city the form shows, e.g. 武汉市 after fixAt(30.55, 114.3, "武汉市").
			Address a = new Address(Locale.CHINA);
			a.setLocality(city);
			a.setAddressLine(0, city + "中心");
			return Collections.singletonList(a);
		}
	}

	@Test
	public void searchFormLocatesChoosesCityAndOpensFeaturedAds() throws Exception {
		// Searching before any city is known only toasts and starts no screen.
		final TicketActivity form = ticketForm();
		tap(form, "搜索");
		assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());

		final ListView ads = (ListView) form.findViewById(R.id.ads_list);
		// The ad rows are clicked only once both ads are listed and the form's private geo field,
		// read by reflection, is no longer null.
		AppRun.waitFor(() -> ads.getAdapter().getCount() == 2 && field(form, "geo") != null);
		View row = ads.getAdapter().getView(0, null, ads);
		assertEquals("武当山", text(row, R.id.ads_title1));
		assertEquals("赛武当", text(row, R.id.ads_title2));
		int width = form.getResources().getDisplayMetrics().widthPixels;
		// Each ad row holds two spots side by side; the x of the preceding touch picks one: three
		// quarters of the width opens spot 2, one quarter opens spot 3.
		touch(ads, width * 3 / 4);
		ads.performItemClick(row, 0, 0);
		assertEquals(2, started(TicketLocalWebDetailActivity.class).getIntExtra("ticket_id", 0));
		touch(ads, width / 4);
		ads.performItemClick(row, 0, 0);
		assertEquals(3, started(TicketLocalWebDetailActivity.class).getIntExtra("ticket_id", 0));

		// fixAt() must run before 定位 is tapped; the idle lets the located city reach the form.
		fixAt(30.55, 114.3, "武汉市");
		tap(form, "定位");
		AppRun.idle(100);
		assertEquals("武汉市", text(form, R.id.search_city));
		// a fix without a city is a failed one: the city found before stays
		fixAt(32.6292, 110.798, null);
		tap(form, "定位");
		// Idles far longer than the successful locate so the failed lookup has surely finished
		// before the city is checked, both on the form and in the app context.
		AppRun.idle(1300);
		assertEquals("武汉市", text(form, R.id.search_city));
		assertEquals("武汉市", ((AppContext) app()).getCityName());
		form.findViewById(R.id.search_star).performClick();
		choose(1);
		assertEquals("5A级", text(form, R.id.search_star));
		form.findViewById(R.id.search_price).performClick();
		choose(3);
		assertEquals("100元以上", text(form, R.id.search_price));
		((EditText) form.findViewById(R.id.search_keywords)).setText(" 黄鹤 ");
		tap(form, "搜索");
		// The list Intent carries the filters as strings: 武汉市 gives city id 180, star row 1 (5A级)
		// gives "5", price row 3 (100元以上) gives the range "100,10000", and the keywords are
		// trimmed of their spaces.
		Intent search = started(TicketListActivity.class);
		assertEquals("180", search.getStringExtra("city_id"));
		assertEquals("武汉市", search.getStringExtra("city_name"));
		assertEquals("5", search.getStringExtra("star"));
		assertEquals("100,10000", search.getStringExtra("price"));
		assertEquals("黄鹤", search.getStringExtra("keywords"));

		// A city picked in the chooser replaces the located one, and the next search carries that
		// city's id, 189 for 十堰.
		chooseCity(form, form.findViewById(R.id.search_city), 2, "十堰");
		assertEquals("十堰", text(form, R.id.search_city));
		tap(form, "搜索");
		search = started(TicketListActivity.class);
		assertEquals("189", search.getStringExtra("city_id"));
		assertEquals("十堰", search.getStringExtra("city_name"));
	}

	@Test
	public void localListFromAssetDbFiltersSortsAndPages() {
		// 十堰 is listed from the asset database: 22 spots, 20 per page; after the load-more click
		// the footer reads 已显示全部 and is no longer clickable.
		TicketListActivity list = ticketList("十堰");
		ListView lv = (ListView) list.findViewById(R.id.xListView);
		assertEquals("十堰(22家)", text(list, R.id.tvTitle));
		List<String> names = column(lv, R.id.listitem_ticket_title);
		assertEquals(20, names.size());
		assertEquals("武当山", names.get(0));
		assertEquals("¥140", text(row(lv, 0), R.id.listitem_ticket_price2));
		assertEquals("AAAAA", text(row(lv, 0), R.id.listitem_ticket_star));
		assertEquals("显示下20条", loadMoreButton(lv).getText().toString());
		loadMoreButton(lv).performClick();
		waitLoaded();
		assertEquals(22, column(lv, R.id.listitem_ticket_title).size());
		assertEquals("已显示全部", loadMoreButton(lv).getText().toString());
		assertFalse(loadMoreButton(lv).isClickable());

		// Price row 2 keeps the spots priced 50 to 100; each price is parsed after stripping its ¥
		// sign.
		tap(list, "价格");
		choose(2);
		waitLoaded();
		assertEquals("十堰(10家)", text(list, R.id.tvTitle));
		for (String p : column(lv, R.id.listitem_ticket_price2)) {
			int price = Integer.parseInt(p.substring(1));
			assertTrue(p, price >= 50 && price <= 100);
		}
		// Price is reset to row 0 first, so the 8 AAAA spots are counted by level alone.
		tap(list, "价格");
		choose(0);
		waitLoaded();
		tap(list, "级别");
		choose(2);
		waitLoaded();
		assertEquals("十堰(8家)", text(list, R.id.tvTitle));
		for (String s : column(lv, R.id.listitem_ticket_star)) {
			assertEquals("AAAA", s);
		}
		// In the local sort dialog 价格最低 is row 4, giving ¥50 first and ¥110 last among the AAAA
		// spots.
		tap(list, "排序");
		assertEquals("价格最低", choose(4));
		waitLoaded();
		List<String> prices = column(lv, R.id.listitem_ticket_price2);
		assertEquals("¥50", prices.get(0));
		assertEquals("¥110", prices.get(prices.size() - 1));

		// After that sort row 0 is 丹江口大坝, and its Intent carries spot id 5.
		click(lv, 0);
		Intent detail = started(TicketLocalWebDetailActivity.class);
		assertEquals("丹江口大坝", text(row(lv, 0), R.id.listitem_ticket_title));
		assertEquals(5, detail.getIntExtra("ticket_id", 0));
	}

	@Test
	public void remoteListFromServerFiltersAndSorts() {
		// 武汉 is listed from the server; all 12 spots fit in one page, so the footer already reads
		// 已显示全部.
		TicketListActivity list = ticketList("武汉");
		ListView lv = (ListView) list.findViewById(R.id.xListView);
		assertEquals("武汉(12家)", text(list, R.id.tvTitle));
		assertEquals(12, column(lv, R.id.listitem_ticket_title).size());
		assertEquals("已显示全部", loadMoreButton(lv).getText().toString());

		tap(list, "级别");
		choose(2);
		waitLoaded();
		assertEquals("武汉(6家)", text(list, R.id.tvTitle));
		// The remote sort dialog has 价格最低 at row 1 and 价格最高 at row 2, unlike the local dialog.
		tap(list, "排序");
		assertEquals("价格最低", choose(1));
		waitLoaded();
		assertEquals("湖北省博物馆", text(row(lv, 0), R.id.listitem_ticket_title));
		assertEquals("1", text(row(lv, 0), R.id.listitem_ticket_price));
		tap(list, "排序");
		assertEquals("价格最高", choose(2));
		waitLoaded();
		assertEquals("武汉欢乐谷", text(row(lv, 0), R.id.listitem_ticket_title));
		// a reload that fails closes its loading dialog and keeps the list
		JsonElement all = TestBackend.store().seed.remove("sceneries");
		// With the sceneries key taken out of the seed the reload fails; finally puts it back so
		// everything after it in this sandbox sees the full data again.
		try {
			tap(list, "级别");
			choose(1);
			waitLoaded();
		} finally {
			TestBackend.store().seed.add("sceneries", all);
		}
		assertEquals("武汉欢乐谷", text(row(lv, 0), R.id.listitem_ticket_title));

		// A remote row opens the remote page with the spot's id, title and an image URL under the
		// backend address.
		click(lv, 0);
		Intent detail = started(TicketWebDetailActivity.class);
		assertEquals(106, detail.getIntExtra("ticket_id", 0));
		assertEquals("武汉欢乐谷", detail.getStringExtra("title"));
		assertEquals(AppRun.BACKEND + "/img/scenery106.png", detail.getStringExtra("image"));
	}

	@Test
	public void localSpotPageShowsPricesPhotosCallRedirectsOrderFavouriteShare() throws Exception {
		TicketListActivity list = ticketList("十堰");
		ListView lv = (ListView) list.findViewById(R.id.xListView);
		click(lv, 0);
		TicketLocalWebDetailActivity page = AppRun.next(TicketLocalWebDetailActivity.class);
		// load() replays what the page script does; onPageLoadData then gives the spot JSON the
		// page renders.
		IShopWebClient caller = load(page);
		JSONObject spot = new JSONObject(caller.onPageLoadData());
		assertEquals("武当山", spot.getString("name"));
		assertEquals("AAAAA", spot.getString("level"));
		assertEquals(3, spot.getInt("photo_number"));
		assertEquals(3, spot.getInt("sid"));
		JSONArray tickets = spot.getJSONArray("ticket");
		assertEquals("成人票", tickets.getJSONObject(0).getString("type_name"));
		assertEquals("120", tickets.getJSONObject(0).getJSONArray("list").getJSONObject(0).getString("yhprice"));

		caller.onShowGallery();
		final GalleryActivity gallery = AppRun.next(GalleryActivity.class);
		AppRun.waitFor(() -> "1/3".equals(text(gallery, R.id.tvTitle)));

		// The call goes through a confirm dialog; the dial Intent is started only after its
		// positive button and an idle.
		caller.callPhone();
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(10);
		Intent dial = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:0719-5555003", dial.getDataString());

		// Redirect types 0 to 2 each open a sub-page whose title and a key of its JSON are paired
		// by index in this table.
		String[][] redirects = { { "景区介绍", "intro" }, { "景区地图", "lon" }, { "预定须知", "ticket_mark" } };
		for (int type = 0; type < 3; type++) {
			caller.onRedirect("file:///android_asset/x.html", type);
			Intent sub = started(CommonWebClientActivity.class);
			assertEquals(redirects[type][0], sub.getStringExtra("title"));
			assertTrue(new JSONObject(sub.getStringExtra("json")).has(redirects[type][1]));
		}

		WebView web = (WebView) page.findViewById(R.id.webView);
		// The WebViewClient intercepts the order link, returns true and opens an HTML page of type
		// 2; that page's URL is fetched to check it names spot, ticket type and 门票.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "action:detail-order:3:1:11"));
		Intent order = started(CommonHtmlClientActivity.class);
		assertEquals(2, order.getIntExtra("type", 0));
		assertTrue(http(order.getStringExtra("url"), null).contains("武当山 成人票 门票"));

		// The popup found after the first 更多 tap is reused for the second; the share entry is
		// tapped in the dialog opened from 分享.
		tap(page, "更多");
		PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
		tap(menu.getContentView(), "收藏");
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// The favourite is stored with type 6 and the spot id 3, titled by the spot name.
		assertEquals("武当山", favourite(6, 3));
		tap(page, "更多");
		tap(menu.getContentView(), "分享");
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "新浪微博");
		Intent share = started(ShareSinaActivity.class);
		assertEquals("武当山", share.getStringExtra("share_title"));
		assertEquals(1, share.getIntExtra("share_type", 0));
	}

	@Test
	public void localSpotWithoutPhotosOpensAndUnknownSpotCloses() throws Exception {
		Activity home = AppRun.home();
		// The photo rows of spot 5 are deleted in the database the app opens, before its page
		// loads, so the spot JSON has no photo_url.
		SQLiteDatabase db = new DBManager(app()).openDatabase();
		db.execSQL("delete from tb_ticket_photo where tid=5");
		db.close();

		UIHelper.showLocalTicketWebDetail(home, 5, false);
		TicketLocalWebDetailActivity page = AppRun.next(TicketLocalWebDetailActivity.class);
		JSONObject spot = new JSONObject(load(page).onPageLoadData());
		assertEquals("丹江口大坝", spot.getString("name"));
		assertFalse(spot.has("photo_url"));
		assertFalse(page.isFinishing());

		// Spot 99 has no row: the page toasts 暂无此景点 and finishes itself.
		UIHelper.showLocalTicketWebDetail(home, 99, false);
		final TicketLocalWebDetailActivity missing = AppRun.next(TicketLocalWebDetailActivity.class);
		caller(missing).onPageStartLoad();
		AppRun.waitFor(() -> missing.isFinishing());
		assertEquals("暂无此景点", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void remoteSpotPageLinksAndFavouriteReopensRemotePage() throws Exception {
		TicketListActivity list = ticketList("武汉");
		click((ListView) list.findViewById(R.id.xListView), 0);
		TicketWebDetailActivity page = AppRun.next(TicketWebDetailActivity.class);
		WebView web = (WebView) page.findViewById(R.id.webView);
		// The remote page loads the backend's HTML for spot 101 rather than a bundled asset.
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(AppRun.BACKEND + "/api/scenery/detail/101.html", url);
		// the page has the location only once the user allows it
		List<Boolean> granted = new ArrayList<Boolean>();
		// The callback records each answer; nothing is granted until the prompt's positive button
		// is clicked and the looper idles.
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(AppRun.BACKEND + "/",
				(origin, allow, retain) -> granted.add(allow));
		assertTrue(granted.isEmpty());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(10);
		assertEquals(Collections.singletonList(true), granted);

		// Each of the 5 links in the served page must be intercepted: photo links open a 3-image
		// gallery of type 7, the others open an HTML page whose fetched body names 黄鹤楼.
		List<String> links = ShareScanWebTest.links(http(url, null));
		assertEquals(5, links.size());
		for (String link : links) {
			assertTrue(link, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
			Intent next = shadowOf(app()).getNextStartedActivity();
			if (link.startsWith("action:detail-photo:")) {
				assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
				assertEquals(7, next.getIntExtra("gallery_type", 0));
				assertEquals(3, next.getStringExtra("urls").split("\\|").length);
			} else {
				assertEquals(CommonHtmlClientActivity.class.getName(), next.getComponent().getClassName());
				String sub = http(next.getStringExtra("url"), null);
				assertTrue(link, sub.contains("<h2>黄鹤楼"));
			}
		}
		// A map link without arguments is not intercepted and goes on to the WebView.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "action:detail-map:"));

		// The remote favourite is stored under type 9; reopening it from the favourites screen
		// reaches the remote page again with the same id and title.
		tap(page, "收藏");
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals("黄鹤楼", favourite(9, 101));
		UIHelper.showFavorList(page, 6);
		FavoriteDetailList favourites = AppRun.next(FavoriteDetailList.class);
		final ListView lv = (ListView) favourites.findViewById(R.id.xListView);
		AppRun.waitFor(() -> lv.getAdapter().getCount() > 0);
		click(lv, 0);
		Intent again = started(TicketWebDetailActivity.class);
		assertEquals(101, again.getIntExtra("ticket_id", 0));
		assertEquals("黄鹤楼", again.getStringExtra("title"));
	}

	@Test
	public void closedSearchFormsNoLongerFollowLocating() {
		MainActivity home = AppRun.home();
		fixAt(30.55, 114.3, "武汉市");
		tap(home, "门票");
		// Built with an ActivityController from the started Intent so the test can destroy it on
		// purpose and still read its views.
		ActivityController<TicketActivity> tickets = Robolectric.buildActivity(TicketActivity.class,
				started(TicketActivity.class)).setup();
		tap(tickets.get(), "定位");
		AppRun.idle(100);
		tickets.pause().stop().destroy();
		tap(home, "酒店");
		ActivityController<HotelActivity> hotels = Robolectric.buildActivity(HotelActivity.class,
				started(HotelActivity.class)).setup();
		tap(hotels.get(), "定位");
		AppRun.idle(100);
		hotels.pause().stop().destroy();

		fixAt(32.6292, 110.798, "十堰市");
		tap(home, "门票");
		TicketActivity again = AppRun.next(TicketActivity.class);
		tap(again, "定位");
		AppRun.idle(100);
		assertEquals("十堰市", text(again, R.id.search_city));
		assertEquals("武汉市", text(tickets.get(), R.id.search_city));
		assertEquals("武汉市", text(hotels.get(), R.id.search_city));
	}

	// ---- helpers

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static TicketActivity ticketForm() {
		// Opens the search form from the home screen's 门票 entry.
		tap(AppRun.home(), "门票");
		return AppRun.next(TicketActivity.class);
	}

	/** The list a search for every spot of the city gives, loaded. */
	static TicketListActivity ticketList(String city) {
		TicketActivity form = ticketForm();
		// The ticket form opens the chooser with geo_type 2; the list counts as loaded once its
		// title ends with 家), e.g. 十堰(22家).
		chooseCity(form, form.findViewById(R.id.search_city), 2, city);
		tap(form, "搜索");
		final TicketListActivity list = AppRun.next(TicketListActivity.class);
		AppRun.waitFor(() -> text(list, R.id.tvTitle).endsWith("家)"));
		return list;
	}

	static void chooseCity(Activity form, View opener, int geoType, String city) {
		// Clicks the first enabled row whose text equals city exactly and hands the chooser's
		// result back to the form with receiveResult; if nothing matched, the chooser is not
		// finishing and the assertion fails.
		opener.performClick();
		CityChooseActivity chooser = AppRun.next(CityChooseActivity.class);
		assertEquals(geoType, chooser.getIntent().getIntExtra("geo_type", 0));
		final ListView lv = (ListView) chooser.findViewById(R.id.city_list);
		AppRun.waitFor(() -> lv.getAdapter().getCount() > 0);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			// Disabled rows are skipped even when their text matches.
			if (lv.getAdapter().isEnabled(i) && city.equals(((TextView) v).getText().toString())) {
				lv.performItemClick(v, i, i);
				break;
			}
		}
		assertTrue(chooser.isFinishing());
		shadowOf(form).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
	}

	static void fixAt(double lat, double lon, String city) {
		// Sets the geocoder's city, grants both location permissions and stores a GPS fix stamped
		// with the current time as the last known location.
		CityGeocoder.city = city;
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	static IShopWebClient caller(Activity page) {
		// The page's JavaScript bridge, registered on its WebView under the name caller.
		return (IShopWebClient) shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("caller");
	}

	/** What scenery_detail.html does on load: onPageStartLoad, then waits for loadComplete(). */
	static IShopWebClient load(Activity page) {
		IShopWebClient caller = caller(page);
		caller.onPageStartLoad();
		final WebView web = (WebView) page.findViewById(R.id.webView);
		// The page is taken as loaded once the bridge has made the WebView run
		// javascript:loadComplete().
		AppRun.waitFor(() -> "javascript:loadComplete();".equals(shadowOf(web).getLastLoadedUrl()));
		return caller;
	}

	/** The title of the stored favourite, or null. */
	static String favourite(int type, int id) {
		// Favourites live in the inner database; it is closed whether or not a row is found.
		SQLiteDatabase db = new DBManager(app()).openInnerDatabase();
		try {
			Cursor c = db.rawQuery("select title from tb_favorite where type=? and target_id=?",
					new String[] { String.valueOf(type), String.valueOf(id) });
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own class; an inherited name
		// throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static Intent started(Class<? extends Activity> type) {
		// Each call removes the next started Intent from the queue, so calls must follow the order
		// in which screens were started.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static void tap(View root, String text) {
		// Climbs from the view showing the text to its nearest clickable ancestor, so a label
		// inside a clickable row clicks the row.
		View v = AppRun.find(root, text);
		assertNotNull(text, v);
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	static void tap(Activity a, String text) {
		tap(a.getWindow().getDecorView(), text);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static void touch(View v, float x) {
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_DOWN at x (y 10) is sent; the ad list uses its x to decide which half of
		// a row the next item click opens.
		MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps a row of the open filter dialog and its OK button; gives the row's label. */
	static String choose(int position) {
		// Reads the latest dialog, so it must come straight after the tap that opens the filter.
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) d.findViewById(R.id.listview);
		View row = lv.getAdapter().getView(position, null, lv);
		lv.performItemClick(row, position, position);
		d.findViewById(R.id.okBtn).performClick();
		return text(row, R.id.listview_filter_item);
	}

	/** Waits until the loading dialog a reload shows is gone. */
	static void waitLoaded() {
		// Takes whichever dialog was shown last, so it must follow the action that shows the
		// loading dialog.
		final Dialog loading = ShadowDialog.getLatestDialog();
		AppRun.waitFor(() -> !loading.isShowing());
	}

	static View row(ListView lv, int i) {
		// Data row i sits after the header views, so the adapter position is the header count plus
		// i.
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	static void click(ListView lv, int i) {
		// The same adapter position is passed as both position and id.
		int p = lv.getHeaderViewsCount() + i;
		lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
	}

	static List<String> column(ListView lv, int id) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = lv.getAdapter();
		// Counts only data rows: e.g. 21 adapter entries with no header and one footer give 20
		// values.
		for (int i = 0; i < a.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount(); i++) {
			out.add(text(row(lv, i), id));
		}
		return out;
	}

	static TextView loadMoreButton(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// The load-more button lives in the last adapter entry, the footer.
		return (TextView) a.getView(a.getCount() - 1, null, lv).findViewById(R.id.load_more_btn);
	}
}
