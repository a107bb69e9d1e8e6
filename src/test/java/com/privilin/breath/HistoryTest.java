/*
 * Robolectric tests for a room's past programmes, driving NowPlayingActivity and the PlayService
 * intents it starts. Each test opens a room through openRoom, taps rows or buttons, and captures
 * the next PlayService intent with nextService or waitForPlay. It then feeds that intent to a
 * ServiceController to act as the player. The started-service queue is shared and each read
 * consumes an intent, so helpers drain it before a room opens and tests must read intents in the
 * order the room starts them. setUp registers every audio file a test plays, so ShadowMediaPlayer
 * can prepare it.
 */
package com.privilin.breath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.privilin.breath.activities.NowPlayingActivity;
import com.privilin.breath.activities.NowplayingDownloadFragment;
import com.privilin.breath.services.PlayService;
import com.privilin.breath.services.QPlayService;
import com.privilin.breath.widget.XListView;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuView;

/** Past programmes: list, play, seek, pause/resume, auto-play, comment replay, next/previous. */
@RunWith(BreathTestRunner.class)
public class HistoryTest {

	@Before
	public void setUp() throws Exception {
		// Every test starts on Wi-Fi with a fresh user, so no mobile-network prompt holds back
		// playback.
		TestUtil.onWifi();
		TestUtil.newUser();
		for (String id : new String[] { "1002", "1003", "2001", "4001" }) {
			// MediaInfo(5000, 0) is a 5000 ms programme with no preparation delay; the seek bar
			// later counts it as 5.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioUrl(id)), new ShadowMediaPlayer.MediaInfo(5000, 0));
		}
	}

	@Test
	public void listsPastProgrammesPagedWithRefreshAndDetails() {
		ActivityController<NowPlayingActivity> screen = openRoom("104", 10);
		NowPlayingActivity room = screen.get();
		XListView list = (XListView) room.findViewById(R.id.downloadListView);
		// With 10 rows, position 0 is the header, rows sit at 1 to 10 and position 11 is the
		// footer.
		list.performItemClick(list, 11, 11); // the load-more footer
		// Page two adds one programme, so this room has 11 in all; a refresh goes back to the
		// first page of 10.
		TestUtil.waitFor("page two", () -> rows(list) == 11);
		fragment(room).onRefresh();
		TestUtil.layOut(list); // laid out before the answer
		TestUtil.waitFor("refreshed", () -> rows(list) == 10);
		TestUtil.settle();
		assertEquals(10, rows(list));

		room.findViewById(R.id.infoClickTv).performClick();
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleTv2);
		assertEquals("直播间名称：周末民谣", title.getText().toString());
		screen.recreate(); // turned to landscape
		XListView again = (XListView) screen.get().findViewById(R.id.downloadListView);
		// Recreating the activity must reload the list rather than keep an empty adapter.
		TestUtil.waitFor("past programmes after turning", () -> again.getAdapter() != null && rows(again) == 10);

