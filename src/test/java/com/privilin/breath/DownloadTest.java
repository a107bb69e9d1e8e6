/*
 * Robolectric tests of audio downloads: queueing, progress, pause and continue, failure, the
 * downloaded list, offline playback and deletion. Each test starts on wifi with external storage
 * mounted and a new user. A test taps a past programme's download icon in a room opened by
 * HistoryTest.openRoom. It then polls MyApplication.isDownloading and the files under the audio
 * folder. Finished files are compared byte for byte with the audio the backend serves. Download
 * screens are inspected by finding DownloadActivity's fragments by class, and downloading rows are
 * driven through their options dialog.
 */
package com.privilin.breath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.privilin.breath.activities.DownloadActivity;
import com.privilin.breath.activities.DownloadedFragment;
import com.privilin.breath.activities.DownloadedSubPage;
import com.privilin.breath.activities.DownloadingFragment;
import com.privilin.breath.activities.IndexActivity;
import com.privilin.breath.activities.LoginActivity;
import com.privilin.breath.activities.NowPlayingActivity;
import com.privilin.breath.datatransport.DbHelper;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.services.PlayService;
import com.privilin.breath.widget.XListView;

/** Downloads: download, progress, pause/continue, downloaded list, play offline, delete. */
@RunWith(BreathTestRunner.class)
public class DownloadTest {
	/**
	 * The application cast is kept for its download state and download thread.
	 */
	private MyApplication app;

