/*
 * Checks the city intro under Robolectric: the index page, a block's detail, an album grouped by
 * category, and the photo gallery of each photo source. Web pages are driven through the
 * JavaScript interface that each screen registers as "caller". The test calls its onPageStartLoad,
 * waits until the screen loads javascript:loadComplete(); into the WebView, then parses the JSON
 * from onPageLoadData. Block data is read from the local database opened through DBManager, and
 * some of it from the test backend; tests that break backend data restore it in finally.
 */
package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.concurrent.Callable;

import com.google.gson.JsonElement;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shiyan.gira.android.ui.AboutSyActivity;
import shiyan.gira.android.ui.AboutSyGalleryActivity;
import shiyan.gira.android.ui.AboutSyWebDetailActivity;
import shiyan.gira.android.ui.CommonHtmlClientActivity;
import shiyan.gira.android.ui.GalleryActivity;
import shiyan.gira.android.ui.MainActivity;
import shiyan.gira.android.ui.NewsWebActivity;
import shiyan.gira.android.ui.UIHelper;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.utils.IIntroWebDetail;

/** I1-I4: the intro index, a block's detail, an album and the photo gallery of each type. */
@RunWith(RobolectricTestRunner.class)
public class IntroGalleryTest {

	static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.webView);
	}

	static void waitJs(final WebView wv, final String js) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Compares the last loaded url for exact equality, so any later load into the
				// WebView ends the match.
				return js.equals(shadowOf(wv).getLastLoadedUrl());
			}
		});
	}

	static Intent started() {
		// Peeks at the next started Intent without removing it from the queue; null means nothing
		// has been started.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	/** The intro index, then a link of the page: sy:<title>:<block> or sy:<album>. */
	static AboutSyActivity intro() {
		MainActivity home = AppRun.home();
		// Opens the index through the home screen's onIntro handler, with no view passed.
		home.onIntro(null);
		return AppRun.next(AboutSyActivity.class);
	}

	static boolean tapLink(AboutSyActivity intro, String url) {
		WebView wv = web(intro);
		// Returns whether the screen's WebViewClient took the link, which is what a tap on it in
		// the page would do.
		return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
	}

	/** Opens the detail page of a block and runs the page's load: the JSON the page gets. */
	static JSONObject detail(AboutSyWebDetailActivity a) throws Exception {
		IIntroWebDetail caller = (IIntroWebDetail) shadowOf(web(a)).getJavascriptInterface("caller");
		caller.onPageStartLoad();
		// The JSON is read only after the screen has loaded loadComplete(), its signal that the
		// data is in place.
		waitJs(web(a), "javascript:loadComplete();");
		return new JSONObject(caller.onPageLoadData());
	}

	static AboutSyGalleryActivity album(final AboutSyGalleryActivity a) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// An adapter count above 1 means at least one category has joined the first item;
				// the short idle then runs posted work before the test reads rows.
				return ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount() > 1;
			}
		});
		AppRun.idle(100);
		return a;
	}

	static GalleryActivity gallery() {
		final GalleryActivity g = AppRun.next(GalleryActivity.class);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Once the photos are in, the title becomes a position counter such as "2/3", so a
				// "/" marks the gallery as loaded.
				return text(g, R.id.tvTitle).contains("/");
			}
		});
		return g;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void indexOpensBlocksAndAlbums() {
		AboutSyActivity intro = intro();
		assertEquals("file:///android_asset/syjs_index.html", shadowOf(web(intro)).getLastLoadedUrl());
		AboutSyActivity.SimpleWebListener caller = (AboutSyActivity.SimpleWebListener) shadowOf(web(intro)).getJavascriptInterface("caller");
		assertTrue(caller.onLoadHeight() > 0);

		// A link with two parts after sy: opens a block's detail, with the title part
		// percent-encoded. A link with one part opens that block's album.
		assertTrue(tapLink(intro, "sy:%E5%8D%81%E5%A0%B0%E5%B8%82%E6%83%85:SY1000005"));
		AboutSyWebDetailActivity detail = AppRun.next(AboutSyWebDetailActivity.class);
		assertEquals("SY1000005", detail.getIntent().getStringExtra("block_id"));
		assertEquals("十堰市情", text(detail, R.id.tvTitle));

		assertTrue(tapLink(intro, "sy:SY1000010"));
		AboutSyGalleryActivity album = AppRun.next(AboutSyGalleryActivity.class);
		assertEquals("SY1000010", album.getIntent().getStringExtra("block_id"));
	}

	@Test
	public void blockDetailFromLocalDbWithServerShiqing() throws Exception {
		AboutSyActivity intro = intro();
		tapLink(intro, "sy:%E5%8D%81%E5%A0%B0%E5%B8%82%E6%83%85:SY1000005");
		AboutSyWebDetailActivity a = AppRun.next(AboutSyWebDetailActivity.class);
		JSONObject d = detail(a);
		assertEquals("十堰市情", d.getString("title"));
		assertTrue(d.getString("content").contains("南水北调"));
		// pic_count and pic_url describe the block's photos, and insy is the server item attached
		// to this block.
		assertEquals("2", d.getString("pic_count"));
		assertTrue(d.getString("pic_url").contains("SY1000005"));
		assertEquals("十堰市情", d.getJSONObject("insy").getString("title"));
		// the page loads again (a reload): its data comes again from the local DB
		web(a).loadUrl("file:///android_asset/syjs_info.html");
		assertEquals("十堰市情", detail(a).getString("title"));

		IIntroWebDetail caller = (IIntroWebDetail) shadowOf(web(a)).getJavascriptInterface("caller");
		// The insy id opens the news screen, which takes the block's title.
		caller.onShowInsyDetail(d.getJSONObject("insy").getInt("id"));
		NewsWebActivity news = AppRun.next(NewsWebActivity.class);
		assertEquals(1, news.getIntent().getIntExtra("news_id", 0));
		assertEquals("十堰市情", news.getIntent().getStringExtra("title"));
		caller.onShowGallery();
		assertEquals("SY1000005", AppRun.next(AboutSyGalleryActivity.class).getIntent().getStringExtra("block_id"));

		// other blocks: no server item, and the insy link does nothing
		tapLink(intro, "sy:%E5%8E%86%E5%8F%B2%E6%B2%BF%E9%9D%A9:SY1000002");
		a = AppRun.next(AboutSyWebDetailActivity.class);
		d = detail(a);
		assertEquals("历史沿革", d.getString("title"));
		// Without a server item the page data has no insy key.
		assertFalse(d.has("insy"));
		((IIntroWebDetail) shadowOf(web(a)).getJavascriptInterface("caller")).onShowInsyDetail(1);
		assertNull(started());
	}

	@Test
	public void albumByCategoryWithBanner() {
		AboutSyActivity intro = intro();
		tapLink(intro, "sy:SY1000010");
		AboutSyGalleryActivity a = album(AppRun.next(AboutSyGalleryActivity.class));
		ListView lv = (ListView) a.findViewById(R.id.listView);
		// One item comes ahead of the three categories. Row 2 is the second category, whose title
		// gives its name and its count of files.
		assertEquals(1 + 3, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(2, null, lv);
		assertEquals("4A级(4家)", ((TextView) row.findViewById(R.id.grid_title)).getText().toString());

		final View banner = a.findViewById(R.id.ad);
		// The banner is clicked only after it has become visible.
		AppRun.waitFor(() -> banner.getVisibility() == View.VISIBLE);
		banner.performClick();
		CommonHtmlClientActivity list = AppRun.next(CommonHtmlClientActivity.class);
		assertEquals(AppRun.BACKEND + "/api/inshiyan_list.php?type=jingqu", list.getIntent().getStringExtra("url"));
		assertEquals(4, list.getIntent().getIntExtra("type", 0));

		// a cell of 4A级: the scenic spot's own photos
		((GridView) row.findViewById(R.id.gridView)).performItemClick(null, 1, 0);
		// Grid cell 1 opens that spot's own photos, tid 2, of which there is one.
		GalleryActivity g = gallery();
		assertEquals(2, g.getIntent().getIntExtra("tid", 0));
		assertEquals("1/1", text(g, R.id.tvTitle));
		assertEquals("赛武当全景", text(g, R.id.gallery_title));
	}

	@Test
	public void galleryOfAlbumCategoryOpensOnTheTappedCell() {
		AboutSyActivity intro = intro();
		tapLink(intro, "sy:SY1000012");
		AboutSyGalleryActivity a = album(AppRun.next(AboutSyGalleryActivity.class));
		ListView lv = (ListView) a.findViewById(R.id.listView);
		// Row 1 is the first category, and its grid cell 1 opens the gallery at that cell: the
		// second of three photos.
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("农产品", ((TextView) row.findViewById(R.id.grid_title)).getText().toString());
		((GridView) row.findViewById(R.id.gridView)).performItemClick(null, 1, 0);
		GalleryActivity g = gallery();
		assertEquals("2/3", text(g, R.id.tvTitle));
		assertEquals("房县黄酒", text(g, R.id.gallery_title));
		assertEquals("糯米酿制的黄酒。", text(g, R.id.gallery_info));
	}

	@Test
	public void albumAndGalleryKeepFilesWithoutCategory() {
		AboutSyActivity intro = intro();
		SQLiteDatabase db = new DBManager(intro).openDatabase();
		// With one file's cate_name cleared, the grid must still hold all 4 cells, and cell 3 must
		// open at 4/4. The connection is closed before the screen opens the database.
		db.execSQL("update tb_city_file set cate_name=null where id=24");
		db.close();
		tapLink(intro, "sy:SY1000011");
		AboutSyGalleryActivity a = album(AppRun.next(AboutSyGalleryActivity.class));
		ListView lv = (ListView) a.findViewById(R.id.listView);
		GridView grid = (GridView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.gridView);
		assertEquals(4, grid.getAdapter().getCount());
		grid.performItemClick(null, 3, 0);
		GalleryActivity g = gallery();
		assertEquals("4/4", text(g, R.id.tvTitle));
		assertEquals("竹溪蒸盆", text(g, R.id.gallery_title));
	}

	@Test
	public void galleryOfEachLocalTable() {
		MainActivity home = AppRun.home();
		// Each case is {gallery type, second argument of showGalleryDetail, photo count}. For
		// example, {8, 3, 3} calls showGalleryDetail(home, 3, 8, 0) and expects "1/3".
		int[][] cases = { { 1, 1, 3 }, { 2, 1, 3 }, { 3, 1, 3 }, { 5, 1, 3 }, { 8, 3, 3 } };
		for (int[] c : cases) {
			UIHelper.showGalleryDetail(home, c[1], c[0], 0);
			GalleryActivity g = gallery();
			assertEquals("type " + c[0], "1/" + c[2], text(g, R.id.tvTitle));
			assertFalse("type " + c[0], text(g, R.id.gallery_title).isEmpty());
			// the photo of a host-less path comes from HOST1
			final ViewGroup vp = (ViewGroup) g.findViewById(R.id.image_swiper);
			AppRun.waitFor(() -> vp.getChildCount() > 0 && ((ImageView) vp.getChildAt(0)).getDrawable() != null);
		}
	}

	@Test
	public void galleryOfServerListUrlsAndLineData() throws Exception {
		MainActivity home = AppRun.home();
		// The two-argument call takes the photo list from the server: three photos, titled with
		// the item's name and an index.
		UIHelper.showGalleryDetail(home, 26, 4);
		GalleryActivity g = gallery();
		assertEquals("1/3", text(g, R.id.tvTitle));
		assertEquals("武当山金顶云海 1", text(g, R.id.gallery_title));
		// the server's list fails: the gallery stays empty, the screen stays up
		final JsonElement photos = TestBackend.store().seed.remove("photos");
		try {
			UIHelper.showGalleryDetail(home, 26, 4);
			final GalleryActivity broken = AppRun.next(GalleryActivity.class);
			// Twenty rounds of idle plus sleep give the failing request about a second to end.
			// gallery() cannot be used here because the title never gains a "/".
			for (int i = 0; i < 20; i++) {
				AppRun.idle(50);
				Thread.sleep(50);
			}
			assertEquals(0, ((ViewPager) broken.findViewById(R.id.image_swiper)).getAdapter().getCount());
		} finally {
			TestBackend.store().seed.add("photos", photos);
		}

		// Pipe-separated urls with start index 2 open on the third of three photos.
		UIHelper.showGalleryDetail(home, "http://x/a.jpg|http://x/b.jpg|http://x/c.jpg", 16, 2);
		assertEquals("3/3", text(gallery(), R.id.tvTitle));

		com.alibaba.fastjson.JSONArray line = com.alibaba.fastjson.JSONArray.parseArray(
				"[{\"title\":\"第一天\",\"url\":\"http://x/1.jpg\",\"content\":\"武当山\"},{\"title\":\"第二天\",\"url\":\"http://x/2.jpg\",\"content\":\"丹江口\"}]");
		// Each day object supplies a title, a photo url and content, and the content becomes the
		// photo's info text.
		UIHelper.showLineGalleryDetail(home, line);
		g = gallery();
		assertEquals("1/2", text(g, R.id.tvTitle));
		assertEquals("武当山", text(g, R.id.gallery_info));
	}

	static void waitChild(final ViewSwitcher vs, final int child) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls until the switcher shows the given child; in these screens child 1 holds
				// the reload view that the test clicks.
				return vs.getDisplayedChild() == child;
			}
		});
	}

	@Test
	public void brokenDataFileShowsReloadOnAlbumAndBlock() throws Exception {
		AboutSyActivity intro = intro();
		// The database file name follows the app's current data version, with a default name when
		// the version is empty.
		String version = ((AppContext) intro.getApplication()).getCurrentDataVersion();
		// an empty data file where the local DB should be: every query fails
		assertTrue(new File(DBManager.DB_PATH, version.isEmpty() ? "hbyoo_v1.db" : version + ".db").createNewFile());

		tapLink(intro, "sy:SY1000011");
		AboutSyGalleryActivity album = AppRun.next(AboutSyGalleryActivity.class);
		ViewSwitcher vs = (ViewSwitcher) album.findViewById(R.id.vs);
		waitChild(vs, 1);
		// A reload switches straight back to child 0. The file is still empty, so the query fails
		// again and child 1 returns.
		album.findViewById(R.id.state_reload).performClick();
		assertEquals(0, vs.getDisplayedChild());
		waitChild(vs, 1);

		tapLink(intro, "sy:%E5%8E%86%E5%8F%B2%E6%B2%BF%E9%9D%A9:SY1000002");
		AboutSyWebDetailActivity block = AppRun.next(AboutSyWebDetailActivity.class);
		((IIntroWebDetail) shadowOf(web(block)).getJavascriptInterface("caller")).onPageStartLoad();
		// The block's load is started by hand on its caller, as detail() does, because nothing
		// else starts it here.
		vs = (ViewSwitcher) block.findViewById(R.id.vs);
		waitChild(vs, 1);
		block.findViewById(R.id.state_reload).performClick();
		assertEquals(0, vs.getDisplayedChild());
		waitChild(vs, 1);
	}
}
