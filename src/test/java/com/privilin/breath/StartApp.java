/*
 * Walks the app's launch path and writes a PNG of each screen into target/screens. It runs the
 * splash until it starts IndexActivity, waits for the home rooms, then builds a second
 * IndexActivity from the same intent and switches it through three tabs. It saves each screen with
 * save and finally prints every other activity the index asked to start. Native graphics mode
 * makes drawing into a Bitmap produce real pixels.
 */
package com.privilin.breath;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.privilin.breath.activities.IndexActivity;
import com.privilin.breath.activities.WelcomeActivity;

/**
 * The start command (README): opens the app from its launcher against the backend replacement and
 * saves a PNG of each screen it shows in target/screens. Not part of the test run.
 */
@RunWith(BreathTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws IOException {
		// Without this, screens that check the network would show their offline state.
		TestUtil.onWifi();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		save(welcome, "1-welcome");
		// Three seconds of looper time let the splash's delayed start of the next screen run.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		final IndexActivity first = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
		// The first screenshot waits until the list holds at least one room row fetched from the
		// backend, up to 15 seconds.
		TestUtil.waitFor("home rooms", () -> StartTest.roomCount(first.findViewById(R.id.listView)) > 0);
		save(first, "2-first-run-guide");
		// A second start, as on the next launch: the guide has been seen.
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
		// settle gives worker threads a second of real time, with the looper run in 50 ms steps,
		// so their answers are drawn before the screenshot.
		TestUtil.settle();
		save(index, "3-home");
		index.go2discoverOrRefresh(null);
		TestUtil.settle();
		save(index, "4-discover");
		index.go2orderOrRefresh(null);
		TestUtil.settle();
		save(index, "5-subscriptions");
		index.go2mineOrRefresh(null);
		TestUtil.settle();
		save(index, "6-mine");
		// Each getNextStartedActivity call removes one intent, so the loop ends when the queue is
		// empty.
		for (Intent started; (started = shadowOf(index).getNextStartedActivity()) != null;) {
			System.out.println("The app also asked for " + started.getComponent().getShortClassName());
		}
	}

	static void save(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// Uses the laid-out size of the decor view; a width or height of 0 would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// The first pass starts any pending view animation; the second draws its result.
		root.draw(new Canvas(bitmap));
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// The path is relative to the working directory; mkdirs returns false when the folder
		// already exists, which is harmless here.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screens/" + name + ".png");
	}
}
