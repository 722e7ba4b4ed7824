/*
 * Exercises the strategy (攻略) screens end to end against the test backend: the four news tabs with
 * refresh, load more and a category filter, an article page with its comments, favourites and text
 * size, and restaurant reviews from the food list. The static helpers drive the screens as a user
 * or page script would: tab finds a tab's XListView through its pager fragment, rows and tapRow
 * work on the data adapter behind the list's header wrapper, and read, comments and reviews call
 * the pages' JavaScript bridge objects in the order the pages' onload scripts do. failing and
 * thumbs change the shared backend data and restore or reset it, since later tests expect the
 * default list and header images. Waits go through AppRun.waitFor with a condition, since loading
 * finishes on the app's own threads.
 */
package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shiyan.gira.android.ui.CommentFormActivity;
import shiyan.gira.android.ui.CommentListActivity;
import shiyan.gira.android.ui.CommonHtmlClientActivity;
import shiyan.gira.android.ui.FavoriteDetailList;
import shiyan.gira.android.ui.FavoriteListActivity;
import shiyan.gira.android.ui.FoodActivity;
import shiyan.gira.android.ui.FoodWebDetailActivity;
import shiyan.gira.android.ui.GalleryActivity;
import shiyan.gira.android.ui.MainActivity;
import shiyan.gira.android.ui.NewsCommentListActivity;
import shiyan.gira.android.ui.NewsMainActivity;
import shiyan.gira.android.ui.NewsWebActivity;
import shiyan.gira.android.ui.SettingActivity;
import shiyan.gira.android.ui.SuperPageFragment;
import shiyan.gira.android.ui.UserLoginActivity;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.IFoodWebClient;
import shiyan.gira.android.utils.INewsWebClient;
import shiyan.gira.android.widget.XListView;

