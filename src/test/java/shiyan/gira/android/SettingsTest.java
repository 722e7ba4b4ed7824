/*
 * Robolectric tests for the settings screen reached from the home toolbar. They cover the
 * font-size, push and cache settings and check that the choices survive reopening the screen. They
 * also cover the update check against the test backend's version entry, the offline data package
 * download and its use as the database, and the about page. Background work is awaited with
 * AppRun.waitFor and AppRun.idle. The helpers at the end open settings, read a TextView's text and
 * wait for a given toast, and cleanUp calls AppRun.reset after every test.
 */
package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import shiyan.gira.android.ui.AboutUsActivity;
import shiyan.gira.android.ui.MainActivity;
import shiyan.gira.android.ui.SettingActivity;
import shiyan.gira.android.utils.DBManager;

/** Jobs U1-U4: settings, app update check, offline data package, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void cleanUp() {
		// Runs after every test, whether it passed or failed.
		AppRun.reset();
	}

	@Test
	public void fontSizePushAndCacheAreKept() {
		MainActivity home = AppRun.home();
		final AppContext app = (AppContext) home.getApplication();
		SettingActivity setting = openSettings(home);
		TextView font = (TextView) setting.findViewById(R.id.tvFontSize);
		assertEquals("中号字体", font.getText().toString());
		assertEquals("未下载", text(setting, R.id.download_state));

		StartHomeTest.tap(setting.getWindow().getDecorView(), "字体大小");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 3 is the fourth choice. Confirming it with the positive button must set the label
		// to "特大号字体" and the stored size to 140.
		shadowOf(dialog).clickOnItem(3);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Gives queued work time to apply the choice before the label and the size are read.
		AppRun.idle(10);
		assertEquals("特大号字体", font.getText().toString());
		assertEquals(140, app.getFontSize());
		StartHomeTest.tap(setting.getWindow().getDecorView(), "字体大小");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// This time item 0 is picked but the dialog is dismissed with the negative button, so the
		// label and the size must both stay at the earlier choice, 140.
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.idle(10);
		assertEquals("特大号字体", font.getText().toString());
		assertEquals(140, app.getFontSize());

		CompoundButton push = (CompoundButton) setting.findViewById(R.id.push_switch);
		assertTrue(push.isChecked());
		push.performClick();
		// The switch writes to AppConfig at once; no idling is needed before this read.
		assertFalse(AppConfig.getAppConfig(app).isPushEnable());

		// Waits until the food ads are loaded, so clearing the cache has something to remove.
		// Afterwards ads.json in the cache dir must be gone and the in-memory ad list empty.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !app.getListAds("food").isEmpty();
			}
		});
		StartHomeTest.tap(setting.getWindow().getDecorView(), "清除缓存");
		assertEquals("清除缓存成功！", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(app.getCacheDir(), "ads.json").exists());
		assertTrue(app.getListAds("food").isEmpty());

		// Reopening builds a new settings screen, so its label and switch come from the stored
		// settings and not from the old views.
		setting = openSettings(home);
		assertEquals("特大号字体", text(setting, R.id.tvFontSize));
		assertFalse(((CompoundButton) setting.findViewById(R.id.push_switch)).isChecked());
	}

	@Test
	public void appUpdateCheckSaysLatestOrOffersDownload() {
		SettingActivity setting = openSettings(AppRun.home());
		StartHomeTest.tap(setting.getWindow().getDecorView(), "检查更新");
		waitToast("已是最新版本");

		// Raising versionCode to 3 in the backend store makes the check find a newer version. The
		// finally block puts it back to 1 even if the wait fails.
		TestBackend.store().obj("version").addProperty("versionCode", 3);
		try {
			StartHomeTest.tap(setting.getWindow().getDecorView(), "检查更新");
			AppRun.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
					return latest != null && "软件版本更新".equals(String.valueOf(shadowOf(latest).getTitle()));
				}
			});
		} finally {
			TestBackend.store().obj("version").addProperty("versionCode", 1);
		}
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().startsWith("发现新版本 V"));
		// The positive button must start an ACTION_VIEW intent on the backend's apk URL.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(10);
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(AppRun.BACKEND + "/download/app.apk", download.getDataString());
	}

	@Test
	public void offlineDataDownloadsWithProgressAndIsUsedAfterwards() {
		MainActivity home = AppRun.home();
		final AppContext app = (AppContext) home.getApplication();
		final SettingActivity setting = openSettings(home);
		StartHomeTest.tap(setting.getWindow().getDecorView(), "离线数据包");
		// When the download ends, the state label shows a lowercase "v" plus the version; a
		// freshly opened settings screen shows an uppercase "V" (asserted further down).
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(setting, R.id.download_state).startsWith("v");
			}
		});
		String version = BackendServer.dataVersion();
		assertEquals("v" + version, text(setting, R.id.download_state));
		assertEquals("离线数据包下载完成", ShadowToast.getTextOfLatestToast());
		assertEquals(version, app.getCurrentDataVersion());
		// The latest dialog is the download's progress dialog. It must have reached 100 and be
		// closed.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals(100, ((ProgressDialog) progress).getProgress());
		assertFalse(progress.isShowing());

		// DBManager must now open the file named after the data version under DB_PATH. The count
		// query checks that food rows with ids 1 to 22 are present.
		SQLiteDatabase db = new DBManager(app).openDatabase();
		try {
			assertEquals(DBManager.DB_PATH + "/" + version + ".db", db.getPath());
			assertEquals("22", StartHomeTest.one(db, "select count(*) from tb_food_list where id<=22"));
		} finally {
			db.close();
		}
		// The temporary file at this path must no longer exist once the download has finished.
		assertFalse(new File("/mnt/sdcard/gira/data/tmp/hbyoo_data").exists());
		assertEquals("V" + version, text(openSettings(home), R.id.download_state));

		// A second download attempt with the same version only shows the "离线数据已是最新" toast.
		StartHomeTest.tap(setting.getWindow().getDecorView(), "离线数据包");
		waitToast("离线数据已是最新");
	}

	@Test
	public void aboutShowsNameAndVersion() {
		SettingActivity setting = openSettings(AppRun.home());
		StartHomeTest.tap(setting.getWindow().getDecorView(), "关于我们");
		AboutUsActivity about = AppRun.next(AboutUsActivity.class);
		assertEquals("关于我们", text(about, R.id.tvTitle));
		assertEquals("十堰旅游", text(about, R.id.about_app_name));
		assertEquals("版本 V1.0 (1)", text(about, R.id.about_version_code));
	}

	/**
	 * Opens the home toolbar and taps its "设置" entry, then returns the settings screen that
	 * starts.
	 */
	static SettingActivity openSettings(MainActivity home) {
		StartHomeTest.tap(StartHomeTest.openToolbar(home).getContentView(), "设置");
		return AppRun.next(SettingActivity.class);
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Polls through AppRun.waitFor until the latest toast has exactly this text; an earlier toast
	 * with other text keeps it waiting.
	 */
	static void waitToast(final String text) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
