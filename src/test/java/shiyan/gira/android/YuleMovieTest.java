/*
 * Drives the entertainment screens: the home with its banners, venue and cinema lists, venue and
 * cinema pages through their JavaScript bridge, the movie lists and page, reviews and the fans
 * feed. Helpers come from FoodTest and TicketTest by static import. openYule() sets the fields app
 * and yule: openMovies() opens the entertainment home only while yule is null, and cinema() reads
 * the local database through app, so openYule() must run first in each test. Pages backed by HTML
 * are loaded as their script does, by calling onPageStartLoad and waiting for
 * javascript:loadComplete().
 */
package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shiyan.gira.android.FoodTest.callAndCheck;
import static shiyan.gira.android.FoodTest.id;
import static shiyan.gira.android.FoodTest.locateAt;
import static shiyan.gira.android.FoodTest.pick;
import static shiyan.gira.android.FoodTest.row;
import static shiyan.gira.android.FoodTest.rows;
import static shiyan.gira.android.FoodTest.scores;
import static shiyan.gira.android.FoodTest.serverList;
import static shiyan.gira.android.FoodTest.text;
import static shiyan.gira.android.FoodTest.title;
import static shiyan.gira.android.TicketTest.tap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shiyan.gira.android.ui.AdsActivity;
import shiyan.gira.android.ui.CommentListActivity;
import shiyan.gira.android.ui.CommentScoreFormActivity;
import shiyan.gira.android.ui.CommonWebClientActivity;
import shiyan.gira.android.ui.GalleryActivity;
import shiyan.gira.android.ui.MainActivity;
import shiyan.gira.android.ui.MovieActivity;
import shiyan.gira.android.ui.MovieDetailActivity;
import shiyan.gira.android.ui.MovieFanActivity;
import shiyan.gira.android.ui.PayOrderHtemlClientActivity;
import shiyan.gira.android.ui.SearchActivity;
import shiyan.gira.android.ui.UserLoginActivity;
import shiyan.gira.android.ui.YuleActivity;
import shiyan.gira.android.ui.YuleListActivity;
import shiyan.gira.android.ui.YuleWebDetailActivity;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.IShopWebClient;

/** Jobs Y1-Y7: entertainment home, venues, cinemas, movies, reviews, fans. */
@RunWith(RobolectricTestRunner.class)
public class YuleMovieTest {

	/**
	 * Set by openYule(); cinema() opens the local database with it.
	 */
	private AppContext app;
	/**
	 * Set by openYule(); openMovies() reuses it instead of opening a new entertainment home.
	 */
	private YuleActivity yule;

	/** Y1: banners from the server, the cinema figures written into tb_fun_list, the category buttons. */
	@Test
	public void entertainmentHomeShowsBannersAndRefreshesCinemas() throws Exception {
		YuleActivity yule = openYule();
		final ListView banners = (ListView) yule.findViewById(R.id.repeat_parent_layoutoo);
		AppRun.waitFor(() -> banners.getAdapter().getCount() == 2);
		// the server's showtime count and lowest price; the asset DB had 9|40 and 12|45
		AppRun.waitFor(() -> "2|45".equals(cinema(23)));
		assertEquals("9|45", cinema(21));

		// The first banner opens the ad page with its URL and title.
		banners.performItemClick(banners.getAdapter().getView(0, null, banners), 0, 0);
		Intent ad = AppRun.next(AdsActivity.class).getIntent();
		assertTrue(ad.getStringExtra("ads_url").endsWith("gs_android_news.php?id=22"));
		assertEquals("百二河周末音乐会", ad.getStringExtra("ads_title"));

		tap(yule, "影讯");
		AppRun.next(MovieActivity.class);
		tap(yule, "娱乐城");
		final YuleListActivity list = AppRun.next(YuleListActivity.class);
		// The 娱乐城 button opens the venue list of type 9.
		assertEquals(9, list.getIntent().getIntExtra("type", 0));
		AppRun.waitFor(() -> title(list).equals("娱乐城(2家)"));
	}

