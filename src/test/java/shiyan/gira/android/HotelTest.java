/*
 * Drives the hotel screens under Robolectric against the test backend, from the search form
 * through the result list to a hotel's web page, its rooms, an order and its payment. Each test
 * starts from AppRun.home() and moves forward by tapping labelled views. A started screen is taken
 * with AppRun.next, or with TicketTest.started when only its Intent is checked. Web pages are
 * tested without a browser: the page HTML is fetched with AppRun.http, its action links are pulled
 * out, and each link is handed to the screen's WebViewClient as if tapped. Tests that strip
 * records from TestBackend.store() put them back in a finally block, so later tests see the same
 * seed.
 */
package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shiyan.gira.android.AppRun.http;
import static shiyan.gira.android.ShareScanWebTest.links;
import static shiyan.gira.android.TicketTest.chooseCity;
import static shiyan.gira.android.TicketTest.choose;
import static shiyan.gira.android.TicketTest.click;
import static shiyan.gira.android.TicketTest.column;
import static shiyan.gira.android.TicketTest.field;
import static shiyan.gira.android.TicketTest.fixAt;
import static shiyan.gira.android.TicketTest.loadMoreButton;
import static shiyan.gira.android.TicketTest.started;
import static shiyan.gira.android.TicketTest.tap;
import static shiyan.gira.android.TicketTest.text;
import static shiyan.gira.android.TicketTest.waitLoaded;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shiyan.gira.android.ui.CommonHtmlClientActivity;
import shiyan.gira.android.ui.GalleryActivity;
import shiyan.gira.android.ui.HotelActivity;
import shiyan.gira.android.ui.HotelListActivity;
import shiyan.gira.android.ui.HotelWebDetailActivity;
import shiyan.gira.android.ui.MainActivity;
import shiyan.gira.android.ui.UserLoginActivity;

