/*
 * Tests the settings screen and the screens it opens by building activities under Robolectric. It
 * covers toggles that must survive a rebuilt screen, cache size and clearing, the update check,
 * sharing, the about and terms pages, and feedback. settings() builds a fresh, fully set-up
 * SettingActivity. next() takes the intent that activity recorded as started, checks its target
 * class and builds that activity from it. Work the app posts to the main looper only runs when a
 * test idles the looper or waits through TestUtil, so every assertion on a toast or view comes
 * after such a step.
 */
package com.privilin.breath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.privilin.breath.activities.AboutActivity;
import com.privilin.breath.activities.RulesActivity;
import com.privilin.breath.activities.SettingActivity;
import com.privilin.breath.activities.SuggestActivity;

/** Settings, about, rules and feedback. */
@RunWith(BreathTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		// Runs before each test, so every activity built below sees an active Wi-Fi network.
		TestUtil.onWifi();
	}

	private static SettingActivity settings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** Builds the screen the given activity asked to start. */
	private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
		// Started intents are kept in a queue that this call drains one at a time, so calling next
		// twice on the same activity reads its first start and then its second.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Building from the recorded intent hands the new screen whatever extras the caller put in
		// it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void wifiNoticeAndPushTogglesAreKept() {
		SettingActivity s = settings();
		CheckedTextView wifi = s.findViewById(R.id.wifiCheckedTv), push = s.findViewById(R.id.orderCheckedTv);
		// The test compares against the states the screen starts with, so it holds whichever way
		// the toggles begin.
		boolean wasWifi = wifi.isChecked(), wasPush = push.isChecked();
		s.wifiToggle(null);
		s.newsToggle(null);
		// A second, separately built activity reads the toggles afresh, so the asserts prove the
		// changes were stored and not only drawn.
		SettingActivity again = settings();
		assertEquals(!wasWifi, ((CheckedTextView) again.findViewById(R.id.wifiCheckedTv)).isChecked());
		assertEquals(!wasPush, ((CheckedTextView) again.findViewById(R.id.orderCheckedTv)).isChecked());
	}

	@Test
	public void cacheSizeIsShownAndCleared() throws Exception {
		File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk.bin");
		try (FileOutputStream out = new FileOutputStream(junk)) {
			// Exactly 3 × 1024 × 1024 = 3,145,728 bytes, the size the screen is expected to show
			// as "(3M)".
			out.write(new byte[3 * 1024 * 1024]);
		}
		SettingActivity s = settings();
		// The size text is only read after the main looper has run the work already posted to it.
		ShadowLooper.idleMainLooper();
		assertEquals("(3M)", ProfileTest.text(s, R.id.cashSizeTv));
		s.clearCash(null);
		// Moves the looper clock on by four seconds, so anything clearCash posts with a delay up
		// to that runs before the checks.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertFalse(junk.exists());
		assertEquals("(0M)", ProfileTest.text(s, R.id.cashSizeTv));
		assertEquals("缓存清理成功", TestUtil.toast());
	}

	@Test
	public void updateCheckSaysThisIsTheLatestVersion() {
		SettingActivity s = settings();
		s.checkUpdate(null);
		ShadowLooper.idleMainLooper();
		// The update answer only shows up as a toast once the main looper has been idled.
		assertEquals("当前为最新版", TestUtil.toast());
	}

	@Test
	public void shareTheAppToQQ() {
		SettingActivity s = settings();
		s.shareToFriends(null);
		// The share choices appear in a popup window; the test takes the latest popup Robolectric
		// recorded for the application and clicks its QQ item.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.qqTv)
				.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("分享成功", TestUtil.toast());
	}

	@Test
	public void aboutShowsTheVersionAndRulesShowTheTermsPage() throws Exception {
		SettingActivity s = settings();
		s.about(null);
		// next consumes the about start, so the queue is empty again before rule() adds the rules
		// start.
		assertEquals("版本号：1.0", ProfileTest.text(next(s, AboutActivity.class), R.id.versionTv));
		s.rule(null);
		WebView web = next(s, RulesActivity.class).findViewById(R.id.rulesWebView);
		// The WebView shadow remembers the last URL passed to it, which must be the terms page URL
		// from Params.
		assertEquals(Params.ITEMURL, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void feedbackRefusesEmptyTextAndSendsTheRest() throws Exception {
		// Feedback needs a signed-in session, because the backend's feedback route refuses calls
		// that carry no session; newUser registers and logs in a fresh mobile number.
		TestUtil.newUser();
		SettingActivity s = settings();
		s.suggest(null);
		SuggestActivity suggest = next(s, SuggestActivity.class);
		EditText text = suggest.findViewById(R.id.suggestEdit);
		// Text made of spaces alone counts as empty: the screen shows the refusal toast and stays
		// open.
		text.setText("   ");
		suggest.doSend(null);
		assertEquals("请输入反馈内", TestUtil.toast());
		assertFalse(suggest.isFinishing());
		text.setText("希望 增加夜间模式");
		suggest.doSend(null);
		// The send completes on a worker thread; waitFor runs the looper until the activity
		// finishes, or fails after 15 seconds.
		TestUtil.waitFor("feedback sent", suggest::isFinishing);
		assertEquals("反馈成功", TestUtil.toast());
	}
}
