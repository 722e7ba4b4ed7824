/*
 * Drives the app's start-up and home screen under Robolectric, checking views, started intents,
 * dialogs, the local databases and the app config. Every test but the splash test reaches home
 * through AppRun.home. After each test, cleanUp calls AppRun.reset. The static helpers are shared:
 * tap finds a shown TextView by its exact text and clicks the nearest ancestor with a click
 * listener, openToolbar taps 菜单 and returns the latest popup, and isDrawable compares drawables by
 * constant state. Results that appear later, such as the carousel data, a finished login or the
 * start-up checks, are awaited with AppRun.waitFor before anything is asserted.
 */
package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shiyan.gira.android.ui.AboutSyActivity;
import shiyan.gira.android.ui.AdsActivity;
import shiyan.gira.android.ui.FlyWebActivity;
import shiyan.gira.android.ui.FoodActivity;
import shiyan.gira.android.ui.HotelActivity;
import shiyan.gira.android.ui.LineListPicActivity;
import shiyan.gira.android.ui.MainActivity;
import shiyan.gira.android.ui.NewsMainActivity;
import shiyan.gira.android.ui.RentCarActivity;
import shiyan.gira.android.ui.SettingActivity;
import shiyan.gira.android.ui.SupperTelBookActivity;
import shiyan.gira.android.ui.TcActivity;
import shiyan.gira.android.ui.TicketActivity;
import shiyan.gira.android.ui.TrainWebActivity;
import shiyan.gira.android.ui.UCenterActivity;
import shiyan.gira.android.ui.UserLoginActivity;
import shiyan.gira.android.ui.YuleActivity;
import shiyan.gira.android.utils.DBManager;
import shiyan.gira.android.widget.qrcode.MipcaActivityCapture;

/** Jobs S1-S6: splash, home carousel, tiles, toolbar, start-up checks, exit. */
@RunWith(RobolectricTestRunner.class)
public class StartHomeTest {

	/**
	 * AppRun.reset runs after every test, pass or fail, so the next test starts from what reset
	 * restores rather than from this test's leftovers.
	 */
	@After
	public void cleanUp() {
		AppRun.reset();
	}

	@Test
	public void splashPagesDotsAndSkip() {
		// This test builds AppStart itself instead of calling AppRun.home, and it resets before
		// doing so.
		AppRun.reset();
		AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
		// Lets 2000 ms pass in AppRun.idle before checking that the launcher image is gone and the
		// three-page pager is shown.
		AppRun.idle(2000);
		assertEquals(View.GONE, start.findViewById(R.id.lancher_image).getVisibility());
		ViewPager pager = (ViewPager) start.findViewById(R.id.lancher_pager);
		LinearLayout dots = (LinearLayout) start.findViewById(R.id.lancher_dot_container);
		TextView skip = (TextView) start.findViewById(R.id.action_goto_end);
		assertTrue(pager.isShown());
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		assertEquals("跳过", skip.getText().toString());

		// On the last page (index 2 of 3) the skip label turns to 进入 and the third dot uses
		// dot_selected; going back to page 1 brings 跳过 back.
		pager.setCurrentItem(2);
		assertEquals("进入", skip.getText().toString());
		assertTrue(isDrawable(dots.getChildAt(2), R.drawable.dot_selected));
		assertTrue(isDrawable(dots.getChildAt(0), R.drawable.dot_not_selected));
		pager.setCurrentItem(1);
		assertEquals("跳过", skip.getText().toString());

		// the local DB is copied from the assets before home
		assertTrue(new File(DBManager.DB_PATH, DBManager.ORIGIN_DB_NAME).isFile());

		// Tapping 跳过 must finish the splash, and the next screen must be MainActivity.
		skip.performClick();
		assertTrue(start.isFinishing());
		AppRun.next(MainActivity.class);
	}

