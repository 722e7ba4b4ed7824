/*
 * Robolectric tests for the food module: the tasting-team list, the restaurant list read from the
 * local DB, the restaurant page driven through its JavaScript bridge, and the booking form.
 * openFood waits for the ads cache and for the DB increment before tapping 美食, and the restaurant
 * tests build on it. The page's bridge is the IFoodWebClient registered on the WebView as
 * "caller", and the tests call it directly as the page would. Bookings are checked against
 * TestBackend's "bookings" list. The list helpers unwrap HeaderViewListAdapter and build each row
 * fresh through getView.
 */
package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shiyan.gira.android.TicketTest.tap;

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
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shiyan.gira.android.ui.AdsActivity;
import shiyan.gira.android.ui.CommentFormActivity;
import shiyan.gira.android.ui.CommentListActivity;
import shiyan.gira.android.ui.FoodActivity;
import shiyan.gira.android.ui.FoodBookingActivity;
import shiyan.gira.android.ui.FoodWebDetailActivity;
import shiyan.gira.android.ui.GalleryActivity;
import shiyan.gira.android.ui.MainActivity;
import shiyan.gira.android.ui.PreloadFragment;
import shiyan.gira.android.ui.SearchActivity;
import shiyan.gira.android.ui.ShareSinaActivity;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.IFoodWebClient;

/** Jobs F1-F4: tasting team, restaurant list, restaurant page, booking a table. */
@RunWith(RobolectricTestRunner.class)
public class FoodTest {

	/**
	 * Set by openFood or by the test itself; favourite, locateAt and the font check use it.
	 */
	private AppContext app;

	/** F1: the tasting-team list pages by 10 and load more goes on while pages are full. */
	@Test
	public void tastingTeamListLoadsMoreAndOpensTheAdPage() {
		FoodActivity food = openFood();
		final ListView lv = (ListView) food.findViewById(R.id.xListView);
		// The first page has 10 rows.
		AppRun.waitFor(() -> rows(lv) == 10);
		assertEquals("美女试吃团", text(food, R.id.tvTitle));
		TextView more = (TextView) food.findViewById(R.id.load_more_btn);
		assertEquals("显示下10条", more.getText().toString());
		assertEquals("美女试吃团：张湾区特色面馆", ((TextView) row(lv, 0).findViewById(R.id.title)).getText().toString());

		more.performClick();
		// A full second page (20 rows) keeps the 显示下10条 label; the third load brings only one row
		// (21), which switches it to 已显示全部.
		AppRun.waitFor(() -> rows(lv) == 20);
		assertEquals("a full second page keeps load more", "显示下10条", more.getText().toString());
		more.performClick();
		AppRun.waitFor(() -> rows(lv) == 21);
		assertEquals("已显示全部", more.getText().toString());

		// ListView positions count the header rows, so the first data row is at
		// getHeaderViewsCount().
		lv.performItemClick(row(lv, 0), lv.getHeaderViewsCount(), 0);
		AdsActivity ad = AppRun.next(AdsActivity.class);
		assertTrue(ad.getIntent().getStringExtra("ads_url").endsWith("info.php?id=34"));
		assertEquals("美女试吃团：张湾区特色面馆", ad.getIntent().getStringExtra("ads_title"));

		// the text ads above the list
		tap(lv.getAdapter().getView(0, null, lv), "美食节优惠券免费领");
		assertTrue(AppRun.next(AdsActivity.class).getIntent().getStringExtra("ads_url").endsWith("gs_android_news.php?id=9"));
	}

