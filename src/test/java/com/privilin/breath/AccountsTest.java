/*
 * Robolectric tests that drive the account screens through their public click handlers and check
 * the results on the screens and against the backend through TestUtil. Each flow is chained by
 * hand: the Intent a screen started is taken from its shadow and used to build the next activity.
 * Server work is asynchronous, so every check waits with TestUtil.waitFor for a toast text, a
 * started screen or a new verification code. Mobile numbers are made fresh on each call, so runs
 * do not collide with accounts made earlier.
 */
package com.privilin.breath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Objects;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.privilin.breath.activities.BindMobileActivity;
import com.privilin.breath.activities.FindPasswordActivity;
import com.privilin.breath.activities.IndexActivity;
import com.privilin.breath.activities.LoginActivity;
import com.privilin.breath.activities.NickNameActivity;
import com.privilin.breath.activities.RegistActivity;
import com.privilin.breath.activities.SettingActivity;
import com.privilin.breath.activities.UserInfoActivity;
import com.privilin.breath.datatransport.SharedPreferenceHelper;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.wxapi.WXEntryActivity;

/** Register, log in (password, QQ, Weibo, WeChat), reset/change password, bind mobile, log out. */
@RunWith(BreathTestRunner.class)
public class AccountsTest {
	/**
	 * Static, so it keeps counting across all the tests in one run.
	 */
	private static int n;

	@Before
	public void setUp() {
		TestUtil.onWifi();
		// Clears the remembered screen, which one test sets and a successful login clears, so the
		// tests do not depend on their order.
		app().setLastActivity(null);
	}

	@Test
	public void registerThenChooseTheFirstNickname() throws Exception {
		// setup() runs create, start and resume, so the views exist before text is typed into
		// them.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Robolectric only records the start; next(login) takes that Intent so the register screen
		// is built from it.
		login.go2regist(null);
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, next(login)).setup().get();
		String mobile = freshMobile();
		type(regist, R.id.phoneTv, mobile);
		// The code is requested on this screen and typed only once the backend shows a new one for
		// the number.
		type(regist, R.id.codeTv, newCode(mobile, () -> regist.requieCode(null)));
		type(regist, R.id.passTv1, "secret1");
		regist.showItems(null);
		// The shadow WebView records the loaded URL, so the terms page is checked without loading
		// anything.
		assertEquals(Params.ITEMURL, shadowOf((WebView) regist.findViewById(R.id.webView)).getLastLoadedUrl());
		regist.doRegist(null);
		// Looked up on login's shadow even though regist made the start, which relies on the
		// app-wide record.
		awaitStart(login, NickNameActivity.class);
		assertTrue(regist.isFinishing());

