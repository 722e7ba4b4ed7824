/*
 * Robolectric tests for sharing a specialty shop page, scanning QR codes through a simulated
 * camera, the train, flight and ad web pages, link handling on the order and article pages, and
 * the payment page's WebView lifecycle. Most checks fetch a page's HTML from the backend with
 * AppRun.http and pull its action: links out with links and link. The links are fed to the
 * screen's WebViewClient through tapLink, and the test then inspects the resulting dialog, toast,
 * started intent or loaded URL. The static helpers read private fields by reflection, click list
 * rows past any headers, pick rows in the filter dialog and build camera frames that hold a QR
 * code.
 */
package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shiyan.gira.android.AppRun.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

import shiyan.gira.android.share.QQShare;
import shiyan.gira.android.share.WXShare;
import shiyan.gira.android.ui.AdsActivity;
import shiyan.gira.android.ui.CommonHtmlClientActivity;
import shiyan.gira.android.ui.CommonWebClientActivity;
import shiyan.gira.android.ui.FavoriteDetailList;
import shiyan.gira.android.ui.FavoriteListActivity;
import shiyan.gira.android.ui.FlyWebActivity;
import shiyan.gira.android.ui.HotelWebDetailActivity;
import shiyan.gira.android.ui.MainActivity;
import shiyan.gira.android.ui.MovieActivity;
import shiyan.gira.android.ui.MovieDetailActivity;
import shiyan.gira.android.ui.NewsWebActivity;
import shiyan.gira.android.ui.PayOrderHtemlClientActivity;
import shiyan.gira.android.ui.ShareSinaActivity;
import shiyan.gira.android.ui.TcActivity;
import shiyan.gira.android.ui.TcWebActivity;
import shiyan.gira.android.ui.TicketLocalWebDetailActivity;
import shiyan.gira.android.ui.TrainWebActivity;
import shiyan.gira.android.ui.UIHelper;
import shiyan.gira.android.ui.YuleActivity;
import shiyan.gira.android.utils.IShopWebClient;
import shiyan.gira.android.widget.qrcode.MipcaActivityCapture;

