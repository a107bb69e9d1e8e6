/*
 * Checks that opening the launcher screen leads to the home list with a session and rooms. A first
 * splash is torn down before its three seconds pass and must start nothing. A second one runs its
 * three seconds and starts IndexActivity, whose list is then awaited. roomCount and firstRoom walk
 * the list's adapter and look only at SeedingRoom items, skipping items of any other type;
 * StartApp reuses roomCount.
 */
package com.privilin.breath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.privilin.breath.activities.IndexActivity;
import com.privilin.breath.activities.WelcomeActivity;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.SeedingRoom;
import com.privilin.breath.widget.XListView;

@RunWith(BreathTestRunner.class)
public class StartTest {

	@Test
	public void launcherSignsInAnonymouslyAndListsTheRooms() {
		TestUtil.onWifi();
		// left within three seconds, the splash opens nothing later
		ActivityController<WelcomeActivity> left = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// The activity is destroyed before the clock moves on, so the check below proves the
		// delayed start was dropped and not merely still pending.
		left.pause().stop().destroy();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull(shadowOf(left.get()).getNextStartedActivity());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());

		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
		XListView list = (XListView) index.findViewById(R.id.listView);
		TestUtil.waitFor("home rooms", () -> roomCount(list) > 0);
		// A non-empty account id shows the app obtained a session from the backend without any
		// login by the user.
		assertFalse(UserSet.getInstance().getAccountId().isEmpty());
		SeedingRoom first = firstRoom(list);
		assertFalse(first.getLivingRoomName().isEmpty());
	}

	static int roomCount(XListView list) {
		int n = 0;
		// Items of any other type are skipped, so a list with only such items counts 0 and waitFor
		// keeps waiting.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof SeedingRoom) {
				n++;
			}
		}
		return n;
	}

	static SeedingRoom firstRoom(XListView list) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof SeedingRoom) {
				return (SeedingRoom) list.getAdapter().getItem(i);
			}
		}
		// Gives null when the adapter holds no SeedingRoom.
		return null;
	}
}