/** Hotels: search form (H1), list (H2), hotel page with its rooms, order and payment (H3). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TicketTest.CityGeocoder.class)
public class HotelTest {

	@Test
	public void hotelFormLocatesPicksStayDatesAndPrice() throws Exception {
		tap(AppRun.home(), "酒店");
		final HotelActivity form = AppRun.next(HotelActivity.class);
		// With no city chosen yet, a search must stop at a toast instead of starting the list.
		tap(form, "查询");
		assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());

		AppRun.waitFor(() -> field(form, "geo") != null);
		fixAt(30.58, 114.27, "武汉市");
		tap(form, "定位");
		AppRun.idle(100);
		assertEquals("武汉市", text(form, R.id.search_city));
		// a fix without a city is a failed one: the city found before stays
		fixAt(32.6292, 110.798, null);
		tap(form, "定位");
		AppRun.idle(100);
		assertEquals("武汉市", text(form, R.id.search_city));

		parent(form.findViewById(R.id.search_arr)).performClick();
		pickStay(2, 4);
		// Dates are shown in the default date format but sent in the intent as MM/dd/yyyy, so the
		// same days appear in both forms below.
		DateFormat shown = DateFormat.getDateInstance();
		assertEquals(shown.format(day(2)), text(form, R.id.search_arr));
		assertEquals(shown.format(day(4)), text(form, R.id.search_leave));
		parent(form.findViewById(R.id.search_price)).performClick();
		choose(2);
		assertEquals("150-300元", text(form, R.id.search_price));
		((EditText) form.findViewById(R.id.search_keywords)).setText("江景");
		tap(form, "查询");
		// The list gets the located city's id and name, the two picked days as mdy strings, and
		// the price band as "low,high" rather than the shown "150-300元". isLocated is true because
		// the city came from the fix.
		Intent search = started(HotelListActivity.class);
		assertEquals("1801", search.getStringExtra("city_id"));
		assertEquals("武汉市", search.getStringExtra("city_name"));
		assertEquals(mdy(2), search.getStringExtra("arr_date"));
		assertEquals(mdy(4), search.getStringExtra("leave_date"));
		assertEquals("150,300", search.getStringExtra("price"));
		assertEquals("江景", search.getStringExtra("keywords"));
		assertTrue(search.getBooleanExtra("isLocated", false));

		// Picking a city from the list replaces the located one, and isLocated is then sent as
		// false.
		chooseCity(form, parent(form.findViewById(R.id.search_city)), 1, "十堰");
		tap(form, "查询");
		search = started(HotelListActivity.class);
		assertEquals("1807", search.getStringExtra("city_id"));
		assertEquals("十堰", search.getStringExtra("city_name"));
		assertFalse(search.getBooleanExtra("isLocated", true));
	}

	@Test
	public void hotelListFiltersByZonePriceStarSortsAndPages() throws Exception {
		// 十堰 has 14 hotels: the first page holds 10, one load more brings the other 4, and then
		// the button is relabelled and no longer clickable.
		final HotelListActivity list = hotelList(AppRun.home());
		ListView lv = (ListView) list.findViewById(R.id.xListView);
		assertEquals("十堰(14家)", text(list, R.id.tvTitle));
		assertEquals(10, column(lv, R.id.listitem_hotel_title).size());
		assertEquals("显示下10条", loadMoreButton(lv).getText().toString());
		loadMoreButton(lv).performClick();
		waitLoaded();
		assertEquals(14, column(lv, R.id.listitem_hotel_title).size());
		assertEquals("已显示全部", loadMoreButton(lv).getText().toString());
		assertFalse(loadMoreButton(lv).isClickable());

		// The zone menu is filled from listPlaceName, so the test waits for that list to be
		// non-empty before tapping 区域.
		AppRun.waitFor(() -> !((List<?>) field(list, "listPlaceName")).isEmpty());
		tap(list, "区域");
		assertEquals("茅箭区", choose(1));
		waitLoaded();
		assertEquals("十堰(4家)", text(list, R.id.tvTitle));
		assertEquals(Arrays.asList("十堰宾馆", "茅箭快捷酒店", "十堰东站酒店", "人民广场假日酒店"),
				column(lv, R.id.listitem_hotel_title));
		// Sorting by lowest price reorders the four hotels of the zone, and the price column rises
		// 128, 208, 368, 528.
		tap(list, "排序");
		assertEquals("价格最低", choose(3));
		waitLoaded();
		assertEquals(Arrays.asList("128", "208", "368", "528"), column(lv, R.id.listitem_hotel_price));
		tap(list, "星级");
		assertEquals("经济型", choose(4));
		waitLoaded();
		assertEquals(Arrays.asList("茅箭快捷酒店"), column(lv, R.id.listitem_hotel_title));
		// The star filter is reset to its first choice before the price filter, so only the zone
		// and the price band narrow the list to one hotel.
		tap(list, "星级");
		choose(0);
		waitLoaded();
		tap(list, "价格");
		choose(2);
		waitLoaded();
		assertEquals(Arrays.asList("十堰东站酒店"), column(lv, R.id.listitem_hotel_title));
		// a reload that fails closes its loading dialog and keeps the list
		JsonElement all = TestBackend.store().seed.remove("hotels");
		try {
			tap(list, "价格");
			choose(1);
			waitLoaded();
		} finally {
			TestBackend.store().seed.add("hotels", all);
		}
		assertEquals(Arrays.asList("十堰东站酒店"), column(lv, R.id.listitem_hotel_title));

		// The stay is today to tomorrow because this list was opened without picking dates; the
		// hotel's id, name and image url come from the tapped row.
		click(lv, 0);
		Intent detail = started(HotelWebDetailActivity.class);
		assertEquals(8, detail.getIntExtra("hotel_id", 0));
		assertEquals(mdy(0), detail.getStringExtra("start"));
		assertEquals(mdy(1), detail.getStringExtra("end"));
		assertEquals("十堰东站酒店", detail.getStringExtra("title"));
		assertEquals(AppRun.BACKEND + "/img/hotel8.png", detail.getStringExtra("image"));
	}

	@Test
	public void rowReusedForAHotelWithoutScoreOrPhotoShowsNoneOfTheHotelBefore() throws Exception {
		// Hotel 2, the second row, loses its score and its photo.
		JsonObject plain = TestBackend.store().find("hotels", "id", "2");
		JsonElement score = plain.remove("score"), thumb = plain.remove("thumb");
		try {
			ListView lv = (ListView) hotelList(AppRun.home()).findViewById(R.id.xListView);
			// Adapter positions count the list's headers, so the first hotel sits at the header
			// count.
			int first = lv.getHeaderViewsCount();
			View row = lv.getAdapter().getView(first, null, lv);
			final ImageView image = (ImageView) row.findViewById(R.id.listitem_hotel_image);
			// The first row's photo arrives later, so the test polls until the ImageView holds a
			// bitmap 160 pixels wide.
			AppRun.waitFor(() -> bitmap(image).getWidth() == 160);
			Bitmap photo = bitmap(image);
			assertEquals("4.6  好评", text(row, R.id.listitem_hotel_good));

			// Passing the first row as the convert view makes the adapter reuse it for hotel 2, so
			// any score or photo of hotel 1 that the adapter did not reset would still show.
			assertSame(row, lv.getAdapter().getView(first + 1, row, lv));
			assertEquals("武当山国际酒店", text(row, R.id.listitem_hotel_title));
			assertEquals("", text(row, R.id.listitem_hotel_good));
			assertNotSame(photo, bitmap(image));
		} finally {
			plain.add("score", score);
			plain.add("thumb", thumb);
		}
	}

	/**
	 * Casts the drawable, so a BitmapDrawable must already be set on the view.
	 */
	static Bitmap bitmap(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	@Test
	public void hotelPageActionsRoomsReselectOrderAndPay() throws Exception {
		MainActivity home = AppRun.home();
		UserLoginActivity login = AccountTest.openLogin(home);
		AccountTest.logIn(login, "13800000000", "123456");
		StartHomeTest.waitFinishing(login);
		click((ListView) hotelList(home).findViewById(R.id.xListView), 0);
		HotelWebDetailActivity page = AppRun.next(HotelWebDetailActivity.class);
		WebView web = (WebView) page.findViewById(R.id.webView);
		// The hotel page url carries the default stay, today and tomorrow in MM/dd/yyyy, as start
		// and end.
		String stay = "start=" + mdy(0) + "&end=" + mdy(1);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(AppRun.BACKEND + "/api/hotel/detail/00000001.html?" + stay, url);
		// Links are read from the HTML that the backend serves for that url, not from the WebView,
		// which Robolectric does not render.
		List<String> links = links(http(url, null));
		String base = AppRun.BACKEND + "/api/hotel/";

		follow(web, first(links, "action:call:"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("0719-8600111"));
		follow(web, first(links, "action:map:"));
		assertTrue(page(base + "map/1.html").contains("<h2>十堰宾馆 地图"));
		follow(web, first(links, "action:info:"));
		assertTrue(page(base + "info/1.html").contains("<h2>十堰宾馆 简介"));
		follow(web, first(links, "action:photo:"));
		Intent gallery = started(GalleryActivity.class);
		// The gallery gets type 6 and one string of photo urls joined by "|", three of them here.
		assertEquals(6, gallery.getIntExtra("gallery_type", 0));
		assertEquals(3, gallery.getStringExtra("urls").split("\\|").length);

		follow(web, first(links, "action:selectdate:"));
		pickStay(3, 5);
		// After a new stay is picked, the screen passes the dates to the page's reselect function.
		// stay itself is unchanged, so the room and order urls below still use today and tomorrow.
		assertEquals("javascript:reselect('" + mdy(3) + "','" + mdy(5) + "');", shadowOf(web).getLastLoadedUrl());

		follow(web, first(links, "action:room:"));
		String roomUrl = base + "detail/00000001/1/1.html?" + stay;
		// The room screen is built by hand from the started Intent, because Robolectric records a
		// started activity but does not create it.
		WebView roomWeb = screen(opened(roomUrl));
		String roomPage = http(roomUrl, null);
		assertTrue(roomPage.contains("<h2>十堰宾馆 标准间"));
		follow(roomWeb, first(links(roomPage), "action:order:"));
		// An order followed from the room page opens detail/1, while the hotel page's own order
		// link below uses the padded id 00000001.
		String order = base + "detail/1/order.html?h=1&p=1&r=1&" + stay + "&price=368";
		assertTrue(page(order).contains("提交订单"));

		follow(web, first(links, "action:order:"));
		order = base + "detail/00000001/order.html?h=1&p=1&r=1&" + stay + "&price=368";
		WebView orderWeb = screen(opened(order));
		String post = base + "detail/00000001/order.html";
		// The dates are URL-encoded because MM/dd/yyyy holds slashes, which become %2F; keep is
		// sent empty.
		String form = "h=1&p=1&r=1&price=368&keep=&start=" + enc(mdy(0)) + "&end=" + enc(mdy(1));
		// Posting with an empty name and phone returns a page whose uialert link, once followed,
		// toasts the missing-field message.
		follow(orderWeb, first(links(http(post, form + "&name=&phone=")), "action:uialert:"));
		assertEquals("请填写入住人和手机号", ShadowToast.getTextOfLatestToast());
		String placed = http(post, form + "&name=" + enc("张三") + "&phone=13800000000");
		// A placed order's page holds a link action:pay:1:<order id>:368. Group 1 captures the
		// order id used for the message url and for the orders record.
		Matcher pay = Pattern.compile("action:pay:1:(\\d+):368").matcher(placed);
		assertTrue(placed, pay.find());
		follow(orderWeb, pay.group());
		String message = base + "detail/1/message.html?orderid=" + pay.group(1) + "&price=368";
		WebView payWeb = screen(opened(message));
		// the billing stand-in answers unpaid until the test pays the order; done then earns task 14
		TestBackend.store().find("orders", "id", pay.group(1)).addProperty("paid", 1);
		// The done link goes straight to the pay screen's client without asserting the return
		// value; the wait then polls until the tasks table holds a record for task 14.
		shadowOf(payWeb).getWebViewClient().shouldOverrideUrlLoading(payWeb, first(links(http(message, null)), "action:done:"));
		AppRun.waitFor(() -> TestBackend.store().find("tasks", "task", "14") != null);
	}

	// ---- helpers

	static HotelListActivity hotelList(MainActivity home) {
		// Opens the form, picks 十堰 as the second city, searches, and waits until the title ends
		// with "家)", as in 十堰(14家), once the count is in.
		tap(home, "酒店");
		HotelActivity form = AppRun.next(HotelActivity.class);
		chooseCity(form, parent(form.findViewById(R.id.search_city)), 1, "十堰");
		tap(form, "查询");
		final HotelListActivity list = AppRun.next(HotelListActivity.class);
		AppRun.waitFor(() -> text(list, R.id.tvTitle).endsWith("家)"));
		return list;
	}

	static View parent(View v) {
		// Tests click a form field's parent, the row that holds it, to open that field's picker.
		return (View) v.getParent();
	}

	static Date day(int days) {
		// The time fields are zeroed before days are added, so the Date equals a calendar cell's
		// tag when withTag compares with equals, to the millisecond. For example, day(2) is
		// midnight two days after today.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, days);
		return c.getTime();
	}

	static String mdy(int days) {
		// Formats the day as a two-digit month, a two-digit day and a four-digit year, the form
		// the screens put in intents and urls.
		return new SimpleDateFormat("MM/dd/yyyy").format(day(days));
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Taps the two days in the open calendar dialog, then OK. */
	static void pickStay(int from, int to) {
		Dialog d = ShadowDialog.getLatestDialog();
		View calendar = d.findViewById(R.id.calendar_view);
		withTag(calendar, day(from)).performClick();
		withTag(calendar, day(to)).performClick();
		d.findViewById(R.id.okBtn).performClick();
	}

	static View withTag(View v, Object tag) {
		// Depth-first search that checks a view before its children and returns the first view
		// with an equal tag, or null if none matches.
		if (tag.equals(v.getTag())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withTag(((ViewGroup) v).getChildAt(i), tag);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String first(List<String> links, String prefix) {
		for (String link : links) {
			if (link.startsWith(prefix)) {
				return link;
			}
		}
		// A missing prefix fails the test, with the whole link list in the message.
		throw new AssertionError("no " + prefix + " in " + links);
	}

	/** A tap on a link of the page: the screen's WebViewClient must catch it. */
	static void follow(WebView web, String link) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(link, client.shouldOverrideUrlLoading(web, link));
	}

	/** The CommonHtmlClientActivity (type 1) the last tap started, checked against url. */
	static Intent opened(String url) {
		Intent next = started(CommonHtmlClientActivity.class);
		// The started url is compared after "/api/hotel//" is folded into one slash, so a url
		// built with a doubled slash still matches.
		assertEquals(url, next.getStringExtra("url").replace("/api/hotel//", "/api/hotel/"));
		assertEquals(1, next.getIntExtra("type", 0));
		return next;
	}

	/** The server page the last tap opened. */
	static String page(String url) throws Exception {
		opened(url);
		// The same url is fetched so the test can check the HTML the opened screen would show.
		return http(url, null);
	}

	static WebView screen(Intent intent) {
		// Creates the screen from the Intent through setup(). It then checks that the WebView
		// loaded the Intent's url exactly, without the slash folding that opened applies.
		CommonHtmlClientActivity a = Robolectric.buildActivity(CommonHtmlClientActivity.class, intent).setup().get();
		WebView web = (WebView) a.findViewById(R.id.webView);
		assertEquals(intent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
		return web;
	}
}