	/** F2: restaurants from the local DB with type, sorts, distance after a fix, search, load more, hotline. */
	@Test
	public void restaurantListFiltersSortsSearchesAndCalls() throws Exception {
		FoodActivity food = openFood();
		final ListView lv = (ListView) food.findViewById(R.id.xListView);
		AppRun.waitFor(() -> rows(lv) == 10);
		tap(food, "切换");
		// 切换 shows the restaurants; the title reports all 23, but the first page shows 20.
		AppRun.waitFor(() -> title(food).equals("十堰美食(23家)"));
		assertEquals(20, rows(lv));
		food.findViewById(R.id.load_more_btn).performClick();
		AppRun.waitFor(() -> rows(lv) == 23);
		assertEquals("已显示全部", text(food, R.id.load_more_btn));

		tap(food, "类型");
		pick(1); // 鄂菜, after 全部
		// The 鄂菜 filter leaves 8 restaurants.
		AppRun.waitFor(() -> title(food).equals("十堰美食(8家)"));
		tap(food, "排序");
		pick(3); // price ascending
		AppRun.waitFor(() -> isAscending(lv));
		assertEquals("武当素斋馆", name(lv, 0));
		tap(food, "排序");
		pick(2); // score descending
		// One star digit per row for the 8 鄂菜 restaurants, highest first.
		AppRun.waitFor(() -> "55544444".equals(scores(food, lv)));

		// nearest first after a fix at 汉江鱼庄 (id 3)
		locateAt(app, 110.8228, 32.64);
		tap(food, "排序");
		pick(1);
		AppRun.waitFor(() -> "3".equals(id(lv, 0)));
		// The fix is stored on the application.
		assertEquals(32.64, app.getLat(), 1e-9);
		assertEquals(110.8228, app.getLon(), 1e-9);

		// keyword search, then back clears it
		tap(food, "搜索");
		SearchActivity search = AppRun.next(SearchActivity.class);
		assertEquals(1, search.getIntent().getIntExtra("search_type", 0));
		EditText kw = (EditText) search.findViewById(R.id.search_keywords);
		kw.setText("鱼");
		kw.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search result is fed back under request code 100, as the list expects.
		shadowOf(food).callOnActivityResult(100, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		AppRun.waitFor(() -> title(food).equals("十堰美食(3家)"));
		for (int i = 0; i < rows(lv); i++) {
			assertTrue(name(lv, i).contains("鱼"));
		}
		food.onBack(null);
		// Back first drops the keyword search and returns to the 8 鄂菜 rows instead of closing the
		// screen.
		AppRun.waitFor(() -> title(food).equals("十堰美食(8家)"));
		assertFalse(food.isFinishing());

		// the hotline dialog
		tap(food, "电话");
		Dialog phones = ShadowDialog.getLatestDialog();
		assertEquals("美食电话", ((TextView) phones.findViewById(R.id.tvTitle)).getText().toString());
		// Picking a restaurant in the hotline dialog asks to call its own number.
		tap(phones.getWindow().getDecorView(), "汉江鱼庄");
		callAndCheck("0719-5551003");
	}

	/** F3: the restaurant page through its bridge: data, photos, dishes, call, reviews, favourite, share, font. */
	@Test
	public void restaurantPageShowsDataAndActs() throws Exception {
		FoodWebDetailActivity page = openRestaurant();
		IFoodWebClient caller = caller(page);
		// The bridge returns the page data as a JSON string.
		JSONObject data = new JSONObject(caller.onPageLoadData());
		assertEquals("车城鄂菜馆", data.getString("name"));
		assertEquals(3, data.getInt("photo_number"));
		assertTrue(data.getString("photo_url").endsWith("/uploads/food/1_1.jpg"));
		JSONArray dishes = data.getJSONArray("dlist");
		assertEquals(3, dishes.length());

		caller.callPhone();
		callAndCheck("0719-5551001");
		caller.onShowGallery();
		GalleryActivity gallery = AppRun.next(GalleryActivity.class);
		assertEquals("1", gallery.getIntent().getStringExtra("block_id"));
		assertEquals(1, gallery.getIntent().getIntExtra("gallery_type", -1));
		caller.onShowComment();
		assertEquals("MS1", AppRun.next(CommentListActivity.class).getIntent().getStringExtra("itemid"));
		caller.onShowCommentForm();
		Intent form = AppRun.next(CommentFormActivity.class).getIntent();
		assertEquals("MS1", form.getStringExtra("itemid"));
		assertTrue(form.getBooleanExtra("with_list", false));

		// favourite, then remove it again
		tap(page, "更多");
		// The 收藏 menu item switches the favourite on, and the second tap switches it off.
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "收藏");
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals("车城鄂菜馆", favourite(1));
		tap(page, "更多");
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "收藏");
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		assertEquals(null, favourite(1));

