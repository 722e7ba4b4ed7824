/*
 * Tests the tour-line screens under Robolectric: the list with its tabs, place filter, search and
 * load more, then a line's web page with its sub pages, gallery, phone call, reviews, favourites
 * and sharing. Rows and titles are read from the adapter wrapped inside the list's
 * HeaderViewListAdapter, so header and footer views are left out. Web screens are driven through
 * the JavaScript interface named "caller": a test starts the load, waits until
 * javascript:loadComplete(); is loaded, then parses onPageLoadData as JSON. Favourites are checked
 * by counting rows of tb_favorite in the app's inner database.
 */
package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shiyan.gira.android.TicketTest.tap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import shiyan.gira.android.ui.AdsActivity;
import shiyan.gira.android.ui.CommentFormActivity;
import shiyan.gira.android.ui.CommentListActivity;
import shiyan.gira.android.ui.CommonWebClientActivity;
import shiyan.gira.android.ui.GalleryActivity;
import shiyan.gira.android.ui.LineListPicActivity;
import shiyan.gira.android.ui.LineWebActivity;
import shiyan.gira.android.ui.MainActivity;
import shiyan.gira.android.ui.SearchActivity;
import shiyan.gira.android.ui.ShareSinaActivity;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.IShopWebClient;

/** L1 tour lines by tab, place, search and load more; L2 a line's page, its sub pages and tools. */
@RunWith(RobolectricTestRunner.class)
public class LineTest {

