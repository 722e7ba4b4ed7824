/*
 * Robolectric tests that walk the account screens by taps. Each starts from AppRun.home() and
 * reaches later screens with AppRun.next, against the backend that AppRun starts. Each test
 * asserts the toasts, loading-dialog texts, result codes and stored data that a user's steps
 * produce. The static helpers fill forms and tap buttons by label, and the wait helpers run the
 * main looper until background requests have answered. cleanUp runs AppRun.reset after each test,
 * so databases, files and settings do not carry over.
 */
package shiyan.gira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import shiyan.gira.android.beans.User;
import shiyan.gira.android.ui.CommentScoreFormActivity;
import shiyan.gira.android.ui.ForgetPwdActivity;
import shiyan.gira.android.ui.InviteActivity;
import shiyan.gira.android.ui.MainActivity;
import shiyan.gira.android.ui.UCenterActivity;
import shiyan.gira.android.ui.UserLoginActivity;
import shiyan.gira.android.ui.UserRegisterActivity;
import shiyan.gira.android.ui.VerifyPwdActivity;
import shiyan.gira.android.utils.DBManager;

/** Jobs U5-U9: log in, register, forgotten password, user centre, invite code. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@After
	public void cleanUp() {
		AppRun.reset();
	}

	@Test
	public void loginRefusesWrongPasswordThenSavesUserAndReturns() {
		MainActivity home = AppRun.home();
		UserLoginActivity login = openLogin(home);
		// A malformed phone is refused before any wait: the toast is read at once and the user
		// field is cleared.
		logIn(login, "123", "123456");
		assertEquals("用户名或密码不正确", ShadowToast.getTextOfLatestToast());
		assertEquals("", SettingsTest.text(login, R.id.login_user));

		// A valid phone with a wrong password goes to the backend, so the toast is awaited, and
		// the screen must stay open.
		logIn(login, "13800000000", "000000");
		SettingsTest.waitToast("用户名或密码错误");
		assertFalse(login.isFinishing());

		logIn(login, "13800000000", "123456");
		StartHomeTest.waitFinishing(login);
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
		// 800 is the result code this login screen sets on success. The last broadcast must carry
		// the logged-in User.
		assertEquals(800, shadowOf(login).getResultCode());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent success = sent.get(sent.size() - 1);
		assertEquals("shiyan.gira.android.UserLogin.SUCCESS", success.getAction());
		assertEquals("十堰游客", ((User) success.getSerializableExtra("user")).getNickname());
		// The user must be stored in tb_user2 as the last login with a non-empty token.
		SQLiteDatabase inner = new DBManager(home).openInnerDatabase();
		try {
			assertEquals("13800000000", StartHomeTest.one(inner, "select phone from tb_user2 where lastlogin=1 and length(token)>0"));
		} finally {
			inner.close();
		}

		// asked by the movie review form (uri 0, the movie id): a logged-in user goes on at once
		Intent fromMovie = new Intent(home, UserLoginActivity.class).putExtra("uri", 0).putExtra("mid", 7);
		UserLoginActivity again = Robolectric.buildActivity(UserLoginActivity.class, fromMovie).setup().get();
		// With a user already logged in, the screen finishes during setup and starts the review
		// form with the same mid.
		assertTrue(again.isFinishing());
		assertEquals(7, AppRun.next(CommentScoreFormActivity.class).getIntent().getIntExtra("mid", 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void registerCatchesFormSlipsThenPrefillsLogin() throws Exception {
		UserLoginActivity login = openLogin(AppRun.home());
		StartHomeTest.tap(login.getWindow().getDecorView(), "注册新用户");
		UserRegisterActivity reg = AppRun.next(UserRegisterActivity.class);
		// A new phone for each run: 139 followed by the last eight decimal digits of nanoTime,
		// zero-padded; e.g. a remainder of 1234 gives 13900001234.
		String phone = String.format("139%08d", System.nanoTime() % 100000000L);

		// The slips are checked in form order, so each call fills the earlier fields correctly and
		// leaves only the next one wrong.
		assertEquals("用户名填写有误!", register(reg, "", "", "", ""));
		assertEquals("请填写昵称！", register(reg, phone, "", "", ""));
		assertEquals("请填写密码！", register(reg, phone, "小王", "", ""));
		assertEquals("请确认密码！", register(reg, phone, "小王", "abc12345", ""));
		assertEquals("两次填写的密码不一致！", register(reg, phone, "小王", "abc12345", "abc99999"));

		// 13800000000 is already registered. The answer appears in the loading dialog, and after
		// two seconds of app time the screen is still open.
		register(reg, "13800000000", "小王", "abc12345", "abc12345");
		waitLoadingText("该手机号已注册");
		AppRun.idle(2000);
		assertFalse(reg.isFinishing());
		// the server fails
		JsonElement users = TestBackend.store().seed.remove("users");
		// The seed is restored in finally, so the users entry is back even if the wait times out.
		try {
			register(reg, phone, "小王", "abc12345", "abc12345");
			waitLoadingText("注册失败，请稍候重试！");
		} finally {
			TestBackend.store().seed.add("users", users);
		}
		AppRun.idle(2000);
		// After the failure, the loading dialog has closed and the form stays open for another
		// try.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(reg.isFinishing());

		reg.findViewById(R.id.btn_1).performClick();
		// an avatar: a local picture, then its crop
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		reg.findViewById(R.id.register_portrait).performClick();
		// Item 0 of the avatar dialog picks a local picture. The screen starts a pick for result
		// and, when that is answered, a crop for result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		File picked = File.createTempFile("picked", ".png");
		ImageIO.write(img, "png", picked);
		IntentForResult pick = shadowOf(reg).getNextStartedActivityForResult();
		// The pick is answered with a real 40×40 PNG file, because the screen goes on to crop it.
		shadowOf(reg).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		IntentForResult crop = shadowOf(reg).getNextStartedActivityForResult();
		// The crop writes to the file named in the crop intent's EXTRA_OUTPUT, so the test writes
		// the image there before answering. The portrait must then show a drawable.
		File cropped = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(img, "png", cropped);
		shadowOf(reg).receiveResult(crop.intent, Activity.RESULT_OK, null);
		assertNotNull(((ImageView) reg.findViewById(R.id.register_portrait)).getDrawable());
		picked.delete();
		cropped.delete();
		((TextView) reg.findViewById(R.id.edit_invitation_code)).setText("SY0001");
		register(reg, phone, "小王", "abc12345", "abc12345");
		waitLoadingText("注册成功");
		AppRun.idle(2000);
		assertTrue(reg.isFinishing());
		// 100 is the result code the register screen sets on success.
		assertEquals(100, shadowOf(reg).getResultCode());

		// Feeds that result back to the login screen, which must fill its user field with the new
		// phone.
		shadowOf(login).receiveResult(reg.getIntent(), 100, null);
		assertEquals(phone, SettingsTest.text(login, R.id.login_user));
		logIn(login, phone, "abc12345");
		StartHomeTest.waitFinishing(login);
		User user = ((AppContext) login.getApplication()).getLoginUser();
		assertEquals("小王", user.getNickname());
		assertEquals(1, user.getSex());
	}

	@Test
	public void forgotPasswordCountsDownResendsAndSetsNewPassword() throws Exception {
		UserLoginActivity login = openLogin(AppRun.home());
		StartHomeTest.tap(login.getWindow().getDecorView(), "忘记密码");
		final ForgetPwdActivity forget = AppRun.next(ForgetPwdActivity.class);
		View root = forget.getWindow().getDecorView();
		StartHomeTest.tap(root, "获取验证码");
		// A code cannot be requested before the phone is confirmed.
		assertEquals("请先确认手机号", ShadowToast.getTextOfLatestToast());
		((TextView) forget.findViewById(R.id.tel)).setText("13800000000");
		StartHomeTest.tap(root, "确定");
		// Confirming the phone relabels the change button 更换号码.
		assertEquals("更换号码", SettingsTest.text(forget, R.id.change_btn));

		StartHomeTest.tap(root, "获取验证码");
		// While the countdown runs, the send button's text starts with 剩余.
		waitText(forget, R.id.send_btn, "剩余");
		// the countdown's last second
		field(forget, "left_second").setInt(forget, 1);
		// Setting left_second to 1 by reflection skips the wait. When the countdown ends, the
		// button offers 重新获取 and the code field is disabled.
		waitText(forget, R.id.send_btn, "重新获取");
		assertFalse(forget.findViewById(R.id.code).isEnabled());
		StartHomeTest.tap(root, "重新获取");
		waitText(forget, R.id.send_btn, "剩余");

		((TextView) forget.findViewById(R.id.code)).setText("123456");
		// The backend refuses the wrong code, and the screen stays open.
		StartHomeTest.tap(root, "提交");
		SettingsTest.waitToast("验证码验证失败！");
		assertFalse(forget.isFinishing());
		((TextView) forget.findViewById(R.id.code)).setText("000000"); // the code sent
		StartHomeTest.tap(root, "提交");
		StartHomeTest.waitFinishing(forget);
		((Timer) field(forget, "timer").get(forget)).cancel();

		VerifyPwdActivity verify = AppRun.next(VerifyPwdActivity.class);
		// abc1234 fails the format check while abcd1234 passes it, so the second call can reach
		// the match check.
		assertEquals("密码格式不正确", newPassword(verify, "abc1234", "abc1234"));
		assertEquals("两次输入的密码不一致", newPassword(verify, "abcd1234", "abcd9999"));
		newPassword(verify, "abcd1234", "abcd1234");
		SettingsTest.waitToast("设置密码成功，请重新登录");
		assertTrue(verify.isFinishing());
		// After the new password is set, the login screen is the next one started.
		AppRun.next(UserLoginActivity.class);
	}

	@Test
	public void userCentreShowsTheLoggedInUsersPage() throws Exception {
		MainActivity home = AppRun.home();
		UserLoginActivity login = openLogin(home);
		logIn(login, "13800000000", "123456");
		StartHomeTest.waitFinishing(login);
		StartHomeTest.tap(StartHomeTest.openToolbar(home).getContentView(), "用户中心");
		UCenterActivity ucenter = AppRun.next(UCenterActivity.class);
		// The WebView's URL must carry uid 1 and the logged-in user's token. Fetched directly,
		// that page must show the nickname and the invite code.
		String url = shadowOf((android.webkit.WebView) ucenter.findViewById(R.id.ucenter_webview)).getLastLoadedUrl();
		String token = ((AppContext) home.getApplication()).getLoginUser().getToken();
		assertEquals(AppRun.BACKEND + "/muserapi/index.php?uid=1&token=" + token, url);
		String page = AppRun.http(url, null);
		assertTrue(page, page.contains("十堰游客") && page.contains("SY0001"));
	}

	@Test
	public void inviteShowsAndCopiesTheShareCode() {
		MainActivity home = AppRun.home();
		ClipboardManager clip = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
		InviteActivity invite = openInvite(home);
		// Logged out, the share code is hidden and the link button copies the install link alone.
		assertEquals(View.GONE, invite.findViewById(R.id.share_code).getVisibility());
		StartHomeTest.tap(invite.getWindow().getDecorView(), "复制邀请链接");
		assertEquals("http://app.invite.example/app-install.html?from=zhly", clip.getText().toString());

		UserLoginActivity login = openLogin(home);
		logIn(login, "13800000000", "123456");
		StartHomeTest.waitFinishing(login);
		invite = openInvite(home);
		View root = invite.getWindow().getDecorView();
		// Logged in, the code row reads 邀请码：SY0001. Tapping it copies only the code, while the
		// link button now copies the code and the link together.
		StartHomeTest.tap(root, "邀请码：SY0001");
		assertEquals("SY0001", clip.getText().toString());
		assertEquals("邀请码已复制！", ShadowToast.getTextOfLatestToast());
		StartHomeTest.tap(root, "复制邀请链接");
		assertEquals("邀请码:SY0001,安装地址：http://app.invite.example/app-install.html?from=zhly", clip.getText().toString());
		assertEquals("复制成功，快去分享吧!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the home toolbar and taps 用户登录; the login screen must be the next activity started.
	 */
	static UserLoginActivity openLogin(MainActivity home) {
		StartHomeTest.tap(StartHomeTest.openToolbar(home).getContentView(), "用户登录");
		return AppRun.next(UserLoginActivity.class);
	}

	static void logIn(UserLoginActivity login, String phone, String pwd) {
		((TextView) login.findViewById(R.id.login_user)).setText(phone);
		((TextView) login.findViewById(R.id.login_password)).setText(pwd);
		StartHomeTest.tap(login.getWindow().getDecorView(), "登录");
	}

	static InviteActivity openInvite(MainActivity home) {
		StartHomeTest.tap(SettingsTest.openSettings(home).getWindow().getDecorView(), "邀请安装");
		return AppRun.next(InviteActivity.class);
	}

	/** Fills the form, taps 注册 and gives the toast it shows. */
	static String register(Activity reg, String phone, String nickname, String pwd1, String pwd2) {
		((TextView) reg.findViewById(R.id.register_user)).setText(phone);
		((TextView) reg.findViewById(R.id.register_nickname)).setText(nickname);
		((TextView) reg.findViewById(R.id.register_password)).setText(pwd1);
		((TextView) reg.findViewById(R.id.register_repassword)).setText(pwd2);
		StartHomeTest.tap(reg.getWindow().getDecorView(), "注册");
		return ShadowToast.getTextOfLatestToast();
	}

	static String newPassword(Activity verify, String pwd1, String pwd2) {
		((TextView) verify.findViewById(R.id.register_password)).setText(pwd1);
		((TextView) verify.findViewById(R.id.register_repassword)).setText(pwd2);
		StartHomeTest.tap(verify.getWindow().getDecorView(), "确定");
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Waits until the latest dialog is showing with exactly the given loading_text, within
	 * AppRun.waitFor's 20-second limit.
	 */
	static void waitLoadingText(final String text) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing()
						&& text.equals(((TextView) d.findViewById(R.id.loading_text)).getText().toString());
			}
		});
	}

	/**
	 * Matches only the start of the text, so a countdown label that begins with 剩余 and continues
	 * with the seconds left still matches.
	 */
	static void waitText(final Activity a, final int id, final String start) {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return SettingsTest.text(a, id).startsWith(start);
			}
		});
	}

	/**
	 * Finds a field declared on the object's own class, not on a superclass, and opens it for
	 * reflection.
	 */
	static Field field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