	@Before
	public void setUp() throws Exception {
		TestUtil.onWifi();
		// With storage mounted, the app writes audio files under external storage, where file
		// looks for them.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestUtil.newUser();
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void downloadsToCompletionThenStartsTheQueuedOne() throws Exception {
		NowPlayingActivity room = HistoryTest.openRoom("101", 2).get();
		clickDownload(room, 0);
		// The second tap comes while the first download is running, so it must wait in the queue
		// and start after the first finishes.
		TestUtil.waitFor("first download running", () -> app.isDownloading());
		clickDownload(room, 1);
		File first = file("一个人的旅行", ".mp3"), second = file("失眠的人", ".mp3");
		TestUtil.waitFor("both downloaded", () -> first.exists() && second.exists() && !app.isDownloading());
		// Each finished file must match, byte for byte, the audio the backend serves for that
		// programme.
		assertArrayEquals(audio("1002"), Files.readAllBytes(first.toPath()));
		assertArrayEquals(audio("1003"), Files.readAllBytes(second.toPath()));

		ListView rooms = (ListView) page(downloads(), DownloadedFragment.class).findViewById(R.id.downloadedList);
		// Both programmes belong to room 101, so the downloaded page shows one room row with a
		// count of two.
		assertEquals(1, rooms.getAdapter().getCount());
		View row = rooms.getAdapter().getView(0, null, rooms);
		assertEquals("午夜电台", text(row, R.id.subjectNameTv));
		assertEquals("节目数：2", text(row, R.id.subjectNoTv));
	}

	@Test
	public void anonymousListenerIsAskedToLogInToDownload() {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		index.loginWithOutName();
		TestUtil.waitFor("anonymous", () -> Params.WITHOUTNAMELOGIN.equals(UserSet.getInstance().getLoginType()));
		NowPlayingActivity room = HistoryTest.openRoom("102", 1).get();
		clickDownload(room, 0);
		// An anonymous listener's tap starts LoginActivity and no download begins.
		assertEquals(LoginActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app.isDownloading());
	}

	@Test
	public void pausesAndContinuesFromWhatIsOnDisk() throws Exception {
		// another user's queued download on this phone is neither listed nor started here
		DbHelper.getInstance(app).getWritableDatabase().execSQL("insert into downloadInfo(roomId,programId,myUid,name,audioPath,"
				+ "audioFileSize,hasDownload,pauseByUser,downloadTime) values('101','1002','someone','别人的节目',?,1000,0,0,0)",
				new Object[] { HistoryTest.audioUrl("1002") });
		NowPlayingActivity room = HistoryTest.openRoom("102", 1).get();
		clickDownload(room, 0);
		File temp = file("《活着》分享", ".mp3.temp"), done = file("《活着》分享", ".mp3");
		// Data goes to the .mp3.temp file while downloading; the .mp3 name appears only when the
		// file is complete.
		TestUtil.waitFor("download under way", () -> temp.length() > 0);
		DownloadActivity downloads = downloads();
		downloads.showDownloading(null);
		ViewGroup rows = (ViewGroup) page(downloads, DownloadingFragment.class).findViewById(R.id.containerLayout);
		assertEquals(1, rows.getChildCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the next progress broadcast
		// Progress must be a whole percentage from 1% to 99%.
		assertTrue(text(rows.getChildAt(0), R.id.progressTv).matches("[1-9][0-9]?%"));

		option(rows.getChildAt(0), R.id.pauseTv);
		TestUtil.waitFor("paused", () -> !app.isDownloading());
		long kept = temp.length();
		assertTrue(kept > 0 && kept < audio("2001").length && !done.exists());
		// A fresh DownloadActivity reads the state again, so the paused label comes from the
		// stored state rather than the old view.
		rows = (ViewGroup) page(downloads(), DownloadingFragment.class).findViewById(R.id.containerLayout);
		assertEquals("暂停中", text(rows.getChildAt(0), R.id.progressTv));

		option(rows.getChildAt(0), R.id.continueTv);
		TestUtil.waitFor("downloaded", () -> done.exists() && !app.isDownloading());
		// The continued file equals the full audio, so the bytes kept on disk were resumed without
		// loss or repetition.
		assertArrayEquals(audio("2001"), Files.readAllBytes(done.toPath()));
		assertEquals(0, rows.getChildCount());
		// A second of real time plus settling gives any other queued row a chance to start; the
		// other user's row must never produce a file.
		Thread.sleep(1000);
		TestUtil.settle();
		assertFalse(file("别人的节目", ".mp3.temp").exists() || file("别人的节目", ".mp3").exists());
	}

	@Test
	public void failedDownloadStopsItsProgressAndCanBeDeleted() throws Exception {
		NowPlayingActivity room = HistoryTest.openRoom("102", 1).get();
		clickDownload(room, 0);
		File temp = file("《活着》分享", ".mp3.temp");
		TestUtil.waitFor("download under way", () -> temp.length() > 0);
		// Interrupting the app's download thread makes the transfer fail partway.
		app.getDownloadThread().interrupt(); // the transfer fails
		TestUtil.waitFor("stopped", () -> !app.isDownloading());
		// Broadcasts are cleared first, so only ones sent during the ten idled seconds are checked
		// for progress.
		shadowOf(app).clearBroadcastIntents();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			assertFalse("progress after failure", Params.downloadProgress.equals(sent.getAction()));
		}

		// The failed download stays listed so it can be deleted, and deleting it removes its temp
		// file.
		ViewGroup rows = (ViewGroup) page(downloads(), DownloadingFragment.class).findViewById(R.id.containerLayout);
		assertEquals(1, rows.getChildCount());
		option(rows.getChildAt(0), R.id.deleteTv);
		TestUtil.settle();
		assertEquals(0, rows.getChildCount());
		assertFalse(temp.exists());
	}

	@Test
	public void playsADownloadedProgrammeWithoutNetwork() throws Exception {
		DownloadedSubPage programmes = downloadedProgrammes();
		ListView list = (ListView) programmes.findViewById(R.id.listView);
		list.performItemClick(list, 0, 0);
		Intent open = shadowOf(programmes).getNextStartedActivity();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is cut after the intent is captured, so the room opens with no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		String local = file("一个人的旅行", ".mp3").getAbsolutePath();
		// The shadow player gets a 5000 ms duration for the local path, which the room must show
		// as "00:05".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(5000, 0));

		HistoryTest.drainServices();
		NowPlayingActivity room = Robolectric.buildActivity(NowPlayingActivity.class, open).setup().get();
		Intent play = HistoryTest.waitForPlay();
		// The play request's first url is the local file path, not a network address.
		assertEquals(local, play.getStringArrayListExtra("url").get(0));
		// The service is created and started by hand from the captured play intent.
		Robolectric.buildService(PlayService.class, play).create().startCommand(0, 1);
		TestUtil.waitFor("playing", () -> ((TextView) room.findViewById(R.id.endTv)).getText().toString().equals("00:05"));
	}

	@Test
	public void deletesADownloadedProgramme() throws Exception {
		DownloadedSubPage programmes = downloadedProgrammes();
		DownloadActivity downloads = downloads();
		ListView list = (ListView) programmes.findViewById(R.id.listView);
		// The long-click listener is invoked directly on the first child row, which opens the
		// confirm dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.okTv).performClick();
		TestUtil.settle();
		assertFalse(file("一个人的旅行", ".mp3").exists());
		assertEquals(0, list.getAdapter().getCount());
		View page = page(downloads, DownloadedFragment.class);
		// With its last programme gone, the room row leaves the downloaded page too and the empty
		// view shows.
		assertEquals(0, ((ListView) page.findViewById(R.id.downloadedList)).getAdapter().getCount());
		assertEquals(View.VISIBLE, page.findViewById(R.id.noDataView).getVisibility());
	}

	/** Downloads a past programme of the live room and opens it under the downloaded page's room row. */
	private DownloadedSubPage downloadedProgrammes() {
		// The controller is kept so the room can be torn down once the download has finished.
		ActivityController<NowPlayingActivity> room = HistoryTest.openRoom("101", 2);
		clickDownload(room.get(), 0);
		TestUtil.waitFor("downloaded", () -> file("一个人的旅行", ".mp3").exists() && !app.isDownloading());
		room.pause().stop().destroy();
		DownloadActivity downloads = downloads();
		ListView rooms = (ListView) page(downloads, DownloadedFragment.class).findViewById(R.id.downloadedList);
		rooms.performItemClick(rooms, 0, 0);
		DownloadedSubPage programmes = Robolectric
				.buildActivity(DownloadedSubPage.class, shadowOf(downloads).getNextStartedActivity()).setup().get();
		TestUtil.settle();
		return programmes;
	}

	/** Taps the download icon of a past programme's row. */
	static void clickDownload(NowPlayingActivity room, int index) {
		XListView list = (XListView) room.findViewById(R.id.downloadListView);
		// The adapter here keeps XListView's header at position 0, so programme index maps to
		// position index + 1.
		list.getAdapter().getView(index + 1, null, list).findViewById(R.id.downloadImg).performClick();
		TestUtil.settle();
	}

	/** Taps a downloading row, then one of its options. */
	static void option(View row, int option) {
		((ViewGroup) row).getChildAt(0).performClick();
		ShadowDialog.getLatestDialog().findViewById(option).performClick();
	}

	static DownloadActivity downloads() {
		return Robolectric.buildActivity(DownloadActivity.class).setup().get();
	}

	static View page(DownloadActivity activity, Class<? extends Fragment> cls) {
		// The first fragment of the given class wins; if none exists, the test fails with an
		// AssertionError.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return f.getView();
			}
		}
		throw new AssertionError("no page " + cls.getSimpleName());
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	File file(String programme, String extension) {
		// WelcomeActivity's folder, also when the process starts without it
		return new File(Environment.getExternalStorageDirectory() + "/huxi/audio", programme + "_" + UserSet.getInstance().getUserId() + extension);
	}

	static byte[] audio(String programmeId) throws Exception {
		// Reads the whole programme audio from the backend, for byte comparison.
		try (InputStream in = new URL(HistoryTest.audioUrl(programmeId)).openStream()) {
			return in.readAllBytes();
		}
	}
}
