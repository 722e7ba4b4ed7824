package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shiyan.gira.android.ui.GalleryActivity;
import shiyan.gira.android.ui.MainActivity;
import shiyan.gira.android.ui.NewsMainActivity;
import shiyan.gira.android.ui.NewsWebActivity;
import shiyan.gira.android.ui.SuperPageFragment;
import shiyan.gira.android.utils.INewsWebClient;
import shiyan.gira.android.widget.XListView;

/** N1-N5: the strategy tabs, an article with its comments, favourite and font size, reviews. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	static NewsMainActivity tabs(MainActivity home) {
		home.onStrategy(null);
		NewsMainActivity a = AppRun.next(NewsMainActivity.class);
		AppRun.idle(100);
		return a;
	}

	/** The list of a tab (0..3), shown and loaded. */
	static XListView tab(NewsMainActivity a, int position) {
		ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0);
		strip.getChildAt(position).performClick();
		AppRun.idle(500);
		SuperPageFragment f = (SuperPageFragment) a.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.fram_pager + ":" + position);
		final XListView lv = find(f.getView(), XListView.class);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(lv).getCount() > 0;
			}
		});
		return lv;
	}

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
		View row = rows(lv).getView(i, null, lv);
		lv.performItemClick(row, i + lv.getHeaderViewsCount(), 0);
		return (JSONObject) row.findViewById(R.id.listitem_title).getTag();
	}

	static void pull(XListView lv) {
		long t = SystemClock.uptimeMillis();
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		try { java.lang.reflect.Field fy = XListView.class.getDeclaredField("mLastY"); fy.setAccessible(true);
		java.lang.reflect.Field fr = XListView.class.getDeclaredField("mPullRefreshing"); fr.setAccessible(true); java.lang.reflect.Field fh = XListView.class.getDeclaredField("mHeaderHeight"); fh.setAccessible(true);
		System.out.println("DBG r=" + fr.get(lv) + " hh=" + fh.get(lv) + " first=" + lv.getFirstVisiblePosition() + " down y=" + fy.get(lv) + " raw=" + MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0).getRawY()); } catch (Exception e) {}
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		try { java.lang.reflect.Field fh = XListView.class.getDeclaredField("mHeaderHeight"); fh.setAccessible(true);
		java.lang.reflect.Field fy = XListView.class.getDeclaredField("mLastY"); fy.setAccessible(true);
		java.lang.reflect.Field fe = XListView.class.getDeclaredField("mEnablePullRefresh"); fe.setAccessible(true);
		java.lang.reflect.Field fq = XListView.class.getDeclaredField("mRefreshHeight"); fq.setAccessible(true);
		System.out.println("DBG hh=" + fh.get(lv) + " y=" + fy.get(lv)+ " e=" + fe.get(lv)+ " q=" + fq.get(lv) + " first=" + lv.getFirstVisiblePosition()); } catch (Exception e) {}
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 2000, 0));
	}

	@Test
	public void newsTabsRefreshLoadMoreAndFilter() throws Exception {
		MainActivity home = AppRun.home();
		NewsMainActivity a = tabs(home);
		XListView lv = tab(a, 0);
		assertEquals(20, rows(lv).getCount());
		assertEquals(0, lv.mFooterView.getState());
		assertEquals("武当山景区推出春季游览线路", ((TextView) a.findViewById(R.id.gallery_title)).getText().toString());
		assertEquals(4, ((LinearLayout) a.findViewById(R.id.dot_container)).getChildCount());

		lv.mFooterView.performClick();
		waitRows(lv, 25);
		assertEquals(3, lv.mFooterView.getState());
		pull(lv);
		waitRows(lv, 20);
		assertEquals(0, lv.mFooterView.getState());

		JSONObject item = tapRow(lv, 0);
		Intent news = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewsWebActivity.class.getName(), news.getComponent().getClassName());
		assertEquals(item.getInt("id"), news.getIntExtra("news_id", 0));
		assertEquals(1, news.getIntExtra("news_type", 0));

		lv = tab(a, 1);
		assertEquals(8, rows(lv).getCount());
		item = tapRow(lv, 0);
		GalleryActivity g = AppRun.next(GalleryActivity.class);
		assertEquals(String.valueOf(item.getInt("id")), g.getIntent().getStringExtra("block_id"));
		assertEquals(4, g.getIntent().getIntExtra("gallery_type", 0));

		lv = tab(a, 3);
		assertEquals(7, rows(lv).getCount());
		FrameLayout page = (FrameLayout) lv.getParent();
		page.getChildAt(1).performClick();
		Dialog filter = ShadowDialog.getLatestDialog();
		ListView choices = (ListView) filter.findViewById(R.id.listview);
		choices.performItemClick(null, 2, 2);
		filter.findViewById(R.id.okBtn).performClick();
		waitRows(lv, 2);
		assertEquals("招商项目", choices.getAdapter().getItem(2));
	}
}