		tap(page, "更多");
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "分享");
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "新浪微博");
		Intent share = AppRun.next(ShareSinaActivity.class).getIntent();
		assertEquals("车城鄂菜馆", share.getStringExtra("share_title"));
		assertTrue(share.getStringExtra("share_url").endsWith("type=food_1"));
		assertEquals(1, share.getIntExtra("share_type", 0));

		tap(page, "更多");
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "字体大小");
		AlertDialog font = ShadowAlertDialog.getLatestAlertDialog();
		// The fourth font option, once confirmed, sets both the app font size and the WebView's
		// text zoom to 140.
		font.getListView().performItemClick(font.getListView(), 3, 3);
		font.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(10);
		assertEquals(140, app.getFontSize());
		assertEquals(140, ((WebView) page.findViewById(R.id.webView)).getSettings().getTextZoom());
	}

	/** F4: a booking reaches the server with the day and the hour chosen; the form's checks come first. */
	@Test
	public void bookingSendsTheChosenDayAndHour() throws Exception {
		FoodWebDetailActivity page = openRestaurant();
		IFoodWebClient caller = caller(page);
		// The bridge redirect with the page's tel and 0 opens the booking form for restaurant 1.
		caller.onRedirect(new JSONObject(caller.onPageLoadData()).getString("tel"), 0);
		FoodBookingActivity form = AppRun.next(FoodBookingActivity.class);
		assertEquals(1, form.getIntent().getIntExtra("fid", -1));

		// The checks come in order: day, then time (which needs a day first), then name, then
		// phone; a 7-digit phone is refused and 11 digits are accepted.
		tap(form, "提交订单");
		assertEquals("请选择就餐日期", ShadowToast.getTextOfLatestToast());
		tap(form, "就餐时间");
		assertEquals("请先选择日期", ShadowToast.getTextOfLatestToast());
		tap(form, "就餐日期");
		pick(1); // 明天
		assertEquals("明天", text(form, R.id.book_day));
		tap(form, "提交订单");
		assertEquals("请选择就餐时间", ShadowToast.getTextOfLatestToast());
		tap(form, "就餐时间");
		// Row 17 of the hour dialog reads 18点, so the stored hour is 18.
		pick(17);
		assertEquals("18点", text(form, R.id.book_time));
		tap(form, "提交订单");
		assertEquals("请正确填写预定人姓名", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.book_name)).setText("王先生");
		((EditText) form.findViewById(R.id.book_tel)).setText("1380000");
		tap(form, "提交订单");
		assertEquals("请正确填写预定人电话", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.book_tel)).setText("13800000000");
		final int before = bookings(1).size();
		tap(form, "提交订单");
		// The second tap comes while the first post is under way; the last assertion proves that
		// only one booking was made.
		tap(form, "提交订单"); // again while the first is posted
		AppRun.waitFor(() -> bookings(1).size() > before);

		JsonObject booking = bookings(1).get(before);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// The time is sent as the date and the hour, for example "2024-05-02 18" for tomorrow; num
		// is never entered, so 5 is the form's own value.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()) + " 18", booking.get("time").getAsString());
		assertEquals(5, booking.get("num").getAsInt());
		assertEquals("王先生", booking.get("name").getAsString());
		assertEquals("13800000000", booking.get("phone").getAsString());
		// Idles inside the condition until the form closes after the post.
		AppRun.waitFor(() -> {
			AppRun.idle(100);
			return form.isFinishing();
		});
		assertEquals("one booking for two taps", before + 1, bookings(1).size());
	}

	/** F3: sharing while the page still loads, then 重新加载 after the first load. */
	@Test
	public void restaurantPageSharesWhileLoadingAndReloads() {
		FoodWebDetailActivity page = openRestaurantPage();
		PreloadFragment preload = (PreloadFragment) page.getSupportFragmentManager().findFragmentById(R.id.detail_container);
		tap(page, "更多");
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "分享");
		Dialog share = ShadowDialog.getLatestDialog();
		tap(share.getWindow().getDecorView(), "QQ好友");
		// Choosing QQ好友 while the page is still loading closes the share dialog.
		assertFalse(share.isShowing());

		caller(page).onPageStartLoad();
		AppRun.waitFor(() -> preload.getState() == PreloadFragment.LOAD_SUCCESS);
		page.onReload(null);
		caller(page).onPageStartLoad(); // as the reloaded page does
		// After onReload the state must leave LOAD_RELOAD and settle on LOAD_SUCCESS once the page
		// starts loading again.
		AppRun.waitFor(() -> preload.getState() != PreloadFragment.LOAD_RELOAD);
		assertEquals(PreloadFragment.LOAD_SUCCESS, preload.getState());
	}

	/** F2: a restaurant without a numeric distance, bound to a recycled row, shows its own stars and no distance. */
	@Test
	public void restaurantWithoutDistanceOnARecycledRow() {
		FoodActivity food = openFood();
		// openDatabase holds the restaurant list, unlike the inner database used for favourites.
		SQLiteDatabase db = new DBManager(app).openDatabase();
		db.execSQL("update tb_food_list set distance='' where id=2");
		db.close();
		final ListView lv = (ListView) food.findViewById(R.id.xListView);
		AppRun.waitFor(() -> rows(lv) == 10);
		tap(food, "切换");
		AppRun.waitFor(() -> title(food).startsWith("十堰美食("));
		ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		View recycled = a.getView(0, null, lv); // 车城鄂菜馆, five stars, 2.6公里
		// Row 0's view is passed back in as convertView for row 1 and is reused. The reused view
		// must lose the 2.6公里 distance and show star4 instead of row 0's five stars.
		assertSame(recycled, a.getView(1, recycled, lv));
		assertEquals("武当素斋馆", ((TextView) recycled.findViewById(R.id.listitem_food_title)).getText().toString());
		assertEquals("", ((TextView) recycled.findViewById(R.id.listitem_food_distant)).getText().toString());
		ImageView star = (ImageView) recycled.findViewById(R.id.listitem_food_star);
		assertEquals(R.drawable.star4, shadowOf(star.getDrawable()).getCreatedFromResId());
	}

	/** F2: a food screen left after a nearest-first sort takes no part in a later screen's fix. */
	@Test
	public void leftFoodScreenGetsNoLaterFix() {
		MainActivity home = AppRun.home();
		app = (AppContext) home.getApplication();
		// Waits for the DB increment before any food screen opens.
		AppRun.waitFor(() -> AppConfig.getAppConfig(app).get("increment_last_asset") != null);
		locateAt(app, 110.8228, 32.64);
		// Two food screens in turn, each sorted nearest first and then destroyed. The second one
		// must see exactly one address toast, so the destroyed first screen adds none.
		for (int i = 0; i < 2; i++) {
			tap(home, "美食");
			ActivityController<FoodActivity> screen = Robolectric.buildActivity(FoodActivity.class,
					shadowOf(app).getNextStartedActivity()).setup();
			final FoodActivity food = screen.get();
			int toasts = ShadowToast.shownToastCount();
			tap(food, "排序");
			pick(1);
			AppRun.waitFor(() -> title(food).startsWith("十堰美食("));
			assertEquals("one address toast", toasts + 1, ShadowToast.shownToastCount());
			screen.pause().stop().destroy();
		}
	}

	// ---- helpers ----

	private FoodActivity openFood() {
		MainActivity home = AppRun.home();
		app = (AppContext) home.getApplication();
		// the start-up jobs: ads cache and the local DB increment (adds restaurant 23)
		AppRun.waitFor(() -> !app.getListAds("food").isEmpty()
				&& AppConfig.getAppConfig(app).get("increment_last_asset") != null);
		tap(home, "美食");
		return AppRun.next(FoodActivity.class);
	}

	/** From the list to restaurant 1's page, loaded through its bridge as meishi_info.html does. */
	private FoodWebDetailActivity openRestaurant() {
		final FoodWebDetailActivity page = openRestaurantPage();
		final WebView web = (WebView) page.findViewById(R.id.webView);
		caller(page).onPageStartLoad();
		// The bridge's start-load call ends when the activity loads javascript:loadComplete();
		// into the WebView.
		AppRun.waitFor(() -> "javascript:loadComplete();".equals(shadowOf(web).getLastLoadedUrl()));
		return page;
	}

	private FoodWebDetailActivity openRestaurantPage() {
		FoodActivity food = openFood();
		final ListView lv = (ListView) food.findViewById(R.id.xListView);
		AppRun.waitFor(() -> rows(lv) == 10);
		tap(food, "切换");
		AppRun.waitFor(() -> title(food).startsWith("十堰美食("));
		// Scans the rows for restaurant id 1, because its position depends on the sort.
		int i = 0;
		while (!"1".equals(id(lv, i))) {
			i++;
		}
		lv.performItemClick(row(lv, i), lv.getHeaderViewsCount() + i, 0);
		FoodWebDetailActivity page = AppRun.next(FoodWebDetailActivity.class);
		// The page is the packaged meishi_info.html asset.
		assertEquals("file:///android_asset/meishi_info.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		return page;
	}

	private static IFoodWebClient caller(Activity page) {
		// The bridge object registered under the name "caller".
		return (IFoodWebClient) shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("caller");
	}

	/**
	 * Longitude comes before latitude. The permission is granted, and the fix becomes the last
	 * known GPS location.
	 */
	static void locateAt(Application app, double lon, double lat) {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLongitude(lon);
		loc.setLatitude(lat);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	/** The call confirmation for one number, then the call itself. */
	static void callAndCheck(String tel) {
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation must name the number; the positive button then starts ACTION_CALL on
		// "tel:" plus that number.
		assertTrue(shadowOf(confirm).getMessage().toString().contains(tel));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(10);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + tel, call.getDataString());
	}

	/** Chooses a row of the filter dialog shown last and confirms it. */
	static void pick(int position) {
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = (ListView) d.findViewById(R.id.listview);
		// The click needs a row view, so a fresh one comes from the adapter; okBtn then confirms
		// the choice.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		d.findViewById(R.id.okBtn).performClick();
	}

	private String favourite(int id) {
		SQLiteDatabase db = new DBManager(app).openInnerDatabase();
		try {
			// Only type-1 favourites; returns the title, or null when there is none, and closes
			// the DB in every case.
			Cursor cur = db.rawQuery("select title from tb_favorite where type=1 and target_id=?", new String[] { "" + id });
			String title = cur.moveToFirst() ? cur.getString(0) : null;
			cur.close();
			return title;
		} finally {
			db.close();
		}
	}

	/** The bookings the stand-in keeps for a restaurant, oldest first. */
	private static List<JsonObject> bookings(int fid) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		// Keeps the bookings for one restaurant in the order the backend lists them.
		for (JsonObject b : TestBackend.store().list("bookings")) {
			if (b.get("fid").getAsInt() == fid) {
				l.add(b);
			}
		}
		return l;
	}

	/** The "list" the stand-in answers to a GET. */
	static JSONArray serverList(String path) throws Exception {
		// A GET with no body to the backend path, returning the "list" array of the reply.
		return new JSONObject(AppRun.http(AppRun.BACKEND + path, null)).getJSONArray("list");
	}

	private static boolean isAscending(ListView lv) {
		// Starts at 0 and allows equal prices, so 30, 30, 45 counts as ascending; each price is
		// read from text such as "30元/人".
		int last = 0;
		for (int i = 0; i < rows(lv); i++) {
			String p = ((TextView) row(lv, i).findViewById(R.id.listitem_food_price)).getText().toString();
			int price = Integer.parseInt(p.replace("元/人", ""));
			if (price < last) {
				return false;
			}
			last = price;
		}
		return true;
	}

	/** The rows' stars as they show them (drawables star0..star5), one digit a row. */
	static String scores(Activity a, ListView lv) {
		String s = "";
		for (int i = 0; i < rows(lv); i++) {
			ImageView star = (ImageView) row(lv, i).findViewById(R.id.listitem_food_star);
			String name = a.getResources().getResourceEntryName(shadowOf(star.getDrawable()).getCreatedFromResId());
			// The last character of the resource name, so star4 gives '4'.
			s += name.charAt(name.length() - 1);
		}
		return s;
	}

	static String title(Activity a) {
		return text(a, R.id.tvTitle);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		// An unwrapped or missing adapter is handled too; no adapter means 0 rows.
		return a == null ? 0 : a.getCount();
	}

	static View row(ListView lv, int i) {
		ListAdapter a = lv.getAdapter();
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		// Builds a new view with no convertView, not the one shown on screen.
		return a.getView(i, null, lv);
	}

	static String name(ListView lv, int i) {
		return ((TextView) row(lv, i).findViewById(R.id.listitem_food_title)).getText().toString();
	}

	static String id(ListView lv, int i) {
		// The restaurant id is the title view's tag, and past the last row this returns null.
		return i < rows(lv) ? String.valueOf(row(lv, i).findViewById(R.id.listitem_food_title).getTag()) : null;
	}
}
