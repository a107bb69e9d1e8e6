/*
 * Static helpers shared by the tests: network setup, running the main looper while worker threads
 * answer, and creating and logging in accounts at the backend. waitFor and settle advance the
 * looper clock 50 ms per pass and sleep 20 ms of real time, so app threads can post results that
 * the next pass runs. signUp asks the backend for a verification code, reads it back from the
 * captured console with verificationCode, and then registers through post. logIn drives
 * LoginActivity and waits for a new session; newUser chains signUp and logIn, so the code request
 * always comes first.
 */
package com.privilin.breath;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.privilin.breath.activities.LoginActivity;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Lets the app's worker threads answer while the main looper runs their handlers, moving the
 * looper's clock on so delayed messages come due.
 */
public final class TestUtil {
	private TestUtil() {
	}

	/** Gives the device the Wi-Fi connection the app checks (by its type name) before it goes online. */
	public static void onWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The private field is set directly so that getTypeName reports "WIFI".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is real time, not looper time.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Each pass moves the looper clock 50 ms but takes at least 20 ms of real time, so 15
			// s of waiting can advance the looper by up to about 750 × 50 ms = 37.5 s. The
			// condition is checked only after a pass, so even a condition already true costs one
			// pass.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored, so later sleeps return at once and the loop
				// keeps running without pausing until the condition holds or the deadline passes.
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Runs the main looper for a second while worker threads answer. */
	public static void settle() {
		// Unlike waitFor, this always runs the full second; about 50 passes move the looper clock
		// up to roughly 2.5 s.
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Lays a list out in a resized frame: rows changed without telling the list make it throw. */
	public static void layOut(View list) {
		// Growing the bottom by one pixel makes the bounds differ from the last layout, so the
		// list lays its rows out again.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
	}

	/** The last verification code the backend replacement printed for this mobile number. */
	public static String verificationCode(String mobile) {
		// The number is placed in the pattern as it is, which suits the all-digit numbers used
		// here; the line matched is the one the backend prints when it hands out a code.
		Matcher m = Pattern.compile("verification code for " + mobile + ": (\\d+)").matcher(BreathTestRunner.console);
		String code = null;
		// Keeps the last match, so after several requests the newest code is returned; with none
		// the result is null.
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	/** Registers a mobile user at the backend replacement, as the register screen does. */
	public static void signUp(String mobile, String password) throws Exception {
		// The backend stores a code per number and removes it once registration uses it, so each
		// sign-up needs a fresh request.
		post("/checkcode/get", new JSONObject().put("mobileNo", mobile));
		JSONObject answer = post("/login/registerWithMobileNo", new JSONObject().put("mobileNo", mobile)
				.put("nickName", mobile).put("password", Utils.encryptStr(password))
				.put("checkcode", verificationCode(mobile)).put("terminalType", Params.DIVECETYPE));
		// The backend answers code "1" on success; any refusal carries another code and its reason
		// under "content".
		if (!"1".equals(answer.optString("code"))) {
			fail("sign-up refused: " + answer);
		}
	}

	/** Logs in through LoginActivity with a phone number and password; done when the new session is set. */
	public static void logIn(String mobile, String password) {
		logIn(null, mobile, password);
	}

	/** Logs in on the login screen that {@code opened} starts (a plain one when null). */
	public static void logIn(Intent opened, String mobile, String password) {
		// Waiting for the account id to change means that an earlier session, such as an anonymous
		// one, does not count as this login.
		String before = UserSet.getInstance().getAccountId();
		// A null intent gives a plain launch of the login screen.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opened).setup().get();
		((EditText) login.findViewById(R.id.phoneTv)).setText(mobile);
		((EditText) login.findViewById(R.id.pwdTv)).setText(password);
		login.doLogin(null);
		waitFor("login of " + mobile, () -> UserSet.getInstance().isLogin()
				&& !java.util.Objects.equals(UserSet.getInstance().getAccountId(), before));
	}

	/** A new registered user, logged in. */
	public static String newUser() throws Exception {
		// Makes an 11-digit number starting with 1, the form the backend accepts; for example,
		// nanoTime 123456789012345 gives 123456789012 microseconds, mod 10^8 gives 56789012, and
		// the number is 13956789012. A number that is already registered makes signUp fail.
		String mobile = "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
		signUp(mobile, "secret1");
		logIn(mobile, "secret1");
		return mobile;
	}

	public static JSONObject post(String path, JSONObject body) throws Exception {
		// Sends to the same base URL the app uses, so helper calls and app calls reach the same
		// backend state.
		HttpURLConnection c = (HttpURLConnection) new URL(Params.URLHEAD + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		// getInputStream below completes the request and reads the answer; an HTTP error status
		// makes it throw an IOException.
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			// The "\\A" delimiter makes next() return the whole body as one token; an empty body
			// throws NoSuchElementException.
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}

	/** The text of the latest toast (Utils.showToast makes it with Toast.makeText before giving it its own view). */
	public static String toast() {
		// Gives null when no toast has been shown in this test.
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}
}