		NickNameActivity nickName = Robolectric.buildActivity(NickNameActivity.class, next(login)).setup().get();
		type(nickName, R.id.nickEdit, "晨风电台");
		nickName.save(null);
		awaitStart(nickName, IndexActivity.class);
		// The nickname is checked on the server by signing in again, not on the screen.
		assertEquals("晨风电台", signIn(mobile, "secret1").getJSONObject("data").getString("user_nickname"));
	}

	@Test
	public void passwordLoginReturnsToTheRememberedScreen() throws Exception {
		String mobile = freshMobile();
		TestUtil.signUp(mobile, "secret1");
		// As if SettingActivity had sent the user to login, so a successful login must return
		// there instead of to IndexActivity.
		app().setLastActivity(SettingActivity.class);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.phoneTv, mobile);
		type(login, R.id.pwdTv, "wrong12");
		// The wrong password is refused first, on the same screen, before the right one is tried.
		refused("登录失败：手机号或密码错误", () -> login.doLogin(null));
		type(login, R.id.pwdTv, "secret1");
		login.doLogin(null);
		awaitStart(login, SettingActivity.class);
		assertTrue(login.isFinishing());
		assertNull(app().getLastActivity());
		assertEquals(mobile, UserSet.getInstance().getUserName());
		// The stored password is the encrypted form, so it is compared through Utils.encryptStr.
		assertEquals(Utils.encryptStr("secret1"), SharedPreferenceHelper.getPassword(login));
	}

	@Test
	public void qqLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.loginByQq(null);
		signedIn(login, Params.QQLOGIN, "QQ用户");
	}

	@Test
	public void weiboLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.loginByWb(null);
		signedIn(login, Params.WBLOGIN, "微博用户");
	}

	@Test
	public void weChatLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.loginByWx(null);
		Intent answer = next(login);
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		// The sign-in completes only once WXEntryActivity is built from the Intent that login
		// started, which is why that Intent is first checked to target that screen.
		Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
		signedIn(login, Params.WXLOGIN, "微信用户");
	}

	@Test
	public void forgottenPasswordIsResetByCode() throws Exception {
		String mobile = freshMobile();
		TestUtil.signUp(mobile, "secret1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.phoneTv, mobile);
		login.go2findPwd(null);
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class, next(login)).setup().get();
		// Masked number: for 13812345678 the field must read 138****5678, the first three digits
		// and the last four.
		assertEquals(mobile.substring(0, 3) + "****" + mobile.substring(7), text(find, R.id.phoneTv));
		type(find, R.id.codeTv, newCode(mobile, () -> find.requieCode(null)));
		type(find, R.id.passTv1, "newpass1");
		find.doSave(null);
		// The reset screen signs in with the new password and closes, so its finishing marks
		// success.
		TestUtil.waitFor("login with the new password", find::isFinishing);
		assertEquals(mobile, UserSet.getInstance().getUserName());
		assertEquals(Utils.encryptStr("newpass1"), SharedPreferenceHelper.getPassword(find));
		// The old password must now get code "0" from sign-in, while the binding tests expect "1"
		// for a password that works.
		assertEquals("0", signIn(mobile, "secret1").getString("code"));
	}

	@Test
	public void changePasswordStartsFromTheBoundNumber() throws Exception {
		String mobile = TestUtil.newUser();
		// userInfo waits for this masked number to show, which means the profile has loaded.
		UserInfoActivity info = userInfo(mobile.substring(0, 3) + "****" + mobile.substring(7));
		info.findViewById(R.id.modifyPwdLayout).performClick();
		FindPasswordActivity change = Robolectric.buildActivity(FindPasswordActivity.class, next(info)).setup().get();
		assertEquals("修改密码", text(change, R.id.titleTv));
		assertEquals(text(info, R.id.phoneTv), text(change, R.id.phoneTv));
		// The code itself is not used; a new one appearing for the bound number proves the request
		// went to it, although the number was never typed.
		newCode(mobile, () -> change.requieCode(null)); // a code is asked for the bound number
	}

	@Test
	public void qqUserBindsAMobile() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.loginByQq(null);
		// Waits for login to close, then opens the profile, which must show the bind prompt
		// because this user has no number yet.
		TestUtil.waitFor("QQ sign-in", login::isFinishing);
		UserInfoActivity info = userInfo("点击绑定手机号");
		String mobile = freshMobile();
		bind(info, mobile, "secret2");
		assertEquals(mobile.substring(0, 3) + "****" + mobile.substring(7), text(info, R.id.phoneTv));
		// The new number signs in with the password set while binding.
		assertEquals("1", signIn(mobile, "secret2").getString("code"));
	}

	@Test
	public void boundUserMovesToANewNumberWithTheStoredPassword() throws Exception {
		String old = TestUtil.newUser();
		UserInfoActivity info = userInfo(old.substring(0, 3) + "****" + old.substring(7));
		String mobile = freshMobile();
		bind(info, mobile, null);
		// No password was typed while moving, so the old one, secret1, works for the new number.
		assertEquals("1", signIn(mobile, "secret1").getString("code"));
	}

	@Test
	public void logoutSignsOutAndOpensLogin() throws Exception {
		TestUtil.newUser();
		// Taken before logout so the server can be asked about this account afterwards.
		String account = UserSet.getInstance().getAccountId();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.logout(null);
		// logout only opens a confirm dialog; nothing happens until its OK is clicked.
		ShadowDialog.getLatestDialog().findViewById(R.id.okTv).performClick();
		awaitStart(setting, LoginActivity.class);
		assertTrue(setting.isFinishing());
		assertFalse(UserSet.getInstance().isLogin());
		assertEquals("", SharedPreferenceHelper.getPassword(setting));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> Params.LOGOUTSUCCESS.equals(i.getAction())));
		// A second sign-out for the account must come back with an empty code.
		assertEquals("", TestUtil.post("/login/signout", new JSONObject().put("account_id", account)).getString("code"));
	}

	@Test
	public void loginRefusesABadNumberOrShortPassword() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Ten digits fail the number check; then, with eleven digits, a five-character password
		// fails the length check.
		type(login, R.id.phoneTv, "1381234567");
		type(login, R.id.pwdTv, "secret1");
		refused("请输入正确的手机号", () -> login.doLogin(null));
		type(login, R.id.phoneTv, "13812345678");
		type(login, R.id.pwdTv, "12345");
		refused("密码输入有误", () -> login.doLogin(null));
	}

	@Test
	public void registerRefusesBadInput() throws Exception {
		String taken = freshMobile();
		TestUtil.signUp(taken, "secret1");
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		// Eleven digits and still refused, so length alone does not pass the number check;
		// doRegist gives its own message for the same number.
		type(regist, R.id.phoneTv, "12812345678");
		refused("请输入正确手机号", () -> regist.requieCode(null));
		refused("手机号格式错误", () -> regist.doRegist(null));
		type(regist, R.id.phoneTv, taken);
		refused("该手机已经被注册", () -> regist.requieCode(null));
		String mobile = freshMobile();
		type(regist, R.id.phoneTv, mobile);
		refused("验证码不能为空", () -> regist.doRegist(null));
		type(regist, R.id.codeTv, "123");
		refused("验证码格式错误", () -> regist.doRegist(null));
		// Here the expected toast reports that a code was sent, so refused only waits for it; from
		// now on a code exists for this number.
		refused("验证码已发送，请查收", () -> regist.requieCode(null));
		// Types a six-digit code that cannot be the one sent: 000000, or 111111 if 000000 happens
		// to be the real one.
		type(regist, R.id.codeTv, TestUtil.verificationCode(mobile).equals("000000") ? "111111" : "000000");
		refused("密码不能为空", () -> regist.doRegist(null));
		type(regist, R.id.passTv1, "12345");
		refused("密码不能少于6位", () -> regist.doRegist(null));
		type(regist, R.id.passTv1, "secret1");
		refused("请阅读并同意呼吸live条款", () -> regist.doRegist(null));
		regist.findViewById(R.id.ruleCheck).performClick();
		// With the box ticked, the wrong code is the only fault left.
		refused("注册失败,验证码错误", () -> regist.doRegist(null));
	}

	@Test
	public void findPasswordRefusesBadInput() {
		FindPasswordActivity bad = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		type(bad, R.id.phoneTv, "12345");
		refused("请输入正确手机号", () -> bad.requieCode(null));
		type(bad, R.id.phoneTv, freshMobile());
		refused("当前手机号未注册", () -> bad.requieCode(null)); // the corrected number is checked
		// The number can also arrive as the "mobile" extra; an unregistered number passed that way
		// is refused in the same way.
		Intent unregistered = new Intent().putExtra("mobile", freshMobile());
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class, unregistered).setup().get();
		refused("当前手机号未注册", () -> find.requieCode(null));
		// The save checks run field by field: code empty, code length, password empty, password
		// length.
		refused("验证码不能为空", () -> find.doSave(null));
		type(find, R.id.codeTv, "12345");
		refused("验证码需6位", () -> find.doSave(null));
		type(find, R.id.codeTv, "123456");
		refused("密码不能为空", () -> find.doSave(null));
		type(find, R.id.passTv1, "12345");
		refused("密码不能少于6位", () -> find.doSave(null));
	}

	@Test
	public void bindMobileRefusesBadInput() throws Exception {
		String taken = freshMobile();
		TestUtil.signUp(taken, "secret1");
		// Marked unbound, so the screen asks for a password along with the new number.
		UserSet.getInstance().setBind(false);
		BindMobileActivity bind = Robolectric.buildActivity(BindMobileActivity.class).setup().get();
		type(bind, R.id.phoneTv, "1381234");
		refused("请输入正确手机号", () -> bind.requieCode(null));
		type(bind, R.id.phoneTv, taken);
		refused("该手机号已经被注册", () -> bind.requieCode(null));
		refused("验证码不能为空", () -> bind.submit(null));
		type(bind, R.id.codeTv, "12345");
		refused("验证码格式不对", () -> bind.submit(null));
		type(bind, R.id.codeTv, "123456");
		// The number is broken again after the code passes, which shows that submit checks the
		// number only after the code.
		type(bind, R.id.phoneTv, "1381234");
		refused("请输入正确的手机号", () -> bind.submit(null));
		type(bind, R.id.phoneTv, freshMobile());
		refused("密码不能为空", () -> bind.submit(null));
		type(bind, R.id.passTv, "12345");
		refused("密码不能少于6位", () -> bind.submit(null));
	}

	@Test
	public void nicknameRefusesBadInput() {
		NickNameActivity nick = Robolectric.buildActivity(NickNameActivity.class).setup().get();
		type(nick, R.id.nickEdit, "  ");
		refused("昵称不能为空", () -> nick.save(null));
		type(nick, R.id.nickEdit, "风");
		refused("昵称最少需两位", () -> nick.save(null));
		type(nick, R.id.nickEdit, "晨风!");
		refused("昵称不能包含特殊字符哦~", () -> nick.save(null));
		// Back is sent as a full down and up pair, as a real key press would be.
		nick.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		nick.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // back asks first
		assertFalse(nick.isFinishing());
	}

	// ------------------------------------------------------------------ helpers

	private static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	private static String freshMobile() {
		// nanoTime / 1000 counts microseconds, and n keeps calls made in the same microsecond
		// apart; % 100000000 keeps eight digits and %08d pads them, so 1234567 gives 13801234567.
		return "138" + String.format("%08d", (System.nanoTime() / 1000 + n++) % 100000000);
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent next(Activity a) {
		// getNextStartedActivity removes the Intent it returns, so each start can be taken only
		// once.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Waits until cls is the latest screen started (started screens are kept app-wide, latest first). */
	private static void awaitStart(Activity a, Class<?> cls) {
		TestUtil.waitFor(cls.getSimpleName(), () -> {
			// peek leaves the Intent in place, so a later next() can still build that screen.
			Intent i = shadowOf(a).peekNextStartedActivity();
			return i != null && cls.getName().equals(i.getComponent().getClassName());
		});
	}

	/** Runs the action and waits for the toast it (or the server's answer) shows. */
	private static void refused(String message, Runnable action) {
		// Cleared first so a toast from an earlier step cannot satisfy the wait.
		ShadowToast.reset();
		action.run();
		// Only the latest toast is compared, so another toast shown after the expected one keeps
		// the wait from matching.
		TestUtil.waitFor(message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Runs the action and returns the new verification code the backend printed for mobile. */
	private static String newCode(String mobile, Runnable request) {
		// Kept so a code from an earlier request is not mistaken for the new one; Objects.equals
		// also counts null turning into a value as a change.
		String old = TestUtil.verificationCode(mobile);
		request.run();
		TestUtil.waitFor("code for " + mobile, () -> !Objects.equals(old, TestUtil.verificationCode(mobile)));
		return TestUtil.verificationCode(mobile);
	}

	private static JSONObject signIn(String mobile, String pwd) throws Exception {
		// The password is sent in the Utils.encryptStr form, the same form the app stores.
		return TestUtil.post("/login/mobileNumSignin",
				new JSONObject().put("nameLicense", mobile).put("passwordLicense", Utils.encryptStr(pwd)));
	}

	private static void signedIn(LoginActivity login, String type, String nickPrefix) {
		awaitStart(login, IndexActivity.class);
		assertTrue(login.isFinishing());
		// The login type and a nickname prefix are all that identify a third-party sign-in here.
		assertEquals(type, UserSet.getInstance().getLoginType());
		assertTrue(UserSet.getInstance().getUserName().startsWith(nickPrefix));
	}

	private static UserInfoActivity userInfo(String phoneShown) {
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		TestUtil.waitFor("user info", () -> phoneShown.equals(text(info, R.id.phoneTv)));
		return info;
	}

	/** Binds mobile from UserInfoActivity; a null pwd means the page hides the password (already bound). */
	private static void bind(UserInfoActivity info, String mobile, String pwd) {
		info.findViewById(R.id.modifyPhoneLayout).performClick();
		// The bind screen is started for a result, so its Intent is taken from the for-result
		// record.
		ShadowActivity.IntentForResult asked = shadowOf(info).getNextStartedActivityForResult();
		BindMobileActivity bind = Robolectric.buildActivity(BindMobileActivity.class, asked.intent).setup().get();
		assertEquals(pwd == null ? View.GONE : View.VISIBLE, bind.findViewById(R.id.passTv).getVisibility());
		type(bind, R.id.phoneTv, mobile);
		type(bind, R.id.codeTv, newCode(mobile, () -> bind.requieCode(null)));
		if (pwd != null) {
			type(bind, R.id.passTv, pwd);
		}
		bind.submit(null);
		TestUtil.waitFor("bound", bind::isFinishing);
		// Robolectric does not deliver results by itself, so the bind screen's result is handed
		// back to the profile by hand, which lets the profile show the new number.
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
		shadowOf(info).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
	}
}