	/** Y2: a category's venues: load more, score and price sorts, nearest after a fix, search, hotline. */
	@Test
	public void venueListSortsLocatesSearchesAndCalls() throws Exception {
		final YuleListActivity list = openList("KTV");
		final ListView lv = (ListView) list.findViewById(R.id.xListView);
		AppRun.waitFor(() -> title(list).equals("KTV(22家)"));
		// KTV has 22 venues, shown 20 at a time until load more.
		assertEquals(20, rows(lv));
		assertEquals("显示下20条", text(list, R.id.load_more_btn));
		list.findViewById(R.id.load_more_btn).performClick();
		AppRun.waitFor(() -> rows(lv) == 22);
		assertEquals("已显示全部", text(list, R.id.load_more_btn));

		tap(list, "排序");
		pick(2);
		// Sort row 2 orders by score, highest first, as the expected string shows.
		AppRun.waitFor(() -> "55554444443333222211".equals(scores(list, lv)));
		tap(list, "排序");
		pick(3);
		// Sort row 3 puts venues 9 and 18 first, with 41元/人 on top.
		AppRun.waitFor(() -> "9".equals(id(lv, 0)) && "18".equals(id(lv, 1)));
		assertEquals("41元/人", ((TextView) row(lv, 0).findViewById(R.id.listitem_food_price)).getText().toString());

		// nearest first after a fix at 欢唱KTV(重庆路店) (id 13), whose stored distance is the largest
		locateAt(app, 110.827, 32.6492);
		// Sort row 1 sorts by distance from the fix, so venue 13 comes first though its stored
		// distance is the largest.
		tap(list, "排序");
		pick(1);
		AppRun.waitFor(() -> "13".equals(id(lv, 0)));

		tap(list, "搜索");
		SearchActivity search = AppRun.next(SearchActivity.class);
		assertEquals(2, search.getIntent().getIntExtra("search_type", 0));
		EditText kw = (EditText) search.findViewById(R.id.search_keywords);
		kw.setText("北京");
		kw.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search screen's result is handed back by hand with request code 100; keyword 北京
		// leaves 3 KTVs, and onBack(null) brings back all 22.
		shadowOf(list).callOnActivityResult(100, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		AppRun.waitFor(() -> title(list).equals("KTV(3家)"));
		list.onBack(null);
		AppRun.waitFor(() -> title(list).equals("KTV(22家)"));

		tap(list, "电话");
		// 电话 opens a dialog of hotlines; tapping a name must dial its number.
		Dialog phones = ShadowDialog.getLatestDialog();
		assertEquals("娱乐电话", ((TextView) phones.findViewById(R.id.tvTitle)).getText().toString());
		tap(phones.getWindow().getDecorView(), "车城影院");
		callAndCheck("0719-5552022");
	}

	/** Y3: a venue page and a cinema page (with the server's showings) through their bridge. */
	@Test
	public void venueAndCinemaPages() throws Exception {
		final YuleListActivity list = openList("KTV");
		// openRow() checks the venue page loads the bundled yule_info.html before replaying its
		// script.
		YuleWebDetailActivity page = openRow(list, "1", "file:///android_asset/yule_info.html");
		IShopWebClient caller = caller(page);
		JSONObject data = new JSONObject(caller.onPageLoadData());
		assertEquals("欢唱KTV(人民北路店)", data.getString("name"));
		assertEquals(3, data.getInt("photo_number"));
		caller.callPhone();
		callAndCheck("0719-5552001");
		caller.onShowGallery();
		Intent gallery = AppRun.next(GalleryActivity.class).getIntent();
		// The gallery is keyed by the venue id, with type 5.
		assertEquals("1", gallery.getStringExtra("block_id"));
		assertEquals(5, gallery.getIntExtra("gallery_type", 0));
		caller.onShowComment();
		// Comments for a venue are looked up by its id prefixed with YL.
		assertEquals("YL1", AppRun.next(CommentListActivity.class).getIntent().getStringExtra("itemid"));
		// Redirect type -1 opens the venue's intro page, whose JSON carries the venue phone.
		caller.onRedirect("", -1);
		Intent intro = AppRun.next(CommonWebClientActivity.class).getIntent();
		assertEquals("file:///android_asset/sjjs.html", intro.getStringExtra("url"));
		assertEquals("商家介绍", intro.getStringExtra("title"));
		assertEquals("0719-5552001", new JSONObject(intro.getStringExtra("json")).getString("tel"));

		// the cinemas, from the movie screen's 影院
		AppRun.waitFor(() -> "2|45".equals(cinema(23)));
		tap(openMovies(), "影院");
		final YuleListActivity cinemas = AppRun.next(YuleListActivity.class);
		final ListView lv = (ListView) cinemas.findViewById(R.id.xListView);
		AppRun.waitFor(() -> title(cinemas).equals("电影院(3家)"));
		int i = 0;
		// Scans rows until the one whose id is 23; the cinema list holds it among its 3 entries.
		while (!"23".equals(id(lv, i))) {
			i++;
		}
		assertTrue(((TextView) row(lv, i).findViewById(R.id.listitem_food_price)).getText().toString().startsWith("2"));
		YuleWebDetailActivity theater = openRow(cinemas, "23", "file:///android_asset/theater_info.html");
		caller = caller(theater);
		JSONArray showing = new JSONObject(caller.onPageLoadData()).getJSONArray("movies");
		assertEquals(2, showing.length());
		assertEquals("汉江之子", showing.getJSONObject(0).getString("name"));
		// Redirect type 1 with a movie's id opens that movie's page.
		caller.onRedirect(showing.getJSONObject(0).getString("id"), 1);
		assertEquals(1, AppRun.next(MovieDetailActivity.class).getIntent().getIntExtra("mid", 0));
		// On a cinema page, type -1 opens 影院介绍 instead of the venue intro.
		caller.onRedirect("", -1);
		assertEquals("影院介绍", AppRun.next(CommonWebClientActivity.class).getIntent().getStringExtra("title"));
	}

	/** Y4: movies now showing and coming, a tap opens the movie. */
	@Test
	public void moviesNowAndComing() {
		MovieActivity movies = openMovies();
		final ListView lv = (ListView) movies.findViewById(R.id.xListView);
		// Now showing lists 3 movies; the coming tab lists 2 once its reload succeeds.
		AppRun.waitFor(() -> rows(lv) == 3);
		assertEquals("汉江之子", movieName(lv, 0));
		// the other tab fails to load: its loading dialog closes and the reload gets it
		NewsTest.failing("movies", () -> {
			movies.findViewById(R.id.will_play).performClick();
			Dialog loading = ShadowDialog.getLatestDialog();
			AppRun.waitFor(() -> !loading.isShowing());
		});
		movies.onReload(null);
		AppRun.waitFor(() -> rows(lv) == 2);
		assertEquals("小城夏天", movieName(lv, 0));
		assertEquals("森林里的熊", movieName(lv, 1));
		// The item click passes position 1 and id 0.
		lv.performItemClick(row(lv, 1), 1, 0);
		MovieDetailActivity detail = AppRun.next(MovieDetailActivity.class);
		assertEquals(5, detail.getIntent().getIntExtra("mid", 0));
		AppRun.waitFor(() -> "森林里的熊".equals(text(detail, R.id.txt_moviedetails_movieName)));
	}

	/** Y5: a movie page: posters, cinemas and their showtimes, call, book. */
	@Test
	public void moviePageShowsPostersCinemasShowtimesAndBooks() {
		MovieDetailActivity detail = openMovie();
		LinearLayout posters = (LinearLayout) detail.findViewById(R.id.movie_poster_image_layout);
		// Each poster opens a gallery of type 16 over all 3 poster URLs, at the tapped poster's
		// index.
		assertEquals(3, posters.getChildCount());
		posters.getChildAt(1).findViewById(R.id.image_movie_poster_one).performClick();
		Intent gallery = AppRun.next(GalleryActivity.class).getIntent();
		assertEquals(3, gallery.getStringExtra("urls").split("\\|").length);
		assertEquals(16, gallery.getIntExtra("gallery_type", 0));
		assertEquals(1, gallery.getIntExtra("position", 0));

		LinearLayout cinemas = (LinearLayout) detail.findViewById(R.id.nm_cinema_count);
		assertEquals(3, cinemas.getChildCount());
		View first = cinemas.getChildAt(0);
		assertEquals("十堰影城(人民北路店)", ((TextView) first.findViewById(R.id.movie_detail_cinema_name)).getText().toString());
		// The cinema header toggles its showtimes: the first click shows 3 of them, the second
		// hides the container.
		first.findViewById(R.id.relativeLayout1).performClick();
		LinearLayout times = (LinearLayout) first.findViewById(R.id.cc_container);
		assertEquals(3, times.getChildCount());
		assertEquals("10:30\n开始", ((TextView) times.getChildAt(0).findViewById(R.id.starttime)).getText().toString());
		first.findViewById(R.id.relativeLayout1).performClick();
		assertEquals(View.GONE, times.getVisibility());
		// The cinema's other part opens its page as entertainment id 21 of type 4.
		first.findViewById(R.id.linearLayout1).performClick();
		Intent cinema = AppRun.next(YuleWebDetailActivity.class).getIntent();
		assertEquals(21, cinema.getIntExtra("yule_id", 0));
		assertEquals(4, cinema.getIntExtra("type", 0));

		detail.findViewById(R.id.book_tel).performClick();
		callAndCheck("0719-8110000");
		// Booking starts payment for movie 1 at price 45 with order type 2.
		detail.findViewById(R.id.book_btn).performClick();
		Intent pay = AppRun.next(PayOrderHtemlClientActivity.class).getIntent();
		assertEquals("汉江之子", pay.getStringExtra("goodsname"));
		assertEquals("1", pay.getStringExtra("goodsid"));
		assertEquals(2, pay.getIntExtra("type", 0));
		assertEquals("45", pay.getStringExtra("price"));
	}

	/** Y6: reviews of a movie; writing one asks for login first and then posts for that movie. */
	@Test
	public void writingAReviewLogsInFirstThenPostsForThatMovie() throws Exception {
		final MovieDetailActivity detail = openMovie();
		final ListView cmts = (ListView) detail.findViewById(R.id.repeat_parent_layoutoo);
		AppRun.waitFor(() -> rows(cmts) > 0);
		final int before = rows(cmts);
		// The reviews shown must be as many as the server lists for movie 1.
		assertEquals(before, serverList("/api/movie_pinlun.php?mid=1").length());

		tap(detail, "写影评");
		// Without a login the review button opens login first, passing the movie id along; after
		// login the form opens.
		UserLoginActivity login = AppRun.next(UserLoginActivity.class);
		assertEquals(1, login.getIntent().getIntExtra("mid", 0));
		AccountTest.logIn(login, "13800000000", "123456");
		AppRun.waitFor(() -> login.isFinishing());
		CommentScoreFormActivity form = AppRun.next(CommentScoreFormActivity.class);
		tap(form, "提交");
		// An empty review is refused with a toast and nothing is sent.
		assertEquals("还是写点什么吧~", ShadowToast.getTextOfLatestToast());
		post(form, 4f, "汉江的故事拍得真好");
		JSONObject mine = serverList("/api/movie_pinlun.php?mid=1").getJSONObject(0);
		assertEquals("汉江的故事拍得真好", mine.getString("content"));
		// Four stars are stored as score 8.0, twice the star count; likewise 3 stars later show
		// 6.0 of 10.
		assertEquals("8.0", mine.getString("score"));
		assertEquals("十堰游客", mine.getString("nickname"));
		// A posted review ends the form with result code 350.
		assertEquals(350, shadowOf(form).getResultCode());

		// logged in now: the form opens for a result and the reviews reload after it
		tap(detail, "写影评");
		CommentScoreFormActivity again = AppRun.next(CommentScoreFormActivity.class);
		// Once logged in, the form is started for a result with request code 350.
		ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(CommentScoreFormActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(350, started.requestCode);
		// the post fails: the dialog says so and closes, the form stays for another try
		NewsTest.failing("movie_reviews", () -> {
			((EditText) again.findViewById(R.id.cmt_content)).setText("二刷依然感动");
			tap(again, "提交");
			Dialog sending = ShadowDialog.getLatestDialog();
			// Idles inside the wait so the delayed close of the dialog can run on the looper.
			AppRun.waitFor(() -> {
				AppRun.idle(100);
				return !sending.isShowing();
			});
			assertEquals("提交失败！", ((TextView) sending.findViewById(R.id.loading_text)).getText().toString());
		});
		assertTrue(!again.isFinishing());
		post(again, 3f, "二刷依然感动");
		// Delivering the form's result with request 350 reloads the reviews, now 2 more than at
		// the start, newest first.
		shadowOf(detail).callOnActivityResult(350, shadowOf(again).getResultCode(), null);
		AppRun.waitFor(() -> rows(cmts) == before + 2);
		assertEquals("二刷依然感动", cmtContent(cmts, 0));
		RatingBar stars = (RatingBar) row(cmts, 0).findViewById(R.id.movie_repeat_mark);
		assertEquals("6.0/10", stars.getRating() + "/" + stars.getNumStars());
		assertEquals("汉江的故事拍得真好", cmtContent(cmts, 1));
	}

	/** Y7: the fans feed pages by 20; a review opens its movie. */
	@Test
	public void fansFeedLoadsMoreAndOpensTheMovie() throws Exception {
		tap(openMovies(), "影迷");
		MovieFanActivity fans = AppRun.next(MovieFanActivity.class);
		final ListView lv = (ListView) fans.findViewById(R.id.xListView);
		// The fans feed shows 20 reviews first; load more brings the count up to the server's full
		// list, fetched with pagesize 100.
		AppRun.waitFor(() -> rows(lv) == 20);
		assertEquals("显示下20条", text(fans, R.id.load_more_btn));
		final int all = serverList("/api/movie_pinlun.php?page=1&pagesize=100").length();
		fans.findViewById(R.id.load_more_btn).performClick();
		AppRun.waitFor(() -> rows(lv) == all);
		assertEquals("已显示全部", text(fans, R.id.load_more_btn));

		// The last row is the oldest review, scored 8.0 of 10.
		View oldest = row(lv, all - 1);
		assertEquals("#汉江之子#故事很感人。", ((TextView) oldest.findViewById(R.id.user_cmt_cont)).getText().toString());
		RatingBar stars = (RatingBar) oldest.findViewById(R.id.movie_repeat_mark);
		assertEquals("8.0/10", stars.getRating() + "/" + stars.getNumStars());
		oldest.findViewById(R.id.d).performClick();
		assertEquals("+1", ShadowToast.getTextOfLatestToast());
		// Tapping a review's text opens its movie, here movie 1.
		oldest.findViewById(R.id.user_cmt_cont).performClick();
		assertEquals(1, AppRun.next(MovieDetailActivity.class).getIntent().getIntExtra("mid", 0));
	}

	// ---- helpers ----

	private YuleActivity openYule() {
		MainActivity home = AppRun.home();
		// Waits for the start's local database increment, recorded under increment_last_asset, so
		// lists and counts include it.
		app = (AppContext) home.getApplication();
		// the local DB increment of the start (adds KTV 34, adds and removes venue 35)
		AppRun.waitFor(() -> AppConfig.getAppConfig(app).get("increment_last_asset") != null);
		tap(home, "娱乐");
		yule = AppRun.next(YuleActivity.class);
		return yule;
	}

	private YuleListActivity openList(String category) {
		// Each call opens a new entertainment home and taps the category by its label.
		tap(openYule(), category);
		return AppRun.next(YuleListActivity.class);
	}

	/** The movie screen, from the entertainment home already open or from a new start. */
	private MovieActivity openMovies() {
		// Reuses the entertainment home opened earlier in the test, if any.
		if (yule == null) {
			openYule();
		}
		tap(yule, "影讯");
		return AppRun.next(MovieActivity.class);
	}

	/** 汉江之子 (movie 1) from the movies now showing, loaded. */
	private MovieDetailActivity openMovie() {
		MovieActivity movies = openMovies();
		final ListView lv = (ListView) movies.findViewById(R.id.xListView);
		// The first of the 3 movies now showing is 汉江之子; its page counts as loaded once its name
		// is shown.
		AppRun.waitFor(() -> rows(lv) == 3);
		lv.performItemClick(row(lv, 0), 0, 0);
		final MovieDetailActivity detail = AppRun.next(MovieDetailActivity.class);
		AppRun.waitFor(() -> "汉江之子".equals(text(detail, R.id.txt_moviedetails_movieName)));
		return detail;
	}

	/** Taps the list row of a venue and loads its page through the bridge, as the page does. */
	private static YuleWebDetailActivity openRow(YuleListActivity list, String id, String url) {
		// Scans until the row whose id matches, clicks it at its header-offset position with id 0,
		// checks the page loads the expected asset, then replays the page script's start and waits
		// for loadComplete.
		final ListView lv = (ListView) list.findViewById(R.id.xListView);
		AppRun.waitFor(() -> rows(lv) > 0);
		int i = 0;
		while (!id.equals(id(lv, i))) {
			i++;
		}
		lv.performItemClick(row(lv, i), lv.getHeaderViewsCount() + i, 0);
		YuleWebDetailActivity page = AppRun.next(YuleWebDetailActivity.class);
		final WebView web = (WebView) page.findViewById(R.id.webView);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		caller(page).onPageStartLoad();
		AppRun.waitFor(() -> "javascript:loadComplete();".equals(shadowOf(web).getLastLoadedUrl()));
		return page;
	}

	private static IShopWebClient caller(Activity page) {
		// The page's JavaScript bridge, registered on its WebView under the name caller.
		return (IShopWebClient) shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("caller");
	}

	/** Rates and writes a review, sends it, and waits until the form closes. */
	private static void post(final CommentScoreFormActivity form, float stars, String content) {
		((RatingBar) form.findViewById(R.id.rating_score)).setRating(stars);
		((EditText) form.findViewById(R.id.cmt_content)).setText(content);
		// Idling inside the wait lets the send and the form's close run on the looper.
		tap(form, "提交");
		AppRun.waitFor(() -> {
			AppRun.idle(100);
			return form.isFinishing();
		});
	}

	/** overplus|price of a tb_fun_list row in the local DB. */
	private String cinema(int id) {
		// Returns null when no row has that id; the cursor and the database are closed before
		// returning.
		SQLiteDatabase db = new DBManager(app).openDatabase();
		try {
			Cursor cur = db.rawQuery("select overplus,price from tb_fun_list where id=?", new String[] { "" + id });
			String s = cur.moveToFirst() ? cur.getString(0) + "|" + cur.getString(1) : null;
			cur.close();
			return s;
		} finally {
			db.close();
		}
	}

	private static String movieName(ListView lv, int i) {
		return ((TextView) row(lv, i).findViewById(R.id.movie_name)).getText().toString();
	}

	private static String cmtContent(ListView lv, int i) {
		return ((TextView) row(lv, i).findViewById(R.id.txt_moviedetails_talk_content)).getText().toString();
	}
}
