package com.privilin.breath;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Runs the main looper for a second while worker threads answer. */
	public static void settle() {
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
}
