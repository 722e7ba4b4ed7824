/*
 * Tests the specialty-shop and car-rental screens opened from home: list filters, sorting, search,
 * load-more, detail pages in a WebView, dialing, galleries, comments, favourites and the font-size
 * dialog. Each test opens its list with openTc or openCars, which wait until the title shows the
 * full count of 22. Detail pages are driven through the WebView's caller JavaScript interface:
 * onPageStartLoad first, then a wait for javascript:loadComplete(); to be loaded, then
 * onPageLoadData read as JSON. Filter and search steps are followed by waitText or waitRow because
 * the results arrive later; the row helpers index data rows through the adapter, offset past
 * header views.
 */
package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import shiyan.gira.android.ui.CarCompanyActivity;
import shiyan.gira.android.ui.CommentListActivity;
import shiyan.gira.android.ui.CommonWebClientActivity;
import shiyan.gira.android.ui.GalleryActivity;
import shiyan.gira.android.ui.MainActivity;
import shiyan.gira.android.ui.PreloadFragment;
import shiyan.gira.android.ui.RentCarActivity;
import shiyan.gira.android.ui.RentCarWebDetailActivity;
import shiyan.gira.android.ui.SearchActivity;
import shiyan.gira.android.ui.TcActivity;
import shiyan.gira.android.ui.TcWebActivity;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.IFoodWebClient;
import shiyan.gira.android.utils.IShopWebClient;