	@Test
	public void carouselFromServerOneDotPerAdTapOpensAd() {
		MainActivity home = AppRun.home();
		final ViewPager pager = (ViewPager) home.findViewById(R.id.image_swiper);
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.dot_container);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getAdapter().getCount() > 0;
			}
		});
		// Three ads give three dots, and the first dot starts focused.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		assertTrue(isDrawable(dots.getChildAt(0), R.drawable.dot_small_focus));

		// With smoothScroll false the pager jumps straight to page 1; the short idle lets the dots
		// update before the focus checks.
		pager.setCurrentItem(1, false);
		AppRun.idle(100);
		assertTrue(isDrawable(dots.getChildAt(1), R.drawable.dot_small_focus));
		assertTrue(isDrawable(dots.getChildAt(0), R.drawable.dot_small_unfocus));

		// The visible page is picked as the child whose left edge equals the pager's scrollX, not
		// by child index.
		View page = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (child.getLeft() == pager.getScrollX()) {
				page = child;
			}
		}
		assertNotNull(page);
		// Clicking ad index 1 must open AdsActivity with its title in the intent, and its WebView
		// must load the news page with id 3 from the backend.
		page.performClick();
		AdsActivity ads = AppRun.next(AdsActivity.class);
		assertEquals("丹江口观鸟季", ads.getIntent().getStringExtra("ads_title"));
		assertEquals(AppRun.BACKEND + "/appapi/gs_android_news.php?id=3",
				shadowOf((android.webkit.WebView) ads.findViewById(R.id.ads_webview)).getLastLoadedUrl());
	}

	@Test
	public void everyTileOpensItsScreen() {
		MainActivity home = AppRun.home();
		// Pairs each tile label with the activity it must start. tap matches the label text
		// exactly, so a relabelled tile fails with the "nothing to tap" message.
		Object[][] tiles = { { "门票", TicketActivity.class }, { "线路", LineListPicActivity.class },
				{ "酒店", HotelActivity.class }, { "攻略", NewsMainActivity.class }, { "美食", FoodActivity.class },
				{ "走进十堰", AboutSyActivity.class }, { "租车", RentCarActivity.class }, { "娱乐", YuleActivity.class },
				{ "特产", TcActivity.class }, { "火车票", TrainWebActivity.class }, { "机票", FlyWebActivity.class },
				{ "超级电话本", SupperTelBookActivity.class } };
		// Home stays open between taps, so each tile is tapped from the same decor view and the
		// started activity is checked with AppRun.next.
		for (Object[] tile : tiles) {
			tap(home.getWindow().getDecorView(), (String) tile[0]);
			@SuppressWarnings("unchecked")
			Class<? extends android.app.Activity> type = (Class<? extends android.app.Activity>) tile[1];
			AppRun.next(type);
		}
	}

	@Test
	public void toolbarFollowsLoginState() {
		MainActivity home = AppRun.home();
		// While logged out, the user row reads 用户登录; tapping it closes the popup and opens
		// UserLoginActivity with the uri extra 1.
		PopupWindow popup = openToolbar(home);
		TextView user = (TextView) popup.getContentView().findViewById(R.id.user);
		assertEquals("用户登录", user.getText().toString());
		user.performClick();
		assertFalse(popup.isShowing());
		UserLoginActivity login = AppRun.next(UserLoginActivity.class);
		assertEquals(1, login.getIntent().getIntExtra("uri", -1));

		((TextView) login.findViewById(R.id.login_user)).setText("13800000000");
		((TextView) login.findViewById(R.id.login_password)).setText("123456");
		tap(login.getWindow().getDecorView(), "登录");
		// The login screen finishes once the login succeeds; the toolbar is then reopened, and its
		// row must now read 用户中心.
		waitFinishing(login);

		popup = openToolbar(home);
		user = (TextView) popup.getContentView().findViewById(R.id.user);
		assertEquals("用户中心", user.getText().toString());
		user.performClick();
		AppRun.next(UCenterActivity.class);

		// a login ends after its 15 days
		SQLiteDatabase inner = new DBManager(home).openInnerDatabase();
		// Moving endtime one minute into the past expires the stored login without any wait, so
		// the reopened toolbar shows 用户登录 again.
		inner.execSQL("update tb_user2 set endtime=datetime('now','-1 minute')");
		inner.close();
		popup = openToolbar(home);
		assertEquals("用户登录", ((TextView) popup.getContentView().findViewById(R.id.user)).getText().toString());

		tap(popup.getContentView(), "扫一扫");
		// The scanner is checked through the application's next started intent rather than through
		// AppRun.next.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
		popup = openToolbar(home);
		tap(popup.getContentView(), "设置");
		AppRun.next(SettingActivity.class);
	}

	@Test
	public void startUpChecksVersionCachesAdsAndAppliesIncrements() throws Exception {
		TestBackend.store().obj("version").addProperty("versionCode", 2);
		final MainActivity home;
		try {
			home = AppRun.home();
			AppRun.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowAlertDialog.getLatestAlertDialog() != null;
				}
			});
		} finally {
			TestBackend.store().obj("version").addProperty("versionCode", 1);
		}
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件版本更新", shadowOf(offer).getTitle().toString());
		// Only the start of the update message is fixed; the rest of the text is not checked.
		assertTrue(shadowOf(offer).getMessage().toString().startsWith("发现新版本 V1.0"));

		final AppContext app = (AppContext) home.getApplication();
		// Waits for both start-up jobs: the increment marker reaching "5" in AppConfig, and
		// ads.json written to the cache dir.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "5".equals(AppConfig.getAppConfig(app).get("increment_last_asset"))
						&& new File(app.getCacheDir(), "ads.json").isFile();
			}
		});
		// The cached ads are read back by key; the first food ad's title must match.
		assertEquals("美食节优惠券免费领", app.getListAds("food").get(0).get("title"));

		SQLiteDatabase db = new DBManager(app).openDatabase();
		try {
			// After the increments are applied, row 23 of tb_food_list has price 58, row 34 of
			// tb_fun_list has the new name, and tb_fun_list has no row 35.
			assertEquals("58", one(db, "select per_price from tb_food_list where id=23"));
			assertEquals("欢唱KTV(北京中路店)", one(db, "select name from tb_fun_list where id=34"));
			assertEquals("0", one(db, "select count(*) from tb_fun_list where id=35"));
		} finally {
			db.close();
		}
	}

	@Test
	public void secondBackWithinTwoSecondsExits() {
		// Settings is opened first so the test can check that the exiting back press also finishes
		// activities above home.
		MainActivity home = AppRun.home();
		PopupWindow popup = openToolbar(home);
		tap(popup.getContentView(), "设置");
		SettingActivity setting = AppRun.next(SettingActivity.class);

		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back press only shows the msg_app_exit toast; the second press, made straight
		// after it, finishes home and the open SettingActivity.
		assertEquals(home.getString(R.string.msg_app_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
		assertTrue(setting.isFinishing());
	}

	/**
	 * Taps 菜单 and returns the application's latest popup window, asserting that it is shown.
	 * Callers reopen it after actions because tapping a row can close it.
	 */
	static PopupWindow openToolbar(MainActivity home) {
		tap(home.getWindow().getDecorView(), "菜单");
		PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	/**
	 * Polls until the given activity is finishing; used after actions that end by closing a
	 * screen.
	 */
	static void waitFinishing(final android.app.Activity a) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/**
	 * Returns the first column of the first row as a string. Fails the test if the query yields no
	 * row, and closes the cursor in every case.
	 */
	static String one(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		try {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	/**
	 * Compares by constant state, so two drawables loaded from the same resource match even when
	 * they are different objects. The view must be an ImageView with a drawable set.
	 */
	static boolean isDrawable(View image, int res) {
		return ((ImageView) image).getDrawable().getConstantState()
				.equals(image.getResources().getDrawable(res).getConstantState());
	}

	/** Taps the shown view with this text, or the clickable row holding it. */
	static void tap(View root, String text) {
		View v = find(root, text);
		assertNotNull("nothing to tap shows " + text, v);
		// performClick returns false when no click listener ran, so a found view that does nothing
		// fails the assert; idle(10) then lets posted work run.
		assertTrue(text, v.performClick());
		AppRun.idle(10);
	}

	/**
	 * Depth-first search in child order. A shown TextView with exactly this text resolves to
	 * itself or to its nearest ancestor that has a click listener. If no ancestor has one, the
	 * match is skipped and the search goes on.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
			for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
				if (p.hasOnClickListeners()) {
					return p;
				}
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