/** U14 share, U15 scan, U16 train and flight, U17 ad page, CommonHtmlClientActivity links, CommonWebClientActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShareScanWebTest {

	/**
	 * Reads a declared field of the given class by reflection. A null target reads a static field,
	 * which is how the QQShare and WXShare instances are reached below.
	 */
	static Object field(Object target, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/** The action: links of a server page. */
	static List<String> links(String html) {
		List<String> list = new ArrayList<String>();
		// Captures each href value that starts with "action:", up to its closing quote. "&amp;" is
		// unescaped, so href="action:a?x=1&amp;y=2" yields "action:a?x=1&y=2".
		Matcher m = Pattern.compile("href=\"(action:[^\"]*)\"").matcher(html);
		while (m.find()) {
			list.add(m.group(1).replace("&amp;", "&"));
		}
		return list;
	}

	/**
	 * Returns the first link with the prefix. If none has it, the AssertionError lists every link
	 * the page offered.
	 */
	static String link(List<String> links, String prefix) {
		for (String l : links) {
			if (l.startsWith(prefix)) {
				return l;
			}
		}
		throw new AssertionError("no " + prefix + " in " + links);
	}

	static WebView web(Activity a, int id) {
		return (WebView) a.findViewById(id);
	}

	/** A tap on a link of the page, as the screen's WebViewClient gets it. */
	static boolean tapLink(WebView web, String url) {
		// A true result means the client took the link over itself instead of letting the WebView
		// load it.
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	static void tap(View root, String text) {
		// AppRun.find looks a view up by its text; the null check fails with that text as the
		// message.
		View v = AppRun.find(root, text);
		assertNotNull(text, v);
		v.performClick();
	}

	static void clickRow(ListView lv, int i) {
		// Positions count header views, so the row index is shifted by the number of headers. With
		// one header, i = 0 clicks position 1.
		int pos = i + lv.getHeaderViewsCount();
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
	}

	static Intent started(Class<?> type) {
		// Takes the next started intent off Robolectric's queue, so each call consumes one intent,
		// and checks that it targets the given screen.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Picks row pos in the open filter dialog, then 确定. */
	static void pick(int pos) {
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) d.findViewById(R.id.listview);
		// The row position also serves as the id argument; okBtn then confirms the pick.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		d.findViewById(R.id.okBtn).performClick();
	}

	/**
	 * Opens row `row` of the specialty list and starts loading the shop page through its bridge.
	 * It returns once the client has answered with "javascript:loadComplete();", so the shop data
	 * is ready for onPageLoadData.
	 */
	static TcWebActivity shop(TcActivity list, int row) throws Exception {
		clickRow((ListView) list.findViewById(R.id.xListView), row);
		TcWebActivity shop = AppRun.next(TcWebActivity.class);
		final WebView web = web(shop, R.id.webView);
		((IShopWebClient) shadowOf(web).getJavascriptInterface("caller")).onPageStartLoad();
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "javascript:loadComplete();".equals(shadowOf(web).getLastLoadedUrl());
			}
		});
		return shop;
	}

	static void share(Activity shop, String target) throws Exception {
		// The screen is only known as an Activity, so onToolbar (anchored on the title view) and
		// onShare are called by reflection. The share target is then tapped by its text in the
		// share dialog.
		shop.getClass().getMethod("onToolbar", View.class).invoke(shop, shop.findViewById(R.id.tvTitle));
		shop.getClass().getMethod("onShare", View.class).invoke(shop, (View) null);
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), target);
	}

	@Test
	public void shopSharedToEveryTargetAndIntroPageGetsItsJson() throws Exception {
		MainActivity home = AppRun.home();
		// a QQ sign-in made earlier left its token (the QQ stand-in signs nobody in)
		AppConfig.getAppConfig(home).setAccessInfo("qq-token", "qq-openid", System.currentTimeMillis() + 3600000L);
		home.onTc(null);
		final TcActivity list = AppRun.next(TcActivity.class);
		// Waits for more than 20 rows, so the list has loaded before rows 0 and 1 are opened.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) list.findViewById(R.id.xListView)).getCount() > 20;
			}
		});

		String[] names = new String[2];
		// Shop 0 is shared to QQ好友, 微信好友 and 新浪微博, and shop 1 to QQ空间, 微信朋友圈 and 腾讯微博. Each of the
		// six targets is used once.
		for (int i = 0; i < 2; i++) {
			TcWebActivity shop = shop(list, i);
			JSONObject data = new JSONObject(
					((IShopWebClient) shadowOf(web(shop, R.id.webView)).getJavascriptInterface("caller")).onPageLoadData());
			names[i] = data.getString("name");
			// The expected share link is built from the shop's id in the page data.
			String url = "http://www.share-host.example/api/share.php?type=techan_" + data.getString("id");
			share(shop, i == 0 ? "QQ好友" : "QQ空间");
			// QQShare and WXShare keep their instances in static fields, read with a null target;
			// each instance must hold the shop's name and the share link.
			Object qq = field(null, QQShare.class, "mTencentInstance");
			assertEquals(names[i], field(qq, QQShare.class, "mTitle"));
			assertEquals(url, field(qq, QQShare.class, "mUrl"));

			share(shop, i == 0 ? "微信好友" : "微信朋友圈");
			Object wx = field(null, WXShare.class, "wxShareInstance");
			assertEquals(names[i], field(wx, WXShare.class, "mTitle"));
			assertEquals(url, field(wx, WXShare.class, "mUrl"));

			share(shop, i == 0 ? "新浪微博" : "腾讯微博");
			ShareSinaActivity weibo = AppRun.next(ShareSinaActivity.class);
			String page = shadowOf(web(weibo, R.id.webView)).getLastLoadedUrl();
			if (i == 0) {
				// The Sina page gets the title and the link URL-encoded as query parameters; the
				// Tencent page further down has the link appended raw after "url=".
				assertTrue(page, page.startsWith("http://service.weibo.com/share/share.php?"));
				assertTrue(page, page.contains("title=" + URLEncoder.encode(names[0], "utf8")));
				assertTrue(page, page.contains("url=" + URLEncoder.encode(url, "utf8")));
			} else {
				assertTrue(page, page.startsWith("http://share.v.t.qq.com/index.php?c=share&a=index&url=" + url));
			}
			// the share page returning to the shared link ends the share
			assertTrue(tapLink(web(weibo, R.id.webView), url + "&from=weibo"));
			assertTrue(weibo.isFinishing());
			assertEquals(200, shadowOf(weibo).getResultCode());

			if (i == 1) {
				// 商家介绍: the asset page gets the shop's data through the bridge
				((IShopWebClient) shadowOf(web(shop, R.id.webView)).getJavascriptInterface("caller")).onRedirect("", -1);
				CommonWebClientActivity intro = AppRun.next(CommonWebClientActivity.class);
				assertEquals("商家介绍", ((TextView) intro.findViewById(R.id.tvTitle)).getText().toString());
				WebView w = web(intro, R.id.common_webview);
				assertEquals("file:///android_asset/tc_sjjs.html", shadowOf(w).getLastLoadedUrl());
				CommonWebClientActivity.ICommonWebClient caller = (CommonWebClientActivity.ICommonWebClient) shadowOf(w)
						.getJavascriptInterface("caller");
				// After onPageStartLoad and idling, the client must answer with loadComplete.
				// onPageLoadData then returns JSON whose name, tel and address match the shop
				// page's own data.
				caller.onPageStartLoad();
				AppRun.idle(10);
				assertEquals("javascript:loadComplete();", shadowOf(w).getLastLoadedUrl());
				JSONObject json = new JSONObject(caller.onPageLoadData());
				assertEquals(names[1], json.getString("name"));
				assertEquals(data.getString("tel"), json.getString("tel"));
				assertEquals(data.getString("address"), json.getString("address"));
			}
		}
		// The two shops must differ, so the per-shop assertions check different data.
		assertFalse(names[0].equals(names[1]));
	}

	/**
	 * Builds an NV21 preview frame: size*size luma bytes followed by size*size/2 chroma bytes. For
	 * 240 that is 57600 + 28800 = 86400 bytes. Chroma is filled with neutral 128, and each luma
	 * byte is 0 where the QR matrix has a dark module and 255 elsewhere. The UTF-8 hint lets
	 * Chinese text be encoded.
	 */
	static byte[] frame(String text, int size) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		byte[] nv21 = new byte[size * size * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				nv21[y * size + x] = m.get(x, y) ? 0 : (byte) 255;
			}
		}
		return nv21;
	}

	/**
	 * Opens the scanner from the toolbar menu and sets the camera preview to 240x240. That matches
	 * the frames built with frame(..., 240), so the decoder reads them with the right dimensions.
	 */
	static MipcaActivityCapture scan(MainActivity home) throws Exception {
		home.onToolbar(AppRun.find(home.getWindow().getDecorView(), "菜单"));
		home.onScan(null);
		MipcaActivityCapture scan = AppRun.next(MipcaActivityCapture.class);
		Camera camera = (Camera) field(scan, MipcaActivityCapture.class, "camera");
		Camera.Parameters p = camera.getParameters();
		p.setPreviewSize(240, 240);
		camera.setParameters(p);
		return scan;
	}

	/**
	 * Waits until the latest alert dialog is no longer `before`: null for the first scan, the
	 * earlier dialog for a later one.
	 */
	static Dialog waitDialog(final Dialog before) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != before;
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void scannedUrlOpensAfterConfirmAndTextIsShown() throws Exception {
		MainActivity home = AppRun.home();
		MipcaActivityCapture scan = scan(home);
		Camera camera = (Camera) field(scan, MipcaActivityCapture.class, "camera");
		// An all-zero frame holds no code. Once the decoding flag drops back to false, no dialog
		// may have appeared.
		shadowOf(camera).invokePreviewCallback(new byte[240 * 240 * 3 / 2]); // no code in sight
		final MipcaActivityCapture first = scan;
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !(Boolean) field(first, MipcaActivityCapture.class, "decoding");
			}
		});
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		String url = AppRun.BACKEND + "/appapi/gs_android_news.php?id=1";
		// A frame holding a URL asks "是否前往?". Confirming opens CommonHtmlClientActivity with type
		// 0 on that URL and finishes the scanner.
		shadowOf(camera).invokePreviewCallback(frame(url, 240));
		android.app.AlertDialog confirm = (android.app.AlertDialog) waitDialog(null);
		assertEquals(url + "\n是否前往?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(10);
		CommonHtmlClientActivity page = AppRun.next(CommonHtmlClientActivity.class);
		assertEquals(0, page.getIntent().getIntExtra("type", -1));
		assertEquals(url, shadowOf(web(page, R.id.webView)).getLastLoadedUrl());
		assertTrue(scan.isFinishing());

		MipcaActivityCapture again = scan(home);
		// A frame holding plain text just shows the text; its positive button finishes the
		// scanner.
		shadowOf((Camera) field(again, MipcaActivityCapture.class, "camera")).invokePreviewCallback(frame("十堰欢迎您", 240));
		android.app.AlertDialog text = (android.app.AlertDialog) waitDialog(confirm);
		assertEquals("十堰欢迎您", shadowOf(text).getMessage().toString());
		text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(10);
		assertTrue(again.isFinishing());
	}

	@Test
	public void trainFlightAndAdPages() throws Exception {
		MainActivity home = AppRun.home();
		home.onTrain(null);
		TrainWebActivity train = AppRun.next(TrainWebActivity.class);
		assertEquals("火车票", ((TextView) train.findViewById(R.id.tvTitle)).getText().toString());
		String url = shadowOf(web(train, R.id.ads_webview)).getLastLoadedUrl();
		assertEquals(AppRun.BACKEND + "/api/train/index.html", url);
		home.onFly(null);
		FlyWebActivity fly = AppRun.next(FlyWebActivity.class);
		assertEquals("机票", ((TextView) fly.findViewById(R.id.tvTitle)).getText().toString());
		url = shadowOf(web(fly, R.id.ads_webview)).getLastLoadedUrl();
		assertEquals(AppRun.BACKEND + "/api/flight/index.html", url);

		// a text ad of a list opens untitled; its links stay in the ad page
		final AppContext app = (AppContext) home.getApplication();
		// Waits for the specialty ads before the list opens, so the "房县黄酒节" text ad is there to
		// tap.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getListAds("specialty").size() > 0;
			}
		});
		home.onTc(null);
		TcActivity tc = AppRun.next(TcActivity.class);
		tap(tc.getWindow().getDecorView(), "房县黄酒节");
		AdsActivity ad = AppRun.next(AdsActivity.class);
		assertEquals("详细信息", ((TextView) ad.findViewById(R.id.tvTitle)).getText().toString());
		WebView w = web(ad, R.id.ads_webview);
		assertEquals(AppRun.BACKEND + "/appapi/gs_android_news.php?id=7", shadowOf(w).getLastLoadedUrl());
		String next = AppRun.BACKEND + "/appapi/gs_android_news.php?id=9";
		// The ad page's client takes the link over and loads it in the same WebView, which then
		// reports it as its last URL.
		assertTrue(tapLink(w, next));
		assertEquals(next, shadowOf(w).getLastLoadedUrl());
	}

	@Test
	public void hotelAndTicketOrderPagesHandleTheirLinks() throws Exception {
		// Seeds two favourites; their first values show up as the tags "7" and "6" of the views
		// tapped below.
		FavoriteListActivity fav = FavoritesTest.favourites(new Object[][] { { 7, 1, "十堰宾馆" }, { 6, 3, "武当山" } });
		fav.getWindow().getDecorView().findViewWithTag("7").performClick();
		FavoriteDetailList hotels = AppRun.next(FavoriteDetailList.class);
		final ListView lv = (ListView) hotels.findViewById(R.id.xListView);
		// The detail list is filled in the background, so the test waits for its single row before
		// clicking it.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getChildCount() == 1;
			}
		});
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		HotelWebDetailActivity hotel = AppRun.next(HotelWebDetailActivity.class);
		List<String> links = links(http(shadowOf(web(hotel, R.id.webView)).getLastLoadedUrl(), null));

		// a room page: call and order
		assertTrue(tapLink(web(hotel, R.id.webView), link(links, "action:room:")));
		CommonHtmlClientActivity room = AppRun.next(CommonHtmlClientActivity.class);
		WebView roomWeb = web(room, R.id.webView);
		List<String> roomLinks = links(http(shadowOf(roomWeb).getLastLoadedUrl(), null));
		assertTrue(tapLink(roomWeb, link(roomLinks, "action:call:")));
		// A call link shows an alert with the number on its own line, surrounded by newlines.
		assertEquals("\n0719-8600111\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(tapLink(roomWeb, link(roomLinks, "action:order:")));
		CommonHtmlClientActivity order = AppRun.next(CommonHtmlClientActivity.class);
		WebView orderWeb = web(order, R.id.webView);
		String orderUrl = shadowOf(orderWeb).getLastLoadedUrl();
		List<String> orderLinks = links(http(orderUrl, null));

		assertTrue(tapLink(orderWeb, link(orderLinks, "action:selectroom")));
		// Row 2 of the room filter must come back to the page as resetRoom('',2,'3间'), and row 1
		// of the time filter as resetTime('20:00',3).
		pick(2);
		assertEquals("javascript:resetRoom('',2,'3间');", shadowOf(orderWeb).getLastLoadedUrl());
		assertTrue(tapLink(orderWeb, link(orderLinks, "action:selecttime")));
		pick(1);
		assertEquals("javascript:resetTime('20:00',3);", shadowOf(orderWeb).getLastLoadedUrl());
		// The message after "action:uialert:" is URL-encoded; the client decodes it and shows it
		// as a toast.
		assertTrue(tapLink(orderWeb, "action:uialert:" + URLEncoder.encode("请填写入住人和手机号", "UTF-8")));
		assertEquals("请填写入住人和手机号", ShadowToast.getTextOfLatestToast());
		// "action:alert:1:" shows the loading dialog with the decoded text. The dialog must be
		// closed after AppRun.idle(2100).
		assertTrue(tapLink(orderWeb, "action:alert:1:" + URLEncoder.encode("请稍候", "UTF-8")));
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals("请稍候", ((TextView) alert.findViewById(R.id.loading_text)).getText().toString());
		AppRun.idle(2100);
		assertFalse(alert.isShowing());

		// a local scenic spot's order page: travel date and alert
		fav.getWindow().getDecorView().findViewWithTag("6").performClick();
		FavoriteDetailList spots = AppRun.next(FavoriteDetailList.class);
		final ListView sl = (ListView) spots.findViewById(R.id.xListView);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sl.getChildCount() == 1;
			}
		});
		sl.performItemClick(sl.getChildAt(0), 0, 0);
		TicketLocalWebDetailActivity spot = AppRun.next(TicketLocalWebDetailActivity.class);
		// The detail-order link opens the order page with a type extra of 2.
		assertTrue(tapLink(web(spot, R.id.webView), "action:detail-order:3:1:11"));
		CommonHtmlClientActivity ticket = AppRun.next(CommonHtmlClientActivity.class);
		assertEquals(2, ticket.getIntent().getIntExtra("type", 0));
		WebView tw = web(ticket, R.id.webView);
		assertTrue(tapLink(tw, link(links(http(shadowOf(tw).getLastLoadedUrl(), null)), "action:selecttime")));
		pick(1);
		// Row 1 of the date filter is taken as tomorrow, formatted with the default DateFormat
		// date instance, so the expected value is computed the same way.
		java.util.Calendar tomorrow = java.util.Calendar.getInstance();
		tomorrow.add(java.util.Calendar.DATE, 1);
		assertEquals("javascript:resetTime('" + java.text.DateFormat.getDateInstance().format(tomorrow.getTime()) + "');",
				shadowOf(tw).getLastLoadedUrl());
		assertTrue(tapLink(tw, "action:alert:1:" + URLEncoder.encode("请填写出行日期", "UTF-8")));
		assertEquals("请填写出行日期",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.loading_text)).getText().toString());
		assertTrue(tapLink(tw, "action:htmldetail:12:" + URLEncoder.encode("武当山游记", "UTF-8") + ":www.example.org/a.jpg"));
		Intent article = started(NewsWebActivity.class);
		assertEquals(12, article.getIntExtra("news_id", 0));
		assertEquals(4, article.getIntExtra("news_type", 0));
		assertEquals("武当山游记", article.getStringExtra("title"));
		assertEquals("http://www.example.org/a.jpg", article.getStringExtra("image"));
	}

	@Test
	public void introListLinkOpensArticle() throws Exception {
		MainActivity home = AppRun.home();
		String list = AppRun.BACKEND + "/api/inshiyan_list.php?type=jingqu";
		// Opens the list page with type 4. A detail link splits on ":" into action, htmldetail, id
		// and the encoded title, so parts[2] is the id and parts[3] decodes to the title. Links
		// from this page start the article with news_type 5.
		UIHelper.showCommonHtml(home, list, 4); // as the album's banner does
		CommonHtmlClientActivity page = AppRun.next(CommonHtmlClientActivity.class);
		WebView w = web(page, R.id.webView);
		String detail = link(links(http(list, null)), "action:htmldetail:");
		String[] parts = detail.split(":");
		assertTrue(tapLink(w, detail));
		Intent article = started(NewsWebActivity.class);
		assertEquals(Integer.parseInt(parts[2]), article.getIntExtra("news_id", 0));
		assertEquals(5, article.getIntExtra("news_type", 0));
		assertEquals(java.net.URLDecoder.decode(parts[3], "UTF-8"), article.getStringExtra("title"));
		assertTrue(article.getStringExtra("image").startsWith("http://"));
		// This page type does not handle "action:selecttime", so the client returns false.
		assertFalse(tapLink(w, "action:selecttime")); // not a link of this page type
	}

	@Test
	public void ticketPaymentPageWebViewFollowsTheScreen() throws Exception {
		MainActivity home = AppRun.home();
		home.onYule(null);
		YuleActivity yule = AppRun.next(YuleActivity.class);
		yule.onStart(yule.getWindow().getDecorView().findViewWithTag("4"));
		MovieActivity movies = AppRun.next(MovieActivity.class);
		final ListView lv = (ListView) movies.findViewById(R.id.xListView);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getCount() > 0;
			}
		});
		clickRow(lv, 0);
		final MovieDetailActivity movie = AppRun.next(MovieDetailActivity.class);
		// The booking button gets its listener only once the movie details have loaded, so the
		// test waits for it before clicking.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return movie.findViewById(R.id.book_btn).hasOnClickListeners();
			}
		});
		movie.findViewById(R.id.book_btn).performClick();
		Intent pay = started(PayOrderHtemlClientActivity.class);
		// The started intent is replayed through Robolectric.buildActivity so the screen's
		// lifecycle can be driven. Its URL must carry the goods id and the URL-encoded goods name
		// from the extras. The WebView must have been resumed by setup and paused only after
		// c.pause().
		ActivityController<PayOrderHtemlClientActivity> c = Robolectric.buildActivity(PayOrderHtemlClientActivity.class, pay)
				.setup();
		WebView w = web(c.get(), R.id.webView);
		assertTrue(shadowOf(w).getLastLoadedUrl().contains("&goods_id=" + pay.getStringExtra("goodsid") + "&"));
		assertTrue(shadowOf(w).getLastLoadedUrl().contains("&goodsname=" + URLEncoder.encode(pay.getStringExtra("goodsname"), "UTF-8") + "&"));
		assertTrue(shadowOf(w).wasOnResumeCalled());
		assertFalse(shadowOf(w).wasOnPauseCalled());
		c.pause();
		assertTrue(shadowOf(w).wasOnPauseCalled());
	}
}