/** Specialty shops (T1-T2) and car rental (R1-R4), from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class TcCarTest {

	// ---- T1 specialty list

	@Test
	public void specialtyListWithTypeSortSearchAndLoadMore() {
		// The first page holds 20 of the 22 rows; load-more fetches the remaining 2, and the
		// button then reads 已显示全部.
		TcActivity tc = openTc();
		ListView lv = (ListView) tc.findViewById(R.id.xListView);
		assertEquals(20, rows(lv));
		TextView more = (TextView) tc.findViewById(R.id.load_more_btn);
		assertEquals("显示下20条", more.getText().toString());
		more.performClick();
		waitRows(lv, 22);
		assertEquals("已显示全部", more.getText().toString());

		// choose taps a row of the filter dialog and then 確定; the count in the title confirms the
		// filter before the rows are counted.
		tc.onFilterType(null);
		choose(1); // 茶叶
		waitText(tc, "十堰特产(5家)");
		assertEquals(5, rows(lv));
		tc.onFilterSort(null);
		choose(2); // 评价最高
		waitRow(lv, 4, R.id.listitem_tc_title, "郧西茶叶店"); // the only one scored 3

		tc.onFilterType(null);
		choose(0); // 全部
		waitText(tc, "十堰特产(22家)");
		// The search runs through SearchActivity and hands its result back; each of the 3 results
		// must contain the keyword in its title.
		search(tc, "绿松石");
		waitText(tc, "十堰特产(3家)");
		for (int i = 0; i < 3; i++) {
			assertTrue(text(row(lv, i), R.id.listitem_tc_title).contains("绿松石"));
		}
		// The first back press drops the search and restores all 22 shops; only the second one
		// finishes the screen.
		tc.onBack(null);
		waitText(tc, "十堰特产(22家)");
		assertFalse(tc.isFinishing());
		tc.onBack(null);
		assertTrue(tc.isFinishing());
	}

	@Test
	public void specialtyNearestFirstUsesTheNewFix() {
		TcActivity tc = openTc();
		ListView lv = (ListView) tc.findViewById(R.id.xListView);
		// standing at shop 8, whose stored distance is one of the largest
		locate(32.646, 110.7716);
		// Sorting nearest first must use the fix that was just set: shop 8 comes first, and the
		// app's lat and lon equal the fix.
		tc.onFilterSort(null);
		choose(1); // 离我最近
		waitRow(lv, 0, R.id.listitem_tc_title, "武当工艺品店");
		AppContext app = (AppContext) tc.getApplication();
		assertEquals(32.646, app.getLat(), 1e-6);
		assertEquals(110.7716, app.getLon(), 1e-6);
		// The first row sits at the fix, so its distance text is empty; the next row shows a whole
		// number of metres followed by 米.
		assertEquals("", text(row(lv, 0), R.id.listitem_tc_distant));
		assertTrue(text(row(lv, 1), R.id.listitem_tc_distant).matches("\\d+米"));
	}

	// ---- T2 shop page

	@Test
	public void specialtyShopPage() {
		TcActivity tc = openTc();
		// Tapping row 0 opens shop id 1 in TcWebActivity, whose WebView loads the local
		// techan_info.html asset.
		tap((ListView) tc.findViewById(R.id.xListView), 0);
		TcWebActivity shop = AppRun.next(TcWebActivity.class);
		assertEquals(1, shop.getIntent().getIntExtra("tc_id", 0));
		WebView web = (WebView) shop.findViewById(R.id.webView);
		assertEquals("file:///android_asset/techan_info.html", shadowOf(web).getLastLoadedUrl());
		// The page's JavaScript bridge is taken from the shadow under the name caller, and the
		// test calls it directly in place of the page script.
		IShopWebClient caller = (IShopWebClient) shadowOf(web).getJavascriptInterface("caller");
		caller.onPageStartLoad();
		// The data is ready once javascript:loadComplete(); has been loaded, and only then is
		// onPageLoadData read.
		waitUrl(web, "javascript:loadComplete();");
		JsonObject d = JsonParser.parseString(caller.onPageLoadData()).getAsJsonObject();
		assertEquals("武当道茶专卖店", d.get("name").getAsString());
		assertEquals(3, d.get("photo_number").getAsInt());
		assertEquals(3, d.getAsJsonArray("plist").size());
		assertEquals("武当道茶礼盒", d.getAsJsonArray("plist").get(1).getAsJsonObject().get("name").getAsString());

		// Each bridge call must start a screen: dial confirms the number and the call, then the
		// gallery opens with type 3 and block 1, the comments for item TC1, and the intro page
		// with the shop's JSON.
		caller.callPhone();
		dial("0719-5553001");
		caller.onShowGallery();
		Intent g = next(GalleryActivity.class);
		assertEquals("1", g.getStringExtra("block_id"));
		assertEquals(3, g.getIntExtra("gallery_type", 0));
		caller.onShowComment();
		assertEquals("TC1", next(CommentListActivity.class).getStringExtra("itemid"));
		caller.onRedirect("", -1);
		Intent intro = next(CommonWebClientActivity.class);
		assertEquals("file:///android_asset/tc_sjjs.html", intro.getStringExtra("url"));
		assertTrue(intro.getStringExtra("json").contains("茅箭区人民北路60号"));

		// Shops are stored in tb_favorite with type 3; favor toggles the entry, so two taps bring
		// the count back to 0.
		assertEquals(0, favorites(shop, 3, 1));
		favor(shop);
		assertEquals(1, favorites(shop, 3, 1));
		favor(shop);
		assertEquals(0, favorites(shop, 3, 1));
	}

	// ---- R1 cars with type, price, sort and search

	@Test
	public void carListWithTypePriceAndSort() {
		RentCarActivity cars = openCars();
		ListView lv = (ListView) cars.findViewById(R.id.xListView);
		assertEquals(20, rows(lv));
		// The filters stack: type 商务型 gives 7 cars, price 200-300元 narrows them to 3, and
		// highest-price sort orders those three.
		cars.onFilterType(null);
		choose(2); // 商务型
		waitText(cars, "十堰租车(7台)");
		cars.onFilterPrice(null);
		choose(2); // 200-300元
		waitText(cars, "十堰租车(3台)");
		cars.onFilterSort(null);
		choose(2); // 价格最高
		waitRow(lv, 0, R.id.listitem_car_title, "大众帕萨特");
		assertEquals("本田雅阁", text(row(lv, 1), R.id.listitem_car_title));
		assertEquals("东风风行", text(row(lv, 2), R.id.listitem_car_title));

		// Type 全部 with price 500元以上 gives 4 cars; 金龙大巴 leads before the sort is changed, and 价格最低
		// puts 奥迪A6L first.
		cars.onFilterType(null);
		choose(0); // 全部
		cars.onFilterPrice(null);
		choose(5); // 500元以上
		waitText(cars, "十堰租车(4台)");
		waitRow(lv, 0, R.id.listitem_car_title, "金龙大巴");
		cars.onFilterSort(null);
		choose(1); // 价格最低
		waitRow(lv, 0, R.id.listitem_car_title, "奥迪A6L");
	}

	@Test
	public void carSearchShowsOnlyMatchesAndBackReloadsAll() {
		RentCarActivity cars = openCars();
		ListView lv = (ListView) cars.findViewById(R.id.xListView);
		// A search for 丰田 leaves its two cars; the first back reloads the full list (22 in the
		// title, 20 rows on the first page), and the second back finishes the screen.
		search(cars, "丰田");
		waitText(cars, "十堰租车(2台)");
		assertEquals(2, rows(lv));
		assertEquals("丰田卡罗拉", text(row(lv, 0), R.id.listitem_car_title));
		assertEquals("丰田汉兰达", text(row(lv, 1), R.id.listitem_car_title));
		cars.onBack(null);
		waitText(cars, "十堰租车(22台)");
		assertEquals(20, rows(lv));
		assertEquals("大众捷达", text(row(lv, 0), R.id.listitem_car_title));
		assertFalse(cars.isFinishing());
		cars.onBack(null);
		assertTrue(cars.isFinishing());
	}

	// ---- R2 companies and R4 a company's page with its cars

	@Test
	public void companiesAndACompanyPage() {
		RentCarActivity cars = openCars();
		ListView lv = (ListView) cars.findViewById(R.id.xListView);
		cars.onFilterType(null);
		// Type row 5 switches the list to rental companies: the title counts companies, and the
		// price and order filters are hidden.
		choose(5); // 租车公司
		waitText(cars, "十堰租车公司(4家)");
		assertEquals(4, rows(lv));
		assertEquals(View.GONE, cars.findViewById(R.id.search_price).getVisibility());
		assertEquals(View.GONE, cars.findViewById(R.id.search_order).getVisibility());
		assertEquals("汉江汽车租赁", text(row(lv, 1), R.id.listitem_name));
		assertEquals("0719-5554002", text(row(lv, 1), R.id.listitem_tel));

		tap(lv, 1);
		CarCompanyActivity company = AppRun.next(CarCompanyActivity.class);
		// The PreloadFragment in detail_container reports the load state, which is watched around
		// the reload.
		final PreloadFragment preload = (PreloadFragment) company.getSupportFragmentManager().findFragmentById(R.id.detail_container);
		WebView web = (WebView) company.findViewById(R.id.webView);
		assertEquals("file:///android_asset/zuche_company_detail.html", shadowOf(web).getLastLoadedUrl());
		IShopWebClient caller = (IShopWebClient) shadowOf(web).getJavascriptInterface("caller");
		caller.onPageStartLoad();
		waitUrl(web, "javascript:loadComplete();");
		// 重新加载: the reloaded page asks for its data again
		company.onReload(null);
		// The bridge is asked for data again after onReload; the test then waits for the state to
		// leave LOAD_RELOAD and expects LOAD_SUCCESS.
		caller.onPageStartLoad();
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return preload.getState() != PreloadFragment.LOAD_RELOAD;
			}
		});
		assertEquals(PreloadFragment.LOAD_SUCCESS, preload.getState());
		JsonObject d = JsonParser.parseString(caller.onPageLoadData()).getAsJsonObject();
		assertEquals("汉江汽车租赁", d.get("name").getAsString());
		// The company data lists its 6 cars in chelist; onRedirect with a car id opens that car's
		// page with the same id.
		assertEquals(6, d.getAsJsonArray("chelist").size());
		caller.callPhone();
		dial("0719-5554002");
		caller.onRedirect("", 13);
		assertEquals(13, next(RentCarWebDetailActivity.class).getIntExtra("car_id", 0));
	}

	// ---- R3 car page

	@Test
	public void carPage() {
		RentCarActivity cars = openCars();
		ListView lv = (ListView) cars.findViewById(R.id.xListView);
		// Row 0 is the first car; its page loads zuche_info.html and reports its name, daily price
		// and photo count.
		tap(lv, 0);
		RentCarWebDetailActivity car = AppRun.next(RentCarWebDetailActivity.class);
		WebView web = (WebView) car.findViewById(R.id.webView);
		assertEquals("file:///android_asset/zuche_info.html", shadowOf(web).getLastLoadedUrl());
		IFoodWebClient caller = (IFoodWebClient) shadowOf(web).getJavascriptInterface("caller");
		caller.onPageStartLoad();
		waitUrl(web, "javascript:loadComplete();");
		JsonObject d = JsonParser.parseString(caller.onPageLoadData()).getAsJsonObject();
		assertEquals("大众捷达", d.get("name").getAsString());
		assertEquals("150元/天", d.get("price").getAsString());
		assertEquals(3, d.get("photo_number").getAsInt());
		caller.callPhone();
		dial("0719-5554001");
		caller.onShowGallery();
		// Cars use gallery type 2 and favourite type 8, where shops use 3 for both.
		assertEquals(2, next(GalleryActivity.class).getIntExtra("gallery_type", 0));
		favor(car);
		assertEquals(1, favorites(car, 8, 1));
		favor(car);
		assertEquals(0, favorites(car, 8, 1));

		// a price by distance keeps its text
		tap(lv, 18);
		car = AppRun.next(RentCarWebDetailActivity.class);
		web = (WebView) car.findViewById(R.id.webView);
		caller = (IFoodWebClient) shadowOf(web).getJavascriptInterface("caller");
		caller.onPageStartLoad();
		waitUrl(web, "javascript:loadComplete();");
		d = JsonParser.parseString(caller.onPageLoadData()).getAsJsonObject();
		assertEquals("凯迪拉克XTS", d.get("name").getAsString());
		// Row 18 is priced by distance, and its price text comes through unchanged instead of as
		// an amount per day.
		assertEquals("按里程计费", d.get("price").getAsString());
	}

	// ---- the font dialog: 确定 without a tap keeps the size it shows as chosen

	@Test
	public void fontDialogKeepsTheSizeOnOk() {
		// The same font-dialog check runs on a car page and on a shop page.
		RentCarActivity cars = openCars();
		tap((ListView) cars.findViewById(R.id.xListView), 0);
		fontTwice(AppRun.next(RentCarWebDetailActivity.class));
		TcActivity tc = openTc();
		tap((ListView) tc.findViewById(R.id.xListView), 0);
		fontTwice(AppRun.next(TcWebActivity.class));
	}

	/** 字体大小: 大号 chosen, then the dialog again and 确定 alone. */
	static void fontTwice(android.app.Activity page) {
		// The first pass picks list row 2 (大号) and confirms. The second pass reopens the dialog
		// and confirms without a tap, which must keep 120.
		for (int i = 0; i < 2; i++) {
			StartHomeTest.tap(page.getWindow().getDecorView(), "更多");
			StartHomeTest.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "字体大小");
			AlertDialog font = ShadowAlertDialog.getLatestAlertDialog();
			if (i == 0) {
				// Clicking with a null view still selects the item; the position is passed as both
				// position and id.
				font.getListView().performItemClick(null, 2, 2);
			}
			font.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppRun.idle(0);
		}
		// 大号 must give 120 both as the app's stored font size and as the WebView's text zoom.
		assertEquals(120, ((AppContext) page.getApplication()).getFontSize());
		assertEquals(120, ((WebView) page.findViewById(R.id.webView)).getSettings().getTextZoom());
	}

	// ---- helpers (PhoneBookTest uses them too)

	static TcActivity openTc() {
		// Opens the list from home and waits for the title to show all 22 shops, so callers start
		// from a loaded list.
		MainActivity home = AppRun.home();
		home.onTc(null);
		TcActivity tc = AppRun.next(TcActivity.class);
		waitText(tc, "十堰特产(22家)");
		return tc;
	}

	static RentCarActivity openCars() {
		MainActivity home = AppRun.home();
		home.onRentcar(null);
		RentCarActivity cars = AppRun.next(RentCarActivity.class);
		waitText(cars, "十堰租车(22台)");
		return cars;
	}

	/**
	 * Counts data rows only, leaving out the header and footer views added to the ListView.
	 */
	static int rows(ListView lv) {
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/**
	 * Builds a fresh view for data row i from the adapter, shifted past the headers; it is not the
	 * child on screen, so reading it does not depend on scrolling.
	 */
	static View row(ListView lv, int i) {
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	/**
	 * Clicks data row i, passing the adapter position as both position and id.
	 */
	static void tap(ListView lv, int i) {
		int p = lv.getHeaderViewsCount() + i;
		lv.performItemClick(row(lv, i), p, p);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps a row of the filter dialog on screen, then 确定. */
	static void choose(int position) {
		// Works on whatever dialog is the latest, so it must directly follow the call that opened
		// the filter dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) d.findViewById(R.id.listview);
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		d.findViewById(R.id.okBtn).performClick();
	}

	/** The list's search button, the keyword typed and searched, and the answer handed back to the list. */
	static void search(android.app.Activity list, String keywords) {
		try {
			// Reflection lets one helper call onSearch(View) on either list activity; a missing
			// method surfaces as a RuntimeException.
			list.getClass().getMethod("onSearch", View.class).invoke(list, (View) null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		SearchActivity s = AppRun.next(SearchActivity.class);
		EditText kw = (EditText) s.findViewById(R.id.search_keywords);
		kw.setText(keywords);
		// IME_ACTION_SEARCH submits the keyword and must finish SearchActivity; its result is then
		// handed to the list through receiveResult.
		kw.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(s.isFinishing());
		shadowOf(list).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
	}

	static void locate(double lat, double lon) {
		// Sets the GPS last-known location on the shadow LocationManager, so screens that read the
		// last fix see these coordinates.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** The call confirmation for the number, 拨打, and the call started. */
	static void dial(String number) {
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog shows the number between newlines; the positive button must start
		// ACTION_CALL with a tel: URI.
		assertEquals("\n" + number + "\n", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle(0);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + number, call.getDataString());
	}

	/**
	 * Takes the application's next started intent and checks its component without creating the
	 * activity, so its extras can still be read.
	 */
	static Intent next(Class<?> type) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	/** 更多, then the favourite row of the toolbar. */
	static void favor(android.app.Activity page) {
		try {
			// onToolbar is invoked by reflection with the title view; the click then goes to the
			// parent of the favor view, the row that holds it.
			page.getClass().getMethod("onToolbar", View.class).invoke(page, page.findViewById(R.id.tvTitle));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((View) menu.getContentView().findViewById(R.id.favor).getParent()).performClick();
	}

	/**
	 * Counts tb_favorite rows for the type and target id in the inner database; in these tests it
	 * is 0 or 1, since favor toggles.
	 */
	static int favorites(Context c, int type, int id) {
		SQLiteDatabase db = new DBManager(c).openInnerDatabase();
		Cursor cur = db.rawQuery("select id from tb_favorite where type=? and target_id=?",
				new String[] { String.valueOf(type), String.valueOf(id) });
		int n = cur.getCount();
		cur.close();
		db.close();
		return n;
	}

	/**
	 * Polls until the title bar tvTitle shows exactly this text, for example 十堰租车(3台).
	 */
	static void waitText(final android.app.Activity a, final String text) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
			}
		});
	}

	static void waitRows(final ListView lv, final int n) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(lv) == n;
			}
		});
	}

	/**
	 * rows(lv) > i is checked first, so the row is only built once it exists.
	 */
	static void waitRow(final ListView lv, final int i, final int id, final String name) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(lv) > i && name.equals(text(row(lv, i), id));
			}
		});
	}

	/**
	 * Compares with the WebView's last loaded URL, so any later load replaces the value being
	 * waited on.
	 */
	static void waitUrl(final WebView web, final String url) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return url.equals(shadowOf(web).getLastLoadedUrl());
			}
		});
	}
}
