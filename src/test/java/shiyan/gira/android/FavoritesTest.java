/*
 * Robolectric tests for the favourites screens and for keyword search with its history. Favourites
 * are written straight into tb_favorite through DBManager's inner database, and only then is the
 * favourites list opened through home, 菜单, settings and 我的收藏, so its tile counts include those
 * rows. The tests then check the detail lists, opening a row, swipe-to-delete and the title-tap
 * insert, comparing screens with SQL counts. The search tests drive SearchActivity through editor
 * actions and check its result intent and the history it shows for each search type.
 */
package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import shiyan.gira.android.ui.FavoriteDetailList;
import shiyan.gira.android.ui.FavoriteListActivity;
import shiyan.gira.android.ui.FoodWebDetailActivity;
import shiyan.gira.android.ui.MainActivity;
import shiyan.gira.android.ui.SearchActivity;
import shiyan.gira.android.ui.SettingActivity;
import shiyan.gira.android.ui.TcActivity;
import shiyan.gira.android.utils.DBManager;

/** U10 favourites (counts, list, open, swipe-delete, lucky insert) and U11 keyword search with history. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	/** Home → 菜单 → 设置 → 我的收藏, with the given favourites (type, target id, title) stored first. */
	static FavoriteListActivity favourites(Object[][] rows) {
		// The home activity is the context for DBManager, and the rows go in before any favourites
		// screen exists, so the screen's first read already sees them.
		MainActivity home = AppRun.home();
		SQLiteDatabase db = new DBManager(home).openInnerDatabase();
		for (Object[] r : rows) {
			// Each row supplies type, target id and title as r[0], r[1] and r[2]; the image path
			// is the same for every row.
			db.execSQL("insert into tb_favorite(type,target_id,image,title) values(?,?,?,?)",
					new Object[] { r[0], r[1], "/uploads/x.jpg", r[2] });
		}
		// The connection is closed before navigation; every helper here opens and closes its own.
		db.close();
		// The settings entry is reached as a user would: the toolbar's 菜单 view first, then
		// onSetting.
		home.onToolbar(AppRun.find(home.getWindow().getDecorView(), "菜单"));
		home.onSetting(null);
		AppRun.next(SettingActivity.class).onFavor(null);
		return AppRun.next(FavoriteListActivity.class);
	}

	/**
	 * The category tile is found by a tag equal to the favourite type as text, and the number is
	 * its R.id.count label; with two type-1 rows, count(fav, "1") is "2".
	 */
	static String count(Activity a, String tag) {
		return ((TextView) a.getWindow().getDecorView().findViewWithTag(tag).findViewById(R.id.count)).getText().toString();
	}

	/**
	 * The condition is appended to the SQL as written, so string values must be quoted by the
	 * caller, as in "title='第二家'". The application context is used, so no activity is needed.
	 */
	static int stored(String where) {
		SQLiteDatabase db = new DBManager(RuntimeEnvironment.getApplication()).openInnerDatabase();
		Cursor c = db.rawQuery("select count(*) from tb_favorite where " + where, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	/**
	 * Both counts must match, so the rows are laid out as children and getChildAt is safe to use
	 * afterwards.
	 */
	static void rows(final ListView list, final int n) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == n && list.getChildCount() == n;
			}
		});
	}

	/**
	 * Down time and event time are both "now" and there are no meta keys; the pooled event is
	 * recycled once dispatched.
	 */
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void countsListOpenAndSwipeDelete() {
		// Two type-1 rows, one type-6 row and one type-9 row.
		FavoriteListActivity fav = favourites(new Object[][] { { 1, 1, "车城鄂菜馆" }, { 1, 2, "第二家" },
				{ 6, 3, "武当山" }, { 9, 88, "网上景点" } });
		assertEquals("2", count(fav, "1"));
		assertEquals("2", count(fav, "6")); // type 9 tickets count with type 6
		assertEquals("0", count(fav, "2"));
		// With no type-2 rows, tapping that tile only shows a toast, and the next line checks that
		// nothing was started.
		fav.getWindow().getDecorView().findViewWithTag("2").performClick();
		assertEquals("您还没有搜藏任何娱乐信息！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		fav.getWindow().getDecorView().findViewWithTag("1").performClick();
		FavoriteDetailList list = AppRun.next(FavoriteDetailList.class);
		assertEquals("美食收藏", ((TextView) list.findViewById(R.id.tvTitle)).getText().toString());
		final ListView lv = (ListView) list.findViewById(R.id.xListView);
		rows(lv, 2);
		assertEquals("车城鄂菜馆", ((TextView) lv.getChildAt(0).findViewById(R.id.listitem_title)).getText().toString());

		// Opening a favourite passes its target id as food_id and marks the page as a favourite.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		FoodWebDetailActivity food = AppRun.next(FoodWebDetailActivity.class);
		assertEquals(1, food.getIntent().getIntExtra("food_id", 0));
		assertTrue(food.getIntent().getBooleanExtra("favorite", false));

		// a swipe over the second row shows its delete button; a tap on it removes that favourite
		View second = lv.getChildAt(1);
		// The vertical middle of the second row, so all three events land on that row while x
		// moves right from 20 to 400.
		float y = second.getTop() + second.getHeight() / 2f;
		touch(lv, MotionEvent.ACTION_DOWN, 20, y);
		touch(lv, MotionEvent.ACTION_MOVE, 200, y);
		touch(lv, MotionEvent.ACTION_UP, 400, y);
		View del = second.findViewById(R.id.listitem_delbtn);
		assertEquals(View.VISIBLE, del.getVisibility());
		// Only the swiped row shows its delete button.
		assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.listitem_delbtn).getVisibility());
		del.performClick();
		// The delete removes only the second row's stored entry; the first favourite is still
		// there.
		assertEquals(1, stored("type=1 and title='车城鄂菜馆'"));
		assertEquals(0, stored("title='第二家'"));
		rows(lv, 1);
		// The favourites tile below already shows the lower count while the detail list is still
		// open.
		assertEquals("1", count(fav, "1"));
	}

	@Test
	public void ticketsOnlyOfType9CountAndTheLastDeleteEmptiesTheList() {
		// A single type-9 row, which must still show under tile 6 and open in its list.
		FavoriteListActivity fav = favourites(new Object[][] { { 9, 88, "网上景点" } });
		assertEquals("1", count(fav, "6"));
		fav.getWindow().getDecorView().findViewWithTag("6").performClick();
		FavoriteDetailList list = AppRun.next(FavoriteDetailList.class);
		ListView lv = (ListView) list.findViewById(R.id.xListView);
		rows(lv, 1);
		View row = lv.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		touch(lv, MotionEvent.ACTION_DOWN, 20, y);
		touch(lv, MotionEvent.ACTION_MOVE, 200, y);
		touch(lv, MotionEvent.ACTION_UP, 400, y);
		row.findViewById(R.id.listitem_delbtn).performClick();
		rows(lv, 0);
		// Deleting the last row shows the empty-state container.
		assertEquals(View.VISIBLE, list.findViewById(R.id.null_container).getVisibility());
		assertEquals("0", count(fav, "6"));
	}

	@Test
	public void luckyInsertAtMostThreeTimes() {
		// Tapping the list title adds copies of this favourite. The first 5 taps add nothing.
		// After 22 taps there are 4 rows, so three inserts were made, followed by the "FFC~"
		// toast. Ten more taps add nothing, which keeps the count at 4.
		FavoriteListActivity fav = favourites(new Object[][] { { 5, 1, "武当山两日游" } });
		fav.getWindow().getDecorView().findViewWithTag("5").performClick();
		FavoriteDetailList list = AppRun.next(FavoriteDetailList.class);
		ListView lv = (ListView) list.findViewById(R.id.xListView);
		rows(lv, 1);
		View title = list.findViewById(R.id.tvTitle);
		for (int i = 0; i < 5; i++) {
			title.performClick();
		}
		assertEquals(1, stored("type=5")); // nothing up to the fifth tap
		for (int i = 0; i < 17; i++) {
			title.performClick();
		}
		assertEquals(4, stored("type=5"));
		assertEquals("FFC~", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 10; i++) {
			title.performClick();
		}
		assertEquals(4, stored("type=5"));
		rows(lv, 4);
		// Idle so the tile's count can catch up before it is read.
		AppRun.idle(100);
		assertEquals("4", count(fav, "5"));
	}

	@Test
	public void searchKeepsHistoryPerTypeAndClears() {
		MainActivity home = AppRun.home();
		home.onTc(null);
		TcActivity tc = AppRun.next(TcActivity.class);
		final ListView tcList = (ListView) tc.findViewById(R.id.xListView);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The count comes from the wrapped adapter, so header rows are left out; 20 rows
				// means the first page has loaded.
				return ((HeaderViewListAdapter) tcList.getAdapter()).getWrappedAdapter().getCount() == 20;
			}
		});

		tc.onSearch(null);
		SearchActivity search = AppRun.next(SearchActivity.class);
		assertEquals("特产搜索", ((TextView) search.findViewById(R.id.tvTitle)).getText().toString());
		EditText kw = (EditText) search.findViewById(R.id.search_keywords);
		// Keywords of only blanks are refused with a toast, and the activity stays open.
		kw.setText("  ");
		kw.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast());
		assertFalse(search.isFinishing());
		kw.setText("绿松石");
		kw.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Valid keywords finish the search with result code 100 and the keywords as an extra.
		assertTrue(search.isFinishing());
		Intent back = shadowOf(search).getResultIntent();
		assertEquals(100, shadowOf(search).getResultCode());
		assertEquals("绿松石", back.getStringExtra("keywords"));

		// The result is handed back to the TC screen as if the search had returned.
		shadowOf(tc).receiveResult(search.getIntent(), 100, back);
		final ListAdapter shops = ((HeaderViewListAdapter) tcList.getAdapter()).getWrappedAdapter();
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A filtered list is expected to be shorter than 10 rows, and each row must
				// contain the keyword in its name or its address.
				return shops.getCount() > 0 && shops.getCount() < 10;
			}
		});
		for (int i = 0; i < shops.getCount(); i++) {
			View row = shops.getView(i, null, tcList);
			String name = ((TextView) row.findViewById(R.id.listitem_tc_title)).getText().toString();
			String address = ((TextView) row.findViewById(R.id.listitem_tc_address)).getText().toString();
			assertTrue(name + address, (name + address).contains("绿松石"));
		}

		// the history: newest first, distinct, at most 8, and only for its own type
		for (String w : new String[] { "茶", "黄酒", "木耳", "香菇", "蜂蜜", "贡米", "山珍", "茶" }) {
			// Each keyword is sent from a new type-3 search. The list below is read from the TC
			// screen's own search, so that screen's history holds these entries. Eight words are
			// sent and "茶" is sent twice, giving seven distinct words plus the earlier "绿松石",
			// which is eight. The repeated "茶" is moved to the top, with "山珍" next.
			Intent again = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("search_type", 3);
			SearchActivity s = Robolectric.buildActivity(SearchActivity.class, again).setup().get();
			EditText e = (EditText) s.findViewById(R.id.search_keywords);
			e.setText(w);
			e.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		}
		tc.onSearch(null);
		search = AppRun.next(SearchActivity.class);
		final ListView history = (ListView) search.findViewById(R.id.listview);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return history.getAdapter().getCount() > 0;
			}
		});
		assertEquals(8, history.getAdapter().getCount());
		assertEquals("茶", history.getAdapter().getItem(0));
		assertEquals("山珍", history.getAdapter().getItem(1));

		// Type 1 has no history, although other types do.
		Intent food = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("search_type", 1);
		SearchActivity other = Robolectric.buildActivity(SearchActivity.class, food).setup().get();
		AppRun.idle(200);
		assertEquals(0, ((ListView) other.findViewById(R.id.listview)).getAdapter().getCount());

		// a history row returns its keywords; 清除 empties this type's history
		AppRun.idle(100);
		// Position 1 is "山珍", and clicking it returns that word as the keywords.
		history.performItemClick(history.getChildAt(1), 1, 1);
		assertEquals("山珍", shadowOf(search).getResultIntent().getStringExtra("keywords"));
		tc.onSearch(null);
		search = AppRun.next(SearchActivity.class);
		// After onClear the list is empty, and it is still empty when the search is opened again,
		// so the clear was stored.
		search.onClear(null);
		assertEquals(0, ((ListView) search.findViewById(R.id.listview)).getAdapter().getCount());
		tc.onSearch(null);
		search = AppRun.next(SearchActivity.class);
		AppRun.idle(300);
		assertEquals(0, ((ListView) search.findViewById(R.id.listview)).getAdapter().getCount());
	}

	@Test
	public void searchClosesItsHistoryWhenFinished() throws Exception {
		MainActivity home = AppRun.home();
		SQLiteDatabase db = new DBManager(home).openInnerDatabase();
		db.execSQL("insert into tb_search_history(type,keywords) values(1,'热干面')");
		db.close();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("search_type", 1);
		ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, intent).setup();
		final ListView history = (ListView) search.get().findViewById(R.id.listview);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return history.getAdapter().getCount() == 1;
			}
		});
		search.pause().stop().destroy();
		Field f = SearchActivity.class.getDeclaredField("database");
		f.setAccessible(true);
		assertFalse(((SQLiteDatabase) f.get(search.get())).isOpen());
	}
}
