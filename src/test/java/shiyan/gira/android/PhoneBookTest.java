/*
 * Robolectric tests that reach the phone-number screens from the home screen and check what they
 * show and which numbers they dial. superPhoneBook opens the book's asset index and calls its
 * JavaScript bridge to open a category list. It then follows the backend pages, checks a
 * single-number and a multi-number call link, and backs out through web history until the screen
 * finishes. The other tests read number rows out of a container view with entries and compare them
 * as lists of strings. check repeats one hotline-dialog assertion over several list screens, and
 * every dial is verified with TcCarTest.dial.
 */
package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shiyan.gira.android.TcCarTest.dial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import shiyan.gira.android.ui.FoodActivity;
import shiyan.gira.android.ui.HotelListActivity;
import shiyan.gira.android.ui.LineIndexActivity;
import shiyan.gira.android.ui.MainActivity;
import shiyan.gira.android.ui.SettingActivity;
import shiyan.gira.android.ui.SupperTelBookActivity;
import shiyan.gira.android.ui.SupperTelListWebActivity;
import shiyan.gira.android.ui.TcActivity;
import shiyan.gira.android.ui.TicketListActivity;
import shiyan.gira.android.ui.UsefulTelActivity;
import shiyan.gira.android.ui.YuleListActivity;

/** The super phone book (P1), useful numbers (P2) and the hotline dialog of the lists (P3). */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {

	@Test
	public void superPhoneBook() throws Exception {
		MainActivity home = AppRun.home();
		home.onSupperTelBook(null);
		SupperTelBookActivity book = AppRun.next(SupperTelBookActivity.class);
		WebView index = (WebView) book.findViewById(R.id.webView);
		assertEquals("file:///android_asset/phone_book_index.html", shadowOf(index).getLastLoadedUrl());
		// The bridge registered as "caller" is only known here as an Object, so onShowList is
		// looked up and invoked by reflection; setAccessible lets the call through even when the
		// bridge's class is not public.
		Object caller = shadowOf(index).getJavascriptInterface("caller");
		Method show = caller.getClass().getMethod("onShowList", String.class, String.class);
		show.setAccessible(true);
		// The arguments are a category id and a title. The assertions below expect "2" in the list
		// URL's cate parameter and "医院" in the title bar.
		show.invoke(caller, "2", "医院");

		SupperTelListWebActivity list = AppRun.next(SupperTelListWebActivity.class);
		String cate = AppRun.BACKEND + "/adapter/phone_book_cate.html?cate=2";
		WebView web = (WebView) list.findViewById(R.id.webView);
		assertEquals(cate, shadowOf(web).getLastLoadedUrl());
		TextView header = (TextView) list.findViewById(R.id.tvTitle);
		assertEquals("医院", header.getText().toString());
		// The same URL is fetched directly because Robolectric's WebView renders nothing. The test
		// reads the HTML itself to find the unit link that the client is then fed.
		String page = AppRun.http(cate, null);
		assertTrue(page.contains("十堰市人民医院"));
		assertTrue(page.contains("href=\"phone_book_list.html?id=3\""));

		// the page follows its link to a unit's numbers
		WebViewClient client = shadowOf(web).getWebViewClient();
		String unit = AppRun.BACKEND + "/adapter/phone_book_list.html?id=3";
		// A false result means the client lets the WebView load an ordinary backend page itself;
		// the call links below return true because the client takes them over.
		assertFalse(client.shouldOverrideUrlLoading(web, unit));
		// The shadow WebView only has the history entries pushed into it. Pushing the category
		// page and then the unit page gives the first onBack one page to go back to.
		shadowOf(web).pushEntryToHistory(cate);
		shadowOf(web).pushEntryToHistory(unit);
		client.onPageFinished(web, unit);
		page = AppRun.http(unit, null);
		assertTrue(page.contains("<title>十堰市人民医院</title>"));
		// A single number after "action:call:" is dialed straight away.
		assertTrue(client.shouldOverrideUrlLoading(web, "action:call:0719-8101003"));
		dial("0719-8101003");
		// two numbers: pick one, then confirm it
		assertTrue(page.contains("action:call:0719-8101004,0719-8101005"));
		// Comma-separated numbers first open a chooser. Item 1 is the second number, 0719-8101005,
		// and that number is dialed after the confirmation.
		client.shouldOverrideUrlLoading(web, "action:call:0719-8101004,0719-8101005");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		dial("0719-8101005");

		// The first onBack goes back one page in web history: one goBack call, the title is kept
		// and the screen stays open. The second onBack finds no earlier page and finishes the
		// screen.
		list.onBack(null);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals("医院", header.getText().toString());
		assertFalse(list.isFinishing());
		list.onBack(null);
		assertTrue(list.isFinishing());
	}

	@Test
	public void usefulNumbers() {
		MainActivity home = AppRun.home();
		// The toolbar is opened first, as a tap on the content would, before its settings entry is
		// used.
		home.onToolbar(home.findViewById(android.R.id.content));
		home.onSetting(null);
		AppRun.next(SettingActivity.class).onUsefulTel(null);
		UsefulTelActivity tel = AppRun.next(UsefulTelActivity.class);
		ViewGroup c = (ViewGroup) tel.findViewById(R.id.container);
		// Rows keep the container's child order, and each section header appears with a leading
		// "#".
		assertEquals(Arrays.asList("#紧急电话", "报警 110", "火警 119", "急救 120", "交通事故 122", "#交通出行",
				"火车站问询 0719-5558001", "长途汽车站 0719-5558002", "出租车服务 0719-5558003", "#生活服务",
				"天气预报 12121", "市民热线 12345", "旅游咨询 0719-5558004"), entries(c));
		// Child 0 is the "#紧急电话" header, so child 2 is "火警 119", and the click must dial 119.
		c.getChildAt(2).performClick();
		dial("119");
	}

	@Test
	public void hotlineDialogOfTheSpecialtyList() {
		TcActivity tc = TcCarTest.openTc();
		tc.onPhone(null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("特产电话", ((TextView) d.findViewById(R.id.tvTitle)).getText().toString());
		ViewGroup c = (ViewGroup) d.findViewById(R.id.container);
		assertEquals(Arrays.asList("#特产商家", "武当道茶专卖店 0719-5553001", "房县黄酒坊 0719-5553002", "#服务热线",
				"特产质量投诉 0719-5559003"), entries(c));
		// Counting the headers, child 4 is "特产质量投诉 0719-5559003", the only row under the second
		// header.
		c.getChildAt(4).performClick();
		dial("0719-5559003");
		// Cancel must close the dialog, not just leave it behind a new one.
		d.findViewById(R.id.cancelBtn).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void hotlineDialogOfEachOtherList() {
		// The home screen is started first. check then builds each list screen itself with
		// Robolectric instead of navigating to it, and each Intent carries the extras that screen
		// reads (a type, or a city id and name).
		AppRun.home();
		check(FoodActivity.class, new Intent(), "美食电话", "#订餐电话", "车城鄂菜馆 0719-5551001");
		check(YuleListActivity.class, new Intent().putExtra("type", 2), "娱乐电话", "#影院", "十堰影城(人民北路店) 0719-5552021");
		check(TicketListActivity.class, new Intent().putExtra("city_id", "189").putExtra("city_name", "十堰"), "景区电话",
				"#景区电话", "武当山 0719-5555003");
		check(HotelListActivity.class, new Intent().putExtra("city_id", "1807").putExtra("city_name", "十堰"), "酒店电话",
				"#酒店预订", "十堰宾馆 0719-5557001");
		check(LineIndexActivity.class, new Intent(), "线路电话", "#旅行社", "车城旅行社 0719-5556101");
	}

	/**
	 * The screen type is only known as an Activity subclass, so onPhone(View) is found and called
	 * by reflection. Any reflective failure is rethrown unchecked so the test fails with its
	 * cause. Only the first two rows, the first header and the first entry, are compared, and the
	 * simple class name is the assertion message so a failure names the screen.
	 */
	private static void check(Class<? extends Activity> type, Intent intent, String title, String section, String first) {
		// The Intents passed in hold only extras; setClass points each one at the screen being
		// built.
		Activity a = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
		try {
			type.getMethod("onPhone", View.class).invoke(a, (View) null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(title, ((TextView) d.findViewById(R.id.tvTitle)).getText().toString());
		List<String> e = entries((ViewGroup) d.findViewById(R.id.container));
		assertEquals(type.getSimpleName(), Arrays.asList(section, first), e.subList(0, 2));
	}

	/** The rows of a phone list: "#section" or "name tel". */
	private static List<String> entries(ViewGroup c) {
		// A row that has an item_title view is a section header and becomes "#" plus its text. Any
		// other row becomes its item_name and item_tel texts joined by a space, for example "报警
		// 110".
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < c.getChildCount(); i++) {
			View v = c.getChildAt(i);
			TextView t = (TextView) v.findViewById(R.id.item_title);
			l.add(t != null ? "#" + t.getText() : TcCarTest.text(v, R.id.item_name) + " " + TcCarTest.text(v, R.id.item_tel));
		}
		return l;
	}
}