/** N1-N5: the strategy tabs, an article with its comments, favourite and font size, reviews. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * Opens the strategy screen from home and idles 100 ms so its tabs exist before a tab is
	 * picked.
	 */
	static NewsMainActivity tabs(MainActivity home) {
		home.onStrategy(null);
		NewsMainActivity a = AppRun.next(NewsMainActivity.class);
		AppRun.idle(100);
		return a;
	}

	/** The list of a tab (0..3), shown and loaded. */
	static XListView tab(NewsMainActivity a, int position) {
		// The clickable tab views are children of the strip, which is the first child of
		// R.id.tabs, so position picks the tab.
		ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0);
		strip.getChildAt(position).performClick();
		AppRun.idle(500);
		// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
		// pages, which finds the fragment of the chosen tab.
		SuperPageFragment f = (SuperPageFragment) a.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.fram_pager + ":" + position);
		final XListView lv = find(f.getView(), XListView.class);
		// Returns only once the tab's data adapter holds at least one row, so callers see a loaded
		// list.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(lv).getCount() > 0;
			}
		});
		return lv;
	}

	/**
	 * Depth-first search that returns the view itself when it matches, else the first match among
	 * its children in order, else null.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	static ListAdapter rows(ListView lv) {
		// The list adds header and footer views, so its adapter is a HeaderViewListAdapter; the
		// wrapped one counts only data rows, e.g. 20 on a fresh first tab.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	static void waitRows(final XListView lv, final int n) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(lv).getCount() == n;
			}
		});
	}

	/** Taps row i of a news list. */
	static JSONObject tapRow(XListView lv, int i) {
		// A new row view is built from the data adapter, and the click position adds the header
		// count because ListView positions include headers.
		View row = rows(lv).getView(i, null, lv);
		lv.performItemClick(row, i + lv.getHeaderViewsCount(), 0);
		// The row keeps its news item as the tag of its title view, so the test can compare what
		// it tapped with what opens.
		return (JSONObject) row.findViewById(R.id.listitem_title).getTag();
	}

	/** A pull-down gesture on the list. */
	static void pull(XListView lv) {
		// Every event carries the same time; the finger goes down at y 10, moves through y 100,
		// 400, 700 and 1000, and lifts at 1000, a 990 px drag downward.
		long t = SystemClock.uptimeMillis();
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 100; y <= 1000; y += 300) {
			lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1000, 0));
	}

	@Test
	public void newsTabsRefreshLoadMoreAndFilter() throws Exception {
		MainActivity home = AppRun.home();
		NewsMainActivity a = tabs(home);
		XListView lv = tab(a, 0);
		// The first tab loads 20 rows with footer state 0, and the header pager shows the first
		// header article with 4 dots, one per header image set by thumbs.
		assertEquals(20, rows(lv).getCount());
		assertEquals(0, lv.mFooterView.getState());
		assertEquals("武当山景区推出春季游览线路", ((TextView) a.findViewById(R.id.gallery_title)).getText().toString());
		assertEquals(4, ((LinearLayout) a.findViewById(R.id.dot_container)).getChildCount());

		lv.mFooterView.performClick();
		// One footer tap adds 5 rows, 20 to 25, and leaves the footer in state 3, after which a
		// second tap adds nothing.
		waitRows(lv, 25);
		assertEquals(3, lv.mFooterView.getState());
		lv.mFooterView.performClick();
		AppRun.idle(500);
		assertEquals(25, rows(lv).getCount());
		pull(lv);
		// A pull reloads only the first 20 rows and puts the footer back to state 0.
		waitRows(lv, 20);
		assertEquals(0, lv.mFooterView.getState());

		JSONObject item = tapRow(lv, 0);
		Intent news = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewsWebActivity.class.getName(), news.getComponent().getClassName());
		assertEquals(item.getInt("id"), news.getIntExtra("news_id", 0));
		// Tab 0 rows open the article screen with news_type 1, tab 2 rows with news_type 3, while
		// tab 1 rows open the gallery with the id as a string block_id.
		assertEquals(1, news.getIntExtra("news_type", 0));

		lv = tab(a, 1);
		item = tapRow(lv, 0);
		GalleryActivity g = AppRun.next(GalleryActivity.class);
		assertEquals(String.valueOf(item.getInt("id")), g.getIntent().getStringExtra("block_id"));
		assertEquals(4, g.getIntent().getIntExtra("gallery_type", 0));

		lv = tab(a, 2);
		item = tapRow(lv, 0);
		news = AppRun.next(NewsWebActivity.class).getIntent();
		assertEquals(item.getInt("id"), news.getIntExtra("news_id", 0));
		assertEquals(3, news.getIntExtra("news_type", 0));

		lv = tab(a, 3);
		assertEquals(7, rows(lv).getCount());
		FrameLayout page = (FrameLayout) lv.getParent();
		// The filter button is the second child of the page that holds the list; choice 2 (招商项目)
		// then OK leaves the 2 rows whose sub_catalog is 2.
		page.getChildAt(1).performClick();
		Dialog filter = ShadowDialog.getLatestDialog();
		ListView choices = (ListView) filter.findViewById(R.id.listview);
		choices.performItemClick(null, 2, 2);
		filter.findViewById(R.id.okBtn).performClick();
		waitRows(lv, 2);
		assertEquals("招商项目", choices.getAdapter().getItem(2));
		for (int i = 0; i < 2; i++) {
			assertEquals(2, ((JSONObject) rows(lv).getView(i, null, lv).findViewById(R.id.listitem_title).getTag()).getInt("sub_catalog"));
		}
	}

	/** Runs the step while the stand-in has no list under key: what it answers from that list fails. */
	static void failing(String key, Runnable step) {
		// Removing the seeded list makes backend answers for that key fail; the finally puts the
		// same element back even if the step throws, so later steps and tests get the list again.
		JsonElement saved = TestBackend.store().seed.remove(key);
		try {
			step.run();
		} finally {
			TestBackend.store().seed.add(key, saved);
		}
	}

	/** Marks exactly these news items as the 资讯 tab's header images. */
	static void thumbs(String... ids) {
		// Every news item gets thumb 1 when its id, compared as a string, is among ids and 0
		// otherwise, so thumbs() with no ids clears every header image.
		for (JsonObject n : TestBackend.store().list("news")) {
			n.addProperty("thumb", java.util.Arrays.asList(ids).contains(n.get("id").getAsString()) ? 1 : 0);
		}
	}

	/** The id of the header image a tap on the shown page opens. */
	static int shownImage(NewsMainActivity a) {
		// The first page of the header pager keeps the id of its article as an Integer tag; this
		// throws if the header is not shown.
		return (Integer) ((ViewGroup) a.findViewById(R.id.image_swiper)).getChildAt(0).getTag();
	}

	@Test
	public void newsTabKeepsUpWithNewHeaderImagesAndFailures() throws Exception {
		final NewsMainActivity a = tabs(AppRun.home());
		final XListView lv = tab(a, 0);
		// With the default header images 1, 2, 3 and 26, the first page shows article 1.
		assertEquals(1, shownImage(a));
		try {
			// other header images after a refresh: the pages show them, not the old ones
			thumbs("2", "3", "26");
			pull(lv);
			AppRun.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// After thumbs 2, 3 and 26 and a pull, the pager shows 2 first and has 3 dots,
					// not the 4 from before.
					return shownImage(a) == 2;
				}
			});
			assertEquals(3, ((LinearLayout) a.findViewById(R.id.dot_container)).getChildCount());

			// load more fails: the footer stops loading and says so
			failing("news", new Runnable() {
				public void run() {
					// The footer returns to state 0 when the load fails, and the toast below says
					// so.
					lv.mFooterView.performClick();
					AppRun.waitFor(new Callable<Boolean>() {
						public Boolean call() {
							return lv.mFooterView.getState() == 0;
						}
					});
				}
			});
			assertEquals("加载失败", ShadowToast.getTextOfLatestToast());

			// no header images: the refreshed list still shows, without the header
			lv.mFooterView.performClick();
			waitRows(lv, 25);
			thumbs();
			pull(lv);
			waitRows(lv, 20);
			// With no header images the refreshed list still loads its 20 rows, and the pager view
			// is gone from the screen.
			assertEquals(null, a.findViewById(R.id.image_swiper));
		} finally {
			// Restores the header images the other tests expect, e.g. the 4 dots in the first
			// test.
			thumbs("1", "2", "3", "26");
		}
	}

	static WebView web(Activity a, int id) {
		return (WebView) a.findViewById(id);
	}

	static void waitJs(final WebView wv, final String js) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The page bridge runs its scripts by loading javascript: URLs, so the last loaded
				// URL tells which script the activity ran last.
				return js.equals(shadowOf(wv).getLastLoadedUrl());
			}
		});
	}

	static void waitToast(final String text) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Opens the article of the 资讯 tab with this id, as a tap on its row does. */
	static NewsWebActivity article(MainActivity home, int id) throws Exception {
		// Opens a fresh strategy screen on each call and searches only the first 20 rows of tab 0,
		// throwing AssertionError when the id is not among them.
		XListView lv = tab(tabs(home), 0);
		for (int i = 0; i < rows(lv).getCount(); i++) {
			View row = rows(lv).getView(i, null, lv);
			if (((JSONObject) row.findViewById(R.id.listitem_title).getTag()).getInt("id") == id) {
				lv.performItemClick(row, i + lv.getHeaderViewsCount(), 0);
				return AppRun.next(NewsWebActivity.class);
			}
		}
		throw new AssertionError("no row " + id);
	}

	static INewsWebClient caller(Activity a) {
		// The bridge object the article and comment-list pages register under the name caller.
		return (INewsWebClient) shadowOf(web(a, R.id.webView)).getJavascriptInterface("caller");
	}

	/** The page's onload: the article, then its comments; returns the article JSON. */
	static JSONObject read(NewsWebActivity a) throws Exception {
		WebView wv = web(a, R.id.webView);
		// The article data is read only after loadComplete has been issued, and comments are
		// started only after onPageFinished, in the order of the page's onload.
		caller(a).onPageStartLoad();
		waitJs(wv, "javascript:loadComplete();");
		JSONObject d = new JSONObject(caller(a).onPageLoadData());
		caller(a).onPageFinished();
		caller(a).onCommentStartLoad();
		waitJs(wv, "javascript:cmntLoad();");
		return d;
	}

	/** Writes a comment in the screen's comment box and sends it. */
	static void comment(Activity a, String text) {
		// Tapping the comment box opens a dialog; its content field takes the text and its ok
		// button sends it.
		a.findViewById(R.id.cmt_inpt).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.content)).setText(text);
		d.findViewById(R.id.ok).performClick();
	}

	static JSONObject comments(Activity a) throws Exception {
		return new JSONObject(caller(a).onCommentLoadData());
	}

	@Test
	public void readArticleAndPostComments() throws Exception {
		MainActivity home = AppRun.home();
		final NewsWebActivity a = article(home, 1);
		assertEquals("file:///android_asset/article_detail.html", shadowOf(web(a, R.id.webView)).getLastLoadedUrl());
		JSONObject d = read(a);
		assertEquals("武当山景区推出春季游览线路", d.getString("title"));
		assertTrue(d.getString("content").contains("春季游览线路"));
		// a link of the article opens on a page of its own, away from this page's bridge
		WebView wv = web(a, R.id.webView);
		// A true return keeps the link out of this WebView; instead a CommonHtmlClientActivity
		// starts with the link in its url extra.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://www.example.com/"));
		Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CommonHtmlClientActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("http://www.example.com/", link.getStringExtra("url"));
		JSONObject c = comments(a);
		final int count = c.getInt("count");
		assertTrue(c.toString().contains("周末就去看看。"));

		// Text of only spaces is refused as empty, with a toast.
		comment(a, "   ");
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		// The count in the text keeps this comment distinct from ones left by earlier runs with
		// another count.
		comment(a, "金顶日出很美 " + count);
		waitToast("评论成功");
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return comments(a).getInt("count") == count + 1;
			}
		});
		// The newest comment is first in the list, at index 0.
		assertEquals("金顶日出很美 " + count, comments(a).getJSONArray("list").getJSONObject(0).getString("content"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.footer).getVisibility());

		// the comment list of the article, and a comment posted there
		a.findViewById(R.id.cmt_icon).performClick();
		// The comment list is started for a result, and this request is what receiveResult needs
		// below to send it back.
		Intent req = shadowOf(a).peekNextStartedActivityForResult().intent;
		final NewsCommentListActivity list = AppRun.next(NewsCommentListActivity.class);
		assertEquals("file:///android_asset/pinglun_list.html", shadowOf(web(list, R.id.webView)).getLastLoadedUrl());
		caller(list).onCommentStartLoad();
		waitJs(web(list, R.id.webView), "javascript:loadComplete();");
		assertEquals(count + 1, comments(list).getInt("count"));
		comment(list, "索道排队半小时");
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.findViewById(R.id.footer).getVisibility() == View.VISIBLE;
			}
		});
		caller(list).onCommentStartLoad();
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return comments(list).getInt("count") == count + 2;
			}
		});
		// Leaving the list sets result 100; handing that result back to the article makes it
		// reload, so its count rises to count + 2 and the list comment is first.
		list.onBack(null);
		assertEquals(100, shadowOf(list).getResultCode());
		shadowOf(a).receiveResult(req, 100, null);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return comments(a).getInt("count") == count + 2;
			}
		});
		assertEquals("索道排队半小时", comments(a).getJSONArray("list").getJSONObject(0).getString("content"));
	}

	@Test
	public void favouriteArticleAndTextSize() throws Exception {
		MainActivity home = AppRun.home();
		NewsWebActivity a = article(home, 2);
		JSONObject d = read(a);
		View more = a.findViewById(R.id.search_btn);
		a.onToolbar(more);
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The first child of the popup menu is the favourite entry.
		a.onFavor(((ViewGroup) menu).getChildAt(0));
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());

		a.onToolbar(more);
		a.onFont(more);
		AlertDialog font = ShadowAlertDialog.getLatestAlertDialog();
		// Choice 3 of the font dialog gives a text zoom of 140, kept on the application, so an
		// article opened later also starts at 140.
		font.getListView().performItemClick(null, 3, 3);
		font.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle(10);
		assertEquals(140, web(a, R.id.webView).getSettings().getTextZoom());
		assertEquals(140, ((AppContext) a.getApplication()).getFontSize());
		assertEquals(140, web(article(home, 3), R.id.webView).getSettings().getTextZoom());

		// favourites: 攻略 holds the article, which opens from there and can be removed
		home.onToolbar(home.getWindow().getDecorView());
		home.onSetting(null);
		SettingActivity setting = AppRun.next(SettingActivity.class);
		setting.onFavor(null);
		FavoriteListActivity favs = AppRun.next(FavoriteListActivity.class);
		View news = favs.findViewById(R.id.item3);
		// The news entry of the favourites screen has tag "4", the same type value the table query
		// below uses, and counts the 1 saved article.
		assertEquals("4", news.getTag());
		assertEquals("1", ((TextView) news.findViewById(R.id.count)).getText().toString());
		news.performClick();
		FavoriteDetailList detail = AppRun.next(FavoriteDetailList.class);
		final ListView lv = (ListView) detail.findViewById(R.id.xListView);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter() != null && lv.getAdapter().getCount() > 0;
			}
		});
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals(d.getString("title"), ((TextView) row.findViewById(R.id.listitem_title)).getText().toString());
		lv.performItemClick(row, 0, 0);
		NewsWebActivity again = AppRun.next(NewsWebActivity.class);
		assertEquals(2, again.getIntent().getIntExtra("news_id", 0));
		// Opening from favourites passes favorite=true, so the same menu entry now removes it,
		// which the table count of 0 confirms.
		assertTrue(again.getIntent().getBooleanExtra("favorite", false));
		again.onToolbar(again.findViewById(R.id.search_btn));
		menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		again.onFavor(((ViewGroup) menu).getChildAt(0));
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		SQLiteDatabase db = new DBManager(again).openInnerDatabase();
		Cursor cur = db.rawQuery("select count(*) from tb_favorite where type=4", null);
		cur.moveToFirst();
		assertEquals(0, cur.getInt(0));
		cur.close();
		db.close();
	}

	static void login(MainActivity home) {
		home.onToolbar(home.getWindow().getDecorView());
		// The user entry of the home popup menu opens the login screen; the test waits for the
		// success toast.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.user).performClick();
		UserLoginActivity login = AppRun.next(UserLoginActivity.class);
		((TextView) login.findViewById(R.id.login_user)).setText("13800000000");
		((TextView) login.findViewById(R.id.login_password)).setText("123456");
		login.onLogin(null);
		waitToast("登录成功！");
	}

	/** A restaurant page from the food list (home → 美食 → 商家 → first row); its bridge. */
	static IFoodWebClient restaurant(MainActivity home) {
		home.onFood(null);
		final FoodActivity food = AppRun.next(FoodActivity.class);
		final ListView lv = (ListView) food.findViewById(R.id.xListView);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list is loaded once the adapter, which includes headers and footers, holds
				// more rows than those, i.e. at least one data row.
				return lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount();
			}
		});
		// onShowAct switches the food screen to its 商家 list, whose title then starts with 十堰美食.
		food.onShowAct(null);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) food.findViewById(R.id.tvTitle)).getText().toString().startsWith("十堰美食");
			}
		});
		// The header count is the position of the first data row, because this adapter is the
		// header-wrapped one.
		int i = lv.getHeaderViewsCount();
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, 0);
		FoodWebDetailActivity shop = AppRun.next(FoodWebDetailActivity.class);
		return (IFoodWebClient) shadowOf(web(shop, R.id.webView)).getJavascriptInterface("caller");
	}

	static CommentListActivity.ICommentListListener reviewsCaller(CommentListActivity list) {
		return (CommentListActivity.ICommentListListener) shadowOf(web(list, R.id.ads_webview)).getJavascriptInterface("caller");
	}

	/** The page's onload: the reviews it shows once they are at least min. */
	static JSONObject reviews(CommentListActivity list, final int min) throws Exception {
		// onPageLoadData can return null before the reviews arrive, so the condition checks for
		// null before parsing; min lets a caller wait for a review it just posted.
		final CommentListActivity.ICommentListListener caller = reviewsCaller(list);
		caller.onPageStartLoad();
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return caller.onPageLoadData() != null && new JSONObject(caller.onPageLoadData()).getInt("count") >= min;
			}
		});
		// The page is told to render only after the data is ready, so loadComplete must be the
		// last script.
		assertEquals("javascript:loadComplete();", shadowOf(web(list, R.id.ads_webview)).getLastLoadedUrl());
		return new JSONObject(caller.onPageLoadData());
	}

	static void postReview(CommentFormActivity form, final String nickname, final String score, final String content)
			throws Exception {
		assertEquals("file:///android_asset/dianping_form.html", shadowOf(web(form, R.id.ads_webview)).getLastLoadedUrl());
		// the page calls the bridge on a thread of its own
		final CommentFormActivity.ICommentFormLinstener caller = (CommentFormActivity.ICommentFormLinstener) shadowOf(
				web(form, R.id.ads_webview)).getJavascriptInterface("caller");
		Thread bridge = new Thread() {
			public void run() {
				caller.postForm(nickname, score, content);
			}
		};
		// join waits for postForm to return; the form then finishes on its own, so the wait below
		// ends only once it is closing.
		bridge.start();
		bridge.join();
		final CommentFormActivity f = form;
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return f.isFinishing();
			}
		});
	}

	@Test
	public void reviewsListAndGuestReview() throws Exception {
		MainActivity home = AppRun.home();
		restaurant(home).onShowComment();
		CommentListActivity list = AppRun.next(CommentListActivity.class);
		String itemid = list.getIntent().getStringExtra("itemid");
		// Restaurant items use ids starting with MS, and the review form gets the same itemid from
		// the list.
		assertTrue(itemid.startsWith("MS"));
		JSONObject before = reviews(list, 0);

		list.onForm(null);
		Intent req = shadowOf(list).peekNextStartedActivityForResult().intent;
		CommentFormActivity form = AppRun.next(CommentFormActivity.class);
		assertEquals(itemid, form.getIntent().getStringExtra("itemid"));
		assertEquals("点评", ((TextView) form.findViewById(R.id.tvTitle)).getText().toString());
		postReview(form, "小李", "4", "菜量足，服务好");
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertEquals(100, shadowOf(form).getResultCode());

		// Handing result 100 back to the list makes it reload its reviews, and the new one is
		// first.
		shadowOf(list).receiveResult(req, 100, null);
		JSONObject after = reviews(list, before.getInt("count") + 1);
		assertEquals(before.getInt("count") + 1, after.getInt("count"));
		JSONObject r = after.getJSONArray("list").getJSONObject(0);
		assertEquals("小李", r.getString("nickname"));
		assertEquals("4", r.getString("score"));
		assertEquals("菜量足，服务好", r.getString("content"));
	}

	@Test
	public void reviewOfLoggedInUserEarnsPointsAndOpensList() throws Exception {
		MainActivity home = AppRun.home();
		login(home);
		restaurant(home).onShowCommentForm();
		CommentFormActivity form = AppRun.next(CommentFormActivity.class);
		String itemid = form.getIntent().getStringExtra("itemid");
		// An empty nickname from a logged-in user is shown as 十堰游客, and the reward toast uses a
		// custom view whose first child holds the text.
		postReview(form, "", "5", "环境干净");
		View points = ShadowToast.getLatestToast().getView();
		assertEquals("获得积分奖励", ((TextView) ((ViewGroup) points).getChildAt(0)).getText().toString());
		// After posting, this form opens the review list itself instead of returning a result,
		// with the same itemid.
		CommentListActivity list = AppRun.next(CommentListActivity.class);
		assertEquals(itemid, list.getIntent().getStringExtra("itemid"));
		JSONObject r = reviews(list, 1).getJSONArray("list").getJSONObject(0);
		assertEquals("十堰游客", r.getString("nickname"));
		assertEquals("环境干净", r.getString("content"));
	}
}
