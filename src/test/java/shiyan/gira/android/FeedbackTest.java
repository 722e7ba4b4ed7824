/*
 * Robolectric tests for the suggestion form and the complaint form and their paged lists. Each
 * form is reached through settings and checks its fields with toasts. A successful send shows a
 * 提交成功 dialog, which has closed 1.6 seconds later. The lists are XListViews whose footer loads the
 * next page and then reports STATE_NOMORE after a short page. failedLoadMore takes the "opinions"
 * seed out of TestBackend's store so that a load fails, and puts it back in a finally block.
 */
package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonElement;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shiyan.gira.android.ui.ConsultActivity;
import shiyan.gira.android.ui.ConsultListActivity;
import shiyan.gira.android.ui.MainActivity;
import shiyan.gira.android.ui.PreloadFragment;
import shiyan.gira.android.ui.SettingActivity;
import shiyan.gira.android.ui.SuggestActivity;
import shiyan.gira.android.ui.SuggestListActivity;
import shiyan.gira.android.widget.XListView;
import shiyan.gira.android.widget.XListViewFooter;

/** U12 suggestions and U13 complaints: send, list, refresh and load more across pages. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	/**
	 * Home, then the toolbar menu, then onSetting, the same path the favourites tests use.
	 */
	static SettingActivity settings() {
		MainActivity home = AppRun.home();
		home.onToolbar(AppRun.find(home.getWindow().getDecorView(), "菜单"));
		home.onSetting(null);
		return AppRun.next(SettingActivity.class);
	}

	static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The rows of an XListView (without its header and footer), once there are more than min. */
	static ListAdapter rows(final XListView lv, final int min) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Minus 2 for the XListView's header and footer. The count must be strictly above
				// min, so rows(lv, 20) needs 21 rows or more. Waiting until the footer is no
				// longer loading lets footer-state checks see the finished load.
				return lv.getAdapter() != null && lv.getAdapter().getCount() - 2 > min
						&& lv.mFooterView.getState() != XListViewFooter.STATE_LOADING;
			}
		});
		// The wrapped adapter holds only the data rows.
		return ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	static void waitDialogText(final String text) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Only the latest dialog is checked: it must be showing and its R.id.loading_text
				// must match.
				return d != null && d.isShowing() && text.equals(((TextView) d.findViewById(R.id.loading_text)).getText().toString());
			}
		});
	}

	@Test
	public void suggestionSentThenListedWithLoadMoreAndRefresh() {
		settings().onSuggest(null);
		SuggestActivity form = AppRun.next(SuggestActivity.class);
		// Submitting an empty form gives the content toast.
		form.submit(null);
		assertEquals("内容不能为空!", ShadowToast.getTextOfLatestToast());
		// nanoTime makes the content unique, so the first listed row can be matched to this run.
		String content = "希望增加停车场信息" + System.nanoTime();
		type(form, R.id.tel, " 13911112222 ");
		type(form, R.id.content, content);
		form.submit(null);
		// Kept from before the send, so the test can confirm afterwards that the same view was
		// cleared rather than replaced.
		View contentEv = form.findViewById(R.id.content);
		waitDialogText("提交成功");
		// Long enough for the success dialog to close and the list to open.
		AppRun.idle(1600);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		SuggestListActivity list = AppRun.next(SuggestListActivity.class);
		// the form is emptied, not made again
		assertEquals(contentEv, form.findViewById(R.id.content));
		assertEquals("", ((EditText) contentEv).getText().toString());

		XListView lv = (XListView) list.findViewById(R.id.xListView);
		ListAdapter page = rows(lv, 0);
		assertEquals(20, page.getCount());
		View first = page.getView(0, null, lv);
		assertEquals(content, text(first, R.id.suggest_listitem_content));
		// The suggestion form has no name field, and the row shows 匿名.
		assertEquals("匿名", text(first, R.id.suggest_listitem_name));
		assertEquals(XListViewFooter.STATE_NORMAL, lv.mFooterView.getState()); // a full page may have more

		lv.mFooterView.performClick();
		page = rows(lv, 20);
		int all = page.getCount();
		// The second page is a short one, 21 to 39 rows in total, so the footer switches to
		// STATE_NOMORE.
		assertTrue(all > 20 && all < 40);
		assertEquals(XListViewFooter.STATE_NOMORE, lv.mFooterView.getState());
		lv.mFooterView.performClick(); // no more: nothing is asked for
		AppRun.idle(500);
		assertEquals(all, page.getCount());

		// A refresh goes back to one full page of 20 and resets the footer to STATE_NORMAL.
		list.onRefresh();
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((android.widget.HeaderViewListAdapter) ((XListView) list.findViewById(R.id.xListView)).getAdapter())
						.getWrappedAdapter().getCount() == 20;
			}
		});
		assertEquals(XListViewFooter.STATE_NORMAL, lv.mFooterView.getState());
	}

	@Test
	public void complaintNeedsEveryFieldThenIsListed() {
		SettingActivity settings = settings();
		settings.onConsult(null);
		ConsultActivity form = AppRun.next(ConsultActivity.class);
		String title = "门票退款咨询" + System.nanoTime();
		// Each step holds the expected toast, then optionally a field id and a value to type
		// before submitting. The fields are filled as name, tel, title, so every submit reports
		// the next empty one: nothing gives 姓名不能为空!, the name gives 电话不能为空!, and so on up to
		// content.
		String[][] steps = { { "姓名不能为空!" }, { "电话不能为空!", "" + R.id.name, "王先生" },
				{ "标题不能为空!", "" + R.id.tel, "13800001111" }, { "内容不能为空!", "" + R.id.title, title } };
		for (String[] s : steps) {
			if (s.length > 1) {
				type(form, Integer.parseInt(s[1]), s[2]);
			}
			form.submit(null);
			assertEquals(s[0], ShadowToast.getTextOfLatestToast());
		}
		// None of the refused submits started an activity.
		assertEquals(null, shadowOf(form).getNextStartedActivity());
		type(form, R.id.content, "昨天买的票能否退款？");
		form.submit(null);
		waitDialogText("提交成功");
		AppRun.idle(1600);

		View titleEv = form.findViewById(R.id.title);
		form.onList(null);
		ConsultListActivity list = AppRun.next(ConsultListActivity.class);
		// The complaint form is also cleared in place: the same title view, now empty.
		assertEquals(titleEv, form.findViewById(R.id.title));
		assertEquals("", ((EditText) titleEv).getText().toString());
		XListView lv = (XListView) list.findViewById(R.id.xListView);
		ListAdapter page = rows(lv, 0);
		assertEquals(20, page.getCount());
		View first = page.getView(0, null, lv);
		assertEquals(title, text(first, R.id.consult_listitem_title));
		assertEquals("王先生", text(first, R.id.consult_listitem_name));
		lv.mFooterView.performClick();
		page = rows(lv, 20);
		assertTrue(page.getCount() > 20 && page.getCount() < 40);
		assertEquals(XListViewFooter.STATE_NOMORE, lv.mFooterView.getState());

		// Confirming the dial dialog starts ACTION_CALL on the hotline number.
		form.call(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(10);
		Intent dial = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:0000-1234567", dial.getDataString());
	}

	@Test
	public void listsLoadAgainAfterAFailedLoad() throws Exception {
		// The same failure check runs for both lists, each opened from its form's onList.
		SettingActivity settings = settings();
		settings.onSuggest(null);
		AppRun.next(SuggestActivity.class).onList(null);
		failedLoadMore(AppRun.next(SuggestListActivity.class));
		settings.onConsult(null);
		AppRun.next(ConsultActivity.class).onList(null);
		failedLoadMore(AppRun.next(ConsultListActivity.class));
	}

	/** A load-more while the server fails leaves the footer ready, and the next try loads the page. */
	static void failedLoadMore(android.app.Activity list) throws Exception {
		XListView lv = (XListView) list.findViewById(R.id.xListView);
		rows(lv, 0);
		// The list's private preLoadingFg is read by reflection so its load state can be awaited.
		final PreloadFragment fg = (PreloadFragment) AccountTest.field(list, "preLoadingFg").get(list);
		// Without the "opinions" seed the backend cannot answer the next page. It is restored in
		// finally, so a failed wait does not leave later loads broken.
		JsonElement opinions = TestBackend.store().seed.remove("opinions");
		try {
			lv.mFooterView.performClick();
			AppRun.waitFor(() -> fg.getState() == PreloadFragment.LOAD_ERROR);
		} finally {
			TestBackend.store().seed.add("opinions", opinions);
		}
		// After a failed load the footer is ready again, and the next click loads more than 20
		// rows.
		assertEquals(XListViewFooter.STATE_NORMAL, lv.mFooterView.getState());
		lv.mFooterView.performClick();
		assertTrue(rows(lv, 20).getCount() > 20);
	}
}