	/** Home → 线路 once the home screen has its ads: the nearby tab's first page. */
	static LineListPicActivity lines() {
		MainActivity home = AppRun.home();
		final AppContext app = (AppContext) home.getApplication();
		// The line ads are waited for first because the list's first adapter item shows a text ad
		// taken from them, which one test taps.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !app.getListAds("line").isEmpty();
			}
		});
		home.onLine(null);
		LineListPicActivity a = AppRun.next(LineListPicActivity.class);
		// The nearby tab opens first, and its header reporting 12 lines marks the first page as
		// loaded.
		waitHeader(a, "周边线路(12条)");
		return a;
	}

	static void waitHeader(final LineListPicActivity a, final String text) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The header is compared exactly, so waiting for the header already on screen
				// returns at once; one test clears the header first for that reason.
				return text.equals(text(a.findViewById(R.id.tvTitle)));
			}
		});
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static ListView list(LineListPicActivity a) {
		return (ListView) a.findViewById(R.id.xListView);
	}

	/** The line rows as drawn by the list's adapter. */
	static List<View> rows(LineListPicActivity a) {
		ListView lv = list(a);
		// Each row is drawn afresh with a null convert view, so the views inside the ListView are
		// left untouched.
		ListAdapter rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		List<View> l = new ArrayList<View>();
		for (int i = 0; i < rows.getCount(); i++) {
			l.add(rows.getView(i, null, lv));
		}
		return l;
	}

	static List<String> titles(LineListPicActivity a) {
		List<String> l = new ArrayList<String>();
		for (View row : rows(a)) {
			l.add(text(row.findViewById(R.id.listitem_title)));
		}
		return l;
	}

	static View row(LineListPicActivity a, String title) {
		for (View row : rows(a)) {
			if (title.equals(text(row.findViewById(R.id.listitem_title)))) {
				return row;
			}
		}
		throw new AssertionError("no row " + title);
	}

	static void tapRow(LineListPicActivity a, String title) {
		ListView lv = list(a);
		// The drawn row for title is passed as the clicked view, while the position is always the
		// header count, the first data row, and the id is 0.
		lv.performItemClick(row(a, title), lv.getHeaderViewsCount(), 0);
	}

	/** sx_btn, then a place of the filter dialog (null: none) and 确定. */
	static void filter(LineListPicActivity a, String place) {
		// Every item whose text equals place is clicked, not only the first. With place null no
		// item is clicked, and OK applies the dialog as it stands.
		a.findViewById(R.id.sx_btn).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		if (place != null) {
			ListView lv = (ListView) d.findViewById(R.id.listview);
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				View item = lv.getAdapter().getView(i, null, lv);
				if (place.equals(text(item.findViewById(R.id.listview_filter_item)))) {
					lv.performItemClick(item, i, i);
				}
			}
		}
		d.findViewById(R.id.okBtn).performClick();
	}

	static Intent started() {
		// Peeks at the next started Intent without removing it; null means nothing was started.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	static void waitJs(final WebView wv) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "javascript:loadComplete();".equals(shadowOf(wv).getLastLoadedUrl());
			}
		});
	}

	/** The line page of the first nearby line, loaded as its page asks. */
	static LineWebActivity linePage() {
		LineListPicActivity a = lines();
		tapRow(a, "武当山两日游");
		return load(AppRun.next(LineWebActivity.class));
	}

	static LineWebActivity load(LineWebActivity page) {
		WebView wv = (WebView) page.findViewById(R.id.webView);
		assertEquals("file:///android_asset/xianlu_detail.html", shadowOf(wv).getLastLoadedUrl());
		// Asserts the detail asset, then starts the page's load by hand and waits for the
		// completion script.
		caller(page).onPageStartLoad();
		waitJs(wv);
		return page;
	}

	static IShopWebClient caller(LineWebActivity page) {
		return (IShopWebClient) shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("caller");
	}

	/** The sub page a redirect opens: its title, page and the JSON it reads. */
	static JSONObject subPage(LineWebActivity page, int type, String title, String asset) throws Exception {
		// onRedirect with an empty first argument and a type opens a CommonWebClientActivity; each
		// type has its own title and asset, checked here before the load runs.
		caller(page).onRedirect("", type);
		CommonWebClientActivity sub = AppRun.next(CommonWebClientActivity.class);
		assertEquals(title, text(sub.findViewById(R.id.tvTitle)));
		WebView wv = (WebView) sub.findViewById(R.id.common_webview);
		assertEquals("file:///android_asset/" + asset, shadowOf(wv).getLastLoadedUrl());
		CommonWebClientActivity.ICommonWebClient c = (CommonWebClientActivity.ICommonWebClient) shadowOf(wv)
				.getJavascriptInterface("caller");
		c.onPageStartLoad();
		waitJs(wv);
		return new JSONObject(c.onPageLoadData());
	}

	static PopupMenu toolbar(LineWebActivity page) {
		tap(page.getWindow().getDecorView(), "更多");
		// The menu is the application's latest popup window, opened by tapping the view labelled
		// 更多 in the page's window.
		return new PopupMenu(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
	}

	static class PopupMenu {
		final View view;

		PopupMenu(View view) {
			this.view = view;
		}

		String favorIcon() {
			ImageView icon = (ImageView) view.findViewById(R.id.favor);
			// Returns the resource entry name the favourite icon was created from, such as
			// toolbar_unfavor, so the two states can be told apart.
			return icon.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	static int favorites(String where) {
		SQLiteDatabase db = new DBManager(RuntimeEnvironment.getApplication()).openInnerDatabase();
		try {
			// The where clause is pasted into the query as given. The cursor is closed, and then
			// the database is closed in finally.
			Cursor c = db.rawQuery("select id from tb_favorite where " + where, null);
			int n = c.getCount();
			c.close();
			return n;
		} finally {
			db.close();
		}
	}

	@Test
	public void linesByTabPlaceSearchAndLoadMore() {
		final LineListPicActivity a = lines();
		// first page of 10, the text ad above it
		assertEquals(10, titles(a).size());
		assertEquals("武当山两日游", titles(a).get(0));
		// The load-more button names the lines left: 12 in all minus the 10 shown.
		TextView more = (TextView) a.findViewById(R.id.load_more_btn);
		assertEquals("显示剩下的2条", text(more));
		View row = row(a, "房县古城两日游");
		assertEquals("二日游", text(row.findViewById(R.id.listitem_days)));
		assertEquals("￥398", text(row.findViewById(R.id.listitem_price)));
		assertEquals("车城旅行社", text(row.findViewById(R.id.listitem_lxs)));
		assertEquals("07月01日开团", text(row.findViewById(R.id.listitem_stime)));
		// A line still open shows the time left, while one past its end shows 已过期.
		assertTrue(text(row.findViewById(R.id.listitem_etime)).startsWith("还剩"));
		assertEquals("已过期", text(row(a, "上津古城两日游").findViewById(R.id.listitem_etime)));
		// Item 0 of the ListView's own adapter is the ad header, not a line; tapping its text
		// opens the ad whose url holds id=1.
		tap(list(a).getAdapter().getView(0, null, list(a)), "武当山两日游特价");
		assertTrue(AppRun.next(AdsActivity.class).getIntent().getStringExtra("ads_url").contains("id=1"));

		// load more: the last page
		more.performClick();
		// The rows are polled until the second page has joined: 10 plus 2.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(a).size() == 12;
			}
		});
		assertEquals("郧阳岛温泉两日游", titles(a).get(11));
		assertEquals("已显示全部", text(more));
		assertFalse(more.isClickable());

		// a row opens its line
		tapRow(a, "太极湖游船一日游");
		assertEquals(4, AppRun.next(LineWebActivity.class).getIntent().getIntExtra("line_id", 0));

		// domestic tab, then a place
		a.findViewById(R.id.jny_btn).performClick();
		// The domestic tab has 4 lines, all on one page, so load more shows 已显示全部 at once.
		waitHeader(a, "境内线路(4条)");
		assertEquals("北京五日游", titles(a).get(0));
		assertEquals("已显示全部", text(more));
		filter(a, "西安");
		waitHeader(a, "西安(1条)");
		assertEquals("[西安兵马俑三日游]", titles(a).toString());

		// abroad tab clears the place
		a.findViewById(R.id.jwy_btn).performClick();
		waitHeader(a, "境外线路(2条)");

		// search on the nearby tab
		a.findViewById(R.id.zby_btn).performClick();
		waitHeader(a, "周边线路(12条)");
		// onSearch opens SearchActivity with search_type 5, and the IME search action finishes it.
		// Its result is handed back with receiveResult because Robolectric does not deliver it.
		a.onSearch(null);
		SearchActivity search = AppRun.next(SearchActivity.class);
		assertEquals(5, search.getIntent().getIntExtra("search_type", 0));
		EditText kw = (EditText) search.findViewById(R.id.search_keywords);
		kw.setText("古城");
		kw.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(search.isFinishing());
		shadowOf(a).receiveResult(search.getIntent(), shadowOf(search).getResultCode(),
				shadowOf(search).getResultIntent());
		waitHeader(a, "周边线路(2条)");
		assertEquals("[房县古城两日游, 上津古城两日游]", titles(a).toString());
	}

	@Test
	public void placeChosenInAnotherTabDoesNotStayInTheFilter() {
		final LineListPicActivity a = lines();
		filter(a, "古镇人文");
		waitHeader(a, "古镇人文(3条)");
		a.findViewById(R.id.jny_btn).performClick();
		waitHeader(a, "境内线路(4条)");
		filter(a, "北京");
		waitHeader(a, "北京(1条)");
		// back on nearby, the filter shows 全部 again: OK keeps every nearby line
		a.findViewById(R.id.zby_btn).performClick();
		waitHeader(a, "周边线路(12条)");
		((TextView) a.findViewById(R.id.tvTitle)).setText("");
		filter(a, null);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(a.findViewById(R.id.tvTitle)).length() > 0;
			}
		});
		assertEquals("周边线路(12条)", text(a.findViewById(R.id.tvTitle)));
	}

	@Test
	public void tabLeftBeforeItsLinesAreShownDoesNotListThem() throws Exception {
		LineListPicActivity a = lines();
		a.findViewById(R.id.jny_btn).performClick();
		// joinLoads lets the domestic answer sit queued on the main looper, and the abroad tab is
		// then chosen before that answer runs.
		joinLoads();
		// the domestic lines have come, but the abroad tab is chosen before they are shown
		a.findViewById(R.id.jwy_btn).performClick();
		joinLoads();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Main-looper tasks are run one at a time, and the domestic line must be absent after
		// every one of them.
		while (!main.isIdle()) {
			main.runOneTask();
			assertFalse(titles(a).contains("北京五日游"));
		}
		assertEquals("境外线路(2条)", text(a.findViewById(R.id.tvTitle)));
	}

	/** Waits for the list's loads to post their answers, without taking them. */
	static void joinLoads() throws InterruptedException {
		// Threads are matched by a class-name prefix, which covers nested and anonymous classes of
		// LineListPicActivity. join only waits for them to end, so whatever they posted stays
		// queued.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(LineListPicActivity.class.getName())) {
				t.join();
			}
		}
	}

	@Test
	public void linePageSubPagesPhotosAndCall() throws Exception {
		LineWebActivity page = linePage();
		IShopWebClient caller = caller(page);
		// The line's own JSON is read from its caller once load() has run.
		JSONObject line = new JSONObject(caller.onPageLoadData());
		assertEquals("武当山两日游", line.getString("title"));
		assertEquals("680", line.getString("cprice"));

		// Type -1 is the travel agency page; types 1, 2 and 3 are the spot, itinerary and features
		// pages, as their titles show.
		JSONObject lxs = subPage(page, -1, "旅行社介绍", "xianlu_lxs_info.html");
		assertEquals("十堰青年旅行社", lxs.getString("name"));
		assertEquals("十堰市茅箭区人民北路", lxs.getString("address"));
		JSONObject info = subPage(page, 1, "景区介绍", "xianlu_detail_info.html");
		assertEquals("880", info.getString("dprice"));
		assertEquals("0719-8100007", info.getString("tel"));
		assertTrue(info.getString("intro").startsWith("武当山两日游"));
		JSONObject xc = subPage(page, 2, "行程介绍", "xianlu_xcjs.html");
		assertEquals(2, xc.getJSONArray("xc_list").length());
		assertEquals("游览与自由活动。", xc.getJSONArray("xc_list").getJSONObject(1).getString("content"));
		assertEquals("纯玩无购物，小团出行。", subPage(page, 3, "线路特色", "xianlu_feiyong.html").getString("tese"));

		caller.onShowGallery();
		final GalleryActivity g = AppRun.next(GalleryActivity.class);
		// A line's gallery uses type 9; its two photos are titled with the line's name and an
		// index.
		assertEquals(9, g.getIntent().getIntExtra("gallery_type", 0));
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(g.findViewById(R.id.tvTitle)).contains("/");
			}
		});
		assertEquals("1/2", text(g.findViewById(R.id.tvTitle)));
		assertEquals("武当山两日游 1", text(g.findViewById(R.id.gallery_title)));

		caller.callPhone();
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shows the number between two newlines. Its positive button starts ACTION_CALL
		// with a tel: uri.
		assertEquals("\n0719-8100007\n", shadowOf(call).getMessage().toString());
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(100);
		// getNextStartedActivity removes the Intent from the queue, unlike started().
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:0719-8100007", dial.getData().toString());
	}

	@Test
	public void reviewPostedFromLinePageIsListed() throws Exception {
		LineWebActivity page = linePage();
		// The line's review key is XL1, which both the review list and the form receive.
		caller(page).onShowComment();
		assertEquals("XL1", AppRun.next(CommentListActivity.class).getIntent().getStringExtra("itemid"));

		caller(page).onShowCommentForm();
		CommentFormActivity form = AppRun.next(CommentFormActivity.class);
		assertEquals("XL1", form.getIntent().getStringExtra("itemid"));
		CommentFormActivity.ICommentFormLinstener post = (CommentFormActivity.ICommentFormLinstener) shadowOf(
				(WebView) form.findViewById(R.id.ads_webview)).getJavascriptInterface("caller");
		post.postForm("小王", "5", "行程安排很好");
		// After the post, the test polls until a screen is started; that screen is the review
		// list.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return started() != null;
			}
		});
		CommentListActivity list = AppRun.next(CommentListActivity.class);
		assertEquals("XL1", list.getIntent().getStringExtra("itemid"));
		WebView wv = (WebView) list.findViewById(R.id.ads_webview);
		CommentListActivity.ICommentListListener c = (CommentListActivity.ICommentListListener) shadowOf(wv)
				.getJavascriptInterface("caller");
		c.onPageStartLoad();
		waitJs(wv);
		// The new review must come first in the list data.
		JSONObject first = new JSONObject(c.onPageLoadData()).getJSONArray("list").getJSONObject(0);
		assertEquals("小王", first.getString("nickname"));
		assertEquals("行程安排很好", first.getString("content"));
	}

	@Test
	public void favouriteAndShareALine() {
		LineListPicActivity a = lines();
		tapRow(a, "武当山两日游");
		LineWebActivity page = load(AppRun.next(LineWebActivity.class));
		PopupMenu menu = toolbar(page);
		assertEquals("toolbar_unfavor", menu.favorIcon());
		tap(menu.view, "收藏");
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// The stored favourite has type 5, the line id as target_id, the title, and an image url
		// ending in /img/line1.png.
		assertEquals(1, favorites("type=5 and target_id=1 and title='武当山两日游' and image like '%/img/line1.png'"));

		// the line opened again shows it as a favourite; removing it
		page.finish();
		tapRow(a, "武当山两日游");
		page = load(AppRun.next(LineWebActivity.class));
		// Reopening the line keeps the one stored row, and the icon shows toolbar_favor.
		assertEquals(1, favorites("type=5"));
		menu = toolbar(page);
		assertEquals("toolbar_favor", menu.favorIcon());
		tap(menu.view, "收藏");
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		assertEquals(0, favorites("type=5"));

		// share: Weibo gets the line's link and title; WeChat moments takes the meeting place
		tap(toolbar(page).view, "分享");
		// The share dialog is the latest dialog. Its first item starts ShareSinaActivity for a
		// result, with the share url, the title and share_type 1.
		Dialog share = ShadowDialog.getLatestDialog();
		tap(share.getWindow().getDecorView(), "新浪微博");
		Intent weibo = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(ShareSinaActivity.class.getName(), weibo.getComponent().getClassName());
		assertEquals("http://www.travel-app.example/api/share.php?type=xianlu_1", weibo.getStringExtra("share_url"));
		assertEquals("武当山两日游", weibo.getStringExtra("share_title"));
		assertEquals(1, weibo.getIntExtra("share_type", 0));
		tap(toolbar(page).view, "分享");
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "腾讯微博");
		// The second item differs from the first only in share_type 2.
		assertEquals(2, shadowOf(page).getNextStartedActivityForResult().intent.getIntExtra("share_type", 0));
		tap(toolbar(page).view, "分享");
		share = ShadowDialog.getLatestDialog();
		tap(share.getWindow().getDecorView(), "微信朋友圈");
		// The third item must leave the dialog closed.
		assertFalse(share.isShowing());
	}
}