		synchronized (ReflectionHelpers.getField(BreathTestRunner.server, "api")) { // the server has not answered yet
			// The test passes if tapping the info button before the room's data arrives does not
			// throw.
			NowPlayingActivity early = Robolectric.buildActivity(NowPlayingActivity.class, new Intent().putExtra("roomId", "104")).setup().get();
			early.findViewById(R.id.infoClickTv).performClick();
		}
	}

	@Test
	public void playsAPastProgrammeSeeksPausesResumesToTheEnd() {
		NowPlayingActivity room = openRoom("101", 2).get();
		// openRoom drained the queue, so any intent here would have come from the room itself.
		assertNull("a live room plays no past programme by itself", nextService(PlayService.class));
		// Re-registering 1002 with a 3000 ms preparation delay replaces the instant version from
		// setUp for this test.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioUrl("1002")), new ShadowMediaPlayer.MediaInfo(5000, 3000)); // a slow stream
		Intent start = playIntent(room, 0, "1002");
		long before = SystemClock.uptimeMillis();
		ServiceController<PlayService> player = Robolectric.buildService(PlayService.class, start).create().startCommand(0, 1);
		// Uptime is unchanged, so preparing the slow stream did not block the main looper.
		assertEquals("the main thread does not wait for the stream", before, SystemClock.uptimeMillis());
		SeekBar bar = (SeekBar) room.findViewById(R.id.playSeekBar);
		TestUtil.waitFor("progress", () -> bar.getMax() == 5);

		bar.setProgress(3);
		// Only onStopTrackingTouch sends the seek, so the test calls the listener directly after
		// setting progress.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		Intent seek = nextService(PlayService.class);
		// In these commands 1 starts, 2 seeks, 3 pauses, 4 resumes and 0 closes.
		assertEquals(2, seek.getIntExtra("state", -1));
		player.withIntent(seek).startCommand(0, 2);
		TestUtil.waitFor("seeked", () -> bar.getProgress() >= 3);

		CheckedTextView playButton = (CheckedTextView) room.findViewById(R.id.playCheckTv);
		playButton.performClick();
		Intent pause = nextService(PlayService.class);
		assertEquals(3, pause.getIntExtra("state", -1));
		player.withIntent(pause).startCommand(0, 3);
		int at = bar.getProgress();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Two idle seconds with no change show that the pause stopped progress updates.
		assertEquals(at, bar.getProgress());

		playButton.performClick();
		Intent resume = nextService(PlayService.class);
		assertEquals(4, resume.getIntExtra("state", -1));
		player.withIntent(resume).startCommand(0, 4);
		// Playback ends at 5, the 5000 ms length in seconds, and the button unchecks.
		TestUtil.waitFor("played to the end", () -> !playButton.isChecked() && bar.getProgress() == 5);

		player.withIntent(start).startCommand(0, 5);
		TestUtil.waitFor("playing again", () -> playing(player));
		// State 0 closes the player; the seek that follows must start playback again from the
		// beginning.
		player.withIntent(new Intent(start).putExtra("state", 0)).startCommand(0, 6); // closed
		player.withIntent(seek).startCommand(0, 7);
		TestUtil.waitFor("a seek after closing plays from the start", () -> playing(player));
	}

	@Test
	public void offAirRoomPlaysItsLatestPastProgrammeByItself() {
		// Drains the queue first, because this test opens the room without openRoom.
		drainServices();
		Robolectric.buildActivity(NowPlayingActivity.class, new Intent().putExtra("roomId", "102")).setup();
		Intent play = waitForPlay();
		assertEquals(1, play.getIntExtra("state", -1));
		// Room 102 is off air and its latest past programme is 2001.
		assertEquals(audioUrl("2001"), play.getStringArrayListExtra("url").get(0));
	}

	@Test
	public void backToLiveFromAPastProgramme() {
		NowPlayingActivity room = openRoom("101", 2).get();
		play(room, 0, "1002");
		room.findViewById(R.id.seedingLayout).performClick();
		Intent[] live = new Intent[1];
		// The one-slot array lets the lambda hand the captured intent back to the test.
		TestUtil.waitFor("live stream", () -> (live[0] = nextService(QPlayService.class)) != null);
		assertEquals(audioUrl("1001"), live[0].getStringArrayListExtra("url").get(0));
	}

	@Test
	public void commentOnAPastProgrammeIsSavedAndReplayed() {
		NowPlayingActivity room = openRoom("101", 2).get();
		Intent start = playIntent(room, 1, "1003");
		// The nanoTime suffix keeps this comment from matching comments that earlier runs saved on
		// the same server.
		String text = "回听评论" + System.nanoTime() % 100000;
		((EditText) room.findViewById(R.id.chatInputTv)).setText(text);
		room.findViewById(R.id.sendBtn).performClick();
		DanmakuView danmaku = (DanmakuView) room.findViewById(R.id.tanmuView);
		// Exactly one copy appears at first; replay adds the second.
		TestUtil.waitFor("own comment shown", () -> count(danmaku, text) == 1);
		// Playing from the start fetches the comments saved for the first 10 s of the programme.
		Robolectric.buildService(PlayService.class, start).create().startCommand(0, 1);
		TestUtil.waitFor("comment replayed", () -> count(danmaku, text) == 2);
	}

	@Test
	public void nextAndPreviousPlayTheNeighbouringPastProgrammes() {
		NowPlayingActivity room = openRoom("101", 2).get();
		// Only the tap is needed here; the player is never started, and the tapped row marks the
		// current programme.
		playIntent(room, 0, "1002");
		assertEquals(audioUrl("1003"), step(room, R.id.nextImg));
		room.findViewById(R.id.nextImg).performClick();
		// After step moved to 1003, the last programme, a second next must start nothing.
		TestUtil.settle();
		assertNull("nothing after the last one", nextService(PlayService.class));
		assertEquals(audioUrl("1002"), step(room, R.id.previousImg));
	}

	@Test
	public void nextAndPreviousPlayNothingFromAProgrammeOffTheFirstPage() {
		// 4012 is the programme on page two, so it needs its own media info.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioUrl("4012")), new ShadowMediaPlayer.MediaInfo(5000, 0));
		NowPlayingActivity room = openRoom("104", 10).get();
		XListView list = (XListView) room.findViewById(R.id.downloadListView);
		list.performItemClick(list, 11, 11); // the load-more footer
		TestUtil.waitFor("page two", () -> rows(list) == 11);
		// On page two position 11 is a row, the eleventh programme, not the footer.
		list.performItemClick(list, 11, 11);
		assertEquals(audioUrl("4012"), waitForPlay().getStringArrayListExtra("url").get(0));
		// After playing, the list goes back to page one, which does not contain 4012, so next and
		// previous have no neighbour.
		TestUtil.waitFor("back to page one", () -> rows(list) == 10);
		room.findViewById(R.id.nextImg).performClick();
		room.findViewById(R.id.previousImg).performClick();
		TestUtil.settle();
		assertNull(nextService(PlayService.class));
	}

	/** Taps next or previous; returns what the player is told to play once the room has reloaded. */
	static String step(NowPlayingActivity room, int button) {
		XListView list = (XListView) room.findViewById(R.id.downloadListView);
		room.findViewById(button).performClick();
		Intent play = waitForPlay();
		// Room 101 has two past programmes, so the reload ends at 2 rows.
		TestUtil.waitFor("past programmes reloaded", () -> rows(list) == 2);
		return play.getStringArrayListExtra("url").get(0);
	}

	static String audioUrl(String programmeId) {
		return Params.URLHEAD + "/audio/" + programmeId + ".wav";
	}

	/** Opens a room and waits for the past programmes on its second page. */
	static ActivityController<NowPlayingActivity> openRoom(String roomId, int pastProgrammes) {
		drainServices();
		ActivityController<NowPlayingActivity> room = Robolectric.buildActivity(NowPlayingActivity.class,
				new Intent().putExtra("roomId", roomId)).setup();
		XListView list = (XListView) room.get().findViewById(R.id.downloadListView);
		TestUtil.waitFor("past programmes", () -> list.getAdapter() != null && rows(list) == pastProgrammes);
		// Reads the static now-playing state, which the room fills in from the server.
		if (!NowPlayingActivity.nowPlaying.isSeeding()) {
			// Off air the room reloads itself to play its latest past programme.
			waitForPlay();
			TestUtil.waitFor("past programmes again", () -> rows(list) == pastProgrammes);
		} else {
			// Lets the room's current vote arrive before a past programme is chosen, as a listener would.
			TestUtil.settle();
		}
		return room;
	}

	static void drainServices() {
		while (nextService(Object.class) != null) {
		}
	}

	static int rows(XListView list) {
		// The list always has a header and footer, so an empty list counts 0.
		return list.getAdapter().getCount() - 2; // header and footer
	}

	static NowplayingDownloadFragment fragment(NowPlayingActivity room) {
		// Scans the support fragments for the past-programme page; without it the test fails with
		// an AssertionError.
		for (Fragment f : room.getSupportFragmentManager().getFragments()) {
			if (f instanceof NowplayingDownloadFragment) {
				return (NowplayingDownloadFragment) f;
			}
		}
		throw new AssertionError("no past-programme page");
	}

	/** Taps a past programme's row and returns the player command it gives. */
	static Intent playIntent(NowPlayingActivity room, int index, String programmeId) {
		XListView list = (XListView) room.findViewById(R.id.downloadListView);
		int rows = rows(list);
		list.performItemClick(list, index + 1, index + 1);
		Intent play = waitForPlay();
		TestUtil.waitFor("past programmes reloaded", () -> rows(list) == rows);
		assertEquals(1, play.getIntExtra("state", -1));
		assertEquals(audioUrl(programmeId), play.getStringArrayListExtra("url").get(0));
		return play;
	}

	/**
	 * Starts a real PlayService on the captured command, so its player prepares the registered
	 * media.
	 */
	static ServiceController<PlayService> play(NowPlayingActivity room, int index, String programmeId) {
		return Robolectric.buildService(PlayService.class, playIntent(room, index, programmeId)).create()
				.startCommand(0, 1);
	}

	static boolean playing(ServiceController<PlayService> service) {
		// Reads PlayService's private player field; a null player counts as not playing.
		MediaPlayer player = ReflectionHelpers.getField(service.get(), "player");
		return player != null && player.isPlaying();
	}

	static Intent waitForPlay() {
		Intent[] play = new Intent[1];
		// Other services started meanwhile are dropped by nextService.
		TestUtil.waitFor("player started", () -> (play[0] = nextService(PlayService.class)) != null);
		return play[0];
	}

	/** The next started service of that class, dropping others. */
	static Intent nextService(Class<?> cls) {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (cls == Object.class || cls.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Counts danmakus whose text is exactly equal, so a replayed comment raises the count from 1
	 * to 2.
	 */
	static int count(DanmakuView view, String text) {
		int n = 0;
		for (BaseDanmaku d : view.getDanmakus()) {
			n += text.equals(d.text) ? 1 : 0;
		}
		return n;
	}
}
